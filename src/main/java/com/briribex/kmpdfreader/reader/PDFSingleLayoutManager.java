/*
 * Computes where each page of a document sits inside one scrollable content area, and how big that
 * area is. It handles single pages or two-page rows, scrolling vertically or horizontally, and an
 * optional lone first page in two-page mode. Callers pass raw page sizes through setPagesizes and
 * a zoom through setScale, then call refresh. refresh reads the view's size and mode flags and
 * rebuilds the list of placed rectangles. getPageRect, getRealPDFScale and the content-size
 * getters only return what the last refresh stored, so changes to sizes, zoom or mode show up only
 * after refresh runs again.
 */
package com.briribex.kmpdfreader.reader;

import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

public class PDFSingleLayoutManager extends PDFLayoutManager {
    /**
     * Raw page sizes as handed to setPagesizes. The list reference itself is stored, and refresh
     * only reads from it.
     */
    private List<RectF> pagesizes;
    /**
     * Placed page rectangles in content coordinates, indexed by page number. Each refresh with
     * pages replaces this with a new list, and it stays null until the first such refresh.
     */
    private ArrayList<RectF> pagesLocations;

    private boolean isScreenVertical = false;
    private float double_left_item_max_width = 0;
    private float double_right_item_max_width = 0;
    /**
     * Widest combined raw width of any two-page row, and tallest page in any row. Only the
     * two-page branches of refresh fill these, after resetting them.
     */
    private float double_item_max_width = 0;
    private float double_item_max_height = 0;
    /**
     * Largest raw page width and height, possibly from different pages. Only the single-page
     * branches use them, to choose the fit scale.
     */
    private float item_max_width = 0;
    private float item_max_height = 0;

    private ReaderView readerView;
    /**
     * Total scrollable size of the laid-out content in view pixels. Both start at 0 in each
     * refresh, and across the scroll direction they are never smaller than the view.
     */
    private float content_width;
    private float content_height;

    public PDFSingleLayoutManager(ReaderView kmdfView) {
        this.readerView = kmdfView;
    }

    @Override
    public PDFLayoutManager setScale(float scale) {
        super.mScale = scale;
        return this;
    }

    @Override
    float getRealPDFScale(int position) {
        // Returns 1 when no layout exists yet or position is past the end of either list, so
        // callers get an identity scale instead of an exception.
        if (pagesizes == null || pagesLocations == null || pagesizes.size() == 0 || pagesizes.size() <= position
                || pagesLocations.size() <= position)
            return 1;

        RectF pagesize = pagesizes.get(position);
        RectF pageLocations = pagesLocations.get(position);
        // An empty rectangle also yields 1, which keeps a zero raw width out of the division
        // below.
        if (pagesize == null || pagesize.isEmpty() || pageLocations == null || pageLocations.isEmpty())
            return 1;

        float pagesizeW = pagesize.width();
        float pageLocationsW = pageLocations.width();

        // Pages are scaled uniformly, so the width ratio also serves as the height ratio. Example:
        // a raw width of 600 placed 1080 wide gives 1.8.
        return pageLocationsW / pagesizeW;
    }

    @Override
    public RectF getPageRect(int position) {
        // Returns the stored RectF itself, so changing it alters the layout until the next
        // refresh. Out-of-range positions get a fresh empty rectangle.
        if (pagesLocations != null && pagesLocations.size() != 0 && pagesLocations.size() > position) {
            return pagesLocations.get(position);
        }
        return new RectF();
    }

    @Override
    RectF getPageNoZoomRect(int position) {
        // Returns the raw, unzoomed size, with the same empty-rectangle fallback as getPageRect.
        if (pagesizes != null && pagesizes.size() != 0 && pagesizes.size() > position) {
            return pagesizes.get(position);
        }
        return new RectF();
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
    public PDFLayoutManager setPagesizes(List<RectF> pageSizes) {
        this.pagesizes = pageSizes;
        return this;
    }

    @Override
    public PDFLayoutManager setScreenVertical(boolean isScreenVertical) {
        this.isScreenVertical = isScreenVertical;
        return this;
    }

    /**
     * Applies only the zoom mScale. Each refresh branch then multiplies by its own fit scale, so
     * the final factor is mScale times the fit.
     */
    private RectF getPageSizeForScale(int i) {
        if (pagesizes != null && pagesizes.size() != 0 && pagesizes.size() > i) {
            return scale(pagesizes.get(i), mScale);
        }
        return new RectF();
    }

    @Override
    public void refresh() {
        // With no pages, the previous layout and content size are kept unchanged.
        if (pagesizes == null || pagesizes.size() == 0)
            return;

        float maxi;
        float scale;

        // Cleared so maxima from an earlier refresh, possibly in another mode, do not carry into
        // this fit.
        double_left_item_max_width = 0;
        double_right_item_max_width = 0;
        double_item_max_width = 0;
        double_item_max_height = 0;
        item_max_width = 0;
        item_max_height = 0;

        // Modes are read fresh on each call, and their combination selects exactly one of the six
        // branches below.
        boolean isVertical = readerView.isVerticalMode();
        boolean isCover = readerView.isCoverPageMode();
        boolean isDouble = readerView.isDoublePageMode();

        int len = pagesizes.size();
        pagesLocations = new ArrayList<RectF>(len);
        // The view size is captured here and used by every branch for the fit and for slot sizes.
        readerWidth = readerView.getWidth();
        readerHeight = readerView.getHeight();
        content_width = 0;
        content_height = 0;

        // One page per row, stacked top to bottom.
        if (!isDouble && isVertical) {
            for (int i = 0; i < len; i++) {
                RectF pagesize = pagesizes.get(i);

                // item size
                item_max_width = Math.max(item_max_width, pagesize.width());
                item_max_height = Math.max(item_max_height, pagesize.height());
            }

            // If the largest page box is relatively wider than the view, fit to width, otherwise
            // to height, so that box fits fully at zoom 1. Example: a 600x800 box in a 1080x1920
            // view gives 0.75 > 0.5625, so the scale is 1080/600 = 1.8.
            if ((item_max_width / item_max_height) > (readerWidth / readerHeight))
                maxi = readerWidth / item_max_width;
            else
                maxi = readerHeight / item_max_height;

            scale = maxi;

            // Content is at least as wide as the view, so narrower pages are centred horizontally
            // by left below.
            content_width = Math.max(item_max_width * mScale * scale, readerWidth);
            for (int i = 0; i < len; i++) {
                RectF pageSize = getPageSizeForScale(i);
                RectF modSize = scale(pageSize, scale);

                // Space left above the page if it were centred in a slot one view high.
                float top = (readerHeight - modSize.height()) / 2;

                // A page too tall for its own slot with half-gap margins is packed instead. The
                // first page sits flush at the top and later ones sit one gap below the previous
                // bottom.
                if (top < space / 2) {
                    float left = (content_width - modSize.width()) / 2;

                    if (i == 0)
                        modSize.offset(left, content_height);
                    else
                        modSize.offset(left, content_height + space);

                    // The content ends at this page's bottom edge; the next page is offset by
                    // the gap.
                    content_height = modSize.bottom;
                } else {
                    // Otherwise the page gets a whole view-high slot and is centred in it.
                    // Example: a 1080x1440 page in a 1920 view gets top 240, and the content grows
                    // by 1920.
                    float left = (content_width - modSize.width()) / 2;

                    modSize.offset(left, content_height + top);
                    content_height += readerHeight;
                }
                // Pages are visited in order, so adding at index i is the same as appending.
                pagesLocations.add(i, modSize);
            }
        } else if (!isDouble && !isVertical) {
            // Horizontal mirror of the branch above: pages run left to right and content_height is
            // fixed first.
            for (int i = 0; i < len; i++) {
                RectF pagesize = pagesizes.get(i);

                // item size
                item_max_width = Math.max(item_max_width, pagesize.width());
                item_max_height = Math.max(item_max_height, pagesize.height());
            }

            if ((item_max_width / item_max_height) > (readerWidth / readerHeight))
                maxi = readerWidth / item_max_width;
            else
                maxi = readerHeight / item_max_height;

            scale = maxi;

            // Content is at least as tall as the view, so shorter pages are centred vertically.
            content_height = Math.max(item_max_height * mScale * scale, readerHeight);
            for (int i = 0; i < len; i++) {
                RectF pageSize = getPageSizeForScale(i);
                RectF modSize = scale(pageSize, scale);

                float left = (readerWidth - modSize.width()) / 2;

                // A page wider than the view minus half-gap margins is packed one gap after the
                // previous right edge. Otherwise it gets a view-wide slot and is centred in it.
                if (left < space / 2) {
                    float top = (content_height - modSize.height()) / 2;

                    if (i == 0)
                        modSize.offset(content_width, top);
                    else
                        modSize.offset(content_width + space, top);

                    content_width = modSize.right;
                } else {
                    float top = (content_height - modSize.height()) / 2;

                    modSize.offset(content_width + left, top);
                    content_width += readerWidth;
                }
                pagesLocations.add(i, modSize);
            }
        } else if (isDouble && isVertical && !isCover) {
            // Rows are pairs (0,1), (2,3) and so on. With an odd page count, the last page's
            // partner is an empty, zero-size rectangle.
            for (int i = 0; i < len; i += 2) {
                RectF pagesize1 = pagesizes.get(i);
                RectF pagesize2 = new RectF();
                if (i + 1 < len) {
                    pagesize2.set(pagesizes.get(i + 1));
                }

                // item size
                double_item_max_width = Math.max(double_item_max_width, pagesize1.width() + pagesize2.width());
                double_item_max_height = Math.max(double_item_max_height, Math.max(pagesize1.height(), pagesize2.height()));
            }

            // Same fit rule as single mode, but the row width includes one unscaled gap between
            // the two pages.
            if (((double_item_max_width + space) / double_item_max_height) > (readerWidth / readerHeight))
                maxi = readerWidth / (double_item_max_width + space);
            else
                maxi = readerHeight / double_item_max_height;

            scale = maxi;

            // The gap is added after zooming because it is already in view pixels.
            content_width = Math.max(double_item_max_width * mScale * scale + space, readerWidth);

            for (int i = 0; i < len; i += 2) {
                RectF pageSize1 = scale(getPageSizeForScale(i), scale);
                RectF pageSize2 = new RectF();
                if (i + 1 < len) {
                    pageSize2.set(scale(getPageSizeForScale(i + 1), scale));
                }

                // set top position
                float left = (content_width - pageSize1.width() - space - pageSize2.width()) / 2;

                float modHeight = Math.max(pageSize1.height(), pageSize2.height());
                // If a row plus a gap fits the view height, it gets a view-high slot, and each
                // page is centred by its own height.
                if (modHeight + space < readerHeight) {
                    float top1 = (readerHeight - pageSize1.height()) / 2;
                    pageSize1.offset(left, content_height + top1);
                    if (i + 1 < len) {
                        float top2 = (readerHeight - pageSize2.height()) / 2;
                        pageSize2.offset(pageSize1.right + space, content_height + top2);
                    }
                    content_height += readerHeight;
                } else {
                    // Otherwise rows are packed with half a gap above and below. The first row
                    // gets no top half, so rows end up one full gap apart.
                    float top1 = (modHeight - pageSize1.height()) / 2;
                    if (i == 0)
                        pageSize1.offset(left, content_height + top1);
                    else
                        pageSize1.offset(left, content_height + space / 2 + top1);
                    if (i + 1 < len) {
                        float top2 = (modHeight - pageSize2.height()) / 2;
                        if (i == 0)
                            pageSize2.offset(pageSize1.right + space, content_height + top2);
                        else
                            pageSize2.offset(pageSize1.right + space, content_height + space / 2 + top2);
                    }
                    // Example with a gap of 20 and two 2000-high rows: row 0 ends at 2010, row 1
                    // starts at 2020 and ends at 4030, then is trimmed to 4020.
                    content_height = (i == 0 ? content_height : content_height + space / 2) + modHeight + space / 2;
                    if (i + 2 >= len)
                        content_height -= space / 2;
                }

                pagesLocations.add(i, pageSize1);
                // A lone page's empty partner is not added, so the list length matches the page
                // count.
                if (!pageSize2.isEmpty()) {
                    pagesLocations.add(i + 1, pageSize2);
                }
            }
        } else if (isDouble && isVertical && isCover) {
            // fake item_max_width
            double_item_max_width = pagesizes.get(0).width();
            // Seeding the maxima with the first page's raw size lets that lone page count toward
            // the fit even though it is in no pair.
            double_item_max_height = pagesizes.get(0).height();

            // item size
            for (int i = 1; i < len; i += 2) {
                // After the lone first page, pairs are (1,2), (3,4) and so on.
                RectF pagesize1 = pagesizes.get(i);
                RectF pagesize2 = new RectF();
                if (i + 1 < len) {
                    pagesize2.set(pagesizes.get(i + 1));
                }

                double_item_max_width = Math.max(double_item_max_width, pagesize1.width() + pagesize2.width());
                double_item_max_height = Math.max(double_item_max_height, Math.max(pagesize1.height(), pagesize2.height()));
            }

            if (((double_item_max_width + space) / double_item_max_height) > (readerWidth / readerHeight))
                maxi = readerWidth / (double_item_max_width + space);
            else
                maxi = readerHeight / double_item_max_height;

            scale = maxi;

            content_width = Math.max(double_item_max_width * mScale * scale + space, readerWidth);

            RectF pagesize0 = scale(getPageSizeForScale(0), scale);
            float left = (content_width - pagesize0.width()) / 2;
            float top;
            // The first page is centred in one view-high slot if it fits with half a gap.
            // Otherwise it sits flush at the top, followed by half a gap.
            if (pagesize0.height() + space / 2 < readerHeight) {
                top = (readerHeight - pagesize0.height()) / 2;
                content_height = readerHeight;
            } else {
                top = 0;
                content_height = pagesize0.height() + space / 2;
            }
            pagesize0.offset(left, top);
            pagesLocations.add(0, pagesize0);

            for (int i = 1; i < len; i += 2) {
                RectF pageSize1 = scale(getPageSizeForScale(i), scale);
                RectF pageSize2 = new RectF();
                if (i + 1 < len) {
                    pageSize2.set(scale(getPageSizeForScale(i + 1), scale));
                }

                // set top position
                left = (content_width - pageSize1.width() - space - pageSize2.width()) / 2;
                float modHeight = Math.max(pageSize1.height(), pageSize2.height());
                if (modHeight + space < readerHeight) {
                    top = (readerHeight - pageSize1.height()) / 2;
                    pageSize1.offset(left, content_height + top);
                    if (i + 1 < len) {
                        top = (readerHeight - pageSize2.height()) / 2;
                        pageSize2.offset(pageSize1.right + space, content_height + top);
                    }
                    content_height += readerHeight;
                } else {
                    top = (modHeight - pageSize1.height()) / 2;
                    // Because the first page precedes every pair, each packed row gets a half gap
                    // above it.
                    pageSize1.offset(left, content_height + space / 2 + top);
                    if (i + 1 < len) {
                        top = (modHeight - pageSize2.height()) / 2;
                        pageSize2.offset(pageSize1.right + space, content_height + space / 2 + top);
                    }
                    content_height = content_height + space / 2 + modHeight + space / 2;
                    if (i + 2 >= len)
                        content_height -= space / 2;
                }

                pagesLocations.add(i, pageSize1);
                if (!pageSize2.isEmpty()) {
                    pagesLocations.add(i + 1, pageSize2);
                }
            }
        } else if (isDouble && !isVertical && !isCover) {
            // Two-page rows laid left to right; content_height is fixed and each page is centred
            // vertically by its own height.
            for (int i = 0; i < len; i += 2) {
                RectF pagesize1 = pagesizes.get(i);
                RectF pagesize2 = new RectF();
                if (i + 1 < len) {
                    pagesize2.set(pagesizes.get(i + 1));
                }

                double_item_max_width = Math.max(double_item_max_width, pagesize1.width() + pagesize2.width());
                double_item_max_height = Math.max(double_item_max_height, Math.max(pagesize1.height(), pagesize2.height()));
            }

            if (((double_item_max_width + space) / double_item_max_height) > (readerWidth / readerHeight))
                maxi = readerWidth / (double_item_max_width + space);
            else
                maxi = readerHeight / double_item_max_height;

            scale = maxi;

            content_height = Math.max(double_item_max_height * mScale * scale, readerHeight);

            for (int i = 0; i < len; i += 2) {
                RectF pageSize1 = scale(getPageSizeForScale(i), scale);
                RectF pageSize2 = new RectF();
                if (i + 1 < len) {
                    pageSize2.set(scale(getPageSizeForScale(i + 1), scale));
                }

                float top = (content_height - pageSize1.height()) / 2;
                float modWidth = pageSize1.width() + pageSize2.width();
                // If a pair plus a gap fits the view width, the pair is centred in a view-wide
                // slot.
                if (modWidth + space < readerWidth) {
                    float left = (readerWidth - pageSize1.width() - space - pageSize2.width()) / 2;
                    pageSize1.offset(content_width + left, top);
                    content_width += readerWidth;
                } else {
                    if (i == 0)
                        pageSize1.offset(content_width, top);
                    else
                        pageSize1.offset(content_width + space / 2, top);
                    // Otherwise content advances by the pair width plus two gaps, and the last
                    // pair trims half a gap.
                    content_width = content_width + modWidth + space * 2;
                    if (i + 2 >= len)
                        content_width -= space / 2;
                }

                if (i + 1 < len) {
                    top = (content_height - pageSize2.height()) / 2;
                    // The second page always starts one gap right of the first, whichever layout
                    // placed the first.
                    pageSize2.offset(pageSize1.right + space, top);
                }

                pagesLocations.add(i, pageSize1);
                if (!pageSize2.isEmpty()) {
                    pagesLocations.add(i + 1, pageSize2);
                }
            }
        } else if (isDouble && !isVertical && isCover) {
            // fake item_max_width
            double_item_max_width = pagesizes.get(0).width();
            // Same seeding as the vertical first-page mode, so the first page counts toward the
            // fit.
            double_item_max_height = pagesizes.get(0).height();

            // item size
            for (int i = 1; i < len; i += 2) {
                RectF pagesize1 = pagesizes.get(i);
                RectF pagesize2 = new RectF();
                if (i + 1 < len) {
                    pagesize2.set(pagesizes.get(i + 1));
                }

                double_item_max_width = Math.max(double_item_max_width, pagesize1.width() + pagesize2.width());
                double_item_max_height = Math.max(double_item_max_height, Math.max(pagesize1.height(), pagesize2.height()));
            }

            if (((double_item_max_width + space) / double_item_max_height) > (readerWidth / readerHeight))
                maxi = readerWidth / (double_item_max_width + space);
            else
                maxi = readerHeight / double_item_max_height;

            scale = maxi;

            content_height = Math.max(double_item_max_height * mScale * scale, readerHeight);

            RectF pageSize0 = scale(getPageSizeForScale(0), scale);
            float top = (content_height - pageSize0.height()) / 2;
            float left;
            // The first page takes a view-wide slot if it fits with a gap. Otherwise it sits flush
            // left, followed by half a gap.
            if (pageSize0.width() + space < readerWidth) {
                left = (readerWidth - pageSize0.width()) / 2;
                content_width = readerWidth;
            } else {
                left = 0;
                content_width = pageSize0.width() + space / 2;
            }
            pageSize0.offset(left, top);
            pagesLocations.add(0, pageSize0);

            for (int i = 1; i < len; i += 2) {
                RectF pageSize1 = scale(getPageSizeForScale(i), scale);
                RectF pageSize2 = new RectF();
                if (i + 1 < len) {
                    pageSize2.set(scale(getPageSizeForScale(i + 1), scale));
                }

                top = (content_height - pageSize1.height()) / 2;
                float modWidth = pageSize1.width() + pageSize2.width();
                if (modWidth + space < readerWidth) {
                    left = (readerWidth - pageSize1.width() - space - pageSize2.width()) / 2;
                    pageSize1.offset(content_width + left, top);
                    content_width += readerWidth;
                } else {
                    // Every packed pair after the first page gets a leading half gap.
                    pageSize1.offset(content_width + space / 2, top);
                    content_width = content_width + modWidth + space * 2;
                    if (i + 2 >= len)
                        content_width -= space / 2;
                }

                if (i + 1 < len) {
                    top = (content_height - pageSize2.height()) / 2;
                    pageSize2.offset(pageSize1.right + space, top);
                }

                pagesLocations.add(i, pageSize1);
                if (!pageSize2.isEmpty()) {
                    pagesLocations.add(i + 1, pageSize2);
                }
            }
        }
    }

    /**
     * Returns a new rectangle and leaves src unchanged. All four coordinates are multiplied, so
     * position scales about the origin along with size.
     */
    private RectF scale(RectF src, float scale) {
        return new RectF(src.left * scale, src.top * scale, src.right * scale, src.bottom * scale);
    }
}
