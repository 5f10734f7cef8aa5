/*
 * Checks the module's device-state calls against Robolectric's power, Wi-Fi, network and settings
 * shadows. It covers holding and releasing the server wake and Wi-Fi locks, listing IPv4 addresses
 * and the battery-optimisation exemption flow.
 */
package expo.modules.fileflynative

import android.content.Context
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.PowerManager
import android.provider.Settings
import expo.modules.kotlin.ModuleHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager
import java.net.Inet4Address
import java.net.NetworkInterface

@RunWith(RobolectricTestRunner::class)
class DeviceStateTest {
  private val app = RuntimeEnvironment.getApplication()
  private val host = ModuleHost(FileFlyNativeModule(), app)

  @Test
  fun serverLocksAreHeldUntilReleased() {
    val wifi = shadowOf(app.getSystemService(Context.WIFI_SERVICE) as WifiManager)
    assertEquals(true, host.call("acquireServerLocks"))
    // A second acquire must not stack: after two calls the Wi-Fi shadow still counts one active
    // lock, and one release frees everything.
    host.call("acquireServerLocks")
    val wakeLock = ShadowPowerManager.getLatestWakeLock()
    assertTrue(wakeLock.isHeld)
    assertEquals(1, wifi.activeLockCount)
    assertEquals(true, host.call("releaseServerLocks"))
    assertFalse(wakeLock.isHeld)
    assertEquals(0, wifi.activeLockCount)
  }

  @Test
  fun listsThisMachinesIpv4Addresses() {
    // The expected list is rebuilt from the JVM's own interfaces with the same filter, excluding
    // loopback and link-local addresses. It is compared as a set, so order does not matter.
    val expected = NetworkInterface.getNetworkInterfaces().toList().flatMap { it.inetAddresses.toList() }
      .filter { it is Inet4Address && !it.isLoopbackAddress && !it.isLinkLocalAddress }
      .map { it.hostAddress }
    val listed = host.call("listLocalIpv4Addresses") as List<*>
    assertEquals(expected.toSet(), listed.toSet())
    assertFalse(listed.any { (it as String).startsWith("127.") })
  }

  @Test
  fun batteryOptimisationFollowsTheSystemAndOpensTheRequest() {
    // The shadow starts with no exemption, so the first check is false.
    assertEquals(false, host.call("isIgnoringBatteryOptimizations"))
    assertEquals(true, host.call("requestIgnoreBatteryOptimizations"))
    val request = shadowOf(app).nextStartedActivity
    assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.action)
    assertEquals(Uri.parse("package:com.filefly.app"), request.data)
    // Granting the exemption on the power-manager shadow flips the module's answer, so it reads
    // the system on each call rather than caching.
    shadowOf(app.getSystemService(Context.POWER_SERVICE) as PowerManager)
      .setIgnoringBatteryOptimizations(app.packageName, true)
    assertEquals(true, host.call("isIgnoringBatteryOptimizations"))
  }
}
