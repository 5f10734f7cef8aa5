/*
 * Runs an Android foreground service that shows one ongoing notification for transfer progress or
 * a running FTP server, and holds wake and Wi-Fi locks while it works. Callers send intents
 * through the companion's startOrUpdate, stop and onNativeProgress. onStartCommand dispatches on
 * the intent's action and merges the extras with the last-known state kept in @Volatile companion
 * fields. It then passes the merged values to publish, which builds the notification and enters
 * the foreground. START and UPDATE set the title, mode and flags, and PROGRESS only advances the
 * percentage of the transfer already shown. STOP clears that shared state, releases the locks and
 * removes the notification.
 */
package expo.modules.fileflynative

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.os.SystemClock

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.filefly.app.MainActivity

/**
 * Keeps FileFly in the foreground with a live progress notification while a
 * transfer (or the background FTP server) is running. This service:
 *
 *  - Shows a progress notification with bytes / total and a cancel action.
 *  - Acquires a partial wake lock + Wi-Fi lock while a transfer is in flight.
 *  - Updates the percentage from start/update intents and from native
 *    progress reports.
 */
class TransferForegroundService : Service() {
    /**
     * Created lazily on the first acquireLocks call and kept for reuse. It is not
     * reference-counted, so one release drops it however many times it was acquired.
     */
    private var wakeLock: PowerManager.WakeLock? = null
    private var wifiLock: WifiManager.WifiLock? = null

    /**
     * Runs on every START or UPDATE. Because both locks are non-reference-counted and the isHeld
     * checks skip a second acquire, repeated updates never stack acquisitions.
     */
    private fun acquireLocks() {
        if (wakeLock == null) {
            val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "FileFly:transfer")
                .apply { setReferenceCounted(false) }
        }
        // Acquired with no timeout, so the CPU stays awake until releaseLocks runs from
        // stopInternal.
        if (wakeLock?.isHeld != true) wakeLock?.acquire()

        if (wifiLock == null) {
            val wm = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            // The high-performance Wi-Fi lock mode is deprecated on newer API levels, hence the
            // suppression.
            @Suppress("DEPRECATION")
            wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "FileFly:transfer")
                .apply { setReferenceCounted(false) }
        }
        if (wifiLock?.isHeld != true) wifiLock?.acquire()
    }

    /**
     * Each release has its own try, so a failure on the wake lock still lets the Wi-Fi lock be
     * released. The lock objects stay assigned for the next acquireLocks.
     */
    private fun releaseLocks() {
        try {
            if (wakeLock?.isHeld == true) wakeLock?.release()
        } catch (_: Exception) {}
        try {
            if (wifiLock?.isHeld == true) wifiLock?.release()
        } catch (_: Exception) {}
    }

    /**
     * Resets the title, subtitle, percent, id, total and running flags. lastShowCancel,
     * lastIncoming, lastIndeterminate, lastServerMode and lastNativeEmitAt keep their values, so a
     * later PROGRESS report reuses those flags.
     */
    private fun stopInternal() {
        // With running false, onNativeProgress sends its next report as a foreground start.
        running = false
        nativeDriven = false
        lastPercent = 0
        lastTransferId = ""
        lastTotalBytes = 0L
        lastTitle = ""
        lastSubtitle = ""
        releaseLocks()
        stopForeground(STOP_FOREGROUND_REMOVE)
        // Also removes the plain notification that publish posts when a foreground start is refused.
        (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(NOTIFICATION_ID)
    }

    /**
     * Runs the same cleanup when the system or stopSelf ends the service, so the locks are not
     * left held.
     */
    override fun onDestroy() {
        stopInternal()
        super.onDestroy()
    }

    /**
     * Only a started service; binding returns nothing.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Android creates a channel once per id, and later calls cannot change its sound or vibration.
     * Changing these settings therefore needs a new CHANNEL_ID. Below API 26 there are no
     * channels, and the builder's priority applies instead.
     */
    private fun ensureChannel() {
        // v3: vibration off, silent, lockscreen visible.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (nm.getNotificationChannel(CHANNEL_ID) != null) return
        val ch = NotificationChannel(
            CHANNEL_ID,
            "File transfers",
            NotificationManager.IMPORTANCE_LOW // low = shown without sound/peek
        ).apply {
            description = "Live progress while FileFly sends or receives files, and while the FTP server is running in the background"
            setShowBadge(false)
            enableVibration(false)
            setSound(null, null)
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        }
        nm.createNotificationChannel(ch)
    }

    private fun buildNotification(
        title: String,
        subtitle: String,
        percent: Int,
        transferId: String,
        indeterminate: Boolean,
        showCancel: Boolean,
        incoming: Boolean,
        serverMode: Boolean,
    ): Notification {
        ensureChannel()
        // Deep link to the transfer that created this notification, or to the
        // FTP screen while the server is running.
        val deepLink = if (serverMode || transferId == "ftp-server") {
            "filefly://ftp"
        } else {
            "filefly://progress/$transferId"
        }
        // Prefers the package's launch intent carrying the deep link. If none exists, it falls
        // back to opening MainActivity without a deep link.
        val openIntent = packageManager.getLaunchIntentForPackage(packageName)?.apply {
            action = Intent.ACTION_VIEW
            data = Uri.parse(deepLink)
            // CLEAR_TOP with SINGLE_TOP reuses a running instance instead of stacking a new one.
            // NEW_TASK is needed because the launch comes from outside an activity.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or
                Intent.FLAG_ACTIVITY_SINGLE_TOP or
                Intent.FLAG_ACTIVITY_NEW_TASK
        } ?: Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
        }
        // Request code 11 for server mode and 0 otherwise keeps the two kinds apart.
        // FLAG_UPDATE_CURRENT refreshes a matching PendingIntent's contents, and FLAG_IMMUTABLE is
        // required on Android 12 and later.
        val openPending = PendingIntent.getActivity(
            this,
            if (serverMode) 11 else 0,
            openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Precedence: server mode, then incoming, then outgoing upload icon.
        val smallIcon = when {
            serverMode -> android.R.drawable.ic_menu_share
            incoming -> android.R.drawable.stat_sys_download
            else -> android.R.drawable.stat_sys_upload
        }
        // The subtext follows the same precedence, then indeterminate, then the percent; for
        // example, a determinate 37 shows "37%". The silent and alert-once settings let frequent
        // progress republishing update the notification without sound.
        // FOREGROUND_SERVICE_IMMEDIATE skips the display delay newer Android versions may apply.
        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(smallIcon)
            .setContentTitle(title)
            .setContentText(subtitle)
            .setSubText(
                if (serverMode) "Running"
                else if (incoming) "Tap to respond"
                else if (indeterminate) "Starting…"
                else "$percent%"
            )
            .setContentIntent(openPending)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .setCategory(if (serverMode) NotificationCompat.CATEGORY_SERVICE else NotificationCompat.CATEGORY_PROGRESS)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
            .setColor(ContextCompat.getColor(this, android.R.color.holo_blue_bright))
            .setShowWhen(false)
        // A zero max with a false indeterminate flag shows no progress bar at all.
        if (serverMode) {
            // Background FTP server has no meaningful completion percentage.
            builder.setProgress(0, 0, false)
        } else if (indeterminate) {
            // Animated bar; the max and value are ignored while indeterminate.
            builder.setProgress(100, 0, true)
        } else {
            // Clamped again because callers can reach here with unclamped values.
            builder.setProgress(100, percent.coerceIn(0, 100), false)
        }

        // Incoming notifications get Dismiss instead of Cancel. Cancel carries the transfer id so
        // the receiver can pass it on.
        if (showCancel && !incoming) {
            val cancelIntent = Intent(this, TransferNotificationReceiver::class.java).apply {
                action = ACTION_CANCEL
                putExtra(EXTRA_TRANSFER_ID, transferId)
            }
            // The request code keeps the low 12 bits of the id's hash plus 1000, giving a range of
            // 1000–5095. This stays non-negative even for negative hashes and never equals the
            // Dismiss code 2.
            val cancelPending = PendingIntent.getBroadcast(
                this,
                (transferId.hashCode() and 0xFFF) + 1000,
                cancelIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            // Server mode labels the same ACTION_CANCEL broadcast "Stop".
            builder.addAction(
                0,
                if (serverMode) "Stop" else "Cancel",
                cancelPending
            )
        }

        if (incoming) {
            // "Dismiss" stops this foreground service through the receiver.
            val dismissIntent = Intent(this, TransferNotificationReceiver::class.java).apply {
                action = ACTION_DISMISS
            }
            // A fixed request code works because the dismiss intent carries no extras.
            val dismissPending = PendingIntent.getBroadcast(
                this,
                2,
                dismissIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            builder.addAction(0, "Dismiss", dismissPending)
        }

        return builder.build()
    }

    /**
     * Runs on every START, UPDATE, applied PROGRESS and foreground-started STOP. running becomes
     * true only if one of the two posting paths succeeds, and stays unchanged if both throw.
     */
    private fun publish(
        title: String,
        subtitle: String,
        percent: Int,
        transferId: String,
        indeterminate: Boolean,
        showCancel: Boolean,
        incoming: Boolean,
        serverMode: Boolean = false,
    ) {
        val note = buildNotification(
            title, subtitle, percent, transferId, indeterminate, showCancel, incoming, serverMode
        )
        try {
            // Repeated calls with the same id replace the shown notification. One call therefore
            // both enters the foreground the first time and refreshes the notification afterwards.
            startForeground(NOTIFICATION_ID, note)
            running = true
        } catch (_: Exception) {
            // If the foreground start is rejected, fall back to a plain
            // notification so we never crash the transfer.
            try {
                (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                    .notify(NOTIFICATION_ID, note)
                running = true
            } catch (_: Exception) {}
        }
    }

    /**
     * Every path returns START_STICKY. A null intent, as on a sticky restart, is returned without
     * publishing anything.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent == null) return START_STICKY
        when (intent.action) {
            ACTION_STOP -> {
                // A stop sent as a foreground start must still enter the foreground before it
                // stops, or the system ends the app.
                if (intent.getBooleanExtra(EXTRA_FOREGROUND_START, false)) {
                    // Publishes with lastTransferId before stopInternal clears it.
                    publish("FileFly transfer", "", 0, lastTransferId, true, false, false)
                }
                stopInternal()
                // onDestroy runs stopInternal again, which only repeats the resets, and the lock
                // releases check isHeld first.
                stopSelf()
            }
            ACTION_PROGRESS -> {
                val incomingId = intent.getStringExtra(EXTRA_TRANSFER_ID) ?: return START_STICKY
                // Reports for a transfer other than the one shown are dropped. When no id is
                // recorded yet, the first report's id is adopted further down.
                if (incomingId != lastTransferId && lastTransferId.isNotEmpty()) return START_STICKY
                val bytes = intent.getLongExtra(EXTRA_BYTES, -1L)
                val totalForNative = intent.getLongExtra(EXTRA_TOTAL_BYTES, lastTotalBytes)
                if (totalForNative > 0) lastTotalBytes = totalForNative
                // A missing bytes extra (-1) or an unknown total leaves nothing to compute.
                if (bytes < 0 || lastTotalBytes <= 0) return START_STICKY
                nativeDriven = true
                lastIndeterminate = false
                // Multiplies before dividing to keep integer precision: 512 of 2048 bytes gives
                // 25. The cap at 99 means native reports never show 100; only a START or UPDATE
                // carrying percent 100 does.
                val nextPct = ((bytes * 100) / lastTotalBytes).toInt().coerceIn(0, 99)
                // Drops any report below the shown percent, so the bar never moves backward.
                if (nextPct < lastPercent && nextPct < 100) return START_STICKY
                lastPercent = nextPct
                // For example, "1.5 MB / 3.0 MB".
                lastSubtitle = formatBytes(bytes) + " / " + formatBytes(lastTotalBytes)
                if (lastTransferId.isEmpty()) lastTransferId = incomingId
                // Title and flags come from the last START or UPDATE; only the subtitle and
                // percent change here.
                publish(
                    title = if (lastTitle.isEmpty()) "FileFly transfer" else lastTitle,
                    subtitle = lastSubtitle,
                    percent = lastPercent,
                    transferId = lastTransferId,
                    indeterminate = false,
                    showCancel = lastShowCancel,
                    incoming = lastIncoming,
                    serverMode = lastServerMode,
                )
            }
            ACTION_UPDATE, ACTION_START -> {
                // Missing string and number extras fall back to the last-known values. The
                // booleans below default to fixed values instead: showCancel true, the others
                // false.
                val title = intent.getStringExtra(EXTRA_TITLE) ?: (if (lastTitle.isNotEmpty()) lastTitle else "FileFly transfer")
                val subtitle = intent.getStringExtra(EXTRA_SUBTITLE) ?: lastSubtitle
                val percent = intent.getIntExtra(EXTRA_PERCENT, lastPercent).coerceIn(0, 100)
                val transferId = intent.getStringExtra(EXTRA_TRANSFER_ID) ?: lastTransferId
                val indeterminate = intent.getBooleanExtra(EXTRA_INDETERMINATE, false)
                val showCancel = intent.getBooleanExtra(EXTRA_SHOW_CANCEL, true)
                val incoming = intent.getBooleanExtra(EXTRA_INCOMING, false)
                val serverMode = intent.getBooleanExtra(EXTRA_SERVER_MODE, false)
                val totalForJs = intent.getLongExtra(EXTRA_TOTAL_BYTES, lastTotalBytes)

                // A new id resets the percent; otherwise the maxOf below would carry over the
                // previous transfer's value.
                if (transferId != lastTransferId) {
                    lastPercent = 0
                    nativeDriven = false
                }
                lastTitle = title
                lastSubtitle = subtitle
                lastTransferId = transferId
                lastShowCancel = showCancel
                lastIncoming = incoming
                lastIndeterminate = indeterminate
                lastServerMode = serverMode
                if (totalForJs > 0) lastTotalBytes = totalForJs
                // Example: last 40 and an update of 30 stays 40, while an indeterminate update
                // resets to 0.
                lastPercent = when {
                    indeterminate -> 0
                    else -> maxOf(percent, lastPercent)
                }

                // Locks are taken on every START or UPDATE, including server mode and incoming
                // notifications.
                acquireLocks()
                publish(title, subtitle, lastPercent, transferId, indeterminate, showCancel, incoming, serverMode)
            }
        }
        return START_STICKY
    }

    companion object {
        const val CHANNEL_ID = "filefly_transfers_v3"
        /**
         * Transfers and the server share this single id, so only one such notification exists at a
         * time.
         */
        const val NOTIFICATION_ID = 4242

        /**
         * CANCEL and DISMISS are handled by TransferNotificationReceiver, and the other actions by
         * onStartCommand.
         */
        const val ACTION_START = "expo.modules.fileflynative.action.TRANSFER_START"
        const val ACTION_UPDATE = "expo.modules.fileflynative.action.TRANSFER_UPDATE"
        const val ACTION_STOP = "expo.modules.fileflynative.action.TRANSFER_STOP"
        const val ACTION_CANCEL = "expo.modules.fileflynative.action.TRANSFER_CANCEL"
        const val ACTION_DISMISS = "expo.modules.fileflynative.action.TRANSFER_DISMISS"
        const val ACTION_PROGRESS = "expo.modules.fileflynative.action.TRANSFER_PROGRESS"

        /**
         * Extra keys shared by the intents callers build and by onStartCommand.
         */
        const val EXTRA_TITLE = "title"
        const val EXTRA_SUBTITLE = "subtitle"
        const val EXTRA_PERCENT = "percent"
        const val EXTRA_TRANSFER_ID = "transferId"
        const val EXTRA_INDETERMINATE = "indeterminate"
        const val EXTRA_SHOW_CANCEL = "showCancel"
        const val EXTRA_INCOMING = "incoming"
        const val EXTRA_SERVER_MODE = "serverMode"
        const val EXTRA_BYTES = "bytes"
        const val EXTRA_TOTAL_BYTES = "totalBytes"
        const val EXTRA_FOREGROUND_START = "foregroundStart"

        /**
         * Set by publish on success and cleared by stopInternal. onNativeProgress reads it to
         * choose between a plain and a foreground start.
         */
        @Volatile private var running = false
        /**
         * Set once a PROGRESS report is applied, and cleared by a new transfer id or by
         * stopInternal.
         */
        @Volatile private var nativeDriven = false

        /**
         * Last-known notification state, merged into each later command. As companion fields it
         * outlives any one service instance.
         */
        @Volatile private var lastTitle = ""
        @Volatile private var lastSubtitle = ""
        @Volatile private var lastPercent = 0
        @Volatile private var lastTransferId = ""
        @Volatile private var lastShowCancel = true
        @Volatile private var lastIncoming = false
        @Volatile private var lastIndeterminate = false
        @Volatile private var lastTotalBytes: Long = 0L
        /**
         * One throttle timestamp shared by every session id.
         */
        @Volatile private var lastNativeEmitAt: Long = 0L
        @Volatile private var lastServerMode = false

        @Suppress("DEPRECATION")
        fun startOrUpdate(context: Context, intent: Intent) {
            ContextCompat.startForegroundService(context, intent)
        }

        /**
         * Tries a plain start first. If that throws, as background starts can on Android 8 and
         * later, it retries as a foreground start flagged so onStartCommand publishes before
         * stopping.
         */
        fun stop(context: Context) {
            val intent = Intent(context, TransferForegroundService::class.java).apply {
                action = ACTION_STOP
            }
            try {
                context.startService(intent)
            } catch (_: Exception) {
                try {
                    intent.putExtra(EXTRA_FOREGROUND_START, true)
                    @Suppress("DEPRECATION")
                    ContextCompat.startForegroundService(context, intent)
                } catch (_: Exception) {
                    // ignore
                }
            }
        }

        /** Reports native byte progress so the notification advances. */
        fun onNativeProgress(context: Context, sessionId: String, bytes: Long, totalBytes: Long) {
            // Reports with no session id or no known total are ignored before the throttle, so
            // they do not consume its window.
            if (sessionId.isEmpty()) return
            if (totalBytes <= 0) return
            // Throttle to ~4 Hz; the final update always goes through.
            val now = SystemClock.elapsedRealtime()
            // Example: after an emit at 1000 ms, a report at 1200 ms with bytes below the total is
            // skipped. A report with bytes at or above the total always passes.
            if (now - lastNativeEmitAt < 250 && bytes < totalBytes) return
            lastNativeEmitAt = now
            val appCtx = context.applicationContext
            val intent = Intent(appCtx, TransferForegroundService::class.java).apply {
                action = ACTION_PROGRESS
                putExtra(EXTRA_TRANSFER_ID, sessionId)
                putExtra(EXTRA_BYTES, bytes)
                putExtra(EXTRA_TOTAL_BYTES, totalBytes)
            }
            try {
                // While running, a plain start suffices. Otherwise the report goes out as a
                // foreground start, since a plain start may be refused from the background.
                if (running) {
                    appCtx.startService(intent)
                } else {
                    @Suppress("DEPRECATION")
                    ContextCompat.startForegroundService(appCtx, intent)
                }
            } catch (_: Exception) {
                // ignore
            }
        }

        /**
         * Uses 1024-based units: 1023 gives "1023 B" and 1536 gives "1.5 KB". String.format uses
         * the default locale, so the decimal separator can differ.
         */
        private fun formatBytes(n: Long): String {
            if (n < 1024) return "$n B"
            val kb = n / 1024.0
            if (kb < 1024) return String.format("%.1f KB", kb)
            val mb = kb / 1024.0
            if (mb < 1024) return String.format("%.1f MB", mb)
            return String.format("%.2f GB", mb / 1024.0)
        }
    }
}
