/*
 * Shows one gift's small picture, title and price, and on a tap passes that gift to the listener
 * set through setOnGiftItemClickListener; taps before any listener is set do nothing.
 */
package com.alletix.icouse.widget;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alletix.icouse.R;
import com.alletix.icouse.bean.GiftBean;
import com.alletix.icouse.utils.ImageUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 礼物列表中的一项：图片、名称和价格，点击时回调该礼物
 */
public class GiftButton extends LinearLayout {
	private IOnGiftItemClick listener;

	public GiftButton(Context context, final GiftBean gift) {
		super(context);
		inflate(context, R.layout.gift_button_layout, this);
		ImageLoader.getInstance().displayImage(gift.getSmallPicture(), (ImageView) findViewById(R.id.gift_button_iv), ImageUtil.getDefaultOptions());
		((TextView) findViewById(R.id.gift_button_title)).setText(gift.getTitle());
		// The price must parse as a number or the constructor throws; any zero form such as 0.00
		// shows the free label, while 12.5 shows as 12.5元.
		TextView price = (TextView) findViewById(R.id.gift_button_price);
		// 价格为0时免费
		if (Double.parseDouble(gift.getPrice()) == 0) {
			price.setText("免费");
			price.setTextColor(getResources().getColor(R.color.gift_price_free));
		} else {
			price.setText(gift.getPrice() + "元");
			price.setTextColor(getResources().getColor(R.color.gift_price_charge));
		}
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener is read at tap time, so it may be set after construction.
				if (listener != null) {
					listener.onGiftItemClick(gift);
				}
			}
		});
	}

	public void setOnGiftItemClickListener(IOnGiftItemClick listener) {
		this.listener = listener;
	}

	public interface IOnGiftItemClick {
		void onGiftItemClick(GiftBean giftBean);
	}
}
