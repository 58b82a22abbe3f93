package com.brirenix.android.controller

internal class CardBackupFn(
    private val controller: ControllerSession,
    private val backupSession: CardBackupSession,
) : (Int, Int, CardOperations.Card) -> CardBackupSession.Backup {
    override fun invoke(port: Int, index: Int, card: CardOperations.Card): CardBackupSession.Backup {
        val versions = try {
            // port and index are passed in the same order the backup receives them.
            CardReadback.readVersions(
                controller, port, index,
            )
        } catch (
            e: TaurusException,
        ) {
            // версии не прочитаны — бэкап без model_id
            emptyMap()
        }
        return backupSession.backup(
            port,
            index,
            versions["model_id"] as? Int,
            card.model.takeIf { it.isNotEmpty() },
        )
    }
}
