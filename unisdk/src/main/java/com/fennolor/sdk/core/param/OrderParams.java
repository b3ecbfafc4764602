/*
 * Immutable order that pay hands unchanged to the channel's doPayImpl. Each field is set once in
 * the constructor and only read through getters.
 */
package com.fennolor.sdk.core.param;

public class OrderParams {
	private final String productId;
	private final String orderNum;
	private final int price;
	private final int serverId;
	private final String roleId;
	private final String ext;

	/**
	 * No argument is checked: null strings and any int values are stored as given.
	 */
	public OrderParams(String productId, String orderNum, int price, int serverId, String roleId, String ext) {
		this.productId = productId;
		this.orderNum = orderNum;
		this.price = price;
		this.serverId = serverId;
		this.roleId = roleId;
		this.ext = ext;
	}

	public String getProductId() {
		return productId;
	}

	public String getOrderNum() {
		return orderNum;
	}

	public int getPrice() {
		return price;
	}

	public int getServerId() {
		return serverId;
	}

	public String getRoleId() {
		return roleId;
	}

	public String getExt() {
		return ext;
	}
}
