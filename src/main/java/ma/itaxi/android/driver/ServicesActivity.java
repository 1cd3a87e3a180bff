/*
 * Hosts the driver's account sections (trips, profile, recharges) in one container, with a
 * right-hand sliding menu showing the stored driver's name, balance, taxi number, photo and app
 * version. onCreate builds the header and menu and reads which section was asked for; onResume
 * then shows that section only if the container is still empty. Menu clicks swap the section
 * fragment and close the menu, and also lead to logout or a restart through the splash screen. A
 * static reference in Constants points at the live instance until it is destroyed.
 */
package ma.itaxi.android.driver;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.slidingmenu.lib.SlidingMenu;
import com.slidingmenu.lib.app.SlidingFragmentActivity;

import ma.itaxi.driver.android.beans.Trip;
import ma.itaxi.driver.android.beans.User;
import ma.itaxi.driver.android.fragments.MyTripsFragment;
import ma.itaxi.driver.android.fragments.ProfilFragment;
import ma.itaxi.driver.android.fragments.RechargesFragment;
import ma.itaxi.driver.android.utils.Constants;
import ma.itaxi.driver.android.utils.FragmentsManager;
import ma.itaxi.driver.android.utils.ImagesManager;
import ma.itaxi.driver.android.utils.PreferencesManager;
import ma.itaxi.driver.android.views.MyTextView;

public class ServicesActivity extends SlidingFragmentActivity implements View.OnClickListener {

	private MyTextView txtTitle;

	/**
	 * Section code taken from the launching intent's "service" extra and matched against the
	 * Constants.SERVICE_* values in onResume.
	 */
	private int service;
	private SlidingMenu mSlidingMenu;
	private MyTextView txtMenuName;
	private MyTextView txtMenuNameArabic;
	private MyTextView txtMenuSolde;
	private MyTextView txtMenuNumber;
	private ImageView imgProfil;
	private Dialog mDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_services);

		// Lets other code reach this screen; onDestroy clears it only if it still points here.
		Constants.servicesActivity = this;

		init();
		initMenu();

		// The activity must be started with an extras bundle, since getExtras() is used without a
		// null check; onResume runs after this, so the code is already set when the switch reads
		// it.
		service = this.getIntent().getExtras().getInt("service");

	}

	@Override
	protected void onResume() {
		super.onResume();

		// Only the first resume shows the requested section; later ones keep the driver's choice.
		if (getSupportFragmentManager().findFragmentById(R.id.container) != null)
			return;
		// A code matching none of the three cases leaves the container empty.
		switch (service) {
		case Constants.SERVICE_KHIDMATI:
			showMyTrips();
			break;
		case Constants.SERVICE_HISSABI:
			showProfil();
			break;
		case Constants.SERVICE_RECHARGES:
			showMyRefills();
			break;
		}
	}

	private void init() {
		txtTitle = (MyTextView) findViewById(R.id.txt_title);
		findViewById(R.id.img_menu).setOnClickListener(this);
		findViewById(R.id.txt_back).setOnClickListener(this);
	}

	private void initMenu() {
		// The menu layout must be set as the behind view before the menu views below can be found
		// through the sliding menu.
		setBehindContentView(R.layout.menu);
		mSlidingMenu = getSlidingMenu();
		mSlidingMenu.setMode(SlidingMenu.RIGHT);
		mSlidingMenu.setShadowWidth(15);

		mSlidingMenu.setBehindOffset(75);
		mSlidingMenu.setFadeDegree(0.35f);
		mSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);

		txtMenuName = (MyTextView) mSlidingMenu.findViewById(R.id.txt_name);
		txtMenuNameArabic = (MyTextView) mSlidingMenu
				.findViewById(R.id.txt_name_arabic);
		txtMenuSolde = (MyTextView) mSlidingMenu.findViewById(R.id.txt_solde);
		txtMenuNumber = (MyTextView) mSlidingMenu.findViewById(R.id.txt_number);
		imgProfil = (ImageView) mSlidingMenu.findViewById(R.id.img_profil);

		try {
			MyTextView txtVersion = (MyTextView) mSlidingMenu
					.findViewById(R.id.txt_version);
			// Shows the package versionCode, for example "V 12"; if the package lookup fails the
			// trace is printed and the label keeps its layout text.
			txtVersion.setText("V "
					+ getPackageManager().getPackageInfo(this.getPackageName(),
							0).versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// With no stored user the name, balance and number labels keep their layout text.
		User user = User.getStoredUser(getThis());
		if (user != null) {
			txtMenuName.setText(user.getFulName());
			txtMenuNameArabic.setText(user.getFulNameArabic());
			// Balance line is the menu_solde string, " : ", the user's token count, a space and
			// the menu_dh string.
			txtMenuSolde.setText(getString(R.string.menu_solde) + " : "
					+ user.getTokens() + " " + getString(R.string.menu_dh));
			txtMenuNumber.setText(getString(R.string.menu_num) + " : "
					+ user.getTaxiNumber());
			// Picture values of five characters or fewer are skipped, so the layout's default
			// image stays.
			if (user.getPicture() != null && user.getPicture().length() > 5)
				ImagesManager.setImage(getThis(), imgProfil,
						user.getPicture());
		}

		mSlidingMenu.findViewById(R.id.txt_menu_logout).setOnClickListener(this);
		mSlidingMenu.findViewById(R.id.txt_menu_hissabi).setOnClickListener(this);
		mSlidingMenu.findViewById(R.id.txt_menu_khidmati).setOnClickListener(this);
		mSlidingMenu.findViewById(R.id.txt_menu_recharges).setOnClickListener(this);
		mSlidingMenu.findViewById(R.id.txt_menu_restart).setOnClickListener(this);

	}

	private void showMyRefills() {
		RechargesFragment mFragment = new RechargesFragment();
		// The fragment's class string, such as "class ...RechargesFragment", is passed as its tag;
		// the three show methods differ only in the fragment they create.
		FragmentsManager.switchContentAnimFade(getThis(), mFragment,
				mFragment.getClass().toString(), R.id.container, true, false,
				true);
	}

	private void showMyTrips() {
		MyTripsFragment mFragment = new MyTripsFragment();
		FragmentsManager.switchContentAnimFade(getThis(), mFragment,
				mFragment.getClass().toString(), R.id.container, true, false,
				true);
	}

	private void showProfil() {
		ProfilFragment mFragment = new ProfilFragment();
		FragmentsManager.switchContentAnimFade(getThis(), mFragment,
				mFragment.getClass().toString(), R.id.container, true, false,
				true);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A newer instance may already have replaced the static reference, so it is cleared only
		// when it still points at this activity.
		if (Constants.servicesActivity == this)
			Constants.servicesActivity = null;
	}

	private ServicesActivity getThis() {
		return this;
	}

	/**
	 * Public so other code can change the header title shown by txtTitle.
	 */
	public void setTitl(String title) {
		txtTitle.setText(title);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_menu:
			toggle();
			break;
		case R.id.txt_back:
			finish();
			break;
		// Each menu entry swaps the section first and then calls toggle() to slide the menu shut.
		case R.id.txt_menu_hissabi:
			showProfil();
			toggle();
			break;
		case R.id.txt_menu_khidmati:
			showMyTrips();
			toggle();
			break;
		case R.id.txt_menu_recharges:
			showMyRefills();
			toggle();
			break;
		case R.id.txt_menu_logout:
			showLogoutDialog();
			break;
		case R.id.txt_menu_restart:
			// Restart finishes the main activity if it is alive and this screen, then starts the
			// splash screen so its routing runs again.
			if (Constants.mainActivity != null){
				Constants.mainActivity.finish();
			}
			finish();
			startActivity(new Intent(this, SplashActivity.class));
			break;

		default:
			break;
		}
	}

	private void showLogoutDialog() {
		// Any dialog still on screen is dismissed first so two logout dialogs never stack.
		if (mDialog != null && mDialog.isShowing())
			mDialog.dismiss();
		View.OnClickListener mOnClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mDialog.dismiss();
			}
		};
		// The layout and buttons are wired in the dialog's onCreate, which runs when show() is
		// called; the listeners read the mDialog field, which by then holds this new dialog.
		mDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar) {
			@Override
			protected void onCreate(Bundle savedInstanceState) {
				super.onCreate(savedInstanceState);
				setContentView(R.layout.dialog_logout);

				findViewById(R.id.btn_no).setOnClickListener(mOnClickListener);
				findViewById(R.id.btn_yes).setOnClickListener(
						new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								// The dialog is closed before logout() finishes the activity.
								mDialog.dismiss();
								logout();
							}
						});
			}
		};
		mDialog.setCancelable(true);
		mDialog.show();
	}

	private void logout() {
		// Clears the stored session, the stored trip and the saved status, then finishes the main
		// activity and this one; no other screen is started here.
		User.clearSession(getThis());
		Trip.clearTrip(getThis());
		PreferencesManager.removeFromSharedPreferences(getThis(),
				Constants.SP_USER_STATUS);
		if (Constants.mainActivity != null){
			Constants.mainActivity.finish();
		}
		finish();
	}

}
