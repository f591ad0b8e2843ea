/*
 * Sends one-way notifications from Kotlin to the Dart side over the Flutter binary messenger. Each
 * method uses its own channel, named with the "dev.flutter.pigeon.FLTPDFViewAPI." prefix followed
 * by the method name. It builds a BasicMessageChannel with the shared codec and sends either null,
 * when there is no argument, or a one-element list holding the argument. It runs the caller's
 * callback once the reply arrives. WidgetInfo and GroupWidgetInfo payloads are encoded by
 * FLTPDFViewAPICodec with custom type tags. Calls are asynchronous, and the class itself puts no
 * order on them.
 */
package com.briribex.android.signhere.flutter.pigeon

import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MessageCodec

/** Generated class from Pigeon that represents Flutter messages that can be called from Kotlin. */
class FLTPDFViewAPI(private val binaryMessenger: BinaryMessenger) {
	/**
	 * Sends null as the message, so the Dart handler gets no arguments.
	 */
	fun pdfViewDidLoaded(callback: () -> Unit) {
		val channelName = "dev.flutter.pigeon.FLTPDFViewAPI.pdfViewDidLoaded"
		// A new channel object is built on every call rather than kept in a field; only the name
		// string differs between methods.
		val channel = BasicMessageChannel<Any?>(binaryMessenger, channelName, codec)
		// The reply value is ignored, and the callback only signals that the round trip finished.
		channel.send(null) {
			callback()	
		}
	}
	fun openEdit(infoArg: WidgetInfo, callback: () -> Unit) {
		val channelName = "dev.flutter.pigeon.FLTPDFViewAPI.openEdit"
		val channel = BasicMessageChannel<Any?>(binaryMessenger, channelName, codec)
		// Arguments travel as a positional list, and the codec writes the WidgetInfo inside it
		// with tag byte 134.
		channel.send(listOf(infoArg)) {
			callback()	
		}
	}
	/**
	 * GroupWidgetInfo is the one argument type here that the codec writes with tag 132 instead of
	 * 134.
	 */
	fun openGroupEdit(infoArg: GroupWidgetInfo, callback: () -> Unit) {
		val channelName = "dev.flutter.pigeon.FLTPDFViewAPI.openGroupEdit"
		val channel = BasicMessageChannel<Any?>(binaryMessenger, channelName, codec)
		channel.send(listOf(infoArg)) {
			callback()	
		}
	}
	fun openProfile(infoArg: WidgetInfo, callback: () -> Unit) {
		val channelName = "dev.flutter.pigeon.FLTPDFViewAPI.openProfile"
		val channel = BasicMessageChannel<Any?>(binaryMessenger, channelName, codec)
		channel.send(listOf(infoArg)) {
			callback()	
		}
	}
	fun openSignatureEdit(infoArg: WidgetInfo, callback: () -> Unit) {
		val channelName = "dev.flutter.pigeon.FLTPDFViewAPI.openSignatureEdit"
		val channel = BasicMessageChannel<Any?>(binaryMessenger, channelName, codec)
		channel.send(listOf(infoArg)) {
			callback()	
		}
	}
	fun openDateEdit(infoArg: WidgetInfo, callback: () -> Unit) {
		val channelName = "dev.flutter.pigeon.FLTPDFViewAPI.openDateEdit"
		val channel = BasicMessageChannel<Any?>(binaryMessenger, channelName, codec)
		channel.send(listOf(infoArg)) {
			callback()	
		}
	}
	fun openFormEdit(infoArg: WidgetInfo, callback: () -> Unit) {
		val channelName = "dev.flutter.pigeon.FLTPDFViewAPI.openFormEdit"
		val channel = BasicMessageChannel<Any?>(binaryMessenger, channelName, codec)
		channel.send(listOf(infoArg)) {
			callback()	
		}
	}
	fun handleWidgetUpdate(infoArg: WidgetInfo, callback: () -> Unit) {
		val channelName = "dev.flutter.pigeon.FLTPDFViewAPI.handleWidgetUpdate"
		val channel = BasicMessageChannel<Any?>(binaryMessenger, channelName, codec)
		channel.send(listOf(infoArg)) {
			callback()	
		}
	}
	fun openReviewView(infoArg: WidgetInfo, callback: () -> Unit) {
		val channelName = "dev.flutter.pigeon.FLTPDFViewAPI.openReviewView"
		val channel = BasicMessageChannel<Any?>(binaryMessenger, channelName, codec)
		channel.send(listOf(infoArg)) {
			callback()	
		}
	}
	/**
	 * Show, hide and toggle requests carry no payload; the Dart side decides what each one does.
	 */
	fun showLoadingView(callback: () -> Unit) {
		val channelName = "dev.flutter.pigeon.FLTPDFViewAPI.showLoadingView"
		val channel = BasicMessageChannel<Any?>(binaryMessenger, channelName, codec)
		channel.send(null) {
			callback()	
		}
	}
	fun hideLoadingView(callback: () -> Unit) {
		val channelName = "dev.flutter.pigeon.FLTPDFViewAPI.hideLoadingView"
		val channel = BasicMessageChannel<Any?>(binaryMessenger, channelName, codec)
		channel.send(null) {
			callback()	
		}
	}
	fun showAppBarAndBottomNavigationBar(callback: () -> Unit) {
		val channelName = "dev.flutter.pigeon.FLTPDFViewAPI.showAppBarAndBottomNavigationBar"
		val channel = BasicMessageChannel<Any?>(binaryMessenger, channelName, codec)
		channel.send(null) {
			callback()	
		}
	}
	fun hideAppBarAndBottomNavigationBar(callback: () -> Unit) {
		val channelName = "dev.flutter.pigeon.FLTPDFViewAPI.hideAppBarAndBottomNavigationBar"
		val channel = BasicMessageChannel<Any?>(binaryMessenger, channelName, codec)
		channel.send(null) {
			callback()	
		}
	}
	fun toggleAppBarAndBottomNavigationBar(callback: () -> Unit) {
		val channelName = "dev.flutter.pigeon.FLTPDFViewAPI.toggleAppBarAndBottomNavigationBar"
		val channel = BasicMessageChannel<Any?>(binaryMessenger, channelName, codec)
		channel.send(null) {
			callback()	
		}
	}
	fun showReadOnlyCanceledMessage(callback: () -> Unit) {
		val channelName = "dev.flutter.pigeon.FLTPDFViewAPI.showReadOnlyCanceledMessage"
		val channel = BasicMessageChannel<Any?>(binaryMessenger, channelName, codec)
		channel.send(null) {
			callback()	
		}
	}
	/**
	 * The parameter name differs from the other methods, but the wire format is the same
	 * one-element list.
	 */
	fun selectAndUploadImage(widgetInfoArg: WidgetInfo, callback: () -> Unit) {
		val channelName = "dev.flutter.pigeon.FLTPDFViewAPI.selectAndUploadImage"
		val channel = BasicMessageChannel<Any?>(binaryMessenger, channelName, codec)
		channel.send(listOf(widgetInfoArg)) {
			callback()	
		}
	}
	fun openLinkEdit(widgetInfoArg: WidgetInfo, callback: () -> Unit) {
		val channelName = "dev.flutter.pigeon.FLTPDFViewAPI.openLinkEdit"
		val channel = BasicMessageChannel<Any?>(binaryMessenger, channelName, codec)
		channel.send(listOf(widgetInfoArg)) {
			callback()	
		}
	}
	/**
	 * The Long is written by the standard codec with no custom tag; for example, page 3 goes out
	 * as the list [3].
	 */
	fun pageChanged(pageArg: Long, callback: () -> Unit) {
		val channelName = "dev.flutter.pigeon.FLTPDFViewAPI.pageChanged"
		val channel = BasicMessageChannel<Any?>(binaryMessenger, channelName, codec)
		channel.send(listOf(pageArg)) {
			callback()	
		}
	}
	companion object {
		/** The codec used by FLTPDFViewAPI. */
		val codec: MessageCodec<Any?> by lazy {
			FLTPDFViewAPICodec
		}
	}
}
