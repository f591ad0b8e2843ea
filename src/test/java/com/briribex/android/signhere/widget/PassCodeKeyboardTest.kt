package com.briribex.android.signhere.widget

import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.briribex.android.signhere.R
import com.briribex.android.signhere.base.HomeTestActivity
import com.briribex.android.signhere.widget.numberkeyboard.ConFirmNumber
import com.briribex.android.signhere.widget.numberkeyboard.KeyboardAdapter
import com.briribex.android.signhere.widget.numberkeyboard.NumberKeyboard
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The number keyboard types a six-digit code into the code boxes, with 0 on the bottom row. */
@RunWith(RobolectricTestRunner::class)
class PassCodeKeyboardTest {
    @Test
    fun keysEnterTheCodeAndConfirmFollowsItsLength() {
        val activity = Robolectric.buildActivity(HomeTestActivity::class.java).setup().get()
        val code = ConFirmNumber(activity)
        val keyboard = NumberKeyboard(activity)
        activity.setContentView(LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            addView(code)
            addView(keyboard)
        })
        // Wired as the OTP screen wires them.
        keyboard.setOnKeyBoardClickListener(object : KeyboardAdapter.OnKeyClickListener {
            override fun onNumberClick(number: Int) {
                code.setNumber(number)
                keyboard.setConfirmKeyStatus(!code.numbers.isNullOrEmpty())
            }

            override fun onDelete() {
                code.deleteLast()
                keyboard.setConfirmKeyStatus(false)
            }

            override fun onConfirm() {}
        })
        val idle = { shadowOf(Looper.getMainLooper()).idle() }
        idle()
        val keys = keyboard.findViewById<RecyclerView>(R.id.rv_keylist)
        fun key(position: Int, id: Int): View = keys.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<View>(id)

        for (position in listOf(0, 1, 2, 3, 4, 10)) key(position, R.id.tv_number).performClick()
        idle()
        assertEquals("123450", code.numbers)
        assertEquals(View.VISIBLE, key(11, R.id.iv_confirmicon).visibility)

        key(9, R.id.ll_deletekey_out).performClick()
        idle()
        assertNull(code.numbers)
        assertEquals(View.INVISIBLE, key(11, R.id.iv_confirmicon).visibility)
    }
}
