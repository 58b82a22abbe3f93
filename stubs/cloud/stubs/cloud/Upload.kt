// Stand-in for the cloud server: one finished device upload.
package stubs.cloud

/** A finished upload: the media id it was stored as, its sha256, size and X-File-Name (as sent). */
class Upload(val mediaId: Long, val sha256: String, val size: Long, val fileName: String?)
