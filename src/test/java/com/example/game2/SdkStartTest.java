package com.example.game2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;

import cn.telvebex.gamebilling.flow.BillingManager;
import cn.telvebex.gamebilling.info.DeviceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The launcher's SDK start-up reads its config, fills the device info, writes the install flag, lets play go on. */
@RunWith(RobolectricTestRunner.class)
public class SdkStartTest {
	@Test
	public void launcherStartsTheSdkAndTheGameGoesOn() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(phone).setDeviceId("860000000000001");
		shadowOf(phone).setSubscriberId("460000000000001");

		GameRun run = new GameRun();
		BillingManager sdk = BillingManager.getInstance();
		assertEquals(16, sdk.getChargeItems().size());
		assertEquals("860000000000001", DeviceInfo.imei);
		assertEquals("460000000000001", DeviceInfo.imsi);
		assertTrue(run.activity.getSharedPreferences("game_active", Context.MODE_PRIVATE)
				.getString("install_flag__860000000000001", "").matches("\\d{6}"));
		assertTrue("not a packaged game: the verdict lets play go on", sdk.isActivated());
		run.newGame();
		assertNull("no network-error dialog", shadowOf(run.activity).getNextStartedActivity());
	}
}
