/*
 * Stand-in for the maker's library class cn.telvebex.sdk.network.HttpRequestThread (not in the
 * project): one HTTP request on its own thread through HttpURLConnection; a listener, if set, hears
 * the reply on the main thread.
 */
package cn.telvebex.sdk.network;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

public class HttpRequestThread extends Thread {

	public interface Listener {
		void onSuccess(String body);

		void onFailure(String error);
	}

	private final String url;
	private String method = "GET";
	private byte[] body;
	private final Map<String, String> headers = new LinkedHashMap<String, String>();
	private Listener listener;

	public HttpRequestThread(String url) {
		super("HttpRequest");
		this.url = url;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public void setBody(byte[] body) {
		this.body = body;
	}

	public void addHeader(String name, String value) {
		headers.put(name, value);
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	@Override
	public void run() {
		String reply = null, error = null;
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			conn.setRequestMethod(method);
			for (Map.Entry<String, String> header : headers.entrySet())
				conn.setRequestProperty(header.getKey(), header.getValue());
			if (body != null) {
				conn.setDoOutput(true);
				OutputStream out = conn.getOutputStream();
				out.write(body);
				out.close();
			}
			int code = conn.getResponseCode();
			if (code == HttpURLConnection.HTTP_OK) {
				InputStream in = conn.getInputStream();
				ByteArrayOutputStream content = new ByteArrayOutputStream();
				byte[] chunk = new byte[1024];
				for (int n; (n = in.read(chunk)) > 0;)
					content.write(chunk, 0, n);
				in.close();
				reply = content.toString("UTF-8");
			} else {
				error = "HTTP " + code;
			}
		} catch (IOException e) {
			error = e.toString();
		} finally {
			if (conn != null)
				conn.disconnect();
		}
		final Listener target = listener;
		if (target == null)
			return;
		final String result = reply, failure = error;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (failure == null)
					target.onSuccess(result);
				else
					target.onFailure(failure);
			}
		});
	}
}
