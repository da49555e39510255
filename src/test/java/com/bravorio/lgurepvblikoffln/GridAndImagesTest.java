/*
 * Tests three view-level pieces inside a bare Activity: ColumnGridLayoutManager picking a span
 * count from the width it is laid out in, DetachingRecyclerView dropping its adapter when it
 * leaves the window, and the decode format Glide is set up with. setUp gives each test an activity
 * whose content is an empty FrameLayout. grid() adds RecyclerViews of a fixed width to it, and
 * layOut() runs the main looper so that the measure and layout passes take place.
 */
package com.bravorio.lgurepvblikoffln;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class GridAndImagesTest {
    private Activity activity;
    private FrameLayout root;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        root = new FrameLayout(activity);
        activity.setContentView(root);
    }

    private void layOut() {
        // Advances the main looper's clock by one second, running every task that falls due in
        // that time, layout passes among them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private ColumnGridLayoutManager grid(int width) {
        RecyclerView list = new RecyclerView(activity);
        // Starts with 2 spans, the count asserted before any layout.
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        list.setLayoutManager(manager);
        // Only the width varies between grids; the height is always 400 pixels.
        root.addView(list, new FrameLayout.LayoutParams(width, 400));
        return manager;
    }

    @Test
    public void theGridTakesTheSpanCountWhoseColumnsComeClosestToTheTargetWidth() {
        // The target grid width is 600 pixels here, so 2 spans aim at columns of 300 pixels.
        assertEquals(600, DisplayUtils.getTargetGridWidth(activity));
        ColumnGridLayoutManager wide = grid(1200);
        ColumnGridLayoutManager narrow = grid(900);
        assertEquals(2, wide.getSpanCount());
        assertEquals(2, narrow.getSpanCount());

        layOut();

        // With 300-pixel target columns, 1200 pixels fit 4 columns and 900 pixels fit 3.
        assertEquals(4, wide.getSpanCount());
        assertEquals(3, narrow.getSpanCount());

        // Leaving the window and coming back, as from the back stack, keeps the same count.
        View list = root.getChildAt(0);
        // Removing and re-adding the same view detaches it from the window and attaches it again.
        root.removeView(list);
        root.addView(list);
        layOut();
        assertEquals(4, wide.getSpanCount());
    }

    @Test
    public void aDetachingListDropsItsAdapterWhenItLeavesTheWindow() {
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 3;
            }
        });
        // Laid out with three items, so the list has children when it is removed.
        root.addView(list);
        layOut();

        // Removing the list from the window is what drops the adapter, with no other call.
        root.removeView(list);

        assertNull(list.getAdapter());
    }

    @Test
    public void glideDecodesInArgb8888() throws Exception {
        // Glide keeps the decode format that its modules set behind a package-private getter.
        Method decodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
        // Needed because the getter is not public; Glide.get builds the instance with its modules
        // applied.
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.invoke(Glide.get(activity)));
    }
}
