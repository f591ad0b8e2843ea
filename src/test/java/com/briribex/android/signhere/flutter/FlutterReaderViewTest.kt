package com.briribex.android.signhere.flutter

import android.app.Activity
import com.briribex.android.signhere.flutter.factory.ViewFactoryCenter
import com.briribex.android.signhere.flutter.pigeon.FieldSettingOptions_Pigeon
import com.briribex.android.signhere.flutter.pigeon.FieldSetting_Pigeon
import com.briribex.android.signhere.flutter.pigeon.HostFlutterPageAPI
import com.briribex.android.signhere.flutter.pigeon.ReviewCheckState
import com.briribex.android.signhere.flutter.pigeon.WidgetInfo
import com.briribex.android.signhere.sdkwrapper.WidgetHelper
import com.briribex.kmpdfkit.document.KMPDFLicenceTest
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.StandardMessageCodec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/** The Dart side of the reader page: it creates the `pdf_reader_view` and talks to it over the messenger. */
@RunWith(RobolectricTestRunner::class)
class FlutterReaderViewTest {

    @Test
    fun addsATextFieldAndReadsTheWidgetInfosBack() {
        KMPDFLicenceTest.passLicenceCheck()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val pdf = KMPDFLicenceTest.writePdf(activity.cacheDir)
        val engine = FlutterEngine(activity)
        ViewFactoryCenter(engine).init()
        val args = mapOf("filePath" to pdf.path, "previewMode" to 1, "taskType" to 0) // SIGN, NORMAL
        val view = engine.platformViewsController.createView(
            activity, 1, "pdf_reader_view", StandardMessageCodec.INSTANCE.encodeMessage(args)
        )
        activity.setContentView(view.view)

        fun call(method: String, vararg args: Any?): Any? {
            var reply: List<*>? = null
            BasicMessageChannel(engine.dartExecutor.binaryMessenger, "dev.flutter.pigeon.HostFlutterPageAPI.$method", HostFlutterPageAPI.codec)
                .send(args.toList()) { reply = it as List<*> }
            assertEquals("$method: $reply", 1, reply!!.size)
            return reply!![0]
        }
        call("initData", emptyList<Any>(), emptyList<Any>())
        awaitPageView()

        val setting = FieldSetting_Pigeon("textfield", "Name1", value = "Ada", options = FieldSettingOptions_Pigeon(force = true))
        call("addText", WidgetInfo("signer-1", "ada@example.com", null, setting, false, false, true, ReviewCheckState.NONE))

        val infos = call("getWidgetInfos") as List<*>
        val info = infos.single() as WidgetInfo
        assertEquals("signer-1", info.infoId)
        assertEquals("textfield", info.fieldSetting.type)
        assertEquals("Ada", info.fieldSetting.value)
        assertEquals(0L, info.fieldSetting.page)
        assertNotNull(info.fieldSetting.coord)
    }

    private fun awaitPageView() {
        repeat(200) {
            ShadowLooper.idleMainLooper()
            if (WidgetHelper.getKMPDFPageView(0)?.annotations != null) return
            Thread.sleep(20)
        }
    }
}
