/*
 * Builds a single-screen helper UI in code, with buttons that open system Settings screens for USB
 * tethering, USB mode and developer options, plus buttons that start or stop SideBarOverlayService
 * and copy an RTMP address. Each Settings button works through a chain of candidate intents, and
 * tryStart reports whether each launch succeeded. While the activity is resumed, refreshTask polls
 * the device's network interfaces every 2000 ms. That poll rewrites the status text and
 * lastRtmpHint, which the copy button reads at click time. statusTv is assigned in onCreate,
 * before onResume first posts the poll.
 */
package com.lanreria.rc2tether

import android.content.ClipData
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import java.net.Inet4Address
import java.net.NetworkInterface

class MainActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate; updateNetworkStatus writes to it, so the poll must not run before
     * onCreate finishes.
     */
    private lateinit var statusTv: TextView
    /**
     * Bound to the main looper, so the polling and the TextView updates run on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Copied as-is until a poll finds a USB-like interface with a four-part IPv4 address; after
     * that it keeps the last derived value, even if the interface goes away.
     */
    private var lastRtmpHint = "rtmp://192.168.42.1:1935/live/dji"

    /**
     * Reschedules itself after each run, forming a loop that only onPause breaks by removing its
     * callbacks.
     */
    private val refreshTask = object : Runnable {
        override fun run() {
            updateNetworkStatus()
            handler.postDelayed(this, 2000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val d = resources.displayMetrics.density
        // Converts dp to pixels, truncating; with density 2.75, dp(20) gives 55 px.
        fun dp(v: Int) = (v * d).toInt()

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(0xFF07171D.toInt())
            setPadding(dp(20), dp(24), dp(20), dp(24))
        }

        val title = TextView(this).apply {
            text = "◈ RC2 USB TETHER (RNDIS)"
            textSize = 20f
            setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD))
            setTextColor(0xFF38F2D6.toInt())
        }
        root.addView(title)

        val subtitle = TextView(this).apply {
            text = "Pintasan pengaktifan USB Tethering (RNDIS) pada DJI RC 2 / Android untuk koneksi kabel USB ke DNLive di Windows."
            textSize = 13f
            setTextColor(0xFFA5BDC6.toInt())
            setPadding(0, dp(6), 0, dp(16))
        }
        root.addView(subtitle)

        statusTv = TextView(this).apply {
            text = "Memeriksa interface jaringan USB..."
            textSize = 12f
            setTypeface(Typeface.MONOSPACE)
            setTextColor(0xFFD7FF6F.toInt())
            setBackgroundColor(0xFF0F242D.toInt())
            setPadding(dp(14), dp(14), dp(14), dp(14))
        }
        root.addView(statusTv)

        // Appends each button to root in call order, so the buttons appear top to bottom in the
        // order they are declared, each with a 10dp top margin.
        fun addBtn(label: String, bgColor: Int, textColor: Int, onClick: () -> Unit) {
            val b = Button(this).apply {
                text = label
                setBackgroundColor(bgColor)
                setTextColor(textColor)
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { topMargin = dp(10) }
                setOnClickListener { onClick() }
            }
            root.addView(b)
        }

        // --- Tombol-tombol alur USB Tethering DJI ---

        addBtn("1. BUKA USB TETHERING (RNDIS)", 0xFF38F2D6.toInt(), 0xFF07171D.toInt()) {
            openTetherSettings()
        }

        addBtn("2. BUKA PREFERENSI USB (UBAH MODE USB)", 0xFF38F2D6.toInt(), 0xFF07171D.toInt()) {
            openUsbPreferences()
        }

        addBtn("3. BUKA DEVELOPER OPTIONS (DEFAULT USB)", 0xFFFFB347.toInt(), 0xFF07171D.toInt()) {
            openDeveloperSettings()
        }

        addBtn("4. BUKA PENGATURAN JARINGAN & HOTSPOT", 0xFF132A33.toInt(), 0xFFF0F7F5.toInt()) {
            // Falls back to the main Settings screen if the wireless settings screen cannot be
            // started.
            if (!tryStart(Intent(Settings.ACTION_WIRELESS_SETTINGS))) {
                tryStart(Intent(Settings.ACTION_SETTINGS))
            }
        }

        addBtn("▶ MUNCULKAN BILAH SAMPING (SIDEBAR)", 0xFF0E7C6B.toInt(), 0xFFF0F7F5.toInt()) {
            startSidebarOverlay()
        }

        addBtn("■ SEMBUNYIKAN BILAH SAMPING", 0xFF2B1418.toInt(), 0xFFFF8A80.toInt()) {
            stopService(Intent(this@MainActivity, SideBarOverlayService::class.java))
            Toast.makeText(this@MainActivity, "Bilah samping disembunyikan", Toast.LENGTH_SHORT).show()
        }

        // Tombol salin cepat alamat streaming RTMP
        addBtn("SALIN CONTOH ALAMAT RTMP", 0xFF1B3A47.toInt(), 0xFF38F2D6.toInt()) {
            val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            // Reads lastRtmpHint at click time, so the copied text reflects the most recent poll.
            cm.setPrimaryClip(ClipData.newPlainText("RTMP", lastRtmpHint))
            Toast.makeText(this@MainActivity, "Disalin: $lastRtmpHint", Toast.LENGTH_SHORT).show()
        }

        val trouble = TextView(this).apply {
            text = "\nPanduan:\n1. Sambungkan DJI RC 2 ke PC lewat kabel USB-C data.\n2. Ketuk 'BUKA USB TETHERING' lalu aktifkan USB Tethering (RNDIS).\n   (Jika menu tidak muncul, buka Developer Options -> Default USB configuration -> USB tethering).\n3. Cek IP PC di aplikasi DNLive (mode RTMP) lalu masukkan rtmp://IP-RNDIS-PC:1935/live/dji ke DJI Fly."
            textSize = 12f
            setTextColor(0xFF9AB8B3.toInt())
        }
        root.addView(trouble)

        // Wrapping root in a ScrollView keeps the lower buttons and the guide reachable on short
        // screens.
        val sc = ScrollView(this).apply {
            setBackgroundColor(0xFF07171D.toInt())
            addView(root)
        }
        setContentView(sc)
    }

    override fun onResume() {
        super.onResume()
        // post runs the first refresh without delay; later runs follow every 2000 ms.
        handler.post(refreshTask)
    }

    override fun onPause() {
        super.onPause()
        // Stops polling while the activity is not in the foreground; onResume starts it again.
        handler.removeCallbacks(refreshTask)
    }

    private fun startSidebarOverlay() {
        // Without overlay permission, it opens the per-package permission screen and returns, so
        // the user must tap the button again after granting.
        if (!Settings.canDrawOverlays(this)) {
            Toast.makeText(this, "Izinkan 'Tampilkan di atas aplikasi lain' untuk memunculkan bilah samping.", Toast.LENGTH_LONG).show()
            val i = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName"))
            tryStart(i)
            return
        }
        val svc = Intent(this, SideBarOverlayService::class.java)
        // Started as a foreground service; the platform expects the service to promote itself to
        // the foreground soon after it starts.
        startForegroundService(svc)
        Toast.makeText(this, "Bilah samping RNDIS aktif di tepi kanan layar!", Toast.LENGTH_SHORT).show()
    }

    private fun openTetherSettings() {
        // Mencoba membuka menu spesifik Tethering (berbagai jalur fallback)
        val candidates = listOf(
            ComponentName("com.android.settings", "com.android.settings.TetherSettings"),
            ComponentName("com.android.settings", "com.android.settings.Settings\$TetherSettingsActivity"),
            ComponentName("com.android.settings", "com.android.settings.AllInOneTetherSettingsActivity"),
            ComponentName("com.android.settings", "com.android.settings.Settings\$AllInOneTetherSettingsActivity"),
        )
        // Tries the explicit Settings components in list order and stops at the first one that
        // launches.
        for (cn in candidates) {
            val i = Intent().setComponent(cn).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            if (tryStart(i)) return
        }
        // Reached only when no tether component started; the toast below is shown only on this
        // fallback path.
        if (!tryStart(Intent(Settings.ACTION_WIRELESS_SETTINGS))) {
            tryStart(Intent(Settings.ACTION_SETTINGS))
        }
        Toast.makeText(this, "Menu Tether langsung dibatasi sistem, membuka Pengaturan Jaringan...", Toast.LENGTH_LONG).show()
    }

    private fun openUsbPreferences() {
        val candidates = listOf(
            ComponentName("com.android.settings", "com.android.settings.Settings\$UsbDetailsActivity"),
            ComponentName("com.android.settings", "com.android.settings.connecteddevice.usb.UsbDetailsActivity"),
            ComponentName("com.android.settings", "com.android.settings.Settings\$UsbDefaultSettingsActivity"),
        )
        // Same first-success chain as openTetherSettings; if none launches, it continues on to
        // developer settings.
        for (cn in candidates) {
            val i = Intent().setComponent(cn).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            if (tryStart(i)) return
        }
        openDeveloperSettings()
    }

    private fun openDeveloperSettings() {
        // Returns early on success; otherwise it opens device info and shows the hint, even if
        // that launch also fails.
        if (tryStart(Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS))) return
        tryStart(Intent(Settings.ACTION_DEVICE_INFO_SETTINGS))
        Toast.makeText(this, "Developer Options belum aktif. Ketuk Build Number 7x di About Device.", Toast.LENGTH_LONG).show()
    }

    /**
     * Any Throwable from startActivity yields false, such as a missing component or a non-exported
     * activity. The fallback chains rely on this to move to the next candidate.
     */
    private fun tryStart(intent: Intent): Boolean {
        return try {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
            true
        } catch (_: Throwable) {
            false
        }
    }

    private fun updateNetworkStatus() {
        val sb = StringBuilder()
        var usbActive = false
        try {
            val ifaces = NetworkInterface.getNetworkInterfaces()
            while (ifaces.hasMoreElements()) {
                val nif = ifaces.nextElement()
                // Interfaces that are down or loopback are skipped entirely and add no line to the
                // status.
                if (!nif.isUp || nif.isLoopback) continue
                val addrs = nif.inetAddresses
                while (addrs.hasMoreElements()) {
                    val addr = addrs.nextElement()
                    // Only IPv4 addresses are listed; IPv6 addresses on the same interface are
                    // ignored.
                    if (addr is Inet4Address) {
                        val ip = addr.hostAddress ?: continue
                        val nm = nif.name.lowercase()
                        // usb0, rndis0, eth1 biasanya merupakan interface RNDIS tethering
                        val isUsb = nm.contains("rndis") || nm.contains("usb") || nm.contains("eth")
                        if (isUsb) {
                            usbActive = true
                            val prefix = ip.split(".")
                            if (prefix.size == 4) {
                                lastRtmpHint = "rtmp://${prefix[0]}.${prefix[1]}.${prefix[2]}.1:1935/live/dji"
                            }
                        }
                        sb.append(if (isUsb) "★ USB/RNDIS" else "•").append(" ").append(nif.name).append(": ").append(ip).append("\n")
                    }
                }
            }
        } catch (_: Throwable) { }

        // An empty builder means no up, non-loopback IPv4 address was found, whatever the
        // interface names.
        if (sb.isEmpty()) {
            statusTv.text = "STATUS: Tidak ada jaringan aktif.\nHubungkan kabel USB ke PC lalu aktifkan USB Tethering."
        } else {
            val head = if (usbActive) "STATUS: ✓ USB TETHERING (RNDIS) AKTIF!\n" else "STATUS: USB RNDIS belum terdeteksi\n"
            // trimEnd drops the trailing newline left by the last appended line.
            statusTv.text = head + sb.toString().trimEnd()
        }
    }
}
