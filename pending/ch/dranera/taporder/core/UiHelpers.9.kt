package ch.dranera.taporder.core

import android.content.Context
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.BlurredEdgeTreatment
import androidx.compose.ui.draw.blur
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import java.util.Locale

// Storage-backed remembered state, looking up drawable resources by name,
// and an iOS-style backdrop blur modifier.
@Composable
fun rememberAppStorageBool(key: String, default: Boolean = false): MutableState<Boolean> =
    rememberAppStorage(remember(key) {
        // Only the key is remembered, so changing `default` alone keeps the existing state.
        AppStorageState(
            key = key,
            default = default,
            read = { p, k, d ->
                try {
                    // A key stored with another type makes getBoolean throw, so the catch returns
                    // the default instead.
                    if (p.contains(k)) p.getBoolean(k, d) else d
                } catch (_: Exception) { d }
            },
            write = { e, k, v -> e.putBoolean(k, v) }
        )
    })

@Composable
fun rememberAppStorageInt(key: String, default: Int = 0): MutableState<Int> =
    rememberAppStorage(remember(key) {
        AppStorageState(
            key = key,
            default = default,
            read = { p, k, d ->
                try {
                    if (p.contains(k)) p.getInt(k, d) else d
                } catch (_: Exception) { d }
            },
            write = { e, k, v -> e.putInt(k, v) }
        )
    })

// Doubles are stored as strings, since SharedPreferences has no double type.
@Composable
fun rememberAppStorageDouble(key: String, default: Double = 0.0): MutableState<Double> =
    rememberAppStorage(remember(key) {
        AppStorageState(
            key = key,
            default = default,
            read = { p, k, d ->
                try {
                    // A value that is missing, not a string, or not a number such as "abc" yields
                    // the default.
                    p.getString(k, null)?.toDoubleOrNull() ?: d
                } catch (_: Exception) { d }
            },
            write = { e, k, v -> e.putString(k, v.toString()) }
        )
    })

// MARK: - Drawable Resource Lookup
// Looks up a drawable resource ID by name, given an explicit Context, falling back to mipmap.
// Use this where a Context is already at hand rather than a Composable — the @Composable
// overload below delegates to it.
fun drawableId(context: Context, name: String): Int {
    // A blank name returns 0, the same as a name that was not found.
    if (name.isBlank()) return 0
    // Resource names allow only lowercase letters, digits and underscores, so " My-Icon " becomes
    // "my_icon" and "Café" becomes "caf_".
    val cleaned = name.trim().lowercase(Locale.ROOT).replace(Regex("[^a-z0-9_]"), "_")
    return try {
        val id = context.resources.getIdentifier(cleaned, "drawable", context.packageName)
        // Drawable wins over mipmap; 0 means neither exists.
        if (id != 0) id else context.resources.getIdentifier(cleaned, "mipmap", context.packageName)
    } catch (_: Exception) { 0 }
}

@Composable
fun drawableId(name: String): Int {
    val context = LocalContext.current
    return remember(name, context) { drawableId(context, name) }
}

// MARK: - Blur Modifier
// Applies a blur to the content when `active` (e.g. behind an open modal) at [radius], and no
// blur otherwise, animating the transition.
@Composable
fun Modifier.iosBackdropBlur(active: Boolean, radius: Dp = 18.dp): Modifier {
    val blur by animateDpAsState(if (active) radius else 0.dp, label = "backdropBlur")
    // Once the animation reaches zero, no blur modifier is applied at all.
    return if (blur > 0.dp) this.blur(blur, edgeTreatment = BlurredEdgeTreatment.Rectangle) else this
}
