package com.briribex.android.signhere.widget

import android.app.Activity
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Looper
import android.os.SystemClock
import android.util.Base64
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.briribex.android.signhere.R
import com.briribex.android.signhere.SignedUpOnServer
import com.briribex.android.signhere.net.https.ApiService
import com.briribex.android.signhere.net.requestbody.ReqStampOrSignatureBody
import com.briribex.android.signhere.screen.common.listener.SignatureSelectListener
import com.briribex.android.signhere.screen.member.KtSignEditActivity
import com.briribex.android.signhere.utils.eventbus.EventBusUtils
import com.briribex.android.signhere.waitFor
import com.briribex.android.signhere.widget.commondialog.TipDialogFragment
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

/**
 * The signature and stamp picker, shown from a plain activity as the signing reader will show it,
 * and the signature editor it starts, against the server stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class SignListDialogTest {
    @get:Rule
    val backend = SignedUpOnServer()

    private val png = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAAAAAA6fptVAAAACklEQVR4nGNgAAAAAgABSK+kcQAAAABJRU5ErkJggg=="
    private val picked = mutableListOf<Pair<String, String>>()

    private fun add(category: String) = ApiService.saveSignature(ReqStampOrSignatureBody().apply {
        file_type = "png"; raw = png; this.category = category
    }, category == "stamp").blockingFirst()

    private fun serverList(stamp: Boolean) = ApiService.getService().signatures(stamp, false, null).blockingFirst()

    private fun showPicker(host: ActivityController<AppCompatActivity>) = SignListDialogFragment().apply {
        setShowType(SignListDialogFragment.ShowType.DRAW_AND_STAMP)
        setSignListener(object : SignatureSelectListener {
            override fun onSelectSignature(position: Int, name: String, imagePath: String) {
                picked += name to imagePath
            }
        })
        show(host.get().supportFragmentManager, "SignListDialogFragment")
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun SignListDialogFragment.find(id: Int): View = requireDialog().findViewById(id)

    private fun draw(pad: SignatureEditView) {
        val t = SystemClock.uptimeMillis()
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20f, 20f, 0))
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 90f, 60f, 0))
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 140f, 30f, 0))
    }

    private fun confirmTip(host: AppCompatActivity) {
        shadowOf(Looper.getMainLooper()).idle()
        fun all(fm: FragmentManager): List<Fragment> = fm.fragments.flatMap { listOf(it) + all(it.childFragmentManager) }
        val tip = all(host.supportFragmentManager).filterIsInstance<TipDialogFragment>().single()
        tip.requireDialog().findViewById<TextView>(R.id.id_ok).performClick()
    }

    @Test
    fun drawnInitialsAreSavedThenShownInThePickerAndTheirImageHandedOn() {
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup()
        val picker = showPicker(host)
        assertEquals(View.VISIBLE, picker.find(R.id.first_sign_hint).visibility)

        picker.find(R.id.first_sign_hint).performClick()
        val started = shadowOf(host.get()).nextStartedActivityForResult
        assertEquals(KtSignEditActivity.AddSignType.ADD_FIRST_SIGN.ordinal, started.requestCode)
        val editor = Robolectric.buildActivity(KtSignEditActivity::class.java, started.intent).setup().get()
        draw(editor.findViewById(R.id.id_edit_sign_signatureEditView))
        editor.findViewById<View>(R.id.id_edit_sign_done).performClick()
        waitFor("the saved initials") { editor.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(editor).resultCode)
        val saved = serverList(false).single()
        assertEquals("initial", saved.category)
        // The stored picture keeps the pad's transparent background around dark strokes.
        val savedBytes = Base64.decode(saved.raw, Base64.DEFAULT)
        val stored = BitmapFactory.decodeByteArray(savedBytes, 0, savedBytes.size)
        val pixels = IntArray(stored.width * stored.height).also { stored.getPixels(it, 0, stored.width, 0, 0, stored.width, stored.height) }
        assertTrue(pixels.count { Color.alpha(it) == 0 } > pixels.size / 2)
        assertTrue(pixels.any { Color.alpha(it) > 200 && Color.red(it) < 60 })

        // Back in the host, the picker reloads and shows the initials in the first place.
        host.pause().resume()
        waitFor("the initials in the picker") { picker.find(R.id.first_sign_image).visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, picker.find(R.id.second_sign_hint).visibility)
        picker.find(R.id.first_sign_image).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val (id, path) = picked.single()
        assertEquals("${saved.id}", id)
        assertArrayEquals(savedBytes, File(path).readBytes())
        assertTrue(picker.isRemoving || picker.dialog == null)
    }

    @Test
    fun aDeletedSignatureLeavesTheServerAndThePicker() {
        add("initial"); add("signature")
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup()
        val picker = showPicker(host)
        waitFor("both signatures") { picker.find(R.id.second_sign_image).visibility == View.VISIBLE }

        picker.find(R.id.second_sign_delete_button).performClick()
        confirmTip(host.get())
        waitFor("the deletion") { picker.find(R.id.second_sign_hint).visibility == View.VISIBLE }
        assertEquals(listOf("initial"), serverList(false).map { it.category })
        assertEquals(View.VISIBLE, picker.find(R.id.first_sign_image).visibility)
    }

    @Test
    fun aStampIsDeletedFromThePickerAndAnotherPickedAsAnImageFile() {
        add("stamp"); add("stamp")
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup()
        val picker = showPicker(host)
        picker.find(R.id.view_pager).let { (it as ViewPager).currentItem = 1 }
        val stamps = picker.find(R.id.fragment_second_sign_list_recycler_view) as RecyclerView
        waitFor("both stamps") { stamps.adapter?.itemCount == 2 && stamps.childCount == 2 }

        stamps.getChildAt(0).findViewById<View>(R.id.readerSignList_source_select).performClick()
        confirmTip(host.get())
        waitFor("the deletion") { stamps.adapter?.itemCount == 1 }
        val left = serverList(true).single()

        shadowOf(Looper.getMainLooper()).idle()
        stamps.getChildAt(0).findViewById<View>(R.id.readerSignList_source_icon).performClick()
        waitFor("the picked stamp") { picked.isNotEmpty() }
        val (id, path) = picked.single()
        assertEquals("${left.id}", id)
        assertTrue(File(path).length() > 0)
    }

    @Test
    fun theGuestEditorRefusesAnEmptyPadThenUploadsADrawingOrAPhotoAndAnswersItsIdAndFile() {
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        KtSignEditActivity.launch(host, KtSignEditActivity.EditType.GUEST, 10009)
        val started = shadowOf(host).nextStartedActivityForResult
        assertEquals(10009, started.requestCode)
        val editing = Robolectric.buildActivity(KtSignEditActivity::class.java, started.intent).setup()
        val editor = editing.get()
        assertEquals(View.VISIBLE, editor.findViewById<View>(R.id.id_edit_sign_camera).visibility)

        editor.findViewById<View>(R.id.id_edit_sign_done).performClick()
        assertEquals(editor.getString(R.string.open_sign_align_message), ShadowToast.getTextOfLatestToast())
        assertEquals(false, editor.isFinishing)

        draw(editor.findViewById(R.id.id_edit_sign_signatureEditView))
        editor.findViewById<View>(R.id.id_edit_sign_done).performClick()
        waitFor("the uploaded signature") { editor.isFinishing }
        val result = shadowOf(editor).resultIntent
        assertTrue(result.getLongExtra("signature_id", 0) > 0)
        assertTrue(File(result.getStringExtra("signPath")!!).length() > 0)
        assertEquals(emptyList<Any>(), serverList(false))

        // A photo that the image editor hands back (by its event) is uploaded the same way.
        editing.destroy()
        val photo = File(editor.cacheDir, "photo.png").apply { writeBytes(Base64.decode(png, Base64.DEFAULT)) }
        val second = Robolectric.buildActivity(KtSignEditActivity::class.java, started.intent).setup().get()
        EventBusUtils.instance.postEvent("guest_sign_image_task", photo)
        waitFor("the uploaded photo") { second.isFinishing }
        assertTrue(shadowOf(second).resultIntent.getLongExtra("signature_id", 0) > result.getLongExtra("signature_id", 0))
        assertEquals(photo.path, shadowOf(second).resultIntent.getStringExtra("signPath"))
    }
}
