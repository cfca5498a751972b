package com.bralenix.goldenclock

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter

/**
 * The colour picker grid's adapter: one plain square per colour of colorList, in order, so grid
 * position i shows colorList[i].
 */
class DrawerAdapter(private val context: Context, private val colorList: List<Int>) : BaseAdapter() {

    // 48 dp, the grid's column width, so each cell is square.
    private val size = (48 * context.resources.displayMetrics.density).toInt()

    override fun getCount(): Int = colorList.size

    override fun getItem(position: Int): Any = colorList[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view = convertView ?: View(context)
        view.layoutParams = AbsListView.LayoutParams(size, size)
        view.setBackgroundColor(colorList[position])
        return view
    }
}
