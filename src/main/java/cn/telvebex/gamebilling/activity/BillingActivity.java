/*
 * Shows the payment view that BillingManager.createView builds from the intent's extras, and
 * passes its outcome on to the game's FlowListener. The activity hands itself to the view as its
 * StateListener, so each outcome arrives in onSuccess, onCancel, onBillingFail or onRetry. Every
 * outcome except retry closes the activity. A failure or the back key reaches the game as a
 * cancel.
 */
package cn.telvebex.gamebilling.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;

import cn.telvebex.gamebilling.flow.BillingManager;
import cn.telvebex.gamebilling.flow.FlowListener;
import cn.telvebex.gamebilling.flow.StateListener;
import cn.telvebex.gamebilling.sms.SmsPaymentView;
import cn.telvebex.sdk.util.ResourceHelper;
import cn.telvebex.sdk.util.SdkUtils;

/**
 * 计费界面：按 intent 的 index、billingType、isRepeated 建立计费视图，把结果转给游戏的监听
 */
public class BillingActivity extends Activity implements StateListener {

	private String index;
	private int viewType;
	private String phoneNumber;
	private SmsPaymentView currentView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		index = getIntent().getStringExtra("index");
		viewType = getIntent().getIntExtra("billingType", 0);
		SmsPaymentView view = BillingManager.createView(this, viewType, getIntent().getBooleanExtra("isRepeated", false), this, index);
		// When there is no view for this billing type, the activity closes at once and the game
		// listener is never told.
		if (view == null) {
			finish();
			return;
		}
		setContentView(view);
		setCurrentView(view);
	}

	public void setViewType(int viewType) {
		this.viewType = viewType;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	// 重建验证码视图时保留已输入的验证码
	public String getVerifyCode() {
		// The result is null when there is no current view or the view has no code field, so
		// callers must handle null, not just an empty string.
		if (currentView == null || currentView.getVerifyCodeInput() == null)
			return null;
		return currentView.getVerifyCodeInput().getText().toString();
	}

	public void setCurrentView(SmsPaymentView currentView) {
		this.currentView = currentView;
	}

	// 已付费：记下该计费点已购买
	@Override
	public void onSuccess() {
		// The item is marked before the game listener is called. index comes from the intent and
		// is null if the extra was missing.
		BillingManager.setActivated(index);
		FlowListener listener = BillingManager.getCallback();
		// With no callback registered, only the activity closes.
		if (listener != null)
			listener.onSuccess();
		finish();
	}

	@Override
	public void onCancel() {
		FlowListener listener = BillingManager.getCallback();
		// As in onSuccess, a missing callback means the cancel goes nowhere except closing this
		// activity.
		if (listener != null)
			listener.onCancel();
		finish();
	}

	// 未付费：游戏只会听到取消
	@Override
	public void onBillingFail() {
		onCancel();
	}

	// 返回键同取消：游戏在等计费结果
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onCancel();
			// Returning true consumes the key, so the default back handling does not run after
			// onCancel has already finished the activity.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	// 没有网络：提示检查网络，留在计费界面
	@Override
	public void onRetry() {
		SdkUtils.showToast(this, ResourceHelper.getStringId("gc_billing_check_network"));
	}
}
