/*
 * A borderless dialog floats a content view beside an anchor view, on the side chosen by position.
 * The caller sets the content, the anchor and the position before showing. onCreate installs the
 * content and posts updateLocation, which runs once the content has been laid out, so its width is
 * known. updateLocation sets the window gravity to top-left so that the x and y attributes act as
 * screen offsets taken from the anchor's location.
 */
package com.briribex.android.signhere.widget.commondialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import com.briribex.android.signhere.R
import com.briribex.android.signhere.utils.ScreenUtils

class GuidedBubbleDialog(context: Context) : Dialog(context, R.style.guide_bubble) {

    private var contentView: View? = null
    private var anchorView: View? = null
    private var offsetX = 0
    private var offsetY = 0
    private var adjustForStatusBar = true

    var position = Position.TOP

    private fun updateLocation() {
        // A missing anchor throws; because this runs from a posted task, the throw happens after
        // show returns.
        val anchorView = anchorView ?: throw RuntimeException("Please add the clicked view.")

        val targetViewLocation = IntArray(2)
        anchorView.getLocationOnScreen(targetViewLocation)

        val window = window ?: return
        val attrs = window.attributes
        window.setGravity(Gravity.TOP or Gravity.LEFT)

        // Example for TOP or BOTTOM: an anchor at (100, 500), 80 wide and 40 tall, content 120
        // wide, status bar 24 and zero offsets gives x = 100 + 40 + 0 - 60 = 80, which centers the
        // bubble on the anchor. y = 500 - 24 = 476 for TOP and 516 for BOTTOM.
        when (position) {
            Position.TOP, Position.BOTTOM -> {
                attrs.x = targetViewLocation[0] +
                    (this.anchorView?.width?.div(2) ?: 0) +
                    offsetX -
                    (contentView?.width?.div(2) ?: 0)

                // adjustForStatusBar is private and never reassigned here, so the status bar
                // height is always subtracted.
                attrs.y = targetViewLocation[1] -
                    (if (adjustForStatusBar) ScreenUtils.getStatusBarHeight(context) else 0) +
                    offsetY +
                    (if (position == Position.BOTTOM) anchorView.height else 0)
            }
            // The window's top edge lines up with the anchor's vertical center, and x starts at
            // the anchor's left edge or, for RIGHT, at its right edge; the content width is not
            // subtracted here.
            Position.LEFT, Position.RIGHT -> {
                attrs.y = targetViewLocation[1] -
                    (if (adjustForStatusBar) ScreenUtils.getStatusBarHeight(context) else 0) +
                    offsetY +
                    (anchorView.height / 2)

                attrs.x = targetViewLocation[0] +
                    offsetX +
                    (if (position == Position.RIGHT) anchorView.width else 0)
            }
        }

        window.attributes = attrs
    }

    fun setContent(view: View?) {
        contentView = view
    }

    fun setAnchorView(view: View?) {
        anchorView = view
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val window = window ?: return
        window.setLayout(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        // Without content the window stays empty and no location is computed; the post delays
        // placement until the view has been measured.
        contentView?.let { view ->
            window.setContentView(view)
            view.post {
                updateLocation()
            }
        }
    }

    enum class Position {
        LEFT,
        TOP,
        RIGHT,
        BOTTOM,
    }
}
