package com.brirenix.android.controller

/**
 * Найденная карта контроллера.
 * model "" = модель не известна.
 * width/height и moduleWidth/moduleHeight можно дополнить после создания.
 */
data class DetectedCard(
    val port: Int,
    val index: Int,
    val online: Boolean = true,
    val model: String = "",
    val firmware: String = "",
    val remarks: String = "",
    val fpga: String = "",
    val mcu: String = "",
    val temperature: Double? = null,
    val voltage: Double? = null,
    val hwModel: Int? = null,
    var width: Int? = null,
    var height: Int? = null,
    var moduleWidth: Int? = null,
    var moduleHeight: Int? = null,
)
