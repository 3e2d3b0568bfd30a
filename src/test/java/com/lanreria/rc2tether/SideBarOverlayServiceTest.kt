/*
 * Runs SideBarOverlayService under Robolectric and checks its foreground notification, its overlay
 * window and the touch and menu behaviour of that window. The overlay is read back from the shadow
 * window manager's list of added views. That list is expected to hold a single LinearLayout, with
 * the tab as child 0 and the hidden menu panel as child 1. Touches are sent to the tab to tell
 * taps from drags, and the menu helper opens the panel, clicks a labelled button and checks that
 * the panel closes again. Screen starts are checked by draining the started-intent queue, and
 * activity checking is switched on to force each menu's fallback targets.
 */
package com.lanreria.rc2tether

import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.provider.Settings
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.WindowManagerImpl
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow

@RunWith(RobolectricTestRunner::class)
class SideBarOverlayServiceTest {
  private val app = RuntimeEnvironment.getApplication()
  /**
   * Tab text while the panel is collapsed; opening the panel switches it to a single arrow.
   */
  private val closedTab = "◀\nR\nN\nD\nI\nS"

  private fun overlays(): List<View> =
    Shadow.extract<org.robolectric.shadows.ShadowWindowManagerImpl>(app.getSystemService(Context.WINDOW_SERVICE) as WindowManagerImpl).views

  /**
   * Only create is run, so the notification and the overlay must already exist once onCreate
   * returns.
   */
  private fun start(): ServiceController<SideBarOverlayService> = Robolectric.buildService(SideBarOverlayService::class.java).create()

  private fun window() = overlays().single() as LinearLayout
  private fun tab() = window().getChildAt(0) as TextView
  private fun panel() = window().getChildAt(1) as LinearLayout
  private fun params() = window().layoutParams as WindowManager.LayoutParams

  /**
   * All touch events share an x of 5; only the y coordinate matters for the drag checks.
   */
  private fun touch(action: Int, y: Float) = tab().dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 5f, y, 0))

  /**
   * Besides clicking the button, this helper asserts that every menu action closes the panel and
   * resets the tab label before anything else is checked.
   */
  private fun menu(label: String) {
    touch(MotionEvent.ACTION_DOWN, 100f); touch(MotionEvent.ACTION_UP, 100f)
    assertEquals(View.VISIBLE, panel().visibility)
    (0 until panel().childCount).map { panel().getChildAt(it) as Button }.first { it.text.contains(label) }.performClick()
    assertEquals(View.GONE, panel().visibility)
    assertEquals(closedTab, tab().text)
  }

  private fun started(): List<Intent> = generateSequence { shadowOf(app).nextStartedActivity }.toList()

  @Test
  fun startPostsForegroundNotificationThenShowsTab() {
    val service = start().get()
    val shadow = shadowOf(service)
    assertEquals(3001, shadow.lastForegroundNotificationId)
    val n = shadow.lastForegroundNotification
    assertEquals("rc2_tether_sidebar", n.channelId)
    assertEquals(R.mipmap.ic_launcher, n.smallIcon.resId)
    assertTrue(n.flags and Notification.FLAG_ONGOING_EVENT != 0)
    val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    assertEquals(NotificationManager.IMPORTANCE_LOW, nm.getNotificationChannel("rc2_tether_sidebar").importance)

    val p = params()
    assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, p.type)
    assertTrue(p.flags and WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE != 0)
    assertEquals(Gravity.END or Gravity.CENTER_VERTICAL, p.gravity)
    assertEquals(closedTab, tab().text)
    assertEquals(View.GONE, panel().visibility)
  }

  @Test
  fun tapTogglesPanelAndDragMovesWindow() {
    start()
    touch(MotionEvent.ACTION_DOWN, 100f); touch(MotionEvent.ACTION_UP, 100f)
    assertEquals(View.VISIBLE, panel().visibility)
    assertEquals("▶", tab().text)

    // 8 px is still a tap, though the window follows the finger.
    touch(MotionEvent.ACTION_DOWN, 100f); touch(MotionEvent.ACTION_MOVE, 108f); touch(MotionEvent.ACTION_UP, 108f)
    assertEquals(View.GONE, panel().visibility)
    // The 8 px move still toggles the panel like a tap, but the window's y offset follows the
    // finger from 0 to 8.
    assertEquals(8, params().y)

    touch(MotionEvent.ACTION_DOWN, 300f); touch(MotionEvent.ACTION_MOVE, 260f); touch(MotionEvent.ACTION_UP, 260f)
    assertEquals(View.GONE, panel().visibility)
    // The 40 px drag upward is treated as a drag, so the panel stays closed, and y moves from 8 to
    // 8 − 40 = −32.
    assertEquals(-32, params().y)
  }

  @Test
  fun menuButtonsClosePanelThenOpenTheirScreens() {
    start()
    menu("Buka App")
    val main = started().single()
    assertEquals(MainActivity::class.java.name, main.component?.className)
    // The flags are compared exactly, so adding any other launch flag to this intent would fail
    // the test.
    assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP, main.flags)
    menu("USB Tethering")
    assertEquals("com.android.settings.TetherSettings", started().single().component?.className)
    menu("Mode USB")
    assertEquals("com.android.settings.Settings\$UsbDetailsActivity", started().single().component?.className)
    menu("Developer")
    assertEquals(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS, started().single().action)
    menu("Tutup")
    // The close button only folds the panel and starts no screen.
    assertEquals(emptyList<Intent>(), started())
  }

  @Test
  fun menuButtonsFallBackWhenSettingsScreensAreMissing() {
    start()
    // With activity checking on, the fake filters registered by allow are the only implicit
    // intents that resolve.
    shadowOf(app).checkActivities(true)
    val pm = shadowOf(app.packageManager)
    fun allow(action: String) = ComponentName("com.android.settings", "Fake$action").let {
      pm.addActivityIfNotPresent(it); pm.addIntentFilterForActivity(it, IntentFilter(action).apply { addCategory(Intent.CATEGORY_DEFAULT) })
    }
    pm.addActivityIfNotPresent(ComponentName("com.android.settings", "com.android.settings.AllInOneTetherSettingsActivity"))
    allow(Settings.ACTION_DEVICE_INFO_SETTINGS)
    menu("USB Tethering")
    // TetherSettings is not registered here, so the tether menu falls back to the all-in-one
    // screen.
    assertEquals("com.android.settings.AllInOneTetherSettingsActivity", started().single().component?.className)
    menu("Developer")
    assertEquals(Settings.ACTION_DEVICE_INFO_SETTINGS, started().single().action)

    pm.removeActivity(ComponentName("com.android.settings", "com.android.settings.AllInOneTetherSettingsActivity"))
    allow(Settings.ACTION_WIRELESS_SETTINGS)
    allow(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS)
    menu("USB Tethering")
    // Once the all-in-one screen is removed as well, the tether menu falls back to the wireless
    // settings action.
    assertEquals(Settings.ACTION_WIRELESS_SETTINGS, started().single().action)
    menu("Mode USB")
    // The USB details screen is not registered, so the USB mode menu falls back to Developer
    // Options.
    assertEquals(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS, started().single().action)
  }

  @Test
  fun stopRemovesOverlay() {
    val controller = start()
    assertEquals(1, overlays().size)
    // Destroying the service must remove its overlay view from the window manager.
    controller.destroy()
    assertEquals(emptyList<View>(), overlays())
  }
}
