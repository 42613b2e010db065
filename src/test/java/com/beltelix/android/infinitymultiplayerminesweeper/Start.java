/*
 * Launches the app's launcher activity under Robolectric, then builds each activity the previous
 * one started until none is pending. It prints the class name and visible texts of the last
 * screen, followed by those of any dialog still showing over it.
 */
package com.beltelix.android.infinitymultiplayerminesweeper;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start under Robolectric (README: the start command): launches the manifest's launcher
 * on the stand-in's starting data, follows the screens it opens, and prints the one it reaches.
 */
public class Start extends AppTest {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity screen = null;
        // The loop ends when getNextStartedActivity returns null, so screen holds the last
        // activity built.
        for (; intent != null; intent = shadowOf(app).getNextStartedActivity()) {
            // The intent's component names the activity class; setup() drives it through create,
            // start and resume so that it can start the next screen.
            screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            settle();
        }
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        print(screen.getWindow().getDecorView());
        // getLatestDialog can return a dismissed dialog, which is why isShowing is checked as
        // well.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog over it:");
            print(dialog.getWindow().getDecorView());
        }
    }

    /**
     * Walks the tree depth-first in child order and prints each shown TextView with non-empty
     * text, indented two spaces; buttons are included because they extend TextView.
     */
    private static void print(View view) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            print(((ViewGroup) view).getChildAt(i));
        }
    }
}
