/*
 * Drives the native host APIs that the Flutter pages call. It registers them on a real
 * FlutterEngine through FlutterHostRegistrant, then sends messages over the engine's binary
 * messenger on the channel names Pigeon generates, dev.flutter.pigeon.<API>.<method>. A successful
 * reply is a list whose single item is the method's result, which call() unwraps. The tests cover
 * the PDF reader platform view with its page API, background removal from an image, unlocking a
 * password-protected PDF and opening the help centre.
 */
package com.briribex.android.signhere.flutter

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import com.briribex.android.signhere.flutter.pigeon.FieldSettingOptions_Pigeon
import com.briribex.android.signhere.flutter.pigeon.FieldSetting_Pigeon
import com.briribex.android.signhere.flutter.pigeon.HostFlutterImageAPI
import com.briribex.android.signhere.flutter.pigeon.HostFlutterPageAPI
import com.briribex.android.signhere.flutter.pigeon.HostSecuredPDFAPI
import com.briribex.android.signhere.flutter.pigeon.HostZendeskAPI
import com.briribex.android.signhere.flutter.pigeon.MemberInfoForZendesk
import com.briribex.android.signhere.flutter.pigeon.ReviewCheckState
import com.briribex.android.signhere.flutter.pigeon.UnlockPdfResult
import com.briribex.android.signhere.flutter.pigeon.WidgetInfo
import com.briribex.android.signhere.sdkwrapper.PdfBasicInfoHelperTest
import com.briribex.android.signhere.sdkwrapper.WidgetHelper
import com.briribex.kmpdfkit.document.KMPDFLicenceTest
import com.google.mlkit.common.internal.MlKitInitProvider
import com.google.mlkit.common.sdkinternal.MlKitContext
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.MessageCodec
import io.flutter.plugin.common.StandardMessageCodec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import zendesk.HelpDeskScreen
import zendesk.support.guide.HelpCenterActivity
import java.io.File

/** The Dart side of the Flutter pages: the host joins its engine through [FlutterHostRegistrant], the test calls over the messenger. */
@RunWith(RobolectricTestRunner::class)
class FlutterHostRegistrantTest {

    /**
     * JUnit makes a new instance for each test, so each test gets its own activity and engine with
     * fresh registrations.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val engine = FlutterEngine(activity).also { FlutterHostRegistrant.registerWith(activity, it) }

    /** Sends a host API call as the Dart side does and returns the reply's value (a reply of one item). */
    private fun call(api: String, method: String, codec: MessageCodec<Any?>, vararg args: Any?): Any? {
        var reply: List<*>? = null
        // Using the API's own generated codec encodes the arguments as the Dart side would, so
        // custom types such as WidgetInfo and MemberInfoForZendesk survive the trip.
        BasicMessageChannel(engine.dartExecutor.binaryMessenger, "dev.flutter.pigeon.$api.$method", codec)
            .send(args.toList()) { reply = it as List<*> }
        // The reply is read straight after send, so the test relies on each handler replying
        // before send returns. A reply that is not a single item fails here, and the assertion
        // message prints it.
        assertEquals("$method: $reply", 1, reply!!.size)
        return reply!![0]
    }

    @Test
    fun readerPageAddsATextFieldAndReadsTheWidgetInfosBack() {
        KMPDFLicenceTest.passLicenceCheck()
        val pdf = KMPDFLicenceTest.writePdf(activity.cacheDir)
        val args = mapOf("filePath" to pdf.path, "previewMode" to 1, "taskType" to 0) // SIGN, NORMAL
        // Builds the reader through the engine's platform view registry under view id 1 and type
        // pdf_reader_view, with creation arguments encoded by the standard codec as Dart would
        // send them.
        val view = engine.platformViewsController.createView(
            activity, 1, "pdf_reader_view", StandardMessageCodec.INSTANCE.encodeMessage(args)
        )
        activity.setContentView(view.view)
        fun page(method: String, vararg args: Any?) = call("HostFlutterPageAPI", method, HostFlutterPageAPI.codec, *args)

        // The loop idles the main looper up to 200 times, 20 ms apart (about 4 s), until page 0's
        // view has its annotations, so the field is added only to a loaded page.
        page("initData", emptyList<Any>(), emptyList<Any>())
        repeat(200) {
            ShadowLooper.idleMainLooper()
            if (WidgetHelper.getKMPDFPageView(0)?.annotations != null) return@repeat
            Thread.sleep(20)
        }
        val setting = FieldSetting_Pigeon("textfield", "Name1", value = "Ada", options = FieldSettingOptions_Pigeon(force = true))
        // The added field must read back as the only widget. Its id, type and value are kept, and
        // the host fills in page 0 and a non-null coordinate.
        page("addText", WidgetInfo("signer-1", "ada@example.com", null, setting, false, false, true, ReviewCheckState.NONE))

        val info = (page("getWidgetInfos") as List<*>).single() as WidgetInfo
        assertEquals("signer-1", info.infoId)
        assertEquals("textfield", info.fieldSetting.type)
        assertEquals("Ada", info.fieldSetting.value)
        assertEquals(0L, info.fieldSetting.page)
        assertNotNull(info.fieldSetting.coord)
    }

    @Test
    fun imageApiRemovesTheLightBackground() {
        // Android starts ML Kit's provider (the manifest's) with the process, Robolectric does not
        if (runCatching { MlKitContext.getInstance() }.isFailure) Robolectric.setupContentProvider(MlKitInitProvider::class.java)
        // a dark ink whose grey value (36.9) rounds above the threshold that Otsu's method gives here (36)
        val image = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply {
            // White everywhere except a 10 x 10 square of ink covering x and y from 10 to 19.
            eraseColor(Color.WHITE)
            for (x in 10 until 20) for (y in 10 until 20) setPixel(x, y, Color.rgb(20, 30, 120))
        }
        val file = File(activity.cacheDir, "ink.png").apply { outputStream().use { image.compress(Bitmap.CompressFormat.PNG, 100, it) } }

        // The API answers with the path of a new image. A pixel in the white area at (2, 2) must
        // become transparent, while a pixel inside the square keeps its exact colour.
        val out = BitmapFactory.decodeFile(call("HostFlutterImageAPI", "removeBackgroundOfImage", HostFlutterImageAPI.codec, file.path) as String)
        assertEquals(Color.TRANSPARENT, out.getPixel(2, 2))
        assertEquals(Color.rgb(20, 30, 120), out.getPixel(15, 15))
    }

    @Test
    fun securedPdfApiUnlocksOnlyWithTheRightPassword() {
        KMPDFLicenceTest.passLicenceCheck()
        val path = PdfBasicInfoHelperTest.lockedPdf(activity.cacheDir, "secret").path
        fun secured(method: String, vararg args: Any?) = call("HostSecuredPDFAPI", method, HostSecuredPDFAPI.codec, *args)

        // The file is locked before any unlock attempt. A wrong password reports isPasswordError;
        // the right one returns the same path, and the file at that path then reads as unlocked.
        assertEquals(true, secured("checkIfPdfLocked", path))
        assertEquals(UnlockPdfResult(isPasswordError = true), secured("unlockPdfWith", "wrong", path))
        assertEquals(UnlockPdfResult(filePath = path), secured("unlockPdfWith", "secret", path))
        assertEquals(false, secured("checkIfPdfLocked", path))
    }

    @Test
    fun helpApiOpensTheHelpCenterForTheMember() {
        // Only the name and email are checked afterwards, through the identity that HelpDeskScreen
        // records in the form "name <email>".
        val member = MemberInfoForZendesk("Ann", "ann@example.org", false, false, false, false)
        call("HostZendeskAPI", "showQuestions", HostZendeskAPI.codec, member)

        // nextStartedActivity gives the first intent the activity started, which must target the
        // help centre screen.
        assertEquals(HelpCenterActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertEquals("Ann <ann@example.org>", HelpDeskScreen.identity)
    }

}
