/*
 * Feeds a grid seven tiles, each a centred text label with its icon drawn above it, taken by
 * position from two parallel arrays.
 */
package com.quasavo.parryvaibhav;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * The seven tiles of the home grid, in the order MyIndex's click handler reads them.
 */
public class ImageAdapter extends BaseAdapter {
    private static final String[] LABELS = {"Register", "Redeem", "Catalogue", "Offers", "Contact", "Notifications", "MRP"};
    /**
     * ICONS must keep the same length and order as LABELS, because getCount reads only LABELS and
     * getView indexes both arrays with the same position.
     */
    private static final int[] ICONS = {R.drawable.tile_register, R.drawable.tile_redeem, R.drawable.tile_catalogue,
            R.drawable.tile_offers, R.drawable.tile_contact, R.drawable.tile_notifications, R.drawable.tile_mrp};
    private final Context mContext;

    public ImageAdapter(Context c) {
        mContext = c;
    }

    public int getCount() {
        return LABELS.length;
    }

    public Object getItem(int position) {
        return LABELS[position];
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // The cast holds because this adapter only ever creates TextViews. Every property is set
        // again because a reused tile still carries its old label and icon.
        TextView tile = convertView == null ? new TextView(mContext) : (TextView) convertView;
        tile.setGravity(Gravity.CENTER);
        tile.setText(LABELS[position]);
        tile.setCompoundDrawablesWithIntrinsicBounds(0, ICONS[position], 0, 0);
        return tile;
    }
}
