/*
 * A click handler that only closes the GameDialogActivity it holds, the same action as the cancel
 * button's handler.
 */
package cn.telvebex.gamebilling.activity;

import android.view.View;

/**
 * 对话框确定按钮：关闭对话框
 */
final class SureButtonListener implements View.OnClickListener {

	final GameDialogActivity activity;

	SureButtonListener(GameDialogActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View clicked) {
		activity.finish();
	}
}
