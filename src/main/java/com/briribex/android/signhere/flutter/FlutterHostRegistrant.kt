package com.briribex.android.signhere.flutter

import android.content.Context
import com.briribex.android.signhere.flutter.api.ImageHostApi
import com.briribex.android.signhere.flutter.factory.ViewFactoryCenter
import com.briribex.android.signhere.flutter.pigeon.HostFlutterImageAPI
import com.briribex.android.signhere.flutter.pigeon.HostSecuredPDFAPI
import com.briribex.android.signhere.flutter.pigeon.HostZendeskAPI
import com.briribex.android.signhere.flutter.pigeon.host.SecuredPDFAPI
import com.briribex.android.signhere.flutter.pigeon.host.ZendeskAPI
import io.flutter.embedding.engine.FlutterEngine

/**
 * The start of the Flutter-hosted code: the host calls this with its engine (as a Flutter screen's
 * configureFlutterEngine does), and it registers the `pdf_reader_view` platform view and the host
 * APIs that the Dart side calls.
 */
object FlutterHostRegistrant {

    fun registerWith(context: Context, flutterEngine: FlutterEngine) {
        ViewFactoryCenter(flutterEngine).init()
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        HostFlutterImageAPI.setUp(messenger, ImageHostApi(context))
        HostSecuredPDFAPI.setUp(messenger, SecuredPDFAPI(context))
        HostZendeskAPI.setUp(messenger, ZendeskAPI(context))
    }
}
