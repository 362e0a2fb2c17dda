/*
 * Shows a screen that plays one fixed RTMP live stream in a VideoView. It supplies BaseActivity
 * with its layout and with itself through the overridden hooks, and leaves chanageBar empty.
 */
package com.alletix.icouse.ui.activity;

import android.app.Activity;
import android.os.Bundle;

import com.alletix.icouse.R;
import com.alletix.icouse.utils.LogUtils;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.widget.VideoView;

public class TestPlayActivity extends BaseActivity {

	
	private VideoView videoView;

	@Override
	public int getLayoutRes() {
		return R.layout.activity_test_play;
	}

	@Override
	public Activity getActivity() {
		return TestPlayActivity.this;
	}

	@Override
	public void initView(Bundle savedInstanceState) {
		videoView = (VideoView) findViewById(R.id.videoView);
		videoView.setVideoPath("rtmp://203.0.113.10/live/2-912/11WDNYO8");
		videoView.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
			
			@Override
			public void onPrepared(IMediaPlayer mp) {
				LogUtils.e("print", "onPrepared...");
				mp.start();
			}
		});
		// start is called right after the path is set, and onPrepared calls start again once the
		// stream is ready.
		videoView.start();
		
		
	}

	@Override
	public void chanageBar() {
		
	}

}
