/*
 * A dialog fragment lets the user pick a text size from 1 to 100 with a seek bar, previews the
 * text at that size in dp and hands the chosen size to onSizeSelected when confirm is tapped.
 * applySize may run before or after the dialog exists, because sizeIndex and text hold the value
 * and onCreateDialog reads them when it builds the views. Seek bar progress 0..99 maps to sizes
 * 1..100 through displaySize. onStart pins the window to the bottom of the screen at full width.
 */
package com.briribex.android.signhere.widget

import android.app.DatePickerDialog
import android.app.Dialog
import android.app.ProgressDialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.fragment.app.FragmentManager
import com.briribex.android.signhere.R
import com.briribex.android.signhere.utils.extension.clickWithTrigger
import com.briribex.android.signhere.utils.extension.withTrigger
import com.briribex.android.signhere.utils.extension.showAllowingStateLoss

class TextFieldSizeFragment : AppCompatDialogFragment() {

    /**
     * These views stay null until onCreateDialog inflates the layout, so an earlier applySize only
     * stores state.
     */
    private var previewView: TextView? = null
    private var sizeSeekBar: SeekBar? = null
    private var sizeLabel: TextView? = null
    private var confirmView: TextView? = null
    /**
     * Receives the shown size (1 to 100) when confirm is tapped; if it is null the choice is
     * dropped.
     */
    var onSizeSelected: ((Int) -> Unit)? = null
    /**
     * Zero-based seek bar position; the size shown to the user is always sizeIndex + 1.
     */
    private var sizeIndex: Int = 0
    private var text: String? = null

    /**
     * Wraps the inflated content in a titleless AlertDialog that a touch outside cancels.
     */
    private fun buildDialog(view: View): AlertDialog {
        val builder = AlertDialog.Builder(requireActivity())
        builder.setView(view)
        val dialog = builder.create()
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCanceledOnTouchOutside(true)
        return dialog
    }

    // The seek bar progress is zero-based; the shown size is one more
    private val displaySize: Int
        get() = sizeIndex + 1

    private fun updateSizeLabel() {
        sizeLabel?.text = displaySize.toString()
    }

    /**
     * For example, applySize("Hi", 12) sets sizeIndex to 11, seek bar progress to 11, the label to
     * "12" and the preview to 12dp. The content reaches the preview only in onCreateDialog.
     */
    fun applySize(content: String?, size: Int) {
        text = content
        sizeIndex = size - 1
        sizeSeekBar?.progress = sizeIndex
        updateSizeLabel()
        previewView?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size.toFloat())
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val contentView = View.inflate(activity, R.layout.fragment_crop_text_field, null)
        previewView = contentView.findViewById(R.id.font_preview)
        sizeSeekBar = contentView.findViewById(R.id.fontsize_change_SeekBar)
        sizeLabel = contentView.findViewById(R.id.fontsize_number)
        confirmView = contentView.findViewById(R.id.confirmView)

        // Confirm reports the current displaySize, then dismisses the dialog.
        confirmView?.withTrigger()?.clickWithTrigger {
            onSizeSelected?.invoke(displaySize)
            dismiss()
        }
        sizeSeekBar?.apply {
            // A max of 99 gives 100 positions, so sizes 1 to 100; progress starts from any value
            // applySize stored.
            max = 99
            progress = sizeIndex
        }
        // The label and preview are set here by hand because the change listener is attached only
        // after the progress was assigned.
        updateSizeLabel()
        previewView?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, displaySize.toFloat())
        sizeSeekBar?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // Each progress change, from the user or from code, updates the index, the label and
            // the preview; fromUser is ignored.
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                sizeIndex = progress
                updateSizeLabel()
                previewView?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, displaySize.toFloat())
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
            }
        })

        // A null or empty text leaves the layout's own preview text in place.
        text?.let {
            if (it.isNotEmpty()) {
                previewView?.text = it
            }
        }

        return buildDialog(contentView)
    }

    override fun onStart() {
        super.onStart()
        val dialog = dialog
        if (dialog != null) {
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                if (dialog is ProgressDialog || dialog is DatePickerDialog) {
                    dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                }
            }

            // Pins the dialog to the bottom edge at full width with wrap-content height and a
            // transparent background, so only the layout's own shapes show.
            dialog.window?.run {
                setGravity(Gravity.BOTTOM)
                setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            }
        }
    }

    override fun onStop() {
        // Asks for the soft keyboard to be hidden while the dialog stops.
        dialog?.window?.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
        )
        super.onStop()
    }

    override fun show(manager: FragmentManager, tag: String?) {
        // Every show goes through the showAllowingStateLoss extension instead of the base show.
        showAllowingStateLoss(manager, tag)
    }
}
