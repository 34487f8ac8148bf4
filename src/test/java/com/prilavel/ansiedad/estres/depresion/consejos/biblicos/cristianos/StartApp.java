/*
 * Sets up the activity, drains pending work, then walks the view tree depth first and prints each
 * visible non-empty text in layout order.
 */
package com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (README): runs the launcher screen, AudioplayerActivity, in Robolectric through
 * AndroidHost and prints what the screen shows: its title and the text of each shown view.
 * Not a test; run it by name.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        AndroidHost host = AndroidHost.install();
        Activity activity = Robolectric.buildActivity(AudioplayerActivity.class).setup().get();
        // Draining queued work first lets posted updates reach the views before they are printed.
        host.runUntilIdle();
        System.out.println("== " + activity.getTitle() + " ==");
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        // isShown also checks ancestors, so returning here skips every child of a hidden group as
        // well.
        if (!view.isShown()) {
            return;
        }
        // Empty texts are skipped, and any TextView subclass, such as a button, prints its label
        // too.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
