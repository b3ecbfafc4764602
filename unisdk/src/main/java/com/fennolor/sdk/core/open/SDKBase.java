/*
 * Each channel fills in this template. init, login, logout and pay each call the matching abstract
 * Impl method. The implementation reports outcomes through the protected result methods, and these
 * all pass through notifyGame to the callback that init stored. Config sections are fetched
 * through the subclass's ConfigReader on first use and then cached by section name.
 */
package com.fennolor.sdk.core.open;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;

import com.fennolor.sdk.core.config.ConfigReader;
import com.fennolor.sdk.core.param.OrderParams;
import com.fennolor.sdk.core.param.Param;
import com.fennolor.sdk.core.util.LogUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of a channel SDK. The game calls the entry points; each runs the channel's implementation,
 * which reports back through the methods that tell the game's callback.
 */
public abstract class SDKBase implements SDKInterface {

	private static final String TAG = SDKBase.class.getSimpleName();
	private Activity activity;
	/**
	 * Only init sets this, so results reported before init are only logged.
	 */
	private CompleteCallBack callBack;
	/**
	 * This becomes true only when the implementation calls initSucceed, not when init returns.
	 */
	private boolean inited = false;
	private final Account account = new Account();
	/**
	 * Cache keyed by section name. Whatever the reader returns is stored, even null, so the reader
	 * is asked at most once per section.
	 */
	private final Map<String, Map<String, Param>> configs = new HashMap<String, Map<String, Param>>();
	private UserInfo userInfo;

	public static class Account {
		private String token = "";
		private String userId = "";

		public String getToken() {
			return token;
		}

		public void setToken(String token) {
			this.token = token;
		}

		public String getUserId() {
			return userId;
		}

		public void setUserId(String userId) {
			this.userId = userId;
		}
	}

	public abstract int getChannelId();

	public abstract String getChannelName();

	protected abstract String getVersion();

	protected abstract ConfigReader getConfigReader();

	protected abstract void initImpl();

	protected abstract void doLoginImpl();

	protected abstract void doLogoutImpl();

	protected abstract void doPayImpl(OrderParams orderParams);

	public abstract String getPayInfo(String payInfo);

	/**
	 * The activity and callback are stored before initImpl runs, so an implementation that calls
	 * getActivity or initSucceed right away already sees them.
	 */
	public void init(Activity activity, CompleteCallBack callBack) {
		this.activity = activity;
		this.callBack = callBack;
		LogUtil.i(TAG, getChannelName() + " " + getVersion() + " init");
		initImpl();
	}

	public void login() {
		doLoginImpl();
	}

	public void logout() {
		doLogoutImpl();
	}

	public void pay(OrderParams orderParams) {
		doPayImpl(orderParams);
	}

	/**
	 * Keeps the latest info. It answers the callback passed here, not the one from init, for
	 * example with ("submitUserInfo", "LOGIN"). type is read only when that callback is non-null.
	 */
	public void submitUserInfo(UserInfoType type, UserInfo userinfo, CompleteCallBack callBack) {
		this.userInfo = userinfo;
		if (callBack != null) {
			callBack.onComplete("submitUserInfo", type.name());
		}
	}

	/**
	 * The default handling logs the action, hands the request back as "onUnhandledAction" and
	 * returns an empty string.
	 */
	public String customAction(String action, HashMap<String, String> request, CustomActionCallBack cb) {
		LogUtil.i(TAG, "customAction not handled: " + action);
		if (cb != null) {
			cb.onAction("onUnhandledAction", request);
		}
		return "";
	}

	public boolean onKeyDown(int keyCode, KeyEvent event, CompleteCallBack callBack) {
		return false;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data, CompleteCallBack callBack) {
	}

	public Map<String, Param> getInitConfig() {
		return getConfig("init");
	}

	public Map<String, Param> getLoginConfig() {
		return getConfig("login");
	}

	public Map<String, Param> getPayConfig() {
		return getConfig("pay");
	}

	private Map<String, Param> getConfig(String section) {
		if (!configs.containsKey(section)) {
			configs.put(section, getConfigReader().getConfig(section));
		}
		return configs.get(section);
	}

	public Activity getActivity() {
		return activity;
	}

	public boolean isInit() {
		return inited;
	}

	public Account getAccount() {
		return account;
	}

	protected void initSucceed(String msg) {
		inited = true;
		notifyGame("initSucceed", msg);
	}

	protected void loginSucceed(String openId) {
		notifyGame("loginSucceed", openId);
	}

	protected void loginFailed(String msg) {
		notifyGame("loginFailed", msg);
	}

	/**
	 * The account is cleared to empty strings before the game is told, so the callback already
	 * sees it logged out.
	 */
	protected void logoutSucceed() {
		account.setToken("");
		account.setUserId("");
		notifyGame("logoutSucceed", "");
	}

	protected void paySucceed(String msg) {
		notifyGame("paySucceed", msg);
	}

	protected void payFailed(String msg) {
		notifyGame("payFailed", msg);
	}

	protected void payCancelled(String msg) {
		notifyGame("payCancelled", msg);
	}

	/**
	 * Every result is logged first, then passed on only if init supplied a callback.
	 */
	private void notifyGame(String result, String msg) {
		LogUtil.i(TAG, result + ": " + msg);
		if (callBack != null) {
			callBack.onComplete(result, msg);
		}
	}
}
