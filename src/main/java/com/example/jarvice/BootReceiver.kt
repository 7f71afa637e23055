/*
 * Starts MainActivity after boot only when the saved auto-start setting reads true. goAsync keeps
 * the broadcast open while the setting's first value is read on an IO coroutine, and the finally
 * block finishes it whether that read succeeds or throws.
 */
package com.example.jarvice

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.example.jarvice.settings.UiSettingsStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Opens MainActivity after boot when "Автозапуск при включении ТВ" is on.
 */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) return
        val pendingResult = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // NEW_TASK is required because the start comes from a receiver's context, not from
                // an activity.
                if (UiSettingsStore(context).tvAutoStartFlow.first()) {
                    context.startActivity(
                        Intent(context, MainActivity::class.java)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    )
                }
            } finally {
                pendingResult.finish()
            }
        }
    }
}
