/*
 * Performs a single fragment transaction with fade animations. The caller's flags choose add or
 * replace, whether a back stack entry is made and which commit is used. Everything is built and
 * committed within one call, so calls share no state.
 */
package ma.itaxi.driver.android.utils;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

public class FragmentsManager {

	/**
	 * Fades the fragment into the container under tag. replace drops what the container held
	 * (else the fragment goes on top of it), addToBackStack lets Back return to it, and
	 * allowStateLoss commits even after the activity saved its state.
	 */
	public static void switchContentAnimFade(FragmentActivity activity, Fragment fragment, String tag,
			int containerId, boolean replace, boolean addToBackStack, boolean allowStateLoss) {
		FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
		// The animations apply only to the operations added after them, so they must be set before
		// replace or add.
		transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
		if (replace)
			transaction.replace(containerId, fragment, tag);
		else
			transaction.add(containerId, fragment, tag);
		if (addToBackStack)
			transaction.addToBackStack(tag);
		if (allowStateLoss)
			transaction.commitAllowingStateLoss();
		else
			transaction.commit();
	}
}
