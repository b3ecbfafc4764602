/*
 * Looks the action name up as a key in the init, then login, then pay config and returns the first
 * match's string value. The earlier section wins on duplicate keys. Null configs are skipped, and
 * null means no section has the key.
 */
package com.fennolor.unisdk;

import com.fennolor.sdk.core.open.SDKBase;
import com.fennolor.sdk.core.open.SDKInterface;
import com.fennolor.sdk.core.param.Param;

import java.util.HashMap;
import java.util.Map;

/** Answers the custom actions that FennolorAboardSDK leaves: an action that names a config key. */
public class UnisdkInterfacePlugin {

	public static String onCustomAction(SDKBase sdk, Map<String, Param> initConfig, Map<String, Param> loginConfig,
			Map<String, Param> payConfig, String action, HashMap<String, String> request,
			SDKInterface.CustomActionCallBack cb) {
		for (Map<String, Param> config : new Map[] { initConfig, loginConfig, payConfig }) {
			if (config != null && config.containsKey(action)) {
				return config.get(action).getStringValue();
			}
		}
		return null;
	}
}
