/*
 * Draws an underline for each quad rect of a markup annotation at the current zoom, and rebuilds
 * those quads, the bounding rect and the marked text once a text selection ends. startSelect hides
 * the context menu, and endSelecting passes the final selection to updateAnnotAttr. That method
 * converts every selection rect to view space to union the bounds, converts the union back to page
 * space, writes rect, quads and appearance, and then shows the menu again. The fields quadRects,
 * rotation, paint, readerView, pageView, kmpdfPage, annotation, textPage and area are inherited
 * from the superclass.
 */
package com.briribex.kmpdfreader.proxy;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.text.TextUtils;

import com.briribex.kmpdfkit.annotation.KMPDFUnderlineAnnotation;
import com.briribex.kmpdfkit.page.KMPDFPage;
import com.briribex.kmpdfkit.page.TextSelection;
import com.briribex.kmpdfkit.utils.KMMathUtils;

import java.util.List;

public class KMPDFUnderlineAnnotImpl extends KMPDFMarkupAnnotImpl {

	/**
	 * Scratch rect reused for every quad, so drawing allocates nothing per line.
	 */
	private RectF drawRect = new RectF();

	@Override
	public void onDraw(Context context, Canvas canvas, float scale) {
		if (quadRects == null) {
			return;
		}
		int size = quadRects.length;
		for (int i = 0; i < size; i++) {
			RectF quad = quadRects[i];
			// Quads are kept at unzoomed size, and the zoom-scaled copy goes into drawRect.
			KMMathUtils.scaleRectF(quad, drawRect, scale);
			float annotHeight;//选区高度
			// At 90 and 270 the text runs vertically, so the glyph height is the rect's width.
			if(rotation == 0 || rotation == 180) {
				annotHeight = Math.abs(drawRect.height());
			}else{
				annotHeight = Math.abs(drawRect.width());
			}
			paint.setStrokeWidth(annotHeight * 0.14f);//线宽按选区高度的经验比例计算
			// The line goes on the edge that is the text's bottom: bottom at 0, top at 180, left
			// at 90, right at 270; any other rotation uses the bottom edge.
			switch (rotation) {
				case 90:
					//竖着的，旋转了，第一个参数是 x = x ，第二个参数也差不多，
					canvas.drawLine(drawRect.left + 0.0f, drawRect.top, drawRect.left + 0.0f, drawRect.bottom, paint);
					continue;
				case 180:
					//下横线，高高在上
					canvas.drawLine(drawRect.left, drawRect.top + 0.0f, drawRect.right, drawRect.top + 0.0f, paint);
					break;
				case 270:
					//竖着的，旋转了，第一个参数是 x = x ，第二个参数也差不多，
					canvas.drawLine(drawRect.right - 0.0f, drawRect.top, drawRect.right - 0.0f, drawRect.bottom, paint);
					break;
				default:
					//下横线
					canvas.drawLine(drawRect.left, drawRect.bottom - 0.0f, drawRect.right, drawRect.bottom - 0.0f, paint);
					break;
			}
		}
	}

	@Override
	public boolean startSelect(KMPDFPage page, List<TextSelection> textSelectionList) {
		dismissContextMenu(readerView);
		return false;
	}

	@Override
	public boolean selecting(KMPDFPage page, List<TextSelection> textSelectionList) {
		return false;
	}

	@Override
	public boolean endSelecting(KMPDFPage page, List<TextSelection> textSelectionList) {
		// The annotation is rewritten only when the selection ends; selecting does nothing in
		// between.
		updateAnnotAttr(textSelectionList);
		return false;
	}

	private void updateAnnotAttr(List<TextSelection> textSelectionList) {
		if (readerView == null || kmpdfPage == null || !kmpdfPage.isValid() || annotation == null || !annotation.isValid() || pageView == null) {
			return;
		}
		RectF pageSize = readerView.getPageNoZoomSize(pageView.getPageNum());
		// An empty page size ends here, so the context menu is not shown again.
		if(pageSize.isEmpty()) return;
		KMPDFUnderlineAnnotation underlineAnnotation = (KMPDFUnderlineAnnotation)annotation;
		//标记的矩形框
		int count = textSelectionList.size();
		// Slots keep the selection list's indices, so a null selection leaves its slot null.
		RectF[] quadRects = new RectF[count];
		RectF markRect = new RectF();

		StringBuilder markedTextBuilder = new StringBuilder();
		for (int i = 0; i < count; i++) {
			TextSelection textSelection = textSelectionList.get(i);
			if (textSelection == null) continue;
			// The selection's rect is copied before conversion, so the selection itself is not
			// altered.
			RectF rectF = new RectF(textSelection.getRectF());
			rectF = kmpdfPage.convertRectFromPage(readerView.isCropMode(), pageSize.width(), pageSize.height(), rectF);
			// The union starts from the first non-empty converted rect and grows with each later
			// one.
			if (markRect.isEmpty()) {
				markRect.set(rectF);
			} else {
				markRect.union(rectF);
			}
			// Quads stay in the selection's own page coordinates, unlike markRect, which is
			// converted first.
			quadRects[i] = new RectF(textSelection.getRectF());
			String text = textPage.getText(textSelection.getTextRange());
			if (!TextUtils.isEmpty(text)) {
				markedTextBuilder.append(text);
			}
		}
		underlineAnnotation.setMarkedText(markedTextBuilder.toString());
		// The && chain stops at the first failure, so a failed setRect skips the quads and the
		// appearance; the callback and the redraw need all three to succeed.
		boolean updateSuccess = underlineAnnotation.setRect(kmpdfPage.convertRectToPage(readerView.isCropMode(), pageSize.width(), pageSize.height(), markRect))
							&& underlineAnnotation.setQuadRects(quadRects)
							&& underlineAnnotation.updateAp();
		if (updateSuccess) {
			onAnnotAttrChange();
			if (pageView != null) {
				pageView.invalidate();
			}
		}
		// The menu is shown again whether or not the update succeeded.
		showContextMenu(readerView, pageView, area);
	}
}
