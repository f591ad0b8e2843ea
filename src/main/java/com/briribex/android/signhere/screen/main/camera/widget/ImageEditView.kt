package com.briribex.android.signhere.screen.main.camera.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.briribex.android.signhere.R
import com.briribex.android.signhere.screen.member.adapter.FilterListRecyclerViewAdapter
import com.briribex.android.signhere.utils.extension.clickWithTrigger

/**
 * The image editor's controls: a filter strip, and after "Next" a background-removal panel with
 * brightness and contrast. The picture itself is shown by the activity; this view reports each
 * choice through [ImageEditListener].
 */
class ImageEditView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    enum class EditMode { Filter, Filter_Only, RemoveBackground }

    interface ImageEditListener {
        fun onNext()
        fun onAdjustmentChanged(adjustColorBrightness: Int, adjustContrast: Int, needCaptureBitmap: Boolean)
        fun onSave(mode: EditMode)
        fun onBackgroundRemoveToggled(needCancel: Boolean)
        fun onFilterConfigChanged(filterConfig: String)
    }

    private var listener: ImageEditListener? = null
    private var mode = EditMode.Filter
    // The mode to return to when background removal is cancelled.
    private var filterMode = EditMode.Filter
    private var filter = ""
    private val filterPanel: View
    private val removeBackgroundPanel: View
    private val actionView: TextView
    private val brightnessBar: SeekBar
    private val contrastBar: SeekBar

    init {
        inflate(context, R.layout.view_image_edit, this)
        filterPanel = findViewById(R.id.image_edit_filter_panel)
        removeBackgroundPanel = findViewById(R.id.image_edit_remove_bg_panel)
        actionView = findViewById(R.id.image_edit_action)
        brightnessBar = findViewById(R.id.image_edit_brightness)
        contrastBar = findViewById(R.id.image_edit_contrast)
        findViewById<RecyclerView>(R.id.image_edit_filter_list).apply {
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            adapter = FilterListRecyclerViewAdapter(context).apply {
                setListener { _, _, chosen ->
                    filter = chosen
                    listener?.onFilterConfigChanged(buildFilterConfig(""))
                }
            }
        }
        findViewById<View>(R.id.image_edit_back).clickWithTrigger { onBackClicked() }
        actionView.clickWithTrigger {
            when (mode) {
                EditMode.Filter -> listener?.onNext()
                else -> listener?.onSave(mode)
            }
        }
        val adjustmentListener = object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {}
            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                listener?.onAdjustmentChanged(brightness(), contrast(), false)
            }
        }
        brightnessBar.setOnSeekBarChangeListener(adjustmentListener)
        contrastBar.setOnSeekBarChangeListener(adjustmentListener)
        switchEditMode(EditMode.Filter)
    }

    fun setImageEditListener(listener: ImageEditListener) {
        this.listener = listener
    }

    /** Filter and Filter_Only show the filter strip, ending in "Next" or "Save"; RemoveBackground shows the sliders. */
    fun switchEditMode(mode: EditMode) {
        this.mode = mode
        if (mode != EditMode.RemoveBackground) filterMode = mode
        filterPanel.visibility = if (mode == EditMode.RemoveBackground) View.GONE else View.VISIBLE
        removeBackgroundPanel.visibility = if (mode == EditMode.RemoveBackground) View.VISIBLE else View.GONE
        actionView.setText(if (mode == EditMode.Filter) R.string.image_edit_next else R.string.image_edit_save)
    }

    /** The chosen filter's rule after [base]; no filter leaves [base] as it is. */
    fun buildFilterConfig(base: String): String = listOf(base, filter).filter { it.isNotBlank() }.joinToString(" ")

    /** Opens background removal on the filtered picture, with the sliders back in the middle. */
    fun enableRemoveBackground() {
        brightnessBar.progress = 100
        contrastBar.progress = 100
        switchEditMode(EditMode.RemoveBackground)
        listener?.onAdjustmentChanged(brightness(), contrast(), true)
    }

    /** Back leaves background removal for the filters, or else closes the editor. */
    fun onBackClicked() {
        if (mode == EditMode.RemoveBackground) {
            switchEditMode(filterMode)
            listener?.onBackgroundRemoveToggled(true)
        } else {
            listener?.onBackgroundRemoveToggled(false)
        }
    }

    private fun brightness() = brightnessBar.progress - 100

    private fun contrast() = contrastBar.progress - 100
}
