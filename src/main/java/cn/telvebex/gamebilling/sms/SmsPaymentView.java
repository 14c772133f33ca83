/*
 * Builds the payment screen for one charge item and runs the confirm action for it. The caller
 * constructs the view with a mode, sets a StateListener and then calls updateView with the
 * orientation and a three-character value that findProductBySuffix matches against the end of each
 * charge code. updateView reports the purchase and assembles a portrait or landscape layout from
 * the panel builders. Confirming sends an SMS, starts a network charge, asks for a verify code or
 * submits one, depending on mode. Each of these shows a progress dialog and disables both buttons
 * until hideProgress runs. The spacing fields and the phone suffix are state the builders share.
 */
package cn.telvebex.gamebilling.sms;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.telvebex.gamebilling.activity.BillingActivity;
import cn.telvebex.gamebilling.callback.ChargeRequest;
import cn.telvebex.gamebilling.flow.BillingManager;
import cn.telvebex.gamebilling.flow.StateListener;
import cn.telvebex.gamebilling.model.ChargeItem;
import cn.telvebex.sdk.util.ResourceHelper;
import cn.telvebex.sdk.util.SdkUtils;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

/**
 * The view is itself the root of whatever layout updateView builds; deprecation warnings are
 * suppressed for the ProgressDialog and Html.fromHtml calls.
 */
@SuppressWarnings("deprecation")
public final class SmsPaymentView extends LinearLayout {
	/**
	 * Used for every child view and dialog, and tested with instanceof BillingActivity to prefill
	 * the phone and code fields.
	 */
	final Activity context;
	/**
	 * Fixed per instance: 0 and 1 show the SMS info screen, 2 the phone entry screen and -3 the
	 * verify code screen; any other value builds no layout and makes confirm do nothing.
	 */
	private final int mode;
	private int padding = 5;
	private int gap = 10;
	private int buttonGap = gap * 2;

	/**
	 * Reassigned on each buildButtonBar call, so showProgress and hideProgress act on the buttons
	 * of the most recently built bar.
	 */
	private Button sureButton;
	private Button clearButton;

	/**
	 * Counts requests sent through requestVerifyCode since the last endCmwapBilling;
	 * package-visible.
	 */
	int requestCount = 0;
	private ProgressDialog progressDialog;
	/**
	 * True only between a showProgress call that actually showed the dialog and the next
	 * hideProgress.
	 */
	private boolean progressShowing;

	private EditText codeInput;
	private Button contactsButton;
	/**
	 * Created only by buildPhonePanel, so it stays null outside mode 2; package-visible so
	 * ContactItemClickListener can fill it.
	 */
	EditText phoneInput;
	/**
	 * The value updateView received; every lookup passes it to findProductBySuffix, which needs it
	 * to equal a charge code's last three characters.
	 */
	String phone;
	/**
	 * Static, so it is shared by all instances; buildPhonePanel clears it, and mode -3 falls back
	 * to it when the host activity is not a BillingActivity.
	 */
	private static String pickedNumber;

	/**
	 * Only combined with BillingManager.isRelationActive() to decide whether the game package name
	 * appears in the text.
	 */
	boolean smsEnabled;

	/**
	 * onSendClicked calls onRetry on it when offline, so it has to be set before a mode 1 confirm.
	 */
	StateListener callback;

	/**
	 * Scales the spacing fields by BillingLoader.scale and runs smsok(), so a failed resource check
	 * aborts construction. Layout is built later by updateView.
	 */
	public SmsPaymentView(Activity context, int mode, boolean smsEnabled) {
		super(context);
		this.context = context;
		this.mode = mode;
		this.smsEnabled = smsEnabled;
		// buttonGap was set to 20 from the unscaled gap, so each field is scaled on its own. With
		// scale 1.5, gap becomes 15, padding 7 (7.5 truncated) and buttonGap 30.
		this.gap = (int) (this.gap * BillingLoader.scale);
		this.padding = (int) (this.padding * BillingLoader.scale);
		this.buttonGap = (int) (this.buttonGap * BillingLoader.scale);
		// Not cancelable, and in this class only hideProgress dismisses it.
		this.progressDialog = new ProgressDialog(this.context);
		this.progressDialog.setMessage(ResourceHelper
				.getString("gc_billing_dialog_charging"));
		this.progressDialog.setCancelable(false);
		smsok();
	}

	/**
	 * Every text is black at the given sp size with a left margin of padding; center sets layout
	 * gravity, which positions the view inside its vertical parent.
	 */
	private TextView createText(CharSequence text, int size, int topMargin,
			boolean center) {
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		params.setMargins(padding, topMargin, 0, 0);
		if (center) {
			params.gravity = Gravity.CENTER;
		}

		TextView infoView = new TextView(context);
		infoView.setLayoutParams(params);
		infoView.setText(text);
		infoView.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
		infoView.setTextColor(Color.BLACK);

		return infoView;
	}

	/**
	 * Any value set before buildPhonePanel runs is overwritten with null there, so it has to be
	 * set after the layout exists.
	 */
	public static void setPickedNumber(final String number) {
		pickedNumber = number;
	}

	final void requestVerifyCode(final String url, final String chargeCode,
			final String key) {
		// Counted before sending, so the count includes a request whose send fails.
		requestCount++;
		// Sends without a phone number or verify code, and hands the throttle key, URL and charge
		// code to CmwapBillingCallback.
		ChargeRequest.send(url, chargeCode, null, null,
				new CmwapBillingCallback(this, key, url, chargeCode));
	}

	private TextView createHeading(final String text) {
		// Headings and bodies both use size 18 and a top margin of padding; they differ only in
		// centering.
		return this.createText(text, 18, padding, true);
	}

	private TextView createBody(final String text) {
		return this.createText(text, 18, padding, false);
	}

	// 按计费代码的末三位查找计费项
	private static ChargeItem findProductBySuffix(final String propertySuffix) {
		// A null or empty argument returns null without touching BillingManager. Otherwise the
		// first item in list order whose code ends with exactly this text wins: "012" matches code
		// "A100012", "12" matches nothing, and codes shorter than three characters are skipped.
		if (!TextUtils.isEmpty(propertySuffix)) {
			final List allItems = BillingManager.getInstance()
					.getChargeItems();
			for (final Iterator i = allItems.iterator(); i.hasNext();) {
				final cn.telvebex.gamebilling.model.ChargeItem item = ((ChargeItem) i
						.next());
				final String chargeCode = item.getCode();
				if (item != null && !TextUtils.isEmpty(chargeCode) && chargeCode.length() >= 3) {
					String suffix = chargeCode.substring(chargeCode.length() - 3);
					if (propertySuffix.equals(suffix)) {
						return item;
					}
				}
			}
		}
		return null;
	}

	private void buildMainLayout() {
		// Portrait layout for modes 0 and 1. It holds the logo header on top, the info panel, then
		// the button bar.
		setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
		setBackgroundColor(Color.WHITE);
		setOrientation(LinearLayout.VERTICAL);

		setPadding(padding, padding, padding, 0);

		LinearLayout container = new LinearLayout(this.context);
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		// Weight 1 lets the info container take the height left over, so the button bar stays at
		// the bottom.
		params.weight = 1f;
		container.setLayoutParams(params);

		container.addView(buildSmsInfoPanel());
		// The order of the addView calls sets the vertical order of header, content and buttons.
		this.addView(buildLogoHeader());
		this.addView(container);
		this.addView(buildButtonBar());

	}

	private void buildHorizontalLayout() {
		// 总容器
		setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
		setBackgroundColor(Color.WHITE);
		setPadding(padding, 0, padding, 0);
		setGravity(Gravity.CENTER);

		// 包裹信息和按钮的容器
		LinearLayout holder = new LinearLayout(this.context);
		LayoutParams holderParams = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		// Weight 1 gives the info column all width the logo column does not need.
		holderParams.weight = 1f;
		holder.setLayoutParams(holderParams);
		holder.setOrientation(LinearLayout.VERTICAL);
		holder.setGravity(Gravity.CENTER_VERTICAL);
		holder.addView(buildSmsInfoPanel());
		// 横向版logo
		LinearLayout landscapeLogoContainer = new LinearLayout(this.context);
		LayoutParams landscapeLogoParams = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);

		landscapeLogoContainer.setLayoutParams(landscapeLogoParams);
		landscapeLogoContainer.setOrientation(LinearLayout.VERTICAL);
		landscapeLogoContainer.setGravity(Gravity.CENTER_VERTICAL);
		// The confirm buttons live inside this logo panel in landscape, not in a separate bar.
		landscapeLogoContainer.addView(buildLandscapeLogoPanel());

		this.addView(holder);
		this.addView(landscapeLogoContainer);
	}

	private ScrollView buildVerifyCodePanel() {
		// Mode -3 screen. It shows the item name and price from the item's price text, a prompt,
		// and a labeled code field, all inside a ScrollView.
		ScrollView root = new ScrollView(this.context);
		LinearLayout container = new LinearLayout(this.context);
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		container.setLayoutParams(params);
		container.setOrientation(LinearLayout.VERTICAL);
		container.setGravity(Gravity.TOP);
		// The package name is shown only when SMS is enabled and the relation is active; otherwise
		// the placeholder gets an empty string.
		String packageName = smsEnabled && BillingManager.isRelationActive() ? BillingManager.getGamePackageName() : "";
		ChargeItem targetItem = SmsPaymentView.findProductBySuffix(this.phone);

		container.addView(this
				.createBody(targetItem != null ? SdkUtils.format(this.context
						.getResources().getString(
								ResourceHelper.getStringId("gc_billing_info_sms_1")),
						new String[] { packageName }) : ""));

		// 信息1
		container
				.addView(this.createHeading(SdkUtils.format(ResourceHelper.getString("gc_billing_info_sms_6"),
						new String[] { targetItem.getName() })));

		// 信息2
		container.addView(
						this.createBody(SdkUtils.format(ResourceHelper.getString("gc_billing_info_sms_7"),
										new String[] { SdkUtils.formatPriceText(targetItem.getPriceText()), targetItem.getPriceText() }))
				);

		// 信息3
		container.addView(this.createBody("\r\n"+ context.getResources().getString(
										ResourceHelper.getStringId("gc_billing_net_verifycode_1"))));

		// Replaced on every build, so performViewAction always reads the field on screen; weight 1
		// makes it fill the row beside its label.
		this.codeInput = new EditText(this.context);
		LayoutParams codeInputParams = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		codeInputParams.weight = 1f;
		codeInputParams.setMargins(padding, 0, gap, 0);
		this.codeInput.setLayoutParams(codeInputParams);

		// 预填 BillingActivity 提供的验证码
		if (context instanceof BillingActivity) {
			String code = ((BillingActivity) context).getVerifyCode();
			if (!TextUtils.isEmpty(code))
				codeInput.setText(code);
		}

		LinearLayout wrapper = new LinearLayout(this.context);

		LayoutParams wrapperParams = new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		wrapperParams.setMargins(0, gap, 0, gap);

		wrapper.setLayoutParams(wrapperParams);
		wrapper.addView(this.createBody(ResourceHelper
				.getString("gc_billing_net_verifycode")));
		wrapper.addView(this.codeInput);

		container.addView(wrapper);

		// 信息4
		container
				.addView(this.createBody(ResourceHelper.getString("gc_billing_net_verifycode_2")));

		root.addView(container);

		return root;
	}

	private ScrollView buildSmsInfoPanel() {
		// Info screen for modes 0 and 1, built so that a missing item still yields a complete
		// panel.
		ScrollView root = new ScrollView(this.context);
		LinearLayout container = new LinearLayout(this.context);
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		container.setLayoutParams(params);
		container.setOrientation(LinearLayout.VERTICAL);
		container.setGravity(Gravity.TOP);
		boolean isTiedIn = smsEnabled && BillingManager.isRelationActive();
		String packageName = isTiedIn ? BillingManager.getGamePackageName() : "";

		container.addView(this.createBody(SdkUtils.format(
				ResourceHelper.getString("gc_billing_info_sms_1"),
				new String[] { packageName })));

		// 信息1
		int totalPrice = 0;
		ChargeItem targetItem = SmsPaymentView.findProductBySuffix(this.phone);
		if (targetItem != null) {
			totalPrice += targetItem.getPrice();
			container.addView(this.createHeading(SdkUtils.format(
					ResourceHelper.getString("gc_billing_info_sms_6"),
					new String[] { targetItem.getName() })));
		}

		// 信息2
		container.addView(this.createBody(SdkUtils.format(
				ResourceHelper.getString("gc_billing_info_sms_7"),
				new String[] { SdkUtils.formatPrice(totalPrice),
						String.valueOf(totalPrice) })));

		// 信息3
		if (isTiedIn) {
			container.addView(this.createBody(SdkUtils.format(
					ResourceHelper.getString("gc_billing_info_sms_a"),
					new String[] { packageName })));
		} else if (this.mode == 1) {
			container.addView(this.createBody(ResourceHelper
					.getString("gc_billing_info_sms_9")));
		} else {
			container.addView(this.createBody(ResourceHelper
					.getString("gc_billing_info_sms_8")));
		}

		// 信息4
		String firstNotice = BillingManager.getInstance().getBillingConfig()
				.getFirstNotice();
		if (!TextUtils.isEmpty(firstNotice)) {
			container.addView(this.createBody(SdkUtils.format(
					ResourceHelper.getString("gc_billing_info_sms_2"),
					new String[] { firstNotice })));
		}

		// 信息5
		String secondNotice = BillingManager.getInstance().getBillingConfig()
				.getSecondNotice();
		if (!TextUtils.isEmpty(secondNotice)) {
			container.addView(this.createBody(SdkUtils.format(
					ResourceHelper.getString("gc_billing_info_sms_3"),
					new String[] { secondNotice })));
		}

		// 信息6
		String thirdNotice = BillingManager.getInstance().getBillingConfig()
				.getThirdNotice();
		if (!TextUtils.isEmpty(thirdNotice)) {
			container.addView(this.createBody(SdkUtils.format(
					ResourceHelper.getString("gc_billing_info_sms_4"),
					new String[] { thirdNotice })));
		}

		root.addView(container);

		return root;
	}

	private ScrollView buildPhonePanel() {
		// Mode 2 screen. It shows item details, a phone prompt, a phone field with a contacts
		// button, and the optional notices.
		ScrollView root = new ScrollView(this.context);
		LinearLayout container = new LinearLayout(this.context);
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		container.setLayoutParams(params);
		container.setOrientation(LinearLayout.VERTICAL);
		container.setGravity(Gravity.TOP);
		boolean isTiedIn = smsEnabled && BillingManager.isRelationActive();
		String packageName = isTiedIn ? BillingManager.getGamePackageName() : "";

		ChargeItem targetItem = SmsPaymentView.findProductBySuffix(this.phone);
		container.addView(this
				.createBody(targetItem != null ? SdkUtils.format(
						ResourceHelper.getString("gc_billing_info_sms_1"),
						new String[] { packageName }) : ""));

		// 信息1
		container
				.addView(this.createHeading(SdkUtils.format(ResourceHelper.getString("gc_billing_info_sms_6"),
						new String[] { targetItem.getName() })));

		// 信息2
		container.addView(
						this.createBody(SdkUtils.format(ResourceHelper.getString("gc_billing_info_sms_7"),
										new String[] { SdkUtils.formatPriceText(targetItem.getPriceText()), targetItem.getPriceText() }))
				);

		// 信息3
		if (isTiedIn) {
			container.addView(this.createBody(SdkUtils.format(
					ResourceHelper.getString("gc_billing_info_sms_a"),
					new String[] { packageName })));
		}

		// 提示输入手机号
		TextView phonePrompt = this.createText(Html.fromHtml(SdkUtils.format(
						ResourceHelper.getString("gc_billing_net_phone"),
						new String[] { "<font color='#E00808'>" + ResourceHelper.getString("gc_billing_net_phone_2") + "</font>" })
				), 16, gap, false);
		phonePrompt.setFocusable(true);
		phonePrompt.setFocusableInTouchMode(true);
		container.addView(phonePrompt);

		// 手机号输入框

		pickedNumber = null;

		LinearLayout wrapper = new LinearLayout(this.context);
		wrapper.setOrientation(LinearLayout.HORIZONTAL);
		this.phoneInput = new EditText(this.context);
		LayoutParams phoneInputParams = new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		LayoutParams contactsButtonParams = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// The phone field takes weight 1 and the contacts button weight 0, so the button keeps its
		// natural width and the field fills the rest.
		phoneInputParams.weight = 1f;
		contactsButtonParams.weight = 0;
		phoneInputParams.setMargins(padding, 0, gap, 0);
		this.phoneInput.setLayoutParams(phoneInputParams);
		this.phoneInput.setSingleLine(true);

		// 通讯录选择按钮

		this.contactsButton = new Button(this.context);
		this.contactsButton.setText(ResourceHelper
				.getString("gc_billing_net_contacts"));
		this.contactsButton.setLayoutParams(contactsButtonParams);

		wrapper.addView(phoneInput);
		wrapper.addView(contactsButton);

		// 预填 BillingActivity 提供的手机号
		if ((context instanceof BillingActivity)) {
			String phoneNum = ((BillingActivity) context)
					.getPhoneNumber();
			if (!TextUtils.isEmpty(phoneNum))
				this.phoneInput.setText(phoneNum);
		}

		// Contacts are read once, while the panel is built, not when the button is pressed.
		List contacts = SdkUtils.getContacts(this.context);

		contactsButton.setOnClickListener(new ContactPickerListener(this,
				contacts));

		container.addView(wrapper);
		// 信息2
		String firstNotice = BillingManager.getInstance().getBillingConfig()
				.getFirstNotice();
		if (!TextUtils.isEmpty(firstNotice)) {
			container.addView(this.createBody(SdkUtils.format(
					ResourceHelper.getString("gc_billing_info_sms_2"),
					new String[] { firstNotice })));
		}

		// 信息3
		String secondNotice = BillingManager.getInstance().getBillingConfig()
				.getSecondNotice();
		if (!TextUtils.isEmpty(secondNotice)) {
			container.addView(this.createBody(SdkUtils.format(
					ResourceHelper.getString("gc_billing_info_sms_3"),
					new String[] { secondNotice })));
		}

		// 信息4
		String thirdNotice = BillingManager.getInstance().getBillingConfig()
				.getThirdNotice();
		if (!TextUtils.isEmpty(thirdNotice)) {
			container.addView(this.createBody(SdkUtils.format(
					ResourceHelper.getString("gc_billing_info_sms_4"),
					new String[] { thirdNotice })));
		}

		root.addView(container);

		return root;
	}

	private LinearLayout buildLogoHeader() {
		// The header is a column: a centered row with logo and title, then a divider image.
		LayoutParams paramsLinearLayout = new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		LinearLayout holder = new LinearLayout(this.context);
		holder.setOrientation(LinearLayout.VERTICAL);
		holder.setLayoutParams(paramsLinearLayout);

		LinearLayout container = new LinearLayout(this.context);
		// holder and container share this LayoutParams object, so these margins apply to both.
		paramsLinearLayout.setMargins(0, padding, 0, padding);
		container.setLayoutParams(paramsLinearLayout);
		container.setGravity(Gravity.CENTER);

		// All three images load before any view is added, so an IOException on any of them leaves
		// holder empty and only prints the stack trace.
		try {
			BitmapAsset bitLogo = BitmapAsset.load(this.context,
					"/OpeningAnimation/g_logo_cmcc.png");
			BitmapAsset bitTitle = BitmapAsset.load(this.context,
					"/OpeningAnimation/g_cmcc_title.png");
			BitmapAsset bitDivider = BitmapAsset.load(this.context,
					"/OpeningAnimation/g_divider.png");

			ImageView logo = new ImageView(this.context);

			logo.setImageBitmap(bitLogo.getBitmap());
			logo.setOnClickListener(new OpenGameUrlListener(this));

			ImageView title = new ImageView(this.context);
			title.setImageBitmap(bitTitle.getBitmap());
			title.setOnClickListener(new OpenPromoUrlListener(this));

			ImageView divider = new ImageView(this.context);
			divider.setImageBitmap(bitDivider.getBitmap());

			container.addView(logo);
			container.addView(title);
			holder.addView(container);
			holder.addView(divider);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		return holder;
	}

	private LinearLayout buildLandscapeLogoPanel() {
		// The landscape side column: a divider, then logo, title and the button bar stacked and
		// centered.
		LayoutParams paramsContainer = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		LinearLayout container = new LinearLayout(this.context);
		container.setLayoutParams(paramsContainer);
		container.setGravity(Gravity.CENTER);

		LayoutParams paramsLogoPanel = new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		LinearLayout logoPanel = new LinearLayout(this.context);
		logoPanel.setOrientation(LinearLayout.VERTICAL);
		logoPanel.setLayoutParams(paramsLogoPanel);
		logoPanel.setGravity(Gravity.CENTER);

		// The button bar is added inside this try, so if any image fails to load, the landscape
		// screen has no confirm or clear button and both button fields keep their previous values.
		try {
			BitmapAsset bitLogo = BitmapAsset.load(this.context,
					"/OpeningAnimation/g_logo_cmcc.png");
			BitmapAsset bitTitle = BitmapAsset.load(this.context,
					"/OpeningAnimation/g_cmcc_title.png");
			BitmapAsset bitDivider = BitmapAsset.load(this.context,
					"/OpeningAnimation/g_divider_land.png");

			ImageView logo = new ImageView(this.context);
			logo.setImageBitmap(bitLogo.getBitmap());
			logo.setOnClickListener(new OpenGameUrlAltListener(this));

			ImageView title = new ImageView(this.context);
			title.setImageBitmap(bitTitle.getBitmap());
			title.setOnClickListener(new OpenPromoUrlAltListener(this));

			ImageView divider = new ImageView(this.context);
			divider.setImageBitmap(bitDivider.getBitmap());

			logoPanel.addView(logo);
			logoPanel.addView(title);
			logoPanel.addView(this.buildButtonBar());

			container.addView(divider);
			container.addView(logoPanel);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return container;
	}

	private LinearLayout buildButtonBar() {
		// A centered row with the confirm button and the clear button, which sits buttonGap to its
		// right.
		LinearLayout buttonHolder = new LinearLayout(this.context);
		LayoutParams buttonHolderParams = new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		buttonHolderParams.gravity = Gravity.CENTER;
		// Weight 0 keeps the bar at its wrapped height, so weighted content above it cannot
		// squeeze it.
		buttonHolderParams.weight = 0f;

		buttonHolder.setLayoutParams(buttonHolderParams);
		buttonHolder.setGravity(Gravity.CENTER);
		buttonHolder.setPadding(0, gap, 0, gap);

		LayoutParams cancelButtonParams = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		cancelButtonParams.setMargins(buttonGap, 0, 0, 0);

		this.sureButton = new Button(this.context);
		this.sureButton
				.setText(ResourceHelper.getStringId("gc_billing_dialog_sure_space"));
		// Each button gets a listener bound to this view.
		this.sureButton.setOnClickListener(new ViewActionListener(this));

		this.clearButton = new Button(this.context);
		this.clearButton.setText(ResourceHelper
				.getStringId("gc_billing_dialog_clear_space"));
		this.clearButton.setLayoutParams(cancelButtonParams);
		this.clearButton.setOnClickListener(new CancelClickListener(this));

		buttonHolder.addView(this.sureButton);
		buttonHolder.addView(this.clearButton);
		return buttonHolder;
	}

	final void onSendClicked() {
		// Mode 1 path. When offline it only asks the callback to retry, and it shows no progress.
		if (!SdkUtils.isNetworkConnected(this.context)) {
			// 重发消息
			this.callback.onRetry();
			return;
		}
		ChargeItem targetItem = SmsPaymentView.findProductBySuffix(this.phone);
		String url = getServerUrl();
		String chargeCode = (targetItem != null) ? targetItem.getCode() : null;
		// The throttle key joins URL and code with an underscore: URL "U" and code "C" give "U_C",
		// and no matching item gives "U_null".
		final String key = url + "_" + chargeCode;
		// A throttled request is dropped without a toast and without showing progress.
		if (!BillingManager.isRequestTooFrequent(key)) {
			// 显示进度条
			this.showProgress();
			requestVerifyCode(url, chargeCode, key);
		}
	}

	/**
	 * 确定按钮。Mode 0 sends the purchase SMS, 1 the CMWAP charge request, 2 asks for a verify code
	 * for the typed number, -3 submits the typed code. An empty field only shows its hint.
	 */
	final void performViewAction() {
		ChargeItem targetItem = SmsPaymentView.findProductBySuffix(this.phone);
		String chargeCode = (targetItem != null) ? targetItem.getCode() : null;
		switch (this.mode) {
		case 0:
			// Mode 0 throttles on the charge code alone, while modes 1 and -3 use the URL_code
			// key.
			if (!BillingManager.isRequestTooFrequent(chargeCode)) {
				this.showProgress();
				// The listener gets the channel id and charge code; the charge code is sent as the
				// message body to the configured SMS number.
				new SmsSendListener(this, this.context, BillingManager.getInstance().getChargeConfig().getChannelId(), chargeCode)
						.send(BillingManager.getInstance().getChargeConfig().getSmsNumber(), chargeCode);
			}
			break;
		case 1:
			onSendClicked();
			break;
		case 2:
			// Mode 2 is not throttled; a blank or whitespace-only number shows the phone hint
			// instead of sending.
			String number = this.phoneInput.getText().toString().trim();
			if (TextUtils.isEmpty(number)) {
				SdkUtils.showToast(this.context, ResourceHelper.getString("gc_billing_net_phone_2"));
			} else {
				this.showProgress();
				ChargeRequest.send(getServerUrl(), chargeCode, number, null, new VerifyCodeCallback(this));
			}
			break;
		case -3:
			String code = this.codeInput.getText().toString().trim();
			// Built before the empty check, so the key is the same whether or not the code is
			// present.
			final String key = getServerUrl() + "_" + chargeCode;
			if (TextUtils.isEmpty(code)) {
				SdkUtils.showToast(this.context, ResourceHelper.getString("gc_billing_net_verifycode_1"));
			} else if (!BillingManager.isRequestTooFrequent(key)) {
				this.showProgress();
				// Uses the activity's number when hosted by a BillingActivity, otherwise the
				// static pickedNumber, which buildPhonePanel resets to null.
				String phoneNumber = (context instanceof BillingActivity) ? ((BillingActivity) context).getPhoneNumber() : pickedNumber;
				ChargeRequest.send(getServerUrl(), chargeCode, phoneNumber, code, new PayResultCallback(this, key));
			}
			break;
		default:
			break;
		}
	}

	// 一次 CMWAP 计费结束，下次重新计数
	final void endCmwapBilling() {
		this.requestCount = 0;
	}

	private static String getServerUrl() {
		// Read from the charge config on every call; when the URL contains that one host with its
		// explicit port, each occurrence is replaced by the host without the port, and any other
		// URL comes back unchanged.
		String serverUrlCmcc = BillingManager.getInstance().getChargeConfig()
				.getServerUrl();
		if (serverUrlCmcc.contains("gateway.example:8080")) {
			serverUrlCmcc = serverUrlCmcc.replace("gateway.example:8080",
					"gateway.example");
		}
		return serverUrlCmcc;
	}

	private void showProgress() {
		// The dialog is shown and the flag set only if it is not already showing; both buttons are
		// disabled on every call.
		if (this.progressDialog != null && !this.progressDialog.isShowing()) {
			this.progressDialog.show();
			this.progressShowing = true;
		}

		if (this.sureButton != null) {
			this.sureButton.setEnabled(false);
		}
		if (this.clearButton != null) {
			this.clearButton.setEnabled(false);
		}

	}

	final void hideProgress() {

		// Dismisses without checking whether the dialog is showing, and always clears the flag and
		// re-enables both buttons; the null checks cover a layout built without a button bar.
		if (this.progressDialog != null) {
			this.progressDialog.dismiss();
			this.progressShowing = false;
		}
		if (this.sureButton != null) {
			this.sureButton.setEnabled(true);
		}
		if (this.clearButton != null) {
			this.clearButton.setEnabled(true);
		}
	}

	// 资源校验：不符时抛出 NumberFormatException
	public static void smsok() {
		// Takes the characters at indexes 6 and 7 of the resource string and returns if they parse
		// to 25. Non-digits there also throw NumberFormatException, and a string shorter than 8
		// characters throws StringIndexOutOfBoundsException.
		if (Integer.parseInt(ResourceHelper.getString("gc_billing_info_sms_7").substring(6, 8)) == 25) {
			return;
		}
		// Parsing a non-numeric literal always throws NumberFormatException, which is how a
		// mismatch ends the caller.
		Integer.parseInt("smsok");
	}

	public final EditText getPhoneInput() {
		// Null unless the mode 2 layout has been built.
		return this.phoneInput;
	}

	public final void setCallback(StateListener callback) {
		this.callback = callback;
	}

	public final void updateView(boolean isVertical, String phone) {
		// Each call appends another full layout, since no existing child is removed, and the
		// stored phone drives every later lookup.
		this.phone = phone;
		// The purchase is reported only when BillingManager exists and the network is up; mode 0
		// also stores the matched code, or null, in the charge config.
		if (BillingManager.getInstance() != null && SdkUtils.isNetworkConnected(this.context)) {
			ChargeItem targetItem = SmsPaymentView.findProductBySuffix(phone);
			String chargeCode = (targetItem != null) ? targetItem.getCode() : null;
			if (this.mode == 0) {
				BillingManager.getInstance().getChargeConfig()
						.setChargeCode(chargeCode);
			}
			BillingManager.getInstance().reportPurchase(chargeCode);
		}
		// 根据模式和横竖屏构建不同样式
		switch (this.mode) {

		case 0:

			if (isVertical) {
				buildMainLayout();
			} else {
				buildHorizontalLayout();
			}
			break;

		case 1:

			if (isVertical) {
				buildMainLayout();
			} else {
				buildHorizontalLayout();
			}
			break;

		case -3:

			if (isVertical) { // 竖屏
				// Unlike buildMainLayout, the portrait verify code screen wraps its height and
				// pads the bottom too.
				setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
						LayoutParams.WRAP_CONTENT));
				setBackgroundColor(Color.WHITE);
				setOrientation(LinearLayout.VERTICAL);
				setPadding(padding, padding, padding, padding);
				addView(buildLogoHeader());
				LinearLayout container = new LinearLayout(this.context);
				LayoutParams params = new LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				params.weight = 1f;
				container.setLayoutParams(params);
				container.addView(buildVerifyCodePanel());
				addView(container);
				addView(buildButtonBar());
			} else { // 横屏
				// 总容器
				setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
						LayoutParams.MATCH_PARENT));
				setBackgroundColor(Color.WHITE);
				setPadding(padding, 0, padding, 0);
				setGravity(Gravity.CENTER);

				// 包裹信息和按钮的容器
				LinearLayout holder = new LinearLayout(this.context);
				LayoutParams holderParams = new LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
				holderParams.weight = 1f;
				holder.setLayoutParams(holderParams);
				holder.setOrientation(LinearLayout.VERTICAL);
				holder.setGravity(Gravity.CENTER_VERTICAL);
				holder.addView(buildVerifyCodePanel());
				// 横向版logo
				LinearLayout landscapeLogoContainer = new LinearLayout(
						this.context);
				LayoutParams landscapeLogoParams = new LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);

				landscapeLogoContainer.setLayoutParams(landscapeLogoParams);
				landscapeLogoContainer.setOrientation(LinearLayout.VERTICAL);
				landscapeLogoContainer.setGravity(Gravity.CENTER_VERTICAL);
				landscapeLogoContainer.addView(buildLandscapeLogoPanel());

				this.addView(holder);
				this.addView(landscapeLogoContainer);
			}

			break;

		case 2:

			if (isVertical) { // 竖屏
				// Portrait phone screen, laid out like the -3 portrait branch but with
				// buildPhonePanel.
				setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
						LayoutParams.WRAP_CONTENT));
				setBackgroundColor(Color.WHITE);
				setOrientation(LinearLayout.VERTICAL);
				setPadding(padding, padding, padding, padding);
				addView(buildLogoHeader());
				LinearLayout container = new LinearLayout(this.context);
				LayoutParams params = new LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				params.weight = 1f;
				container.setLayoutParams(params);
				container.addView(this.buildPhonePanel());
				addView(container);
				addView(buildButtonBar());
			} else { // 横屏
				// 总容器
				setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
						LayoutParams.MATCH_PARENT));
				setBackgroundColor(Color.WHITE);
				setPadding(padding, 0, padding, 0);
				setGravity(Gravity.CENTER);

				// 包裹信息和按钮的容器
				LinearLayout holder = new LinearLayout(this.context);
				LayoutParams holderParams = new LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
				holderParams.weight = 1f;
				holder.setLayoutParams(holderParams);
				holder.setOrientation(LinearLayout.VERTICAL);
				holder.setGravity(Gravity.CENTER_VERTICAL);
				holder.addView(this.buildPhonePanel());
				// 横向版logo
				LinearLayout landscapeLogoContainer = new LinearLayout(
						this.context);
				LayoutParams landscapeLogoParams = new LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);

				landscapeLogoContainer.setLayoutParams(landscapeLogoParams);
				landscapeLogoContainer.setOrientation(LinearLayout.VERTICAL);
				landscapeLogoContainer.setGravity(Gravity.CENTER_VERTICAL);
				landscapeLogoContainer.addView(buildLandscapeLogoPanel());

				this.addView(holder);
				this.addView(landscapeLogoContainer);
			}
			break;

		default:
			break;

		}
	}

	public final EditText getVerifyCodeInput() {
		// Null unless the mode -3 layout has been built.
		return this.codeInput;
	}

	public final boolean isProgressShowing() {
		// Reflects only dialog changes made through showProgress and hideProgress.
		return progressShowing;
	}


}
