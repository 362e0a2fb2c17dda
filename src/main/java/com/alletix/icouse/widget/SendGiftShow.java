/*
 * Shows who sent which gift and how many, then calls the end listener three seconds after each
 * setData call. The activity is used only for its main looper, so the callback runs on the UI
 * thread.
 */
package com.alletix.icouse.widget;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alletix.icouse.R;
import com.alletix.icouse.utils.ImageUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 礼物赠送展示：谁送了什么礼物、多少个；展示几秒后自行结束并回调
 */
public class SendGiftShow extends LinearLayout {
	/** 展示时长 */
	private static final long SHOW_TIME = 3000;
	private IOnGiftShowEnd listener;

	public SendGiftShow(Context context) {
		super(context);
		inflate(context, R.layout.send_gift_show_layout, this);
	}

	public void setData(Activity activity, String headImageUrl, String giftName, String giftImageUrl, String giftNum, String userName) {
		ImageLoader.getInstance().displayImage(headImageUrl, (ImageView) findViewById(R.id.send_gift_head), ImageUtil.getDefaultOptions());
		ImageLoader.getInstance().displayImage(giftImageUrl, (ImageView) findViewById(R.id.send_gift_iv), ImageUtil.getDefaultOptions());
		((TextView) findViewById(R.id.send_gift_user)).setText(userName);
		((TextView) findViewById(R.id.send_gift_name)).setText("送出 " + giftName);
		((TextView) findViewById(R.id.send_gift_num)).setText("x" + giftNum);
		// Each call schedules its own callback and nothing cancels it, so calling setData twice
		// fires the end listener twice.
		new Handler(activity.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				// Read when the delay ends, so a listener set after setData still fires; with none
				// set, nothing happens.
				if (listener != null) {
					listener.onGiftShowEnd();
				}
			}
		}, SHOW_TIME);
	}

	public void setOnGiftShowEndListener(IOnGiftShowEnd listener) {
		this.listener = listener;
	}

	public interface IOnGiftShowEnd {
		void onGiftShowEnd();
	}
}
