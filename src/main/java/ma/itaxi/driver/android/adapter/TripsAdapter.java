/*
 * Backs a list view of trips. Each row shows the pickup and destination addresses, three prices
 * formatted by Utils.formating with "DH" appended, the time, the date, and a status label whose
 * text and rounded background depend on whether the trip is complete. getCount, getItem and
 * getView read one items list held by reference, and addMore appends to it and then notifies the
 * view to redraw. Each row is inflated once and reused through the PlaceHolder kept as its tag.
 */
package ma.itaxi.driver.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

import ma.itaxi.android.driver.R;
import ma.itaxi.driver.android.beans.Trip;
import ma.itaxi.driver.android.utils.Utils;
import ma.itaxi.driver.android.views.MyTextView;

public class TripsAdapter extends BaseAdapter {

    private Context mContext;
    private ArrayList<Trip> items;

    public TripsAdapter(Context mContext, ArrayList<Trip> items) {
        this.mContext = mContext;
        this.items = items;
    }

    @Override
    public int getCount() {
        // A null list yields no rows.
        return items != null ? items.size() : 0;
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The row position serves as the item id.
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        View v = convertView;
        PlaceHolder placeHolder;
        // With no recycled row, a new one is inflated and its eight text views are cached in a
        // tag; otherwise the cached views come back from the tag.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(R.layout.adapter_my_trips, null);

            placeHolder = new PlaceHolder();
            placeHolder.from = (MyTextView) v.findViewById(R.id.txt_pickup);
            placeHolder.to = (MyTextView) v.findViewById(R.id.txt_destination);
            placeHolder.status = (MyTextView) v.findViewById(R.id.txt_status);
            placeHolder.itaxi = (MyTextView) v.findViewById(R.id.txt_price_itaxi);
            placeHolder.driver = (MyTextView) v.findViewById(R.id.txt_price_driver);
            placeHolder.total = (MyTextView) v.findViewById(R.id.txt_price_total);
            placeHolder.time = (MyTextView) v.findViewById(R.id.txt_time);
            placeHolder.date = (MyTextView) v.findViewById(R.id.txt_date);

            v.setTag(placeHolder);

        } else {
            placeHolder = (PlaceHolder) v.getTag();
        }


        Trip item = (Trip) this.getItem(i);

        // A null trip leaves a recycled row showing the previous trip's contents.
        if (item != null) {
            placeHolder.from.setText(item.getPickupAddress());
            placeHolder.to.setText(item.getDestinationAddress());
            placeHolder.itaxi.setText(Utils.formating(item.getPriceITaxi()) + "DH");
            placeHolder.driver.setText(Utils.formating(item.getPriceDriver()) + "DH");
            placeHolder.total.setText(Utils.formating(item.getPriceTotal()) + "DH");
            placeHolder.time.setText(item.getTime());
            placeHolder.date.setText(item.getDate());

            // Both branches set the text and the background, so a recycled row never keeps the
            // other status's colour.
            if (item.isComplete()) {
                placeHolder.status.setText(mContext.getString(R.string.frag_completed));
                placeHolder.status.setBackgroundResource(R.drawable.bg_border_green_rounded);
            } else {
                placeHolder.status.setText(mContext.getString(R.string.frag_canled));
                placeHolder.status.setBackgroundResource(R.drawable.bg_border_reed_rounded);
            }
        }

        return v;
    }

    /**
     * Appends to the caller's own list and then triggers a redraw.
     */
    public void addMore(ArrayList<Trip> trips) {
        items.addAll(trips);
        notifyDataSetChanged();
    }

    /**
     * Holds a row's address views (from, to), its price views (itaxi, driver, total), and its
     * status, time and date views.
     */
    private static class PlaceHolder {

        public MyTextView from;
        public MyTextView to;
        public MyTextView status;
        public MyTextView itaxi;
        public MyTextView driver;
        public MyTextView total;
        public MyTextView time;
        public MyTextView date;

    }
}
