/*
 * Stateless helpers used across screens. The parts that work together are isConnected on top of
 * isOnline, the price digit getters built on digit, and the status alarm, whose start and stop
 * build the same PendingIntent so that cancel matches what set armed.
 */
package ma.itaxi.driver.android.utils;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.os.Vibrator;
import android.widget.EditText;
import android.widget.Toast;

import java.io.InputStream;
import java.util.Locale;
import java.util.Scanner;

import ma.itaxi.android.driver.R;
import ma.itaxi.android.driver.StatusReceiver;

public class Utils {

	public static boolean isOnline(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// No active network gives null and counts as offline, as does a network that is still
		// connecting.
		return info != null && info.isConnected();
	}

	/**
	 * isOnline for a button press: when offline the driver is asked to try again.
	 */
	public static boolean isConnected(Context context) {
		boolean online = isOnline(context);
		if (!online)
			showToast(context, context.getString(R.string.msg_please_try_again));
		return online;
	}

	/**
	 * The server sends the text "null" for missing values, so null, "" and "null" all fail.
	 */
	public static boolean check(String value) {
		return value != null && value.length() > 0 && !value.equals("null");
	}

	public static String formating(double value) {
		// Two decimals with a dot whatever the device locale, so 7.5 gives "7.50".
		return String.format(Locale.US, "%.2f", value);
	}

	public static ProgressDialog getLoader(Context context, String message) {
		return ProgressDialog.show(context, null, message, true);
	}

	public static void showToast(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	}

	/**
	 * An empty or blank field is refused and marked as required.
	 */
	public static boolean validateEdit(EditText edit) {
		if (edit.getText().toString().trim().length() > 0)
			return true;
		edit.setError(edit.getContext().getString(R.string.msg_required));
		return false;
	}

	public static void goToStore(Activity activity) {
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="
				+ activity.getPackageName())));
	}

	public static void vibrate(Context context, long milliseconds) {
		((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(milliseconds);
	}

	public static void call(Activity activity, String phone) {
		activity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone)));
	}

	public static String convertStreamToString(InputStream stream) {
		// \A matches only at the start of input, so one next() returns the whole stream; an empty
		// stream gives "".
		Scanner scanner = new Scanner(stream, "UTF-8").useDelimiter("\\A");
		return scanner.hasNext() ? scanner.next() : "";
	}

	/**
	 * The largest centred circle of the bitmap, the rest transparent.
	 */
	public static Bitmap getRoundedShape(Bitmap bitmap) {
		int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
		Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// The circle is drawn first as a mask; SRC_IN then keeps bitmap pixels only where the
		// circle is opaque.
		canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		// The shorter edge sets the square. For a 200×100 bitmap, size is 100, left is 50 and top
		// is 0, so the middle 100×100 is used.
		int left = (bitmap.getWidth() - size) / 2, top = (bitmap.getHeight() - size) / 2;
		canvas.drawBitmap(bitmap, new Rect(left, top, left + size, top + size), new Rect(0, 0, size, size), paint);
		return output;
	}

	/**
	 * The price from the five one-digit pickers: thousands, hundreds, tens, units and tenths, so
	 * 0, 1, 2, 3, 5 gives 123.5. getMille to getCentime give the digits of a price back, rounded to
	 * the tenth.
	 */
	public static double getNumberPickerValues(int mille, int cent, int dix, int un, int centime) {
		return mille * 1000 + cent * 100 + dix * 10 + un + centime / 10.0;
	}

	public static int getMille(double price) {
		return digit(price, 10000);
	}

	public static int getCent(double price) {
		return digit(price, 1000);
	}

	public static int getDix(double price) {
		return digit(price, 100);
	}

	public static int getUn(double price) {
		return digit(price, 10);
	}

	public static int getCentime(double price) {
		return digit(price, 1);
	}

	private static int digit(double price, long tenthsPerDigit) {
		// The price is rounded to whole tenths, then divided by the digit's place in tenths and
		// taken mod 10. For 123.46, rounding gives 1235, /100 gives 12 and %10 gives 2, the tens
		// digit. Higher digits are dropped, so 12345.0 gives getMille 2.
		return (int) (Math.round(price * 10) / tenthsPerDigit % 10);
	}

	/**
	 * Arms the alarm that has StatusReceiver make the driver available again after delay ms.
	 * Arming it again replaces the earlier one.
	 */
	public static void startStatusService(Context context, long delay) {
		AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// Elapsed realtime counts through sleep and ignores wall-clock changes, and the WAKEUP
		// type wakes the device when the delay ends.
		manager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delay,
				statusIntent(context));
	}

	public static void stopStatusService(Context context) {
		AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		manager.cancel(statusIntent(context));
	}

	private static PendingIntent statusIntent(Context context) {
		// The same request code, target and flag yield the same PendingIntent on every call, which
		// is why set replaces the earlier alarm and cancel finds it.
		return PendingIntent.getBroadcast(context, 0, new Intent(context, StatusReceiver.class),
				PendingIntent.FLAG_UPDATE_CURRENT);
	}
}
