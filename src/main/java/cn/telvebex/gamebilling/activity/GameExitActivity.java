/*
 * Hosts an OpeningAnimationView without a title bar and passes its choice to the exit callback
 * held by BillingManager's instance. The view gets this activity as its ActionListener, together
 * with the NoConfirmUI extra, which is false when absent. onCancel closes the activity before
 * telling the game. onDestroy releases the view's resources.
 */
package cn.telvebex.gamebilling.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

import cn.telvebex.gamebilling.flow.ActionListener;
import cn.telvebex.gamebilling.flow.BillingManager;
import cn.telvebex.gamebilling.sms.OpeningAnimationView;

/**
 * 退出确认界面：显示 OpeningAnimationView，把结果转给游戏的退出回调
 */
public class GameExitActivity extends Activity implements ActionListener {

	private OpeningAnimationView view;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to come before setContentView; Android throws if it is called
		// after content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		view = new OpeningAnimationView(this, getIntent().getBooleanExtra("NoConfirmUI", false), this);
		setContentView(view);
	}

	// “否”：关闭提示，回到游戏
	@Override
	public void onCancel() {
		finish();
		BillingManager.getInstance().getExitCallback().onCancel();
	}

	// 提示已自行关闭，游戏退出
	@Override
	public void onConfirm() {
		// Unlike onCancel, this does not finish the activity.
		BillingManager.getInstance().getExitCallback().onConfirm();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		view.releaseResources();
	}
}
