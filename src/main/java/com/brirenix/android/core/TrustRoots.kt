/*
 * Builds TLS trust from the platform's default roots plus extra roots loaded from PEM. The
 * intended flow is: loadPem parses the bundled certificates, combinedKeyStore merges them with the
 * system trust manager's accepted issuers into an in-memory key store, trustManager wraps that
 * store, and socketFactory turns the result into an SSLSocketFactory. Nothing is cached, so every
 * call rebuilds its result from scratch.
 */
package com.brirenix.android.core

import java.io.InputStream
import java.security.KeyStore
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

/**
 * Хранилище доверенных корней для связи с модулями.
 *
 * Проверку не выключаем: добавляем к системным корням свои закреплённые.
 * Проверка сохранена, расширено только множество корней.
 * Платформенный trust store не трогаем.
 */
object TrustRoots {

    /**
     * The stream is closed by use after parsing, including when parsing throws.
     */
    fun loadPem(input: InputStream): List<X509Certificate> =
        input.use {
            CertificateFactory.getInstance("X.509")
                .generateCertificates(it)
                .map { c -> c as X509Certificate }
        }

    fun systemTrustManager(): X509TrustManager {
        val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        // Passing a null key store makes the factory fall back to the platform's default trusted
        // roots.
        tmf.init(null as KeyStore?)
        // first() throws NoSuchElementException if the factory yields no X509TrustManager.
        return tmf.trustManagers.filterIsInstance<X509TrustManager>().first()
    }

    /** Хранилище: все системные корни плюс наши закреплённые. */
    fun combinedKeyStore(
        extra: List<X509Certificate>,
        system: X509TrustManager? = systemTrustManager()
    ): KeyStore {
        val ks = KeyStore.getInstance(KeyStore.getDefaultType())
        // load(null, null) creates an empty store. Adding entries to a store that was never loaded
        // throws KeyStoreException.
        ks.load(null, null)
        // Example: two system roots and one extra give the aliases system-0, system-1 and
        // bundled-0. The separate prefixes keep extra roots from overwriting system ones. When
        // system is null, only the extra roots are trusted.
        system?.acceptedIssuers?.forEachIndexed { i, root ->
            ks.setCertificateEntry("system-$i", root)
        }
        extra.forEachIndexed { i, root -> ks.setCertificateEntry("bundled-$i", root) }
        return ks
    }

    fun trustManager(ks: KeyStore): X509TrustManager {
        val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        tmf.init(ks)
        return tmf.trustManagers.filterIsInstance<X509TrustManager>().first()
    }

    /**
     * Null key managers mean no client certificate is offered. A null SecureRandom lets the
     * context pick its default.
     */
    fun socketFactory(tm: X509TrustManager): SSLSocketFactory =
        SSLContext.getInstance("TLS")
            .apply { init(null, arrayOf<TrustManager>(tm), null) }
            .socketFactory
}
