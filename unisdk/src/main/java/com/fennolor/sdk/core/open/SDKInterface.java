package com.fennolor.sdk.core.open;

import java.util.HashMap;

/**
 * The game's view of a channel SDK: the callbacks it hands in and the kinds of user info it submits.
 */
public interface SDKInterface {

	/** Hears each result of init, login, logout, pay and submitUserInfo: the result's name and its text. */
	interface CompleteCallBack {
		void onComplete(String result, String msg);
	}

	interface CustomActionCallBack {
		void onAction(String action, HashMap<String, String> params);
	}

	enum UserInfoType {
		LOGIN, ROLE_LEVEL_CHANGE
	}
}
