/*
 * Robolectric tests of the stamp list screen, run against the backend of the SignedUpOnServer
 * rule. The first test seeds two stamps through ApiService, taps the first row's delete button
 * with real touch events, confirms the dialog, and checks that the server and the adapter agree on
 * the one stamp left. The other two share editorAskingAboutTheBackground, which drives the gallery
 * button through the picker, the cropper and ImageEditActivity until the background question is
 * showing. Each of them then answers it, waits for the editor to finish, and reads the stored
 * stamp with storedStamp and at. The pixel checks use the photo's 400 x 200 layout: blue at (100,
 * 100), red at (300, 100) and white at (225, 25).
 */
package com.briribex.android.signhere.screen.member

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.graphics.Color
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.briribex.android.signhere.screen.main.camera.ImageEditActivity
import com.briribex.android.signhere.widget.commondialog.WarnDialogFragment
import com.theartofdev.edmodo.cropper.CropImageActivity
import org.wysaid.view.ImageGLSurfaceView
import java.io.File
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.briribex.android.signhere.R
import com.briribex.android.signhere.SignedUpOnServer
import com.briribex.android.signhere.run.PickedFiles
import com.briribex.android.signhere.net.https.ApiClient
import com.briribex.android.signhere.net.https.ApiService
import com.briribex.android.signhere.net.requestbody.ReqStampOrSignatureBody
import com.briribex.android.signhere.screen.member.adapter.StampListRecyclerViewAdapter
import com.briribex.android.signhere.waitFor
import com.briribex.android.signhere.writeTwoColourPicture
import java.time.Duration
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The stamp library against the server stand-in: Ann's stamps are listed, and one she deletes leaves the backend.server. */
@RunWith(RobolectricTestRunner::class)
class StampListTest {
    /**
     * Kotlin puts the annotation on the property's getter, because JUnit only picks up rules from
     * public fields or methods; JUnit then wraps every test of this class in the rule.
     */
    @get:Rule
    val backend = SignedUpOnServer()

    /**
     * Posts one PNG, base64 in raw, with category "stamp". blockingFirst waits for the server's
     * answer, so the stamp exists before any screen asks for the list.
     */
    private fun addStamp() = ApiService.addStampOrSignature(ReqStampOrSignatureBody().apply {
        file_type = "png"; raw = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAAAAAA6fptVAAAACklEQVR4nGNgAAAAAgABSK+kcQAAAABJRU5ErkJggg=="; category = "stamp"
    }, true).blockingFirst()

    /**
     * Reads the server directly, so the assertions check the server's state and not the screen's.
     * Each id is rendered as a string through a template.
     */
    private fun serverStamps() = ApiService.getService().signatures(true, false, null).blockingFirst().map { "${it.id}" }

    @Test
    fun theStampsAreListedAndADeletedOneLeavesTheServerAndTheList() {
        // Both stamps are added before the activity is built, so its first load already sees them.
        addStamp(); addStamp()
        val activity = Robolectric.buildActivity(StampListActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.recycler_view)
        val adapter = list.adapter as StampListRecyclerViewAdapter
        // Waiting for childCount as well as itemCount means both rows are laid out. Without that,
        // findViewHolderForAdapterPosition(0) could return null and the button would have no
        // position on screen.
        waitFor("Ann's stamps") { adapter.itemCount == 2 && list.childCount == 2 }
        // The ids are compared as sets, so the list may show the stamps in any order.
        assertEquals(serverStamps().toSet(), (0 until 2).map { adapter.getStamp(it).id }.toSet())

        // A tap on the first stamp's delete button, then OK in the confirmation.
        val deleted = adapter.getStamp(0).id
        // The cast throws if row 0's holder is not a StampListHolderView.
        val button = (list.findViewHolderForAdapterPosition(0) as StampListRecyclerViewAdapter.StampListHolderView).button
        // getLocationOnScreen fills at with the button's left and top. For example, a button at
        // (900, 300) that is 100 wide and 60 high gives x = 950f and y = 330f, its centre.
        val at = IntArray(2).also { button.getLocationOnScreen(it) }
        val x = at[0] + button.width / 2f
        val y = at[1] + button.height / 2f
        val down = SystemClock.uptimeMillis()
        // The events go to the decor view, so they pass through normal hit testing. Unlike
        // performClick, the tap reaches the button only if nothing laid over it takes the touch.
        activity.window.decorView.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0))
        // The UP uses the same downTime, 50 ms later and at the same point, so the view treats the
        // pair as one click.
        activity.window.decorView.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0))
        // Runs the click handler and the commit of the confirmation dialog fragment, both posted
        // to the main looper.
        shadowOf(Looper.getMainLooper()).idle()
        // single() fails if no dialog fragment is shown, or more than one.
        val tip = activity.supportFragmentManager.fragments.filterIsInstance<DialogFragment>().single()
        tip.dialog!!.findViewById<TextView>(R.id.id_ok).performClick()
        // The adapter drops to one item only after the delete has been handled, so the wait also
        // covers the server call.
        waitFor("the deletion") { adapter.itemCount == 1 }
        // Exact list equality: the server must hold only the stamp that the adapter still shows.
        assertEquals(serverStamps(), listOf(adapter.getStamp(0).id))
        assertEquals(false, serverStamps().contains(deleted))
    }

    /** Picks the 400 x 200 photo (blue left half, a red square on the white right half) in the stamp list, crops it, and taps the editor's Next. */
    private fun editorAskingAboutTheBackground(): ImageEditActivity {
        val activity = Robolectric.buildActivity(StampListActivity::class.java).setup().get()
        // The gallery button starts the picker. Its intent is the first one that
        // nextStartedActivity pops below.
        activity.findViewById<View>(R.id.gallery_button).performClick()
        // the system's photo picker answers with a photo, then the cropper crops it
        val photo = File(activity.cacheDir, "stamp.png").also { writeTwoColourPicture(it) }
        PickedFiles.install() // the system's picker answers with the photo as content
        // Popping the picker's intent here means the next nextStartedActivity call returns the
        // cropper's intent. receiveResult hands the photo's URI to the list activity's
        // onActivityResult.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivity, Activity.RESULT_OK, Intent().setData(PickedFiles.uriOf(photo)))
        val crop = shadowOf(activity).nextStartedActivity
        // The cropper is built from the very intent the list activity started, so it gets the
        // image and options that activity passed.
        val cropper = Robolectric.buildActivity(CropImageActivity::class.java, crop).setup().get()
        // The Crop button is found by its visible text; single() requires exactly one view with
        // that text.
        val cropButton = ArrayList<View>().also { cropper.window.decorView.findViewsWithText(it, "Crop", View.FIND_VIEWS_WITH_TEXT) }.single()
        cropButton.performClick()
        // Hands the cropper's own result code and intent back to the list activity, as a real
        // return from the cropper would. The list activity then starts the editor.
        shadowOf(activity).receiveResult(crop, shadowOf(cropper).resultCode, shadowOf(cropper).resultIntent)

        // the editor shows the picture with the chosen filter; Next asks about its background
        val editor = Robolectric.buildActivity(ImageEditActivity::class.java, shadowOf(activity).nextStartedActivity).setup().visible().get()
        val picture = editor.findViewById<ImageGLSurfaceView>(R.id.id_image_edit_igs)
        // The loop is needed because the GL view gets its drawable and filter after setup returns.
        waitFor("the picture") { picture.drawable != null && picture.filterConfig != null }
        // This first tap on the action is Next. Idling lets the background question's dialog
        // fragment attach before the editor is returned.
        editor.findViewById<View>(R.id.image_edit_action).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return editor
    }

    /** The one stamp on the server, decoded; [at] reads it at a point of the 400 x 200 photo. */
    private fun storedStamp(): Bitmap {
        // Asks the server, not the app, for the signatures list.
        val stamps = ApiService.getService().signatures(true, false, null).blockingFirst()
        // The assertion makes sure the one stamp the test saved is the one decoded, with no
        // earlier stamp mixed in.
        assertEquals(1, stamps.size)
        // The MIME decoder accepts base64 broken into lines as well as plain base64.
        val raw = Base64.getMimeDecoder().decode(stamps.single().raw)
        return BitmapFactory.decodeByteArray(raw, 0, raw.size)
    }

    /**
     * Maps a point of the 400 x 200 photo onto the decoded bitmap, whatever its size, using
     * integer division. For example, in a 200 x 100 stamp, at(300, 100) reads getPixel(150, 50).
     */
    private fun Bitmap.at(x: Int, y: Int) = getPixel(x * width / 400, y * height / 200)

    /**
     * Clicks one button of the single WarnDialogFragment. The cast requires that fragment's dialog
     * to be an AlertDialog.
     */
    private fun ImageEditActivity.answer(button: Int) =
        (supportFragmentManager.fragments.filterIsInstance<WarnDialogFragment>().single().dialog as AlertDialog).getButton(button).performClick()

    @Test
    fun aStampMadeFromAPickedPhotoIsCroppedAndSaved() {
        val editor = editorAskingAboutTheBackground()
        editor.answer(AlertDialog.BUTTON_NEGATIVE) // save anyway
        // The editor finishes only after saving, so once it is finishing the stamp should be on
        // the server.
        waitFor("the saved stamp") { editor.isFinishing }
        // the stored stamp is the whole picture, scaled
        val stored = storedStamp()
        // The thresholds allow for colour drift from scaling and compression. Blue above 200 with
        // red below 60 means the left half stayed blue.
        assertTrue(Color.blue(stored.at(100, 100)) > 200 && Color.red(stored.at(100, 100)) < 60)
        assertTrue(Color.red(stored.at(300, 100)) > 200 && Color.blue(stored.at(300, 100)) < 60)
        // At (225, 25), red and blue both above 200 mean white, so the white ground was kept.
        assertTrue(Color.red(stored.at(225, 25)) > 200 && Color.blue(stored.at(225, 25)) > 200)
    }

    @Test
    fun aStampWithItsBackgroundRemovedKeepsItsColoursOnAClearGround() {
        val editor = editorAskingAboutTheBackground()
        // Removing the background keeps the editor open and shows the cut picture in a separate
        // ImageView.
        editor.answer(AlertDialog.BUTTON_POSITIVE) // remove the background
        val cut = editor.findViewById<ImageView>(R.id.id_image_edit_remove_bg)
        // Each `as?` and `?.` step yields null until a live BitmapDrawable is in place, hence the
        // `== true`. The wait ends once the formerly white point is fully transparent.
        waitFor("the picture without its background") {
            ((cut.drawable as? BitmapDrawable)?.bitmap)?.let { !it.isRecycled && Color.alpha(it.at(225, 25)) == 0 } == true
        }
        // The same action button, tapped a second time, now saves.
        editor.findViewById<View>(R.id.image_edit_action).performClick() // Save
        waitFor("the saved stamp") { editor.isFinishing }
        val stored = storedStamp()
        // Alpha 0 at the white point shows that the transparency survived the upload and decoding.
        assertEquals(0, Color.alpha(stored.at(225, 25)))
        // Alpha 255 shows that the coloured parts were kept opaque as well as keeping their
        // colour.
        assertTrue(Color.alpha(stored.at(100, 100)) == 255 && Color.blue(stored.at(100, 100)) > 200 && Color.red(stored.at(100, 100)) < 60)
        assertTrue(Color.alpha(stored.at(300, 100)) == 255 && Color.red(stored.at(300, 100)) > 200 && Color.blue(stored.at(300, 100)) < 60)
    }
}
