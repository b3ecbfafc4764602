/*
 * Holds a submitted role's id and level as strings; submitUserInfo keeps the latest one.
 */
package com.fennolor.sdk.core.open;

public class UserInfo {
	private final String roleId;
	private final String lv;

	public UserInfo(String roleId, String lv) {
		this.roleId = roleId;
		this.lv = lv;
	}

	public String getRoleId() {
		return roleId;
	}

	public String getLv() {
		return lv;
	}
}
