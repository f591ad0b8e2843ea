/*
 * Robolectric tests of adding a document from the home "+" menu. Every test passes the PDF licence
 * check in @Before. fromHome opens the menu dialog and taps one item. pickFromHome also answers
 * the implicit picker with a content URI from PickedFiles, and signingTask builds the
 * SigningTaskActivity that a given activity started. A picked PDF is opened through the dialog's
 * "Open as it is". A picked photo is cropped, edited and sent on to the reader. A camera shot
 * comes from CameraDevice and goes through CameraEditActivity.
 */
package com.briribex.android.signhere.screen.signingtask

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.briribex.android.signhere.R
import com.briribex.android.signhere.SignedUpOnServer
import com.briribex.android.signhere.run.CameraDevice
import com.briribex.android.signhere.run.PickedFiles
import com.briribex.android.signhere.screen.MainActivity
import com.briribex.android.signhere.screen.main.camera.CameraActivity
import com.briribex.android.signhere.screen.main.camera.CameraEditActivity
import com.briribex.android.signhere.screen.main.camera.ImageEditActivity
import com.briribex.android.signhere.screen.main.fragment.inbox.MainMenuDialogFragment
import com.briribex.android.signhere.screen.signingtask.activity.SigningTaskActivity
import com.briribex.android.signhere.screen.signingtask.adapter.SigningTaskDocAdapter
import com.briribex.android.signhere.screen.signreader.activity.SignReaderActivity
import com.briribex.android.signhere.waitFor
import com.briribex.kmpdfkit.document.KMPDFLicenceTest
import com.otaliastudios.cameraview.CameraView
import com.theartofdev.edmodo.cropper.CropImageActivity
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.wysaid.view.ImageGLSurfaceView

/** Home's "+" adds a document picked from files or photos, or shot with the camera; the PDF parts begin behind the licence check, as tries do. */
@RunWith(RobolectricTestRunner::class)
class AddDocumentTest {
    /**
     * Kotlin puts the annotation on the getter, because JUnit reads rules only from public fields
     * or methods; the rule wraps each test.
     */
    @get:Rule
    val backend = SignedUpOnServer()

    @Before
    fun licence() = KMPDFLicenceTest.passLicenceCheck()

    /** Home's "+" menu with its [item] tapped. */
    private fun fromHome(item: Int): MainActivity {
        // A fresh home screen for each call; the menu is a dialog fragment opened by the add
        // button.
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        home.findViewById<View>(R.id.id_bottom_add_document).performClick()
        // Idling commits the menu's dialog fragment, so it can be found below.
        shadowOf(Looper.getMainLooper()).idle()
        // single() fails unless exactly one MainMenuDialogFragment is attached.
        home.supportFragmentManager.fragments.filterIsInstance<MainMenuDialogFragment>().single().requireView().findViewById<View>(item).performClick()
        return home
    }

    /** Home's "+" menu, its [item] tapped, and the picker that it started answered with [file] as the system's would: served as content. */
    private fun pickFromHome(item: Int, file: File): MainActivity {
        // Installed before the home screen is built, so the URI from uriOf is served as content
        // when the app reads it.
        PickedFiles.install()
        val home = fromHome(item)
        val picker = shadowOf(home).nextStartedActivity
        // A null component means the menu started an implicit intent for a system picker, not one
        // of the app's activities.
        assertEquals(null, picker.component)
        // Hands the file's content URI to the home screen's onActivityResult, as a picker's
        // answer.
        shadowOf(home).receiveResult(picker, Activity.RESULT_OK, Intent().setData(PickedFiles.uriOf(file)))
        // Runs what the home screen posts in answer, such as the dialog that the PDF test clicks.
        shadowOf(Looper.getMainLooper()).idle()
        return home
    }

    private fun signingTask(from: Activity): SigningTaskActivity {
        // Pops the next intent that from started; it must name SigningTaskActivity.
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(SigningTaskActivity::class.java.name, intent.component?.className)
        return Robolectric.buildActivity(SigningTaskActivity::class.java, intent).setup().get()
    }

    @Test
    fun aPickedPdfOpensAsItIsWithItsPages() {
        // The wait below expects two page items, so the written PDF must have two pages.
        val home = pickFromHome(R.id.id_menu_browse, KMPDFLicenceTest.writePdf(RuntimeEnvironment.getApplication().cacheDir))
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick() // "Open as it is"
        shadowOf(Looper.getMainLooper()).idle()
        // The task screen is built from the home screen's intent after the "Open as it is" choice.
        val task = signingTask(home)
        // the screen builds its views once the document has opened
        waitFor("the pages") { task.findViewById<RecyclerView>(R.id.id_signing_doc_recycleView)?.adapter?.itemCount == 2 }
    }

    @Test
    fun aPickedPhotoIsCroppedAndBecomesAPdfForSigningMyself() {
        // a picture outside the app's folders, as a gallery holds it
        val photo = File(Files.createTempDirectory("Pictures").toFile(), "photo.png")
        // A blank 60 x 40 bitmap. PNG ignores the quality argument, so the file decodes back at 60
        // x 40.
        photo.outputStream().use { Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Photos from the photo item go straight to the task screen, with no dialog in between.
        val task = signingTask(pickFromHome(R.id.id_menu_photo, photo))
        // a tap on the photo crops it, and the editor saves it in the photo's place
        val list = task.findViewById<RecyclerView>(R.id.id_signing_doc_recycleView).apply { measure(0, 0); layout(0, 0, 1080, 2000) }
        // findViewById returns the first matching row in view order, so this taps the first
        // document item.
        list.findViewById<View>(R.id.id_signing_task_doc_item_content).performClick()
        val crop = shadowOf(task).nextStartedActivity
        val cropper = Robolectric.buildActivity(CropImageActivity::class.java, crop).setup().get()
        // The cropper's single button with the text Crop is clicked; single() fails if there are
        // none or several.
        ArrayList<View>().also { cropper.window.decorView.findViewsWithText(it, "Crop", View.FIND_VIEWS_WITH_TEXT) }.single().performClick()
        // The cropper's result goes back to the task screen, which then starts the image editor.
        shadowOf(task).receiveResult(crop, shadowOf(cropper).resultCode, shadowOf(cropper).resultIntent)
        val editor = Robolectric.buildActivity(ImageEditActivity::class.java, shadowOf(task).nextStartedActivity).setup().visible().get()
        val picture = editor.findViewById<ImageGLSurfaceView>(R.id.id_image_edit_igs)
        // The loop is needed because the GL view gets its drawable and filter after setup returns.
        waitFor("the cropped picture") { picture.drawable != null && picture.filterConfig != null }
        editor.findViewById<View>(R.id.image_edit_action).performClick()
        // Index 1, because index 0 of the adapter's items is the header row.
        val item = (list.adapter as SigningTaskDocAdapter).items[1] // after the header row
        // The item's path changes to a file whose name starts with "ImageEdit_" once the editor's
        // output replaces the photo.
        waitFor("the edited picture in the task") { File(item.filePath).name.startsWith("ImageEdit_") }
        val edited = BitmapFactory.decodeFile(item.filePath)
        // Compares the aspect ratio without division. For example, a 600 x 400 result gives 60 *
        // 400 = 24000 and 40 * 600 = 24000.
        assertEquals(60 * edited.height, 40 * edited.width) // the crop window took the whole 60 x 40 picture
        task.findViewById<View>(R.id.id_signing_signer_next_btn).performClick()
        // peekNextStartedActivity reads the intent without removing it, so polling does not
        // consume it.
        waitFor("the reader") { shadowOf(task).peekNextStartedActivity()?.component?.className == SignReaderActivity::class.java.name }
    }

    @Test
    fun aCameraShotGoesThroughTheEditorToSigning() {
        CameraDevice.install()
        // The permission is granted on the application shadow before CameraActivity is built, so
        // no request is needed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        val camera = Robolectric.buildActivity(CameraActivity::class.java, shadowOf(fromHome(R.id.id_menu_camera)).nextStartedActivity).setup().visible().get()
        // Shows the camera's surfaces through CameraDevice before the wait for the opened camera.
        CameraDevice.showSurfaces(camera.window.decorView)
        waitFor("the camera") { camera.findViewById<CameraView>(R.id.id_camera).isOpened }
        val shot = File(camera.cacheDir, "shot.jpg")
        shot.outputStream().use { Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // The shot written above is handed to CameraDevice before the shutter is tapped.
        CameraDevice.point(shot)
        camera.findViewById<View>(R.id.id_camera_done).performClick()
        // The photos counter reaching "1" shows the shot was taken and stored.
        waitFor("the shot") { camera.findViewById<TextView>(R.id.id_photos_count).text == "1" }
        // The single file in cacheDir/Camera must be the shot, 60 wide; listFiles()!! throws if
        // the folder is missing.
        assertEquals(60, BitmapFactory.decodeFile(File(camera.cacheDir, "Camera").listFiles()!!.single().path).width)
        // The photos button starts CameraEditActivity, checked by class name below.
        camera.findViewById<View>(R.id.id_camera_photos).performClick()
        val edit = shadowOf(camera).nextStartedActivity
        assertEquals(CameraEditActivity::class.java.name, edit.component?.className)
        val editor = Robolectric.buildActivity(CameraEditActivity::class.java, edit).setup().get()
        // The Done button is the single TextView in this toolbar whose text is the done string.
        val toolbar = editor.findViewById<ViewGroup>(R.id.camera_edit_toolbar)
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.single { it is TextView && it.text == editor.getString(R.string.done) }.performClick()
        // Only checks that the camera editor started the signing task.
        signingTask(editor)
    }
}
