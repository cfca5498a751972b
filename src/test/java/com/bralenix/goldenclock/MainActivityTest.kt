/*
 * Launches MainActivity through the package's launcher entry, clicks each of its three buttons,
 * and checks the intent each click starts. Robolectric records started activities instead of
 * running them, and click() pops the latest one. The last test turns on activity resolution so
 * that the link has no handler, which forces the chooser fallback.
 */
package com.bralenix.goldenclock

import android.app.WallpaperManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /** Started the way the launcher starts the app: through its MAIN/LAUNCHER entry. */
    private val activity = RuntimeEnvironment.getApplication().let {
        // This is null unless the manifest has a MAIN/LAUNCHER activity, and the !! then fails the
        // test.
        val launch = it.packageManager.getLaunchIntentForPackage(it.packageName)!!
        assertEquals(MainActivity::class.java.name, launch.component!!.className)
        // setup() runs the activity through create, start and resume, so its buttons are laid out
        // and shown.
        Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
    }

    private fun click(id: Int): Intent {
        activity.findViewById<Button>(id).performClick()
        // nextStartedActivity removes the intent it returns. If the click started nothing, the
        // null fails the non-null return type here.
        return shadowOf(activity).nextStartedActivity
    }

    @Test
    fun opensWithThreeWordedButtonsInType6() {
        for (id in intArrayOf(R.id.btnOpen, R.id.btnShareApp, R.id.btnMore)) {
            val button = activity.findViewById<Button>(id)
            assertTrue(button.isShown && button.text.isNotBlank())
            // The check relies on CustomTypeface caching faces by path, so the activity's face and
            // this call's are the same object.
            assertEquals(CustomTypeface.getType6(activity), button.typeface)
        }
    }

    @Test
    fun setWallpaperNamesThisService() {
        val intent = click(R.id.btnOpen)
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, intent.action)
        assertEquals(ComponentName(activity, LiveWallpaperService::class.java),
            intent.getParcelableExtra<ComponentName>(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT))
    }

    @Test
    fun shareOffersTheStoreLinkThroughAChooser() {
        val chooser = click(R.id.btnShareApp)
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("Choose One", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE))
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("text/plain", send.type)
        assertEquals(activity.getString(R.string.app_name), send.getStringExtra(Intent.EXTRA_SUBJECT))
        // Only the end of the text is fixed: the store link carries this package's id.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!
            .endsWith("https://play.google.com/store/apps/details?id=com.bralenix.goldenclock"))
    }

    @Test
    fun moreAppsOpensTheDeveloperPage() {
        val intent = click(R.id.btnMore)
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://play.google.com/store/apps/developer?id=exampledev&hl=en", intent.dataString)
    }

    @Test
    fun moreAppsWithNoAppForTheLinkFallsBackToTheSystemChooser() {
        // With checking on, starting an intent that no activity resolves throws. The only activity
        // added is the system chooser, so the VIEW link has no handler. The activity is then
        // expected to start a chooser that wraps the same link.
        shadowOf(activity.application).checkActivities(true)
        val chooser = ComponentName("android", "com.android.internal.app.ChooserActivity")
        shadowOf(activity.packageManager).addActivityIfNotPresent(chooser)
        shadowOf(activity.packageManager).addIntentFilterForActivity(chooser,
            IntentFilter(Intent.ACTION_CHOOSER).apply { addCategory(Intent.CATEGORY_DEFAULT) })
        val intent = click(R.id.btnMore)
        assertEquals(Intent.ACTION_CHOOSER, intent.action)
        assertEquals("https://play.google.com/store/apps/developer?id=exampledev&hl=en",
            intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.dataString)
    }
}
