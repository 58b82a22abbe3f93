// Stand-in for the cloud server: what a manifest says about one media file.
package stubs.cloud

/** A media file's [id], [sha256] (lowercase hex) and [size] in bytes, as a manifest item needs them. */
data class MediaInfo(val id: Long, val sha256: String, val size: Long)
