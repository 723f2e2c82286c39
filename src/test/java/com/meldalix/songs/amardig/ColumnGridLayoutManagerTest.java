/*
 * Checks how ColumnGridLayoutManager picks its span count from the screen. In landscape it chooses
 * the span whose column width is nearest a portrait column and keeps that choice when the grid is
 * detached and attached again; in portrait, or before being attached, it returns the requested
 * default.
 */
package com.meldalix.songs.amardig;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    /**
     * Shows a bare RecyclerView in a set-up activity and measures and lays it out at exactly width
     * by 500 pixels, so the manager has an attached parent with a known width.
     */
    private RecyclerView attachedGrid(ColumnGridLayoutManager manager, int width) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recyclerView = new RecyclerView(activity);
        recyclerView.setLayoutManager(manager);
        activity.setContentView(recyclerView);
        recyclerView.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY));
        recyclerView.layout(0, 0, width, 500);
        return recyclerView;
    }

    @Test
    @Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
    public void landscapePicksTheSpanNearestThePortraitColumn() {
        // Built with an activity that is never set up; 2 is the portrait default span count.
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(
                Robolectric.buildActivity(Activity.class).get(), 2);
        attachedGrid(manager, 1920);
        // portrait width 1080 / 2 = 540 a column; 1920 / 4 = 480 is nearest
        assertEquals(4, manager.computeSpanCount(2));
    }

    @Test
    @Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
    public void landscapeKeepsItsSpanCountWhenAttachedAgain() {
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(
                Robolectric.buildActivity(Activity.class).get(), 2);
        RecyclerView recyclerView = attachedGrid(manager, 1920);
        // Idling runs the work posted to the main thread, after which getSpanCount must already
        // hold the computed 4.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, manager.getSpanCount());
        ViewGroup parent = (ViewGroup) recyclerView.getParent();
        // Removing and re-adding the view detaches and reattaches the grid; the span count must
        // stay 4 rather than fall back to 2.
        parent.removeView(recyclerView);
        parent.addView(recyclerView);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, manager.getSpanCount());
    }

    @Test
    @Config(qualifiers = "w1080dp-h1920dp-port-mdpi")
    public void portraitOrDetachedKeepsTheDefault() {
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(
                Robolectric.buildActivity(Activity.class).get(), 2);
        // Not yet attached, so the requested count 3 comes back unchanged; once attached in
        // portrait, 2 also comes back unchanged.
        assertEquals(3, manager.computeSpanCount(3));
        attachedGrid(manager, 1080);
        assertEquals(2, manager.computeSpanCount(2));
    }
}
