/*
 * Shows a list of Place objects as one-line text rows, one per list entry. getView reuses the row
 * the list view hands back when there is one, and sets that row's text to the place's address.
 */
package ma.itaxi.driver.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import ma.itaxi.driver.android.beans.Place;

/**
 * One row per place found, showing its address.
 */
public class PlaceAdapter extends BaseAdapter {

    private Context mContext;
    /**
     * The list is kept, not copied, so every call reads the caller's current contents.
     */
    private ArrayList<Place> items;

    public PlaceAdapter(Context mContext, ArrayList<Place> items) {
        this.mContext = mContext;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The row's position doubles as its id.
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        View v = convertView;
        if (v == null)
            v = LayoutInflater.from(mContext).inflate(android.R.layout.simple_list_item_1, viewGroup, false);
        ((TextView) v).setText(items.get(i).getAdress());
        return v;
    }
}
