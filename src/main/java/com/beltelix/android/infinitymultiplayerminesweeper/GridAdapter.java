/*
 * Turns the board arrays into one TextView per cell of a grid seven cells wide: blockinfo gives
 * the count and the content, blockvisible says whether a numbered cell is open, and nowposition
 * and blockother recolour the background on top. The arrays are held by reference, so changes the
 * caller makes to their elements show at the next getView.
 */
package com.beltelix.android.infinitymultiplayerminesweeper;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * The board's 49 cells. Numbers as GameActivity keeps them: -1 no number yet, 0..9 hidden unless
 * visible, 0..8 opened counts, 10 an exploded mine, 100 the default flag and 101 the subscriber flag.
 * The selected cell and cells where another player stands are marked over that.
 */
public class GridAdapter extends BaseAdapter {
    Context context;
    int[] blockinfo;
    Boolean[] blockvisible;
    int nowposition;
    Boolean[] blockother;

    /**
     * Elements of blockvisible and blockother are unboxed in getView, so a null element that
     * getView reaches throws; a nowposition outside 0..length-1 leaves no cell selected.
     */
    public GridAdapter(Context context, int[] blockinfo, Boolean[] blockvisible, int nowposition, Boolean[] blockother) {
        this.context = context;
        this.blockinfo = blockinfo;
        this.blockvisible = blockvisible;
        this.nowposition = nowposition;
        this.blockother = blockother;
    }

    @Override
    public int getCount() {
        return blockinfo.length;
    }

    @Override
    public Object getItem(int position) {
        return blockinfo[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView cell = new TextView(context);
        // The height is a seventh of the parent's layout width, so rows match seven equal columns:
        // a 700-pixel-wide grid gives 100-pixel cells.
        cell.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, parent.getLayoutParams().width / 7));
        cell.setGravity(Gravity.CENTER);
        cell.setTextColor(context.getResources().getColor(R.color.celltext));
        int number = blockinfo[position];
        // The order matters: -1 wins even over a visible cell, and a hidden cell wins over
        // whatever it stores, so a hidden mine, flag and count all look the same.
        if (number == -1) {
            cell.setBackgroundResource(R.color.cellunknown);
        } else if (!blockvisible[position]) {
            cell.setBackgroundResource(R.color.cellhidden);
        } else if (number == 10) {
            cell.setBackgroundResource(R.color.cellmine);
            cell.setText("*");
        } else if (number == 100 || number == 101) {
            cell.setBackgroundResource(R.color.cellopen);
            cell.setCompoundDrawablesWithIntrinsicBounds(0, number == 100 ? R.drawable.flag : R.drawable.flagcode, 0, 0);
        } else {
            cell.setBackgroundResource(R.color.cellopen);
            // Zero is drawn blank, and any other count is drawn as its digits.
            cell.setText(number == 0 ? "" : "" + number);
        }
        // Only the background is replaced, so the text or flag art set above stays. The selection
        // is checked first, so it covers another player's marker on the same cell.
        if (position == nowposition) {
            cell.setBackgroundResource(R.color.cellselected);
        } else if (blockother[position]) {
            cell.setBackgroundResource(R.color.cellother);
        }
        return cell;
    }
}
