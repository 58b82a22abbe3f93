// Stand-in for androidx.media3.datasource.DefaultDataSource (media3 is not on Maven Central).
package androidx.media3.datasource

import android.content.Context

class DefaultDataSource {
    /** Local files and content URIs, with network URIs handed to [base]. */
    class Factory(val context: Context, val base: DataSource.Factory) : DataSource.Factory
}
