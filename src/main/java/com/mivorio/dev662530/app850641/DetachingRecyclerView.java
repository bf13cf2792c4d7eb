/*
 * A RecyclerView that drops its adapter whenever it is removed from a window, so the adapter's
 * views do not outlive the screen showing them.
 */
package com.mivorio.dev662530.app850641;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The true flag removes and recycles existing child views; a reattached view shows nothing
        // until an adapter is set again.
        swapAdapter(null, true);
    }
}
