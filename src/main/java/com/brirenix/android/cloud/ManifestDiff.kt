package com.brirenix.android.cloud

/**
 * The delta between an OLD and a NEW manifest: which files to fetch,
 * which to drop and which to keep.
 */
data class ManifestDiff(
    /** Items whose `sha256` is new vs the old manifest (download). */
    val added: List<ManifestItem>,
    /** `sha256` values that the old manifest used but the new one no
     *  longer does (vacuum from disk). */
    val removedSha256: Set<String>,
    /** `sha256` values that appear in both manifests — keep. */
    val keptSha256: Set<String>,
) {
    /** `true` if the player has nothing to fetch and nothing to prune. */
    val isSameFiles: Boolean get() = added.isEmpty() && removedSha256.isEmpty()

    /**
     * Hash comparison is case-sensitive, so differently cased hex strings count as different
     * files.
     */
    companion object {
        /**
         * Build the diff between [old] (or `null` when there's no previous
         * manifest) and [new]. The diff is computed in `sha256`
         * space; multiple items pointing to the same file are folded.
         */
        fun between(old: Manifest?, new: Manifest): ManifestDiff {
            // A null old manifest yields an empty set, so every new file counts as added and
            // nothing is removed.
            val oldHashes = old?.mediaItems?.map { it.sha256 }?.toSet() ?: emptySet()
            // Use `distinctFiles()` to fold the same file shared across items.
            val newItems = new.distinctFiles()
            // Hashes are compared as sets, so duplicate or reordered items never show up as
            // changes.
            val newHashes = newItems.map { it.sha256 }.toSet()
            // A hash in both manifests lands in kept, never in added or removed; the three sets
            // never overlap.
            return ManifestDiff(
                added = newItems.filter { it.sha256 !in oldHashes },
                removedSha256 = oldHashes - newHashes,
                keptSha256 = oldHashes intersect newHashes,
            )
        }
    }
}
