/*
 * Shared base for the app's Robolectric tests, which drive the real activities through their UI
 * and then check prefs and the Firebase database. Each helper that acts ends in settle(), so work
 * queued on the main looper, database callbacks included, has run before the caller asserts;
 * next() then builds the activity that the last action started. read() and write() go through
 * FirebaseDatabase.getInstance(), whose static instance freshServer() clears before each test.
 */
package com.beltelix.android.infinitymultiplayerminesweeper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.time.Duration;

/** Runs the app as a user would, from FirstActivity, on a fresh copy of the stand-in's starting data. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * Resets FirebaseDatabase's private static field named instance by reflection. If the library
     * has no such field, getDeclaredField throws and every test fails in setup.
     */
    @Before
    public void freshServer() throws Exception {
        Field instance = FirebaseDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Runs the main looper, delayed tasks too, until nothing is left to run. */
    static void settle() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Each pass advances the clock by 1 ms. The loop stops once nothing is queued and no
        // delayed task is scheduled, or after 100000 passes (about 100 simulated seconds); in that
        // second case it gives up without failing, for example when a task keeps rescheduling
        // itself.
        for (int i = 0; i < 100000 && !(looper.isIdle() && looper.getNextScheduledTaskTime().isZero()); i++) {
            looper.idleFor(Duration.ofMillis(1));
        }
    }

    /** The activity that the last tap started, created as the system would. */
    static <T extends Activity> T next(Class<T> type) {
        // Takes the oldest started intent off the application's queue, so each call consumes one
        // start and a later call sees the next one.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // The activity is built from the intent so that its extras reach it; setup() runs create,
        // start and resume.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        return activity;
    }

    /** Starts the app at its launcher and answers the language chooser of a first start. */
    static MenuActivity start(int language) {
        Robolectric.buildActivity(FirstActivity.class).setup();
        settle();
        MenuActivity menu = next(MenuActivity.class);
        // -1 leaves the chooser open, 1 answers with the positive button, and any other
        // non-negative value answers with the negative one. The menu restarts after the answer, so
        // a second MenuActivity is taken from the queue.
        if (language >= 0) {
            button(language == 1 ? Dialog.BUTTON_POSITIVE : Dialog.BUTTON_NEGATIVE);
            menu = next(MenuActivity.class);
        }
        return menu;
    }

    static void button(int which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog may be either the framework AlertDialog or the support-library one;
        // any other type throws ClassCastException.
        View button = dialog instanceof android.app.AlertDialog ? ((android.app.AlertDialog) dialog).getButton(which)
                : ((android.support.v7.app.AlertDialog) dialog).getButton(which);
        button.performClick();
        settle();
    }

    /** Types into the latest dialog's field and taps one of its buttons. */
    static void answer(String typed, int which) {
        // Fills the first EditText found in the dialog's view tree, then presses the button.
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((EditText) find(dialog, EditText.class)).setText(typed);
        button(which);
    }

    /** Taps the view that shows this text. */
    static void tap(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        assertNotNull("no view shows " + text, view);
        view.performClick();
        settle();
    }

    /**
     * Searches depth-first, parent before children. A String matches a TextView (Buttons included)
     * whose text equals it exactly, and a Class matches any instance of it. The first match wins;
     * the result is null when nothing matches.
     */
    static View find(View view, Object wanted) {
        if (wanted instanceof String ? view instanceof TextView && wanted.equals(((TextView) view).getText().toString())
                : ((Class<?>) wanted).isInstance(view)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), wanted);
            if (found != null) return found;
        }
        return null;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Reads the server as the app would. */
    static Object read(String path, final Class<?> type) {
        // The array lets the anonymous listener set the result, since it can only capture
        // effectively final locals. "unread" stays if no callback ran during settle() or if the
        // read was cancelled, so an assertion then fails on that value; a missing path gives null.
        final Object[] value = {"unread"};
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue(type);
            }

            @Override
            public void onCancelled(com.google.firebase.database.DatabaseError error) {
            }
        });
        settle();
        return value[0];
    }

    static void write(String path, Object value) {
        // Nothing here waits for the write; callers settle or read before asserting.
        FirebaseDatabase.getInstance().getReference(path).setValue(value);
    }
}
