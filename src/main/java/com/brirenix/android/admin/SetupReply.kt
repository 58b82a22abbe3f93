package com.brirenix.android.admin

import com.brirenix.android.cloud.PairResult
import com.brirenix.android.core.Json

/**
 * Translates the parsed broadcast [SetupArgs] plus the outcome of [DeviceOwner.applySetup]
 * into the broadcast result code and the JSON payload of the reply.
 */
object SetupReply {
    const val RESULT_OK = 1
    /** Arguments failed validation. */
    const val RESULT_BAD_ARGS = 2
    const val RESULT_PAIR_FAILED = 3

    /** Broadcast result code for [args] + an optional [pair] outcome. */
    fun code(args: SetupArgs, pair: PairResult?): Int = when {
        // Validation errors win over the pairing result, so bad args give 2 even when pairing also
        // failed.
        args.errors.isNotEmpty() -> RESULT_BAD_ARGS
        pair is PairResult.Failed -> RESULT_PAIR_FAILED
        else -> RESULT_OK
    }

    /**
     * The compact, single-line JSON of the broadcast result.
     */
    fun json(args: SetupArgs, owner: OwnerState, pair: PairResult?, pending: Boolean): String {
        // null means pairing was not attempted, as distinct from a failure.
        val paired = when (pair) { is PairResult.Ok -> true; is PairResult.Failed -> false; null -> null }
        val ok = pair as? PairResult.Ok
        val fail = pair as? PairResult.Failed
        // A pairing failure message wins over validation errors.
        val message = fail?.message ?: args.errors.joinToString("; ").ifEmpty { null }
        return Json.encode(linkedMapOf(
            "ok" to (code(args, pair) == RESULT_OK),
            "device_owner" to owner.deviceOwner,
            // Kiosk and launcher are reported only for a device owner.
            "kiosk" to (owner.deviceOwner && owner.kiosk),
            "launcher" to (owner.deviceOwner && owner.launcher),
            "server" to args.server,
            "paired" to paired,
            "pair_pending" to pending,
            "name" to ok?.name,
            "error" to message,
        ))
    }
}
