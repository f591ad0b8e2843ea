/*
 * Collects freehand ink through a pluggable HandwritingHelper that draws into a bitmap sized to
 * the page view's visible area, and on save crops the drawn region into a stamp annotation. Touch
 * points are shifted by the page view's negative screen offset to land in bitmap coordinates, and
 * onDraw shifts the bitmap back. Undo, redo and clean forward to the helper and redraw; onSave
 * ends with onClean on every path. Touches are ignored until onInit, setKMPDFPage and
 * setHandwritingHelper have all supplied their objects.
 */
package com.briribex.kmpdfreader.proxy.attach;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.briribex.kmpdfkit.annotation.KMPDFAnnotation;
import com.briribex.kmpdfkit.annotation.KMPDFStampAnnotation;
import com.briribex.kmpdfkit.page.KMPDFPage;
import com.briribex.kmpdfkit.utils.KMMathUtils;
import com.briribex.kmpdfreader.attribute.KMInkAttr;
import com.briribex.kmpdfreader.reader.KMPDFPageView;
import com.briribex.kmpdfreader.reader.KMPDFReaderView;
import com.briribex.kmpdfreader.utils.KMBitmapUtils;

public abstract class KMFakeInkAnnotAttachHelper implements IAnnotAttachHelper,IInkDrawCallback {
	protected KMPDFReaderView readerView;
	protected KMPDFPageView pageView;
	protected KMInkAttr inkAttr;
	protected KMPDFPage kmpdfPage;
	//绘制模式
	protected Mode mode = Mode.DRAW;
	//相关绘制效果
	protected Effect effect = Effect.PENSTROKE;
	//相关画笔效能
	protected HandwritingHelper handwritingHelper;
	/**
	 * The negative part of the page view's screen position, or 0 when that edge is on screen; with
	 * the top at -300, a touch at local y 350 lands on bitmap row 50.
	 */
	private float offsetX,offsetY;

	private Paint erasePathPaint;
	/**
	 * Colour of the eraser trail drawn over the ink preview.
	 */
	private int erasePathColor = Color.GRAY;

	@Override
	public void setMode(Mode mode) {
		this.mode = mode;
		if(handwritingHelper != null) handwritingHelper.setMode(mode);
	}

	public void setEffect(Effect effect) {
		this.effect = effect;
		if(handwritingHelper != null) handwritingHelper.setEffect(effect);
	}

	@Override
	public void onInit(KMPDFReaderView readerView, KMPDFPageView pageView) {
		this.readerView = readerView;
		this.pageView = pageView;
		if (readerView != null) {
			inkAttr = readerView.getReaderAttribute().getAnnotAttribute().getInkAttr();
		}
		//擦除路径的画笔初始化
		erasePathPaint = new Paint();
		erasePathPaint.setColor(erasePathColor);
		erasePathPaint.setStyle(Paint.Style.STROKE);
		erasePathPaint.setStrokeCap(Paint.Cap.ROUND);
		erasePathPaint.setStrokeJoin(Paint.Join.ROUND);
		erasePathPaint.setAntiAlias(true);
		erasePathPaint.setStrokeMiter(1.0f);
	}

	public void setHandwritingHelper(HandwritingHelper helper) {
		handwritingHelper = helper;
	}

	@Override
	public void setKMPDFPage(KMPDFPage kmpdfPage) {
		this.kmpdfPage = kmpdfPage;
	}

	//====================================
	private Rect pageViewScreenRect = new Rect();
	/**
	 * Buffers reused on every event to read the page view's screen position.
	 */
	private int[] pageViewScreenXY = new int[2];

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (readerView == null || pageView == null || kmpdfPage == null || handwritingHelper == null) {
			return false;
		}
		//第一次按下时按页面可见区域初始化画布
		if(!handwritingHelper.isInited()){
			pageView.getGlobalVisibleRect(pageViewScreenRect);
			if(event.getAction() == MotionEvent.ACTION_DOWN) {
				handwritingHelper.initCanvas(pageViewScreenRect.width(), pageViewScreenRect.height());
            }else{
				return false;
            }
		}
		pageView.getLocationOnScreen(pageViewScreenXY);
		//准备用自己的偏移量
		offsetX = Math.min(pageViewScreenXY[0], 0);
		offsetY = Math.min(pageViewScreenXY[1], 0);
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				readerView.updateInkOperation(pageView.getPageNum(),this);
				// Ink attributes are read on each down, so changes apply from the next stroke.
				handwritingHelper.setColor(inkAttr.getColor());
				handwritingHelper.setAlpha(inkAttr.getAlpha());
				handwritingHelper.setEraseWidth(inkAttr.getEraseWidth());
				handwritingHelper.setPenWidth(inkAttr.getBorderWidth());
				// Points are fed without the event's pressure or size.
				handwritingHelper.onDown(event.getX() + offsetX, event.getY() + offsetY, -1.0f, -1.0f);
				if(this.mode == Mode.ERASE){
					// The eraser trail width is refreshed only in erase mode.
					erasePathPaint.setStrokeWidth(inkAttr.getEraseWidth());
				}
				break;
			case MotionEvent.ACTION_MOVE:
				handwritingHelper.onMove(event.getX() + offsetX, event.getY() + offsetY, -1.0f, -1.0f);
				pageView.invalidate();
				break;
			case MotionEvent.ACTION_UP:
				handwritingHelper.onUp(event.getX() + offsetX, event.getY() + offsetY, -1.0f, -1.0f);
				pageView.invalidate();
				break;
			case MotionEvent.ACTION_CANCEL:
				// Cancel discards the current touch, then saves what was already drawn, which also
				// clears the surface.
				handwritingHelper.onMisTouch();
				onSave();
				break;
			default:
				break;
		}
		return true;
	}

	@Override
	public void onDraw(Canvas canvas) {
		if(handwritingHelper == null) return;
		Bitmap bitmap = handwritingHelper.getBitmap();
		Path erasePath = handwritingHelper.getErasePath();
		if(bitmap != null && !bitmap.isRecycled()) {
			canvas.save();
			// Undoes the touch shift, so bitmap row 0 sits on the first visible row of the page
			// view.
			canvas.translate(-offsetX,-offsetY);
			canvas.drawBitmap(bitmap, 0.0f, 0.0f, null);
			// The eraser path uses the same bitmap coordinates, so it is drawn inside the same
			// translation.
			if(erasePath != null && !erasePath.isEmpty()){
				canvas.drawPath(erasePath,erasePathPaint);
			}
			canvas.restore();
		}
	}
	//======================================================================

	@Override
	public void onUndo() {
		if(handwritingHelper != null){
			handwritingHelper.onUndo();
		}
		if(pageView != null) pageView.invalidate();
	}

	@Override
	public void onRedo() {
		if(handwritingHelper != null){
			handwritingHelper.onRedo();
		}
		if(pageView != null) pageView.invalidate();
	}

	@Override
	public void onClean() {
		if(handwritingHelper != null){
			handwritingHelper.clean();
		}
		if(pageView != null) pageView.invalidate();
	}

	@Override
	public void onSave() {
		// Every early exit still cleans, so undrawn strokes do not carry into the next session.
		if(handwritingHelper == null || pageView == null || readerView == null) { onClean(); return; }
		if(kmpdfPage == null || !kmpdfPage.isValid()) { onClean(); return; }
		//获取Bitmap
		Bitmap bitmap = handwritingHelper.getBitmap();
		if(bitmap == null || bitmap.isRecycled()) { onClean(); return; }
		//copy 一次
		bitmap = Bitmap.createBitmap(bitmap);
		if(bitmap == null || bitmap.isRecycled()) { onClean(); return; }
		//获取涉及的区域
		RectF area = handwritingHelper.getArea();
		// The area is truncated to whole pixels; left 10.2 and right 10.9 both become 10, which
		// gives an empty rect and ends the save.
		Rect areaRect = new Rect((int) area.left, (int) area.top, (int) area.right, (int) area.bottom);
		if(areaRect.isEmpty()) { onClean(); return; }
		bitmap = KMBitmapUtils.cropBitmap(bitmap, areaRect);
		if(bitmap == null || bitmap.isRecycled()) { onClean(); return; }
		KMPDFStampAnnotation stampAnnotation = (KMPDFStampAnnotation) kmpdfPage.addAnnot(KMPDFAnnotation.Type.STAMP);
		if (stampAnnotation != null && stampAnnotation.isValid()) {
			float zoomScale = pageView.getScaleValue();

			// The area moves back into page view coordinates and is then divided by the zoom: top
			// 50 with offset -300 becomes 350, then 175 at zoom 2.
			area.offset(-offsetX,-offsetY);
			KMMathUtils.scaleRectF(area, area, 1f / zoomScale);
			RectF pageSize = readerView.getPageNoZoomSize(pageView.getPageNum());
			if (pageSize.isEmpty()) { onClean(); return ; }
			stampAnnotation.setRect(kmpdfPage.convertRectToPage(readerView.isCropMode(), pageSize.width(), pageSize.height(), area));
			stampAnnotation.updateApWithBitmap(bitmap);
			stampAnnotation.setStampSignature(false);
			pageView.addAnnotation(stampAnnotation, false);
		}
		// Runs whether or not the stamp was created, and leaves the surface empty for the next
		// stroke.
		onClean();
	}

	/**
	 * Drawing engine behind the ink helper: it takes stroke points, handles undo and redo, and
	 * exposes the rendered bitmap, the eraser path and the drawn area in bitmap coordinates. The
	 * caller checks isInited and calls initCanvas on the first down before any stroke.
	 */
	public interface HandwritingHelper{
		void clean();
		void setPenWidth(float penWidth);
		void setEraseWidth(float eraseWidth);
		void setColor(int color);
		void setAlpha(int alpha);
		void setMode(Mode mode);
		void setEffect(Effect effect);
		void onUndo();
		void onRedo();

		void onMisTouch();

		boolean onDown(float x, float y, float pressure, float size);
		boolean onMove(float x, float y, float pressure, float size);
		boolean onUp(float x, float y, float pressure, float size);

		RectF getArea();
		Path getErasePath();
		Bitmap getBitmap();
		void initCanvas(int width, int height);
		boolean isInited();
	}
}
