// Stand-in for androidx.media3.datasource.okhttp.OkHttpDataSource (media3 is not on Maven Central).
package androidx.media3.datasource.okhttp

import androidx.media3.datasource.DataSource
import okhttp3.Call

class OkHttpDataSource {
    /** Network reads through the app's OkHttp client. */
    class Factory(val callFactory: Call.Factory) : DataSource.Factory
}
