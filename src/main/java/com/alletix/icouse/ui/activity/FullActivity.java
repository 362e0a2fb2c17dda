/*
 * Plays a locally cached video full screen with its own controls. onCreate reads the file path,
 * the course and lesson ids and a definition level from the Intent, wires the controls, then
 * checks the cached file. An incomplete file is reported and its cache record deleted; otherwise
 * play asks the server for the watch quota and starts the player only when quota remains. A
 * one-second Timer, created in initEvents and cancelled by the back button or onDestroy, copies
 * position and duration into the labels and seek bar on the UI thread.
 */
package com.alletix.icouse.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alletix.db.CacheDbCenter;
import com.alletix.download.DownloadTestUtil;
import com.alletix.download.DalvoDexTask;
import com.alletix.icouse.R;
import com.alletix.icouse.utils.LogUtils;
import com.alletix.icouse.utils.Utils;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.widget.VideoView;

public class FullActivity extends Activity {

	

	private VideoView ijkVideoView;
	private String path;
	private ImageView pause;
	private ImageView play_button;
	private  TextView currTime;
	private  TextView endTime;
	private  SeekBar play_progress;
	private  ImageView quanping;
	private Timer timer;
	private Button back_btn;
	private  boolean isShow=false;
	private TextView play_definition;
	private  LinearLayout play_progress_layout;
	
	/**
	 * These repeat the path values in DalvodexApplication. Change both together.
	 */
	public static String BASE_FOLDER_PATH = "/Android/data/com.bwxt.needs/Need";

    public static String BASE_PATH = Environment.getExternalStorageDirectory() + BASE_FOLDER_PATH;

    public static String VIDEO_PATH = BASE_PATH + "/video";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_full);
		//全屏
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		Intent intent = getIntent();
		path= intent.getStringExtra("path");
		String courseId = intent.getStringExtra("courseId");
		String lessonId = intent.getStringExtra("lessonId");
		// Defaults to 3, the top label; values outside 1 to 3 leave the label with the text the
		// layout gives it.
		int definition = intent.getIntExtra("definition", 3);
		
		back_btn = (Button) findViewById(R.id.back_btn);
		ijkVideoView = (VideoView) findViewById(R.id.ijkVideoView);
		pause= (ImageView) findViewById(R.id.pause);
		play_button= (ImageView) findViewById(R.id.play_button);
		currTime= (TextView) findViewById(R.id.currTime);
		quanping= (ImageView) findViewById(R.id.quanping);
		play_progress= (SeekBar) findViewById(R.id.play_progress);
		endTime = (TextView) findViewById(R.id.end_time);
		play_definition = (TextView) findViewById(R.id.play_definition);
		play_progress_layout = (LinearLayout) findViewById(R.id.play_progress_layout);
		
		switch (definition) {
		case 1:
			play_definition.setText("流畅");
			break;
		case 2:
			play_definition.setText("高清");
			break;
		case 3:
			play_definition.setText("超清");
			break;
		}
		
		initEvents();
		
		//判断缓存是否是完整的，如果是完整则直接播放，否则，删除缓存
		if(path != null){
			File file = new File(path);
			// Only the file is passed here. A result of -1 is treated as an incomplete cache, and
			// any other result goes on to play.
			int completeTest = DownloadTestUtil.completeTest(file, null, null, null);
	        
	      //若缓存视频不全
	        if(completeTest == -1){
	        	
	        	Toast.makeText(this, "缓存文件缺失，请重新下载", Toast.LENGTH_SHORT).show();
	        	
	        	//删除缓存记录
	            CacheDbCenter.getInstance(this).deleteByM3U8Path(path);
	        }else{
	        	play(path,courseId,lessonId);
	        }
		}
		
        
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Leaving by the system back key or a rotation ends the clock as the back button does.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	private void initEvents() {
		back_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				ijkVideoView.pause();
				if (timer != null) {
					timer.cancel();
					timer = null;
				}
				// Nulling the view makes a timer tick already queued on the UI thread return at
				// the null check below, instead of touching the finished player.
				ijkVideoView = null;
				
				FullActivity.this.finish();
			}
		});
		
		pause.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// This icon and the large play button toggle the same way, so either one pauses or
				// resumes. Both update the icon and show the large button only while paused.
				if (ijkVideoView.isPlaying()) {
					ijkVideoView.pause();
					pause.setImageResource(R.drawable.play_red);
					play_button.setVisibility(View.VISIBLE);
				} else {
					ijkVideoView.start();
					play_button.setVisibility(View.GONE);
					pause.setImageResource(R.drawable.pause_red);
				}
			}
		});

		play_button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (ijkVideoView.isPlaying()) {
					ijkVideoView.pause();
					pause.setImageResource(R.drawable.play_red);
					play_button.setVisibility(View.VISIBLE);
				} else {
					ijkVideoView.start();
					play_button.setVisibility(View.GONE);
					pause.setImageResource(R.drawable.pause_red);
				}
			}
		});
		if (timer == null) {
			timer = new Timer();
		}
		// The Timer thread may not touch views, so each tick posts its work to the UI thread. The
		// first tick comes after one second and then repeats every second.
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						
						if(endTime==null||currTime==null||ijkVideoView==null){
							return;
						}
						int duration = ijkVideoView.getDuration();
						//当前时间
						int currPosition = ijkVideoView.getCurrentPosition();


						endTime.setText(Utils.time2String(duration));
						currTime.setText(Utils.time2String(currPosition));
						// Progress is a percentage: 30000 ms of 120000 gives 25. Before the
						// duration is known both values can be 0; 0.0/0.0 is NaN, which casts to
						// 0, so the bar stays at the start.
						play_progress.setProgress((int) ((double) currPosition / (double) duration * 100));
					}
				});
			}
		}, 1000, 1000);

		
		play_progress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
				
				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				
				// Only user drags seek; the timer's setProgress calls arrive with fromUser false
				// and so never call seekTo. Example: progress 40 on a 300000 ms video seeks to
				// 300000*40/100 = 120000 ms.
				if(fromUser){
					int duration = ijkVideoView.getDuration();
					ijkVideoView.seekTo(duration*progress/100);
					LogUtils.e("print", "duration="+duration+"  seekTo="+duration*progress/100);
				}
				
			}
		});
		
		ijkVideoView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Each finger lift flips the controls and the back button. isShow starts false, so
				// the first tap shows them. Returning false leaves the event to the view's own
				// handling.
				switch (event.getAction()) {
				case MotionEvent.ACTION_UP:
					if(isShow){
						play_progress_layout.setVisibility(View.GONE);
						back_btn.setVisibility(View.GONE);
						isShow = !isShow;
					}
					else{
						play_progress_layout.setVisibility(View.VISIBLE);
						back_btn.setVisibility(View.VISIBLE);
						isShow = !isShow;
					}
					
					break;

				default:
					break;
				}
				return false;
			}
		});
		
	}

	/**
     * 本地播放
     *
     * @param path
     */
    public void play(final String path, final String courseId, final String lessonId) {
        Log.e("print", "本地播放路径：" + path);
        
        Utils.watchCount(FullActivity.this, new DalvoDexTask.IRequestCallback() {
			
			@Override
			public void success(Object object) {
				LogUtils.e("print", "查询信息");
				try {
					JSONObject root = new JSONObject(object + "");
					// A no_quota error shows a message and returns before the video source is set.
					// Any other reply reduces the count and then loads the file, so the count is
					// spent before the player has prepared.
					if(root.has("error")&&"no_quota".equals(root.getString("error"))){
						Toast.makeText(FullActivity.this, "您的观看次数已用完,无法继续学习!", Toast.LENGTH_SHORT).show();
						return;
					}else{
						Utils.reduceCount(FullActivity.this, courseId, lessonId);
						ijkVideoView.setVideoURI(Uri.parse(path));
				        // The player starts only from onPrepared, once the source is ready. A
				        // reply that is not JSON is only logged, and nothing plays.
				        ijkVideoView.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
				            @Override
				            public void onPrepared(IMediaPlayer iMediaPlayer) {
				                iMediaPlayer.start();
				                
				                Toast.makeText(FullActivity.this, "需要联网验证一下，不会消耗太多流量哦！", Toast.LENGTH_SHORT).show();
				            }
				        });
					}
				} catch (JSONException e) {
					
					e.printStackTrace();
				}
			}
			
			@Override
			public void error(String msg) {
				
			}
		}, courseId, lessonId);
    }
}
