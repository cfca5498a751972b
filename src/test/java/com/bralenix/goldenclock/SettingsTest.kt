package com.bralenix.goldenclock

import android.app.WallpaperInfo
import android.content.Intent
import android.content.pm.PackageManager
import android.preference.CheckBoxPreference
import android.preference.PreferenceManager
import android.service.wallpaper.WallpaperService
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    private val context = RuntimeEnvironment.getApplication()

    /** Starts the settings activity the way the wallpaper picker does: through the wallpaper's meta-data. */
    private fun start(): Settings {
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
        assertEquals(listOf(true, true, false),
            listOf(settings.chbDay, settings.chbDate, settings.chbSec).map(CheckBoxPreference::isChecked))
    }
}
