/*
 * Registers itself as its own scroll listener in the constructor. Each time scrolling stops, it
 * checks the visible range and calls onBottom or onTop on the one listener set. Calling
 * setOnScrollListener on it again would replace that registration and stop both callbacks.
 */
package com.torvavel.canread.Main.View;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * A ListView that tells its listener when a scroll comes to rest on the last row (onBottom) or on
 * the first (onTop).
 */
public class CustomListView extends ListView implements AbsListView.OnScrollListener {
    private OnPullToRefreshListener listener;

    public CustomListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnScrollListener(this);
    }

    public void setOnPullToRefreshListener(OnPullToRefreshListener listener) {
        this.listener = listener;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Only a scroll that has come to rest is checked; an empty list, or one with no listener,
        // reports nothing.
        if (listener == null || scrollState != SCROLL_STATE_IDLE || getCount() == 0) {
            return;
        }
        // The bottom check comes first, so when every row fits on screen, e.g. 3 rows showing
        // positions 0 to 2, onBottom fires and onTop never does.
        if (getLastVisiblePosition() == getCount() - 1) {
            listener.onBottom();
        } else if (getFirstVisiblePosition() == 0) {
            listener.onTop();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    public interface OnPullToRefreshListener {
        void onBottom();

        void onTop();
    }
}
