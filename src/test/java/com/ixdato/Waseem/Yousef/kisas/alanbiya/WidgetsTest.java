/*
 * Checks the Glide setup and the app's two RecyclerView classes under Robolectric. attach builds a
 * DetachingRecyclerView with a ColumnGridLayoutManager and a six-item adapter. It puts the
 * recycler in a fixed 1080 by 1200 frame and idles the main looper so the first layout has run.
 * The tests then remove it from its parent, or read the span count on a normal screen and on a
 * large xhdpi screen.
 */
package com.ixdato.Waseem.Yousef.kisas.alanbiya;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Method;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    @Test
    public void glideTakesTheDecodeFormatOfTheManifestsModule() throws Exception {
        // getDecodeFormat is not public, so it is called by reflection on the Glide instance built
        // for the app.
        Method getDecodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
        getDecodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, getDecodeFormat.invoke(Glide.get(Host.app())));
    }

    private static RecyclerView attach(Activity activity, int spanCount) {
        DetachingRecyclerView recycler = new DetachingRecyclerView(activity);
        // spanCount is the raw count that the manager starts from.
        recycler.setLayoutManager(new ColumnGridLayoutManager(activity, spanCount));
        recycler.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new TextView(parent.getContext())) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                ((TextView) holder.itemView).setText("track " + position);
            }

            @Override
            public int getItemCount() {
                return 6;
            }
        });
        FrameLayout root = new FrameLayout(activity);
        // The fixed size gives the layout a known width of 1080 px and room for all six items.
        root.addView(recycler, new FrameLayout.LayoutParams(1080, 1200));
        activity.setContentView(root);
        // Idling runs the pending layout pass, which binds the items before anything is checked.
        shadowOf(Looper.getMainLooper()).idle();
        return recycler;
    }

    @Test
    public void detachingDropsTheAdapterAndItsViews() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recycler = attach(activity, 2);
        // All six items are bound as child views before the removal.
        assertEquals(6, recycler.getChildCount());

        ((ViewGroup) recycler.getParent()).removeView(recycler);

        // Removing the recycler from its parent detaches it, and it is expected to keep no adapter
        // and no child views.
        assertNull(recycler.getAdapter());
        assertEquals(0, recycler.getChildCount());
    }

    @Test
    public void normalScreenKeepsTheRawSpanCount() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recycler = attach(activity, 2);
        // The width shows that the layout params took effect before the span count is read.
        assertEquals(1080, recycler.getWidth());
        assertEquals(2, ((ColumnGridLayoutManager) recycler.getLayoutManager()).getSpanCount());
    }

    // Width 0 at attach, so the span count is recomputed after the first layout: thumbnail 600 px
    // and raw 2 give a target of 300; on 1080 px the deltas 240, 60, 30, 84 stop at 5 and keep 4.
    // Attached again, it is computed from the raw 2 once more, not from the 4.
    @Test
    @Config(qualifiers = "large-xhdpi")
    public void largeScreenWidensTheSpanCountAfterTheFirstLayout() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recycler = attach(activity, 2);
        assertEquals(4, ((ColumnGridLayoutManager) recycler.getLayoutManager()).getSpanCount());

        ViewGroup root = (ViewGroup) recycler.getParent();
        root.removeView(recycler);
        root.addView(recycler);
        // Runs the layout after the re-attach, the one that recomputes the span count, before the
        // check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, ((ColumnGridLayoutManager) recycler.getLayoutManager()).getSpanCount());
    }
}
