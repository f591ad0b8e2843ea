/*
 * Gives attach helpers access to the reader's magnifier window. The reader view comes from
 * baseInit or, when that left it null, from the page view's parent, and it is cached for later
 * calls. updateMagnifier shifts page-local touch coordinates by the page view's left and top
 * edges, so the reader receives its own coordinates.
 */
package com.briribex.kmpdfreader.proxy.attach;

import com.briribex.kmpdfreader.reader.KMPDFPageView;
import com.briribex.kmpdfreader.reader.KMPDFReaderView;

public class BaseAnnotAttachHelper {

	private KMPDFReaderView readerView;
	private KMPDFPageView pageView;

	public void baseInit(KMPDFReaderView readerView, KMPDFPageView pageView) {
		this.readerView = readerView;
		this.pageView = pageView;
	}

	/**展示或者显示放大镜*/
	protected void showMagnifierWindow() {
		if (readerView == null) {
			if (pageView == null) return;
			// The looked-up parent is stored, so later calls skip the lookup.
			readerView = (KMPDFReaderView) pageView.getParentView();
			if (readerView == null) return;
		}
		if (!(readerView instanceof KMPDFReaderView)) return;
		readerView.showMagnifierWindow();
	}

	protected void dismissMagnifierWindow() {
		if (readerView == null) {
			if (pageView == null) return;
			readerView = (KMPDFReaderView) pageView.getParentView();
			if (readerView == null) return;
		}
		if (!(readerView instanceof KMPDFReaderView)) return;
		readerView.dismissMagnifierWindow();
	}

	protected void updateMagnifier(float x, float y) {
		if(pageView == null) return;
		if (readerView == null) {
			readerView = (KMPDFReaderView) pageView.getParentView();
			if (readerView == null) return;
		}
		if (!(readerView instanceof KMPDFReaderView)) return;
		// A touch at (30, 40) on a page view whose left is 0 and top is 500 becomes (30, 540).
		readerView.updateMagnifier(x + pageView.getLeft(), y + pageView.getTop());
	}
}
