/*
 * Drives GameActivity through its buttons and grid and checks the drawn cells, the prefs and the
 * server paths. play() reaches the game from an English menu. cell() renders a board position
 * through the grid's adapter, and shown() reduces that view to the flag art's resource id or to
 * the background colour, which tests compare against colour(). Board positions are row*7+column,
 * while a chunk under map/<bigx>/<bigy> stores its cells as row*6+column; so at place 0, board 17
 * (row 2, column 3) is chunk cell 2*6+3 = 15. Tests write server data first, then play, and settle
 * after every action.
 */
package com.beltelix.android.infinitymultiplayerminesweeper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The starting map: in chunk 0/0, cell 14 (board index 16 at place 0) is hidden with 0, its neighbours are -1. */
public class GameActivityTest extends AppTest {

    static GameActivity play() {
        MenuActivity menu = start(1);
        tap(menu, "Play");
        return next(GameActivity.class);
    }

    static TextView cell(GameActivity game, int position) {
        // Uses whatever adapter the grid holds now, so the result reflects the latest redraw.
        return (TextView) game.gridView.getAdapter().getView(position, null, game.gridView);
    }

    /** The colour a cell shows, or the flag art it shows. */
    static int shown(GameActivity game, int position) {
        TextView cell = cell(game, position);
        // Index 1 is the top drawable, where GridAdapter puts flag art, so a flagged cell is
        // identified by that resource instead of by its background.
        if (cell.getCompoundDrawables()[1] != null) {
            return shadowOf(cell.getCompoundDrawables()[1]).getCreatedFromResId();
        }
        return ((ColorDrawable) cell.getBackground()).getColor();
    }

    static int colour(int id) {
        return org.robolectric.RuntimeEnvironment.getApplication().getResources().getColor(id);
    }

    static void select(GameActivity game, int position) {
        // Clicks the item with a null view; the position doubles as the id, since GridAdapter's
        // getItemId returns the position.
        game.gridView.performItemClick(null, position, position);
        settle();
    }

    static void teleport(GameActivity game, String id, int which) {
        tap(game, "ワープ");
        answer(id, which);
    }

    @Test
    public void theBoardShowsTheStoredPlaceWithItsCellsAndTheScore() {
        // Cell 0 holds 105 and user 5's flag is 101, and the board draws flagcode, the art
        // GridAdapter uses for 101. Cell 4 is marked because positionxy 0/0/4 names user 5 and
        // user 5's userposition 004 points back at it.
        write("map/flags/5", 101);
        write("map/0/0/0/number", 105);
        write("map/0/0/0/visible", true);
        write("map/0/0/1/number", 10);
        write("map/0/0/1/visible", true);
        write("map/0/0/2/number", 3);
        write("map/0/0/2/visible", true);
        write("map/0/0/3/number", 100);
        write("map/0/0/3/visible", true);
        write("map/positionxy/0/0/4", 5);
        write("map/userposition/5", "004");
        GameActivity game = play();
        assertEquals("Minesweeper", text(game, R.id.text1));
        assertEquals("Score:0", text(game, R.id.scoretext));
        assertEquals(R.drawable.flagcode, shown(game, 0));
        assertEquals(colour(R.color.cellmine), shown(game, 1));
        assertEquals("3", cell(game, 2).getText().toString());
        assertEquals(colour(R.color.cellopen), shown(game, 2));
        assertEquals(R.drawable.flag, shown(game, 3));
        assertEquals(colour(R.color.cellother), shown(game, 4));
        assertEquals(colour(R.color.cellhidden), shown(game, 16));
        assertEquals(colour(R.color.cellunknown), shown(game, 8));
        assertEquals(colour(R.color.cellunknown), shown(game, 48));
    }

    @Test
    public void playersOnlyShowWhileTheyStandThereAndNotWithLessLag() {
        write("map/positionxy/0/0/4", 5);
        write("map/userposition/5", "0035");
        GameActivity game = play();
        assertEquals(colour(R.color.cellunknown), shown(game, 4));
        assertNull(read("map/positionxy/0/0/4", Long.class));

        write("map/positionxy/0/0/4", 5);
        write("map/userposition/5", "004");
        prefs().edit().putBoolean("lesslag", true).apply();
        tap(game, "戻る");
        tap(next(MenuActivity.class), "Play");
        game = next(GameActivity.class);
        assertEquals(colour(R.color.cellunknown), shown(game, 4));
        select(game, 16);
        assertEquals(colour(R.color.cellselected), shown(game, 16));
        assertNull(read("map/userposition/0", String.class));
    }

    @Test
    public void tappingACellSelectsAndPublishesIt() {
        GameActivity game = play();
        select(game, 16);
        assertEquals(colour(R.color.cellselected), shown(game, 16));
        // The selection is published three ways: userposition as bigx, bigy and cell joined into
        // one string; positionxy keyed by place, with the user id as its value; and
        // perfectposition as separate fields.
        assertEquals("0014", read("map/userposition/0", String.class));
        assertEquals(0L, read("map/positionxy/0/0/14", Long.class));
        assertEquals(0L, read("map/perfectposition/0/bigx", Long.class));
        assertEquals(0L, read("map/perfectposition/0/bigy", Long.class));
        assertEquals(14L, read("map/perfectposition/0/xyposition", Long.class));
    }

    @Test
    public void digOpensTheCellAndGrowsTheMapAroundIt() {
        GameActivity game = play();
        select(game, 16);
        tap(game, "掘る");
        assertEquals(true, read("map/0/0/14/visible", Boolean.class));
        assertEquals(0L, read("map/0/0/14/player", Long.class));
        assertEquals(1L, read("users/0/season-99/score", Long.class));
        assertEquals(1L, read("users/0/season-99/safe", Long.class));
        assertEquals("Log:Safe(+1)", text(game, R.id.logtext));
        assertEquals("Score:1", text(game, R.id.scoretext));
        // Digging fills the 5x5 block around chunk cell 14 (rows and columns 0..4, index
        // row*6+column). The border gets -1 or a mine 9, and each inner cell other than 14 gets
        // its neighbours' mine count and stays hidden.
        for (int row = 0; row < 5; row++) {
            for (int column = 0; column < 5; column++) {
                long number = (Long) read("map/0/0/" + (row * 6 + column) + "/number", Long.class);
                if (row == 0 || row == 4 || column == 0 || column == 4) {
                    assertTrue(number == -1 || number == 9);
                } else if (row * 6 + column != 14) {
                    assertEquals(mines(row, column), number);
                    assertEquals(false, read("map/0/0/" + (row * 6 + column) + "/visible", Boolean.class));
                }
            }
        }
        // Board 8, which was -1 before the dig, now shows as hidden.
        assertEquals(colour(R.color.cellselected), shown(game, 16));
        assertEquals(colour(R.color.cellhidden), shown(game, 8));
    }

    /**
     * Counts the cells equal to 9 in the 3x3 window around (row, column), the centre included,
     * reading each one from the server; an absent cell reads as null and counts 0.
     */
    static long mines(int row, int column) {
        long mines = 0;
        for (int r = row - 1; r <= row + 1; r++) {
            for (int c = column - 1; c <= column + 1; c++) {
                mines += Long.valueOf(9).equals(read("map/0/0/" + (r * 6 + c) + "/number", Long.class)) ? 1 : 0;
            }
        }
        return mines;
    }

    static void hideAMineAt14() {
        write("map/0/0/14/number", 9);
        write("map/0/0/14/visible", false);
    }

    @Test
    public void digOnAMineExplodesIt() {
        hideAMineAt14();
        GameActivity game = play();
        select(game, 16);
        tap(game, "掘る");
        assertEquals(10L, read("map/0/0/14/number", Long.class));
        assertEquals(-5L, read("users/0/season-99/score", Long.class));
        assertEquals(1L, read("users/0/season-99/danger", Long.class));
        assertEquals("Log:Boom!(-5)", text(game, R.id.logtext));
        // Moves the selection away so that the selected colour no longer covers the exploded cell.
        select(game, 17);
        assertEquals(colour(R.color.cellmine), shown(game, 16));
    }

    @Test
    public void aFlagOnAMineShowsThePlayersFlagAndOnASafeCellCosts() {
        hideAMineAt14();
        write("map/0/0/8/number", 1);
        write("map/0/0/8/visible", false);
        GameActivity game = play();
        select(game, 16);
        // Cell 14 holds a hidden mine, so the flag turns it into 100, adds 2 to the score and
        // draws the flag art.
        tap(game, "旗");
        assertEquals(100L, read("map/0/0/14/number", Long.class));
        assertEquals(2L, read("users/0/season-99/score", Long.class));
        assertEquals(1L, read("users/0/season-99/safeflag", Long.class));
        assertEquals(R.drawable.flag, shown(game, 16));

        // Board 9 is chunk cell 8, a hidden 1. A flag there opens it and costs 5, so the score
        // goes from 2 to 2 - 5 = -3.
        select(game, 9);
        tap(game, "旗");
        assertEquals(true, read("map/0/0/8/visible", Boolean.class));
        assertEquals(-3L, read("users/0/season-99/score", Long.class));
        assertEquals(1L, read("users/0/season-99/dangerflag", Long.class));
        assertEquals("Log:No landmine(-5)", text(game, R.id.logtext));
    }

    /**
     * Each attempt lacks a hidden selected cell: first nothing is selected, then board 8 (chunk
     * cell 7) is still -1, then cell 14 is made visible on the server before it is selected. The
     * score and both cells stay as they were.
     */
    @Test
    public void flagAndDigDoNothingWithoutAHiddenSelectedCell() {
        GameActivity game = play();
        tap(game, "旗");
        tap(game, "掘る");
        select(game, 8);
        tap(game, "掘る");
        write("map/0/0/14/visible", true);
        select(game, 16);
        tap(game, "旗");
        assertEquals(0L, read("users/0/season-99/score", Long.class));
        assertEquals(0L, read("map/0/0/14/number", Long.class));
        assertEquals(-1L, read("map/0/0/7/number", Long.class));
    }

    @Test
    public void movingShowsTheCellsOfTheNewPlaceAndStoresIt() {
        GameActivity game = play();
        // Each vertical step moves the place by 6, one chunk row: 0 becomes 6, and the two steps
        // back go from 6 to 0 and past the edge into bigy 1 at 30, row 5. Board 9 at place 6 is
        // chunk cell 6 + 1*6 + 2 = 14, the hidden 0.
        tap(game, "下");
        assertEquals(6, prefs().getInt("xyposition", -1));
        assertEquals(colour(R.color.cellhidden), shown(game, 9));
        tap(game, "上");
        tap(game, "上");
        assertEquals(1L, prefs().getLong("bigy", 0));
        assertEquals(30, prefs().getInt("xyposition", -1));
        assertEquals(colour(R.color.cellhidden), shown(game, 23));
        tap(game, "下");
        // From 30, the step down crosses back to bigy 0 at 0; a step left from column 0 then
        // enters bigx -1 at column 5.
        tap(game, "左");
        assertEquals(-1L, prefs().getLong("bigx", 0));
        assertEquals(0L, prefs().getLong("bigy", 1));
        assertEquals(5, prefs().getInt("xyposition", -1));
        assertEquals(colour(R.color.cellhidden), shown(game, 17));

        // A player at -1/0/5 whose userposition matches is drawn at board 0, the place's top-left,
        // without any local action.
        write("map/positionxy/-1/0/5", 5);
        write("map/userposition/5", "-105");
        settle();
        assertEquals(colour(R.color.cellother), shown(game, 0));

        // A step right from column 5 of bigx -1 wraps to column 0 of bigx 0.
        tap(game, "右");
        assertEquals(0L, prefs().getLong("bigx", -1));
        assertEquals(0, prefs().getInt("xyposition", -1));
        tap(game, "右");
        assertEquals(1, prefs().getInt("xyposition", -1));
        assertEquals(colour(R.color.cellhidden), shown(game, 15));
    }

    @Test
    public void infoNamesWhoOpenedTheSelectedCell() {
        write("map/0/0/14/visible", true);
        write("map/0/0/14/player", 5);
        write("users/5/name", "Hanako");
        write("map/0/0/15/visible", true);
        write("map/0/0/15/number", 1);
        GameActivity game = play();
        select(game, 16);
        tap(game, "情報");
        assertEquals("Hanako pioneered here.", ShadowToast.getTextOfLatestToast());
        select(game, 17);
        tap(game, "情報");
        assertEquals("No data", ShadowToast.getTextOfLatestToast());
        select(game, 8);
        tap(game, "情報");
        assertEquals("Unexplored", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void teleportGoesToAPlayerOrToUnexploredLand() {
        write("map/perfectposition/7/bigx", 3);
        write("map/perfectposition/7/bigy", 0);
        write("map/perfectposition/7/xyposition", 0);
        write("map/3/0/14/number", 2);
        write("map/3/0/14/visible", true);
        write("map/1/0/14/number", 4);
        write("map/1/0/14/visible", true);
        GameActivity game = play();
        teleport(game, "", Dialog.BUTTON_POSITIVE);
        assertEquals("Enter something", ShadowToast.getTextOfLatestToast());
        teleport(game, "1234567890", Dialog.BUTTON_POSITIVE);
        assertEquals("Doesn't exist!", ShadowToast.getTextOfLatestToast());
        teleport(game, "8", Dialog.BUTTON_POSITIVE);
        assertEquals("Unknown player", ShadowToast.getTextOfLatestToast());

        teleport(game, "", Dialog.BUTTON_NEGATIVE);
        assertEquals("4", cell(game, 16).getText().toString());
        assertEquals(1L, prefs().getLong("bigx", 0));
        teleport(game, "7", Dialog.BUTTON_POSITIVE);
        assertEquals("2", cell(game, 16).getText().toString());
        assertEquals(3L, prefs().getLong("bigx", 0));
        write("map/3/0/14/number", 3);
        settle();
        assertEquals("3", cell(game, 16).getText().toString());
    }

    @Test
    public void othersWritesRedrawAndAVersionChangeOrBackLeaves() {
        GameActivity game = play();
        write("map/0/0/15/number", 2);
        write("map/0/0/15/visible", true);
        settle();
        assertEquals("2", cell(game, 17).getText().toString());

        write("versions/data", 7);
        settle();
        next(FirstActivity.class);
        tap(game, "戻る");
        next(MenuActivity.class);
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        next(MenuActivity.class);
    }
}
