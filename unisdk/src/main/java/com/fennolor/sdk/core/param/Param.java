package com.fennolor.sdk.core.param;

/** One value of a channel config section. */
public class Param {
	private final String value;

	public Param(String value) {
		this.value = value;
	}

	public String getStringValue() {
		return value;
	}
}
