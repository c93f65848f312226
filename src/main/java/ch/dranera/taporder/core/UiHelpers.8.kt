package ch.dranera.taporder.core

import android.app.Activity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalView

// region KeepScreenOn

/**
 * Disables screen dimming / auto-lock while the containing composable is in composition.
 * On Android this is `View.keepScreenOn`, which requires a reference to the host
 * [android.view.View] (only available inside a composition) rather than a global flag.
 */
@Composable
fun KeepScreenOn() {
    val view = LocalView.current
    // Keyed on the view, so a new host view gets the flag, and the old one has it reset on
    // dispose.
    DisposableEffect(view) {
        view.keepScreenOn = true
        onDispose {
            view.keepScreenOn = false
        }
    }
}

// endregion

// region SecureScreen

/**
 * Reference count for `WindowManager.LayoutParams.FLAG_SECURE`, so overlapping secure
 * screens don't clear the flag early.
 */
internal var secureScreenCount = 0

/**
 * Marks the containing composable as a "secure screen" for as long as it is in
 * composition (reference-counted via [secureScreenCount], so overlapping secure
 * composables don't clobber one another when a second one appears and then
 * disappears later).
 */
@Composable
fun SecureScreen() {
    val view = LocalView.current
    DisposableEffect(view) {
        // The window is captured once here, so onDispose clears the flag on the same window it was
        // added to, even if the view has moved by then.
        val window = view.context.findActivityForWindow()?.window
        // The count rises even when no Activity is found, which keeps it balanced with the
        // unconditional decrement in onDispose.
        secureScreenCount++
        try {
            window?.addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE)
        } catch (_: Exception) {}
        onDispose {
            secureScreenCount--
            if (secureScreenCount <= 0) {
                secureScreenCount = 0
                try {
                    window?.clearFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE)
                } catch (_: Exception) {}
            }
        }
    }
}

/** Walks a (possibly [android.content.ContextWrapper]-wrapped) [Context] to its host [Activity], if any. */
private fun android.content.Context.findActivityForWindow(): Activity? {
    var ctx: android.content.Context? = this
    // An Activity is itself a ContextWrapper, so it is checked inside the loop; the walk stops at
    // the first non-wrapper base context.
    while (ctx is android.content.ContextWrapper) {
        if (ctx is Activity) return ctx
        ctx = ctx.baseContext
    }
    return null
}

// endregion

// region OnScenePhase

/**
 * Runs [onActive] each time the current [androidx.lifecycle.LifecycleOwner] reaches
 * `ON_RESUME` (the Android equivalent of SwiftUI's `ScenePhase.active`). Also reports
 * every transition (active/inactive/background) via [onPhase] for callers that don't
 * need them mapped to named slots. [onBackground] fires only on `ON_STOP` (full
 * background), [onInactive] on `ON_PAUSE`.
 */
@Composable
fun OnScenePhase(
    onActive: (() -> Unit)? = null,
    onBackground: (() -> Unit)? = null,
    onInactive: (() -> Unit)? = null,
    onPhase: ((ScenePhase) -> Unit)? = null
) {
    val lifecycleOwner = androidx.lifecycle.compose.LocalLifecycleOwner.current
    // `rememberUpdatedState` lets the observer call the latest lambdas without being re-registered
    // on every recomposition.
    val currentOnActive by rememberUpdatedState(onActive)
    val currentOnBackground by rememberUpdatedState(onBackground)
    val currentOnInactive by rememberUpdatedState(onInactive)
    val currentOnPhase by rememberUpdatedState(onPhase)
    DisposableEffect(lifecycleOwner) {
        // `addObserver` synchronously replays the events up to the current state;
        // those are ignored, only transitions after registration are dispatched.
        var ready = false
        val observer = androidx.lifecycle.LifecycleEventObserver { _, event ->
            if (!ready) return@LifecycleEventObserver
            when (event) {
                androidx.lifecycle.Lifecycle.Event.ON_RESUME -> {
                    // The named callback always runs before `onPhase` for the same event.
                    currentOnActive?.invoke(); currentOnPhase?.invoke(ScenePhase.Active)
                }
                androidx.lifecycle.Lifecycle.Event.ON_PAUSE -> {
                    currentOnInactive?.invoke(); currentOnPhase?.invoke(ScenePhase.Inactive)
                }
                androidx.lifecycle.Lifecycle.Event.ON_STOP -> {
                    currentOnBackground?.invoke(); currentOnPhase?.invoke(ScenePhase.Background)
                }
                else -> {}
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        ready = true
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
}

// endregion

// region Share / clipboard helpers

/**
 * Launches a share sheet for plain text (the Android equivalent of iOS's
 * `UIActivityViewController`). Safe to call on any Context; a non-Activity context
 * gets `FLAG_ACTIVITY_NEW_TASK` added to the chooser.
 */
fun shareText(context: android.content.Context, text: String, subject: String? = null) {
    val intent = android.content.Intent(android.content.Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(android.content.Intent.EXTRA_TEXT, text)
        if (subject != null) putExtra(android.content.Intent.EXTRA_SUBJECT, subject)
    }
    // With no subject, the chooser title falls back to "Teilen".
    val chooser = android.content.Intent.createChooser(intent, subject ?: "Teilen")
    // Starting an activity from a non-Activity context requires `FLAG_ACTIVITY_NEW_TASK`.
    if (context !is Activity) chooser.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
    try {
        context.startActivity(chooser)
    } catch (_: Exception) { /* no share target installed -- silently do nothing */ }
}

/** Copies [text] to the system clipboard under [label]. */
fun copyToClipboard(context: android.content.Context, text: String, label: String = "Tap&Order") {
    try {
        val clipboard = context.getSystemService(android.content.Context.CLIPBOARD_SERVICE)
                as? android.content.ClipboardManager
        clipboard?.setPrimaryClip(android.content.ClipData.newPlainText(label, text))
    } catch (_: Exception) {}
}

// endregion

// region AppStorage

/**
 * Observes an [AppStorageState]'s [android.content.SharedPreferences] key and
 * re-publishes the stored value into the returned Compose state whenever that key
 * changes, replicating SwiftUI's `@AppStorage` automatic-propagation behavior.
 */
@Composable
private fun <T> rememberAppStorage(state: AppStorageState<T>): MutableState<T> {
    DisposableEffect(state) {
        val listener = android.content.SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key != null && key != state.key) return@OnSharedPreferenceChangeListener
            state.refresh()
        }
        AppPrefs.standard.registerOnSharedPreferenceChangeListener(listener)
        onDispose { AppPrefs.standard.unregisterOnSharedPreferenceChangeListener(listener) }
    }
    return state as MutableState<T>
}

/** Convenience overload for plain `String` [AppStorageState] keys (the common case). */
@Composable
fun rememberAppStorageString(key: String, default: String = ""): MutableState<String> {
    // Keyed on `key`, so a new key gets a fresh state instead of keeping the old value.
    val state = remember(key) {
        AppStorageState<String>(
            key,
            default,
            { p, k, d ->
                val stored = try {
                    p.getString(k, null)
                } catch (_: Exception) {
                    null
                }
                stored ?: d
            },
            { e, k, v ->
                e.putString(k, v)
            }
        )
    }
    return rememberAppStorage(state)
}

// endregion
