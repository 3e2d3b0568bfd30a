/*
 * Keeps a tab pinned to the right screen edge as a system overlay window, which expands into a
 * column of buttons that open this app or tethering, USB-mode and developer settings. onCreate
 * first makes the service foreground, then builds the tab and a hidden panel inside one horizontal
 * root, attaches a touch listener, and adds the root to the window manager. The touch listener and
 * toggleMenu both change the shared params and the expanded flag, then push them back through
 * updateViewLayout. Each menu action tries its intents in order until one starts.
 */
package com.lanreria.rc2tether

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.graphics.PixelFormat
import android.graphics.Typeface
import android.os.IBinder
import android.provider.Settings
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.app.NotificationCompat
import kotlin.math.abs

/**
 * Overlay bilah samping:
 * - Tab RNDIS melayang di sisi kanan layar, dapat digeser vertikal.
 * - Ketuk tab → menu melebar ke kiri berisi shortcut setelan.
 * Berjalan sebagai layanan depan (foreground).
 */
class SideBarOverlayService : Service() {
  private lateinit var wm: WindowManager
  private lateinit var rootView: LinearLayout
  private lateinit var tabBtn: TextView
  private lateinit var menuPanel: LinearLayout
  private lateinit var params: WindowManager.LayoutParams
  /**
   * Mirrors the panel's visibility; a tap reads it to decide whether to open or close.
   */
  private var expanded = false

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onCreate() {
    super.onCreate()
    // Runs before any view is built, so the notification is posted first.
    startFg()
    wm = getSystemService(WINDOW_SERVICE) as WindowManager
    val d = resources.displayMetrics.density
    // Converts dp to pixels and drops any fraction; at density 2.0, dp(7) gives 14.
    fun dp(v: Int) = (v * d).toInt()

    rootView = LinearLayout(this).apply {
      orientation = LinearLayout.HORIZONTAL
      gravity = Gravity.CENTER_VERTICAL
    }

    // Tab pemicu di tepi kanan.
    tabBtn = TextView(this).apply {
      text = "◀\nR\nN\nD\nI\nS"
      textSize = 10f
      typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
      setTextColor(0xFF07171D.toInt())
      setBackgroundColor(0xDD38F2D6.toInt())
      gravity = Gravity.CENTER
      setPadding(dp(7), dp(12), dp(7), dp(12))
    }

    menuPanel = LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      setBackgroundColor(0xEE0B1E26.toInt())
      setPadding(dp(10), dp(10), dp(10), dp(10))
      // GONE takes no width, so at first the root wraps only the tab.
      visibility = View.GONE
    }
    fun addMenuBtn(label: String, bg: Int, fg: Int, onClick: () -> Unit) {
      val b = Button(this).apply {
        text = label
        textSize = 11f
        setTextColor(fg)
        setBackgroundColor(bg)
        minHeight = 0; minimumHeight = 0
        setPadding(dp(10), dp(7), dp(10), dp(7))
        layoutParams = LinearLayout.LayoutParams(dp(145), ViewGroup.LayoutParams.WRAP_CONTENT).apply {
          bottomMargin = dp(6)
        }
        // Collapses the panel before running the action, so it does not stay open over the screen
        // that is launched.
        setOnClickListener { toggleMenu(false); onClick() }
      }
      menuPanel.addView(b)
    }
    addMenuBtn("◈ Buka App RNDIS", 0xFF38F2D6.toInt(), 0xFF07171D.toInt()) {
      startActivity(Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP))
    }
    addMenuBtn("⚡ USB Tethering", 0xFFFFB347.toInt(), 0xFF07171D.toInt()) {
      // Each component is tried in the listed order and the first that starts wins; if none start,
      // general wireless settings opens instead.
      val ok = openAny(
        ComponentName("com.android.settings", "com.android.settings.TetherSettings"),
        ComponentName("com.android.settings", "com.android.settings.Settings\$TetherSettingsActivity"),
        ComponentName("com.android.settings", "com.android.settings.AllInOneTetherSettingsActivity"),
      )
      if (!ok) tryStart(Intent(Settings.ACTION_WIRELESS_SETTINGS))
    }
    addMenuBtn("🔌 Mode USB", 0xFF1B3A47.toInt(), 0xFFF0F7F5.toInt()) {
      val ok = openAny(
        ComponentName("com.android.settings", "com.android.settings.Settings\$UsbDetailsActivity"),
        ComponentName("com.android.settings", "com.android.settings.connecteddevice.usb.UsbDetailsActivity"),
      )
      if (!ok) tryStart(Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS))
    }
    addMenuBtn("🛠 Developer Mode", 0xFF283546.toInt(), 0xFFD7FF6F.toInt()) {
      // Falls back to the device info screen when the development settings intent cannot start.
      if (!tryStart(Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS))) {
        tryStart(Intent(Settings.ACTION_DEVICE_INFO_SETTINGS))
      }
    }
    addMenuBtn("✕ Tutup Panel", 0xFF2B1418.toInt(), 0xFFFF8A80.toInt()) { toggleMenu(false) }

    rootView.addView(tabBtn)
    rootView.addView(menuPanel)

    params = WindowManager.LayoutParams(
      WindowManager.LayoutParams.WRAP_CONTENT,
      WindowManager.LayoutParams.WRAP_CONTENT,
      WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
      WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
      PixelFormat.TRANSLUCENT,
    ).apply {
      // With END and CENTER_VERTICAL, y is an offset from the vertical center and 0 centers the
      // root; the root grows leftward, so opening the panel pushes the tab left.
      gravity = Gravity.END or Gravity.CENTER_VERTICAL
      x = 0; y = 0
    }

    // Gestur: ketuk = toggle menu, geser = pindah vertikal.
    var downY = 0f; var startY = 0; var moved = false
    tabBtn.setOnTouchListener { _, e ->
      when (e.action) {
        MotionEvent.ACTION_DOWN -> { downY = e.rawY; startY = params.y; moved = false; true }
        MotionEvent.ACTION_MOVE -> {
          val dy = (e.rawY - downY).toInt()
          // The threshold is 8 raw pixels, not dp; a 5-pixel drag still moves the window but
          // counts as a tap on release.
          if (abs(dy) > 8) moved = true
          // There is no clamping; with startY 100 and a finger moved up 40, dy is -40 and y
          // becomes 60.
          params.y = startY + dy
          wm.updateViewLayout(rootView, params)
          true
        }
        MotionEvent.ACTION_UP -> { if (!moved) toggleMenu(!expanded); true }
        else -> false
      }
    }

    wm.addView(rootView, params)
  }

  private fun toggleMenu(open: Boolean) {
    expanded = open
    menuPanel.visibility = if (open) View.VISIBLE else View.GONE
    tabBtn.text = if (open) "▶" else "◀\nR\nN\nD\nI\nS"
    // Re-lays out the WRAP_CONTENT window so it resizes to fit the panel when it is shown or
    // hidden.
    wm.updateViewLayout(rootView, params)
  }

  private fun openAny(vararg cns: ComponentName): Boolean {
    for (cn in cns) {
      val intent = Intent().setComponent(cn)
      if (tryStart(intent)) return true
    }
    return false
  }

  /**
   * Adds NEW_TASK to the caller's own intent because the activity is started from a service; any
   * Throwable, such as a missing activity, yields false.
   */
  private fun tryStart(intent: Intent): Boolean = try {
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    startActivity(intent); true
  } catch (_: Throwable) { false }

  private fun startFg() {
    val chId = "rc2_tether_sidebar"
    val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
    nm.createNotificationChannel(
      NotificationChannel(chId, "Bilah Samping RNDIS", NotificationManager.IMPORTANCE_LOW)
    )
    val n = NotificationCompat.Builder(this, chId)
      .setSmallIcon(R.mipmap.ic_launcher)
      .setContentTitle("Bilah Samping RNDIS Aktif")
      .setContentText("Ketuk tab RNDIS di tepi kanan layar kapan saja.")
      .setOngoing(true)
      .build()
    startForeground(3001, n)
  }

  override fun onDestroy() {
    // Any failure, such as the root never having been added, is ignored so that super.onDestroy
    // still runs.
    try { wm.removeView(rootView) } catch (_: Throwable) {}
    super.onDestroy()
  }
}
