/*
 * Shows one danmu line as a name label and a message label inflated from one layout. Both
 * constructors inflate before anything else, since setText and the color setters write to the two
 * views found there.
 */
package com.alletix.icouse.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alletix.icouse.R;

public class DanmuTextView extends LinearLayout {
	private TextView msg_name;
	private TextView msg_content;

	public DanmuTextView(Context context, String name, String content) {
		super(context);
		initView(context);
		setText(name, content);
	}

	public DanmuTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	private void initView(Context context) {
		inflate(context, R.layout.dan_mu_textview_item_layout, this);
		msg_name = (TextView) findViewById(R.id.msg_name);
		msg_content = (TextView) findViewById(R.id.msg_content);
	}

	public void setText(String name, String content) {
		// A colon is appended, so name "a" with content "hi" shows "a:" beside "hi".
		msg_name.setText(name + ":");
		msg_content.setText(content);
	}

	public void setMsg_nameColor(int nameColor) {
		msg_name.setTextColor(nameColor);
	}

	public void setMsg_ContentColor(int msgColor) {
		msg_content.setTextColor(msgColor);
	}
}
