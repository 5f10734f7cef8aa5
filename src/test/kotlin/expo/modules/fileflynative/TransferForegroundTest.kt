/*
 * Drives the module's transfer-foreground functions through ModuleHost under Robolectric and
 * checks what Android receives. Each module call leaves a service intent on the application's
 * shadow. runStartedService hands that intent to one TransferForegroundService controller, as the
 * system would, so a test can read the notification the service last put in the foreground. The
 * tests cover the notification's text and actions for ordinary, incoming and server transfers.
 * They also cover stopping, including when startService is refused in the background, the pending
 * intents behind the action buttons and the content tap, and native progress updates.
 */
package expo.modules.fileflynative

import android.app.Notification
import android.content.ComponentName
import android.content.ContextWrapper
import android.content.Intent
import android.net.Uri
import android.os.Looper
import com.filefly.app.MainActivity
import expo.modules.kotlin.ModuleHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class TransferForegroundTest {
  private val app = RuntimeEnvironment.getApplication()
  /**
   * Building the host runs the module's OnCreate at once, and tearDown runs its OnDestroy.
   */
  private val host = ModuleHost(FileFlyNativeModule(), app)
  /**
   * Null until the first runStartedService builds and creates the service, then reused, so every
   * later intent reaches the same service instance through another onStartCommand.
   */
  private var service: ServiceController<TransferForegroundService>? = null

  @After
  fun tearDown() {
    host.destroy()
    service?.destroy()
  }

  /** Does what Android does with the service intent the module asked for. */
  private fun runStartedService(): TransferForegroundService {
    // nextStartedService removes the oldest intent the app started, so each module call that
    // starts the service must be consumed once, either here or by a test reading it directly.
    val intent = shadowOf(app).nextStartedService
    val controller = service?.withIntent(intent)
      ?: Robolectric.buildService(TransferForegroundService::class.java, intent).create().also { service = it }
    return controller.startCommand(0, 1).get()
  }

  private fun sync(vararg extra: Pair<String, Any?>): Notification {
    // The `+ extra` map replaces any default with the same key, so sync("transferId" to "t2")
    // sends "t2" instead of "t1".
    val snapshot = mapOf("active" to true, "title" to "Sending", "subtitle" to "2 files", "transferId" to "t1") + extra
    assertEquals(true, host.call("syncTransferForeground", snapshot))
    return shadowOf(runStartedService()).lastForegroundNotification
  }

  /**
   * Calling toString on a null CharSequence gives "null" rather than throwing, so a missing extra
   * fails the assertion instead of crashing the test.
   */
  private val Notification.subText get() = extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString()
  private val Notification.text get() = extras.getCharSequence(Notification.EXTRA_TEXT).toString()
  /**
   * orEmpty covers a notification without actions, whose actions array is null.
   */
  private fun Notification.actionTitles() = actions.orEmpty().map { it.title.toString() }

  private fun send(pending: android.app.PendingIntent) {
    pending.send()
    // Idling the main looper runs whatever the sent intent dispatched before the test asserts on
    // it.
    shadowOf(Looper.getMainLooper()).idle()
  }

  @Test
  fun syncShowsTheTransferAndStops() {
    // The test expects a percent of 140 to be shown as 100%.
    val note = sync("percent" to 140)
    assertEquals("Sending", note.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
    assertEquals("2 files", note.text)
    assertEquals("100%", note.subText)
    assertEquals(listOf("Cancel"), note.actionTitles())
    // An incoming transfer offers Dismiss where an outgoing one offers Cancel.
    assertEquals(listOf("Dismiss"), sync("incoming" to true, "transferId" to "t2").actionTitles())
    val server = sync("serverMode" to true, "transferId" to "ftp-server")
    assertEquals("Running", server.subText)
    assertEquals(listOf("Stop"), server.actionTitles())

    // The inactive snapshot queues ACTION_STOP, which the next line consumes without running.
    // stopTransferForeground then queues the start that runStartedService delivers, after which
    // the service has left the foreground and stopped itself.
    host.call("syncTransferForeground", mapOf("active" to false))
    assertEquals(TransferForegroundService.ACTION_STOP, shadowOf(app).nextStartedService.action)
    assertEquals(true, host.call("stopTransferForeground"))
    val stopped = runStartedService()
    assertTrue(shadowOf(stopped).isStoppedBySelf)
    assertTrue(shadowOf(stopped).isForegroundStopped)
  }

  @Test
  fun aStopRefusedInTheBackgroundEntersTheForegroundBeforeStopping() {
    // The wrapper is its own application context, so the module's startService reaches this
    // override and throws, as Android does for a background start. Only startService is
    // overridden, so the intent that still arrives on the app's shadow came by another start path.
    val background = object : ContextWrapper(app) {
      override fun getApplicationContext() = this
      override fun startService(service: Intent?): ComponentName? = throw IllegalStateException("app is in background")
    }
    assertEquals(true, ModuleHost(FileFlyNativeModule(), background).call("stopTransferForeground"))
    val stopped = shadowOf(runStartedService())
    // The refused stop still makes the service enter the foreground under NOTIFICATION_ID before
    // it leaves the foreground and stops itself.
    assertEquals(TransferForegroundService.NOTIFICATION_ID, stopped.lastForegroundNotificationId)
    assertTrue(stopped.isForegroundStopped)
    assertTrue(stopped.isStoppedBySelf)
  }

  @Test
  fun notificationActionsReachTheAppAndStopTheService() {
    val note = sync("transferId" to "t4")
    // actions[0] is Cancel here. Sending it yields exactly one onTransferNotificationAction event
    // carrying the action and the transferId.
    send(note.actions[0].actionIntent)
    assertEquals(listOf("onTransferNotificationAction" to mapOf("action" to "cancel", "transferId" to "t4")), host.events)

    // Tapping the notification opens MainActivity with a per-transfer progress link, while a
    // server-mode notification links to the ftp screen instead.
    send(note.contentIntent)
    val opened = shadowOf(app).nextStartedActivity
    assertEquals(Uri.parse("filefly://progress/t4"), opened.data)
    assertEquals(MainActivity::class.java.name, opened.component?.className)
    send(sync("serverMode" to true).contentIntent)
    assertEquals(Uri.parse("filefly://ftp"), shadowOf(app).nextStartedActivity.data)

    // Once the host is destroyed, the same Cancel intent adds no event, so the count stays at 1.
    host.destroy()
    send(note.actions[0].actionIntent)
    assertEquals(1, host.events.size)

    // Dismiss on an incoming transfer queues ACTION_STOP on the app. It is only peeked here, so
    // that runStartedService can still deliver it.
    send(sync("incoming" to true).actions[0].actionIntent)
    assertEquals(TransferForegroundService.ACTION_STOP, shadowOf(app).peekNextStartedService().action)
    assertTrue(shadowOf(runStartedService()).isStoppedBySelf)
  }

  @Test
  fun nativeProgressMovesTheNotification() {
    sync("transferId" to "bulk1", "percent" to 0, "totalBytes" to 2048)
    // Runs the main-looper tasks due within one second of the sync before native progress is
    // reported.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    TransferForegroundService.onNativeProgress(app, "bulk1", 512, 2048)
    val note = shadowOf(runStartedService()).lastForegroundNotification
    // 512 of 2048 bytes gives 25%, with sizes in 1024-byte units and one decimal for kilobytes.
    assertEquals("512 B / 2.0 KB", note.text)
    assertEquals("25%", note.subText)
    TransferForegroundService.onNativeProgress(app, "bulk1", 2048, 2048)
    // A finished byte count of 2048 of 2048 shows 99%, not 100%.
    assertEquals("99%", shadowOf(runStartedService()).lastForegroundNotification.subText)
  }
}
