package com.brirenix.android.cloud

/** State of the cloud connection. */
enum class CloudState { UNPAIRED, STOPPED, CONNECTING, HANDSHAKE, CONNECTED, WAITING, CONFLICT }
