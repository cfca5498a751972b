/*
 * Draws an analog clock live wallpaper: a filled dial with sixty tick marks, hour and minute
 * hands, an optional second hand, the month on the left, the weekday and day on the right, and a
 * gold-tinted battery icon with its percentage. The service holds the colours and toggles. Its
 * engine copies the saved preferences into them whenever any setting changes, and draw() reads
 * them on every frame. Drawing runs as a loop on the engine's Handler: each draw() reposts itself
 * 10 ms later while the wallpaper is visible. Hiding the wallpaper or losing the surface removes
 * the pending runnable, which stops the loop.
 */
package com.bralenix.goldenclock

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Rect
import android.os.BatteryManager
import android.os.Handler
import android.preference.PreferenceManager
import android.service.wallpaper.WallpaperService
import android.view.SurfaceHolder
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class LiveWallpaperService : WallpaperService() {

    /**
     * Background and dial colours keep these values, because the preference listener never changes
     * them. goldColor colours the date text and the battery tint.
     */
    var backColor = Color.parseColor("#212121")
    var goldColor = Color.parseColor("#e9bb77")
    var dialColor = Color.parseColor("#000000")
    /**
     * Starts equal to the gold default, and onSharedPreferenceChanged later sets it from its own
     * key.
     */
    var secondHandColor = goldColor
    var showDay = true
    var showDate = true
    var showSec = true

    private val textBounds = Rect()
    /**
     * Centres by the drawn glyph bounds, not the font metrics, so subtracting the bounds' centre
     * puts the ink itself on (cx, cy). Glyphs sit above the baseline, so the bounds' centre Y is
     * negative and the baseline lands below cy. The textBounds Rect is reused on every call
     * instead of being allocated for each frame.
     */
    fun drawTextCentred(canvas: Canvas, paint: Paint, text: String, cx: Float, cy: Float) {
        paint.getTextBounds(text, 0, text.length, textBounds)
        canvas.drawText(text, cx - textBounds.exactCenterX(), cy - textBounds.exactCenterY(), paint)
    }

    override fun onCreate() {
        super.onCreate()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onCreateEngine(): Engine {
        return MyWallpaperEngine()
    }

    fun getBatteryLevel(): Int {
        // Passing a null receiver returns the last sticky ACTION_BATTERY_CHANGED intent without
        // registering anything. The !! throws if there is none.
        val batteryIntent = registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))!!
        var level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        var scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)

        // A missing extra falls back to 50 percent. Otherwise the level is scaled to 0..100 and
        // rounded, so level 3 with scale 4 gives 75.
        return if (level == -1 || scale == -1) {
            50
        } else {
            Math.round(level.toFloat()/ scale.toFloat()*100.0f)
        }
    }

    fun isChargerConnected(context: Context): Boolean {
        val batteryStatus: Intent = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))!!
        val chargePlug: Int = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1)
        // Only AC and USB plugs count as charging. Any other plug value, including -1 when the
        // extra is absent, gives false.
        val acCharge: Boolean = chargePlug == BatteryManager.BATTERY_PLUGGED_AC
        val usbCharge: Boolean = chargePlug == BatteryManager.BATTERY_PLUGGED_USB

        return acCharge || usbCharge
    }

    /**
     * Each engine registers its own listener, but all of them write the outer service's fields, so
     * a preference change seen by any engine affects what every engine draws.
     */
    inner class MyWallpaperEngine : Engine(), SharedPreferences.OnSharedPreferenceChangeListener {

        private var mPreferences: SharedPreferences? = null

        /**
         * Built with the no-argument constructor, so it binds to the looper of the thread that
         * creates the engine, and draw() runs there each time drawRunner fires.
         */
        private val handler = Handler()
        private val drawRunner = Runnable { draw() }
        /**
         * Gates the redraw loop, because draw() reposts itself only while this is true.
         */
        private var visible = true


        override fun onDestroy() {
            super.onDestroy()

            // Requires onCreate to have run first, since mPreferences is only set there and the !!
            // would throw otherwise.
            mPreferences!!.unregisterOnSharedPreferenceChangeListener(this)
        }

        override fun onCreate(surfaceHolder: SurfaceHolder) {
            super.onCreate(surfaceHolder)

            mPreferences =
                PreferenceManager.getDefaultSharedPreferences(applicationContext)
            mPreferences!!.registerOnSharedPreferenceChangeListener(this)
            // Loads the saved settings once at the start, because the listener alone fires only on
            // later changes.
            onSharedPreferenceChanged(mPreferences, null)
        }

        /**
         * Reads every setting, whichever changed, so the next frame shows them all. A key never
         * set keeps the default look: gold for both colours, day, date and seconds shown.
         */
        override fun onSharedPreferenceChanged(
            sharedPreferences: SharedPreferences?,
            key: String?
        ) {
            // Must be non-null. The engine's own call passes mPreferences, which is assigned just
            // before that call.
            val prefs = sharedPreferences!!
            goldColor = prefs.getInt(getString(R.string.color1), Color.parseColor("#e9bb77"))
            secondHandColor = prefs.getInt(getString(R.string.color2), Color.parseColor("#e9bb77"))
            showDay = prefs.getBoolean(getString(R.string.show_day), true)
            showDate = prefs.getBoolean(getString(R.string.show_date), true)
            showSec = prefs.getBoolean(getString(R.string.show_sec), true)
        }

        override fun onVisibilityChanged(visible: Boolean) {
            this.visible = visible
            if (visible) {
                // Starts the loop at once, and draw() then keeps rescheduling itself.
                handler.post(drawRunner)
            } else {
                handler.removeCallbacks(drawRunner)
            }
        }

        override fun onSurfaceDestroyed(holder: SurfaceHolder) {
            super.onSurfaceDestroyed(holder)
            // Clearing visible as well as the callback stops a draw() that is already running from
            // posting again after the surface is gone.
            this.visible = false
            handler.removeCallbacks(drawRunner)
        }

        override fun onOffsetsChanged(
            xOffset: Float,
            yOffset: Float,
            xOffsetStep: Float,
            yOffsetStep: Float,
            xPixelOffset: Int,
            yPixelOffset: Int
        ) {
            // Redraws immediately when the home screen scrolls. The offsets themselves move
            // nothing on the clock.
            draw()
        }

        @SuppressLint("NewApi")
        fun draw() {
            val surfaceHolder = surfaceHolder
            var canvas: Canvas? = null
            // Everything is rebuilt for each frame, and sizes come from the current canvas, so a
            // rotation or resize needs no separate handling.
            try {
                canvas = surfaceHolder.lockCanvas()
                var canvasw = canvas.width.toFloat()
                var canvash = canvas.height.toFloat()
                // Ten density-independent pixels converted to pixels. Every inset below is a
                // multiple of this value.
                var margin = (10 * resources.displayMetrics.density)
                var centerx = canvasw / 2.0f
                var centery = canvash / 2.0f
                // Radius of the filled dial. For a 1080 by 1920 canvas at density 2.75, margin is
                // 27.5 and radius is 540 minus 55, which gives 485.
                var radius = Math.min(canvas.width, canvas.height) / 2 - 2 * margin
                // Outer radius of the ticks and the tip radius of the second hand. Taking a margin
                // off the width first keeps it inside the dial: in the same example, 1052.5 halved
                // minus 55 gives 471.25, against a dial radius of 485.
                var dialRadius = Math.min(canvasw - margin, canvash) / 2.0f - (2 * margin)


                var resImg: Bitmap?

                var _backgroundPaint = Paint()
                _backgroundPaint.color = backColor
                _backgroundPaint.style = Paint.Style.FILL
                _backgroundPaint.isAntiAlias = true
                canvas.drawPaint(_backgroundPaint)

                var _dialPaint = Paint()
                _dialPaint.color = dialColor
                _dialPaint.style = Paint.Style.FILL
                _dialPaint.isAntiAlias = true
                canvas.drawCircle(
                    (canvas.width / 2).toFloat(), (canvas.height / 2).toFloat(),
                    radius, _dialPaint
                )

                var _tickPaint = Paint()
                _tickPaint.color = Color.WHITE
                _tickPaint.isAntiAlias = true
                _tickPaint.style = Paint.Style.STROKE
                _tickPaint.typeface = CustomTypeface.getType5(applicationContext)
                run {
                    var i = 0
                    // Steps 6 degrees at a time, so there are 60 ticks. Angle 0 is 12 o'clock, and
                    // x uses sine while y uses minus cosine, so angles grow clockwise on a screen
                    // whose y axis points down.
                    while (i < 360) {
                        var startX = (centerx + dialRadius * Math.sin(
                            Math.toRadians(i.toDouble()).toFloat().toDouble()
                        )).toFloat()
                        var startY = (centery - dialRadius * Math.cos(
                            Math.toRadians(i.toDouble()).toFloat().toDouble()
                        )).toFloat()
                        var endX: Float
                        var endY: Float
                        // Minute ticks are one margin long and 2 px wide. Every fifth tick, at
                        // multiples of 30 degrees, is an hour mark that is 1.5 margins long and 5
                        // px wide.
                        if (i % 30 != 0) {
                            endX = (centerx + (dialRadius - margin) * Math.sin(
                                Math.toRadians(i.toDouble()).toFloat().toDouble()
                            )).toFloat()
                            endY = (centery - (dialRadius - margin) * Math.cos(
                                Math.toRadians(i.toDouble()).toFloat().toDouble()
                            )).toFloat()
                            _tickPaint.strokeWidth = 2f
                            canvas.drawLine(startX, startY, endX, endY, _tickPaint)
                        } else {
                            endX =
                                (centerx + (dialRadius - (margin + margin / 2)) * Math.sin(
                                    Math.toRadians(i.toDouble())
                                        .toFloat().toDouble()
                                )).toFloat()
                            endY =
                                (centery - (dialRadius - (margin + margin / 2)) * Math.cos(
                                    Math.toRadians(i.toDouble())
                                        .toFloat().toDouble()
                                )).toFloat()
                            _tickPaint.strokeWidth = 5f
                            canvas.drawLine(startX, startY, endX, endY, _tickPaint)
                        }
                        i += 6
                    }
                }


                var c = Calendar.getInstance()
                var sec = c[Calendar.SECOND]
                var min = c[Calendar.MINUTE]
                // Calendar.HOUR runs from 0 to 11. For 3:30, (3 * 60 + 30) / 12 gives 17 with
                // integer division, which the hand code turns into 17 * 6 = 102 degrees, just past
                // the 3.
                var hr = c[Calendar.HOUR]
                // Hour hand position in minute-tick units (0..59)
                hr = (hr * 60 + min) / 12

                _tickPaint.textSize = (canvas.width / 15).toFloat()
                var textPaint = Paint()
                textPaint.color = goldColor

                // Picks the first threshold the level does not exceed. At 55 percent while
                // charging, the 60 icon is shown. When unplugged, 10 percent or less shows the
                // alert icon, and anything above 90 shows the full icon.
                when {
                    (isChargerConnected(applicationContext)) -> when {
                        (getBatteryLevel() <= 20) -> resImg = BitmapFactory.decodeResource(resources,
                            R.mipmap.ic_battery_charging_20_white_24dp)
                        (getBatteryLevel() <= 30) -> resImg = BitmapFactory.decodeResource(resources,
                            R.mipmap.ic_battery_charging_30_white_24dp)
                        (getBatteryLevel() <= 50) -> resImg = BitmapFactory.decodeResource(resources,
                            R.mipmap.ic_battery_charging_50_white_24dp)
                        (getBatteryLevel() <= 60) -> resImg = BitmapFactory.decodeResource(resources,
                            R.mipmap.ic_battery_charging_60_white_24dp)
                        (getBatteryLevel() <= 80) -> resImg = BitmapFactory.decodeResource(resources,
                            R.mipmap.ic_battery_charging_80_white_24dp)
                        (getBatteryLevel() <= 90) -> resImg = BitmapFactory.decodeResource(resources,
                            R.mipmap.ic_battery_charging_90_white_24dp)
                        else -> resImg = BitmapFactory.decodeResource(resources,
                            R.mipmap.ic_battery_charging_full_white_24dp)
                    }
                    else -> when {
                        (getBatteryLevel() <= 10) -> resImg = BitmapFactory.decodeResource(resources,
                            R.mipmap.ic_battery_alert_white_24dp)
                        (getBatteryLevel() <= 20) -> resImg = BitmapFactory.decodeResource(resources,
                            R.mipmap.ic_battery_20_white_24dp)
                        (getBatteryLevel() <= 30) -> resImg = BitmapFactory.decodeResource(resources,
                            R.mipmap.ic_battery_30_white_24dp)
                        (getBatteryLevel() <= 50) -> resImg = BitmapFactory.decodeResource(resources,
                            R.mipmap.ic_battery_50_white_24dp)
                        (getBatteryLevel() <= 60) -> resImg = BitmapFactory.decodeResource(resources,
                            R.mipmap.ic_battery_60_white_24dp)
                        (getBatteryLevel() <= 80) -> resImg = BitmapFactory.decodeResource(resources,
                            R.mipmap.ic_battery_80_white_24dp)
                        (getBatteryLevel() <= 90) -> resImg = BitmapFactory.decodeResource(resources,
                            R.mipmap.ic_battery_90_white_24dp)
                        else -> resImg = BitmapFactory.decodeResource(resources,
                            R.mipmap.ic_battery_full_white_24dp)
                    }
                }

                // The text height follows the chosen icon's pixel height, so the month and date
                // text scale with the icon bitmap.
                textPaint.textSize = resImg!!.height.toFloat()
                textPaint.isAntiAlias = true

                textPaint.typeface = CustomTypeface.getType6(applicationContext)

                if (showDate) {
                    // Uses the default locale's abbreviated month name, upper-cased, drawn half a
                    // radius left of centre. It appears only when the date toggle is on.
                    var monthText = SimpleDateFormat("MMM").format(Date()).uppercase(Locale.getDefault())
                    drawTextCentred(
                        canvas,
                        textPaint,
                        monthText,
                        centerx - radius / 2.0f,
                        centery
                    )
                }

                // The weekday and the day of the month, each left out when its toggle is off.
                var datePattern = listOfNotNull(if (showDay) "EEE" else null, if (showDate) "dd" else null)
                // With both toggles on, the pattern is "EEE  dd": the weekday abbreviation, two
                // spaces and a two-digit day. The text is centred half a radius right of centre.
                var dateText = SimpleDateFormat(datePattern.joinToString("  ")).format(Date()).uppercase(Locale.getDefault())
                drawTextCentred(
                    canvas,
                    textPaint,
                    dateText,
                    centerx + radius / 2.0f,
                    centery
                )

                // Tint the battery icon with the gold color
                var filter = PorterDuffColorFilter(goldColor, PorterDuff.Mode.SRC_IN)
                val paint = Paint()
                // SRC_IN keeps the icon's alpha shape and replaces its colour with goldColor,
                // whatever colour the resource was drawn in.
                paint.colorFilter = filter

                // The percentage text is half the icon height, so it is half the size of the date
                // text.
                textPaint.textSize = (resImg.height / 2).toFloat()

                // The icon's right edge touches the vertical centre line, and the icon is centred
                // one fifth of centery below the centre, at y 1152 when centery is 960. The
                // percentage is centred at that same height, half an icon width right of centre.
                canvas.drawBitmap(resImg, centerx - resImg.width, centery + centery/5.0f - resImg.height/2, paint)
                drawTextCentred(
                    canvas,
                    textPaint,
                    getBatteryLevel().toString() + "%",
                    centerx + resImg.width / 2,
                    centery + centery/5.0f
                )

                var _minHandPaint = Paint()
                _minHandPaint.style = Paint.Style.STROKE
                _minHandPaint.color = Color.WHITE
                _minHandPaint.isAntiAlias = true
                _minHandPaint.strokeWidth = 6f
                _minHandPaint.strokeCap = Paint.Cap.ROUND
                // The minute angle is min * 6 degrees, so 15 minutes gives 90 degrees and points
                // to the 3. The hand stops two margins inside the tick circle.
                canvas.drawLine(
                    centerx, centery,
                    (centerx + (dialRadius - 2 * margin)
                            * Math.sin((Math.toRadians(min.toDouble()).toFloat() * 6).toDouble())).toFloat(),
                    (centery - (dialRadius - 2 * margin)
                            * Math.cos((Math.toRadians(min.toDouble()).toFloat() * 6).toDouble())).toFloat(),
                    _minHandPaint
                )
                _minHandPaint.style = Paint.Style.FILL
                // The hub dot's radius is twice the stroke width, which is 12 px.
                canvas.drawCircle(
                    centerx, centery, _minHandPaint.strokeWidth * 2,
                    _minHandPaint
                )

                var _hourHandPaint = Paint()
                _hourHandPaint.style = Paint.Style.STROKE
                _hourHandPaint.color = Color.WHITE
                _hourHandPaint.isAntiAlias = true
                _hourHandPaint.strokeWidth = 10f
                _hourHandPaint.strokeCap = Paint.Cap.ROUND
                // The hour hand is shorter, ending five margins inside the ticks, and thicker. hr
                // is in the same 0..59 units as min, so the same times-six degree conversion
                // applies.
                canvas.drawLine(
                    centerx, centery,
                    (centerx + (dialRadius - margin * 5) * Math.sin(
                        (Math.toRadians(hr.toDouble()).toFloat() * 6).toDouble()
                    )).toFloat(),
                    (centery - (dialRadius - margin * 5) * Math.cos(
                        (Math.toRadians(hr.toDouble()).toFloat() * 6).toDouble()
                    )).toFloat(), _hourHandPaint
                )
                _hourHandPaint.style = Paint.Style.FILL
                canvas.drawCircle(
                    centerx, centery, _hourHandPaint.strokeWidth,
                    _hourHandPaint
                )


                // Drawn last, so it sits over the other hands.
                if (showSec) {
                    var secondHandPaint = Paint()
                    secondHandPaint.style = Paint.Style.STROKE
                    secondHandPaint.color = secondHandColor
                    secondHandPaint.isAntiAlias = true
                    secondHandPaint.strokeCap = Paint.Cap.ROUND
                    secondHandPaint.strokeWidth = 3f
                    // This later SQUARE setting is the cap that takes effect.
                    secondHandPaint.strokeCap = Paint.Cap.SQUARE
                    // Starts two margins past the centre on the opposite side, which gives the
                    // hand a short tail, and ends on the tick circle at dialRadius.
                    canvas.drawLine(
                        (centerx - 2 * margin * Math.sin(
                            (Math.toRadians(sec.toDouble()).toFloat() * 6).toDouble()
                        )).toFloat(),
                        (centery + 2 * margin * Math.cos(
                            (Math.toRadians(sec.toDouble()).toFloat() * 6).toDouble()
                        )).toFloat(),

                        (centerx + dialRadius * Math.sin(
                            (Math.toRadians(sec.toDouble()).toFloat() * 6).toDouble()
                        )).toFloat(),
                        (centery - dialRadius * Math.cos(
                            (Math.toRadians(sec.toDouble()).toFloat() * 6).toDouble()
                        )).toFloat(), secondHandPaint
                    )
                    secondHandPaint.style = Paint.Style.FILL
                    canvas.drawCircle(
                        centerx, centery,
                        secondHandPaint.strokeWidth * 2, secondHandPaint
                    )
                }


            } finally {
                // Posting in finally shows whatever was drawn even if a step above threw, and
                // releases the surface lock. Errors from posting itself are only printed.
                if (canvas != null) {
                    try {
                        surfaceHolder.unlockCanvasAndPost(canvas)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
            // Removing the callback first keeps at most one drawRunner pending, so calls from
            // onOffsetsChanged or onVisibilityChanged do not start extra loops. The 10 ms delay
            // redraws many times for each change of the seconds.
            handler.removeCallbacks(drawRunner)
            if (visible) {
                handler.postDelayed(drawRunner, 10)
            }
        }
    }
}
