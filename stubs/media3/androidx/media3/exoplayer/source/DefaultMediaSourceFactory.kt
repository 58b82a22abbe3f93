// Stand-in for androidx.media3.exoplayer.source.DefaultMediaSourceFactory (media3 is not on Maven Central).
package androidx.media3.exoplayer.source

import androidx.media3.datasource.DataSource

class DefaultMediaSourceFactory(val dataSourceFactory: DataSource.Factory) : MediaSource.Factory
