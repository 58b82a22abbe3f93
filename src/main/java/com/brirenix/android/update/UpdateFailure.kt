package com.brirenix.android.update

/** Update failure carrying a human-readable reason. */
class UpdateFailure(message: String) : Exception(message)
