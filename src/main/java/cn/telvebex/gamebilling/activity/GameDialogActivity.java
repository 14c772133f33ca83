/*
 * Builds, entirely in code, a white full-screen billing notice with a logo header, a message text
 * and a button bar, placed side by side in landscape and stacked in portrait. onCreate scales
 * margin and padding by BillingLoader.density before any view is built, then reads DIALOG_TYPE
 * from the launching intent. For type 1 it fills the message from a network-error string formatted
 * with the game package name. Leaving the screen by any route ends in onDestroy calling
 * BillingManager.exit().
 */
package cn.telvebex.gamebilling.activity;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import cn.telvebex.gamebilling.flow.BillingManager;
import cn.telvebex.gamebilling.sms.BillingLoader;
import cn.telvebex.gamebilling.sms.BitmapAsset;
import cn.telvebex.sdk.util.ResourceHelper;
import cn.telvebex.sdk.util.SdkUtils;

public class GameDialogActivity extends Activity {
	
    /**
     * Both buttons are recreated on every createButtonBar call, so these fields refer to the bar
     * built last.
     */
    private Button sureButton;
    private Button clearButton;
    /**
     * Margin and padding start in density-independent units and are turned into pixels once in
     * onCreate, so every create method must run after that step.
     */
    private int margin = 5;
    private int padding = 20;
    /**
     * Stays null unless the dialog type is 1.
     */
    private String message;
    /**
     * Defaults to 0 when the intent carries no DIALOG_TYPE extra.
     */
    private int dialogType = 0;
    
    /**
     * Builds a centred horizontal row holding the sure button and a second button that starts
     * hidden.
     */
    private LinearLayout createButtonBar() {
		LinearLayout ll = new LinearLayout(this);
		LayoutParams lp = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.CENTER;
		// Weight 0 keeps the bar at its wrapped height, so the message area takes the spare space
		// instead.
		lp.weight = 0;
		lp.setMargins(margin, margin, margin, margin);
		ll.setLayoutParams(lp);
		ll.setGravity(Gravity.CENTER);
		
		LayoutParams clp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// The left margin of padding pixels separates the clear button from the sure button
		// whenever it is shown.
		clp.setMargins(padding, 0, 0, 0);
		sureButton = new Button(this);
		sureButton.setText(ResourceHelper.getString("gc_billing_dialog_sure_space"));
		sureButton.setOnClickListener(new SureButtonListener(this));
		clearButton = new Button(this);
		clearButton.setText(ResourceHelper.getString("gc_billing_dialog_clear_space"));
		clearButton.setLayoutParams(clp);
		// GONE means the clear button takes no room; nothing in this file makes it visible.
		clearButton.setVisibility(View.GONE);
		clearButton.setOnClickListener(new ClearButtonListener(this));
		
		ll.addView(sureButton);
		ll.addView(clearButton);
		return ll;
	}
	
	/**
	 * Builds the message text at 18sp in black, with 10 extra pixels between lines.
	 */
	private TextView createMessageView(String text) {
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.setMargins(margin, margin, 0, 0);
		TextView tv = new TextView(this);
		tv.setLayoutParams(lp);
		tv.setText(text);
		tv.setLineSpacing(10.0f, 1.0f);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		tv.setTextColor(Color.BLACK);
		return tv;
	}
	
	/**
	 * Stacks a centred row of icon and title above a divider image.
	 */
	private LinearLayout createPortraitHeader() {
		LayoutParams lp = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		LinearLayout llContainer = new LinearLayout(this);
		llContainer.setOrientation(LinearLayout.VERTICAL);
		llContainer.setLayoutParams(lp);
		LinearLayout ll = new LinearLayout(this);
		lp.setMargins(0, margin, 0, margin);
		ll.setLayoutParams(lp);
		ll.setGravity(Gravity.CENTER);
		// All three images load before any view is added, so an exception from any load leaves the
		// container empty.
		try {
			BitmapAsset iconFile = BitmapAsset.load(this, "/OpeningAnimation/g_logo_cmcc.png");
			BitmapAsset nameFile = BitmapAsset.load(this, "/OpeningAnimation/g_cmcc_title.png");
			BitmapAsset dividerFile = BitmapAsset.load(this, "/OpeningAnimation/g_divider.png");
			ImageView iconView = new ImageView(this);
			iconView.setImageBitmap(iconFile.getBitmap());
			ImageView nameView = new ImageView(this);
			nameView.setImageBitmap(nameFile.getBitmap());
			ImageView divider = new ImageView(this);
			divider.setImageBitmap(dividerFile.getBitmap());
			ll.addView(iconView);
			ll.addView(nameView);
			llContainer.addView(ll);
			llContainer.addView(divider);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return llContainer;
	}
	
	/**
	 * Places the landscape divider on the left and a centred column of icon, title and button bar
	 * on the right.
	 */
	private LinearLayout createLandscapeHeader() {
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);
		LinearLayout llContainer = new LinearLayout(this);
		llContainer.setLayoutParams(lp);
		llContainer.setGravity(Gravity.CENTER);
		
		LayoutParams lp2 = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		LinearLayout ll = new LinearLayout(this);
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setLayoutParams(lp2);
		ll.setGravity(Gravity.CENTER);
		try {
			BitmapAsset iconFile = BitmapAsset.load(this, "/OpeningAnimation/g_logo_cmcc.png");
			BitmapAsset nameFile = BitmapAsset.load(this, "/OpeningAnimation/g_cmcc_title.png");
			BitmapAsset dividerFile = BitmapAsset.load(this, "/OpeningAnimation/g_divider_land.png");
			ImageView iconView = new ImageView(this);
			iconView.setImageBitmap(iconFile.getBitmap());
			ImageView nameView = new ImageView(this);
			nameView.setImageBitmap(nameFile.getBitmap());
			ImageView divider = new ImageView(this);
			divider.setImageBitmap(dividerFile.getBitmap());
			
			ll.addView(iconView);
			ll.addView(nameView);
			// The landscape layout gets its buttons only here, so a failed image load also leaves
			// it without buttons.
			ll.addView(createButtonBar());
			llContainer.addView(divider);
			llContainer.addView(ll);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return llContainer;
	}
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setTitle(ResourceHelper.getString("gc_billing_title"));
		// Truncates to whole pixels; at density 1.5, margin becomes 7 (7.5 cut down) and padding
		// becomes 30.
		margin = (int) (margin * BillingLoader.density);
		padding = (int) (padding * BillingLoader.density);
		if (getIntent() != null) {
			dialogType = getIntent().getIntExtra("DIALOG_TYPE", 0);
			if (dialogType == 1) {
				message = SdkUtils.format(ResourceHelper.getString("gc_billing_error_network"), new String[] { BillingManager.getGamePackageName() });
			}
		}
		
		// In landscape the root row gives the message column weight 1 so it fills the width the
		// header column leaves.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			LinearLayout llRoot = new LinearLayout(this);
			llRoot.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
			llRoot.setBackgroundColor(Color.WHITE);
			llRoot.setPadding(margin, 0, margin, 0);
			llRoot.setGravity(Gravity.CENTER);
			LinearLayout llInfo = new LinearLayout(this);
			LayoutParams lp2 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);
			lp2.weight = 1;
			llInfo.setLayoutParams(lp2);
			llInfo.setOrientation(LinearLayout.VERTICAL);
			llInfo.setGravity(Gravity.CENTER_VERTICAL);
			llInfo.addView(createMessageView(message));
			
			LinearLayout llBg = new LinearLayout(this);
			llBg.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT));
			llBg.setOrientation(LinearLayout.VERTICAL);
			llBg.setGravity(Gravity.CENTER_VERTICAL);
			llBg.addView(createLandscapeHeader());
			
			llRoot.addView(llInfo);
			llRoot.addView(llBg);
			setContentView(llRoot);
		} else {
			// In portrait the header sits on top, the message area takes the spare height through
			// weight 1, and the button bar is at the bottom.
			LinearLayout llRoot = new LinearLayout(this);
			llRoot.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
			llRoot.setBackgroundColor(Color.WHITE);
			llRoot.setOrientation(LinearLayout.VERTICAL);
			llRoot.setPadding(margin, 0, margin, 0);
			llRoot.addView(createPortraitHeader());
			LinearLayout llInfo = new LinearLayout(this);
			LayoutParams lp = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			lp.weight = 1;
			llInfo.setLayoutParams(lp);
			llInfo.addView(createMessageView(message));
			llRoot.addView(llInfo);
			llRoot.addView(createButtonBar());
			setContentView(llRoot);
		}
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	BillingManager.exit();
    }
    
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the activity and is still passed on to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
}
