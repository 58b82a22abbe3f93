package com.brirenix.android.gateway

/**
 * Приоритет задачи в [OpQueue]: задача с меньшим `rank` обслуживается раньше,
 * в пределах одного приоритета — FIFO.
 */

enum class OpPriority(val rank: Int) { INTERACTIVE(0), PEER(1), BACKGROUND(2) }
