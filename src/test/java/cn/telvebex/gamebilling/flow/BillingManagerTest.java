/*
 * Tests BillingManager's exit prompt and its offline start check for a packaged game under
 * Robolectric. startSdk gives the device fixed ids and inits the manager with a plain Activity,
 * whose started intents the tests then read. The exit prompt is driven by touches at fixed
 * coordinates after it has been drawn at 320x470. The start check is triggered by posting a
 * message to the manager's handler and idling the main looper, with the package set by reflection
 * and the purchase mark cleared through the "game_active" preferences.
 */
package cn.telvebex.gamebilling.flow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import cn.telvebex.gamebilling.activity.GameDialogActivity;
import cn.telvebex.gamebilling.activity.GameExitActivity;
import cn.telvebex.gamebilling.model.BillingPackage;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BillingManagerTest {

	private static final String IMEI = "860000000000001", IMSI = "460000000000001";
	// the exit prompt's buttons on the 320x470 screen: left (yes, ok) and right (no, exit)
	private static final int LEFT = 50, RIGHT = 270, BUTTONS_Y = 440;

	private Activity game;
	private final StringBuilder heard = new StringBuilder();
	/**
	 * Each callback appends a word, so the string records the order and count of prompt results.
	 */
	private final ActionListener exitListener = new ActionListener() {
		public void onConfirm() {
			heard.append("confirm ");
		}

		public void onCancel() {
			heard.append("cancel ");
		}
	};

	@Before
	public void startSdk() {
		// Robolectric's TelephonyManager hands out ids while READ_PHONE_STATE is held, as the platform does
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setDeviceId(IMEI);
		shadowOf(tm).setSubscriberId(IMSI);
		game = Robolectric.buildActivity(Activity.class).setup().get();
		BillingManager.init(game);
	}

	@Test
	public void moreGamesPromptExitEndsTheGameWithoutAPage() {
		GameExitActivity prompt = openExitPrompt();
		tap(prompt, LEFT);
		tap(prompt, RIGHT);
		// Neither tap opened a page from the prompt.
		assertNull(shadowOf(prompt).getNextStartedActivity());
		// Two taps but one callback: only the confirm is reported.
		assertEquals("confirm ", heard.toString());
	}

	@Test
	public void packagedGameOfflineIsStoppedUnlessBoughtOrOrdered() throws Exception {
		BillingManager manager = BillingManager.getInstance();
		// billingPackage is private and is written by reflection on the singleton, which makes
		// this a packaged game for the rest of the test.
		Field pack = BillingManager.class.getDeclaredField("billingPackage");
		pack.setAccessible(true);
		pack.set(manager, new BillingPackage("600000000001", "Pack"));

		// With no network and nothing bought, the start check opens the dialog.
		Intent dialog = offlineStart();
		assertEquals(GameDialogActivity.class.getName(), dialog.getComponent().getClassName());
		GameDialogActivity shown = Robolectric.buildActivity(GameDialogActivity.class, dialog).setup().get();
		assertTrue(hasText(shown.getWindow().getDecorView(), "网络连接失败，无法验证《Pack》的订购关系，游戏即将退出。"));

		// Buying the package's own code, 000, lets the game start offline.
		BillingManager.setActivated("000");
		assertNull(offlineStart());
		// Clearing the preferences drops that purchase mark, so the next checks depend on the
		// saved order relation alone.
		prefs().edit().clear().commit();

		// A saved relation of false reads as RO_NO and still stops the game; true lets it start.
		BillingManager.saveOrderRelation(manager, false);
		assertEquals("RO_NO", BillingManager.getActiveState());
		assertEquals(GameDialogActivity.class.getName(), offlineStart().getComponent().getClassName());
		BillingManager.saveOrderRelation(manager, true);
		assertNull(offlineStart());
	}

	// the start message of a game whose order relation is still to be checked, with no network
	private Intent offlineStart() {
		// Posts a message with what -1 and arg1 1, carrying the game activity, then idles so the
		// handler runs it; returns the dialog intent, or null when nothing was started.
		BillingManager.getHandler().obtainMessage(-1, 1, 0, game).sendToTarget();
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(game).getNextStartedActivity();
	}

	private SharedPreferences prefs() {
		return game.getSharedPreferences("game_active", Context.MODE_PRIVATE);
	}

	private GameExitActivity openExitPrompt() {
		// Setting the callback starts the exit prompt from the game, and the next line reads its
		// intent.
		BillingManager.setExitCallback(exitListener);
		Intent intent = shadowOf(game).getNextStartedActivity();
		return Robolectric.buildActivity(GameExitActivity.class, intent).setup().get();
	}

	// draws the prompt (the buttons take their places), then presses and lifts at (x, BUTTONS_Y)
	private static void tap(Activity prompt, int x) {
		View view = shadowOf(prompt).getContentView();
		view.draw(new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888)));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, BUTTONS_Y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, BUTTONS_Y, 0));
		// Idles 100 ms so that work posted with a delay after the touch also runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/**
	 * True as soon as any TextView in the tree has exactly this text.
	 */
	private static boolean hasText(View view, String text) {
		if (view instanceof TextView)
			return text.equals(((TextView) view).getText().toString());
		if (view instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++)
				if (hasText(((android.view.ViewGroup) view).getChildAt(i), text))
					return true;
		return false;
	}
}
