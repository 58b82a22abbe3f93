package com.brirenix.android.cloud

/** Content kinds the app understands, with their wire names. */
enum class ItemKind(val wire: String, val isMedia: Boolean) {
    VIDEO("video", true),
    IMAGE("image", true),
    WEB("web", false),
    TEXT("text", false),
    CLOCK("clock", false),
    HTML("html", true),
    STREAM("stream", false),
    LAYOUT("layout", false);

    companion object {
        /**
         * Input is trimmed and lowercased; null or an unknown name yields null.
         */
        fun parse(s: String?): ItemKind? = values().find { it.wire == s?.trim()?.lowercase() }
    }
}
