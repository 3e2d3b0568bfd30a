/*
 * Drives MainActivity under Robolectric and checks its screen, its polled network status and what
 * each button starts. Views are found by their position in the layout: the content view holds a
 * ScrollView, which holds a LinearLayout. The status text is that layout's third child. Network
 * interfaces are mocked through a static stub of NetworkInterface.getNetworkInterfaces, and the
 * test swaps the list between looper advances to simulate the cable being plugged in or lost.
 * Screen starts are checked by draining the shadow application's queue of started intents.
 * onlyResolvable makes every other intent fail, so each button's fallback chain can be walked step
 * by step.
 */
package com.lanreria.rc2tether

import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.provider.Settings
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.Mockito.mock
import org.mockito.Mockito.mockStatic
import org.mockito.Mockito.`when`
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import java.net.InetAddress
import java.net.NetworkInterface
import java.time.Duration
import java.util.Collections

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Package name of the system Settings app, used both for real Settings class names and for the
     * fake activities registered by onlyResolvable.
     */
    private val settings = "com.android.settings"

    /** Starts MainActivity as the launcher does, from the manifest's MAIN/LAUNCHER entry. */
    private fun launch(): ActivityController<MainActivity> {
        // Fails at once with a null-pointer error if the manifest declares no launcher entry for
        // this package.
        val intent = app.packageManager.getLaunchIntentForPackage("com.lanreria.rc2tether")!!
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }

    /**
     * Assumes the layout is content view → ScrollView → LinearLayout; any change to that nesting
     * breaks every helper built on it.
     */
    private fun root(activity: MainActivity) =
        (activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ScrollView).getChildAt(0) as LinearLayout

    private fun views(activity: MainActivity) = root(activity).let { r -> (0 until r.childCount).map { r.getChildAt(it) } }

    /**
     * Matches by prefix because some button labels carry more text after their number or symbol.
     */
    private fun click(activity: MainActivity, label: String) =
        views(activity).filterIsInstance<Button>().first { it.text.startsWith(label) }.performClick()

    private fun status(activity: MainActivity) = (views(activity)[2] as TextView).text.toString()

    /** Makes startActivity fail for every intent but the given components and actions. */
    private fun onlyResolvable(vararg targets: Any) {
        // With activity checking on, Robolectric throws ActivityNotFoundException for any intent
        // that no registered activity resolves, which sends the code under test down its fallback
        // path.
        shadowOf(app).checkActivities(true)
        val pm = shadowOf(app.packageManager)
        for (t in targets) {
            // Either registers an explicit component, or registers a fake Settings activity whose
            // filter matches the action string; the DEFAULT category is added because implicit
            // startActivity calls only match filters that declare it.
            if (t is ComponentName) pm.addActivityIfNotPresent(t)
            else ComponentName(settings, "Fake$t").let { pm.addActivityIfNotPresent(it); pm.addIntentFilterForActivity(it, IntentFilter(t as String).apply { addCategory(Intent.CATEGORY_DEFAULT) }) }
        }
    }

    /**
     * Pops queued intents until the queue is empty, so each assertion sees only the starts since
     * the previous call.
     */
    private fun started(): List<Intent> = generateSequence { shadowOf(app).nextStartedActivity }.toList()

    private fun nif(name: String, vararg ips: String, up: Boolean = true): NetworkInterface {
        val n = mock(NetworkInterface::class.java)
        `when`(n.name).thenReturn(name)
        `when`(n.isUp).thenReturn(up)
        // A fresh enumeration is built on every call, because an Enumeration can only be walked
        // once and the status is polled many times.
        `when`(n.inetAddresses).thenAnswer { Collections.enumeration(ips.map { InetAddress.getByName(it) }) }
        return n
    }

    @Test
    fun launchShowsThemedScreen() {
        val activity = launch().get()
        assertEquals("RC2 Tether", activity.title)
        assertEquals(R.style.Theme_Rc2Tether, activity.packageManager.getActivityInfo(activity.componentName, 0).themeResource)
        val v = views(activity)
        assertEquals("◈ RC2 USB TETHER (RNDIS)", (v[0] as TextView).text)
        assertTrue(status(activity).startsWith("STATUS: "))
        assertEquals(
            listOf(
                "1. BUKA USB TETHERING (RNDIS)", "2. BUKA PREFERENSI USB (UBAH MODE USB)",
                "3. BUKA DEVELOPER OPTIONS (DEFAULT USB)", "4. BUKA PENGATURAN JARINGAN & HOTSPOT",
                "▶ MUNCULKAN BILAH SAMPING (SIDEBAR)", "■ SEMBUNYIKAN BILAH SAMPING", "SALIN CONTOH ALAMAT RTMP",
            ),
            v.filterIsInstance<Button>().map { it.text.toString() },
        )
        assertTrue((v.last() as TextView).text.contains("Panduan:"))
    }

    @Test
    fun networkStatusPollsWhileVisibleAndDerivesRtmpHint() {
        // Only wlan0's IPv4 address is expected: lo is loopback, wlan1 is down and fe80::1 is
        // IPv6, so all three are left out of the status.
        var ifaces = listOf(nif("lo", "127.0.0.1").also { `when`(it.isLoopback).thenReturn(true) }, nif("wlan1", "10.1.1.2", up = false), nif("wlan0", "192.168.1.5", "fe80::1"))
        mockStatic(NetworkInterface::class.java).use { net ->
            net.`when`<Any> { NetworkInterface.getNetworkInterfaces() }.thenAnswer { Collections.enumeration(ifaces) }
            val controller = launch()
            val activity = controller.get()
            assertEquals("STATUS: USB RNDIS belum terdeteksi\n• wlan0: 192.168.1.5", status(activity))

            ifaces = listOf(nif("wlan0", "192.168.1.5"), nif("rndis0", "10.0.5.7"))
            // Advancing the main looper by 2000 ms runs at least one polling cycle, which picks up
            // the swapped list.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000))
            assertEquals("STATUS: ✓ USB TETHERING (RNDIS) AKTIF!\n• wlan0: 192.168.1.5\n★ USB/RNDIS rndis0: 10.0.5.7", status(activity))
            click(activity, "SALIN")
            val clip = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
            assertEquals("rtmp://10.0.5.1:1935/live/dji", clip.getItemAt(0).text)

            // An interface that fails midway keeps what was listed before it.
            val broken = mock(NetworkInterface::class.java)
            `when`(broken.isUp).thenThrow(RuntimeException("gone"))
            ifaces = listOf(nif("usb0", "10.0.6.3"), broken, nif("wlan0", "192.168.1.5"))
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000))
            // wlan0 comes after the failing interface, so it is missing, while usb0, listed before
            // it, still counts as the RNDIS link.
            assertEquals("STATUS: ✓ USB TETHERING (RNDIS) AKTIF!\n★ USB/RNDIS usb0: 10.0.6.3", status(activity))

            controller.pause()
            ifaces = emptyList()
            // While paused, 6000 ms passes with an empty list, yet the status still shows usb0, so
            // polling runs only while the activity is resumed.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6000))
            assertTrue(status(activity).contains("usb0"))
            controller.resume()
            // A plain idle is enough here because resuming triggers an immediate refresh rather
            // than waiting for the next poll.
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals("STATUS: Tidak ada jaringan aktif.\nHubungkan kabel USB ke PC lalu aktifkan USB Tethering.", status(activity))
        }
    }

    @Test
    fun tetherButtonOpensFirstTetherScreenThatStarts() {
        val activity = launch().get()
        onlyResolvable(
            ComponentName(settings, "com.android.settings.AllInOneTetherSettingsActivity"),
            ComponentName(settings, "com.android.settings.Settings\$AllInOneTetherSettingsActivity"),
        )
        // Both candidate components resolve, yet exactly one start is expected, so the button
        // stops at the first screen that opens.
        click(activity, "1.")
        val s = started()
        assertEquals(listOf("com.android.settings.AllInOneTetherSettingsActivity"), s.map { it.component?.className })
        assertTrue(s[0].flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        // A successful direct open shows no toast; only the fallback path explains itself.
        assertNull(ShadowToast.getLatestToast())
    }

    @Test
    fun tetherButtonFallsBackToNetworkSettingsWithToast() {
        val activity = launch().get()
        onlyResolvable(Settings.ACTION_WIRELESS_SETTINGS)
        click(activity, "1.")
        assertEquals(listOf(Settings.ACTION_WIRELESS_SETTINGS), started().map { it.action })
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Menu Tether langsung dibatasi sistem"))
    }

    @Test
    fun usbPreferencesButtonOpensUsbScreenElseDeveloperOptions() {
        val activity = launch().get()
        onlyResolvable(ComponentName(settings, "com.android.settings.connecteddevice.usb.UsbDetailsActivity"), Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS)
        click(activity, "2.")
        assertEquals(listOf("com.android.settings.connecteddevice.usb.UsbDetailsActivity"), started().map { it.component?.className })

        // Removing the USB screen makes the next click fall through to Developer Options, which
        // was registered up front.
        shadowOf(app.packageManager).removeActivity(ComponentName(settings, "com.android.settings.connecteddevice.usb.UsbDetailsActivity"))
        click(activity, "2.")
        assertEquals(listOf(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS), started().map { it.action })
        assertNull(ShadowToast.getLatestToast())
    }

    @Test
    fun developerButtonOpensDeveloperOptionsElseDeviceInfoWithToast() {
        val activity = launch().get()
        // Activity checking is still off at this point, so every start succeeds and the first
        // choice is taken.
        click(activity, "3.")
        assertEquals(listOf(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS), started().map { it.action })
        assertNull(ShadowToast.getLatestToast())

        onlyResolvable(Settings.ACTION_DEVICE_INFO_SETTINGS)
        click(activity, "3.")
        assertEquals(listOf(Settings.ACTION_DEVICE_INFO_SETTINGS), started().map { it.action })
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Developer Options belum aktif"))
    }

    @Test
    fun networkButtonOpensWirelessElseGeneralSettings() {
        val activity = launch().get()
        click(activity, "4.")
        assertEquals(listOf(Settings.ACTION_WIRELESS_SETTINGS), started().map { it.action })

        onlyResolvable(Settings.ACTION_SETTINGS)
        click(activity, "4.")
        assertEquals(listOf(Settings.ACTION_SETTINGS), started().map { it.action })
    }

    @Test
    fun sidebarButtonAsksForOverlayPermissionFirst() {
        val activity = launch().get()
        // With overlay permission denied, the button opens the per-package permission screen and
        // does not start the service.
        ShadowSettings.setCanDrawOverlays(false)
        click(activity, "▶")
        val asked = started().single()
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, asked.action)
        assertEquals("package:com.lanreria.rc2tether", asked.dataString)
        assertNull(shadowOf(app).nextStartedService)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Izinkan"))

        ShadowSettings.setCanDrawOverlays(true)
        click(activity, "▶")
        assertEquals(SideBarOverlayService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Bilah samping RNDIS aktif"))
    }

    @Test
    fun hideButtonStopsSidebar() {
        val activity = launch().get()
        click(activity, "■")
        assertEquals(SideBarOverlayService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        assertEquals("Bilah samping disembunyikan", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun copyButtonPutsDefaultRtmpHintOnClipboard() {
        // The static mock closes when this block ends, but the clipboard and toast state it
        // produced stay in place for the assertions below.
        mockStatic(NetworkInterface::class.java).use { net ->
            net.`when`<Any> { NetworkInterface.getNetworkInterfaces() }.thenAnswer { Collections.enumeration(emptyList<NetworkInterface>()) }
            val activity = launch().get()
            click(activity, "SALIN")
        }
        val clip = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        // With no interfaces at all, the copied address falls back to a default hint.
        assertEquals("rtmp://192.168.42.1:1935/live/dji", clip.getItemAt(0).text)
        assertEquals("Disalin: rtmp://192.168.42.1:1935/live/dji", ShadowToast.getTextOfLatestToast())
    }
}
