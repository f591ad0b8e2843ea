/*
 * Lets the user drag out an ellipse on a page and commits it as a circle annotation. ACTION_DOWN
 * copies colour, alpha, border style and width from the shared circle attributes into two paints.
 * ACTION_MOVE records the end point and sets isDragging once the drag passes the threshold, and
 * onDraw sorts start and end into drawRect and paints the preview. ACTION_UP turns that drawRect
 * into unzoomed page coordinates and adds the annotation. onInit must run first, because the
 * attributes are reached through the reader view.
 */
package com.briribex.kmpdfreader.proxy.attach;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.briribex.kmpdfkit.annotation.KMBorderStyle;
import com.briribex.kmpdfkit.annotation.KMPDFAnnotation;
import com.briribex.kmpdfkit.annotation.KMPDFCircleAnnotation;
import com.briribex.kmpdfkit.page.KMPDFPage;
import com.briribex.kmpdfkit.utils.KMMathUtils;
import com.briribex.kmpdfreader.attribute.KMCircleAttr;
import com.briribex.kmpdfreader.attribute.KMReaderAttribute;
import com.briribex.kmpdfreader.reader.KMPDFPageView;
import com.briribex.kmpdfreader.reader.KMPDFReaderView;

public class KMCircleAnnotAttachHelper implements IAnnotAttachHelper {

	protected KMPDFReaderView readerView;
	protected KMPDFPageView pageView;
	protected KMReaderAttribute readerAttribute;
	protected KMCircleAttr circleAttr;
	protected KMPDFPage kmpdfPage;

	private PointF start = new PointF();
	private PointF end = new PointF();

	private Paint linePaint = new Paint();
	private Paint fillPaint = new Paint();
	private RectF drawRect = new RectF();

	protected KMBorderStyle borderStyle;
	private float lineWidth;

	/**
	 * True only from the first qualifying move until up or cancel; both the preview and the commit
	 * depend on it.
	 */
	private boolean isDragging = false;

	@Override
	public void onInit(KMPDFReaderView readerView, KMPDFPageView pageView) {
		this.readerView = readerView;
		this.pageView = pageView;
		readerAttribute = readerView.getReaderAttribute();
		circleAttr = readerAttribute.getAnnotAttribute().getCircleAttr();
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setAntiAlias(true);
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setAntiAlias(true);
	}

	@Override
	public void setKMPDFPage(KMPDFPage kmpdfPage) {
		this.kmpdfPage = kmpdfPage;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (readerView == null || pageView == null || kmpdfPage == null) {
			return false;
		}
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				start.set(event.getX(), event.getY());
				linePaint.setColor(circleAttr.getLineColor());
				linePaint.setAlpha(circleAttr.getLineAlpha());
				lineWidth = circleAttr.getBorderWidth();
				borderStyle = circleAttr.getBorderStyle();
				// When a border style is present, its width replaces the attribute's border width.
				if(borderStyle != null) {
					switch (borderStyle.getStyle()) {
						case Border_Solid:
							linePaint.setStyle(Paint.Style.STROKE);
							linePaint.setPathEffect(null);
							break;
						case Border_Dashed:
							//求出所画的段线数据
							float[] dashArr = borderStyle.getDashArr();
							//虚线包涵点和间距，所以是2的整数倍
							if(dashArr.length <= 0 || dashArr.length % 2 != 0){
								// An empty or odd-length dash array falls back to a solid line.
								linePaint.setStyle(Paint.Style.STROKE);
								linePaint.setPathEffect(null);
								break;
							}
							linePaint.setStyle(Paint.Style.STROKE);
							linePaint.setPathEffect(new DashPathEffect(dashArr, 0.0f));
							break;
						default:
							break;
					}
					lineWidth = borderStyle.getBorderWidth();
				}
				// Only the preview stroke is scaled by the zoom; the unscaled lineWidth is what
				// goes on the annotation.
				linePaint.setStrokeWidth(lineWidth * pageView.getScaleValue());
				fillPaint.setColor(circleAttr.getBgColor());
				fillPaint.setAlpha(circleAttr.getBgAlpha());
				break;
			case MotionEvent.ACTION_MOVE:
				// Both axes must move more than 10 px, so a 100 px horizontal drag with 5 px of
				// vertical drift never starts the preview.
				if (Math.abs(event.getX() - start.x) > 10
				&& Math.abs(event.getY() - start.y) > 10) {
					end.set(event.getX(), event.getY());
					isDragging = true;
					pageView.invalidate();
				}
				break;
			case MotionEvent.ACTION_UP:
				// A tap with no drag returns false and adds nothing.
				if (isDragging) {
					isDragging = false;
					RectF pageSize =readerView.getPageNoZoomSize(pageView.getPageNum());
					if(pageSize.isEmpty()) return false;
					KMPDFCircleAnnotation circleAnnotation = (KMPDFCircleAnnotation) kmpdfPage.addAnnot(KMPDFAnnotation.Type.CIRCLE);
					if (circleAnnotation != null && circleAnnotation.isValid()) {
						circleAnnotation.setLineColor(circleAttr.getLineColor());
						circleAnnotation.setLineAlpha(circleAttr.getLineAlpha());
						circleAnnotation.setBgColor(circleAttr.getBgColor());
						circleAnnotation.setBgAlpha(circleAttr.getBgAlpha());
						circleAnnotation.setLineWidth(lineWidth);
						circleAnnotation.setBorderStyle(borderStyle);

						RectF rect = new RectF();
						// Uses the drawRect last computed in onDraw; at zoom 2, a preview spanning
						// 100 to 300 becomes 50 to 150 before the page conversion.
						KMMathUtils.scaleRectF(drawRect, rect, 1f / pageView.getScaleValue());
						rect.set(kmpdfPage.convertRectToPage(readerView.isCropMode(), pageSize.width(), pageSize.height(), rect));
						circleAnnotation.setRect(rect);
						circleAnnotation.updateAp();
						pageView.addAnnotation(circleAnnotation, true);
						return true;
					}
				}
				// Reached when there was no drag or the annotation could not be created or was
				// invalid.
				return false;
			case MotionEvent.ACTION_CANCEL:
				isDragging = false;
				pageView.invalidate();
				break;
			default:
				break;
		}
		// Down, move, cancel and other actions report the event as handled.
		return true;
	}

	@Override
	public void onDraw(Canvas canvas) {
		if (!isDragging) return;
		// Sorting the points gives drawOval left < right and top < bottom whichever way the finger
		// moved.
		if (start.x < end.x) {
			drawRect.left = start.x;
			drawRect.right = end.x;
		} else {
			drawRect.left = end.x;
			drawRect.right = start.x;
		}
		if (start.y < end.y) {
			drawRect.top = start.y;
			drawRect.bottom = end.y;
		} else {
			drawRect.top = end.y;
			drawRect.bottom = start.y;
		}
		// The fill is drawn first, so the border stays on top.
		canvas.drawOval(drawRect, fillPaint);
		canvas.drawOval(drawRect, linePaint);
	}
}
