/*
 * Starts the app through CaroTestApp and checks MainActivity. Its application is MainApplication,
 * its theme resolves windowNoTitle as true, and its name string matches. Pause and resume reach
 * the module's foreground flag, and Back finishes the activity.
 */
package com.dalnomex.caro

import android.util.TypedValue
import expo.modules.carouploadserver.CaroPowerReceiver
import expo.modules.carouploadserver.CaroTestApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  @Test
  fun appStartsWithThemeAndModuleAndBackFinishes() {
    val app = CaroTestApp()
    val activity = app.activity.get()
    assertTrue(activity.application is MainApplication)
    // AppTheme has no action bar
    val value = TypedValue()
    activity.theme.resolveAttribute(android.R.attr.windowNoTitle, value, true)
    // A boolean attribute that is true resolves with data -1.
    assertEquals(-1, value.data)
    assertEquals("悦影集 Caro", activity.getString(R.string.app_name))
    // the activity's resume and pause reach the module's foreground and background blocks
    assertTrue(CaroPowerReceiver.appForeground)
    app.activity.pause()
    assertFalse(CaroPowerReceiver.appForeground)
    app.activity.resume()
    // With no JS to take it, Back goes straight to the activity's default handler.
    activity.onBackPressed()
    assertTrue(activity.isFinishing)
    app.close()
  }
}
