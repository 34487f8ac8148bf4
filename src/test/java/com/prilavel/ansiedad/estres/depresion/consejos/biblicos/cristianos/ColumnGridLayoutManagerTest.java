/*
 * Checks the column count ColumnGridLayoutManager settles on in a 1920 px landscape window; mdpi
 * makes dp equal px. laidOut makes the RecyclerView an activity's content and idles the main
 * looper so layout runs, and it asserts the 1920 px width before any span count is read. One
 * activity per test instance hosts every list, even one built with a different context. With
 * column fitting off, a wrapped context's resources report R.bool.column_fitting as false.
 */
package com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * The grid on a landscape screen of 1920 x 1080 pixels: the column count it settles on once laid
 * out in an activity's window, with column fitting on (the app's setting) and off.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
public class ColumnGridLayoutManagerTest {
    /**
     * Created and set up for each test instance; its window gives the list its 1920 px width.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void fittingPicksTheColumnCountWhoseWidthIsNearestThePortraitColumns() {
        // 3 portrait columns are 360 px wide; 1920 / 5 = 384 is the nearest.
        assertEquals(5, spanCountOnceLaidOut(activity, 3));
    }

    @Test
    public void attachingTheListAgainKeepsTheColumnCount() {
        // A blank View replaces the list and the list is then put back, so it detaches and
        // reattaches before another layout pass, after which the count must still be 5.
        RecyclerView view = laidOut(activity, 3);
        activity.setContentView(new View(activity));
        activity.setContentView(view);
        ShadowLooper.idleMainLooper();
        assertEquals(5, ((GridLayoutManager) view.getLayoutManager()).getSpanCount());
    }

    @Test
    public void withoutFittingTheColumnCountIsKept() {
        Resources resources = activity.getResources();
        // Built on the activity's assets, metrics and configuration, so only the column_fitting
        // boolean differs from the activity's resources.
        Resources fittingOff = new Resources(resources.getAssets(), resources.getDisplayMetrics(),
                resources.getConfiguration()) {
            @Override
            public boolean getBoolean(int id) {
                // For column_fitting the result is always false; any other id returns
                // super.getBoolean.
                return id != R.bool.column_fitting && super.getBoolean(id);
            }
        };
        // The manager and the RecyclerView are both built with this context, so they see fitting
        // off while the activity still hosts the list.
        Context context = new ContextWrapper(activity) {
            @Override
            public Resources getResources() {
                return fittingOff;
            }
        };
        assertEquals(3, spanCountOnceLaidOut(context, 3));
    }

    private int spanCountOnceLaidOut(Context context, int columns) {
        return ((GridLayoutManager) laidOut(context, columns).getLayoutManager()).getSpanCount();
    }

    private RecyclerView laidOut(Context context, int columns) {
        RecyclerView view = new RecyclerView(context);
        view.setLayoutManager(new ColumnGridLayoutManager(context, columns));
        activity.setContentView(view);
        ShadowLooper.idleMainLooper();
        // 1920dp at mdpi is 1920 px; a different width would make the span checks meaningless.
        assertEquals(1920, view.getWidth());
        return view;
    }
}
