/*
 * Stand-in for jp.hitting.android.view.PageControl (a view library no registry here serves): a row of
 * dots under the game's picture carousel, the current page's dot drawn full, the others faint. The
 * number of dots comes from the layout's "pageCount" attribute if it has one; otherwise (and beyond it)
 * the row grows to the highest page shown, as the caller never gives a page count.
 */
package jp.hitting.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class PageControl extends View {
    private final Paint activePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint inactivePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;
    private int pageCount = 1;
    private int currentPage;

    public PageControl(Context context) {
        this(context, null);
    }

    public PageControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        radius = 4 * context.getResources().getDisplayMetrics().density;
        activePaint.setColor(Color.WHITE);
        inactivePaint.setColor(Color.argb(110, 255, 255, 255));
        if (attrs != null) {
            for (int i = 0; i < attrs.getAttributeCount(); i++) {
                if ("pageCount".equals(attrs.getAttributeName(i))) {
                    pageCount = Math.max(1, attrs.getAttributeIntValue(i, 1));
                }
            }
        }
    }

    public void setCurrentPage(int page) {
        currentPage = page;
        if (page >= pageCount) {
            pageCount = page + 1;
            requestLayout();
        }
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int gap = (int) (radius * 4);
        int width = getPaddingLeft() + getPaddingRight() + pageCount * gap;
        int height = getPaddingTop() + getPaddingBottom() + (int) (radius * 2) + 1;
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float gap = radius * 4;
        float start = (getWidth() - pageCount * gap) / 2f + gap / 2f;
        float y = getHeight() / 2f;
        for (int i = 0; i < pageCount; i++) {
            canvas.drawCircle(start + i * gap, y, radius, i == currentPage ? activePaint : inactivePaint);
        }
    }
}
