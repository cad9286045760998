/*
 * Draws, over a RecyclerView, the header of the section that contains the first visible item, and
 * pushes it upward as the next section's header scrolls into its place. The callbacks tell which
 * adapter positions are headers and which view id inside such an item is the header to draw.
 * onDrawOver finds the header position, gets its view from an attached child or by binding a
 * holder off-screen, finds the next header, and draws with a vertical translation. Found positions
 * and the last header view are cached, and cached positions are rechecked only with isHeader, so
 * invalidateCache has to be called when the adapter contents change.
 */
package com.pelrofen.widget;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;

public class StickyHeaderItemDecoration extends RecyclerView.ItemDecoration {

    public interface HeaderCallbacks {
        boolean isHeader(int position);
        int getHeaderId();
    }

    private final HeaderCallbacks callbacks;
    /**
     * Maps a queried first-visible position to the header found for it. An entry is rechecked with
     * isHeader and dropped when that check fails.
     */
    private final SparseIntArray headerPositionCache = new SparseIntArray();
    private WeakReference<View> cachedHeaderViewRef;
    private int cachedHeaderViewPosition = -1;
    /**
     * The last query and its answer form a one-entry fast path, checked before the map.
     */
    private int lastQueryPosition = -1;
    private int lastHeaderPosition = -1;
    private int nextHeaderPosition = -1;
    private int nextQueryPosition = -1;

    public StickyHeaderItemDecoration(HeaderCallbacks callbacks) {
        this.callbacks = callbacks;
    }


    /**
     * Returns the nearest header at or before the given position, or -1. It tries the fast path,
     * then the map, then the attached children, then a backward scan of the adapter.
     */
    private int findHeaderPosition(int firstVisibleItemPosition, RecyclerView parent) {
        if (firstVisibleItemPosition < 0 || parent.getAdapter() == null) {
            return -1;
        }

        if (firstVisibleItemPosition == lastQueryPosition
                && lastHeaderPosition != -1
                && lastHeaderPosition >= 0
                && lastHeaderPosition <= firstVisibleItemPosition) {
            if (callbacks.isHeader(lastHeaderPosition)) {
                return lastHeaderPosition;
            }
        }

        int adapterCount = parent.getAdapter().getItemCount();
        // The last adapter item is never used as the query; the search starts one position before
        // it. Example: with 10 items, position 9 starts the search at 8, and with one item the
        // method returns -1.
        if (firstVisibleItemPosition >= adapterCount - 1) {
            firstVisibleItemPosition = adapterCount - 2;
            if (firstVisibleItemPosition < 0) {
                return -1;
            }
        }

        int cachedHeader = headerPositionCache.get(firstVisibleItemPosition, -1);
        if (cachedHeader != -1 && cachedHeader >= 0 && cachedHeader <= firstVisibleItemPosition) {
            if (callbacks.isHeader(cachedHeader)) {
                lastQueryPosition = firstVisibleItemPosition;
                lastHeaderPosition = cachedHeader;
                return cachedHeader;
            }
            headerPositionCache.delete(firstVisibleItemPosition);
        }

        int childCount = parent.getChildCount();
        int maxVisibleHeaderPosition = -1;

        // Takes the largest header position among the attached children that is not past the
        // query, which is the closest preceding header.
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (position != RecyclerView.NO_POSITION
                    && position <= firstVisibleItemPosition
                    && callbacks.isHeader(position)) {
                if (maxVisibleHeaderPosition == -1 || position > maxVisibleHeaderPosition) {
                    maxVisibleHeaderPosition = position;
                }
            }
        }

        if (maxVisibleHeaderPosition != -1) {
            headerPositionCache.put(firstVisibleItemPosition, maxVisibleHeaderPosition);
            lastQueryPosition = firstVisibleItemPosition;
            lastHeaderPosition = maxVisibleHeaderPosition;
            return maxVisibleHeaderPosition;
        }

        // Scans back 50 positions first, then the rest down to 0. Example: from 120 it checks 120
        // down to 70, then 69 down to 0.
        int searchRange = 50;
        int startSearch = Math.max(0, firstVisibleItemPosition - searchRange);

        for (int i = firstVisibleItemPosition; i >= startSearch; i--) {
            if (callbacks.isHeader(i)) {
                headerPositionCache.put(firstVisibleItemPosition, i);
                lastQueryPosition = firstVisibleItemPosition;
                lastHeaderPosition = i;
                return i;
            }
        }

        if (startSearch > 0) {
            for (int i = startSearch - 1; i >= 0; i--) {
                if (callbacks.isHeader(i)) {
                    headerPositionCache.put(firstVisibleItemPosition, i);
                    lastQueryPosition = firstVisibleItemPosition;
                    lastHeaderPosition = i;
                    return i;
                }
            }
        }

        return -1;
    }

    /**
     * Returns the nearest header strictly after currentPosition, or -1. Attached children are
     * checked first; otherwise the adapter is scanned forward at most 99 positions, and a more
     * distant header counts as none, so nothing is pushed.
     */
    private int findNextHeaderPosition(int currentPosition, RecyclerView parent) {
        if (currentPosition < 0 || parent.getAdapter() == null) {
            return -1;
        }

        if (currentPosition == nextQueryPosition
                && nextHeaderPosition != -1
                && nextHeaderPosition > currentPosition
                && nextHeaderPosition < parent.getAdapter().getItemCount()) {
            if (callbacks.isHeader(nextHeaderPosition)) {
                return nextHeaderPosition;
            }
        }

        int adapterCount = parent.getAdapter().getItemCount();
        int childCount = parent.getChildCount();
        int nearestNextHeaderInLayout = -1;

        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (position != RecyclerView.NO_POSITION
                    && position > currentPosition
                    && callbacks.isHeader(position)) {
                if (nearestNextHeaderInLayout == -1 || position < nearestNextHeaderInLayout) {
                    nearestNextHeaderInLayout = position;
                }
            }
        }

        if (nearestNextHeaderInLayout != -1) {
            nextQueryPosition = currentPosition;
            nextHeaderPosition = nearestNextHeaderInLayout;
            return nearestNextHeaderInLayout;
        }

        int searchRange = 100;
        // Example: from 10 with 500 items it checks 11 through 109; with 50 items it stops at 49.
        int endSearch = Math.min(adapterCount, currentPosition + searchRange);

        for (int i = currentPosition + 1; i < endSearch; i++) {
            if (callbacks.isHeader(i)) {
                nextQueryPosition = currentPosition;
                nextHeaderPosition = i;
                return i;
            }
        }

        return -1;
    }

    /**
     * Searches only the attached children and needs the header view to be visible, so a next
     * header that is not laid out yet gives null and no push.
     */
    private View findHeaderViewAt(int headerPosition, RecyclerView parent) {
        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (position == headerPosition) {
                View headerView = child.findViewById(callbacks.getHeaderId());
                if (headerView != null && headerView.getVisibility() == View.VISIBLE) {
                    return headerView;
                }
            }
        }
        return null;
    }

    /**
     * Returns the view to draw for headerPosition. It uses the cached view if that is still valid,
     * else the header view inside an attached item, else one built by creating and binding a
     * holder outside the layout.
     */
    private View obtainHeaderView(int headerPosition, RecyclerView parent) {
        if (headerPosition < 0 || parent.getAdapter() == null) {
            return null;
        }

        // A weak reference, so the cache never keeps a recycled item view alive. The cache is
        // reused only while the attached item containing the view is still at headerPosition.
        if (headerPosition == cachedHeaderViewPosition && cachedHeaderViewRef != null) {
            View cached = cachedHeaderViewRef.get();
            if (cached != null && cached.getParent() != null) {
                // A view built off-screen has no containing item in this RecyclerView, so it fails
                // this check and is built again on each call.
                View parentView = parent.findContainingItemView(cached);
                if (parentView != null && parent.getChildAdapterPosition(parentView) == headerPosition) {
                    return cached;
                }
            }
        }

        int adapterCount = parent.getAdapter().getItemCount();

        // The last adapter item never gets a sticky view; for example, with 10 items position 9
        // gives null.
        if (headerPosition >= adapterCount - 1) {
            return null;
        }

        int childCount = parent.getChildCount();

        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (position == headerPosition && callbacks.isHeader(position)) {
                View headerView = child.findViewById(callbacks.getHeaderId());
                if (headerView != null && headerView.getVisibility() == View.VISIBLE) {
                    cachedHeaderViewRef = new WeakReference<>(headerView);
                    cachedHeaderViewPosition = headerPosition;
                    return headerView;
                }
            }
        }

        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (position != RecyclerView.NO_POSITION && callbacks.isHeader(position)) {
                View headerView = child.findViewById(callbacks.getHeaderId());
                if (headerView != null && headerView.getVisibility() == View.VISIBLE) {
                    parent.getAdapter().getItemViewType(headerPosition);
                    parent.getAdapter().getItemViewType(position);
                }
            }
        }

        try {
            RecyclerView.Adapter adapter = parent.getAdapter();
            if (adapter == null) {
                return null;
            }
            // The off-screen view is bound like a normal item, measured to the RecyclerView's
            // exact width with unbounded height, and laid out at the origin so that draw can
            // render it. Any exception leaves the header undrawn for this frame.
            int viewType = adapter.getItemViewType(headerPosition);
            RecyclerView.ViewHolder holder = adapter.createViewHolder(parent, viewType);
            adapter.onBindViewHolder(holder, headerPosition);
            View headerView = holder.itemView.findViewById(callbacks.getHeaderId());

            if (headerView != null && headerView.getVisibility() == View.VISIBLE) {
                headerView.measure(
                        View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                headerView.layout(0, 0, headerView.getMeasuredWidth(), headerView.getMeasuredHeight());
                cachedHeaderViewRef = new WeakReference<>(headerView);
                cachedHeaderViewPosition = headerPosition;
                return headerView;
            }
        } catch (Exception e) {
            /* ignored */
        }
        return null;
    }

    @Override public void onDrawOver(@NonNull Canvas canvas, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        super.onDrawOver(canvas, parent, state);
        if (parent.getChildCount() == 0 || parent.getAdapter() == null) return;

        // Works only with a LinearLayoutManager; the cast throws for any other layout manager.
        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) parent.getLayoutManager();
        if (linearLayoutManager == null) return;

        int firstVisiblePosition = linearLayoutManager.findFirstVisibleItemPosition();

        if (firstVisiblePosition == RecyclerView.NO_POSITION) return;

        int headerPosition = findHeaderPosition(firstVisiblePosition, parent);
        // RecyclerView.NO_POSITION is -1, so the -1 returned by the finders ends the draw here.
        if (headerPosition == RecyclerView.NO_POSITION) return;

        View headerView = obtainHeaderView(headerPosition, parent);
        if (headerView == null) return;

        View firstView = parent.getChildAt(0);
        if (firstView == null) return;

        int firstViewPosition = parent.getChildAdapterPosition(firstView);
        if (firstViewPosition == RecyclerView.NO_POSITION) return;

        // The next header is looked up from the adapter position of child 0, the first attached
        // child, not from firstVisiblePosition.
        int nextHeaderPosition = findNextHeaderPosition(firstViewPosition, parent);
        int translationY = 0;

        // Push the sticky header up when the next header reaches it
        if (nextHeaderPosition != RecyclerView.NO_POSITION && nextHeaderPosition != headerPosition) {
            View nextHeaderView = findHeaderViewAt(nextHeaderPosition, parent);
            if (nextHeaderView != null) {
                View nextHeaderItemView = parent.findContainingItemView(nextHeaderView);
                if (nextHeaderItemView != null) {
                    // Adds the top of each view on the way from the header up to its item, giving
                    // the header's top in RecyclerView coordinates.
                    int nextHeaderTop = nextHeaderItemView.getTop();
                    for (View v = nextHeaderView; v != nextHeaderItemView; v = (View) v.getParent()) {
                        nextHeaderTop += v.getTop();
                    }
                    // Example: a 40 px header with the next header's top at 25 px gives
                    // translationY -15, so the bottom of the sticky header meets the next header.
                    if (nextHeaderTop < headerView.getHeight()) {
                        translationY = nextHeaderTop - headerView.getHeight();
                    }
                }
            }
        }
        // Saving and restoring keeps the translation out of later drawing on this canvas.
        // headerView.draw paints at the canvas origin, the top-left of the RecyclerView.
        int saveCount = canvas.save();
        canvas.translate(0, translationY);
        headerView.draw(canvas);
        canvas.restoreToCount(saveCount);
    }

    /**
     * Resets every cache. It is needed after inserts, removals or moves, since cached positions
     * and the cached view would otherwise describe the old data.
     */
    public void invalidateCache() {
        headerPositionCache.clear();
        cachedHeaderViewRef = null;
        cachedHeaderViewPosition = -1;
        lastQueryPosition = -1;
        lastHeaderPosition = -1;
        nextHeaderPosition = -1;
        nextQueryPosition = -1;
    }

    /**
     * No space is reserved, so the sticky header is drawn over the first items rather than beside
     * them.
     */
    @Override public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
    }
}
