/*
 * Computes the on-screen rectangle of every page for a continuous-scroll reader, together with the
 * total content size. Callers give page sizes, a zoom factor and screen orientation. refresh then
 * reads the reader's size and modes and builds pagesLocations in page order. Each page is fitted
 * by a base factor that makes the widest or tallest page fill the reader, then multiplied by
 * mScale. Pages are stacked vertically or laid side by side with space between them, in one or two
 * columns, optionally with a centered cover page. The getters return the stored rects, so refresh
 * must run after any setter.
 */
package com.briribex.kmpdfreader.reader;

import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

public class PDFContinueLayoutManager extends PDFLayoutManager {

	/**
	 * Source of the width, height and the vertical, double-page and cover-page modes, read on each
	 * refresh.
	 */
	private ReaderView readerView;
	/**
	 * Unzoomed page sizes in page order, one rect per page index. They are returned unchanged by
	 * getPageNoZoomRect.
	 */
	private List<android.graphics.RectF> pagesizes;
	/**
	 * Layout result rebuilt by refresh; entry i is the final rect of page i in content
	 * coordinates.
	 */
	private ArrayList<android.graphics.RectF> pagesLocations;
	private boolean isScreenVertical = false;
	/**
	 * Column maxima used only by the double-page layouts, reset at the start of each refresh.
	 */
	private float double_left_item_max_width = 0;
	private float double_right_item_max_width = 0;
	private float double_item_max_width = 0;
	private float double_item_max_height = 0;
	/**
	 * Largest page width and height used by the single-column and side-by-side layouts. The two
	 * maxima can come from different pages.
	 */
	private float item_max_width = 0;
	private float item_max_height = 0;
	/**
	 * Total laid-out size including zoom and gaps, set by refresh.
	 */
	private float content_width;
	private float content_height;



	public PDFContinueLayoutManager(ReaderView readerView) {
		this.readerView = readerView;
	}

	/**
	 * Only stores the zoom; the rects change after the next refresh.
	 */
	@Override
	public PDFLayoutManager setScale(float scale) {
		this.mScale = scale;
		return this;
	}

	@Override
	float getRealPDFScale(int position) {
		if(pagesizes != null && pagesLocations != null && pagesizes.size() != 0 && pagesizes.size() > position){
			android.graphics.RectF pageSize = pagesizes.get(position);
			android.graphics.RectF pageLocation = pagesLocations.get(position);
			if(pageSize != null && !pageSize.isEmpty()
					&& pageLocation != null && !pageLocation.isEmpty()){
				return pageLocation.width() / pageSize.width();
			}
		}
		return 1;
	}

	@Override
	public android.graphics.RectF getPageRect(int index) {
		if(pagesLocations == null || pagesLocations.size() == 0 || pagesLocations.size() <= index){
			return new android.graphics.RectF();
		}
		return pagesLocations.get(index);
	}

	@Override
	android.graphics.RectF getPageNoZoomRect(int index) {
		if(pagesizes == null || pagesizes.size() == 0 || pagesizes.size() <= index){
			return new android.graphics.RectF();
		}
		return pagesizes.get(index);
	}

	@Override
	public float getContentWidth() {
		return content_width;
	}

	@Override
	public float getContentHeight() {
		return content_height;
	}

	@Override
	public PDFLayoutManager setPagesizes(List<android.graphics.RectF> pagesizes) {
		this.pagesizes = pagesizes;
		return this;
	}

	@Override
	public PDFLayoutManager setScreenVertical(boolean verticalState) {
		this.isScreenVertical = verticalState;
		return this;
	}

	/**
	 * Page size multiplied by the current zoom. refresh multiplies it again by base, so each final
	 * rect is natural size × mScale × base.
	 */
	private android.graphics.RectF getPageSizeForScale(int index){
		if(pagesizes == null || pagesizes.size() == 0 || pagesizes.size() <= index){
			return new android.graphics.RectF();
		}
		return scale(pagesizes.get(index), mScale);
	}

	@Override
	public void refresh() {
		if(pagesizes == null || pagesizes.size() == 0){
			return;
		}

		double_left_item_max_width = 0;
		double_right_item_max_width = 0;
		double_item_max_width = 0;
		double_item_max_height = 0;
		item_max_width = 0;
		item_max_height = 0;

		boolean isVerticalMode = readerView.isVerticalMode(); // 是否垂直滑動
		boolean isCoverPageMode = readerView.isCoverPageMode(); // 首頁顯示為封面頁
		boolean isDoublePageMode = readerView.isDoublePageMode(); // 當為雙頁模式
		final int count = pagesizes.size();

		pagesLocations = new ArrayList<>(count);
		readerWidth = readerView.getWidth();
		readerHeight = readerView.getHeight();
		content_width = 0;
		content_height = 0;

		if(isScreenVertical) {
			if (!isDoublePageMode && isVerticalMode) {
				// 單頁+垂直滑動
				for (int i = 0; i < count; i++) {
					android.graphics.RectF s = pagesizes.get(i);
					item_max_width = Math.max(item_max_width, s.width());
				}

				// Fits the widest page to the reader width. For a 1080 reader with a 612-wide
				// widest page, base ≈ 1.765, and content_width = 1080 × mScale.
				float base = readerWidth / item_max_width;

				content_width = item_max_width * base * mScale;

				// Each page is centered horizontally in the wider of reader and content. Pages are
				// stacked downward, with space added after each one.
				for (int i = 0; i < count; i++) {

					// 1.确定位置
					android.graphics.RectF rect = scale(getPageSizeForScale(i), base);

					// 2.偏移位置
					rect.offset((Math.max(readerWidth, content_width) - rect.width()) / 2, content_height);

					// 3.叠加位置
					content_height += rect.height();

					// 4.叠加大小
					content_height += space;

					// Pages are appended in index order, so add(i, …) always appends.
					pagesLocations.add(i, rect);
				}

				// reduce the last height plus space
				content_height -= space;

				// When all pages together are shorter than the reader, the whole stack is moved
				// down to sit vertically centered.
				if (content_height < readerHeight) {
					for (android.graphics.RectF rect : pagesLocations) {
						rect.offset(0, (readerHeight - content_height) / 2);
					}
				}
			} else if ((!isDoublePageMode && !isVerticalMode) || (isDoublePageMode && !isVerticalMode && !isCoverPageMode) || (isDoublePageMode && !isVerticalMode && isCoverPageMode)) {
				// 單頁+水平滑動 or 雙頁+水平滑動(不為封面) or 雙頁+水平滑動(封面)
				for (int i = 0; i < count; i++) {
					android.graphics.RectF s = pagesizes.get(i);
					item_max_width = Math.max(item_max_width, s.width());
					item_max_height = Math.max(item_max_height, s.height());
				}

				float base;

				// Fits by whichever side binds. For a 1080×1920 reader and a 600×800 page, 0.75 >
				// 0.5625, so base = 1080/600 = 1.8 and the page becomes 1080×1440. A page taller
				// than the reader's proportion fits the height instead.
				if (item_max_width / item_max_height > readerWidth / readerHeight) {
					base = readerWidth / item_max_width;
				} else {
					base = readerHeight / item_max_height;
				}

				content_height = item_max_height * base * mScale;

				// Pages are placed left to right, each vertically centered in the taller of reader
				// and content.
				for (int i = 0; i < count; i++) {

					// 1.确定位置
					android.graphics.RectF rect = scale(getPageSizeForScale(i), base);

					// 2.偏移位置
					rect.offset(content_width, (Math.max(readerHeight, content_height) - rect.height()) / 2);

					// 3.叠加位置
					content_width += rect.width();

					// 4.叠加大小
					content_width += space;

					pagesLocations.add(i, rect);

				}

				// reduce the last width plus space
				content_width -= space;

				// A row narrower than the reader is moved right so that it is centered.
				if (content_width < readerWidth) {
					for (android.graphics.RectF rect : pagesLocations) {
						rect.offset((readerWidth - content_width) / 2, 0);
					}
				}
			} else if (isDoublePageMode && isVerticalMode && !isCoverPageMode) {
				// 雙頁+垂直滑動(不為封面)
				float base;

				// Even indexes form the left column and odd indexes the right column. Each
				// column's widest page is tracked separately.
				for (int i = 0; i < count; ) {
					android.graphics.RectF d0 = pagesizes.get(i);
					double_left_item_max_width = Math.max(double_left_item_max_width, d0.width());
					i++;

					if (i < count) {
						android.graphics.RectF d1 = pagesizes.get(i);
						double_right_item_max_width = Math.max(double_right_item_max_width, d1.width());
						i++;
					}
				}

				// Makes the two widest columns plus one gap exactly fill the reader. For a reader
				// of 1080, a space of 20 and both maxima 600, base = 1060/1200 ≈ 0.883.
				base = (float) (readerWidth - space) / (float) (double_left_item_max_width + double_right_item_max_width);

				// With the numbers above this gives 1060 × mScale + 20. The gap is not zoomed.
				content_width = (float) (double_left_item_max_width + double_right_item_max_width) * base * mScale + space;

				// X of the seam: the right edge of the left column, 530 × mScale in the example.
				float pivot = (double_left_item_max_width * base) * mScale;

				// Nonzero only when zoomed below 1. It centers the narrower pair in the reader.
				float shift = (Math.max(readerWidth, content_width) - content_width) / 2;

				for (int i = 0; i < count; ) {

					android.graphics.RectF l = getPageSizeForScale(i);
					l = scale(l, base);
					android.graphics.RectF r = null;

					// Left pages are right-aligned to the seam; right pages start one gap past it.
					l.offset(pivot - (l.width()) + shift, content_height);
					pagesLocations.add(i, l);

					// r stays an empty rect when the last page has no partner, so it adds zero
					// height to the row.
					r = new android.graphics.RectF();
					i++;
					if (i < count) {
						r.set(scale(getPageSizeForScale(i), base));
						r.offset(pivot + space + shift, content_height);
						pagesLocations.add(i, r);
					}

					// Each row is as tall as its taller page, plus one gap.
					content_height += (Math.max(l.height(), null != r ? r.height() : 0) + space);

					i++;
				}


				// reduce the last height plus space
				content_height -= space;

				if (content_height < readerHeight) {
					for (android.graphics.RectF _rect : pagesLocations) {
						_rect.offset(0, (readerHeight - content_height) / 2);
					}
				}

			} else if (isDoublePageMode && isVerticalMode && isCoverPageMode) {
				// 雙頁+垂直滑動(封面)
				float base;

				// The cover page (index 0) seeds the left-column maximum, so a wide cover also
				// shrinks base for every other page.
				double_left_item_max_width = pagesizes.get(0).width();

				for (int i = 1; i < count; ) {
					android.graphics.RectF d0 = pagesizes.get(i);
					double_left_item_max_width = Math.max(double_left_item_max_width, d0.width());
					i++;

					if (i < count) {
						android.graphics.RectF d1 = pagesizes.get(i);
						double_right_item_max_width = Math.max(double_right_item_max_width, d1.width());
						i++;
					}
				}

				base = (float) (readerWidth - space) / (float) (double_left_item_max_width + double_right_item_max_width);

				content_width = (float) (double_left_item_max_width + double_right_item_max_width) * base * mScale + space;

				float pivot = (double_left_item_max_width * base) * mScale;

				float shift = (Math.max(readerWidth, content_width) - content_width) / 2;

				android.graphics.RectF l = getPageSizeForScale(0);
				l = scale(l, base);
				// The cover sits alone at the top, centered across the full content width.
				l.offset((content_width - l.width()) / 2 + shift, 0);
				pagesLocations.add(0, l);

				content_height += l.height() + space;

				// After the cover, pairs start at index 1, so odd indexes go left and even indexes
				// go right.
				for (int i = 1; i < count; ) {

					l = getPageSizeForScale(i);
					l = scale(l, base);
					android.graphics.RectF r = null;

					l.offset(pivot - (l.width()) + shift, content_height);
					pagesLocations.add(i, l);

					r = new android.graphics.RectF();
					i++;
					if (i < count) {
						r.set(scale(getPageSizeForScale(i), base));
						r.offset(pivot + space + shift, content_height);
						pagesLocations.add(i, r);
					}

					content_height += (Math.max(l.height(), null != r ? r.height() : 0) + space);

					i++;
				}

				// reduce the last height plus space
				content_height -= space;

				if (content_height < readerHeight) {
					for (android.graphics.RectF _rect : pagesLocations) {
						_rect.offset(0, (readerHeight - content_height) / 2);
					}
				}
			}
		}
		else{
			// Landscape screen: the same four layouts follow. Only the side-by-side one differs,
			// always fitting page height.
			if (!isDoublePageMode && isVerticalMode) {
				// 單頁+垂直滑動
				for (int i = 0; i < count; i++) {
					android.graphics.RectF s = pagesizes.get(i);
					item_max_width = Math.max(item_max_width, s.width());
					item_max_height = Math.max(item_max_height, s.height());
				}

				// Fits the widest page to the reader width, as in the portrait case; the height
				// maximum is not used here.
				float base = readerWidth / item_max_width;

				content_width = item_max_width * base * mScale;

				for (int i = 0; i < count; i++) {

					// 1.确定位置
					android.graphics.RectF rect = scale(getPageSizeForScale(i), base);

					// 2.偏移位置
					rect.offset((Math.max(readerWidth, content_width) - rect.width()) / 2, content_height);

					pagesLocations.add(i, rect);

					// 3.叠加位置
					content_height += rect.height();

					// 4.叠加大小
					content_height += space;
				}

				// reduce the last height plus space
				content_height -= space;

				if (content_height < readerHeight) {
					for (android.graphics.RectF rect : pagesLocations) {
						rect.offset(0, (readerHeight - content_height) / 2);
					}
				}
			} else if ((!isDoublePageMode && !isVerticalMode) || (isDoublePageMode && !isVerticalMode && !isCoverPageMode) || (isDoublePageMode && !isVerticalMode && isCoverPageMode)) {
				// 單頁+水平滑動 or 雙頁+水平滑動(不為封面) or 雙頁+水平滑動(封面)
				for (int i = 0; i < count; i++) {
					android.graphics.RectF s = pagesizes.get(i);
					item_max_height = Math.max(item_max_height, s.height());
				}

				// Height-only fit: the tallest page fills the reader height, however wide the
				// pages are.
				float base = readerHeight / item_max_height;

				// Equal to item_max_height × base × mScale, because base is readerHeight divided
				// by item_max_height.
				content_height = readerHeight * mScale;

				for (int i = 0; i < count; i++) {

					// 1.确定位置
					android.graphics.RectF rect = scale(getPageSizeForScale(i), base);

					// 2.偏移位置
					rect.offset(content_width, (Math.max(readerHeight, content_height) - rect.height()) / 2);

					pagesLocations.add(i, rect);

					// 3.叠加位置
					content_width += rect.width();

					// 4.叠加大小
					content_width += space;
				}

				// reduce the last width plus space
				content_width -= space;

				if (content_width < readerWidth) {
					for (android.graphics.RectF rect : pagesLocations) {
						rect.offset((readerWidth - content_width) / 2, 0);
					}
				}
			} else if (isDoublePageMode && isVerticalMode && !isCoverPageMode) {
				// 雙頁+垂直滑動(不為封面)
				float base;

				// Same two-column layout as in the portrait branch: even indexes left, odd right,
				// the seam at pivot, rows as tall as their taller page.
				for (int i = 0; i < count; ) {
					android.graphics.RectF d0 = pagesizes.get(i);
					double_left_item_max_width = Math.max(double_left_item_max_width, d0.width());
					i++;

					if (i < count) {
						android.graphics.RectF d1 = pagesizes.get(i);
						double_right_item_max_width = Math.max(double_right_item_max_width, d1.width());
						i++;
					}
				}

				base = (float) (readerWidth - space) / (float) (double_left_item_max_width + double_right_item_max_width);

				content_width = (float) (double_left_item_max_width + double_right_item_max_width) * base * mScale + space;

				float pivot = (double_left_item_max_width * base) * mScale;

				float shift = (Math.max(readerWidth, content_width) - content_width) / 2;

				for (int i = 0; i < count; ) {

					android.graphics.RectF l = getPageSizeForScale(i);
					l = scale(l, base);
					android.graphics.RectF r = null;

					l.offset(pivot - (l.width()) + shift, content_height);
					pagesLocations.add(i, l);

					r = new android.graphics.RectF();
					i++;
					if (i < count) {
						r.set(scale(getPageSizeForScale(i), base));
						r.offset(pivot + space + shift, content_height);
						pagesLocations.add(i, r);
					}

					content_height += (Math.max(l.height(), null != r ? r.height() : 0) + space);

					i++;
				}


				// reduce the last height plus space
				content_height -= space;

				if (content_height < readerHeight) {
					for (android.graphics.RectF _rect : pagesLocations) {
						_rect.offset(0, (readerHeight - content_height) / 2);
					}
				}

			} else if (isDoublePageMode && isVerticalMode && isCoverPageMode) {
				// 雙頁+垂直滑動(封面)
				float base;

				// Same cover layout as in the portrait branch: a centered cover, then pairs from
				// index 1.
				double_left_item_max_width = pagesizes.get(0).width();

				for (int i = 1; i < count; ) {
					android.graphics.RectF d0 = pagesizes.get(i);
					double_left_item_max_width = Math.max(double_left_item_max_width, d0.width());
					i++;

					if (i < count) {
						android.graphics.RectF d1 = pagesizes.get(i);
						double_right_item_max_width = Math.max(double_right_item_max_width, d1.width());
						i++;
					}
				}

				base = (float) (readerWidth - space) / (float) (double_left_item_max_width + double_right_item_max_width);

				content_width = (float) (double_left_item_max_width + double_right_item_max_width) * base * mScale + space;

				float pivot = (double_left_item_max_width * base) * mScale;

				float shift = (Math.max(readerWidth, content_width) - content_width) / 2;

				android.graphics.RectF l = getPageSizeForScale(0);
				l = scale(l, base);
				l.offset((content_width - l.width()) / 2 + shift, 0);
				pagesLocations.add(0, l);

				content_height += l.height() + space;

				for (int i = 1; i < count; ) {

					l = getPageSizeForScale(i);
					l = scale(l, base);
					android.graphics.RectF r = null;

					l.offset(pivot - (l.width()) + shift, content_height);
					pagesLocations.add(i, l);

					r = new android.graphics.RectF();
					i++;
					if (i < count) {
						r.set(scale(getPageSizeForScale(i), base));
						r.offset(pivot + space + shift, content_height);
						pagesLocations.add(i, r);
					}

					content_height += (Math.max(l.height(), null != r ? r.height() : 0) + space);

					i++;
				}

				// reduce the last height plus space
				content_height -= space;

				if (content_height < readerHeight) {
					for (android.graphics.RectF _rect : pagesLocations) {
						_rect.offset(0, (readerHeight - content_height) / 2);
					}
				}
			}
		}
	}

    /**
     * Multiplies all four edges, so a rect whose left or top is not zero also moves away from the
     * origin.
     */
    private RectF scale(RectF rect, float scale) {
        return new RectF(
                rect.left * scale,
                rect.top * scale,
                rect.right * scale,
                rect.bottom * scale
        );
	}
}
