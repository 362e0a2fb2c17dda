/*
 * Mutable holder for one gift's id, price, price id, title, type and three pictures, filled
 * through setters. type and the middle and large pictures have no getters here.
 */
package com.alletix.icouse.bean;

/**
 * 礼物：price为"0"或"0.00"时免费
 */
public class GiftBean {
	private String id;
	/**
	 * Kept as text, so "0" and "0.00" are different strings, and a check for a free gift has to
	 * test both.
	 */
	private String price;
	private String priceId;
	private String title;
	private String type;
	private String smallPicture;
	private String middlePicture;
	private String largePicture;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public String getPriceId() {
		return priceId;
	}

	public void setPriceId(String priceId) {
		this.priceId = priceId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getSmallPicture() {
		return smallPicture;
	}

	public void setSmallPicture(String smallPicture) {
		this.smallPicture = smallPicture;
	}

	public void setMiddlePicture(String middlePicture) {
		this.middlePicture = middlePicture;
	}

	public void setLargePicture(String largePicture) {
		this.largePicture = largePicture;
	}
}
