/*
 * A RecyclerView whose only change is to clear its adapter each time it is detached from a window;
 * the three constructors pass straight through to RecyclerView.
 */
package com.bravorio.lgurepvblikoffln;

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

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onDetachedFromWindow() {
        // The base detach runs first; once the adapter is swapped to null, a reattached view shows
        // nothing until an adapter is set again.
        super.onDetachedFromWindow();

        // Release the adapter and recycle its views once detached.
        swapAdapter(null, true);
    }
}
