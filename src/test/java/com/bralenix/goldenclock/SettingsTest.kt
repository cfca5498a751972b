/*
 * Opens the Settings activity the way the wallpaper picker does, by reading its class name from
 * the wallpaper service's meta-data. The tests then click list rows by position: 0 and 1 open the
 * two colour pickers, and 4 toggles seconds. They check the dialog, the toast and what lands in
 * the default shared preferences.
 */
package com.bralenix.goldenclock

import android.app.WallpaperInfo
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.preference.CheckBoxPreference
import android.preference.PreferenceManager
import android.service.wallpaper.WallpaperService
import android.view.View
import android.widget.GridView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    private val context = RuntimeEnvironment.getApplication()

    /** Starts the settings activity the way the wallpaper picker does: through the wallpaper's meta-data. */
    private fun start(): Settings {
        // single() fails the test unless exactly one service in the package handles the wallpaper
        // interface.
        val service = context.packageManager.queryIntentServices(
            Intent(WallpaperService.SERVICE_INTERFACE), PackageManager.GET_META_DATA).single()
        val settings = WallpaperInfo(context, service).settingsActivity
        return Robolectric.buildActivity(Settings::class.java, Intent().setClassName(context, settings))
            .setup().get()
    }

    @Test
    fun opensWithTheColoursAndTheStoredToggles() {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("show_sec", false).commit()
        val settings = start()
        assertEquals("Colour 1", settings.prefColor1.title)
        assertEquals("Colour 2", settings.prefColor2.title)
        // Day and date are expected checked with nothing stored; only show_sec was stored false.
        assertEquals(listOf(true, true, false),
            listOf(settings.chbDay, settings.chbDate, settings.chbSec).map(CheckBoxPreference::isChecked))
    }

    @Test
    fun colourPickerStoresAPickAndRefusesTheOtherColour() {
        val settings = start()
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        settings.listView.performItemClick(null, 0, 0)
        var dialog = ShadowDialog.getLatestDialog()
        val grid = dialog.findViewById<GridView>(R.id.gv)
        val palette = (0 until grid.adapter.count).map(grid.adapter::getItem)
        assertEquals(settings.colorList, palette)
        // The palette runs from the first entry of the red array to the last entry of the
        // blue_grey array.
        assertEquals(Color.parseColor(settings.resources.getStringArray(R.array.red)[0]), palette.first())
        assertEquals(Color.parseColor(settings.resources.getStringArray(R.array.blue_grey).last()), palette.last())
        grid.performItemClick(null, 3, 3)
        assertEquals(palette[3], prefs.getInt("color1", 0))
        // A pick that is accepted is stored under color1 and closes the dialog.
        assertFalse(dialog.isShowing)

        settings.listView.performItemClick(null, 1, 1)
        dialog = ShadowDialog.getLatestDialog()
        // Picking the same colour for Colour 2 is refused. A toast appears, nothing is stored, and
        // the dialog stays open until btnClose is pressed.
        dialog.findViewById<GridView>(R.id.gv).performItemClick(null, 3, 3)
        assertEquals("Already set as Color 1", ShadowToast.getTextOfLatestToast())
        assertFalse(prefs.contains("color2"))
        assertTrue(dialog.isShowing)
        dialog.findViewById<View>(R.id.btnClose).performClick()
        assertFalse(dialog.isShowing)
    }

    @Test
    fun checkboxChangeIsStored() {
        val settings = start()
        settings.listView.performItemClick(null, 4, 4)
        assertFalse(settings.chbSec.isChecked)
        // The default of true means the assertion passes only if false was actually written.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("show_sec", true))
    }
}
