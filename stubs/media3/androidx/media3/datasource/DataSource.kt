// Stand-in for androidx.media3.datasource.DataSource (media3 is not on Maven Central): a type only.
package androidx.media3.datasource

interface DataSource {
    interface Factory
}
