/*
 * Checks the profile screen reached from an English menu. It covers the name and score, a ranking
 * per season in the list adapter, name changes checked against users/namelist, and the lesslag
 * switch. It also covers owned flags and the code that adds one, the external pages, and back
 * navigation. profile() sets user 0's season-99 score to 4 before opening the screen, and
 * ranking() joins the list items one per line.
 */
package com.beltelix.android.infinitymultiplayerminesweeper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class ProfileActivityTest extends AppTest {

    static ProfileActivity profile() {
        MenuActivity menu = start(1);
        // Written after start, which zeroed this score, so the screen shows 4.
        write("users/0/season-99/score", 4);
        tap(menu, "Profile");
        return next(ProfileActivity.class);
    }

    static String ranking(ProfileActivity profile) {
        ListAdapter list = ((ListView) profile.findViewById(R.id.listView)).getAdapter();
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++) {
            shown.append(list.getItem(i)).append('\n');
        }
        return shown.toString();
    }

    static int image(ProfileActivity profile, int id) {
        return shadowOf(((ImageView) profile.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    static Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static void enterCode(ProfileActivity profile, String code) {
        // Taps whatever label text12 carries now, since that label changes once a code is
        // accepted.
        tap(profile, text(profile, R.id.text12));
        answer(code, Dialog.BUTTON_POSITIVE);
    }

    /**
     * The ranking sorts season-99 scores from high to low and shows user 0's stored name unknown
     * as Guest. The season toggle then lists season-100, where only user 6 scored, and toggling
     * again restores the first list.
     */
    @Test
    public void theProfileShowsNameScoreAndTheSeasonsRanking() {
        write("users/5/name", "Hanako");
        write("users/5/season-99/score", 10);
        write("users/6/name", "Jiro");
        write("users/6/season-100/score", 3);
        write("users/namelist/Hanako", 5);
        ProfileActivity profile = profile();
        assertEquals("Name:Guest", text(profile, R.id.nametext));
        assertEquals("Score:4", text(profile, R.id.scoretext));
        assertEquals("No.1:Hanako Score:10\nNo.2:Guest Score:4\n", ranking(profile));

        tap(profile, "Now:Now season");
        assertEquals("Now:Before season", text(profile, R.id.seasontext));
        assertEquals("No.1:Jiro Score:3\n", ranking(profile));
        tap(profile, "Now:Before season");
        assertEquals("No.1:Hanako Score:10\nNo.2:Guest Score:4\n", ranking(profile));
    }

    /**
     * With no season-100 scores, the ranking must still finish. Tasks run one at a time, up to
     * 1000, instead of through settle(), whose cap would end without failing if the reading never
     * stopped.
     */
    @Test
    public void aSeasonWithoutScoresShowsAnEmptyRankingAndStopsAsking() {
        ProfileActivity profile = profile();
        find(profile.getWindow().getDecorView(), "Now:Now season").performClick();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (int i = 0; i < 1000 && !looper.isIdle(); i++) {
            looper.runOneTask();
        }
        assertTrue("the ranking never stops reading", looper.isIdle());
        assertEquals("", ranking(profile));
    }

    /**
     * 101 players have season-99 scores: ids 10..109 at 10, plus user 0 at 4. The second toggle is
     * clicked without settling, and user 0 jumps to 20 while the ranking loads; the list must
     * still end at exactly 100 rows.
     */
    @Test
    public void aPlayerClimbingIntoAFullTop100WhileItLoadsDoesNotOverrunTheRanking() {
        for (int id = 10; id < 110; id++) {
            write("users/" + id + "/name", "P" + id);
            write("users/" + id + "/season-99/score", 10);
        }
        ProfileActivity profile = profile();
        tap(profile, "Now:Now season");
        find(profile.getWindow().getDecorView(), "Now:Before season").performClick();
        write("users/0/season-99/score", 20);
        settle();
        assertEquals(100, ((ListView) profile.findViewById(R.id.listView)).getAdapter().getCount());
    }

    /**
     * Taking a second name frees the first one in namelist and maps the new one to id 0, and the
     * pref, the server name and the label all follow.
     */
    @Test
    public void aFreeNameIsTakenAndTheOldOneFreed() {
        ProfileActivity profile = profile();
        tap(profile, "Change");
        answer("Taro", Dialog.BUTTON_POSITIVE);
        tap(profile, "Change");
        answer("Hana", Dialog.BUTTON_POSITIVE);
        assertEquals("Hana", prefs().getString("name", null));
        assertEquals("Hana", read("users/0/name", String.class));
        assertEquals(0L, read("users/namelist/Hana", Long.class));
        assertNull(read("users/namelist/Taro", Long.class));
        assertEquals("Name:Hana", text(profile, R.id.nametext));
    }

    /**
     * Each refusal leaves namelist, the server name and the label unchanged. A 24-character name
     * is already too long, and the last name holds dots, characters that Firebase keys cannot
     * contain, while namelist uses names as keys.
     */
    @Test
    public void emptyTooLongAndTakenNamesAreRefused() {
        write("users/namelist/Jiro", 6);
        ProfileActivity profile = profile();
        tap(profile, "Change");
        answer("", Dialog.BUTTON_POSITIVE);
        assertEquals("Please enter.", ShadowToast.getTextOfLatestToast());
        tap(profile, "Change");
        answer("abcdefghijklmnopqrstuvwx", Dialog.BUTTON_POSITIVE);
        assertEquals("Too long! (<24)", ShadowToast.getTextOfLatestToast());
        tap(profile, "Change");
        answer("Jiro", Dialog.BUTTON_POSITIVE);
        assertEquals("It is already used.", ShadowToast.getTextOfLatestToast());
        tap(profile, "Change");
        answer("J.R.", Dialog.BUTTON_POSITIVE);
        assertEquals("It can't contain . # $ [ ] or /", ShadowToast.getTextOfLatestToast());
        assertEquals(6L, read("users/namelist/Jiro", Long.class));
        assertEquals("unknown", read("users/0/name", String.class));
        assertEquals("Name:Guest", text(profile, R.id.nametext));
    }

    @Test
    public void otherPlayersCanBeHiddenAndShown() {
        ProfileActivity profile = profile();
        // The negative button turns lesslag on and shows the solo image; the positive button turns
        // it off and shows multi.
        profile.findViewById(R.id.lesslagimage).performClick();
        button(Dialog.BUTTON_NEGATIVE);
        assertEquals(true, prefs().getBoolean("lesslag", false));
        assertEquals(R.drawable.solo, image(profile, R.id.lesslagimage));
        profile.findViewById(R.id.lesslagimage).performClick();
        button(Dialog.BUTTON_POSITIVE);
        assertEquals(false, prefs().getBoolean("lesslag", true));
        assertEquals(R.drawable.multi, image(profile, R.id.lesslagimage));
    }

    @Test
    public void ownedFlagsArePagedAndTheChoiceStored() {
        // code/12345 set to true marks an unused code. Before the code is entered, one flag is
        // owned and Buy only shows a toast.
        write("code/12345", true);
        ProfileActivity profile = profile();
        assertEquals("1/1", text(profile, R.id.flagpage));
        assertEquals(R.drawable.flag, image(profile, R.id.flagimage));
        tap(profile, "Buy");
        assertEquals("Unavailable", ShadowToast.getTextOfLatestToast());

        enterCode(profile, "12345");
        // With two flags owned, paging writes the shown flag's number to map/flags/0: 101 with
        // flagcode on page 2, and 100 with flag on page 1. GameActivity draws other players' flags
        // from that path.
        tap(profile, "次");
        assertEquals("2/2", text(profile, R.id.flagpage));
        assertEquals(101L, read("map/flags/0", Long.class));
        assertEquals(R.drawable.flagcode, image(profile, R.id.flagimage));
        tap(profile, "前");
        assertEquals("1/2", text(profile, R.id.flagpage));
        assertEquals(100L, read("map/flags/0", Long.class));
        assertEquals(R.drawable.flag, image(profile, R.id.flagimage));
    }

    @Test
    public void aRightCodeGivesTheSubscriberFlagAndOffersSharing() {
        write("code/12345", true);
        ProfileActivity profile = profile();
        enterCode(profile, "12345");
        // An accepted code is written back as the string 0, user 0's id, so it is no longer true.
        // The user gets flag 1, two owned flags and subscriber marks in both places.
        assertEquals("0", read("code/12345", String.class));
        assertEquals(true, prefs().getBoolean("haveflagid1", false));
        assertEquals(2, prefs().getInt("haveflag", 1));
        assertEquals(true, read("users/0/subscriber", Boolean.class));
        assertEquals(true, read("users/subscriber/0", Boolean.class));
        assertEquals("Checked", text(profile, R.id.text12));
        // The share prompt's positive button starts a chooser wrapped around a text intent.
        button(Dialog.BUTTON_POSITIVE);
        Intent share = started();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        Intent text = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("InfinityMultiplayerMinesweeper:Play unlimited Minesweeper with other players!"
                + "https://play.google.com/store/apps/details?id=com.beltelix.android.infinitymultiplayerminesweeper&hl=en",
                text.getStringExtra(Intent.EXTRA_TEXT));
        // Once a code is accepted, the entry label reads Checked and refuses further codes.
        tap(profile, "Checked");
        assertEquals("Already checked.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void wrongAndUsedCodesCountUntilThreeLockTheEntry() {
        // code/222 already holds a string, as an accepted code does, so it counts as incorrect
        // just like the unknown 111. The third miss sets maxcode to 3. After that, the entry only
        // shows a toast and opens no dialog, since the latest dialog stays the one from the third
        // try, and no subscriber mark is written.
        write("code/222", "3");
        ProfileActivity profile = profile();
        enterCode(profile, "111");
        assertEquals("Incorrect code(1)", ShadowToast.getTextOfLatestToast());
        enterCode(profile, "222");
        assertEquals("Incorrect code(2)", ShadowToast.getTextOfLatestToast());
        enterCode(profile, "333");
        assertEquals(3, prefs().getInt("maxcode", 0));
        Dialog codeDialog = ShadowDialog.getLatestDialog();
        tap(profile, "Enter");
        assertEquals("You can't enter anymore.", ShadowToast.getTextOfLatestToast());
        assertEquals(codeDialog, ShadowDialog.getLatestDialog());
        assertNull(read("users/0/subscriber", Boolean.class));
    }

    @Test
    public void twitterAndReportOpenTheirPages() {
        ProfileActivity profile = profile();
        // Check offers two external pages: the positive button opens one and the negative button
        // the other, each as a view intent with a URL.
        tap(profile, "Check");
        button(Dialog.BUTTON_POSITIVE);
        assertEquals("https://twitter.com/SampleStudio", started().getDataString());
        tap(profile, "Check");
        button(Dialog.BUTTON_NEGATIVE);
        assertEquals("https://forms.example/report-en", started().getDataString());
    }

    @Test
    public void backReturnsToTheMenu() {
        ProfileActivity profile = profile();
        // Both the on-screen back button and the back key start MenuActivity.
        tap(profile, "戻る");
        next(MenuActivity.class);
        profile.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        next(MenuActivity.class);
    }
}
