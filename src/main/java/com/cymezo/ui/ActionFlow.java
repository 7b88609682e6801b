/*
 * A ViewGroup that wraps visible children left to right into rows, with gap pixels between items
 * and between rows. onMeasure does all the packing and stores the rows; onLayout only positions
 * children from that stored list, so it relies on a measure pass having run first. In equal-width
 * mode, children either share one row at a common width or each take a full row, and every child
 * is re-measured to its row's height.
 */
package com.cymezo.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/** Flows child views into rows separated by a gap, optionally giving them equal widths. */
public final class ActionFlow extends ViewGroup {
  private final int gap;
  private final boolean equalWidth;
  private final int gravity;
  private final ArrayList<Row> rows = new ArrayList<>();

  ActionFlow(Context context, int gapPx, boolean equalWidth, int gravity) {
    super(context);
    gap = gapPx;
    this.equalWidth = equalWidth;
    this.gravity = gravity;
  }

  @Override
  protected void onMeasure(int widthSpec, int heightSpec) {
    int horizontalPadding = getPaddingLeft() + getPaddingRight();
    int mode = MeasureSpec.getMode(widthSpec);
    // An UNSPECIFIED width means there is no wrapping limit; the long casts below keep sums
    // against Integer.MAX_VALUE from overflowing.
    int available = mode == MeasureSpec.UNSPECIFIED
        ? Integer.MAX_VALUE
        : Math.max(0, MeasureSpec.getSize(widthSpec) - horizontalPadding);
    int natural = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
    int maxItemWidth = 0;
    int visibleChildren = 0;
    for (int i = 0; i < getChildCount(); i++) {
      View child = getChildAt(i);
      if (child.getVisibility() == GONE) {
        continue;
      }
      child.measure(natural, natural);
      maxItemWidth = Math.max(maxItemWidth, child.getMeasuredWidth());
      visibleChildren++;
    }
    int totalGap = gap * Math.max(0, visibleChildren - 1);
    // Equal widths share one row when they fit; otherwise each child fills a row of its own.
    boolean singleRow = equalWidth
        && visibleChildren > 0
        && (long) maxItemWidth * visibleChildren + totalGap <= available;
    boolean stretch = equalWidth && visibleChildren > 0 && !singleRow;
    // Example: three children at most 100 wide, gap 8, available 320: 300 + 16 fits, and under
    // EXACTLY each child gets (320 - 16) / 3 = 101.
    int uniformWidth = singleRow && mode == MeasureSpec.EXACTLY
        ? (available - totalGap) / visibleChildren
        : maxItemWidth;

    rows.clear();
    int contentWidth = 0;
    int contentHeight = getPaddingTop() + getPaddingBottom();
    Row current = null;
    for (int i = 0; i < getChildCount(); i++) {
      View child = getChildAt(i);
      if (child.getVisibility() == GONE) {
        continue;
      }
      int desiredWidth = Math.min(child.getMeasuredWidth(), available);
      int childWidth = singleRow ? uniformWidth : desiredWidth;
      // In stretch mode every child is as wide as the row, so the wrap test below always starts a
      // new row for it.
      if (stretch) {
        childWidth = available;
      }
      boolean startsRow = current == null || (long) current.width + gap + childWidth > available;
      if (startsRow) {
        current = new Row();
        if (!rows.isEmpty()) {
          // Rows are separated vertically by gap, mirroring the y step in onLayout.
          contentHeight += gap;
        }
        rows.add(current);
      }
      child.measure(
          MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY),
          natural);
      current.width += current.views.isEmpty() ? childWidth : gap + childWidth;
      current.views.add(child);
      // Grow the total height by however much this child raises its row.
      int measuredHeight = child.getMeasuredHeight();
      contentHeight += Math.max(0, measuredHeight - current.height);
      current.height = Math.max(current.height, measuredHeight);
      contentWidth = Math.max(contentWidth, current.width);
    }
    // Only equal-width mode stretches heights; otherwise children keep their natural heights and
    // are centred in the row.
    if (equalWidth) {
      for (Row row : rows) {
        int rowHeightSpec = MeasureSpec.makeMeasureSpec(row.height, MeasureSpec.EXACTLY);
        for (View child : row.views) {
          // Re-measure at the row's height, keeping each child's width.
          child.measure(
              MeasureSpec.makeMeasureSpec(child.getMeasuredWidth(), MeasureSpec.EXACTLY),
              rowHeightSpec);
        }
      }
    }
    setMeasuredDimension(
        resolveSize(contentWidth + horizontalPadding, widthSpec),
        resolveSize(contentHeight, heightSpec));
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    int available = right - left - getPaddingLeft() - getPaddingRight();
    int y = getPaddingTop();
    boolean rtl = getLayoutDirection() == LAYOUT_DIRECTION_RTL;
    // Absolute gravity turns START and END into LEFT or RIGHT for the current direction; LEFT and
    // any other value leave the row at the left padding.
    int horizontalGravity = Gravity.getAbsoluteGravity(gravity, getLayoutDirection())
        & Gravity.HORIZONTAL_GRAVITY_MASK;
    for (Row row : rows) {
      int extra = Math.max(0, available - row.width);
      int x = getPaddingLeft();
      if (horizontalGravity == Gravity.CENTER_HORIZONTAL) {
        x += extra / 2;
      }
      if (horizontalGravity == Gravity.RIGHT) {
        x += extra;
      }
      // In right-to-left layout the cursor starts at the row's right edge and walks leftwards, so
      // the first child sits rightmost.
      int cursor = rtl ? x + row.width : x;
      for (View child : row.views) {
        int childWidth = child.getMeasuredWidth();
        int childHeight = child.getMeasuredHeight();
        int childLeft = rtl ? cursor - childWidth : cursor;
        // Children shorter than their row are centred vertically in it.
        int childTop = y + (row.height - childHeight) / 2;
        child.layout(childLeft, childTop, childLeft + childWidth, childTop + childHeight);
        cursor += rtl ? -(childWidth + gap) : childWidth + gap;
      }
      y += row.height + gap;
    }
  }

  @Override
  protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
    return new ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT);
  }

  private static final class Row {
    final ArrayList<View> views = new ArrayList<>();
    /**
     * width includes the gaps between the row's children; height is that of its tallest child.
     */
    int width;
    int height;
  }
}
