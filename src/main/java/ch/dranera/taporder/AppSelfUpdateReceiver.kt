/*
 * Passes PackageInstaller's status broadcast for a self-update on to
 * AppSelfUpdater.onInstallStatus. Broadcasts with any other action are ignored. A missing status
 * counts as STATUS_FAILURE. The optional follow-up Intent is read with the typed
 * getParcelableExtra from API 33 on and with the deprecated form below that.
 */
package ch.dranera.taporder

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build

/**
 * Receives the PackageInstaller result of a self-update session
 * ([AppSelfUpdater.ACTION_INSTALL_STATUS]) and hands it to [AppSelfUpdater.onInstallStatus].
 */
class AppSelfUpdateReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != AppSelfUpdater.ACTION_INSTALL_STATUS) return
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        val message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
        val confirm = if (Build.VERSION.SDK_INT >= 33) {
            intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra(Intent.EXTRA_INTENT)
        }
        AppSelfUpdater.onInstallStatus(context, status, message, confirm)
    }
}
