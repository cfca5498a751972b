/*
 * Drives the wallpaper service and its engine under Robolectric, with ShadowSurfaceHolder standing
 * in for the surface, so each drawn frame can be read back as a 480x800 bitmap and each post can
 * be counted. Every test starts from the state set in start(): a time zone that makes local time
 * one o'clock, a zeroed frame count, a sticky battery broadcast and a fresh engine. The tests then
 * sample pixel colours at fixed places, or count frames while they advance the main looper by
 * hand.
 */
package com.bralenix.goldenclock

import android.content.Intent
import android.graphics.Color
import android.os.BatteryManager
import android.os.Looper
import android.preference.PreferenceManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.time.Duration
import java.util.Calendar
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowSurfaceHolder::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LiveWallpaperServiceTest {

    private val gold = Color.parseColor("#e9bb77")
    private lateinit var service: LiveWallpaperService
    private lateinit var engine: LiveWallpaperService.MyWallpaperEngine

    @Before
    fun start() {
        // One o'clock local time keeps the thick hour hand in the upper right, clear of the texts
        // and the battery icon, whatever the hour of the run.
        val hour = Calendar.getInstance(TimeZone.getTimeZone("GMT"))[Calendar.HOUR_OF_DAY]
        // floorMod keeps the offset in 0..11. At 15:00 GMT it is floorMod(-14, 12) = 10, so GMT+10
        // reads 01:00. At 07:00 GMT it is 6, which gives 13:00, still one o'clock on the dial.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+" + Math.floorMod(1 - hour, 12)))
        // frames is static on the shadow, so it would carry over from earlier tests unless it is
        // reset before the engine is made.
        ShadowSurfaceHolder.frames = 0
        // Sent before startEngine so the service finds a battery state from its start. A level of
        // 45 on a scale of 50 is the 90 percent the battery test expects.
        battery(45, 50, BatteryManager.BATTERY_PLUGGED_AC)
        startEngine()
    }

    /** As the system binds it: the service creates the engine, which is created on its surface. */
    private fun startEngine() {
        service = Robolectric.setupService(LiveWallpaperService::class.java)
        engine = service.onCreateEngine() as LiveWallpaperService.MyWallpaperEngine
        engine.onCreate(engine.surfaceHolder)
    }

    /**
     * A null level leaves EXTRA_LEVEL out of the intent, and in that case the battery test expects
     * 50.
     */
    private fun battery(level: Int?, scale: Int, plugged: Int) {
        val intent = Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_SCALE, scale).putExtra(BatteryManager.EXTRA_PLUGGED, plugged)
        if (level != null) intent.putExtra(BatteryManager.EXTRA_LEVEL, level)
        // A sticky broadcast stays after it is sent, and each call replaces the one before, so
        // later readers see only the latest state.
        @Suppress("DEPRECATION")
        RuntimeEnvironment.getApplication().sendStickyBroadcast(intent)
    }

    /** How many pixels of the colour lie in the box around (x, y). */
    private fun count(color: Int, x: Int, y: Int, halfWidth: Int, halfHeight: Int): Int {
        // The ranges are inclusive, so the box is (2·halfWidth+1) by (2·halfHeight+1): 40 and 12
        // give 81×25 = 2025 pixels. A box that reaches past the 480x800 frame makes getPixel
        // throw.
        val frame = ShadowSurfaceHolder.frame!!
        return (x - halfWidth..x + halfWidth).sumOf { i ->
            (y - halfHeight..y + halfHeight).count { j -> frame.getPixel(i, j) == color }
        }
    }

    @Test
    fun drawsTheClockFrame() {
        engine.draw()
        val frame = ShadowSurfaceHolder.frame!!
        // 480x800 at density 1: margin 10, centre (240, 400), dial radius 220, icon 24 px.
        assertEquals(Color.parseColor("#212121"), frame.getPixel(2, 2))
        assertEquals(Color.BLACK, frame.getPixel(240, 400 - 218))
        assertEquals(gold, frame.getPixel(240, 400))
        assertTrue("month", count(gold, 130, 400, 40, 12) > 20)
        assertTrue("weekday and day", count(gold, 350, 400, 60, 12) > 20)
        assertTrue("battery icon", count(gold, 228, 480, 12, 12) > 20)
        assertTrue("percentage", count(gold, 252, 480, 12, 8) > 10)
        // The 31×31 box holds 961 pixels, and more than 100 of them must be white.
        assertTrue("hands", count(Color.WHITE, 240, 400, 15, 15) > 100)
    }

    @Test
    fun readsTheBatteryAndDrawsEachIconKind() {
        assertEquals(90, service.getBatteryLevel())
        assertTrue(service.isChargerConnected(service))
        battery(null, 100, BatteryManager.BATTERY_PLUGGED_USB)
        assertEquals(50, service.getBatteryLevel())
        assertTrue(service.isChargerConnected(service))
        // Unplugged and low: the alert icon; then charging and low: a charging icon.
        for (plugged in intArrayOf(BatteryManager.BATTERY_PLUGGED_WIRELESS, BatteryManager.BATTERY_PLUGGED_AC)) {
            battery(5, 100, plugged)
            assertEquals(plugged == BatteryManager.BATTERY_PLUGGED_AC, service.isChargerConnected(service))
            engine.draw()
            assertTrue(count(gold, 228, 480, 12, 12) > 20)
        }
    }

    @Test
    fun redrawsWhileVisibleAndAtOnceOnScroll() {
        val looper = shadowOf(Looper.getMainLooper())
        // Becoming visible draws one frame on the looper. Advancing 10 ms must then give exactly
        // one more.
        engine.onVisibilityChanged(true)
        looper.idle()
        assertEquals(1, ShadowSurfaceHolder.frames)
        looper.idleFor(Duration.ofMillis(10))
        assertEquals(2, ShadowSurfaceHolder.frames)
        engine.onVisibilityChanged(false)
        // While hidden, a scroll still draws at once, outside the looper, bringing the count to 3.
        // Nothing more is scheduled over the next 100 ms.
        engine.onOffsetsChanged(0.5f, 0f, 0.25f, 0f, 100, 0)
        assertEquals(3, ShadowSurfaceHolder.frames)
        looper.idleFor(Duration.ofMillis(100))
        assertEquals(3, ShadowSurfaceHolder.frames)
        engine.onVisibilityChanged(true)
        looper.idle()
        // Showing the engine again draws frame 4. Once the surface is destroyed no redraw follows,
        // although the engine is still visible.
        engine.onSurfaceDestroyed(engine.surfaceHolder)
        looper.idleFor(Duration.ofMillis(100))
        assertEquals(4, ShadowSurfaceHolder.frames)
    }

    @Test
    fun followsTheSettingsAtStartAndOnChange() {
        val (red, blue, green) = listOf("#F44336", "#2196F3", "#4CAF50").map(Color::parseColor)
        val prefs = PreferenceManager.getDefaultSharedPreferences(service)
        prefs.edit().putInt("color1", red).putInt("color2", blue).putBoolean("show_sec", false).commit()
        startEngine()
        engine.draw()
        assertTrue(count(red, 130, 400, 40, 12) > 20)
        // The box spans x 1..479 and y 1..799, almost the whole frame. With show_sec off, no pixel
        // may be colour2.
        assertEquals(0, count(blue, 240, 400, 239, 399))

        // The engine is not restarted, so this draw shows it picking up the edit. With seconds on,
        // the centre turns colour2. With show_date off, the month box empties. The weekday and day
        // take the new colour1.
        prefs.edit().putInt("color1", green).putBoolean("show_sec", true).putBoolean("show_date", false).commit()
        engine.draw()
        assertEquals(blue, ShadowSurfaceHolder.frame!!.getPixel(240, 400))
        assertEquals(0, count(green, 130, 400, 40, 12))
        assertTrue(count(green, 350, 400, 60, 12) > 20)
    }
}
