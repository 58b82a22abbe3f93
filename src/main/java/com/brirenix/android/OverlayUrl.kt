package com.brirenix.android

import com.brirenix.android.local.LocalHttpServer

/** Turns a device address into the URL shown on the overlay. */
internal object OverlayUrl : (String) -> CharSequence {
  override fun invoke(ip: String) = "http://$ip:${LocalHttpServer.PORT}"
}
