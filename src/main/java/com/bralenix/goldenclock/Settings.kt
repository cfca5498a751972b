/*
 * Runs the wallpaper's preference screen. It builds one flat color palette from seventeen
 * string-array resources, opens a grid picker dialog from either of the two color preferences, and
 * saves the three checkboxes as booleans. Both paths write through the one editor taken from the
 * default SharedPreferences in onCreate and commit at once, under keys that are resource strings.
 * The picker refuses a color that is already stored under the other color key, which keeps the two
 * colors different.
 */
package com.bralenix.goldenclock

import android.app.Dialog
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.preference.CheckBoxPreference
import android.preference.Preference
import android.preference.PreferenceActivity
import android.preference.PreferenceManager
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.GridView
import android.widget.ImageView
import android.widget.Toast

class Settings : PreferenceActivity(), Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {

    /**
     * Holds the palette in resource order and is filled once in each onCreate. Grid positions
     * index straight into this list, so the adapter and the click handler must share it.
     */
    internal var colorList: MutableList<Int> = ArrayList()
    internal lateinit var prefColor1: Preference
    internal lateinit var prefColor2: Preference
    internal lateinit var prefs: SharedPreferences
    /**
     * Every write in this activity uses this one editor, and each put is followed by commit.
     */
    internal lateinit var editor: SharedPreferences.Editor
    internal lateinit var chbDate: CheckBoxPreference
    internal lateinit var chbDay: CheckBoxPreference
    internal lateinit var chbSec: CheckBoxPreference
    internal lateinit var dialog: Dialog

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The order of these calls fixes the grid order: red's entries come first and blue_grey's
        // come last.
        resources.getStringArray(R.array.red).addArrayToColorList()
        resources.getStringArray(R.array.pink).addArrayToColorList()
        resources.getStringArray(R.array.purple).addArrayToColorList()
        resources.getStringArray(R.array.deep_purple).addArrayToColorList()
        resources.getStringArray(R.array.indigo).addArrayToColorList()
        resources.getStringArray(R.array.blue).addArrayToColorList()
        resources.getStringArray(R.array.teal).addArrayToColorList()
        resources.getStringArray(R.array.green).addArrayToColorList()
        resources.getStringArray(R.array.light_green).addArrayToColorList()
        resources.getStringArray(R.array.lime).addArrayToColorList()
        resources.getStringArray(R.array.yellow).addArrayToColorList()
        resources.getStringArray(R.array.amber).addArrayToColorList()
        resources.getStringArray(R.array.orange).addArrayToColorList()
        resources.getStringArray(R.array.deep_orange).addArrayToColorList()
        resources.getStringArray(R.array.brown).addArrayToColorList()
        resources.getStringArray(R.array.grey).addArrayToColorList()
        resources.getStringArray(R.array.blue_grey).addArrayToColorList()
        prefs = PreferenceManager.getDefaultSharedPreferences(this)
        editor = prefs.edit()
        addPreferencesFromResource(R.xml.settings)
        prefColor1 = findPreference(resources.getString(R.string.color1))
        prefColor2 = findPreference(resources.getString(R.string.color2))
        prefColor1.onPreferenceClickListener = this
        prefColor2.onPreferenceClickListener = this

        chbDay = preferenceManager.findPreference(resources.getString(R.string.show_day)) as CheckBoxPreference
        chbDate = preferenceManager.findPreference(resources.getString(R.string.show_date)) as CheckBoxPreference
        chbSec = preferenceManager.findPreference(resources.getString(R.string.show_sec)) as CheckBoxPreference

        // A key that is not yet stored defaults to true, so on a fresh install all three boxes
        // start checked.
        chbDay.isChecked = prefs.getBoolean(resources.getString(R.string.show_day), true)
        chbDate.isChecked = prefs.getBoolean(resources.getString(R.string.show_date), true)
        chbSec.isChecked = prefs.getBoolean(resources.getString(R.string.show_sec), true)

        chbDate.onPreferenceChangeListener = this
        chbDay.onPreferenceChangeListener = this
        chbSec.onPreferenceChangeListener = this

    }

    /**
     * Parses each hex string with Color.parseColor and appends the resulting int. parseColor
     * throws on a malformed entry, which would stop onCreate.
     */
    private fun Array<String>.addArrayToColorList() {
        for (i in 0..(this.size - 1)) {
            colorList.add(Color.parseColor(this[i]))
        }
    }

    override fun onPreferenceClick(preference: Preference): Boolean {
        val key = preference.key

        showColorPicker(key)
        // Returns false after opening the dialog, which leaves the click to the default Preference
        // handling.
        return false
    }

    /**
     * key is the clicked preference's key. Any key other than color1 is handled as color2.
     */
    private fun showColorPicker(key: String) {

        // Each click creates a new dialog and stores it in the field, so the close button and the
        // item handler act on the dialog that was just opened.
        dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCanceledOnTouchOutside(false)
        dialog.setContentView(R.layout.dialog_colorpicker)
        val gv = dialog.findViewById(R.id.gv) as GridView
        val btnClose = dialog.findViewById(R.id.btnClose) as ImageView
        btnClose.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                dialog.dismiss()
            }
        })
        val adapter = DrawerAdapter(this, colorList)
        gv.adapter = adapter
        gv.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(adapter: AdapterView<*>?, v: View?, position: Int, id: Long) {
               when (key) {
                    resources.getString(R.string.color1) -> {
                        // For example, if color2 is stored as some red and that same red is tapped
                        // for color1, only a toast appears and the dialog stays open. If color2
                        // was never stored, the comparison uses 0.
                        if (prefs.getInt(resources.getString(R.string.color2), 0) == colorList[position]) {
                            Toast.makeText(applicationContext, "Already set as Color 2", Toast.LENGTH_LONG).show()
                        } else {
                            // A color is saved only when it differs from the other color. commit
                            // writes synchronously, before the dialog closes.
                            editor.putInt(key, colorList[position])
                            editor.commit()
                            dialog.dismiss()
                        }
                    }
                    else -> {
                        if (prefs.getInt(resources.getString(R.string.color1), 0) == colorList[position]) {
                            Toast.makeText(applicationContext, "Already set as Color 1", Toast.LENGTH_LONG).show()
                        } else {
                            editor.putInt(key, colorList[position])
                            editor.commit()
                            dialog.dismiss()
                        }
                    }
                }
            }

        }
        // The window attributes change after show(). The transparent background and the
        // MATCH_PARENT width and height let the dialog fill the screen and show its layout's own
        // backdrop.
        dialog.show()
        val lp = WindowManager.LayoutParams()
        val window = dialog.window!!
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        lp.copyFrom(window.attributes)
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.MATCH_PARENT
        window.attributes = lp
    }

    override fun onPreferenceChange(preference: Preference, newValue: Any): Boolean {
        // The Boolean cast holds because only the three checkboxes register this listener.
        // Returning true also lets each checkbox update its own checked state.
        editor.putBoolean(preference.key, newValue as Boolean)
        editor.commit()
        return true
    }
}
