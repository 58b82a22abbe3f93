package com.brirenix.android.controller

/** Пустой список строк для терминального варианта перезагрузки. */
internal object TaurusRebootEmptyList {
    operator fun invoke(): List<String> = emptyList()
}
