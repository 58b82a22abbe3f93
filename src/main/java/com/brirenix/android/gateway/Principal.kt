package com.brirenix.android.gateway

/**
 * Кто обращается к шлюзу: id — метка, name — имя, sn — доступный контроллер или null.
 */
data class Principal(val id: String, val name: String, val sn: String?)
