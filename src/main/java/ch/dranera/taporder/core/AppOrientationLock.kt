/*
 * Keeps one process-wide allowed-orientation mask and pushes it onto whichever activity is
 * currently attached. Both attach and lock end in apply, so the mask takes effect when either the
 * activity or the mask changes. A mask set while no activity is attached is kept and applied on
 * the next attach. apply translates the mask into a requested-orientation constant and always sets
 * it on the main thread.
 */
package ch.dranera.taporder.core

import android.app.Activity
import android.content.pm.ActivityInfo
import android.os.Handler
import android.os.Looper
import java.lang.ref.WeakReference

/** Process-wide orientation lock applied to the currently attached activity. */
class AppOrientationLock private constructor() {
    /**
     * Held weakly so the activity can still be garbage-collected if detach is never called for it.
     */
    private var activityRef: WeakReference<Activity>? = null
    var allowed: OrientationMask = OrientationMask.ALL
        private set
    private val mainHandler = Handler(Looper.getMainLooper())

    companion object {
        val shared = AppOrientationLock()
    }

    fun attach(activity: Activity) {
        activityRef = WeakReference(activity)
        apply()
    }

    fun detach(activity: Activity) {
        // The identity check means that if activity B attaches before activity A detaches, A's
        // late detach leaves B attached.
        if (activityRef?.get() === activity) {
            activityRef = null
        }
    }

    fun lock(mask: OrientationMask) {
        allowed = mask
        apply()
    }

    /** Releases a lock: every orientation is allowed again. */
    fun unlock() = lock(OrientationMask.ALL)

    private fun apply() {
        val activity = activityRef?.get() ?: return
        // ALL maps to UNSPECIFIED, which leaves the choice to the system; LANDSCAPE uses the
        // sensor variant, so either landscape side is allowed.
        val target = when (allowed) {
            OrientationMask.PORTRAIT -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            OrientationMask.LANDSCAPE -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            OrientationMask.ALL -> ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
        val runnable = Runnable {
            try {
                // Skips a redundant set, and any exception thrown while setting is swallowed, so
                // lock and attach never throw from here.
                if (activity.requestedOrientation != target) {
                    activity.requestedOrientation = target
                }
            } catch (_: Exception) {}
        }
        // On the main thread the change is applied before lock returns; from any other thread it
        // is posted and happens later.
        if (Looper.myLooper() == Looper.getMainLooper()) runnable.run() else mainHandler.post(runnable)
    }
}
