package com.brirenix.android.core

import java.io.File

/** Запись медиа-инвентаря: файл и его тип (см. [MediaKind]). */
data class MediaEntry(val file: File, val kind: MediaKind)
