/*
 * A receiver for message text; AppCredentials.onNetworkReady accepts one but does not call it.
 */
package cn.telvebex.gamebilling.callback;

/**
 * 接收给用户看的提示文字
 */
public interface MessageSink {

	void onMessage(String message);
}
