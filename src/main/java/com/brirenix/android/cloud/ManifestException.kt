/*
 * Declares an Exception subclass that carries only a message.
 */
package com.brirenix.android.cloud

/**
 * No cause is passed to Exception, so none is kept.
 */
class ManifestException(message: String) : Exception(message)
