/*
 * Recomputes a form widget's page rectangle from the dragged area in a background job, then
 * regenerates its appearance and repaints the page view. updateAnnotAttr cancels the previously
 * queued job before it queues a new one. The job reports failure and skips the repaint if any
 * needed object is missing, the page size is empty, or setRect rejects the rectangle.
 */
package com.briribex.kmpdfreader.proxy.form;

import android.graphics.RectF;

import com.briribex.kmpdfkit.annotation.form.KMPDFSignatureWidget;
import com.briribex.kmpdfkit.annotation.form.KMPDFWidget;
import com.briribex.kmpdfreader.proxy.KMPDFAnnotDefaultImpl;
import com.briribex.kmpdfreader.reader.ReaderView;
import com.briribex.kmpdfreader.utils.KMWidgetUtils;

/**
 * Widget 默认实现类。
 */
public class KMPDFWidgetDefaultImpl extends KMPDFAnnotDefaultImpl {

	/**
	 * 在后台设置 Widget 区域并更新外观
	 */
	@Override
	protected void updateAnnotAttr() {
		if(readerView != null){
			// The previous job is cancelled first, so a newer drag replaces an older pending
			// update instead of running after it.
			readerView.cancelJob(updateAnnotAttrTask);

			updateAnnotAttrTask = new UpdateAnnotAttrJob() {
				// Set on the worker; onAnnotAttrChange then runs on the UI thread in onPostExecute.
				private boolean attrChanged;

				@Override
				public Boolean doInBackground() {
					KMPDFWidget curWidget = (KMPDFWidget)kmpdfAnnotation;
					if(readerView == null || pageView == null || kmpdfPage == null || dragArea == null || dragArea.isEmpty() || curWidget == null){
						return false;
					}

					// 区域使用去除了缩放比例后的页面尺寸
					RectF rawSize = readerView.getPageNoZoomSize(pageView.getPageNum());
					if(rawSize.isEmpty()){
						return false;
					}

					// dragArea is converted into page coordinates using the unzoomed page size and
					// crop mode. If setRect refuses the result, the job fails before any
					// appearance work.
					if(!curWidget.setRect(kmpdfPage.convertRectToPage(readerView.isCropMode(), rawSize.width(), rawSize.height(), dragArea)))
					{
						return false;
					}

					// Signature fields always count as changed. Only unsigned ones get a
					// regenerated appearance, so an applied signature's appearance is left as it
					// is.
					if (curWidget.getWidgetType() == KMPDFWidget.PSOWidgetType.PSO_Widget_SignatureFields) {
						if(!((KMPDFSignatureWidget)curWidget).isSigned()) {
							KMWidgetUtils.updateFormAp(curWidget);
						}
						attrChanged = true;
					}
					else if(KMWidgetUtils.updateFormAp(curWidget))
					{
						attrChanged = true;
					}

					return true;
				}

				@Override
				public void onPostExecute(Boolean success) {
					// The parent receives attrChanged rather than success, so a moved widget whose
					// appearance update failed still repaints but reports no attribute change.
					super.onPostExecute(attrChanged);
					if(success && pageView != null){
						pageView.invalidate();
					}
				}
			};

			readerView.equeueJob(updateAnnotAttrTask);
		}
	}
}
