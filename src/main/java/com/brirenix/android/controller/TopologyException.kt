/*
 * Declares a TaurusException subclass that only passes its message to the base class.
 */
package com.brirenix.android.controller

class TopologyException(message: String) : TaurusException(message)
