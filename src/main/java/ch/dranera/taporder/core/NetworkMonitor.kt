/*
 * Tracks whether the default network offers internet access and exposes this as the Compose state
 * isAvailable, seeded from a one-off check at construction. start registers a default-network
 * callback, and every callback event flows through publish. publish moves to the main thread
 * before writing the state and calling the optional listener. Without a ConnectivityManager, or
 * when registration throws, the monitor publishes a single snapshot and gets no live updates. stop
 * unregisters the callback so that a later start can register again.
 */
package ch.dranera.taporder.core

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Verfuegbarkeits-Beobachtung via ConnectivityManager.NetworkCallback. Der aktuelle
 * Wert wird als Compose-State gehalten; Aenderungen koennen zusaetzlich per Callback
 * beobachtet werden.
 */
class NetworkMonitor(context: Context) {
    private val appContext = context.applicationContext
    private val connectivityManager =
        appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager

    /**
     * Written only inside publish's runnable, which always runs on the main thread.
     */
    var isAvailable by mutableStateOf(currentlyAvailable())
        private set

    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Non-null while a registration is held; start uses this to avoid registering twice.
     */
    private var callback: ConnectivityManager.NetworkCallback? = null
    private var onChange: ((Boolean) -> Unit)? = null

    fun start(onChange: ((Boolean) -> Unit)? = null) {
        // The listener is swapped even when already started. In that case start returns right
        // after, without registering again or publishing a forced update.
        this.onChange = onChange
        if (callback != null) return
        val cm = connectivityManager
        if (cm == null) {
            publish(false, force = true)
            return
        }
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) { publish(true) }
            // Rechecks the active network instead of publishing false, so losing one network while
            // another with internet stays active keeps the value true.
            override fun onLost(network: Network) { publish(currentlyAvailable()) }
            override fun onUnavailable() { publish(false) }
            override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
                // Gueltig nur mit tatsaechlichem Internet-Zugang
                // (nicht nur "irgendein transportiertes Netz").
                publish(networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET))
            }
        }
        callback = cb
        try {
            // If this throws, callback is reset so a later start can retry, and the snapshot below
            // is still published.
            cm.registerDefaultNetworkCallback(cb)
        } catch (e: Exception) {
            callback = null
        }
        // Forced so that the new listener receives the current value once, even when it equals the
        // value seeded at construction.
        publish(currentlyAvailable(), force = true)
    }

    fun stop() {
        val cb = callback ?: return
        // Cleared before unregistering, so a failing unregister still leaves the monitor ready for
        // a fresh start.
        callback = null
        try {
            connectivityManager?.unregisterNetworkCallback(cb)
        } catch (e: Exception) {
        }
    }

    private fun currentlyAvailable(): Boolean {
        val cm = connectivityManager ?: return false
        return try {
            val active = cm.activeNetwork ?: return false
            val capabilities = cm.getNetworkCapabilities(active) ?: return false
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        } catch (e: Exception) {
            false
        }
    }

    /**
     * NetworkCallback-Callbacks laufen auf einem ConnectivityManager-eigenen
     * Binder-Thread, nicht garantiert auf dem Main-Thread – Zugriffe auf
     * Compose-State (isAvailable) und damit ausgeloeste
     * Recompositions/onChange-Aufrufe muessen aber auf den Main-Thread.
     */
    private fun publish(available: Boolean, force: Boolean = false) {
        val apply = Runnable {
            // changed has to be read before the assignment. force lets start deliver a value to
            // the listener even when it is unchanged.
            val changed = isAvailable != available
            isAvailable = available
            if (changed || force) onChange?.invoke(available)
        }
        // On the main thread the update runs synchronously, so isAvailable is already updated when
        // publish returns.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            apply.run()
        } else {
            mainHandler.post(apply)
        }
    }
}
