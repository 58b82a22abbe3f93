// Stand-in for androidx.media3.exoplayer.source.MediaSource (media3 is not on Maven Central): a type only.
package androidx.media3.exoplayer.source

interface MediaSource {
    interface Factory
}
