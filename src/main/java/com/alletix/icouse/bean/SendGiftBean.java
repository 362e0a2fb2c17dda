/*
 * Immutable record of one gift send waiting to be shown. Its five strings, the count included, are
 * fixed in the constructor and read through getters only, so the reader must parse the count
 * itself.
 */
package com.alletix.icouse.bean;

/**
 * 等待展示的礼物赠送消息
 */
public class SendGiftBean {
	private String headImageUrl;
	private String send_gift_name;
	private String gift_iv;
	private String gift_num;
	private String userName;

	public SendGiftBean(String headImageUrl, String send_gift_name, String gift_iv, String gift_num, String userName) {
		this.headImageUrl = headImageUrl;
		this.send_gift_name = send_gift_name;
		this.gift_iv = gift_iv;
		this.gift_num = gift_num;
		this.userName = userName;
	}

	public String getHeadImageUrl() {
		return headImageUrl;
	}

	public String getSend_gift_name() {
		return send_gift_name;
	}

	public String getGift_iv() {
		return gift_iv;
	}

	public String getGift_num() {
		return gift_num;
	}

	public String getUserName() {
		return userName;
	}
}
