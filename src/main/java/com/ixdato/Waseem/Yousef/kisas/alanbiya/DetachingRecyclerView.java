/*
 * A RecyclerView that drops its adapter whenever it is detached from its window, so the adapter
 * and its item views are let go.
 */
package com.ixdato.Waseem.Yousef.kisas.alanbiya;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(final Context context) {
        super(context);
    }

    public DetachingRecyclerView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // With true the existing item views are recycled as the adapter is removed; after
        // reattachment the list stays empty until an adapter is set again.
        swapAdapter(null, true);
    }
}
