/*
 * Shows a start screen with three buttons, and each click handler passes control to another
 * activity through an intent. One opens the system live-wallpaper picker with this app's
 * LiveWallpaperService preselected. One sends a plain-text share message through a chooser. One
 * opens a developer listing page. All buttons get the CustomTypeface.getType6 font after the
 * layout is inflated, and no handler keeps state between clicks.
 */
package com.bralenix.goldenclock

import android.app.WallpaperManager
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.Button

class MainActivity : AppCompatActivity() {

    /**
     * These are nullable because onCreate assigns them only after setContentView, and the ?. calls
     * below skip any button the layout does not contain.
     */
    var btnOpen: Button? = null
    var btnMore: Button? = null
    var btnShare: Button? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        btnOpen = findViewById(R.id.btnOpen) as Button?
        btnMore = findViewById(R.id.btnMore) as Button?
        btnShare = findViewById(R.id.btnShareApp) as Button?

        btnOpen?.typeface = CustomTypeface.getType6(applicationContext)
        btnShare?.typeface = CustomTypeface.getType6(applicationContext)
        btnMore?.typeface = CustomTypeface.getType6(applicationContext)


        btnOpen?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                var intent = Intent()
                // ACTION_CHANGE_LIVE_WALLPAPER with EXTRA_LIVE_WALLPAPER_COMPONENT asks the system
                // picker to preselect one service instead of listing every wallpaper. The
                // ComponentName pairs this package with the service's class name.
                intent.action = WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER
                intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
                        ComponentName(packageName, LiveWallpaperService::class.java.canonicalName))
                startActivity(intent)
            }
        })

        btnShare?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                try {
                    val sharingIntent = Intent(Intent.ACTION_SEND)
                    sharingIntent.type = "text/plain"
                    sharingIntent.putExtra(Intent.EXTRA_SUBJECT, resources.getString(R.string.app_name))
                    // The message is the fixed blurb, then a blank line, then a store URL built
                    // from the package id.
                    var shareMessage = "Download Golden Clock Live Wallpaper for free. It's beautiful for any Android Phones.\n\n"
                    shareMessage = shareMessage + "https://play.google.com/store/apps/details?id=" + "com.bralenix.goldenclock"
                    sharingIntent.putExtra(Intent.EXTRA_TEXT, shareMessage)
                    // createChooser makes the system show the app picker on every share instead of
                    // a remembered default app.
                    startActivity(Intent.createChooser(sharingIntent, "Choose One"))
                } catch (e: Exception) {
                }
            }
        })

        btnMore?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=exampledev&hl=en")))
                } catch (anf: ActivityNotFoundException) {
                    startActivity(Intent.createChooser(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=exampledev&hl=en")), "Choose One"))
                }
            }
        })

    }

}
