package com.briribex.kdanloginregisterui

import android.view.View
import android.widget.EditText
import com.briribex.android.signhere.base.HomeTestActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The email sign-in form submits only a valid email with a password of at least 8 characters. */
@RunWith(RobolectricTestRunner::class)
class LoginAViewTest {
    @Test
    fun submitsOnlyAValidForm() {
        val activity = Robolectric.buildActivity(HomeTestActivity::class.java).setup().get()
        val view = LoginAView(activity)
        activity.setContentView(view)
        var submits = 0
        view.onClickEmailLogin = Runnable { submits++ }
        val email = view.findViewById<EditText>(R.id.et_emailLoginForm_email)
        val pwd = view.findViewById<EditText>(R.id.et_pwdEditText_pwd)
        val login = view.findViewById<View>(R.id.btn_emailLoginForm_login)

        view.email = "not-an-email"
        view.pwd = "1234567"
        login.performClick()
        assertEquals(0, submits)
        assertNotNull(email.error)
        assertNotNull(pwd.error)

        view.email = "signer@example.com"
        view.pwd = "12345678"
        view.setRemember(true)
        login.performClick()
        assertEquals(1, submits)
        assertNull(email.error)
        assertNull(pwd.error)
        assertEquals(true, view.isFormValid())
    }
}
