package ch.dranera.taporder.core

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/**
 * Holds the application context and lazily created standard and encrypted
 * SharedPreferences. [init] must be called before any access.
 */
object AppPrefs {
    /**
     * Reading it before init throws UninitializedPropertyAccessException.
     */
    private lateinit var appContext: Context

    fun init(context: Context) {
        // The application context is kept so no Activity is retained.
        appContext = context.applicationContext
    }

    val context: Context get() = appContext

    val standard: SharedPreferences by lazy {
        appContext.getSharedPreferences("tap_order_prefs", Context.MODE_PRIVATE)
    }

    /**
     * Created once on first access; whichever store is chosen stays for the process lifetime.
     */
    val secure: SharedPreferences by lazy {
        // The fallback uses a separate file, so values written to it are not visible in the
        // encrypted store, and the reverse.
        try {
            val masterKey = MasterKey.Builder(appContext)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build()
            EncryptedSharedPreferences.create(
                appContext,
                "tap_order_secure",
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
            )
        } catch (e: Exception) {
            // Fallback to plain preferences if the encrypted store cannot be created.
            appContext.getSharedPreferences("tap_order_secure_fallback", Context.MODE_PRIVATE)
        }
    }
}
