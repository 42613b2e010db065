/*
 * Checks the start-up work the launcher does before it opens the menu. That work is a user id
 * taken from users/nextid and kept in the userid pref, a new id when the stored account field is
 * 1, and distinct ids for two starts at once. It also covers the dialogs shown instead of the menu
 * when there is no network or when the data version differs.
 */
package com.beltelix.android.infinitymultiplayerminesweeper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class FirstActivityTest extends AppTest {

    @Test
    public void firstStartMakesAUserAndASecondStartKeepsIt() {
        // With the language chooser left unanswered, the first user gets id 0 and nextid moves to
        // 1. A user record is written with account 0, name unknown, zeroed season-99 stats and the
        // default flag 100.
        start(-1);
        assertEquals(0, prefs().getInt("userid", -1));
        assertEquals(1L, read("users/nextid", Long.class));
        assertEquals(0L, read("users/0/account", Long.class));
        assertEquals("unknown", read("users/0/name", String.class));
        assertEquals(0L, read("users/0/season-99/score", Long.class));
        assertEquals(0L, read("users/0/season-99/dangerflag", Long.class));
        assertEquals(100L, read("map/flags/0", Long.class));

        // A second launch with the pref already set reuses id 0 and leaves nextid at 1.
        Robolectric.buildActivity(FirstActivity.class).setup();
        settle();
        next(MenuActivity.class);
        assertEquals(0, prefs().getInt("userid", -1));
        assertEquals(1L, read("users/nextid", Long.class));
    }

    @Test
    public void aUserWhoseAccountIsRegisteredGetsANewId() {
        start(-1);
        // Account 1 on the stored id makes the next launch take id 1, moves nextid from 1 to 2,
        // and resets the name pref.
        write("users/0/account", 1);
        Robolectric.buildActivity(FirstActivity.class).setup();
        settle();
        next(MenuActivity.class);
        assertEquals(1, prefs().getInt("userid", -1));
        assertEquals(2L, read("users/nextid", Long.class));
        assertEquals("未登録", prefs().getString("name", null));
    }

    @Test
    public void twoNewInstallsStartingTogetherGetTwoIds() {
        // created only, so that neither reads the server before both have started
        FirstActivity one = Robolectric.buildActivity(FirstActivity.class).create().get();
        FirstActivity two = Robolectric.buildActivity(FirstActivity.class).create().get();
        settle();
        // Both activities reach the server only after both were created, yet they end with ids 0
        // and 1 and nextid 2, so the allocation does not hand out one id twice.
        assertEquals(0, one.userid);
        assertEquals(1, two.userid);
        assertEquals(2L, read("users/nextid", Long.class));
        assertEquals("unknown", read("users/1/name", String.class));
    }

    @Test
    public void withoutNetworkTheInternetErrorShows() {
        // Language 1 makes the dialog titles English, which matches the asserted text.
        prefs().edit().putInt("language", 1).apply();
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Robolectric.buildActivity(FirstActivity.class).setup();
        settle();
        assertEquals("Internet Error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // No activity starts while the dialog is up.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void anotherDataVersionAsksForTheUpdateInTheStore() {
        prefs().edit().putInt("language", 1).apply();
        write("versions/data", 7);
        Robolectric.buildActivity(FirstActivity.class).setup();
        settle();
        assertEquals("Update", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        button(AlertDialog.BUTTON_NEGATIVE);
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.beltelix.android.infinitymultiplayerminesweeper", store.getDataString());
        // users/0 stays absent, so the version check stops start-up before a user is made.
        assertNull(read("users/0", Object.class));
    }
}
