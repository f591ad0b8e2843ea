/*
 * Lets the user drag on a page view to draw a line annotation, shows a preview while the drag goes
 * on, and adds the annotation to the page when the finger lifts. onTouchEvent loads the line
 * attributes into the two paints and lineWidth on ACTION_DOWN, moves end and sets isDragging on
 * ACTION_MOVE, and on ACTION_UP scales the points to unzoomed coordinates, converts them to page
 * space and writes them into a new KMPDFLineAnnotation. onDraw uses the same start, end,
 * drawLineWidth and paints, and rotates the canvas so every ending is drawn on a horizontal line.
 * onInit and setKMPDFPage must both run first, because touches are ignored while the views or the
 * page are null.
 */
package com.briribex.kmpdfreader.proxy.attach;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.briribex.kmpdfkit.annotation.KMBorderStyle;
import com.briribex.kmpdfkit.annotation.KMPDFAnnotation;
import com.briribex.kmpdfkit.annotation.KMPDFLineAnnotation;
import com.briribex.kmpdfkit.page.KMPDFPage;
import com.briribex.kmpdfkit.utils.KMMathUtils;
import com.briribex.kmpdfreader.attribute.KMLineAttr;
import com.briribex.kmpdfreader.attribute.KMReaderAttribute;
import com.briribex.kmpdfreader.reader.KMPDFPageView;
import com.briribex.kmpdfreader.reader.KMPDFReaderView;

public class KMLineAnnotAttachHelper extends BaseAnnotAttachHelper implements IAnnotAttachHelper {
    /**
     * Strokes the line body and the outline of every ending; its color, alpha, dash effect and
     * width are reloaded from the line attributes on each ACTION_DOWN.
     */
    private Paint linePaint = new Paint();
    /**
     * Fills the closed endings (closed arrows, square, circle, diamond); its alpha is set to 0
     * when the fill color is transparent, so those endings show only their outline.
     */
    private Paint endingFillPaint = new Paint();//绘制的是填充
    private KMPDFReaderView readerView;
    private KMPDFPageView pageView;
    private KMPDFPage kmpdfPage;
    /**
     * Touch-down point in view pixels, and the pivot of the preview rotation in onDraw.
     */
    private PointF start = new PointF();
    /**
     * Latest move point at least 10 pixels from start on one axis; ACTION_UP uses it as the line's
     * second point.
     */
    private PointF end = new PointF();
    /**
     * Set by a move past the threshold, it gates onDraw and annotation creation, and is cleared on
     * ACTION_UP and ACTION_CANCEL.
     */
    private boolean isDragging = false;
    private KMReaderAttribute readerAttribute;
    private KMLineAttr lineAttr;

    /**
     * Shared by onDraw and the ending methods, and each of them resets it before building its own
     * shape.
     */
    private Path path = new Path();
    private KMBorderStyle borderStyle;
    /**
     * Width in unzoomed units, written to the annotation and used to pad its rect; it comes from
     * the border style when one is set, otherwise from the attribute border width.
     */
    private float lineWidth = 5;
    /**
     * lineWidth times the page zoom at touch-down, so the preview matches the size on screen; e.g.
     * width 5 at zoom 2 gives a 10 pixel stroke, and the endings are sized from it.
     */
    private float drawLineWidth;

    /**
     * Reused rotation matrix that onDraw refills on every frame.
     */
    private Matrix matrix = new Matrix();//缩放旋转之类的
    /**
     * Static, so turning it on shows the magnifier for every instance of this helper.
     */
    public static boolean enableShowMagnifier = false;

    @Override
    public void onInit(KMPDFReaderView readerView, KMPDFPageView pageView) {
        this.readerView = readerView;
        this.pageView = pageView;
        this.readerAttribute = readerView.getReaderAttribute();
        // Attributes are kept by reference and read again on each ACTION_DOWN, so changes made
        // between gestures apply to the next line.
        this.lineAttr = readerAttribute.getAnnotAttribute().getLineAttr();
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setAntiAlias(true);
        endingFillPaint.setStyle(Paint.Style.FILL);
        endingFillPaint.setAntiAlias(true);


        baseInit(readerView,pageView);
    }

    @Override
    public void setKMPDFPage(KMPDFPage page) {
        this.kmpdfPage = page;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean ret = false;
        // Without the views or the page there is nowhere to draw or add the annotation, so the
        // event is left unconsumed.
        if (readerView == null || pageView == null || kmpdfPage == null) {
            return ret;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                start.set(event.getX(), event.getY());
                // Default width; the border style width replaces it below whenever a style is set.
                lineWidth = lineAttr.getBorderWidth();
                linePaint.setColor(lineAttr.getLineColor());
                linePaint.setAlpha(lineAttr.getLineAlpha());
                int fillColor = lineAttr.getFillColor();
                // A transparent fill makes the fill paint fully clear instead of copying its
                // color, which leaves closed endings hollow.
                if (fillColor != Color.TRANSPARENT) {
                    endingFillPaint.setColor(fillColor);
                    endingFillPaint.setAlpha(lineAttr.getFillAlpha());
                } else {
                    endingFillPaint.setAlpha(0);
                }
                borderStyle = lineAttr.getBorderStyle();
                if (borderStyle != null) {
                    switch (borderStyle.getStyle()) {
                        case Border_Solid:
                            linePaint.setPathEffect(null);
                            break;
                        case Border_Dashed:
                            float[] dashArr = borderStyle.getDashArr();
                            // DashPathEffect needs an even, non-empty list of on and off lengths;
                            // e.g. {6, 3} draws 6 and skips 3, while an odd-length or empty array
                            // falls back to a solid line.
                            if (dashArr.length > 0 && dashArr.length % 2 == 0) {
                                linePaint.setPathEffect(new DashPathEffect(dashArr, 0));
                            } else {
                                linePaint.setPathEffect(null);
                            }
                            break;
                    }
                    lineWidth = borderStyle.getBorderWidth();
                }

                // The preview is drawn in zoomed view pixels, so the stored width is scaled by the
                // current zoom.
                drawLineWidth = lineWidth * pageView.getScaleValue();
                linePaint.setStrokeWidth(drawLineWidth);
                if (enableShowMagnifier) {
                    updateMagnifier(event.getX(), event.getY());
                    showMagnifierWindow();
                }
                ret = true;
                break;
            case MotionEvent.ACTION_MOVE:
                // Either axis must move more than 10 pixels for a drag to start or the end point
                // to follow, so horizontal and vertical drags also count.
                if (Math.abs(event.getX() - start.x) > 10 || Math.abs(event.getY() - start.y) > 10) {
                    end.set(event.getX(), event.getY());
                    isDragging = true;
                    // Requests a redraw so onDraw shows the preview at the new end point.
                    pageView.invalidate();//draw needed
                }
                if (enableShowMagnifier) {
                    updateMagnifier(event.getX(), event.getY());
                }
                ret = true;
                break;
            case MotionEvent.ACTION_UP:
                // A tap, or a move that never passed 10 pixels, creates nothing and only closes
                // the magnifier.
                if (isDragging) {
                    isDragging = false;
                    // Page size at zoom 1, in the same units as the scaled touch points; its width
                    // and height drive the conversion to page coordinates below.
                    RectF page = readerView.getPageNoZoomSize(pageView.getPageNum());
                    // An empty size means the page cannot be mapped, so no annotation is made and
                    // the gesture is not consumed.
                    if (page.isEmpty()) {
                        dismissMagnifierWindow();
                        return false;
                    }
                    KMPDFLineAnnotation annotation = (KMPDFLineAnnotation) kmpdfPage.addAnnot(KMPDFAnnotation.Type.LINE);
                    if (annotation == null || !annotation.isValid()) {
                        // If the page cannot create the annotation the gesture ends unconsumed.
                        dismissMagnifierWindow();
                        return false;
                    }
                    annotation.setLineColor(lineAttr.getLineColor());
                    annotation.setLineAlpha(lineAttr.getLineAlpha());
                    annotation.setFillColor(lineAttr.getFillColor());
                    annotation.setFillAlpha(lineAttr.getFillAlpha());
                    annotation.setLineWidth(lineWidth);
                    PointF _start = new PointF();
                    // Touch points are divided by the zoom to get unzoomed view coordinates,
                    // matching getPageNoZoomSize above.
                    KMMathUtils.scalePointF(start, _start, 1.0f / pageView.getScaleValue());
                    PointF _end = new PointF();
                    KMMathUtils.scalePointF(end, _end, 1.0f / pageView.getScaleValue());

                    // Bounding box of the two points, padded by twice the line width on each side
                    // so the stroke and endings fit; e.g. points (100,100) and (200,150) with
                    // width 5 give left 90, top 90, right 210, bottom 160.
                    RectF rect = new RectF();
                    rect.left = Math.min(_start.x, _end.x);
                    rect.right = Math.max(_start.x, _end.x);
                    rect.top = Math.min(_start.y, _end.y);
                    rect.bottom = Math.max(_start.y, _end.y);
                    rect.left -= lineWidth * 2;
                    rect.top -= lineWidth * 2;
                    rect.right += lineWidth * 2;
                    rect.bottom += lineWidth * 2;


                    // The rect and both points go through the same conversion, with the same crop
                    // mode and unzoomed page size, so they stay consistent in page space.
                    rect.set(kmpdfPage.convertRectToPage(readerView.isCropMode(), page.width(), page.height(), rect));
                    _start.set(kmpdfPage.convertPointToPage(readerView.isCropMode(), page.width(), page.height(), _start));
                    _end.set(kmpdfPage.convertPointToPage(readerView.isCropMode(), page.width(), page.height(), _end));
                    annotation.setRect(rect);
                    annotation.setLinePoints(_start, _end);
                    annotation.setLineType(lineAttr.getHeadType(), lineAttr.getTailType());
                    annotation.setBorderStyle(borderStyle);
                    // Called after every property is set, so the appearance it builds uses the
                    // final color, points, line types and border style.
                    annotation.updateAp();

                    pageView.addAnnotation(annotation, true);
                    dismissMagnifierWindow();
                    ret = true;
                } else {
                    dismissMagnifierWindow();
                }
                break;
            // Drops the preview and redraws so no stray line stays on screen.
            case MotionEvent.ACTION_CANCEL:
                isDragging = false;
                pageView.invalidate();
                dismissMagnifierWindow();
                ret = true;
                break;
            default:
                // Other actions are reported as handled and change no state.
                ret = true;
                break;
        }

        return ret;
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Only a drag past the threshold has an end point to preview.
        if (!isDragging) {
            return;
        }
        // length is never 0 here, since end is only set more than 10 pixels from start on one
        // axis, so the divisions below are defined.
        float length = (float)Math.sqrt((end.x - start.x) * (end.x - start.x) + (end.y - start.y)
                * (end.y - start.y));
        // Sine and cosine of the line's angle from the x axis.
        float sin = (end.y - start.y) / length;
        float cos = (end.x - start.x) / length;
        // rotate around the start point so the line is drawn along the x axis
        matrix.setValues(new float[]{
                cos, -sin, start.x - start.x * cos + start.y * sin,
                sin, cos, start.y - start.x * sin - start.y * cos,
                0f, 0f, 1f});
        // The matrix rotates about start, so a point length along the x axis from start lands on
        // end; e.g. start (0,0) and end (30,40) give length 50, cos 0.6 and sin 0.8, and (50,0)
        // maps to (30,40). save and restore keep the rotation off later drawing.
        canvas.save();
        canvas.concat(matrix);
        // The offsets are set before the path is built, because they shorten the line at each end.
        checkDrawOffset(lineAttr.getHeadType(), true);
        checkDrawOffset(lineAttr.getTailType(), false);
        path.reset();
        // The line runs from start to start.x + length along the rotated x axis, pulled in by each
        // closed-arrow offset so the stroke does not poke past the arrow tip.
        path.moveTo(start.x + lineOffset_head, start.y);
        path.lineTo(start.x + length - lineOffset_tail, start.y);
        canvas.drawPath(path, linePaint);
        // The head ending sits at start and the tail ending at the rotated position of end.
        drawEnding(canvas, lineAttr.getHeadType(), true, start.x, start.y);
        drawEnding(canvas, lineAttr.getTailType(), false, start.x + length, start.y);
        canvas.restore();

    }

    /**
     * Only a closed arrow shortens the line, by the arrow's depth l·cos 30° plus half a stroke;
     * e.g. drawLineWidth 4 gives 12 × 0.866 + 2 ≈ 12.4 pixels, and every other type gives 0.
     */
    private void checkDrawOffset(KMPDFLineAnnotation.LineType type, boolean head) {
        float o = 0;
        if (type == KMPDFLineAnnotation.LineType.LINETYPE_CLOSEDARROW) {
            o = drawLineWidth * 3 * (float) Math.cos(M_PI * (60 / 2f) / 180) + drawLineWidth / 2;
        }
        if (head) {
            lineOffset_head = o;
        } else {
            lineOffset_tail = o;
        }
    }

    /**
     * draw a notation at the specified position
     *
     * @param canvas
     * @param type   line cap type
     * @param head   whether the annotation is head of line cap
     * @param x      x coordinate
     * @param y      y coordinate
     */
    private void drawEnding(Canvas canvas, KMPDFLineAnnotation.LineType type, boolean head, float x, float y) {
        // Each case draws around (x, y) in the rotated frame, where the line lies along +x; an
        // unlisted type draws nothing.
        switch (type) {
            case LINETYPE_ARROW:
                drawEndStyle_OpenArrow(canvas, head, x, y);
                break;
            case LINETYPE_CLOSEDARROW:
                drawEndStyle_ClosedArrow(canvas, head, x, y);
                break;
            case LINETYPE_SQUARE:
                drawEndStyle_Square(canvas, head, x, y);
                break;
            case LINETYPE_CIRCLE:
                drawEndStyle_Circle(canvas, head, x, y);
                break;
            case LINETYPE_DIAMOND:
                drawEndStyle_Diamond(canvas, head, x, y);
                break;
            case LINETYPE_BUTT:
                drawEndStyle_Butt(canvas, head, x, y);
                break;
            case LINETYPE_ROPENARROW:
                drawEndStyle_ROpenArrow(canvas, head, x, y);
                break;
            case LINETYPE_RCLOSEDARROW:
                drawEndStyle_RClosedArrow(canvas, head, x, y);
                break;
            case LINETYPE_SLASH:
                drawEndStyle_Slash(canvas, head, x, y);
                break;
            default:
                break;
        }

    }

    /**
     * Float pi used to turn degrees into radians in the ending methods.
     */
    float M_PI = (float)Math.PI;
    /**
     * Written by checkDrawOffset and read by onDraw in the same frame.
     */
    float lineOffset_head = 0;
    float lineOffset_tail = 0;
    /**
     * Two wings of length 3 × drawLineWidth at 30° on each side of the line axis, a 60° opening;
     * at the head they point toward +x into the line and at the tail toward -x, so both tips face
     * outward.
     */
    private void drawEndStyle_OpenArrow(Canvas canvas, boolean head, float x, float y) {
        float l = drawLineWidth * 3;
        double w = M_PI * (60f / 2f) / 180;
        float cos = (float)Math.cos(w);
        float sin = (float)Math.sin(w);
        path.reset();
        if (head) {
            path.moveTo(x + l * cos, y + l * sin);
            path.lineTo(x, y);
            path.lineTo(x + l * cos, y - l * sin);
        } else {
            path.moveTo(x - l * cos, y + l * sin);
            path.lineTo(x, y);
            path.lineTo(x - l * cos, y - l * sin);
        }
        canvas.drawPath(path, linePaint);
    }

    /**
     * Same triangle as the open arrow, closed into a shape that is stroked with linePaint and then
     * covered with the fill paint.
     */
    private void drawEndStyle_ClosedArrow(Canvas canvas, boolean head, float x, float y) {
        float l = drawLineWidth * 3;
        double w = M_PI * (60f / 2f) / 180;
        float cos = (float)Math.cos(w);
        float sin = (float)Math.sin(w);
        path.reset();
        if (head) {
            path.moveTo(x + l * cos, y + l * sin);
            path.lineTo(x, y);
            path.lineTo(x + l * cos, y - l * sin);
        } else {
            path.moveTo(x - l * cos, y + l * sin);
            path.lineTo(x, y);
            path.lineTo(x - l * cos, y - l * sin);
        }

        path.close();
        canvas.drawPath(path, linePaint);
        canvas.drawPath(path, endingFillPaint);
    }

    /**
     * Square of side 3 × drawLineWidth centred on the end point; head makes no difference.
     */
    private void drawEndStyle_Square(Canvas canvas, boolean head, float x, float y) {
        float l = drawLineWidth * 3;

        float d = l / 2;
        canvas.drawRect(x - d, y - d, x + d, y + d, linePaint);
        canvas.drawRect(x - d, y - d, x + d, y + d, endingFillPaint);
    }

    /**
     * Radius 1.5 × drawLineWidth, so the diameter equals the square's side.
     */
    private void drawEndStyle_Circle(Canvas canvas, boolean head, float x, float y) {
        float r = drawLineWidth * 1.5f;
        canvas.drawCircle(x, y, r, linePaint);
        canvas.drawCircle(x, y, r, endingFillPaint);
    }

    /**
     * At 45° sine and cosine are both about 0.707, so the four corners sit about 0.707 × l from
     * the point, along and across the line.
     */
    private void drawEndStyle_Diamond(Canvas canvas, boolean head, float x, float y) {
        float l = drawLineWidth * 3;
        double w = M_PI * (90f / 2f) / 180;
        float sin = (float)Math.sin(w);
        float cos = (float)Math.cos(w);
        path.reset();
        path.moveTo(x - l * cos, y);
        path.lineTo(x, y + l * sin);
        path.lineTo(x + l * cos, y);
        path.lineTo(x, y - l * sin);
        path.close();
        canvas.drawPath(path, linePaint);
        canvas.drawPath(path, endingFillPaint);
    }

    /**
     * Cross bar of length l, perpendicular to the line and centred on the end point.
     */
    private void drawEndStyle_Butt(Canvas canvas, boolean head, float x, float y) {
        float l = drawLineWidth * 3;
        path.reset();
        path.moveTo(x, y + l / 2);
        path.lineTo(x, y - l / 2);
        canvas.drawPath(path, linePaint);
    }

    /**
     * Mirror of the open arrow: at the head the wings point away from the line, so at both ends
     * the tip faces inward.
     */
    private void drawEndStyle_ROpenArrow(Canvas canvas, boolean head, float x, float y) {
        float l = drawLineWidth * 3;
        double w = M_PI * (60f / 2f) / 180;
        float cos = (float)Math.cos(w);
        float sin = (float)Math.sin(w);
        path.reset();
        if (head) {
            path.moveTo(x - l * cos, y + l * sin);
            path.lineTo(x, y);
            path.lineTo(x - l * cos, y - l * sin);
        } else {
            path.moveTo(x + l * cos, y + l * sin);
            path.lineTo(x, y);
            path.lineTo(x + l * cos, y - l * sin);
        }
        canvas.drawPath(path, linePaint);
    }

    /**
     * Reversed closed arrow, stroked and filled like drawEndStyle_ClosedArrow; checkDrawOffset
     * does not shorten the line for it.
     */
    private void drawEndStyle_RClosedArrow(Canvas canvas, boolean head, float x, float y) {
        float l = drawLineWidth * 3;
        double w = M_PI * (60f / 2f) / 180;
        float cos = (float)Math.cos(w);
        float sin = (float)Math.sin(w);
        path.reset();
        if (head) {
            path.moveTo(x - l * cos, y + l * sin);
            path.lineTo(x, y);
            path.lineTo(x - l * cos, y - l * sin);
        } else {
            path.moveTo(x + l * cos, y + l * sin);
            path.lineTo(x, y);
            path.lineTo(x + l * cos, y - l * sin);
        }
        path.close();
        canvas.drawPath(path, linePaint);
        canvas.drawPath(path, endingFillPaint);
    }

    /**
     * One segment of length 2l through the end point at 60° from the line axis, the same for head
     * and tail.
     */
    private void drawEndStyle_Slash(Canvas canvas, boolean head, float x, float y) {
        float l = drawLineWidth * 3;
        double w = M_PI * (60f) / 180;
        float cos = (float)Math.cos(w);
        float sin = (float)Math.sin(w);
        path.reset();
        path.moveTo(x + l * cos, y + l * sin);
        path.lineTo(x - l * cos, y - l * sin);
        canvas.drawPath(path, linePaint);
    }
}
