/*
 * Checks the menu reached through FirstActivity: the language chooser and the labels it sets, the
 * mail announcement and read tracking, the screens its buttons open, the survey at 25 explored
 * cells, and a stats dialog behind the language button. restart() relaunches through FirstActivity
 * and keeps the test's prefs and server data.
 */
package com.beltelix.android.infinitymultiplayerminesweeper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class MenuActivityTest extends AppTest {
    static final String STORE = "https://play.google.com/store/apps/details?id=com.beltelix.android.infinitymultiplayerminesweeper";

    static MenuActivity restart() {
        Robolectric.buildActivity(FirstActivity.class).setup();
        settle();
        return next(MenuActivity.class);
    }

    /**
     * Consumes one started intent: an activity start gives its short class name, and a URL view
     * gives its data string.
     */
    static String started() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return intent.getComponent() != null ? intent.getComponent().getShortClassName() : intent.getDataString();
    }

    @Test
    public void theFirstMenuAsksTheLanguage() {
        MenuActivity menu = start(-1);
        assertEquals("言語設定(Language)", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // Positive stores language 1 and the menu restarts in English; the later negative answer
        // stores 0 and brings Japanese labels.
        button(AlertDialog.BUTTON_POSITIVE);
        menu = next(MenuActivity.class);
        assertEquals(1, prefs().getInt("language", -1));
        assertEquals("Menu", text(menu, R.id.text4));
        assertEquals("Play", text(menu, R.id.text1));
        assertEquals("How to Play", text(menu, R.id.text2));
        assertEquals("Profile", text(menu, R.id.text3));

        menu.findViewById(R.id.languagebutton).performClick();
        button(AlertDialog.BUTTON_NEGATIVE);
        menu = next(MenuActivity.class);
        assertEquals(0, prefs().getInt("language", -1));
        assertEquals("メニュー", text(menu, R.id.text4));
        assertEquals("プレイ", text(menu, R.id.text1));
    }

    @Test
    public void unreadMailIsAnnouncedShownAndThenMarkedRead() {
        MenuActivity menu = start(1);
        assertEquals("You got a mail! (Right Up)", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, menu.findViewById(R.id.lav4).getVisibility());
        // Opening the mail stores its id in mailid, and a menu restarted with that id shows no
        // indicator.
        tap(menu, "メール");
        ShadowAlertDialog mail = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Welcome", mail.getTitle().toString());
        assertEquals("Explore one map together with everyone!", mail.getMessage().toString());
        assertEquals(1, prefs().getInt("mailid", -1));
        assertEquals(View.GONE, restart().findViewById(R.id.lav4).getVisibility());
    }

    @Test
    public void mailThatIsNotVisibleIsNotAnnounced() {
        // A mail marked not visible gives neither a toast nor the indicator.
        write("mail/1/visible", false);
        MenuActivity menu = start(1);
        assertNull(ShadowToast.getLatestToast());
        assertEquals(View.GONE, menu.findViewById(R.id.lav4).getVisibility());
    }

    @Test
    public void playHowToPlayAndProfileOpenTheirScreens() {
        MenuActivity menu = start(1);
        tap(menu, "Play");
        assertEquals("TIPS: Heavy? Lighter from PROFILE", ShadowToast.getTextOfLatestToast());
        assertEquals(".GameActivity", started());
        tap(menu, "How to Play");
        assertEquals(".WebviewActivity", started());
        tap(menu, "Profile");
        assertEquals(".ProfileActivity", started());

        prefs().edit().putBoolean("lesslag", true).apply();
        // Clears earlier toasts so that assertNull checks only this tap: with lesslag on, Play
        // shows no tip.
        ShadowToast.reset();
        tap(menu, "Play");
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void afterTwentyFiveCellsTheSurveyIsAskedOnce() {
        start(1);
        // Reaching 25 asks once: the count is set to -1000, one analytics event containing
        // conversion is logged, and the Survey dialog opens; its positive button leads to Rating
        // and then to the store page.
        prefs().edit().putInt("questionexplored", 25).apply();
        restart();
        assertEquals(-1000, prefs().getInt("questionexplored", 0));
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").get(0).msg.contains("conversion"));
        assertEquals("Survey", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        button(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Rating", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        button(AlertDialog.BUTTON_POSITIVE);
        assertEquals(STORE, started());

        restart();
        // A restart after -1000 logs nothing more and asks nothing.
        assertEquals(1, ShadowLog.getLogsForTag("FirebaseAnalytics").size());
        prefs().edit().putInt("questionexplored", 25).apply();
        restart();
        // A negative answer gives a Thank you dialog.
        button(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("Thank you", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        prefs().edit().putInt("questionexplored", 25).apply();
        restart();
        // A neutral answer gives a toast instead.
        button(AlertDialog.BUTTON_NEUTRAL);
        assertEquals("Thank you!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void elevenMailTapsSumTheSeasonForTheLanguageButton() {
        MenuActivity menu = start(1);
        write("users/5/name", "Hanako");
        // users/5 has 3 in each season-99 stat and users/6 has 50 in each season-100 stat, while
        // user 0 adds safe 2 to its season-99 zeros.
        for (String stat : new String[] {"safe", "safeflag", "danger", "dangerflag", "score"}) {
            write("users/5/season-99/" + stat, 3);
            write("users/6/season-100/" + stat, 50);
        }
        write("users/0/season-99/safe", 2);
        // Eleven mail taps switch the language button to the stats dialog for one press.
        for (int i = 0; i < 11; i++) {
            tap(menu, "メール");
        }
        menu.findViewById(R.id.languagebutton).performClick();
        // Only season-99 is summed: score 3 + 0 = 3, safe 3 + 2 = 5, and the explored count is
        // safe plus safeflag plus danger plus dangerflag, 5 + 3 + 3 + 3 = 14. Season-100's 50s are
        // left out.
        assertEquals("総合スコア:3\n開拓済みマス数:14\nSAFE:5\nSAFEFLAG:3\nDANGER:3\nDANGERFLAG:3",
                ((android.widget.TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        // The next press shows the chooser again.
        menu.findViewById(R.id.languagebutton).performClick();
        assertEquals("言語設定(Language)", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }
}
