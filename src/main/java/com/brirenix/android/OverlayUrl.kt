package com.brirenix.android

/** Turns a device address into the URL shown on the overlay. */
internal object OverlayUrl : (String) -> CharSequence {
  override fun invoke(ip: String) = "http://$ip:8780"
}
