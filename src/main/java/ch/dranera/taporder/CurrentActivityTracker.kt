/*
 * Holds a weak reference to the latest Activity seen by lifecycle callbacks or passed to attach,
 * so other code can reach it without keeping it alive.
 */
package ch.dranera.taporder

import android.app.Activity
import android.app.Application
import android.os.Bundle
import ch.dranera.taporder.core.AppPrefs
import java.lang.ref.WeakReference

/**
 * Tracks the most recently created, started or resumed Activity.
 */
object CurrentActivityTracker {
    /**
     * Weak so that a finished Activity can still be garbage collected; get() may then return null.
     */
    private var current: WeakReference<Activity>? = null
    private var registered = false

    val activity: Activity?
        get() {
            // Reading the property also registers the callbacks once AppPrefs.context is usable,
            // even if attach was never called.
            ensureRegistered()
            return current?.get()
        }

    /**
     * Sets the Activity directly, which covers an Activity created before the callbacks were
     * registered.
     */
    fun attach(activity: Activity) {
        ensureRegistered()
        current = WeakReference(activity)
    }

    fun ensureRegistered() {
        if (registered) return
        // If the context lookup throws or is not an Application, this returns with registered
        // still false, so the next call tries again.
        val app = try {
            AppPrefs.context.applicationContext as? Application
        } catch (e: Exception) {
            null
        } ?: return
        registered = true
        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                current = WeakReference(activity)
            }
            override fun onActivityStarted(activity: Activity) { current = WeakReference(activity) }
            override fun onActivityResumed(activity: Activity) { current = WeakReference(activity) }
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {
                // Clears the reference only when the destroyed Activity is the one tracked, so
                // destroying an older Activity keeps a newer reference.
                if (current?.get() === activity) current = null
            }
        })
    }
}
