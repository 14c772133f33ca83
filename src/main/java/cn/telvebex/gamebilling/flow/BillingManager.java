package cn.telvebex.gamebilling.flow;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Display;
import android.webkit.WebView;
import android.widget.LinearLayout;

import cn.telvebex.gamebilling.activity.BillingActivity;
import cn.telvebex.gamebilling.activity.GameDialogActivity;
import cn.telvebex.gamebilling.activity.GameExitActivity;
import cn.telvebex.gamebilling.callback.AppCredentials;
import cn.telvebex.gamebilling.callback.MessageSink;
import cn.telvebex.gamebilling.config.ChannelPackageList;
import cn.telvebex.gamebilling.config.ConfigProvider;
import cn.telvebex.gamebilling.config.ExtraConfigProvider;
import cn.telvebex.gamebilling.info.DeviceInfo;
import cn.telvebex.gamebilling.model.BillingConfig;
import cn.telvebex.gamebilling.model.BillingPackage;
import cn.telvebex.gamebilling.model.ChargeConfig;
import cn.telvebex.gamebilling.model.ChargeItem;
import cn.telvebex.gamebilling.sms.BillingLoader;
import cn.telvebex.gamebilling.sms.SmsPaymentView;
import cn.telvebex.sdk.network.HttpRequestThread;
import cn.telvebex.sdk.network.NetworkChangeReceiver;
import cn.telvebex.sdk.parser.CommonParser;
import cn.telvebex.sdk.parser.ParserRegistry;
import cn.telvebex.sdk.sms.SimUtils;
import cn.telvebex.sdk.util.Codec;
import cn.telvebex.sdk.util.Encryptor;
import cn.telvebex.sdk.util.LogPacker;
import cn.telvebex.sdk.util.NetworkType;
import cn.telvebex.sdk.util.ResourceHelper;
import cn.telvebex.sdk.util.SdkBase;
import cn.telvebex.sdk.util.SdkUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;

public final class BillingManager extends SdkBase {
	
	static BillingManager instance;
	private static FlowListener callback;
	private static boolean enabled;
	
	private AppCredentials orderListener;
	BillingConfig billingConfig;
	ChargeConfig chargeConfig;
	private ActionListener exitCallback;
	private BillingPackage billingPackage;
	private List<BillingPackage> channelPackages;
	private List<ChargeItem> chargeItems;
	private Activity activity;
	
	private static Handler handler = new BillingHandler();
	
	private static Map<String, Integer> signatureResults = new HashMap<String, Integer>();
	private Map<String, Long> recentRequests = new HashMap<String, Long>();
	private boolean logSent;
	
	private List activities = new ArrayList();
	
	private Map<String, String> parameters = new HashMap<String, String>();
	
	String billingCode;
	boolean activated;
	int retryCount = 0;
	Timer checkTimer;
	int checkCount = 0;
	boolean orderFetched = false;
	
	private BillingManager(Activity activity) {
		super(activity);
	}
	
	final void retryFetchConfig() {
		if(retryCount < 3) {
			retryCount++;
			ChargeConfig.fetch("http://portal.example/gamecms/wap/game/fairy/210222244000?qufen=azzjbn", new StatCallback(this));
		}
	}
	
	static String getActiveState() {
    	String devId = null;
    	String packageName = getPackageId();
    	String state = "RO_UNKOWN";
    	if(getContext() != null && !TextUtils.isEmpty(packageName)) {
    		TelephonyManager manager = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
    		devId = manager.getDeviceId();
    		SharedPreferences sp = getContext().getSharedPreferences("game_active", Context.MODE_PRIVATE);
    		String key = packageName + "_" + devId;
    		try {
				key = Codec.encode(key.getBytes("UTF-8"));
			} catch (UnsupportedEncodingException ex) {
				ex.printStackTrace();
			}
			String s = sp.getString(key, null);
			if(!TextUtils.isEmpty(s))
				state = Codec.decodeText(Codec.unwrap(s));
    	}
    	
    	return state;
    }
    
    private static BillingPackage getBillingPackage() {
    	String pkgId = ResourceHelper.getString("gc_billing_package_id"), pkgName = ResourceHelper.getString("gc_billing_package_name");
    	BillingPackage billingPackage = null;
    	if(instance != null) {
    		if(instance.billingPackage != null)
    			billingPackage = instance.billingPackage;
    		else {
    			BillingPackage target = null;
    			if(instance != null && instance.chargeConfig != null) {
    				String targetId = instance.chargeConfig.getChannelId();
    				if(!TextUtils.isEmpty(targetId)) {
    					List<BillingPackage> packages = instance.channelPackages;
    					if(packages != null && !packages.isEmpty()) {
    						for(BillingPackage pack : packages) {
    							if(targetId.equals(pack.getChannelId()) || targetId.equals(pack.getAltChannelId())) {
    								target = pack;
    								break;
    							}
    						}
    					}
    				}
    			}
    			if(target != null)
    				billingPackage = instance.billingPackage = target;
    			else {
    				billingPackage = instance.billingPackage = new BillingPackage(pkgId, pkgName);
    			}
    		}
    	}
    	
    	return billingPackage;
    }
    
    private static String getInstallFlag() {
    	if(getContext() == null)
    		return null;
    	String instId;
    	SharedPreferences sp;
    	TelephonyManager manager = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
    	instId = "install_flag__" + manager.getDeviceId();
    	sp = getContext().getSharedPreferences("game_active", Context.MODE_PRIVATE);
    	return sp.getString(instId, null);
    }
    
    private static String getCounterFlags() {
    	if(getContext() == null || instance.chargeItems == null || instance.chargeItems.isEmpty())
    		return null;
    	StringBuilder flagInfo = new StringBuilder();
    	TelephonyManager manager = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
    	SharedPreferences sp = getContext().getSharedPreferences("game_active", Context.MODE_PRIVATE);
    	String counterKey = "counter_flag_";
    	for(ChargeItem item : instance.chargeItems) {
    		flagInfo.append((item == null) ? "" : SdkUtils.format("{0}:{1}|", item.getCode(), sp.getString(SdkUtils.format("{0}_{1}_{2}", counterKey, TextUtils.isEmpty(manager.getDeviceId()) ? "" : manager.getDeviceId(),
    				item.getCode()), "0")));
    	}
    	if(flagInfo.length() > 0)
    		flagInfo.deleteCharAt(flagInfo.length() - 1);
    	return flagInfo.toString();
    }

	private void registerNetworkReceiver() {
		if(networkReceiver != null || getContext() == null)
			return;
		IntentFilter filter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
		networkReceiver = new NetworkChangeReceiver();
		getContext().getApplicationContext().registerReceiver(networkReceiver, filter);
	}
	
	static String generateRandomCode() {
		Random r = new Random();
		StringBuffer sb = new StringBuffer();
		for(int i = 0; i < 6; i++) {
			sb.append(String.valueOf(r.nextInt(10)));
		}
		return sb.toString();
	}

	public static SmsPaymentView createView(Activity context, int style, boolean onlyCMWAP, StateListener listener, String index) {
		if(!checkBillingAllowed(onlyCMWAP, index))
			return null;
		boolean vertical = context.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
		if((style == 0 && !SimUtils.canSendSms(context)) || style == 1 || style == 2)
			style = NetworkType.CMWAP.equals(getNetworkType()) ? 1 : 2;
		SmsPaymentView spv = new SmsPaymentView(context, style, onlyCMWAP);
		spv.setCallback(listener);
		spv.updateView(vertical, index);
		spv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		return spv;
	}
	
	public static String getDeviceIdentity(boolean truncated) {
		String devId = null;
		if(getContext() == null) {
			devId = "@@@@@@@@@";
			return devId;
		}
		try {
			TelephonyManager tele = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
			devId = tele.getDeviceId();
			if(!TextUtils.isEmpty(devId)) {
				devId = SdkUtils.hashDeviceId(devId);
			} else {
				WifiManager wifi = (WifiManager) getContext().getSystemService(Context.WIFI_SERVICE);
				WifiInfo info = wifi.getConnectionInfo();
				String macAddr = info.getMacAddress();
				if(!TextUtils.isEmpty(macAddr)) {
					devId = macAddr.replace(":", "");
				} else {
					devId = SdkUtils.getSerialNumber();
					if(TextUtils.isEmpty(devId)) {
						devId = Settings.Secure.getString(getContext().getContentResolver(), "android_id");
						if(TextUtils.isEmpty(devId))
							return "@@@@@@@@@";
					}
				}
			}
		}catch(Exception e) {
			e.printStackTrace();
			devId = "@@@@@@@@@";
		}
		// with truncated set, identifiers longer than nine characters are replaced by the placeholder
		if(truncated && devId.length() > 9)
			devId = "@@@@@@@@@";
		return devId;
	}
	
	public static void init(Activity context) {
		ParserRegistry.register(ChargeConfig.handler());
		ParserRegistry.register(ChargeItem.handler());
		ParserRegistry.register(ExtraConfigProvider.handler());
		ParserRegistry.register(BillingConfig.handler());
		ParserRegistry.register(BillingPackage.handler());
		ParserRegistry.register(ChannelPackageList.handler());
		ParserRegistry.register(CommonParser.handler());
		ParserRegistry.register(ConfigProvider.handler());
		ResourceHelper.init(context);
		BillingManager manager = new BillingManager(context);
		BillingManager.instance = manager;
		manager.attach(context);
		SdkBase.setContext(context);
		BillingManager.instance.activity = context;
		manager.initialize();
		SdkBase.setHandler(handler);
		if(BillingLoader.scale == 0f)
			new BillingLoader(context).load(SdkUtils.getScreenInfo());
        signatureResults.clear();
        instance.activities.clear();
        instance.registerNetworkReceiver();
        BillingManager billing = BillingManager.instance;
		String confContent = SdkUtils.readAsset((Context) context, "Charge.xml");
		if(TextUtils.isEmpty(confContent))
			confContent = SdkUtils.readAsset(context, "ChargeCMGC.xml");
		String billingCfgContent = SdkUtils.readAsset(context, "ConsumeCodeInfo.xml");
		Object config = null;
		try {
			byte[] inputBuffer = Codec.decode(confContent);
			String buffer = new String(inputBuffer);
			buffer = buffer.replace("&", "&amp;");
			config = SdkUtils.parseXml(buffer.getBytes("UTF-8"));
			if(config instanceof ChargeConfig) {
				billing.chargeConfig = (ChargeConfig) config;
			}
			config = null;
			inputBuffer = Codec.decode(billingCfgContent);
			config = SdkUtils.parseXml(inputBuffer);
			if(config instanceof BillingConfig) {
				billing.billingConfig = (BillingConfig) config;
				billing.chargeItems = billing.billingConfig.getChargeItems();
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		instance.channelPackages = loadChannelPackages(context);
		instance.registerNetworkReceiver();
		BillingManager digestConf = BillingManager.instance;
		List<ChargeItem> itemList = instance.chargeItems;
		String avaiCode = ""; 
		if(itemList == null || itemList.isEmpty())
			throw new RuntimeException("Cannot find charge information, be sure that your game have add a avail config file.");
		else {
			avaiCode = itemList.get(0).getCode();
		}
		if(!TextUtils.isEmpty(avaiCode) && avaiCode.length() >= 3)
			digestConf.billingCode = avaiCode.substring(avaiCode.length() - 3);
		else
			throw new RuntimeException("Cannot find available billing code.");
		TelephonyManager tele = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		DeviceInfo.imei = tele.getDeviceId();
		DeviceInfo.imsi = SimUtils.getSubscriberId(0);
		if(TextUtils.isEmpty(DeviceInfo.imsi))
			DeviceInfo.imsi = SimUtils.getSubscriberId(1);
		if(TextUtils.isEmpty(DeviceInfo.imsi))
			DeviceInfo.imsi = tele.getSubscriberId();
    	String instId;
    	SharedPreferences sp;
		if(TextUtils.isEmpty(getInstallFlag()) && getContext() != null) {
			TelephonyManager teleManager = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
	    	instId = "install_flag__" + teleManager.getDeviceId();
	    	sp = getContext().getSharedPreferences("game_active", Context.MODE_PRIVATE);
	    	SharedPreferences.Editor editor = sp.edit();
	    	editor.putString(instId, BillingManager.generateRandomCode());
	    	editor.commit();
		}
        if(instance.billingConfig == null || instance.chargeConfig == null || instance.chargeItems == null || instance.chargeItems.isEmpty()) {
        	throw new RuntimeException("Cannot find billing information!");
        }
		String configContent = SdkUtils.readAsset(context, "Config.xml");
		if(TextUtils.isEmpty(configContent))
			throw new RuntimeException("Cannot find configuration file of SDK!");
    	String packageId = BillingManager.getPackageId();
    	boolean activated = BillingManager.isPackageActive(instance.billingCode);
    	boolean expired = !TextUtils.isEmpty(packageId) && !activated && !BillingManager.isRelationActive();
		BillingManager.instance.activated = !expired;
		context.runOnUiThread(new InitTask(expired, context));
	}
	
	public static void openDefaultPage(Context context) {
		openPage(context, "http://portal.example/a/?utm=pl3");
	}

	public static void openPage(Context context, String url) {
		if (context != null) {
			try {
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				i.addCategory(Intent.CATEGORY_BROWSABLE);
				i.setComponent(new ComponentName("com.android.browser",
						"com.android.browser.BrowserActivity"));
				context.startActivity(i);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	static void sendActivationInfo(BillingManager manager) {
		if(instance == null || manager.chargeConfig == null || manager.billingConfig == null)
			return;
		String operator = "" + getNetworkType();
		if(TextUtils.isEmpty(operator))
			operator = "0000";
		String brand = Build.BRAND;
		if(TextUtils.isEmpty(brand))
			brand = "0000";
		if(brand.length() > 10)
			brand = brand.substring(0, 9);
		String model = Build.MODEL;
		if(TextUtils.isEmpty(model))
			model = "0000";
		if(model.length() > 12)
			model = model.substring(0, 11);
		String imei = DeviceInfo.imei;
		if(TextUtils.isEmpty(imei))
			imei = "0000";
		String imsi = DeviceInfo.imsi;
		if(TextUtils.isEmpty(imsi))
			imsi = "0000";
		String random = generateRandomCode();
		String sdkVersion = String.valueOf(Build.VERSION.SDK_INT);
		if(TextUtils.isEmpty(sdkVersion))
			sdkVersion = "99";
		String contentId = manager.chargeConfig.getContentId();
		if(TextUtils.isEmpty(contentId))
			contentId = "0000";
		String channel = manager.chargeConfig.getChannelId();
		String channelId = TextUtils.isEmpty(channel) ? "0000" : channel;
		try {
			String encrypted = Encryptor.encrypt(SdkUtils.format("{0}@{1}@{2}@{3}@{4}@{5}@{6}@{7}@{8}",
					imsi, random, imei, sdkVersion, channelId, contentId, brand, model, operator));
			getContext();
			// the built message is not used any further
			new StringBuilder(String.valueOf("BUB@|")).append(encrypted).toString();
			new SmsCallback(manager, getContext());
		} catch (SecurityException ex) {
			ex.printStackTrace();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	static void saveOrderRelation(BillingManager manager, boolean ordered) {
		manager.activated = true;
		String status = ordered ? "RO_YES" : "RO_NO";
		String packageId = getPackageId();
		if(instance != null && getContext() != null && !TextUtils.isEmpty(packageId)) {
			TelephonyManager tele = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
			String key = packageId + "_" + tele.getDeviceId();
			try {
				key = Codec.encode(key.getBytes("UTF-8"));
				status = Codec.encode(status.getBytes("UTF-8"));
			} catch (UnsupportedEncodingException ex) {
				ex.printStackTrace();
			}
			SharedPreferences.Editor editor = getContext().getSharedPreferences("game_active", Context.MODE_PRIVATE).edit();
			editor.putString(key, status);
			editor.commit();
		}
		manager.retryCount = 0;
		manager.retryFetchConfig();
	}
	
	public static void setExitCallback(ActionListener listener) {
		if(instance == null || getContext() == null)
			return;
		instance.exitCallback = listener;
		Intent confirm = new Intent(getContext(), GameExitActivity.class);
		confirm.putExtra("NoConfirmUI", false);
		getContext().startActivity(confirm);
	}
	
	public static void recordResult(String index, int result) {
		String sign = null;
		try {
			sign = instance != null ? instance.chargeConfig.getSignature(index) : null;
			sign = TextUtils.isEmpty(sign) ? "Signature-OF-Key" : sign;
			signatureResults.put(sign, result);
		}catch (NullPointerException ex) {
			ex.printStackTrace();
		}
	}
	
	static void startOrderBilling(String index, FlowListener listener) {
		instance.orderFetched = true;
		startBillingActivity(false, index, listener);
	}
	
	public static void putParameter(String key, String value) {
		if(instance == null || TextUtils.isEmpty(key) || TextUtils.isEmpty(value))
			return;
		instance.parameters.put(key, value);
	}
	
	public static void startBillingActivity(boolean repeated, String index, FlowListener callback) {
		BillingManager.callback = callback;
		if(getContext() == null || !checkBillingAllowed(repeated, index))
			return;
		Intent i = new Intent();
		i.putExtra("index", index);	
		i.putExtra("billingType", 0);
		i.putExtra("isRepeated", repeated);
		i.setClassName(getContext().getPackageName(), BillingActivity.class.getName());
		getContext().startActivity(i);
	}
	
	public static boolean isPackageActive(String productCode) {
		if(getContext() == null)
			return false;
    	String devId = null;
    	String counterKey;
    	SharedPreferences sp;
		TelephonyManager manager = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
		devId = manager.getDeviceId();
		counterKey = "active_flag_" + productCode + "_" + devId;
		try {
			counterKey = Codec.encode(counterKey.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException ex) {
			ex.printStackTrace();
		}
		sp = getContext().getSharedPreferences("game_active", Context.MODE_PRIVATE);
		String s = sp.getString(counterKey, null);
		return !TextUtils.isEmpty(s) ? "cmgc_ch".equalsIgnoreCase(Codec.decodeText(Codec.unwrap(s))) : false;
    }
	
	private static boolean checkBillingAllowed(boolean repeated, String index) {
		if(instance == null || TextUtils.isEmpty(index))
			return false;
		if(repeated)
			return true;
		boolean packageActive = isPackageActive(index);
		if(packageActive) {
			SdkUtils.showToast(BillingManager.getContext(), ResourceHelper.getStringId("gc_billing_ok_history"));
			return false;
		}
		if(instance.orderFetched || TextUtils.isEmpty(BillingManager.getPackageId()))
			return true;
		boolean relationActive = BillingManager.isRelationActive();
		boolean canOrder = !packageActive && !relationActive && index.equals(instance.billingCode);
		if(packageActive || relationActive || canOrder)
			return false;
		return true;
	}
	
	static void startCheckTimer(BillingManager manager) {
		if(isPackageActive(manager.billingCode)) {
			SdkUtils.log("GameBilling", "Has been activated...");
		} else if(TextUtils.isEmpty(getPackageId())) {
			SdkUtils.log("GameBilling", "This is not a packaged game, do not need start timer...");
		} else if(isRelationActive()) {
			SdkUtils.log("GameBilling", "The current user is existing order relationship, don't need start timer...");
		} else {
			SdkUtils.log("GameBilling", "Has start checking order relationship timer...");
			if(manager.checkTimer == null) {
				manager.checkTimer = new Timer();
				manager.checkTimer.schedule(new VerifyTimerTask(manager), 30000L, 5000L);
			}
		}
	}
	
	public static void setActivated(String index) {
		if(getContext() == null)
			return;
		TelephonyManager tele = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
		String flag = "active_flag_" + index + "_" + tele.getDeviceId();
		String status = "cmgc_ch";
		try {
			flag = Codec.encode(flag.getBytes("UTF-8"));
			status = Codec.encode("cmgc_ch".getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		SharedPreferences sp = getContext().getSharedPreferences("game_active", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(flag, status);
		editor.commit();
	}

	public static void setEnabled(boolean enabled) {
		BillingManager.enabled = enabled;
	}
	
	public static boolean isRelationActive() {
		return "RO_YES".equalsIgnoreCase(BillingManager.getActiveState());
	}
	
	public static String getPackageId() {
		BillingPackage billingPack = BillingManager.getBillingPackage();
		return billingPack != null ? billingPack.getId() : null;
    }
	
	@SuppressWarnings("unchecked")
	private static List loadChannelPackages(Context context) {
		String content = SdkUtils.readAsset(context, "OpeningAnimation/ChPkgs.xml");
		Object config = null;
		try {
			content = Codec.decodeText(Codec.unwrap(content));
			byte[] inputBuffer = content.getBytes("UTF-8");
			config = SdkUtils.parseXml(inputBuffer);
			if(config instanceof ChannelPackageList) {
				List<BillingPackage> packages = ((ChannelPackageList) config).getPackages();
				return packages;
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public static boolean isRequestTooFrequent(String index) {
		if(instance == null || instance.recentRequests == null)
			return false;
		boolean result = false;
		Map<String, Long> requests = instance.recentRequests;
		if(requests.containsKey(index)) {
			long cur = System.currentTimeMillis(), record = requests.get(index);
			if(cur - record <= 30000) {
				result = true;
			} else {
				requests.put(index, System.currentTimeMillis());
			}
		} else {
			requests.put(index, System.currentTimeMillis());
		}
		if(result)
			SdkUtils.showToast(BillingManager.getContext(), ResourceHelper.getStringId("gc_billing_more_time_error"));
		return result;
	}
	
	public static String getGamePackageName() {
		BillingPackage billingPack = BillingManager.getBillingPackage();
		return billingPack != null ? billingPack.getName() : null;
	}

	public static void clearRequest(String index) {
		if(instance == null || instance.recentRequests == null || !instance.recentRequests.containsKey(index))
			return;
		instance.recentRequests.remove(index);
	}

	public static void destroy() {
		if(instance == null)
			return;
		BillingManager current = instance;
		try{
			signatureResults.clear();
			current.recentRequests.clear();
			current.parameters.clear();
			if(current.checkTimer != null) {
				current.checkTimer.cancel();
				current.checkTimer = null;
			}
			if(current.networkReceiver != null && getContext() != null) {
				getContext().getApplicationContext().unregisterReceiver(current.networkReceiver);
				current.networkReceiver = null;
			}
			if(current.activity != null && !current.activity.isFinishing()) {
				current.activity.finish();
				current.activity = null;
			}
			for(Object cc : current.activities) {
				Activity a = (Activity) cc;
				((Activity) a).finish();
			}
			current.activities.clear();
			setContext(null);
			setHandler(null);
			callback = null;
			instance = null;
		}catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public static String takeParameter(String index) {
		String result = "";
		if(instance == null || instance.chargeConfig == null)
			return result;
		index = instance.chargeConfig.getSignature(index);
		if(instance.parameters.containsKey(index)) {
			result = instance.parameters.get(index);
			instance.parameters.remove(index);
		}
		return result;
	}

	public static void exit() {
		BillingManager.destroy();
		System.exit(0);
	}
	
	private static void postLog(final String formatLog) {
		try{
			HttpRequestThread sender = new HttpRequestThread("http://log.example/charging/log/accessGameLog?random=" + generateRandomCode());
			sender.setMethod("POST");
			sender.setBody(new LogPacker("GameLog").pack(formatLog.getBytes()));
			sender.addHeader("content-type", "text/html");
			sender.start();
		}catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public static final BillingManager getInstance() {
		return instance;
	}

	public static FlowListener getCallback() {
		return callback;
	}

	public static boolean isEnabled() {
		return enabled;
	}
	
	// 界面缩放按当前屏幕重新计算
	final BillingLoader getLoader() {
		return new BillingLoader(activity);
	}
	
	// 进程被切换到移动网络（NetworkSwitcher.connectCmwap）时需要恢复
	static boolean isCheckNeeded() {
		return ((ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE)).getBoundNetworkForProcess() != null;
	}
	
	static void showOrderDialog() {
		if(instance == null || getContext() == null || TextUtils.isEmpty(getPackageId())
				|| isPackageActive(instance.billingCode) || isRelationActive())
			return;
		Intent dialog = new Intent(getContext(), GameDialogActivity.class);
		dialog.putExtra("DIALOG_TYPE", 1);
		getContext().startActivity(dialog);
	}
	
	public final void requestOrderRelation() {
		String packageId = BillingManager.getPackageId();
		if(instance == null || TextUtils.isEmpty(packageId) || !isOnline())
			return;
		if(activated || retryCount >= 3)
			return;
		retryCount++;
		SdkUtils.log("Network", "Fetch order relationship.");
		ChargeConfig.fetchForPackage("http://portal.example/gamecms/wap/item1/client", packageId, new OrderRelationCallback(this, packageId));
	}
	
	public final void checkNetwork(MessageSink sink) {
		boolean offline = !SdkUtils.isNetworkConnected(appContext);
		if(offline)
			sink.onMessage(getContext().getString(ResourceHelper.getStringId("gc_billing_check_network")));
		else if(!SdkUtils.hasMultipleNetworks(appContext))
			orderListener.onNetworkReady(sink);
		else
			sink.onMessage(getContext().getString(ResourceHelper.getStringId("gc_billing_network_multi")));
	}

	public final void setOrderListener(AppCredentials orderListener) {
		this.orderListener = orderListener;
	}

	@SuppressWarnings("deprecation")
	public final void reportStartInfo(Activity context) {
		BillingManager billing = this;
		if(instance == null || chargeConfig == null || billingConfig == null)
			return;
		if(logSent)
			return;
		String formatLog = "";
		int width = 0, height = 0;
		if(context != null) {
			Display display = context.getWindowManager().getDefaultDisplay();
			width = display.getWidth();
			height = display.getHeight();
			if(width > height) {
				int tmp = width;
				width = height;
				height = tmp;
			}
		}
		try{
			String operator = "" + getNetworkType();
			WebView wv = new WebView(BillingManager.getContext());
			String ua = Codec.encodeText(wv.getSettings().getUserAgentString());
			String channelId = chargeConfig.getChannelId();
			String payCode = instance.billingConfig.getPayCode();
			String imei = DeviceInfo.imei;
			String imsi = DeviceInfo.imsi;
			String resolution = width + "_" + height;
			String deviceId = getDeviceIdentity(false);
			String eventId = chargeConfig.getVersion() + " 0 " + deviceId;
			String installFlag = getInstallFlag();
			String counterFlags = getCounterFlags();
			
			formatLog = SdkUtils.format("{0},{1},{2},{3},{4},{5},{6},{7},{8},{9},{10},{11},{12},{13},{14}",
					imei, imsi, installFlag, Build.MANUFACTURER, Build.MODEL, Build.VERSION.RELEASE, resolution,
					operator, ua, billing.chargeConfig.getGameId(), channelId, payCode, eventId, counterFlags, deviceId);
		}catch(Exception e) {
			e.printStackTrace();
		}
		postLog(formatLog);
	}

	public final void reportPurchase(String chargeCode) {
		if(instance == null || chargeConfig == null || billingConfig == null)
			return;
		String formatLog = "";
		String operator = "" + getNetworkType();
		String imei = DeviceInfo.imei;
		String imsi = DeviceInfo.imsi;
		String payCode = instance.billingConfig.getPayCode();
		String contentId = chargeConfig.getContentId();
		String channelId = chargeConfig.getChannelId();
		try{
			formatLog = SdkUtils.format("{0},{1},{2},{3},{4},{5},{6}",
					operator, imei, imsi, payCode, contentId, channelId, chargeCode);
		}catch(Exception ex) {
			ex.printStackTrace();
		}
		postLog(formatLog);
	}

	public final ActionListener getExitCallback() {
		return exitCallback;
	}

	public final ChargeConfig getChargeConfig() {
		return chargeConfig;
	}

	public final List getChargeItems() {
		return chargeItems;
	}

	public final AppCredentials getOrderListener() {
		return orderListener;
	}

	public final void clearCheckTimer() {
		this.checkTimer = null;
	}

	public final Timer getCheckTimer() {
		return checkTimer;
	}

	public final boolean isActivated() {
		return activated;
	}

	public final String getBillingCode() {
		return billingCode;
	}

	public final int getCheckCount() {
		return checkCount;
	}

	public final void resetOrderFetched() {
		this.orderFetched = false;
	}

	public final List getActivities() {
		return activities;
	}

	public final BillingConfig getBillingConfig() {
		return billingConfig;
	}

}
