/*
 * Draws and edits a form widget that encloses a group of child widgets, keeping its rectangle
 * wrapped around them with a fixed margin. A drag on the focused group's body moves every child by
 * the same offset. A drag on the bottom-right node resizes the group and scales the children by
 * the same ratio. When the finger lifts, the group bounds are recomputed from the children. A
 * queued job then writes the group and child rectangles back in page coordinates and refreshes
 * their appearances. `area` holds the group in unzoomed view units, `list` holds the children, and
 * `onInit` must run first because sizes, paints and the page references come from it.
 */
package com.briribex.android.signhere.proxy

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.RectF
import android.view.MotionEvent

import com.briribex.android.signhere.sdkwrapper.WidgetHelper
import com.briribex.android.signhere.sdkwrapper.model.field.FieldGroupType
import com.briribex.kmpdfkit.annotation.form.KMPDFCheckboxWidget
import com.briribex.kmpdfkit.annotation.form.KMPDFWidget
import com.briribex.kmpdfkit.page.KMPDFPage
import com.briribex.kmpdfkit.utils.KMMathUtils
import com.briribex.kmpdfreader.proxy.AnnotationDragHelper
import com.briribex.kmpdfreader.proxy.KMAnnotImpl
import com.briribex.kmpdfreader.proxy.custom.CustomWidget
import com.briribex.kmpdfreader.proxy.custom.CustomWidgetImpl
import com.briribex.kmpdfreader.proxy.form.KMPDFCheckboxWidgetImpl
import com.briribex.kmpdfreader.reader.KMPDFReaderView
import com.briribex.kmpdfreader.reader.PageView
import com.briribex.kmpdfreader.reader.ReaderView
import com.briribex.kmpdfreader.utils.KMScreenUtils
import com.briribex.kmpdfreader.utils.KMWidgetUtils
import com.briribex.kmpdfreader.utils.KMWorker

import java.util.Vector

open class CustomGroupWidgetImpl : CustomWidgetImpl() {

    private val DEFAULT_ITEM_PADDING = 12f
    /**
     * Margin added on every side of the children's bounding box by onItemWidgetChanged; onScale
     * subtracts it from widths so the resize ratio is taken from the content rather than the
     * margin.
     */
    private val PADDING = 36f
    /**
     * Scale-icon sizes are applied directly on the canvas in pixels, so they do not grow or shrink
     * with the zoom scale.
     */
    private val SCALE_ICON_LENGTH = 42f
    private val SCALE_ICON_LINE_WIDTH = 6f
    private val SCALE_ICON_OFFSET = 12f

    /**
     * The group annotation itself, kept from onInit; most methods return early or do nothing when
     * it is null.
     */
    private var customWidget: CustomWidget? = null

    // 边框线宽
    private var lineWidth = 0f
    // 填充色画笔
    private val fillPaint = Paint().apply {
        style = Paint.Style.FILL
        isAntiAlias = true
    }
    // 边框画笔
    private val linePaint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.STROKE
        color = LINE_COLOR
        pathEffect = DashPathEffect(floatArrayOf(10f, 8f), 0f)
    }
    // 缩放图标
    private val nodePaint = Paint().apply {
        isAntiAlias = true
        color = LINE_COLOR
        style = Paint.Style.STROKE
        strokeWidth = SCALE_ICON_LINE_WIDTH
    }
    // 聚焦时的触摸判断区域
    private val focusedAnnotationDrawArea = RectF()

    /**
     * area multiplied by the current zoom in each onDraw; fill, border and corner nodes are all
     * derived from it.
     */
    private val drawRect = RectF()

    // 聚焦画笔
    private val framePaint: Paint by lazy {
        // strokeWidth is read from frameLineWidth on first access, so the first focused draw must
        // come after onInit has set it; otherwise a width of 0 is kept for good.
        Paint().apply {
            isAntiAlias = true
            style = Paint.Style.STROKE
            color = FRAME_COLOR
            strokeWidth = frameLineWidth
            pathEffect = DashPathEffect(floatArrayOf(10f, 8f), 0f)
        }
    }

    /**
     * One dp in pixels, set in onInit.
     */
    private var frameLineWidth = 0f

    // 聚焦时的绘制框，四个角节点以绘制区域的边框为中心
    private val focusedDrawRect = RectF()
    /**
     * Twenty dp in pixels; half of it is the half-size of each corner node and the outward margin
     * of the focused touch area, and it also sets the context menu offset.
     */
    private var touchBounds = 0f
    private var radius = 0f
    /**
     * Set by showContextMenu and cleared by dismissContextMenu.
     */
    private var isContextMenuShowing = false

    /**
     * Corner squares of side touchBounds centred on the zoomed rectangle's corners, rebuilt on
     * every focused draw; ACTION_DOWN hit-tests them, so a touch is matched against what was last
     * drawn.
     */
    private val nodeLT = RectF()
    private val nodeRT = RectF()
    private val nodeLB = RectF()
    private val nodeRB = RectF()

    // 上次触摸的原始坐标
    private var oldRawX = 0f
    /**
     * Raw screen coordinates of the previous event; ACTION_MOVE divides the difference by the zoom
     * to get unzoomed offsets for area.
     */
    private var oldRawY = 0f
    /**
     * Chosen on ACTION_DOWN and reused by every following ACTION_MOVE until the next accepted
     * down.
     */
    private var dragMode = AnnotationDragHelper.DragMode.TAP_RECT

    /**
     * Child widgets in insertion order; the first child decides the required flag and the group
     * type and seeds the bounding box.
     */
    protected val list : Vector<KMAnnotImpl<*>> = Vector()

    /**
     * Product of every resize ratio applied by onScale, starting at 1; resizes of 1.2 and then 1.5
     * give 1.8. addItemWidget uses it to size and space new children.
     */
    private var groupScale = 1f

    /**
     * 后台更新控件属性的任务
     */
    private var updateAnnotAttrTask: KMWorker.Job<Boolean>? = null

    /**
     * Written by onAnnotAttrChange, which the queued update job also calls, so the value is marked
     * volatile for reads from other threads.
     */
    @Volatile
    private var drawRotation: Int = 0

    companion object {
        private val FRAME_COLOR = Color.parseColor("#48B7F7")
        private val LINE_COLOR = Color.parseColor("#1f2e4e")
    }

    /**
     * Converts the dp sizes for the current screen; must run before drawing or touch handling.
     */
    override fun onInit(readerView: ReaderView, pageView: PageView?, kmpdfPage: KMPDFPage?, customWidget: CustomWidget?) {
        super.onInit(readerView, pageView, kmpdfPage, customWidget)
        this.customWidget = customWidget
        // 边框粗细1dp
        frameLineWidth = KMScreenUtils.dp2px(readerView.context, 1f).toFloat()
        // 触摸区域为20dp
        touchBounds = KMScreenUtils.dp2px(readerView.context, 20f).toFloat()
        radius = KMScreenUtils.dp2px(readerView.context, 4f).toFloat()
    }

    /**
     * Maps the widget's page rectangle into unzoomed view units in area and refreshes border
     * width, fill and draw rotation. Tap handling and the update job call it after the widget
     * changes.
     */
    override fun onAnnotAttrChange() {
        val readerView = readerView ?: return
        val pageView = pageView ?: return
        val customWidget = customWidget ?: return
        val pageRelativeRect = readerView.getPageNoZoomSize(pageView.pageNum)
        // Before the page size is known, area keeps its previous value.
        if(pageRelativeRect.isEmpty) return
        area.set(kmpdfPage.convertRectFromPage(readerView.isCropMode,
                pageRelativeRect.width(),
                pageRelativeRect.height(),
                customWidget.rect))

        lineWidth = customWidget.borderWidth

        val fillColor = customWidget.widgetBgRGBColor
        // A colour of 0 means no fill: alpha 0 makes the fill draw invisible. Otherwise
        // transparency scales alpha, so 0.5 gives 127.
        if (fillColor != 0) {
            fillPaint.color = fillColor
            fillPaint.alpha = (255 * customWidget.filledTransparency).toInt()
        } else {
            fillPaint.alpha = 0
        }
        val kmpdfRotation = kmpdfPage.rotation
        // Without an appearance stream the page rotation is used, which makes the difference 0.
        val apRotation = when (customWidget.hasAp()) {
            true -> customWidget.apRotation
            false -> kmpdfRotation
        }
        // 当前页面角度小于AP角度时，先加360度再计算差值
        val adjustValue = 360
        val adjustKmpdfRotation = when (kmpdfRotation >= apRotation) {
            true -> kmpdfRotation
            false -> kmpdfRotation + adjustValue
        }
        // Page 90 and AP 270 give 90 + 360 - 270 = 180; page 270 and AP 90 give 180; equal angles
        // give 0.
        drawRotation = (adjustKmpdfRotation - apRotation)%adjustValue

    }

    override fun onGetAnnotation(): CustomWidget? = customWidget

    /**
     * Draws nothing unless the group or one of its children is focused.
     */
    override fun onDraw(context: Context?, canvas: Canvas, scale: Float) {
        KMMathUtils.scaleRectF(area, drawRect, scale)
        if (isFocused) {
            // 聚集的情况下，对于进入焦点的控件，要进行控制大小
            focusedDrawRect.set(drawRect)
            val drawOffset = touchBounds * 0.5f
            focusedAnnotationDrawArea.set(
                    focusedDrawRect.left - drawOffset, focusedDrawRect.top - drawOffset,
                    focusedDrawRect.right + drawOffset, focusedDrawRect.bottom + drawOffset
            )

            nodeLT.set(focusedDrawRect.left - drawOffset, focusedDrawRect.top - drawOffset,
                    focusedDrawRect.left + drawOffset, focusedDrawRect.top + drawOffset)
            nodeRT.set(focusedDrawRect.right - drawOffset, focusedDrawRect.top - drawOffset,
                    focusedDrawRect.right + drawOffset, focusedDrawRect.top + drawOffset)
            nodeLB.set(focusedDrawRect.left - drawOffset, focusedDrawRect.bottom - drawOffset,
                    focusedDrawRect.left + drawOffset, focusedDrawRect.bottom + drawOffset)
            nodeRB.set(focusedDrawRect.right - drawOffset, focusedDrawRect.bottom - drawOffset,
                    focusedDrawRect.right + drawOffset, focusedDrawRect.bottom + drawOffset)

            // The frame passes through the node centres, which are the corners of the zoomed
            // rectangle.
            focusedDrawRect.set(nodeLT.centerX(), nodeLT.centerY(), nodeRB.centerX(), nodeRB.centerY())
            // The frame is drawn first, then the fill and border are drawn over it.
            canvas.drawRect(focusedDrawRect, framePaint)

            // The border width follows the zoom, unlike the frame, which stays at 1dp.
            linePaint.strokeWidth = (scale * lineWidth)
            canvas.drawRect(drawRect, fillPaint)
            canvas.drawRect(drawRect, linePaint)

            if (isScaleEnabled) {
                // Two lines form an L whose corner sits 12px right of and below the bottom-right
                // node centre. The vertical line runs from 15px below the centre to 30px above it,
                // and the horizontal one from 15px right of it to 30px left. The extra half line
                // width makes the ends overlap at the corner.
                canvas.drawLine(
                        nodeRB.centerX() + SCALE_ICON_OFFSET,
                        nodeRB.centerY() + SCALE_ICON_OFFSET + SCALE_ICON_LINE_WIDTH / 2,
                        nodeRB.centerX() + SCALE_ICON_OFFSET,
                        nodeRB.centerY() + SCALE_ICON_OFFSET - SCALE_ICON_LENGTH, nodePaint)
                canvas.drawLine(
                        nodeRB.centerX() + SCALE_ICON_OFFSET + SCALE_ICON_LINE_WIDTH / 2,
                        nodeRB.centerY() + SCALE_ICON_OFFSET,
                        nodeRB.centerX() + SCALE_ICON_OFFSET - SCALE_ICON_LENGTH,
                        nodeRB.centerY() + SCALE_ICON_OFFSET, nodePaint)
            }
        } else if (anyItemFocused()) {
            // 未聚焦但有子控件聚焦时，只需要进行轮廓显示
            linePaint.strokeWidth = (scale * lineWidth)
            canvas.drawRect(drawRect, linePaint)
        }
    }

    /**
     * Returns false outside area or when focus is not allowed. In add-annotation mode with a
     * matching type and form type the tap focuses the group; otherwise it refreshes the appearance
     * and redraws, returning true.
     */
    override fun onSingleTapUp(x: Float, y: Float): Boolean {
        // 点击前对比编辑的控件是否是自己
        if(!area.contains(x, y)) {
            return false
        }
        if(!checkFocusable()) return false
        val customWidget = customWidget ?: return false
        // Without a KMPDFReaderView the tap is not consumed.
        val readerView = readerView as? KMPDFReaderView ?: return false
        // 如果是编辑模式，直接点击区域触发，获取焦点
        if (readerView.touchMode == KMPDFReaderView.TouchMode.ADD_ANNOT &&
                readerView.currentFocusedType == customWidget.type &&
                readerView.currentFocusedFormType == customWidget.widgetType) {
            return onSingleTapUpForEditMode(x, y)
        }
        // 非编辑模式下刷新外观
        val pageView = pageView
        if (pageView != null) {
            KMWidgetUtils.updateFormAp(customWidget as KMPDFWidget)
            onAnnotAttrChange()
            pageView.invalidate()
        }
        return true
    }

    /**
     * Focuses the group and opens the context menu over area, returning the resulting focus state.
     */
    private fun onSingleTapUpForEditMode(x: Float, y: Float) : Boolean {
        val readerView = readerView
        val pageView = pageView
        if (area.contains(x, y)) {
            if(!checkFocusable()) return false
            isFocused = true
            showContextMenu(readerView, pageView, area)
        } else {
            // 点击范围以外取消焦点
            isFocused = false
        }
        return isFocused
    }

    /**
     * ACTION_DOWN decides whether the gesture is taken and in which mode. ACTION_MOVE moves or
     * resizes the group and its children. ACTION_UP recomputes bounds, queues the write-back and
     * reopens the menu.
     */
    override fun onTouchEvent(event: MotionEvent?) : Boolean {
        if(event == null) return false
        val pageView = pageView
        // Without a page view the zoom is taken as 1.
        val scale = pageView?.scaleValue ?: 1f
        when (event.action) {
            // 准备拖动框 include 四个角
            MotionEvent.ACTION_DOWN -> {
                // This area is set only by focused draws; while it is still an empty RectF, every
                // down is declined.
                if (focusedAnnotationDrawArea.contains(event.x, event.y)) {
                    // With scaling disabled the down is declined, so the group cannot be moved or
                    // resized by touch.
                    if(!isScaleEnabled) {
                        return false
                    }
                    // Only a body drag or the bottom-right node is accepted; the other three
                    // corners return false.
                    dragMode = AnnotationDragHelper.touchOnNode(event.x, event.y, nodeLT, nodeRT, nodeLB, nodeRB)
                    if(dragMode == AnnotationDragHelper.DragMode.LEFT_TOP) {
                        return false
                    } else if(dragMode == AnnotationDragHelper.DragMode.LEFT_BOTTOM) {
                        return false
                    } else if(dragMode == AnnotationDragHelper.DragMode.RIGHT_TOP) {
                        return false
                    } else if(dragMode == AnnotationDragHelper.DragMode.TAP_RECT) {
                        // 有可能出现控件叠加的情况，在这里需要对点击判断所有小控件
                        // 判断所有控件 如果在当前触发范围框内 return false
                        if (isItemWidgetAreaContain(event.x, event.y)) {
                            return false
                        }
                    }
                    // Start point for the first move delta.
                    oldRawX = event.rawX
                    oldRawY = event.rawY
                    // The menu is hidden while dragging and shown again on ACTION_UP.
                    dismissContextMenu(readerView)
                    // 准备移动 取消正在执行任务
                    readerView?.cancelJob(updateAnnotAttrTask)
                    // Claiming the down keeps the following move and up events coming here.
                    return true
                }
                return false
            }
            MotionEvent.ACTION_MOVE -> {
                // A 30px finger move at zoom 1.5 becomes an offset of 20.
                var offsetX = (event.rawX - oldRawX) / scale
                var offsetY = (event.rawY - oldRawY) / scale
                customWidget?.let {
                    // Resize offsets are clamped so neither the group nor any child drops below
                    // its minimum size.
                    offsetX = getWidthScaleOffSet(offsetX, dragMode)
                    offsetY = getHeightScaleOffSet(offsetY, dragMode)
                    // Read before the translate call so onScale can compare it with area's width
                    // afterwards.
                    val oldWidth = area.width()
                    AnnotationDragHelper.translateAnnotation(it, area, dragMode, offsetX, offsetY, scale, isKeepingAspectRatio)
                    when(dragMode) {
                        AnnotationDragHelper.DragMode.TAP_RECT -> {
                            onMove(offsetX, offsetY)
                        }
                        AnnotationDragHelper.DragMode.RIGHT_BOTTOM -> {
                            // A bottom-right drag scales the children by the group's width ratio;
                            // other modes leave the children alone.
                            onScale(area.width(), oldWidth)
                        }
                        else -> {}
                    }
                }

                // Updated every move so each delta counts only the distance since the previous
                // event.
                oldRawX = event.rawX
                oldRawY = event.rawY
                // update all
                pageView?.invalidate()
            }

            // onItemWidgetChanged runs first so that area wraps the moved children before
            // updateAnnotAttr writes it to the page.
            MotionEvent.ACTION_UP -> {
                // 触发显示
                onItemWidgetChanged()
                updateAnnotAttr()
                showContextMenu()
                pageView?.invalidate()
            }
        }
        // Every action other than ACTION_DOWN reports the event as consumed.
        return true
    }

    /**
     * A body drag gets the offset back unchanged; the top corners get it negated. For the bottom
     * corners the offset is raised until the group width and every child width stay at or above
     * their minimums. Example: group 100 with minimum 80 and offset -30 gives -20; then a child of
     * 50 with minimum 40 raises it to -10.
     */
    private fun getWidthScaleOffSet(offsetX: Float, dragMode: AnnotationDragHelper.DragMode) : Float {
        var offset = offsetX
        if (dragMode == AnnotationDragHelper.DragMode.LEFT_TOP || dragMode == AnnotationDragHelper.DragMode.RIGHT_TOP) {
            // 上面touchOnNode改动这里也要跟着改
            offset = -offset
        } else if (dragMode != AnnotationDragHelper.DragMode.RIGHT_BOTTOM && dragMode != AnnotationDragHelper.DragMode.LEFT_BOTTOM) {
            return offset
        }
        // 目前只管缩放边框点
        val minSize = area.width()
        if(minSize + offset < minWidth) {
            offset = minWidth - minSize
        }
        // 子控件也不能小于各自的最小尺寸
        for(itemWidgetImpl in list) {
            val itemMinWidth = WidgetHelper.getMinSize(itemWidgetImpl).width
            val itemWidth = itemWidgetImpl.areaRect.width()
            if(itemWidth + offset < itemMinWidth) {
                offset = itemMinWidth - itemWidth
            }
        }
        return offset
    }

    /**
     * Same rules as the width version, applied to heights and minHeight.
     */
    private fun getHeightScaleOffSet(offsetY: Float, dragMode: AnnotationDragHelper.DragMode) : Float {
        var offset = offsetY
        if (dragMode == AnnotationDragHelper.DragMode.LEFT_TOP || dragMode == AnnotationDragHelper.DragMode.RIGHT_TOP) {
            // 上面touchOnNode改动这里也要跟着改
            offset = -offset
        } else if (dragMode != AnnotationDragHelper.DragMode.RIGHT_BOTTOM && dragMode != AnnotationDragHelper.DragMode.LEFT_BOTTOM) {
            return offset
        }
        //目前只管缩放边框点
        val minSize = area.height()
        if(minSize + offset < minHeight) {
            offset = minHeight - minSize
        }
        // 子控件也不能小于各自的最小尺寸
        for(itemWidgetImpl in list) {
            val itemMinHeight = WidgetHelper.getMinSize(itemWidgetImpl).height
            val itemHeight = itemWidgetImpl.areaRect.height()
            if(itemHeight + offset < itemMinHeight) {
                offset = itemMinHeight - itemHeight
            }
        }
        return offset
    }


    /**
     * 在后台更新组控件及其子控件的矩形和外观
     */
    private fun updateAnnotAttr() {

        // Cancels any pending job so only the latest area is written. The job converts area to
        // page coordinates, sets the group rect, regenerates its appearance and re-reads it. Then
        // it does the same for each child. A group failure ends the job with false; a child
        // failure skips only that child.
        val readerView = readerView ?: return
        val pageView = pageView ?: return
        val kmpdfPage = kmpdfPage ?: return

        // 取消正在执行的任务
        readerView.cancelJob(updateAnnotAttrTask)

        val updateAnnotAttrJob = object : KMWorker.Job<Boolean>() {
            override fun doInBackground(): Boolean {
                val widget = customWidget ?: return false
                // An empty area is never written to the page.
                if(area.isEmpty) return false
                val pageRelativeRect = readerView.getPageNoZoomSize(pageView.pageNum)
                if(pageRelativeRect.isEmpty) return false
                val setRectSuccess = widget.setRect(
                        kmpdfPage.convertRectToPage(readerView.isCropMode,
                                pageRelativeRect.width(), pageRelativeRect.height(), area))
                if(setRectSuccess && KMWidgetUtils.updateFormAp(widget as KMPDFWidget)) {
                    // update current annotation attr
                    onAnnotAttrChange()
                } else {
                    return false
                }
                // update group child ap
                for(itemWidgetImpl in list) {
                    // Children whose annotation is not a KMPDFWidget are skipped.
                    val widget = itemWidgetImpl?.onGetAnnotation() as? KMPDFWidget ?: continue
                    val setItemRectSuccess = widget.setRect(
                            kmpdfPage.convertRectToPage(readerView.isCropMode,
                                    pageRelativeRect.width(), pageRelativeRect.height(), itemWidgetImpl.areaRect))
                    if(setItemRectSuccess && KMWidgetUtils.updateFormAp(widget)) {
                        // update current annotation attr
                        itemWidgetImpl.onAnnotAttrChange()
                    } else {
                        continue
                    }

                }
                return true
            }
        }
        // Kept so the next call or the next ACTION_DOWN can cancel it.
        updateAnnotAttrTask = updateAnnotAttrJob
        readerView.equeueJob(updateAnnotAttrJob)
    }

    /**
     * 显示菜单
     */
    override fun showContextMenu(readerView: ReaderView?, pageView: PageView?, area: RectF) {
        isContextMenuShowing = true
        val scale = pageView?.scaleValue ?: 1f
        // 菜单位置按触摸边距进行偏移
        val newRect = RectF(area)
        // Half of touchBounds converted to unzoomed units: with touchBounds 60 and zoom 2 this is
        // 15. Left, top and bottom then move by +15 and right by -15.
        val offset = touchBounds * 0.5f / scale
        newRect.set(
                newRect.left + offset,
                newRect.top + offset,
                newRect.right - offset,
                newRect.bottom + offset
        )
        super.showContextMenu(readerView, pageView, newRect)
    }

    override fun dismissContextMenu(readerView: ReaderView?) {
        isContextMenuShowing = false
        super.dismissContextMenu(readerView)
    }


    /**
     * Scales each child's rectangle by the zoom and tests the point; one RectF is reused across
     * children, and an empty list gives false.
     */
    private fun isItemWidgetAreaContain(x: Float, y:Float) : Boolean {
        val pageView = pageView
        pageView ?: return false
        val scaleValue = pageView.scaleValue
        val res = RectF()
        return list.any {
            KMMathUtils.scaleRectF(it.areaRect, res, scaleValue)
            res.contains(x, y)
        }
    }

    /**
     * Moves every child by the same unzoomed offset as the group, keeping each child's aspect
     * ratio.
     */
    private fun onMove(offsetX: Float, offsetY: Float) {
        val pageView = pageView ?: return
        val scaleValue = pageView.scaleValue

        for(itemWidgetImpl in list) {
            val widget = itemWidgetImpl?.onGetAnnotation() as? KMPDFWidget ?: continue
            AnnotationDragHelper.translateAnnotation(widget, itemWidgetImpl.areaRect, AnnotationDragHelper.DragMode.TAP_RECT, offsetX, offsetY, scaleValue, true)
        }
    }

    /**
     * With a previous width of 236 and a new width of 272, the ratio is (272 - 36) / (236 - 36) =
     * 1.18, so offsetScale is 0.18. groupScale is multiplied before the no-change check.
     */
    private fun onScale(currentSize: Float, previousSize: Float) {
        val senseSize = currentSize - PADDING
        val oldSize = previousSize - PADDING
        val scale = senseSize / oldSize
        groupScale *= scale
        val offsetScale = scale - 1.0f
        if(offsetScale == 0.0f) return
        val pageView = pageView ?: return
        val scaleValue = pageView.scaleValue
        // 上层group放大后，内部所有控件对应改变
        val oldLeft = areaRect.left
        val oldTop = areaRect.top
        for(itemWidgetImpl in list) {
            val widget = itemWidgetImpl?.onGetAnnotation() as? KMPDFWidget ?: continue
            // 放大倍数扩展操作
            AnnotationDragHelper.translateAnnotation(widget, itemWidgetImpl.areaRect, AnnotationDragHelper.DragMode.RIGHT_BOTTOM,
                    itemWidgetImpl.areaRect.width() * offsetScale, itemWidgetImpl.areaRect.height() * offsetScale, scaleValue, true)
            // 同时移动对应的坐标点(相对于原始点的偏移)
            val offsetX = (itemWidgetImpl.areaRect.left - oldLeft - PADDING) * offsetScale
            val offsetY = (itemWidgetImpl.areaRect.top - oldTop - PADDING) * offsetScale

            AnnotationDragHelper.translateAnnotation(widget, itemWidgetImpl.areaRect,
                    AnnotationDragHelper.DragMode.TAP_RECT, offsetX, offsetY, scaleValue, true)
        }

        // update rect when scale group widget
        onItemWidgetChanged()
    }

    /**
     * Null when the annotation is not a KMPDFWidget or has no field name.
     */
    private fun getFieldName(widgetImpl: KMAnnotImpl<*>) : String? {
        val annotation =  widgetImpl.onGetAnnotation()
        val kmWidget = annotation as? KMPDFWidget
        return kmWidget?.fieldName
    }

    /**
     * 将widget并入到group内部处理
     */
    fun addItemWidget(widgetImpl: KMAnnotImpl<*>, changeArea : Boolean = true) {
        // check expected
        val kmWidget = widgetImpl.onGetAnnotation() as? KMPDFWidget
        // A child that is not a KMPDFWidget is ignored and not added.
        kmWidget ?: return
        // 将自身与被添加的组内控件进行对齐, 需要考虑groupScale改变的因素
        // 已对齐标准：同向一条直线
        if(list.isNotEmpty() && changeArea) {
            val readerView = readerView
            val pageView = pageView
            val pageRelativeRect = readerView.getPageNoZoomSize(pageView.pageNum)
            if(!pageRelativeRect.isEmpty) {
                // 选取最下方的控件
                val refImpl = list.maxBy { it.areaRect.bottom }
                val refX = refImpl.areaRect.left
                val refY = refImpl.areaRect.bottom
                // 设置间隔 需要看缩放倍数，默认与对应的item相差12
                val addPadding = 12f * groupScale
                val offsetX = refX - widgetImpl.areaRect.left
                // Adding the height to the bottom difference moves the top, not the bottom, to the
                // reference bottom plus the gap: a reference bottom of 300 with a gap of 12 puts
                // the new top at 312.
                val offsetY = (refY - widgetImpl.areaRect.bottom) + widgetImpl.areaRect.height() + addPadding
                // 平移到参考控件下方
                widgetImpl.areaRect.left += offsetX
                widgetImpl.areaRect.right += offsetX
                widgetImpl.areaRect.top += offsetY
                widgetImpl.areaRect.bottom += offsetY

                // 大小也要同步
                widgetImpl.areaRect.right += widgetImpl.areaRect.width() * (groupScale - 1)
                widgetImpl.areaRect.bottom += widgetImpl.areaRect.height() * (groupScale - 1)
                kmWidget.setRect(kmpdfPage.convertRectToPage(readerView.isCropMode, pageRelativeRect.width(), pageRelativeRect.height(), widgetImpl.areaRect))
                KMWidgetUtils.updateFormAp(kmWidget)
            }
        }
        // The child is added even when alignment was skipped, and duplicates are not checked.
        list.add(widgetImpl)
        onItemWidgetChanged()
    }

    /**
     * Removes the first child with a matching field name, or does nothing. If the list becomes
     * empty, onItemWidgetChanged returns early and area keeps its old value.
     */
    fun removeItemWidget(fieldName: String) {
        val wantedImpl = list.find {
            getFieldName(it) == fieldName
        } ?: return
        list.remove(wantedImpl)
        onItemWidgetChanged()
    }

    /**
     * Does not recompute area or the group rect.
     */
    fun clearItemWidgetList() {
        list.clear()
    }

    fun containItemWidget(fieldName: String): Boolean {
        return list.any {
            getFieldName(it) == fieldName
        }
    }

    /**
     * onDraw uses this to outline an unfocused group while one of its children is being edited.
     */
    fun anyItemFocused() : Boolean = list.any {
        it.isFocused
    }

    /**
     * Returns the first child with that field name.
     */
    fun getItemWidget(fieldName: String): KMPDFWidget? {
        return list.find {
            getFieldName(it) == fieldName
        }?.onGetAnnotation() as? KMPDFWidget
    }

    /**
     * Children without a field name are left out; order follows the list.
     */
    fun getItemWidgetFieldNames() : List<String> {
        return list.mapNotNull {
            getFieldName(it)
        }
    }

    /**
     * The rectangles come from the annotations, which setRect receives in page coordinates. If
     * field names repeat, toMap keeps the last child.
     */
    fun getItemWidgetRectMap() : Map<String, RectF> {
        return list.mapNotNull {
            val fieldName = getFieldName(it)
            if (fieldName != null) {
                fieldName to it.onGetAnnotation().rect
            } else {
                null
            }

        }.toMap()
    }

    fun getItemCount() : Int {
        return list.size
    }

    fun getFieldGroupType() : FieldGroupType? {
        // all() is true for an empty list, so an empty group is checked first and gives null.
        val isForCheckbox = list.isNotEmpty() && list.all {
            it is KMPDFCheckboxWidgetImpl
        }
        return if(isForCheckbox) {
            val impl = list.first()
            val kmWidget = impl?.onGetAnnotation() as? KMPDFCheckboxWidget
            kmWidget ?: return null
            when (kmWidget.checkBoxStyle) {
                KMPDFCheckboxWidget.PSOCheckboxStyle.PSO_CHECKBOX_CIRCLE -> FieldGroupType.RADIO
                KMPDFCheckboxWidget.PSOCheckboxStyle.PSO_CHECKBOX_TICK -> FieldGroupType.CHECKBOX
                null -> null
            }
        } else {
            null
        }
    }

    fun getItemWidgetIsRequired() : Boolean? {
        // 取第一个控件的必填状态
        return list.firstOrNull()?.isRequired
    }

    /**
     * Sets area to the union of the children's rectangles plus PADDING on each side. Children
     * (10,10,110,40) and (10,52,110,82) give (-26,-26,146,118). The group rect is written only
     * once the page size is known, and no appearance is regenerated here.
     */
    fun onItemWidgetChanged() {
        val readerView = readerView ?: return
        val pageView = pageView ?: return
        val kmpdfPage = kmpdfPage ?: return

        if(list.isEmpty()) return
        val tmpRect = RectF(list.first().areaRect)
        list.forEach {
            val rect = it.areaRect
            if (rect.left < tmpRect.left) {
                tmpRect.left = rect.left
            }
            if (rect.right > tmpRect.right) {
                tmpRect.right = rect.right
            }
            if (rect.top < tmpRect.top) {
                tmpRect.top = rect.top
            }
            if (rect.bottom > tmpRect.bottom) {
                tmpRect.bottom = rect.bottom
            }
        }
        // A union with zero width or height leaves area and the group rect unchanged.
        if(tmpRect.isEmpty) return

        //this append PADDING, 目前是统一的padding大小
        tmpRect.left -= PADDING
        tmpRect.right += PADDING
        tmpRect.top -= PADDING
        tmpRect.bottom += PADDING
        // area is updated even if the page size check below stops the page write.
        area.set(tmpRect)

        val pageRelativeRect = readerView.getPageNoZoomSize(pageView.pageNum)
        if(pageRelativeRect.isEmpty) return

        customWidget?.setRect(
                kmpdfPage.convertRectToPage(readerView.isCropMode,
                        pageRelativeRect.width(), pageRelativeRect.height(), tmpRect))

    }
}
