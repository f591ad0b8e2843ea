/*
 * Runs as a JUnit test, started from main, which passes its command-line arguments through a
 * system property that run reads back. run sets up a Robolectric activity and a Flutter engine,
 * registers the host APIs on the engine, then acts as the Dart side. It sends Pigeon messages
 * through the local send helper, which pumps the main looper until the reply callback fires. The
 * sections run in order: the licence step comes before any PDF work, and the reader view is
 * created before its page API is called.
 */
package com.briribex.android.signhere.run

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.view.ViewGroup
import android.widget.TextView
import com.briribex.android.signhere.flutter.FlutterHostRegistrant
import com.briribex.android.signhere.flutter.pigeon.FieldSettingOptions_Pigeon
import com.briribex.android.signhere.flutter.pigeon.FieldSetting_Pigeon
import com.briribex.android.signhere.flutter.pigeon.HostFlutterImageAPI
import com.briribex.android.signhere.flutter.pigeon.HostFlutterPageAPI
import com.briribex.android.signhere.flutter.pigeon.HostSecuredPDFAPI
import com.briribex.android.signhere.flutter.pigeon.HostZendeskAPI
import com.briribex.android.signhere.flutter.pigeon.MemberInfoForZendesk
import com.briribex.android.signhere.flutter.pigeon.ReviewCheckState
import com.briribex.android.signhere.flutter.pigeon.WidgetInfo
import com.briribex.android.signhere.flutter.screen.reader.FlutterReaderView
import com.briribex.android.signhere.sdkwrapper.PdfBasicInfoHelperTest
import com.briribex.android.signhere.sdkwrapper.WidgetHelper
import com.briribex.kmpdfkit.annotation.form.KMPDFTextWidget
import com.briribex.kmpdfkit.annotation.form.KMPDFWidget
import com.briribex.kmpdfkit.document.KMPDFDocument
import com.briribex.kmpdfkit.document.KMPDFLicenceTest
import com.google.mlkit.common.internal.MlKitInitProvider
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.MessageCodec
import io.flutter.plugin.common.StandardMessageCodec
import java.io.File
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/**
 * The host of the Flutter pages, with Robolectric as Android: makes the engine stand-in
 * (stubs/io/flutter), joins it through FlutterHostRegistrant as a Flutter screen would, then plays
 * the Dart side on the engine's messenger and prints each host API's answer: the reader page, the
 * image API, the secured-PDF API and the help API.
 * Arguments: [field text] [password] [wrong password] [image file]. Start it with
 * bash build/run-flutter.sh (see README).
 */
@RunWith(RobolectricTestRunner::class)
class FlutterHostExample {

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            // Arguments are joined with newlines because JUnitCore runs the test class without any
            // arguments; run splits them back on the same character.
            System.setProperty("flutter.example.args", args.joinToString("\n"))
            val result = JUnitCore.runClasses(FlutterHostExample::class.java)
            result.failures.forEach { System.err.println(it.trace) }
            // The exit code is 0 only when every test passed, else 1.
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }

    @Test
    fun run() {
        // With no arguments, the property is "" and split gives [""]; arg then falls back to each
        // default. For example, arguments ["", "pw"] give arg(0) = "Ada Lovelace" and arg(1) =
        // "pw".
        val args = System.getProperty("flutter.example.args", "").split("\n")
        fun arg(i: Int, default: String) = args.getOrNull(i)?.takeIf { it.isNotEmpty() } ?: default
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Android starts the manifest's content providers with the process, Robolectric does not: ML Kit's sets up its context
        Robolectric.setupContentProvider(MlKitInitProvider::class.java)
        val engine = FlutterEngine(activity)
        FlutterHostRegistrant.registerWith(activity, engine)

        /** One call of the Dart side: prints the reply (a one-item list, or an error's three) and returns its value. */
        fun send(api: String, method: String, codec: MessageCodec<Any?>, vararg values: Any?): Any? {
            // Stays null until the channel's reply callback runs, which happens only while the
            // main looper is idled below.
            var reply: List<*>? = null
            BasicMessageChannel(engine.dartExecutor.binaryMessenger, "dev.flutter.pigeon.$api.$method", codec)
                .send(values.toList()) { reply = it as List<*> }
            // Waits at most 250 × 20 ms, about 5 s. If no reply comes, the line prints "null" and
            // send returns null without failing.
            for (i in 0 until 250) { if (reply != null) break; ShadowLooper.idleMainLooper(); Thread.sleep(20) }
            println("$api.$method -> ${reply.toString().let { if (it.length > 150) it.take(150) + " ..." else it }}")
            // A success reply is a one-item list, so its value is returned; an error's three-item
            // list gives null.
            return reply?.singleOrNull()
        }

        println("== licence: the PDF parts begin behind the engine's licence check, passed here by the tests' own step")
        KMPDFLicenceTest.passLicenceCheck()

        println("== reader page: the pdf_reader_view platform view on a PDF")
        val pdf = KMPDFLicenceTest.writePdf(activity.cacheDir)
        val creation = mapOf("filePath" to pdf.path, "previewMode" to 1, "taskType" to 0) // SIGN, NORMAL
        // The creation arguments are encoded with the standard codec, as the Dart side sends them,
        // under view id 1.
        val view = engine.platformViewsController.createView(activity, 1, "pdf_reader_view", StandardMessageCodec.INSTANCE.encodeMessage(creation))
        activity.setContentView(view.view)
        fun page(method: String, vararg values: Any?) = send("HostFlutterPageAPI", method, HostFlutterPageAPI.codec, *values)
        page("initData", emptyList<Any>(), emptyList<Any>())
        // Polls, with the same 5 s bound as send, until page 0's view has its annotations, so
        // addText runs on a loaded page. It goes on silently if they never appear.
        for (i in 0 until 250) { if (WidgetHelper.getKMPDFPageView(0)?.annotations != null) break; ShadowLooper.idleMainLooper(); Thread.sleep(20) }
        val setting = FieldSetting_Pigeon("textfield", "Name1", value = arg(0, "Ada Lovelace"), options = FieldSettingOptions_Pigeon(force = true))
        page("addText", WidgetInfo("signer-1", "ada@example.com", null, setting, false, false, true, ReviewCheckState.NONE))
        (page("getWidgetInfos") as List<*>).map { it as WidgetInfo }.forEach {
            println("  widget ${it.infoId}: ${it.fieldSetting.type} ${it.fieldSetting.objectId} = \"${it.fieldSetting.value}\" on page ${it.fieldSetting.page} at ${it.fieldSetting.coord}")
        }
        page("flattenPDF")
        // This cast assumes the platform view created above is a FlutterReaderView. The path is
        // read after flattenPDF so the saved file can be reopened.
        val saved = (view as FlutterReaderView).readerView.kmpdfDocument.absolutePath
        // A separate document instance reads the file back from disk, showing what was written
        // rather than the reader's in-memory state.
        val again = KMPDFDocument(activity)
        println("  read back $saved: open ${again.open(saved)}, ${again.pageCount} pages")
        again.pageAtIndex(0).annotations.forEach { println("  saved widget ${(it as KMPDFWidget).fieldName}: \"${(it as? KMPDFTextWidget)?.text}\" at ${it.rect}") }
        again.close()

        println("== image API")
        // Uses argument 3 if given. Otherwise it writes a 60 × 40 white PNG with a dark bar at x
        // 10–49, y 15–24, so 400 of its 2400 pixels are ink.
        val image = args.getOrNull(3)?.takeIf { it.isNotEmpty() } ?: File(activity.cacheDir, "ink.png").apply {
            val ink = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).apply {
                eraseColor(Color.WHITE)
                for (x in 10 until 50) for (y in 15 until 25) setPixel(x, y, Color.rgb(20, 30, 120))
            }
            outputStream().use { ink.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }.path
        println("  image $image")
        send("HostFlutterImageAPI", "edgeDetectionOfImage", HostFlutterImageAPI.codec, image)
        // Null if the reply was an error or not a string; the pixel count below is then skipped.
        val removed = send("HostFlutterImageAPI", "removeBackgroundOfImage", HostFlutterImageAPI.codec, image) as? String
        removed?.let { BitmapFactory.decodeFile(it) }?.run {
            // Reads every pixel, so the two counts add up to width × height.
            val pixels = IntArray(width * height).also { getPixels(it, 0, width, 0, 0, width, height) }
            println("  $width x $height: ${pixels.count { it == Color.TRANSPARENT }} pixels made transparent, ${pixels.count { it != Color.TRANSPARENT }} kept")
        }

        println("== secured-PDF API")
        val password = arg(1, "secret")
        // The steps below run in order: check, wrong password, right password, check again. This
        // shows the lock state before and after unlocking.
        val locked = PdfBasicInfoHelperTest.lockedPdf(activity.cacheDir, password).path
        println("  $locked locked with \"$password\"")
        fun secured(method: String, vararg values: Any?) = send("HostSecuredPDFAPI", method, HostSecuredPDFAPI.codec, *values)
        secured("checkIfPdfLocked", locked)
        secured("unlockPdfWith", arg(2, "guess"), locked)
        secured("unlockPdfWith", password, locked)
        secured("checkIfPdfLocked", locked)

        println("== help API")
        val member = MemberInfoForZendesk("Ann", "ann@example.org", false, false, false, false)
        for (method in listOf("showQuestions", "showReport")) {
            send("HostZendeskAPI", method, HostZendeskAPI.codec, member)
            // Each help call is expected to start one activity. The component's !! and the
            // TextView cast below throw if the started screen differs.
            val started = shadowOf(activity).nextStartedActivity
            // Builds the started activity from its own intent, so the screen sees the extras the
            // help API put in it.
            val screen = Robolectric.buildActivity(Class.forName(started.component!!.className).asSubclass(Activity::class.java), started).setup().get()
            val text = (screen.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as TextView).text
            println("  opened ${screen.javaClass.simpleName}: \"${text.toString().replace("\n", " / ")}\"")
        }
    }
}
