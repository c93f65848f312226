package ch.dranera.taporder.core

import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Interceptor
import okhttp3.OkHttpClient

/**
 * The app's shared OkHttp clients: [shared] for HTTP calls (callers derive their own timeouts with
 * `newBuilder()`, which keeps the connection pool), [webSocket] for the long-lived sockets.
 *
 * Setting: the system property `taporder.backend` (e.g. `http://127.0.0.1:8787`) sends every
 * request and socket of these clients to that origin instead, keeping path and query. The URLs in
 * the code stay as they are; without the property nothing is rewritten.
 */
object HttpClients {
    const val BACKEND_PROPERTY = "taporder.backend"

    private val backendOverride = Interceptor { chain ->
        val request = chain.request()
        val origin = System.getProperty(BACKEND_PROPERTY)?.takeIf { it.isNotBlank() }?.toHttpUrl()
            ?: return@Interceptor chain.proceed(request)
        val url = request.url.newBuilder()
            .scheme(origin.scheme)
            .host(origin.host)
            .port(origin.port)
            .build()
        chain.proceed(request.newBuilder().url(url).build())
    }

    val shared: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .addInterceptor(backendOverride)
        .build()

    val webSocket: OkHttpClient = shared.newBuilder()
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .pingInterval(30, TimeUnit.SECONDS)
        .build()
}
