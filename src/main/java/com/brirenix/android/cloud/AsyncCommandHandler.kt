package com.brirenix.android.cloud

/**
 * Edition-injected handler for a command type the base would otherwise answer `not_supported`.
 * The base stack stays dumb: it checks [handles], then calls [execute] for the result, and
 * never knows what the feature does internally. [execute] may block.
 */
interface AsyncCommandHandler {
    /**
     * Checked before execute; a false answer leaves the base stack to answer not_supported.
     */
    fun handles(command: String): Boolean
    /** Run the command, produce the result. */
    fun execute(command: ServerMessage.Command): DeviceMessage.CommandResult
}
