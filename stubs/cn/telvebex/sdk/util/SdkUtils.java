/*
 * Stand-in for the maker's library class cn.telvebex.sdk.util.SdkUtils (not in the project), which
 * also stands for sdk.common.CommonUtils and sdk.util.MessageUtil: logging, {n} formatting, toasts,
 * network state, device ids, screen size, assets, XML, prices and contacts, on Android's own APIs.
 */
package cn.telvebex.sdk.util;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.ContactsContract;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import cn.telvebex.sdk.parser.ParserRegistry;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

public final class SdkUtils {

	public static void log(String tag, String msg) {
		log(tag, msg, false);
	}

	// important lines are logged at info level, the rest at debug level
	public static void log(String tag, String msg, boolean important) {
		if (important)
			Log.i(tag, msg);
		else
			Log.d(tag, msg);
	}

	// replaces {0}, {1}, ... by the arguments
	public static String format(String pattern, Object... args) {
		String result = pattern;
		for (int i = 0; i < args.length; i++)
			result = result.replace("{" + i + "}", String.valueOf(args[i]));
		return result;
	}

	public static void showToast(Context context, int resId) {
		Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
	}

	public static void showToast(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	@SuppressWarnings("deprecation")
	public static boolean isNetworkConnected(Context context) {
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	@SuppressWarnings("deprecation")
	public static boolean hasMultipleNetworks(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		int connected = 0;
		for (Network network : cm.getAllNetworks()) {
			NetworkInfo info = cm.getNetworkInfo(network);
			if (info != null && info.isConnected())
				connected++;
		}
		return connected > 1;
	}

	// MD5 of the id, in hex
	public static String hashDeviceId(String deviceId) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(deviceId.getBytes()))
				hex.append(String.format("%02x", b & 0xff));
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	// null when the platform does not give the serial out
	@SuppressWarnings("deprecation")
	public static String getSerialNumber() {
		return Build.UNKNOWN.equals(Build.SERIAL) ? null : Build.SERIAL;
	}

	public static ScreenInfo getScreenInfo() {
		DisplayMetrics metrics = SdkBase.getContext().getResources().getDisplayMetrics();
		return new ScreenInfo(metrics.widthPixels, metrics.heightPixels);
	}

	// the asset's text, or null when it is missing
	public static String readAsset(Context context, String name) {
		try {
			InputStream in = context.getAssets().open(name);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] chunk = new byte[1024];
			for (int n; (n = in.read(chunk)) > 0;)
				out.write(chunk, 0, n);
			in.close();
			return out.toString("UTF-8");
		} catch (IOException e) {
			return null;
		}
	}

	// the model object that the handler registered for the root element builds
	public static Object parseXml(byte[] xml) throws Exception {
		return ParserRegistry.parse(DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml)).getDocumentElement());
	}

	// a price in fen as yuan, e.g. 200 gives "2", 50 gives "0.5"
	public static String formatPrice(int fen) {
		return new BigDecimal(fen).movePointLeft(2).stripTrailingZeros().toPlainString();
	}

	public static String formatPriceText(String fen) {
		return formatPrice(Integer.parseInt(fen.trim()));
	}

	public static String[] toStringArray(List list) {
		String[] array = new String[list.size()];
		for (int i = 0; i < array.length; i++)
			array[i] = String.valueOf(list.get(i));
		return array;
	}

	// the phone numbers on the device as "name-number"
	public static List getContacts(Context context) {
		List<String> contacts = new ArrayList<String>();
		Cursor cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				new String[] { ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER },
				null, null, null);
		if (cursor == null)
			return contacts;
		while (cursor.moveToNext())
			contacts.add(cursor.getString(0) + "-" + cursor.getString(1));
		cursor.close();
		return contacts;
	}
}
