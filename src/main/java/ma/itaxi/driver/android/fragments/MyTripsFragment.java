/*
 * Shows the driver's past trips in a list, fetched page by page through Services.myTrips. The
 * first page is requested as soon as the view is created. Each later page is requested with the
 * "more" button, which appears when the user scrolls down and hides again once a page arrives. The
 * first non-null page builds the adapter, and later pages are appended to it.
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
import ma.itaxi.driver.android.adapter.TripsAdapter;
import ma.itaxi.driver.android.beans.Trip;
import ma.itaxi.driver.android.beans.User;
import ma.itaxi.driver.android.utils.Services;
import ma.itaxi.driver.android.utils.Utils;
import ma.itaxi.driver.android.views.MyButton;

public class MyTripsFragment extends Fragment implements View.OnClickListener {

    private MyButton btnMore;
    private ListView list;
    /**
     * Sent as the offset of each fetch. It grows by 10 after every page received, so successive
     * fetches send 0, 10, 20, 30.
     */
    private int skip = 0;
    private TripsAdapter adapter;
    /**
     * Becomes true when the first non-null page has created the adapter. Until then adapter is
     * null, so addMore must not be reached.
     */
    private boolean firstLoad;


    public MyTripsFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_my_trips, container, false);
    }

    private void init(View view) {
        list = (ListView) view.findViewById(R.id.list);
        btnMore = (MyButton) view.findViewById(R.id.btn_more);
        btnMore.setOnClickListener(this);
        list.setEmptyView(view.findViewById(R.id.empty));
        list.setOnScrollListener(new AbsListView.OnScrollListener() {

            // Index of the first visible row at the previous scroll callback; it starts at 0.
            private int mLastFirstVisibleItem;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The button appears only when the first visible index grows, that is, when
                // scrolling down. Scrolling up leaves it as it was.
                if (mLastFirstVisibleItem < firstVisibleItem) {
                    btnMore.setVisibility(View.VISIBLE);
                }
                mLastFirstVisibleItem = firstVisibleItem;
            }
        });

        // Unlike the recharges screen, the first page loads without any tap.
        new MyTripsTask().execute();

    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        init(view);
    }

    @Override
    public void onClick(View v) {
        // Each tap starts its own task. Two taps before a page returns both send the same skip.
        new MyTripsTask().execute();
    }

    @Override
    public void onResume() {
        // The cast requires the host activity to be a ServicesActivity.
        super.onResume();
        ((ServicesActivity) getActivity()).setTitl(getString(R.string.menu_khidmati));
    }

    private void populate(ArrayList<Trip> items) {
        adapter = new TripsAdapter(getActivity(), items);
        list.setAdapter(adapter);
    }

    private class MyTripsTask extends AsyncTask<Void, Void, ArrayList<Trip>> {

        ProgressDialog progress;

        @Override
        protected void onPreExecute() {
            progress = Utils.getLoader(getActivity(), getString(R.string.frag_msg_loading));
        }

        @Override
        protected ArrayList<Trip> doInBackground(Void... params) {
            User user = User.getStoredUser(getActivity());
            // skip is read on the worker thread.
            return Services.myTrips(getActivity(), user, skip);
        }

        @Override
        protected void onPostExecute(ArrayList<Trip> result) {
            if (progress != null && progress.isShowing()) {
                progress.dismiss();
            }

            // A null result leaves the button and skip unchanged, so the next tap retries the same
            // offset.
            if (result != null) {
                btnMore.setVisibility(View.GONE);
                if (!firstLoad) {
                    firstLoad = true;
                    populate(result);
                } else {
                    adapter.addMore(result);
                }
                // The offset advances by 10 whatever the page size, so a page of 7 still moves
                // skip from 10 to 20.
                skip = skip + 10;
            }
        }
    }

}
