/*
 * Displays the stored driver's name, Arabic name, plate and photo, along with a mark shown both as
 * text and as stars. The mark is first taken from shared preferences so the screen fills at once.
 * It is then replaced by the value that Services.myProfile returns when the background task
 * finishes. The view fields must be bound before either source reaches setRating.
 */
package ma.itaxi.driver.android.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;

import ma.itaxi.android.driver.R;
import ma.itaxi.android.driver.ServicesActivity;
import ma.itaxi.driver.android.beans.User;
import ma.itaxi.driver.android.utils.Constants;
import ma.itaxi.driver.android.utils.ImagesManager;
import ma.itaxi.driver.android.utils.PreferencesManager;
import ma.itaxi.driver.android.utils.Services;
import ma.itaxi.driver.android.views.MyTextView;

/**
 * A simple {@link Fragment} subclass.
 */
public class ProfilFragment extends Fragment {

    private ImageView imgProfil;
    private MyTextView txtName;
    private MyTextView txtNameArabic;
    private MyTextView txtPlate;
    private MyTextView txtMark;
    private RatingBar ratingBar;

    public ProfilFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_profil, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        imgProfil = (ImageView) view.findViewById(R.id.img_profil);
        txtName = (MyTextView) view.findViewById(R.id.txt_name);
        txtNameArabic = (MyTextView) view.findViewById(R.id.txt_name_arabic);
        txtPlate = (MyTextView) view.findViewById(R.id.txt_plate);
        txtMark = (MyTextView) view.findViewById(R.id.txt_mark);
        ratingBar = (RatingBar) view.findViewById(R.id.ratingBar);
        // The views above must be bound before these calls. The cached mark is shown before the
        // network task starts, so the fetched value overwrites it.
        fetchOffline();
        fillInformations();
        new ProfileTask().execute();
    }

    private void fetchOffline() {
        String value = PreferencesManager.readStringFromSharedPreferences(getActivity(), Constants.SP_USER_MARK);
        // With no cached mark, the text and stars keep their layout defaults.
        if (value != null) {
            setRating(value);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        ((ServicesActivity) getActivity()).setTitl(getString(R.string.menu_hissabi));
    }

    private void fillInformations() {
        User user = User.getStoredUser(getActivity());
        // With no stored user, the text fields keep their layout content and the rating bar stays
        // enabled.
        if (user != null) {

            txtName.setText(user.getFulName());
            txtNameArabic.setText(user.getFulNameArabic());
            txtPlate.setText(user.getCarPlate());
            // Disabling the bar makes it display-only, so the driver cannot change the stars.
            ratingBar.setEnabled(false);
            // A picture string of five characters or fewer is treated as having no picture.
            if (user.getPicture() != null && user.getPicture().length() > 5) {
                ImagesManager.setRoundedImage(getActivity(), imgProfil, user.getPicture());
            }
        }
    }

    private void setRating(String value) {
        txtMark.setText(value);
        // The value must parse as a float. For example, "4.5" shows the text 4.5 and four and a
        // half stars, while non-numeric text throws NumberFormatException.
        ratingBar.setRating(Float.parseFloat(value));
    }


    private class ProfileTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            User user = User.getStoredUser(getActivity());
            // The network call runs off the main thread using the stored user.
            return Services.myProfile(getActivity(), user);
        }

        @Override
        protected void onPostExecute(String result) {
            // A null result keeps whatever mark was shown from preferences.
            if (result != null) {
                setRating(result);
            }
        }
    }

}
