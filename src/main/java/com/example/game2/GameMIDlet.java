/*
 * Android activity that starts the game. onCreate sets up billing, records the display size,
 * creates the Game engine, shows GameView.instance and runs the engine on its own thread. The Back
 * key starts the billing exit flow instead of closing the activity. Stop and restart are passed to
 * GameView as the start and end of a transition.
 */
package com.example.game2;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.Toast;
import cn.telvebex.gamebilling.flow.BillingManager;

public class GameMIDlet extends Activity {
	/**
	 * Set by the constructor so other code can reach the activity statically.
	 */
	public static GameMIDlet instance;

	public static int screenWidth;
	public static int screenHeight;

	private Game engine = null;

	public GameMIDlet() {
		instance = this;
	}

	/**
	 * Only "MIDlet-Version" returns a value, the package's versionName; any other key, or a failed
	 * package lookup, gives null.
	 */
	public final String getAppProperty(String key) {
		PackageInfo info;
		// 初始化包管理器
		try {
			PackageManager pm = getPackageManager();
			// 获得包信息
			info = pm.getPackageInfo(getPackageName(), 0);
		} catch (Exception e) {
			return null;
		}

		if (key.equals("MIDlet-Version")) {
			return info.versionName;
		} else if (key.equals("Channel-ID")) {
			// 不提供渠道号
			return null;
		} else {
			return null;
		}
	}

	public final void initBilling() {
		BillingManager.setExitCallback(new ExitCallback(this));
	}

	/**
	 * Calls onDestroy directly, which ends the whole process through System.exit.
	 */
	public final void exitApp() {
		onDestroy();
	}

	public final void vibrate() {
		((Vibrator) getSystemService("vibrator")).vibrate(500L);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(1024, 1024);
		// Android requires window features to be requested before setContentView, which runs
		// below.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		try {
			// The engine check stops a repeated onCreate on this instance from starting a second
			// engine; any exception is shown in a toast.
			if (this.engine == null) {
				BillingManager.init(this);
				GameMIDlet.screenWidth = getWindowManager()
						.getDefaultDisplay().getWidth();
				GameMIDlet.screenHeight = getWindowManager()
						.getDefaultDisplay().getHeight();
				this.engine = Game.create(this);
				setContentView(GameView.instance);
				new Thread(this.engine).start();
			}
		} catch (Exception ex) {
			Toast.makeText(this, ex + "", 0).show();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		System.exit(0);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first Back press of a hold is handled here, and it is not passed to the
		// superclass.
		if ((keyCode != KeyEvent.KEYCODE_BACK) || (event.getRepeatCount() != 0)) {
			return super.onKeyDown(keyCode, event);
		}

		initBilling();
		return false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		GameView.instance.endTransition();
	}

	@Override
	protected void onStop() {
		super.onStop();

		GameView.instance.beginTransition();
	}

}
