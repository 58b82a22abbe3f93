/*
 * Builds a card backup by asking CardReadback.readVersions for the card's version map, then
 * passing its model_id and the card's model to the backup session. If the map is empty, or
 * model_id is missing or not an Int, the backup gets null for it. An empty model also becomes
 * null.
 */
package com.brirenix.android.controller

internal class CardBackupFn(
    private val s: ControllerSession,
    private val session: CardBackupSession,
) : (Int, Int, CardOperations.Card) -> CardBackupSession.Backup {
    override fun invoke(i: Int, i1: Int, c: CardOperations.Card): CardBackupSession.Backup {
        val v = try {
            CardReadback.readVersions(
                s, i, i1,
            )
        } catch (
            e: TaurusException,
        ) {
            // версии не прочитаны — бэкап без model_id
            emptyMap()
        }
        return session.backup(
            i,
            i1,
            v["model_id"] as? Int,
            c.model.takeIf { it.isNotEmpty() }?.toString(),
        )
    }
}
