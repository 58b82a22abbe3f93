package com.brirenix.android.cloud

/**
 * Примитивы парсинга значений v2-конфигурации. Отсутствующее, неизвестное
 * и неправильного типа значение остаётся null.
 */
fun Any?.asIntOrNull(): Int? = when (this) {
    is Number -> toInt()
    // Строка разбирается как число с дробной частью и усекается до целого.
    is String -> trim().toDoubleOrNull()?.toInt()
    else -> null
}

/**
 * Any nonzero number counts as true, so 0.5 truncates to 0 and becomes false.
 */
fun Any?.asBoolOrNull(): Boolean? = when (this) {
    is Boolean -> this
    is String -> when (trim().lowercase()) {
        "1", "true", "yes" -> true
        "0", "false", "no" -> false
        else -> null
    }
    is Number -> (toInt() != 0)
    else -> null
}
