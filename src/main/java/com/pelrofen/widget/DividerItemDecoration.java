/*
 * Draws solid dividers between RecyclerView items, reserving space for them in getItemOffsets and
 * painting into that space in onDraw. For a VERTICAL list each item gets bottom space and a
 * horizontal bar is drawn under it; otherwise each item gets right space and a vertical bar beside
 * it. Both steps skip the last adapter item when includeLastDivider is false, so its space and its
 * bar disappear together.
 */
package com.pelrofen.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * item 分割线，支持 Padding，颜色
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {
  /**
   * Any orientation value other than VERTICAL is handled as HORIZONTAL.
   */
  public static final int HORIZONTAL = 0;
  public static final int VERTICAL = 1;

  private final Paint dividerPaint;
  private final int dividerSize;
  private final int startPadding;
  private final int endPadding;
  private final boolean includeLastDivider;
  private final int orientation;

  /**
   * @param context         根据分辨率转化像素
   * @param orientation     0 水平列表（垂直分割线） 1 垂直列表（水平分割线）
   * @param color           分割线颜色
   * @param size            分割线宽度
   * @param start           水平线是指距离左边距距离,垂直线指距离上边距距离
   * @param end             水平线是指距离右边距距离,垂直线指距离下边距距离
   * @param lastDividerShow 最后一个分割线是否显示
   */
  public DividerItemDecoration(Context context, int orientation, @ColorInt int color, float size, int start, int end, boolean lastDividerShow) {
    this.orientation = orientation;
    this.includeLastDivider = lastDividerShow;
    dividerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    dividerPaint.setColor(color);
    dividerPaint.setStyle(Paint.Style.FILL);
    float scale = context.getResources().getDisplayMetrics().density;
    // Converts dp to pixels, rounded to the nearest whole pixel: size 1 at density 2.75 gives 1 *
    // 2.75 + 0.5 = 3.25, so 3 px.
    dividerSize = (int) (size * scale + 0.5f);
    startPadding = (int) (start * scale + 0.5f);
    endPadding = (int) (end * scale + 0.5f);
  }

  /**
   * Used for horizontal lists: each bar starts right after the child's right margin, is
   * dividerSize wide, and spans the parent's height less its padding and the start/end insets.
   */
  private void drawVertical(Canvas c, RecyclerView parent) {
    int top = parent.getPaddingTop() + startPadding;
    int bottom = parent.getHeight() - parent.getPaddingBottom() - endPadding;
    int count = parent.getChildCount();
    // Positions are compared with the full adapter count, so only the true last item is skipped,
    // not the last child currently on screen.
    int adapterCount = parent.getAdapter() == null ? 0 : parent.getAdapter().getItemCount();
    for (int i = 0; i < count; i++) {
      View view = parent.getChildAt(i);
      int position = parent.getChildAdapterPosition(view);
      if (!includeLastDivider && position == adapterCount - 1) {
        continue;
      }
      RecyclerView.LayoutParams param = (RecyclerView.LayoutParams) view.getLayoutParams();
      int margin = param.rightMargin;
      int start = view.getRight() + margin;
      int end = start + dividerSize;
      c.drawRect(start, top, end, bottom, dividerPaint);
    }
  }

  /**
   * Used for vertical lists: each bar starts below the child's bottom margin and spans the
   * parent's width less its padding and the start/end insets.
   */
  private void drawHorizontal(Canvas c, RecyclerView parent) {
    int left = parent.getPaddingLeft() + startPadding;
    int right = parent.getWidth() - parent.getPaddingRight() - endPadding;
    int count = parent.getChildCount();
    int adapterCount = parent.getAdapter() == null ? 0 : parent.getAdapter().getItemCount();
    for (int i = 0; i < count; i++) {
      View view = parent.getChildAt(i);
      int position = parent.getChildAdapterPosition(view);
      if (!includeLastDivider && position == adapterCount - 1) {
        continue;
      }
      RecyclerView.LayoutParams param = (RecyclerView.LayoutParams) view.getLayoutParams();
      int margin = param.bottomMargin;
      int start = view.getBottom() + margin;
      int end = start + dividerSize;
      c.drawRect(left, start, right, end, dividerPaint);
    }
  }

  @Override
  public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
    super.getItemOffsets(outRect, view, parent, state);
    // The offset must match what the draw methods paint; a skipped last item gets a zero
    // rectangle, so no empty gap remains where its bar would be.
    int position = parent.getChildAdapterPosition(view);
    int adapterCount = parent.getAdapter() == null ? 0 : parent.getAdapter().getItemCount();
    if (!includeLastDivider && position == adapterCount - 1) {
      outRect.set(0, 0, 0, 0);
    } else {
      if (orientation == VERTICAL) {
        outRect.bottom = dividerSize;
      } else {
        outRect.right = dividerSize;
      }
    }
  }

  @Override
  public void onDraw(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
    // onDraw paints beneath the item views, so the bars show only in the gaps that getItemOffsets
    // reserved.
    super.onDraw(c, parent, state);
    if (orientation == VERTICAL) {
      drawHorizontal(c, parent);
    } else {
      drawVertical(c, parent);
    }
  }
}
