/*
 * Wraps a vertical RecyclerView driven by RadioButtonListAdapter in a layout view, so callers set
 * rows and read the choice through this view alone.
 */
package com.briribex.android.signhere.widget.radiobuttonlist

import android.content.Context
import android.util.AttributeSet
import android.widget.RelativeLayout
import androidx.recyclerview.widget.LinearLayoutManager
import com.briribex.android.signhere.R
import kotlinx.android.synthetic.main.view_radio_button_list.view.*

class RadioButtonListView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RelativeLayout(context, attrs, defStyleAttr) {

    // Created when init first touches it while wiring the RecyclerView.
    private val radioButtonListAdapter: RadioButtonListAdapter by lazy {
        RadioButtonListAdapter(context)
    }

    init {
        inflate(context, R.layout.view_radio_button_list, this)
        id_radio_button_recycle.run {
            layoutManager = LinearLayoutManager(context)
            adapter = radioButtonListAdapter
        }
    }

    fun setData(list: List<RadioButtonListItem>, position: Int, listener: ((Int) -> Unit)?) {
        radioButtonListAdapter.updateData(list, position, listener)
    }

    // Throws if setData has not supplied rows, since the adapter indexes its list directly.
    fun getDate() : RadioButtonListItem{
        return radioButtonListAdapter.selectedItem
    }

    // Stays 0 until setData or a row click changes it.
    fun getDatePosition() : Int{
        return radioButtonListAdapter.selectedPosition
    }
}
