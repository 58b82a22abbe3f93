// Stand-in for the Taurus LED controller box: one receiving card behind it, with its place on the
// screen and its 512-byte parameter table (registers 0x02000000..).
package com.brirenix.stub.taurus

class BoxCard(
    val port: Int,
    val index: Int,
    val x: Int,
    val y: Int,
    val width: Int,
    val height: Int,
    val modelId: Int = 0x4508,
    val model: String = "A5s",
    val moduleWidth: Int = 32,
    val moduleHeight: Int = 16,
    val online: Boolean = true,
) {
    /** Parameter table: module size at 0x0A/0x0B, card width/height (u16 LE) at 0x17/0x19. */
    val params: ByteArray = ByteArray(512) { (it * 7 + port * 31 + index).toByte() }.also {
        it[0x0A] = moduleWidth.toByte()
        it[0x0B] = moduleHeight.toByte()
        it[0x17] = width.toByte(); it[0x18] = (width shr 8).toByte()
        it[0x19] = height.toByte(); it[0x1A] = (height shr 8).toByte()
    }

    val fpga: String get() = "2023.05.10 ${model}_FPGA_V4.6.1.0"
    val mcu: String get() = "2023.05.10 ${model}_MCU_V4.6.0.0"
}
