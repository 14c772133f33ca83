/*
 * A click handler that only closes the GameDialogActivity it was constructed with.
 */
package cn.telvebex.gamebilling.activity;

import android.view.View;

/**
 * 对话框取消按钮：关闭对话框
 */
final class ClearButtonListener implements View.OnClickListener {

	final GameDialogActivity activity;

	ClearButtonListener(GameDialogActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View clicked) {
		activity.finish();
	}
}
