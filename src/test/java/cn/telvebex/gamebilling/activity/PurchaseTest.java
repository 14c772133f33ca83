/*
 * Drives the purchase screen end to end under Robolectric: each test opens it through
 * BillingManager.startBillingActivity, builds a BillingActivity from the Intent the game activity
 * started, then clicks its buttons by label and checks what the FlowListener wrote into heard.
 * Device conditions are switched between steps: SMS capability through the package manager
 * feature, the active network through a connectivity broadcast, and a local HttpServer that
 * replays queued replies and records every request. Work that finishes off the main looper is
 * awaited with waitFor, and stopServer stops the server and clears the proxy properties after each
 * test so the next one starts clean.
 */
package cn.telvebex.gamebilling.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.telvebex.gamebilling.flow.BillingManager;
import cn.telvebex.gamebilling.flow.FlowListener;
import cn.telvebex.gamebilling.model.BillingPackage;
import cn.telvebex.gamebilling.sms.SmsPaymentView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/**
 * The purchase screen opened as the game opens it (BillingManager.startBillingActivity). The device
 * here is online over a mobile network without SMS, so it shows the phone-number screen; tests
 * that need SMS or CMWAP set the device up so. Screens are drawn to target/billing/*.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PurchaseTest {

	/**
	 * Put on the shadow TelephonyManager in startSdk; headerOpensPagesAndReportsArePosted expects
	 * them back as the first two fields of the posted log lines.
	 */
	private static final String IMEI = "860000000000001", IMSI = "460000000000001";
	/**
	 * click compares each TextView's whole text to these, so the inner space has to match exactly.
	 */
	private static final String OK = "确 定", CANCEL = "取 消";

	private Application app;
	private Activity game;
	/**
	 * Each callback appends one word and a space, and the buffer lives for the whole test, so
	 * three cancels across three screens read "cancel cancel cancel "; comparing the full string
	 * checks both the order and the count of callbacks.
	 */
	private final StringBuilder heard = new StringBuilder();
	private final FlowListener listener = new FlowListener() {
		public void onSuccess() {
			heard.append("paid ");
		}

		public void onCancel() {
			heard.append("cancel ");
		}

		public void onRetry() {
			heard.append("retry ");
		}
	};

	// test code only: the operator's charge server at Charge.xml's 127.0.0.1:8765, answering from
	// the queue (none left: HTTP 500); it also serves as the device's HTTP proxy for other hosts
	private HttpServer server;
	/**
	 * One reply is polled per request on the server's handler thread; when the queue is empty the
	 * handler answers 500 with an empty body.
	 */
	private final LinkedList<String> answers = new LinkedList<String>();
	/**
	 * Each entry is the request URI, a space, then the body; writes are synchronized because they
	 * come from the server thread, and tests read the list after waitFor.
	 */
	private final List<String> requests = new ArrayList<String>();

	@Before
	public void startSdk() {
		app = RuntimeEnvironment.getApplication();
		// Granted before init runs, so the ids set on the next lines are the ones BillingManager
		// reads.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setDeviceId(IMEI);
		shadowOf(tm).setSubscriberId(IMSI);
		// startBillingActivity starts its screens from this activity, and open() reads them back
		// through its shadow.
		game = Robolectric.buildActivity(Activity.class).setup().get();
		BillingManager.init(game);
	}

	@After
	public void stopServer() {
		// Cleared so a later test's HTTP traffic does not go to a proxy at a port that is no
		// longer served.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		// Null when the test never called serve, or when it stopped and dropped the server itself,
		// as the CMWAP step does.
		if (server != null)
			server.stop(0);
	}

	@Test
	public void everyModeEndsUnpaidOnThisDevice() throws Exception {
		// mode 2: no SMS here; the phone-number screen; no contacts on the device
		BillingActivity phone = open("004");
		assertTrue(hasText(view(phone), "道具名称：打开等级上限") && hasText(view(phone), "提示一：客服电话：10000000000"));
		shot(phone, "mode2");
		click(view(phone), "通讯录");
		// The contacts provider is registered only later in this test, so this first lookup finds
		// nobody and shows a toast instead of a list.
		assertEquals("通讯录中没有联系人。", ShadowToast.getTextOfLatestToast());
		// nothing answers at 127.0.0.1:8765: no verify code, the screen stays
		view(phone).getPhoneInput().setText("13800000001");
		click(view(phone), OK);
		// Polled rather than asserted at once because the verify-code request completes off the
		// main looper.
		waitFor(() -> "获取验证码失败，请稍后重试。".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(phone.isFinishing());
		click(view(phone), CANCEL);
		assertEquals("cancel ", heard.toString());
		assertTrue(phone.isFinishing());

		// mode 2, the contacts button lists the device's contacts and fills the number picked
		ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new Contacts());
		BillingActivity picker = open("004");
		click(view(picker), "通讯录");
		AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
		// Items read name, hyphen, number, in the provider's row order.
		assertEquals("Ann-13800000001", shadowOf(list).getItems()[0].toString());
		shot(list.getWindow().getDecorView(), "contacts");
		// Index 1 is Bob's row, so his number, not Ann's, lands in the phone input.
		shadowOf(list).clickOnItem(1);
		assertEquals("13800000002", view(picker).getPhoneInput().getText().toString());
		// The back key ends the screen as a cancel, the second one heard in this test.
		picker.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("cancel cancel ", heard.toString());

		// mode -3: a server gives a verify code, then refuses the payment
		serve("<Result code=\"0\"/>", "<Result code=\"1\" desc=\"wrong code\"/>");
		BillingActivity code = open("004");
		view(code).getPhoneInput().setText("13800000001");
		click(view(code), OK);
		// The verify-code input appears only after the first queued reply, code 0, has been
		// handled.
		waitFor(() -> view(code).getVerifyCodeInput() != null);
		shot(code, "mode-3");
		view(code).getVerifyCodeInput().setText("123456");
		click(view(code), OK);
		// The second reply, code 1, refuses the payment and the screen ends as a cancel.
		waitFor(code::isFinishing);
		assertEquals("cancel cancel cancel ", heard.toString());
		// Index 1 is the second request to reach the server, the payment itself, whose query ends
		// with the charge code, phone number and verify code.
		assertTrue(requests.get(1).endsWith("chargeCode=21022224400004&phone=13800000001&verifyCode=123456"));

		// mode 0: the device can send SMS; it reports the SMS not sent
		smsDevice();
		BillingActivity sms = open("004");
		assertTrue(hasText(view(sms), "点击“确定”将发送一条短信完成购买。"));
		shot(sms, "mode0");
		click(view(sms), OK);
		// The shadow keeps the parameters of the last text sent, which the next two checks read.
		SmsManager manager = SmsManager.getDefault();
		assertEquals("10650000", shadowOf(manager).getLastSentTextMessageParams().getDestinationAddress());
		assertEquals("21022224400004", shadowOf(manager).getLastSentTextMessageParams().getText());
		network(null);
		// The failure code is delivered through the message's sent intent, which ends the screen
		// as a cancel.
		smsResult(SmsManager.RESULT_ERROR_NO_SERVICE);
		assertEquals("cancel cancel cancel cancel ", heard.toString());
		assertTrue(sms.isFinishing());

		// mode 1: CMWAP, no SMS; three charge requests to a server that is not there
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY_MESSAGING, false);
		// With nothing listening at the charge address, each network charge attempt in this step
		// fails.
		server.stop(0);
		// Nulled so stopServer does not stop it a second time.
		server = null;
		// A connected CMWAP access point with SMS switched off selects the network purchase
		// screen.
		network("cmwap");
		BillingActivity cmwap = open("004");
		assertTrue(hasText(view(cmwap), "点击“确定”将通过网络完成购买。"));
		shot(cmwap, "mode1");
		// the network drops: the screen asks to check it and stays
		network(null);
		// With no active network the click is refused before any request is made, and the screen
		// stays open.
		click(view(cmwap), OK);
		assertEquals("网络未连接，请检查网络设置后重试。", ShadowToast.getTextOfLatestToast());
		assertFalse(cmwap.isFinishing());
		network("cmwap");
		click(view(cmwap), OK);
		waitFor(cmwap::isFinishing);
		assertEquals("cancel cancel cancel cancel cancel ", heard.toString());
		// After five failed or cancelled screens the item is still not bought.
		assertFalse(BillingManager.isPackageActive("004"));
	}

	@Test
	public void paidOnlyWhenTestCodeReportsIt() throws Exception {
		// the server accepts: phone number, verify code, paid; the item now reads as bought
		serve("<Result code=\"0\"/>", "<Result code=\"0\"/>");
		// Two code-0 replies: the first yields the verify-code input, the second accepts the
		// payment.
		BillingActivity screen = open("004");
		view(screen).getPhoneInput().setText("13800000001");
		click(view(screen), OK);
		waitFor(() -> view(screen).getVerifyCodeInput() != null);
		view(screen).getVerifyCodeInput().setText("123456");
		click(view(screen), OK);
		waitFor(screen::isFinishing);
		assertEquals("paid ", heard.toString());
		assertTrue(BillingManager.isPackageActive("004"));

		// the device reports the purchase SMS sent
		smsDevice();
		// Opened for item 005 because 004 now reads as bought, and
		// gateRefusesBoughtItemsAndThePackagesOwnCode shows that a bought item opens no screen.
		BillingActivity sms = open("005");
		click(view(sms), OK);
		// Activity.RESULT_OK as the sent result reports the purchase SMS as delivered, giving the
		// second paid callback.
		smsResult(Activity.RESULT_OK);
		assertEquals("paid paid ", heard.toString());
		assertTrue(BillingManager.isPackageActive("005") && sms.isFinishing());
	}

	@Test
	public void headerOpensPagesAndReportsArePosted() throws Exception {
		// the device's HTTP proxy is the test server, so the log host's requests arrive there
		serve();
		// HttpURLConnection honours these system properties, so requests to other hosts reach the
		// test server with an absolute URI, which serve treats as a zipped log upload.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "8765");
		// The start report posted after init is the first request to arrive.
		waitFor(() -> requests.size() == 1);
		String[] start = log(0).split(",");
		assertEquals(15, start.length);
		// Checks fields 0, 1, 9, 10 and 11 of the fifteen only.
		assertEquals(IMEI + " " + IMSI + " 210222244000 888 21022224400", start[0] + " " + start[1] + " " + start[9] + " " + start[10] + " " + start[11]);

		BillingActivity screen = open("004");
		// Opening the screen posts a second report.
		waitFor(() -> requests.size() == 2);
		assertEquals("CMNET," + IMEI + "," + IMSI + ",21022224400,210222244001,888,21022224400004", log(1));

		List<View> images = new ArrayList<View>();
		collect(view(screen), ImageView.class, images);
		// collect walks depth-first from the root, so index 0 is the first ImageView in tree
		// order.
		images.get(0).performClick();
		Intent page = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		// The intent names the browser package explicitly instead of leaving the choice to the
		// system.
		assertEquals("com.android.browser", page.getComponent().getPackageName());
		assertEquals("http://games.example/gamecms/go/sdyxdt", page.getDataString());
		images.get(1).performClick();
		assertEquals("http://games.example/a/?utm=pl3", shadowOf(screen).getNextStartedActivity().getDataString());
	}

	@Test
	public void gateRefusesBoughtItemsAndThePackagesOwnCode() throws Exception {
		// Marks item 004 as bought before any screen is opened.
		BillingManager.setActivated("004");
		// Null because no activity was started; the toast explains why.
		assertNull(open("004"));
		assertEquals("您已购买过该道具，无需重复购买。", ShadowToast.getTextOfLatestToast());
		// Passing repeated as true opens the screen even for a bought item.
		assertTrue(open(true, "004") != null);
		// An empty index opens nothing.
		assertNull(open(""));

		// a packaged game: its own billing code is ordered through the package, not bought here
		Field pack = BillingManager.class.getDeclaredField("billingPackage");
		pack.setAccessible(true);
		pack.set(BillingManager.getInstance(), new BillingPackage("600000000001", "Pack"));
		// The package's own billing code is refused, while an ordinary item still opens.
		assertNull(open("000"));
		assertTrue(open("005") != null);
	}

	@Test
	public void secondRequestWithin30sIsThrottled() throws Exception {
		smsDevice();
		BillingActivity first = open("004");
		click(view(first), OK);
		// Cleared so that the null check below proves the second click sent nothing.
		shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
		BillingActivity second = open("004");
		click(view(second), OK);
		// The second screen is opened right after the first sent its SMS, well inside the throttle
		// window.
		assertEquals("请求过于频繁，请30秒后再试。", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
		assertFalse(second.isFinishing());
	}

	@Test
	public void emptyPhoneOrCodeShowsItsHint() throws Exception {
		serve("<Result code=\"0\"/>");
		BillingActivity screen = open("004");
		// An empty phone number is refused locally with its hint; no request is made.
		click(view(screen), OK);
		assertEquals("输入您的手机号码", ShadowToast.getTextOfLatestToast());
		view(screen).getPhoneInput().setText("13800000001");
		click(view(screen), OK);
		waitFor(() -> view(screen).getVerifyCodeInput() != null);
		click(view(screen), OK);
		assertEquals("请输入短信中收到的验证码。", ShadowToast.getTextOfLatestToast());
		// Only the verify-code request reached the server; neither empty click sent one.
		assertEquals(1, requests.size());
		// No callback fired, since the screen is still open.
		assertEquals("", heard.toString());
	}

	/**
	 * Opens a first-time purchase of the given item.
	 */
	private BillingActivity open(String index) {
		return open(false, index);
	}

	/**
	 * Returns null when startBillingActivity started nothing. getNextStartedActivity consumes the
	 * intent, so each call sees only the screen it opened, and setup runs the activity through
	 * create, start and resume.
	 */
	private BillingActivity open(boolean repeated, String index) {
		BillingManager.startBillingActivity(repeated, index, listener);
		Intent intent = shadowOf(game).getNextStartedActivity();
		return intent == null ? null : Robolectric.buildActivity(BillingActivity.class, intent).setup().get();
	}

	private static SmsPaymentView view(BillingActivity screen) {
		// Every mode's content view, including the phone-number screen, is cast to SmsPaymentView.
		return (SmsPaymentView) shadowOf(screen).getContentView();
	}

	/**
	 * Replies are queued before the server starts. The fixed port 8765 allows only one server at a
	 * time, and with no replies every request is answered 500.
	 */
	private void serve(String... replies) throws Exception {
		for (String reply : replies)
			answers.add(reply);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
		server.createContext("/", exchange -> {
			byte[] body = exchange.getRequestBody().readAllBytes();
			synchronized (requests) {
				// A proxied request carries an absolute URI with a host, and its body is a zip; a
				// direct charge request has no host and a plain text body.
				requests.add(exchange.getRequestURI() + " " + (exchange.getRequestURI().getHost() == null
						? new String(body, StandardCharsets.UTF_8) : unzip(body)));
			}
			String reply = answers.poll();
			byte[] out = (reply == null ? "" : reply).getBytes(StandardCharsets.UTF_8);
			// Status 500 with an empty body once the queue is exhausted, otherwise 200 with the
			// reply.
			exchange.sendResponseHeaders(reply == null ? 500 : 200, out.length);
			exchange.getResponseBody().write(out);
			exchange.close();
		});
		server.start();
	}

	// the text of the n-th posted log line
	private String log(int n) {
		String request = requests.get(n);
		// The request itself is the failure message, so a wrong URL shows exactly what arrived.
		assertTrue(request, request.startsWith("http://log.example/charging/log/accessGameLog?random="));
		// The URI contains no space, so the first space separates it from the body.
		return request.substring(request.indexOf(' ') + 1);
	}

	private static String unzip(byte[] packed) {
		try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(packed))) {
			// Only the first zip entry is read, and it must be named GameLog.
			assertEquals("GameLog", zip.getNextEntry().getName());
			return new String(zip.readAllBytes(), StandardCharsets.UTF_8);
		} catch (java.io.IOException e) {
			// Rethrown unchecked so that callers need no throws clause.
			throw new IllegalStateException(e);
		}
	}

	private void smsDevice() {
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY_MESSAGING, true);
	}

	// the device reports the last SMS's sent result, as the radio would
	private void smsResult(int code) throws Exception {
		// Sends the last message's sent intent with the given result code, and idling lets the
		// receiver act on it.
		shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getSentIntent().send(app, code, null);
		shadowOf(Looper.getMainLooper()).idle();
	}

	// a connected mobile network with the access point named (null: no network), as the device
	// announces it
	@SuppressWarnings("deprecation")
	private void network(String apn) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = null;
		if (apn != null) {
			// A connected mobile network, subtype 0, marked available.
			info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true,
					NetworkInfo.State.CONNECTED);
			// The access point name is carried as the network's extra info.
			shadowOf(info).setExtraInfo(apn);
		}
		shadowOf(cm).setActiveNetworkInfo(info);
		// The broadcast and the looper idle let registered receivers see the change before the
		// test continues.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Clicks the first TextView, depth-first, whose whole text equals text, then idles the looper
	 * so posted work runs.
	 */
	private static void click(View root, String text) {
		List<View> found = new ArrayList<View>();
		collect(root, TextView.class, found);
		for (View v : found) {
			if (text.equals(((TextView) v).getText().toString())) {
				// performClick would run the listener even on a disabled view, so this check
				// rejects clicks a user could not make.
				assertTrue(text + " is enabled", v.isEnabled());
				v.performClick();
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		// No matching view is a test failure.
		throw new AssertionError("no " + text);
	}

	private static boolean hasText(View root, String text) {
		List<View> found = new ArrayList<View>();
		collect(root, TextView.class, found);
		for (View v : found)
			if (text.equals(((TextView) v).getText().toString()))
				return true;
		return false;
	}

	/**
	 * Pre-order walk that includes the root itself; Buttons are TextViews, so they are found too.
	 */
	private static void collect(View view, Class<?> type, List<View> found) {
		if (type.isInstance(view))
			found.add(view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), type, found);
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Up to 500 polls of 10 ms, about five seconds. A real sleep lets the server and
		// background threads progress, and the idle runs whatever they post to the main looper.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Fails if the condition never held within the limit.
		assertTrue(condition.getAsBoolean());
	}

	private static void shot(Activity screen, String name) throws Exception {
		shot(screen.getWindow().getDecorView(), name);
	}

	private static void shot(View root, String name) throws Exception {
		// Idled first so pending layout is done; a view that was never laid out has zero size, and
		// createBitmap rejects that.
		shadowOf(Looper.getMainLooper()).idle();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// A path relative to the working directory.
		new File("target/billing").mkdirs();
		try (FileOutputStream out = new FileOutputStream("target/billing/" + name + ".png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	// the device's contacts: two people
	private static final class Contacts extends ContentProvider {
		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
			// Two values per row, so the caller must ask for exactly two columns, name first; the
			// uri, selection and order are ignored.
			MatrixCursor cursor = new MatrixCursor(columns);
			cursor.addRow(new Object[] { "Ann", "13800000001" });
			cursor.addRow(new Object[] { "Bob", "13800000002" });
			return cursor;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String where, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String where, String[] args) {
			return 0;
		}
	}
}
