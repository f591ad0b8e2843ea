/*
 * Contract for helpers attached to a page view: onInit binds the views, setKMPDFPage supplies the
 * target page, onTouchEvent takes gestures, and onDraw paints their preview.
 */
package com.briribex.kmpdfreader.proxy.attach;

import android.graphics.Canvas;
import android.view.MotionEvent;

import com.briribex.kmpdfkit.page.KMPDFPage;
import com.briribex.kmpdfreader.reader.KMPDFPageView;
import com.briribex.kmpdfreader.reader.KMPDFReaderView;

public interface IAnnotAttachHelper {

	void onInit(KMPDFReaderView readerView, KMPDFPageView pageView);

	boolean onTouchEvent(MotionEvent event);

	void onDraw(Canvas canvas);

	void setKMPDFPage(KMPDFPage kmpdfPage);
}
