package com.brirenix.android.core

/** Два рендер-пути плеера. */
enum class MediaKind { VIDEO, IMAGE }
