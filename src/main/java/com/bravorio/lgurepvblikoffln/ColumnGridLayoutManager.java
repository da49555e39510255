package com.bravorio.lgurepvblikoffln;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
  /**
   * Span count given to the constructor or to setSpanCount. Used as base span when navigating through
   * possible span counts; a computed span count does not replace it
   */
  protected int spanCount;

  /**
   * The RecyclerView this layout manager is attached to. Holds null while not attached.
   * The reference itself is never null
   */
  protected WeakReference<RecyclerView> recyclerView = new WeakReference<>(null);

  public ColumnGridLayoutManager(Context context, int spanCount) {
    // GridLayoutManager's constructor calls setSpanCount, so the override records spanCount here.
    // The field has no initializer, so that value survives.
    super(context, spanCount);
  }

  /**
   * Calculate the number of columns depending on the given span count plus 0, 1, 2...
   * and closest to the column width desired.
   * @param defaultSpan Span count where no computation are asked. No verification of the validity of this span,
   *                    calculation made even with this value
   * @return Number of spans
   */
  protected final int computeSpanCount(int defaultSpan) {
    RecyclerView recyclerView = this.recyclerView.get();

    // If the recyclerView haven't been attached, return default value
    if (recyclerView == null) return defaultSpan;

    // Each call made while the width is still 0 registers another listener. Every listener
    // recomputes the span once layout gives a width.
    if (recyclerView.getWidth() == 0) {
      // When the recyclerView's size isn't yet finished (width == 0) register a listener to layout
      // which will calculate new size once laid out

      recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanUpdateListener(recyclerView));

      return defaultSpan;
    }

    Context context = recyclerView.getContext();
    if (DisplayUtils.isAutoSpanEnabled(context)) {

      int recyclerViewWidth = recyclerView.getWidth();
      // Calculate desired column width
      int desiredColumnWidth = DisplayUtils.getTargetGridWidth(context) / defaultSpan;

      // Find the span count with the column width closest to the desired one
      int currentNumberSpan = defaultSpan;
      int currentDiff = Integer.MAX_VALUE;

      // Tries at most nine span counts, from defaultSpan to defaultSpan+8. Column width shrinks as
      // the span grows, so the first rise in difference ends the search. For example, with desired
      // 300 and width 1080: span 2 gives 540 (240), 3 gives 360 (60), 4 gives 270 (30), 5 gives
      // 216 (84), so it returns 4.
      for (int numberSpan = defaultSpan; numberSpan < defaultSpan + 9; numberSpan++) {
        int columnWidth = recyclerViewWidth / numberSpan;
        int diff = Math.abs(columnWidth - desiredColumnWidth);

        // An equal difference neither replaces the best span nor stops the loop.
        if (diff < currentDiff) {
          // Difference less than at the last computation, keep this span count
          currentNumberSpan = numberSpan;
          currentDiff = diff;
        } else if (diff  > currentDiff) {
          // Difference become higher than last time, previous values have the closest difference
          return currentNumberSpan;
        }
      }

      return currentNumberSpan;
    } else {
      // Automatic calculation of spans is disabled, so return default span count
      return defaultSpan;
    }
  }

  @Override
  public void onAttachedToWindow(RecyclerView recyclerView) {
    super.onAttachedToWindow(recyclerView);

    // Keep a reference to the attached view to compute span count
    this.recyclerView = new WeakReference<>(recyclerView);
    // The given span count stays the base, so a re-attach searches from it again.
    super.setSpanCount(computeSpanCount(spanCount));
  }

  @Override
  public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
    super.onDetachedFromWindow(view, recycler);

    // Reset the recyclerView to let the object be destroyed
    recyclerView = new WeakReference<>(null);
  }

  @Override
  public void setSpanCount(int spanCount) {
    super.setSpanCount(spanCount);

    this.spanCount = spanCount;
  }

  protected final class SpanUpdateListener implements ViewTreeObserver.OnGlobalLayoutListener {
    private RecyclerView recyclerView;

    public SpanUpdateListener(RecyclerView recyclerView) {
      this.recyclerView = recyclerView;
    }

    @Override
    @SuppressWarnings("deprecation")
    public final void onGlobalLayout() {
      // The listener removes itself first so it runs once per registration. Before API 16 only the
      // older method name exists.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
        recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
      } else {
        recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
      }

      // Update the span count!
      ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
    }
  }
}
