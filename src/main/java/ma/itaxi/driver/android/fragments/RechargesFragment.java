/*
 * Lists the driver's recharges, fetched page by page through Services.myRefills, with the offset
 * kept in skip. When a page arrives in MyRefillsTask, its progress dialog is dismissed and the
 * page is shown. The first non-null page builds the adapter, and later pages are appended to it.
 * The button then hides until the list is scrolled down again. A null page leaves the list, the
 * button and the offset as they were.
 */
package ma.itaxi.driver.android.fragments;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import java.util.ArrayList;

import ma.itaxi.android.driver.R;
import ma.itaxi.android.driver.ServicesActivity;
import ma.itaxi.driver.android.adapter.RechargesAdapter;
import ma.itaxi.driver.android.beans.Recharge;
import ma.itaxi.driver.android.beans.User;
import ma.itaxi.driver.android.utils.Services;
import ma.itaxi.driver.android.utils.Utils;
import ma.itaxi.driver.android.views.MyButton;

/**
 * A simple {@link Fragment} subclass.
 */
public class RechargesFragment extends Fragment implements View.OnClickListener {
    /**
     * Lists the driver's recharges a page at a time. Nothing is fetched until the "more" button,
     * shown from the start, is pressed.
     */
    private MyButton btnMore;
    private ListView list;
    /**
     * Sent as the offset of each fetch. It grows by 10 after every page received, so successive
     * fetches send 0, 10, 20, 30.
     */
    private int skip = 0;
    private RechargesAdapter adapter;
    /**
     * Becomes true once the first page has created the adapter, which the addMore branch relies
     * on.
     */
    private boolean firstLoad;

    public RechargesFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_recharges, container, false);
    }

    private void init(View view) {
        list = (ListView) view.findViewById(R.id.list);
        btnMore = (MyButton) view.findViewById(R.id.btn_more);
        btnMore.setOnClickListener(this);
        list.setEmptyView(view.findViewById(R.id.empty));
        // The scroll listener only brings the button back; it never hides it.
        list.setOnScrollListener(new AbsListView.OnScrollListener() {

            private int mLastFirstVisibleItem;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Only a growing first visible index, from scrolling down, shows the button.
                if (mLastFirstVisibleItem < firstVisibleItem) {
                    btnMore.setVisibility(View.VISIBLE);
                }
                mLastFirstVisibleItem = firstVisibleItem;
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        init(view);
    }

    @Override
    public void onClick(View v) {
        // Each click starts its own task. Two quick clicks both send the current skip.
        new MyRefillsTask().execute();
    }

    @Override
    public void onResume() {
        // The cast requires a ServicesActivity host. This screen shares its title string with the
        // profile screen.
        super.onResume();
        ((ServicesActivity) getActivity()).setTitl(getString(R.string.menu_hissabi));
    }

    private void populate(ArrayList<Recharge> items) {
        adapter = new RechargesAdapter(getActivity(), items);
        list.setAdapter(adapter);
    }

    private class MyRefillsTask extends AsyncTask<Void, Void, ArrayList<Recharge>> {

        ProgressDialog progress;

        @Override
        protected void onPreExecute() {
            progress = Utils.getLoader(getActivity(), getString(R.string.frag_msg_loading));
        }

        @Override
        protected ArrayList<Recharge> doInBackground(Void... params) {
            User user = User.getStoredUser(getActivity());
            // skip is read on the worker thread, while onPostExecute changes it on the main
            // thread.
            return Services.myRefills(getActivity(), user, skip);
        }

        @Override
        protected void onPostExecute(ArrayList<Recharge> result) {
            if (progress != null && progress.isShowing()) {
                progress.dismiss();
            }

            // On a null page the button stays visible and skip is kept, so pressing again retries
            // the same offset.
            if (result != null) {
                btnMore.setVisibility(View.GONE);
                if (!firstLoad) {
                    firstLoad = true;
                    populate(result);
                } else {
                    adapter.addMore(result);
                }
                // The offset advances by 10 whatever the page size, so a page of 4 still moves
                // skip from 20 to 30.
                skip = skip + 10;
            }
        }
    }

}
