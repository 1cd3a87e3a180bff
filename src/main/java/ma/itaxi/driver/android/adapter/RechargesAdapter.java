/*
 * Feeds a list of Recharge records to an Android list view, one row per recharge showing its
 * amount twice, the totals before and after it, its time and its date, with "DH" appended to each
 * amount. getCount, getItem and getView all read the same items list, which is held by reference.
 * addMore appends to that list and then calls notifyDataSetChanged so the list redraws. Each row
 * is inflated once and later reused through a PlaceHolder stored as the view's tag.
 */
package ma.itaxi.driver.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

import ma.itaxi.android.driver.R;
import ma.itaxi.driver.android.beans.Recharge;
import ma.itaxi.driver.android.views.MyTextView;

public class RechargesAdapter extends BaseAdapter {

    /**
     * Caches a row's text views so that a recycled row skips the findViewById lookups; it is
     * stored as that row's tag.
     */
    private static class PlaceHolder {
        public MyTextView amount1;
        public MyTextView amount2;
        public MyTextView newAmount;
        public MyTextView oldAmount;
        public MyTextView time;
        public MyTextView date;
    }

    private Context mContext;
    private ArrayList<Recharge> items;

    public RechargesAdapter(Context mContext, ArrayList<Recharge> items) {
        this.mContext = mContext;
        this.items = items;
    }

    @Override
    public int getCount() {
        // A null list counts as zero rows.
        return items != null ? items.size() : 0;
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The row position doubles as the item id.
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        View v = convertView;
        PlaceHolder placeHolder;
        // A null convertView means no recycled row is available, so a new one is inflated and its
        // views cached; otherwise the tag set below already holds them.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(R.layout.adapter_recharges, null);

            placeHolder = new PlaceHolder();
            placeHolder.amount1 = (MyTextView) v.findViewById(R.id.txt_amount1);
            placeHolder.amount2 = (MyTextView) v.findViewById(R.id.txt_amount2);
            placeHolder.newAmount = (MyTextView) v.findViewById(R.id.txt_newAmount);
            placeHolder.oldAmount = (MyTextView) v.findViewById(R.id.txt_oldAmount);
            placeHolder.time = (MyTextView) v.findViewById(R.id.txt_time);
            placeHolder.date = (MyTextView) v.findViewById(R.id.txt_date);

            v.setTag(placeHolder);

        } else {
            placeHolder = (PlaceHolder) v.getTag();
        }


        Recharge item = (Recharge) this.getItem(i);

        // A null entry leaves a recycled row showing the previous recharge's text.
        if (item != null) {
            placeHolder.amount1.setText(item.getAmount() + "DH");
            placeHolder.amount2.setText(item.getAmount() + "DH");
            placeHolder.newAmount.setText(item.getNewTotal() + "DH");
            placeHolder.oldAmount.setText(item.getPreviousTotal() + "DH");
            placeHolder.time.setText(item.getTime());
            placeHolder.date.setText(item.getDate());
        }

        return v;
    }

    /**
     * Appends to the very list passed to the constructor, so the caller's list grows too.
     */
    public void addMore(ArrayList<Recharge> recharges) {
        items.addAll(recharges);
        notifyDataSetChanged();
    }

}
