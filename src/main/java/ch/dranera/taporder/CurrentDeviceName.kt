package ch.dranera.taporder

import android.content.Context
import android.os.Build
import android.provider.Settings

/**
 * The name the user gave this device (Settings › About), else manufacturer and model, e.g.
 * "Samsung SM-T510". Shown to the host in its list of paired devices.
 */
fun currentDeviceName(context: Context): String {
    val userName = runCatching {
        Settings.Global.getString(context.contentResolver, Settings.Global.DEVICE_NAME)
    }.getOrNull()?.trim()
    if (!userName.isNullOrEmpty()) return userName
    val maker = Build.MANUFACTURER.orEmpty().trim().replaceFirstChar { it.uppercase() }
    val model = Build.MODEL.orEmpty().trim()
    return when {
        model.isEmpty() -> maker.ifEmpty { "Android" }
        maker.isEmpty() || model.startsWith(maker, ignoreCase = true) -> model
        else -> "$maker $model"
    }
}
