package com.brirenix.android.cloud

import java.util.LinkedHashMap

/**
 * Итог viewport-резолва: прямоугольник и источник. В [toMap] поля [rect]
 * дополняются ключом `source`.
 */
data class ResolvedViewport(val rect: ViewRect, val source: ViewportSource) {
    /**
     * The source key is put last, after the rect keys, and it overwrites any source key that the
     * rect map already holds.
     */
    fun toMap(): Map<String, Any> = LinkedHashMap(rect.toMap()).apply { put("source", source.wire) }
}
