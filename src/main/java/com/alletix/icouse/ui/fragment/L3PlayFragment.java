/*
 * Hosts one video player that plays recorded lessons or live streams, and for live lessons of type
 * "3" lets the viewer raise a hand and join a room with camera, microphone and shared-screen
 * views. show() loads a lesson: it fetches stream URLs or lesson details and prefers a complete
 * local download. playButtonPressed then checks the watch quota and sets the path, after which the
 * player's prepared, seek, completion and error callbacks drive the UI. Touches on the video and
 * overlay views become volume, brightness, seek or control-toggle gestures, and in interactive
 * mode they drag the small view or swap it with the large one. Progress goes out through EventBus,
 * and chat, gift payments and speak, camera and mic state go out through IOnSendMsgToH5Listener,
 * while getOrder and the room callbacks bring permissions back. One shared Timer runs every
 * delayed UI step; hide() cancels it and sets it to null, so each scheduler creates a new one when
 * it finds null.
 */
package com.alletix.icouse.ui.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.tee3.avd.VideoDevice;

import com.alletix.db.CacheDbCenter;
import com.alletix.db.DbString;
import com.alletix.db.DownloadCache;
import com.alletix.download.DownloadTestUtil;
import com.alletix.download.DalvoDexTask;
import com.alletix.download.NetWorkState;
import com.alletix.download.bean.CacheDbBean;
import com.alletix.download.bean.ToastEvent;
import com.alletix.download.bean.UpdateProgressToH5Event;
import com.alletix.icouse.IcString;
import com.alletix.icouse.R;
import com.alletix.icouse.bean.GiftBean;
import com.alletix.icouse.bean.SendGiftBean;
import com.alletix.icouse.bean.UpdatePlayProgressEvent;
import com.alletix.icouse.ui.activity.WebMainActivity;
import com.alletix.icouse.ui.interactive.MeetingEvents.DeviceComparator;
import com.alletix.icouse.ui.interactive.MeetingEvents.RoleLevelPrivilege;
import com.alletix.icouse.ui.interactive.MeetingManager;
import com.alletix.icouse.ui.interactive.STRoomService;
import com.alletix.icouse.ui.interactive.fragment.LiveVideoShowFragment;
import com.alletix.icouse.ui.interactive.fragment.ShareSreenShowFragment;
import com.alletix.icouse.utils.BrightnessTools;
import com.alletix.icouse.utils.ImageUtil;
import com.alletix.icouse.utils.LogReportUtil;
import com.alletix.icouse.utils.LogUtils;
import com.alletix.icouse.utils.NetState;
import com.alletix.icouse.utils.ToastUtil;
import com.alletix.icouse.utils.Utils;
import com.alletix.icouse.widget.DanmuTextView;
import com.alletix.icouse.widget.GiftButton;
import com.alletix.icouse.widget.SendGiftShow;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.widget.VideoView;

/**
 * The host activity must be WebMainActivity, since several handlers cast getActivity() to it.
 * setOnSendMsgH5 must be called before any gift payment, because the pay button calls
 * sendMsgListener without a null check.
 */
public class L3PlayFragment extends Fragment {

    private float density;

    /**
     * Start point of the current swipe in view coordinates; the video view's gesture steps move it
     * forward so the next step measures from there.
     */
    private float downX;

    private float downY;

    private static final String VIDEO_PATH = "videoPath";

    private View bg_view;

    private VideoView mVideoView;

    /**
     * True while the player is embedded in the page and false after landPlay; play_out,
     * addDanMuMsg and the join-result handling all read it.
     */
    private boolean isSmall = true;

    private ProgressBar progressBar;

    private TextView play_button, play_out, play_next;

    private ImageView quanping, pause;

    private RelativeLayout play_layout;

    private Button back_play;

    private String mVideoPath;

    private Timer timer;

    private TextView currTime;

    private TextView endTime;

    private SeekBar play_progress;

    private LinearLayout play_progress_layout;

    private RelativeLayout live_quanping_control;

    private ImageButton quanping_live;

    /**
     * Receives true to ask for the embedded layout and false to ask for full screen.
     */
    private IOnScreenStateChanagedListener listener;

    private RelativeLayout record_control;

    private Button definition_btn_3;

    private Button definition_btn_2;

    private Button definition_btn_1;

    /**
     * Status strings passed to sendOrder: "1" for on or requested, "0" for off or withdrawn.
     */
    public static String POSITIVE = "1";

    public static String NEGATIVE = "0";

    /**
     * Count from the last gift payment, kept for showSelfSendGiftResult; only the pay button
     * writes this field.
     */
    private int gift_curr_num;

    private ImageButton gift_btn;

    private ScrollView gift_show_scrollView;

    private HorizontalScrollView msg_content_scrollView;

    private EditText input_chat;

    private LinearLayout gift_show_layout;

    private ImageButton chat_button;

    private LinearLayout input_chat_layout;

    private LinearLayout dan_mu_layout;

    private Button definition_btn;

    private LinearLayout definition_select_layout;

    private boolean definitionSelectIsShow;

    /**
     * True for live lessons; it disables seek gestures and progress events and routes taps to the
     * live control layout.
     */
    private boolean playIsLive;

    /**
     * Play-state codes sent with UpdatePlayProgressEvent: 3 on a definition change, 2 on pause, 6
     * on completion, 4 on hide or on entering the room, and 7 for the five-minute report.
     */
    private static String PLAY_CHANGE = "3";

    private static String PLAY_PAUSE = "2";

    private static String PLAY_START = "1";

    private static String PLAY_END = "6";

    private static String PLAY_UNKNOWN = "0";

    private static String PLAY_LESSON_CHANGE = "4";

    private static String PLAY_NORMAL = "7";

    private static String PLAY_BG = "5";

    private ImageView play_bgIV;

    /**
     * Queue of gift banners that wait while three are on screen; createGiftShow's end listener
     * takes entries from the front.
     */
    private List<SendGiftBean> waitShows = new ArrayList<>();

    private String headImageUrl;

    private String userName;

    private String userId;

    private String coursePoster;

    /**
     * The one instance handed out by getInstance, created when the class loads; every field below
     * belongs to it.
     */
    private static L3PlayFragment fragment = new L3PlayFragment();

    /**
     * Returns that shared instance every time; show() sets the lesson path later.
     */
    public static L3PlayFragment getInstance(String videoPath) {
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Binds every view the handlers use, then wires the listeners. initEvents must run after
        // these lookups because its listeners read these fields.
        View view = inflater.inflate(R.layout.fragment_play_l3, container, false);
        bg_view = view.findViewById(R.id.bg_view);
        mVideoView = (VideoView) view.findViewById(R.id.ijkVideoView);
        play_button = (TextView) view.findViewById(R.id.play_button);
        play_out = (TextView) view.findViewById(R.id.play_out);
        play_next = (TextView) view.findViewById(R.id.play_next);
        play_layout = (RelativeLayout) view.findViewById(R.id.playBtn_layout);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        quanping = (ImageView) view.findViewById(R.id.quanping);
        currTime = (TextView) view.findViewById(R.id.currTime);
        endTime = (TextView) view.findViewById(R.id.end_time);
        play_progress = (SeekBar) view.findViewById(R.id.play_progress);
        play_progress_layout = (LinearLayout) view.findViewById(R.id.play_progress_layout);
        pause = (ImageView) view.findViewById(R.id.pause);
        play_bgIV = (ImageView) view.findViewById(R.id.play_bgIV);
        live_quanping_control = (RelativeLayout) view.findViewById(R.id.live_quanping_control);
        quanping_live = (ImageButton) view.findViewById(R.id.quanping_live);
        record_control = (RelativeLayout) view.findViewById(R.id.record_control);
        definition_btn = (Button) view.findViewById(R.id.definition_btn);
        definition_select_layout = (LinearLayout) view.findViewById(R.id.definition_select_layout);
        definition_btn_3 = (Button) view.findViewById(R.id.definition_btn_3);
        definition_btn_2 = (Button) view.findViewById(R.id.definition_btn_2);
        definition_btn_1 = (Button) view.findViewById(R.id.definition_btn_1);
        download_tv = (TextView) view.findViewById(R.id.download_tv);
        back_play = (Button) view.findViewById(R.id.back_play);
        back_btn = (Button) view.findViewById(R.id.back_btn);
        refresh_btn = (ImageButton) view.findViewById(R.id.refresh_btn);
        send_chat_btn = (Button) view.findViewById(R.id.send_msg_btn);
        gift_btn = (ImageButton) view.findViewById(R.id.gift_button);
        input_chat = (EditText) view.findViewById(R.id.input_chat_et);
        text_currCount = (TextView) view.findViewById(R.id.text_currCount);
        chat_button = (ImageButton) view.findViewById(R.id.chat_button);
        input_chat_layout = (LinearLayout) view.findViewById(R.id.input_chat_layout);
        dan_mu_layout = (LinearLayout) view.findViewById(R.id.dan_mu_layout);
        msg_content_scrollView = (HorizontalScrollView) view.findViewById(R.id.msg_content_scrollView);
        gift_show_scrollView = (ScrollView) view.findViewById(R.id.gift_show_scrollView);
        gift_show_layout = (LinearLayout) view.findViewById(R.id.gift_show_layout);
        handsUpBtn = (ImageButton) view.findViewById(R.id.handsUpBtn);
        videoBtn = (Button) view.findViewById(R.id.videoBtn);
        ivMicctlBtn = (Button) view.findViewById(R.id.micCtlBtn);
        localFL = (FrameLayout) view.findViewById(R.id.id_localShow);
        remoteFL = (FrameLayout) view.findViewById(R.id.id_interactive_show);
        screenFL = (FrameLayout) view.findViewById(R.id.id_ScreenShow);
        switchFL = (FrameLayout) view.findViewById(R.id.switch_frameLayout);
        // Initial layout params of the small remote frame and the full screen frame, captured
        // before any swap so reflshInteractiveView can put both back.
        remoteInitParams = (FrameLayout.LayoutParams) remoteFL.getLayoutParams();
        sreenInitParams = screenFL.getLayoutParams();
        tvSound = (TextView) view.findViewById(R.id.tv_sound);
        tv_brightness = (TextView) view.findViewById(R.id.tv_brightness);
        handUpBtnTips = (TextView) view.findViewById(R.id.handUpBtnTips);
        interactive_layout= (LinearLayout) view.findViewById(R.id.interactive_layout);

        initEvents();

        // Until show() supplies a lesson path, the player path is the fixed path field below.
        mVideoPath = path;
        return view;
    }

    /**
     * Default play path, used only until show() replaces mVideoPath.
     */
    String path = "http://vod.example:8086/playUris.m3u8?token=YOUR_TOKEN&vid2=VID-MHapRGnD-weZd-3241d293c931ef48ced3581b";


    /**
     * Registers every click, touch, text and player listener once per created view; the handlers
     * share state through fields rather than arguments.
     */
    private void initEvents() {
        // The empty click listener makes bg_view clickable, so its own onTouchEvent consumes
        // ACTION_DOWN and the touch listener below, which returns false, still receives the MOVE
        // and UP events that follow.
        bg_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        // isChangeScree tells which frame is large: while the remote frame is large, this overlay
        // is the drag surface for screenFL; otherwise it takes the control gestures.
        bg_view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                LogUtils.e("print", "isChangeScree3=" + isChangeScree);
                if (!isChangeScree) {
                    showContorlView(event);
                    refresh_btn.setVisibility(View.GONE);
                } else {
                    showMoveView(v, event, screenFL);
                }
                return false;
            }
        });

        //播放
        play_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The value -1 keeps playButtonPressed from seeking to the position show() stored,
                // so a manual press goes through videoStart.
                currPosition = -1;
                playButtonPressed();
            }
        });

        play_out.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acts only in full screen. With a room joined, back() leaves it and restarts the
                // stream; otherwise the host is asked for the embedded layout and the chat and
                // gift overlays are emptied.
                if (!isSmall) {
                    if (MeetingManager.getInstance().hasJoin) {
                        back();
                    } else {
                        if (listener != null) {
                            listener.onScreenStateChanaged(true);
                            dan_mu_layout.removeAllViews();
                            gift_show_layout.removeAllViews();
                        }
                    }
                }
            }
        });

        play_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // toGetNext blocks repeat requests until show() loads the next lesson and resets
                // it.
                if (!toGetNext) {
                    WebMainActivity web = (WebMainActivity) getActivity();
                    web.getNextLesson(currCourseId, currLessonId);
                    toGetNext = true;
                } else {
                    Toast.makeText(getActivity(), "正在获取下一课时,请不要多次点击", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Together with the empty click listener, this makes the poster image consume touches, so
        // they do not reach the views beneath it.
        play_bgIV.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });

        play_bgIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        // The live full-screen button dims the system bars, asks for storage, camera and
        // microphone permissions, then requests full screen through screen_live().
        quanping_live.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Window window = getActivity().getWindow();
                WindowManager.LayoutParams params = window.getAttributes();
                params.systemUiVisibility = View.SYSTEM_UI_FLAG_LOW_PROFILE;
                window.setAttributes(params);

                //申请存储、摄像头和录音权限
                WebMainActivity web = (WebMainActivity) getActivity();
                web.open_perssion(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, 0);
                web.open_perssion(android.Manifest.permission.CAMERA, 1);
                web.open_perssion(android.Manifest.permission.RECORD_AUDIO, 2);

                screen_live();
            }
        });

        quanping.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The recorded full-screen button hides the navigation bar before asking the host
                // for full screen.
                quanping.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

                if (listener != null) {
                    listener.onScreenStateChanaged(false);
                }
                LogUtils.e("play", "点击了全屏");
            }
        });

        back_play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returning to the embedded layout also closes the definition picker, so it is not
                // left open in the small view.
                if (listener != null) {
                    listener.onScreenStateChanaged(true);
                }
                definition_select_layout.setVisibility(View.GONE);
                definitionSelectIsShow = false;
            }
        });

        pause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles playback; only a pause on a recorded lesson reports the current
                // position, with code PLAY_PAUSE.
                if (mVideoView.isPlaying()) {
                    mVideoView.pause();
                    //播放暂停
                    if (!playIsLive) {
                        EventBus.getDefault().post(new UpdatePlayProgressEvent(currCourseId, currLessonId, mVideoView.getCurrentPosition(), PLAY_PAUSE));
                    }
                    pause.setImageResource(R.drawable.play_red);
                } else {
                    mVideoView.start();
                    pause.setImageResource(R.drawable.pause_red);
                }
            }
        });

        play_progress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Pauses while the thumb is dragged and shows the spinner; onSeekComplete hides it
                // and restarts playback.
                if (mVideoView.isPlaying()) {
                    progressBar.setVisibility(View.VISIBLE);
                    mVideoView.pause();
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (mVideoView != null) {
                    int progress = seekBar.getProgress();
                    int duration = mVideoView.getDuration();
                    // The bar runs from 0 to 100, so the target is that share of the duration:
                    // progress 40 of a 600000 ms video seeks to 240000 ms. The pause holds the
                    // frame until onSeekComplete starts playback again.
                    mVideoView.seekTo((progress * duration) / 100);
                    mVideoView.pause();
                }
            }
        });

        back_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same as play_out but without the full-screen check: with a room joined, back()
                // leaves it; otherwise the host is asked for the embedded layout and the overlays
                // are cleared.
                if (MeetingManager.getInstance().hasJoin) {
                    back();
                } else {
                    if (listener != null) {
                        listener.onScreenStateChanaged(true);
                        dan_mu_layout.removeAllViews();
                        gift_show_layout.removeAllViews();
                    }
                }
            }
        });


        send_chat_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in order: over 50 characters, then empty. A valid message appears at
                // once as the user's own danmu, the box is cleared, and the text goes to the page
                // as {type: "text", data: {text}}.
                String input_msg = input_chat.getText().toString();
                if (input_msg!=null && input_msg.length() > 50){
                    Toast.makeText(getContext(), "一次发送不能超过50个字", Toast.LENGTH_SHORT).show();
                }else if (TextUtils.isEmpty(input_msg)) {
                    Toast.makeText(getActivity(), "内容不能为空！", Toast.LENGTH_SHORT).show();
                } else {
                    LogUtils.e("print", "input_msg=" + input_msg);
                    if (input_msg != null) {
                        // Falls back to a fixed self label when initUserNews gave no user name.
                        if (!TextUtils.isEmpty(userName)) {
                            addDanMuMsg(userName, input_msg, true);
                        } else {
                            addDanMuMsg("自己", input_msg, true);
                        }
                        input_chat.setText(null);
                        //向H5发送聊天内容
                        if (sendMsgListener != null) {
                            Map<Object, Object> msg = new HashMap<>();
                            Map<Object, Object> data = new HashMap<>();
                            msg.put("type", "text");
                            data.put("text", input_msg);
                            msg.put("data", data);
                            sendMsgListener.onSendMsgToH5(msg, false);
                        }
                    }
                }
            }
        });

        chat_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ismember "0" means not enrolled, which blocks chat; the same check guards
                // hands-up and hides the gift button.
                if ("0".equals(ismember)) {
                    Toast.makeText(getActivity(), "请先报名课程！", Toast.LENGTH_SHORT).show();
                } else {
                    // The keyboard is raised 300 ms later on the shared timer, after the input row
                    // has been made visible and given focus.
                    input_chat_layout.setVisibility(View.VISIBLE);
                    input_chat.requestFocus();
                    if (timer == null) {
                        timer = new Timer();
                    }
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // Skipped once the fragment is detached and getActivity() returns null.
                            Context activity = getActivity();
                            if (activity == null) {
                                return;
                            }
                            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(input_chat, InputMethodManager.SHOW_FORCED);
                            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);

                        }
                    }, 300);
                }
            }
        });

        input_chat.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Shows the live character count, which the send button limits to 50.
                text_currCount.setText(s.length() + "");
            }
        });

        gift_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The control bar is hidden before the popup opens. Without payments only
                // zero-price gifts are offered, and before the catalogue arrives the list is null
                // and giftShowDialog shows nothing.
                hideQuanpingButton();
                if (!IcString.canPay) {
                    LogUtils.e("print", "freeGift");
                    giftShowDialog(freeGift);
                } else {
                    giftShowDialog(giftList);
                }
            }
        });

        refresh_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reloads the current mVideoPath from the start: videoStart sets the path again,
                // and onPrepared starts playback.
                if (mVideoView.isPlaying()) {
                    mVideoView.pause();
                }
                play_layout.setVisibility(View.GONE);
                videoStart();
            }
        });

        definition_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtils.e("print", "展示更换清晰度页面");
                // The same button opens and closes the picker; showDefinitionSelect also rebinds
                // the three level buttons each time it opens.
                if (definitionSelectIsShow) {
                    definition_select_layout.setVisibility(View.GONE);
                    definitionSelectIsShow = false;
                } else {
                    showDefinitionSelect();
                }
            }
        });

        //直播的举手发言按钮监听
        handsUpBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // isHandsUp and isUnHandsUp mark a request in flight. Both block new taps and the
                // camera and microphone buttons until processHandsUpClicked, the error callback or
                // back() clears them.
                if (isHandsUp) {
                    Toast.makeText(getActivity(), "正在申请举手,请不要重复点击!", Toast.LENGTH_SHORT).show();
                } else if (isUnHandsUp) {
                    Toast.makeText(getActivity(), "正在取消举手,请不要重复点击!", Toast.LENGTH_SHORT).show();
                } else {
                    // bHandsupFlag tells whether the hand is already up, so the same button either
                    // raises it or withdraws it.
                    if (!MeetingManager.getInstance().bHandsupFlag) {
                        handUpBtnTips.setText("发言申请中...");
                        isHandsUp = true;
                    } else {
                        handUpBtnTips.setText("取消发言...");
                        isUnHandsUp = true;
                    }
                    handUpBtnTips.setVisibility(View.VISIBLE);
                    LogUtils.e("print", "点击了举手。。。");
                    play_layout.setVisibility(View.GONE);

                    // The pending flag was set above, so for a non-member it is cleared again and
                    // the tip hidden.
                    if ("0".equals(ismember)) {
                        Toast.makeText(getActivity(), "请先报名课程！", Toast.LENGTH_SHORT).show();
                        isHandsUp = false;
                        isUnHandsUp = false;
                        handUpBtnTips.setVisibility(View.GONE);
                        refresh_btn.setVisibility(View.VISIBLE);
                    } else {
                        // All four render frames become visible before the room exists;
                        // InitStGlView hides their fragments one second after they are created.
                        screenFL.setVisibility(View.VISIBLE);
                        remoteFL.setVisibility(View.VISIBLE);
                        localFL.setVisibility(View.VISIBLE);
                        switchFL.setVisibility(View.VISIBLE);

                        //获取当前互动的模式
                        SharedPreferences sp = getActivity().getSharedPreferences("user", Context.MODE_PRIVATE);
                        String tId = sp.getString("tId", null);
                        String requestPath;

                        // With a tenant id in preferences the id becomes a path segment, HOME_PAGE
                        // + tId + "/" + mode path; without one the mode path follows HOME_PAGE
                        // directly.
                        if (tId == null) {
                            requestPath = IcString.HOME_PAGE + IcString.INTERICT_MODE_URL;
                        } else {
                            requestPath = IcString.HOME_PAGE + tId + "/" + IcString.INTERICT_MODE_URL;
                        }

                        Utils.getInteractNews(new DalvoDexTask.IRequestCallback() {

                            @Override
                            public void success(Object object) {
                                LogUtils.e("互动", "查询互动的模式：" + object);
                                try {
                                    JSONObject root = new JSONObject(object + "");
                                    if (root.has("liveType")) {
                                        String liveType = root.getString("liveType");
                                        //只有互动课的类型才执行互动模式的操作
                                        if ("3".equals(liveType)) {
                                            if (root.has("interactMode")) {
                                                String interactMode = root.getString("interactMode");
                                                // Mode "1" requires approval before speaking. Mode
                                                // "2" allows free speech and tells the page at once
                                                // that speaking is requested. Other values leave
                                                // bVoiceFreeType unchanged.
                                                switch (interactMode) {
                                                    case "1":   //先申请后发言

                                                        MeetingManager.getInstance().bVoiceFreeType = false;

                                                        break;
                                                    case "2":   //允许自由发言

                                                        MeetingManager.getInstance().bVoiceFreeType = true;
                                                        sendOrder(ORDER_SPEAK, POSITIVE);

                                                        break;
                                                }
                                            }
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                // Runs even when the reply cannot be parsed or the lesson is not
                                // interactive, so the hand-up request goes ahead with the previous
                                // mode.
                                handsUpToDo();
                            }

                            @Override
                            public void error(String msg) {
                                // A failed mode query clears the pending raise and the tip so the
                                // button can be pressed again.
                                ToastUtil.getInstance().toastMsg("举手发言失败，请稍后再试 ！");
                                isHandsUp = false;
                                handUpBtnTips.setVisibility(View.GONE);
                            }
                        }, requestPath, currCourseId);
                    }
                }
            }
        });



        // The empty click listener makes remoteFL clickable, so the touch listener below keeps
        // receiving MOVE and UP after ACTION_DOWN.
        remoteFL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        // This is the reverse of screenFL: while the remote frame is small it is dragged, and once
        // swapped it takes the control gestures.
        remoteFL.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                //实现画面的移动
                LogUtils.e("print", "isChangeScree4=" + isChangeScree);
                if (!isChangeScree) {
                    showMoveView(v, event, remoteFL);
                } else {
                    showContorlView(event);
                    refresh_btn.setVisibility(View.GONE);
                }
                return false;
            }
        });

        screenFL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        // While screenFL is the large frame it takes control gestures; after a swap it is the
        // small frame and is dragged.
        screenFL.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                //实现画面的移动
                LogUtils.e("print", "isChangeScree3=" + isChangeScree);
                if (!isChangeScree) {
                    showContorlView(event);
                    refresh_btn.setVisibility(View.GONE);
                } else {
                    showMoveView(v, event, screenFL);
                }
                return false;
            }
        });


        //打开摄像头按钮
        videoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in order: room joined, no hand request pending, camera permitted by
                // the teacher. prohibitCam clears agreeOpenCam and allowCam sets it again.
                if (!MeetingManager.getInstance().hasJoin) {
                    Toast.makeText(getActivity(), "还没有加入聊天室,请稍后...", Toast.LENGTH_SHORT).show();
                } else if (isHandsUp) {
                    Toast.makeText(getActivity(), "正在申请举手,请不要重复点击!", Toast.LENGTH_SHORT).show();
                } else if (isUnHandsUp) {
                    Toast.makeText(getActivity(), "正在取消举手,请不要重复点击!", Toast.LENGTH_SHORT).show();
                } else if (agreeOpenCam) {
                    videoClickToDo();
                } else {
                    Toast.makeText(getActivity(), "当前不允许打开摄像头", Toast.LENGTH_SHORT).show();
                }
            }
        });

        ivMicctlBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!MeetingManager.getInstance().hasJoin) {
                    Toast.makeText(getActivity(), "还没有加入聊天室,请稍后...", Toast.LENGTH_SHORT).show();
                } else if (isHandsUp) {
                    Toast.makeText(getActivity(), "正在申请举手,请不要重复点击!", Toast.LENGTH_SHORT).show();
                } else if (isUnHandsUp) {
                    Toast.makeText(getActivity(), "正在取消举手,请不要重复点击!", Toast.LENGTH_SHORT).show();
                } else if (!agreeOpenMic) {
                    Toast.makeText(getActivity(), "当前不允许打开麦克风", Toast.LENGTH_SHORT).show();
                } else if (MeetingManager.getInstance().getMe() == null) {
                    return;
                } else if (MeetingManager.getInstance().getMe().getStatus().isAudioOn()) {
                    // isMuteMic tracks the local mute only while audio is on. Each tap flips it
                    // and tells the page the new microphone state: "0" when muted, "1" when
                    // unmuted.
                    if (!isMuteMic) {
                        MeetingManager.getInstance().muteMicrophone();
                        LogUtils.e("互动", "静音");
                        sendOrder(ORDER_MIC, NEGATIVE);
                        ivMicctlBtn.setBackgroundResource(R.drawable.hua_tong);
                        isMuteMic = isMuteMic ? false : true;
                    } else {
                        MeetingManager.getInstance().unmuteMicrophone();
                        LogUtils.e("互动", "取消静音");
                        ivMicctlBtn.setBackgroundResource(R.drawable.hua_tong_pressed);
                        sendOrder(ORDER_MIC, POSITIVE);
                        isMuteMic = isMuteMic ? false : true;
                    }
                } else {
                    LogUtils.e("互动", "当前音频没有打开");
                }
            }
        });


        // register the listener to get the net state
        NetState.setOnNetStateChanage(new NetState.OnNetStateChanageListener() {
            @Override
            public void onNetStateChanage(NetState.NetQuality category, double downLoadSpeedByKb) {
                LogUtils.e("netState", "netState=" + category);
            }
        });

        // Fires after each setVideoPath. The poster and spinner go, and playback starts unless
        // hide() has run in the meantime, so a prepare that finishes late does not play behind a
        // closed player.
        mVideoView.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IMediaPlayer mp) {
                LogUtils.e("print", "发送");
                play_bgIV.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                play_progress_layout.setVisibility(View.VISIBLE);
                if (!isHide) {
                    startPlayer();
                }
            }
        });

        // Every seek ends by starting playback, including the resume seek in playButtonPressed and
        // the seek in switchDefinition.
        mVideoView.setOnSeekCompleteListener(new IMediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(IMediaPlayer mp) {
                LogUtils.e("print", "setOnSeekCompleteListener...");
                progressBar.setVisibility(View.GONE);
                if (mVideoView != null) {
                    mVideoView.start();
                }
            }
        });

        mVideoView.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(IMediaPlayer mp) {
                // Reports code PLAY_END with position 0 for recorded lessons and stops the
                // five-minute reporter, then restores the poster and play overlay. The next-lesson
                // button is offered only for recorded lessons, and the exit button only in full
                // screen.
                if (!playIsLive) {
                    EventBus.getDefault().post(new UpdatePlayProgressEvent(currCourseId, currLessonId, 0, PLAY_END));
                }

                if (proTimer != null) {
                    proTimer.cancel();
                    proTimer = null;
                }

                LogUtils.e("play", "当前视频播放结束");
                play_bgIV.setVisibility(View.VISIBLE);
                play_layout.setVisibility(View.VISIBLE);
                if (playIsLive) {
                    play_button.setVisibility(View.VISIBLE);
                    play_next.setVisibility(View.GONE);
                } else {
                    play_button.setVisibility(View.VISIBLE);
                    play_next.setVisibility(View.VISIBLE);
                }

                if (isSmall) {
                    play_out.setVisibility(View.GONE);
                } else {
                    play_out.setVisibility(View.VISIBLE);
                }
                currTime.setText("00:00");
                endTime.setText("00:00");
                play_progress.setProgress(0);
                progressBar.setVisibility(View.GONE);
                play_progress_layout.setVisibility(View.GONE);
                pause.setImageResource(R.drawable.play_red);
            }
        });

        mVideoView.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(IMediaPlayer mp, int what, int extra) {
                LogUtils.e("print", "播放错误：what=" + what + "  extra=" + extra);
                boolean isNetConnected;
                // For what = -10000 the toast depends on whether a download was playing and
                // whether a connection exists; download playback needs the network for
                // authorisation. Codes 1 and 200 also send a warning report to the log server with
                // different codes.
                switch (what) {
                    case -10000:
                        isNetConnected = NetWorkState.isNetworkConnected(getContext());
                        if (!isNetConnected) {
                            if (cacheDefinition != -1) {
                                EventBus.getDefault().post(new ToastEvent("播放本地缓存需联网鉴权，请检查网络连接"));
                            } else {
                                EventBus.getDefault().post(new ToastEvent("网络中断，请连接网络"));
                            }
                        } else {
                            if (cacheDefinition != -1) {
                                EventBus.getDefault().post(new ToastEvent("播放本地缓存需联网鉴权，请检查网络连接"));
                            } else {
                                EventBus.getDefault().post(new ToastEvent("网络太差，请更换网络"));
                            }
                        }

                        break;
                    case 1:
                        EventBus.getDefault().post(new ToastEvent("系统内部错误！"));
                        LogReportUtil.getInstance().sendLogToServer("playVideo", "播放时错误", null, null, null, "6008", null, LogReportUtil.WARNING);
                        break;
                    case 200:
                        EventBus.getDefault().post(new ToastEvent("系统内部错误！"));
                        LogReportUtil.getInstance().sendLogToServer("playVideo", "播放时错误", null, null, null, "6007", null, LogReportUtil.WARNING);
                        break;

                }
                return false;
            }
        });

        mVideoView.setOnBufferingUpdateListener(new IMediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(IMediaPlayer mp, int percent) {
                LogUtils.e("print", "缓存进度" + percent);
            }
        });

        // Vertical swipes in the left and right 200 px strips change brightness and volume. A
        // horizontal swipe anywhere seeks by 15 s on recorded lessons. Each step needs 100 px
        // (FACTOR) with under 50 px drift on the other axis. Example: on a 1080 px wide screen a
        // touch at x = 950 lies in the volume strip (> 880), and a 120 px upward drag with 20 px
        // sideways raises the volume one step.
        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // 获取手机的宽高
                DisplayMetrics dm = getResources().getDisplayMetrics();
                float screenWidth = dm.widthPixels;
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        LogUtils.e("print", "ACTION_DOWN....");
                        // showContrlView stays true only if no gesture step fires; ACTION_UP then
                        // treats the touch as a tap that toggles the controls.
                        showContrlView = true;
                        downX = event.getX();
                        downY = event.getY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        LogUtils.e("print", "action_move....");
                        float distanceX = event.getX() - downX;
                        float distanceY = event.getY() - downY;
                        //改变音量
                        // Each step resets the vertical reference, so each further 100 px takes
                        // another step, as a seek does below.
                        if (downX > screenWidth - 200 && Math.abs(distanceX) < 50 && distanceY > FACTOR) {
                            setVolume(false);
                            downY = event.getY();
                            showContrlView = false;
                        } else if (downX > screenWidth - 200 && Math.abs(distanceX) < 50 && distanceY < -FACTOR) {
                            setVolume(true);
                            downY = event.getY();
                            showContrlView = false;
                        }

                        // The flag passed is isBrightnessDown, so a downward drag on the left
                        // strip darkens the screen and an upward drag brightens it.
                        if (downX < 200 && Math.abs(distanceX) < 50 && distanceY > FACTOR) {
                            setBrightnessChanage(true);
                            downY = event.getY();
                            showContrlView = false;
                        } else if (downX < 200 && Math.abs(distanceX) < 50 && distanceY < -FACTOR) {
                            setBrightnessChanage(false);
                            downY = event.getY();
                            showContrlView = false;
                        }
                        // Live streams never seek. Both reference points reset after a seek, so
                        // each further 100 px of drag seeks another 15000 ms.
                        if (!playIsLive) {
                            if (Math.abs(distanceY) < 50 && distanceX > FACTOR) {
                                int currentT = mVideoView.getCurrentPosition();
                                mVideoView.seekTo(currentT + 15000);
                                downX = event.getX();
                                downY = event.getY();
                                Log.i("info", "distanceX快进=" + distanceX);
                                showContrlView = false;
                            } else if (Math.abs(distanceY) < 50 && distanceX < -FACTOR) {
                                int currentT = mVideoView.getCurrentPosition();
                                mVideoView.seekTo(currentT - 15000);
                                downX = event.getX();
                                downY = event.getY();
                                Log.i("info", "distanceX=" + distanceX);
                                showContrlView = false;
                            }
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        if (showContrlView) {
                            //展示view的状态
                            LogUtils.e("print", "展示playIsLive=" + playIsLive + "  isSmall=" + isSmall + "   controlIsShow=" + controlIsShow);
                            if (playIsLive) {
                                //直播情况下的控制
                                playLiveVideo();

                            } else {
                                //录制情况下的控制
                                playRecordingVideo();
                            }
                        }
                        break;
                }
                return false;
            }
        });

    }

    /**
     * Raw screen position at ACTION_DOWN in showMoveView, used to tell a tap from a drag.
     */
    private float startX;

    private float startY;

    /**
     * Raw position of the previous drag event; each MOVE shifts the view by the difference.
     */
    private int lastX;

    private int lastY;

    private FrameLayout.LayoutParams layoutParams;

    /**
     * False while screenFL is the large frame and remoteFL the small one; switchRenderSource swaps
     * the two and flips this flag.
     */
    private boolean isChangeScree = false;

    /**
     * Brightness level stepped by setBrightness and kept within 0–255; show() reads the starting
     * value from the system.
     */
    private int currBrightness;

    /**
     * Moves the music stream one step from its current level and shows the requested level in
     * tvSound. The shared timer hides the label one second later.
     */
    private void setVolume(boolean isVoiceUp) {
        AudioManager mAudioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        int curretnV = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        if (isVoiceUp) {
            curretnV = curretnV + 1;
        } else {
            curretnV = curretnV - 1;
        }
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, curretnV, AudioManager.FLAG_SHOW_UI);
        tvSound.setVisibility(View.VISIBLE);
        tvSound.setTextColor(IcString.themeColor);
        tvSound.setText("音量:" + curretnV);
        if (timer == null) {
            timer = new Timer();
        }
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (getActivity() != null){
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            tvSound.setVisibility(View.GONE);
                        }
                    });
                }
            }
        }, 1000);
    }

    /**
     * From API 23, writing the system brightness needs the write-settings grant. Without it the
     * settings screen opens with REQUEST_CODE and this step is dropped.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void setSystemSetting(boolean isBrightnessDown) {
        if (!Settings.System.canWrite(getActivity())) {
            //获取系统设置的权限，注意不是软件的权限
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + getActivity().getPackageName()));
            startActivityForResult(intent, REQUEST_CODE);
        } else {
            setBrightness(isBrightnessDown);
        }
    }

    /**
     * Request code for the write-settings screen opened by setSystemSetting.
     */
    private int REQUEST_CODE = 1001;

    /**
     * Below API 23 no grant is needed, so brightness is written directly.
     */
    private void setBrightnessChanage(boolean isBrightnessDown) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            setSystemSetting(isBrightnessDown);
        } else {
            setBrightness(isBrightnessDown);
        }
    }

    private TextView tv_brightness;

    /**
     * Turns off automatic brightness first, then moves currBrightness by 5 and clamps it to 0–255;
     * the label shows the value BrightnessTools returns. Example: at 253 a step up gives 258,
     * clamped to 255; at 3 a step down gives -2, clamped to 0.
     */
    private void setBrightness(boolean isBrightnessDown) {
        //判断当前是否是自动亮度状态，如果是的话则设为手动亮度状态
        boolean autoBrightness = BrightnessTools.isAutoBrightness(getActivity().getContentResolver());
        if (autoBrightness) {
            BrightnessTools.stopAutoBrightness(getActivity());
        }
        LogUtils.e("print", "当前亮度是：" + currBrightness);

        tv_brightness.setVisibility(View.VISIBLE);
        tv_brightness.setTextColor(IcString.themeColor);
        if (isBrightnessDown) {
            currBrightness = currBrightness - 5;
            if (currBrightness > 255) {
                currBrightness = 255;
            } else if (currBrightness < 0) {
                currBrightness = 0;
            }
            int tobrightness = BrightnessTools.setBrightness(getActivity(), currBrightness);
            tv_brightness.setText("亮度：" + tobrightness);
        } else {
            currBrightness = currBrightness + 5;
            if (currBrightness > 255) {
                currBrightness = 255;
            } else if (currBrightness < 0) {
                currBrightness = 0;
            }
            int tobrightness = BrightnessTools.setBrightness(getActivity(), currBrightness);
            tv_brightness.setText("亮度：" + tobrightness);
        }
        if (timer == null) {
            timer = new Timer();
        }
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            tv_brightness.setVisibility(View.GONE);
                        }
                    });
                }
            }
        }, 1000);
    }

    private boolean isMove = false;

    /**
     * Drags the small render frame by laying it out directly at offsets taken from raw
     * coordinates. A release within 20 px of the press is treated as a tap that swaps the large
     * and small frames.
     */
    private void showMoveView(View v, MotionEvent event, FrameLayout moveFL) {
        int action = event.getAction();
        LogUtils.e("print", "action=" + action);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;
        switch (action) {
            case MotionEvent.ACTION_DOWN: // 按下事件,记录按下时候的坐标
                // 记录开始时候的坐标位置
                startX = event.getRawX();
                startY = event.getRawY();
                lastX = (int) event.getRawX();
                lastY = (int) event.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                // dx and dy are measured from the previous event, not from the press, so the view
                // follows the finger step by step.
                int dx = (int) event.getRawX() - lastX;
                int dy = (int) event.getRawY() - lastY;

                int l = v.getLeft() + dx;
                int b = v.getBottom() + dy;
                int r = v.getRight() + dx;
                int t = v.getTop() + dy;
                // 下面判断移动是否超出屏幕值-v.getHeight()
                if (localViewIsOpen && l < v.getWidth() && b > screenHeight - v.getHeight()) {
                    if (lastL < v.getWidth()) {
                        b = screenHeight - v.getHeight();
                        t = b - v.getHeight();
                    } else if (lastB > b) {
                        l = v.getWidth();
                        r = l + v.getWidth();
                    }
                }
                // Clamps to the screen with a 50 px top margin. For a 300×200 view on a 1920×1080
                // screen, l = -30 becomes 0..300 and b = 1100 becomes 880..1080.
                if (l < 0) {
                    l = 0;
                    r = l + v.getWidth();
                }
                if (t < 50) {
                    t = 50;
                    b = t + v.getHeight();
                }

                if (r > screenWidth) {
                    r = screenWidth;
                    l = r - v.getWidth();
                }
                //不能移动出下边界
                if (b > screenHeight) {
                    b = screenHeight;
                    t = b - v.getHeight();
                }
                v.layout(l, t, r, b);

                // Saved for the corner test on the next move.
                lastL = l;
                lastB = b;
                lastX = (int) event.getRawX();
                lastY = (int) event.getRawY();
                v.postInvalidate();
                isMove = true;
                break;
            case MotionEvent.ACTION_UP: // 抬起事件
                int currX = (int) event.getRawX();
                int currY = (int) event.getRawY();
                // 几乎没有移动时视为点击，切换大小屏
                if (!(Math.abs(currX - startX) > 20) && !(Math.abs(currY - startY) > 20)) {
                    LogUtils.e("print15", "切换大小屏X=" + Math.abs(currX - startX) + " currX=" + currX + " startX=" + startX);
                    LogUtils.e("print15", "切换大小屏X=" + Math.abs(currY - startY) + " currY=" + currY + " startY=" + startY);
                    switchRenderSource(screenHeight);
                } else {
                    LogUtils.e("print", "不用切换大小屏");
                }
                isMove = false;
                break;
        }
    }

    private int lastL;

    private int lastB;

    /**
     * Uses the same strips and thresholds as the video view's handler but never seeks. downY is
     * not reset after a step, so every further move event past 100 px takes another step until the
     * finger lifts.
     */
    private void showContorlView(MotionEvent event) {
        // 获取手机的宽高
        DisplayMetrics dm = getResources().getDisplayMetrics();
        float screenWidth = dm.widthPixels;
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                LogUtils.e("print", "ACTION_DOWN....");
                showContrlView = true;
                downX = event.getX();
                downY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                LogUtils.e("print", "action_move....");
                float distanceX = event.getX() - downX;
                float distanceY = event.getY() - downY;
                //改变音量
                if (downX > screenWidth - 200 && Math.abs(distanceX) < 50 && distanceY > FACTOR) {
                    setVolume(false);
                    showContrlView = false;
                } else if (downX > screenWidth - 200 && Math.abs(distanceX) < 50 && distanceY < -FACTOR) {
                    setVolume(true);
                    showContrlView = false;
                }

                if (downX < 200 && Math.abs(distanceX) < 50 && distanceY > FACTOR) {
                    setBrightnessChanage(true);
                    showContrlView = false;
                } else if (downX < 200 && Math.abs(distanceX) < 50 && distanceY < -FACTOR) {
                    setBrightnessChanage(false);
                    showContrlView = false;
                }

                break;
            case MotionEvent.ACTION_UP:
                if (showContrlView) {
                    if (playIsLive) {
                        //直播情况下的控制
                        playLiveVideo();

                    } else {
                        //录制情况下的控制
                        playRecordingVideo();
                    }
                }
                break;
        }
        if (action == MotionEvent.ACTION_UP) {
            //展示view的状态
            LogUtils.e("print", "展示playIsLive=" + playIsLive + "  isSmall=" + isSmall + "   controlIsShow=" + controlIsShow);
        }
    }

    //点击播放时触发的逻辑
    private void playButtonPressed() {
        // Restarts the five-minute progress reporter, then asks the server for the watch quota.
        // Only a reply without error "no_quota" consumes a view and loads the stream. With an
        // empty course or lesson id no request is made.
        LogUtils.e("play", "点击了播放");
        progressBar.setVisibility(View.VISIBLE);
        play_layout.setVisibility(View.GONE);

        // Cancelling first keeps a single repeating reporter, however often play is pressed.
        if (proTimer != null) {
            proTimer.cancel();
            proTimer = null;
        }

        //5分钟获取一下当前的进度并发送
        if (!playIsLive) {
            if (proTimer == null) {
                proTimer = new Timer();
            }
            // First report after 5 minutes, then every 5 minutes (300000 ms), with code
            // PLAY_NORMAL; it runs on the timer thread and stops on completion or in hide().
            proTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (mVideoView != null) {
                        EventBus.getDefault().post(new UpdatePlayProgressEvent(currCourseId, currLessonId, mVideoView.getCurrentPosition(), PLAY_NORMAL));
                    }
                }
            }, 5 * 60 * 1000, 5 * 60 * 1000);
        }

        if (!TextUtils.isEmpty(currCourseId) && !TextUtils.isEmpty(currLessonId)) {
            //获取到课的信息
            Utils.watchCount(getContext(), new DalvoDexTask.IRequestCallback() {

                @Override
                public void success(Object object) {
                    try {
                        JSONObject root = new JSONObject(object + "");
                        if (root.has("error") && "no_quota".equals(root.getString("error"))) {
                            //观看次数用完
                            Toast.makeText(getActivity(), "您的观看次数已用完,无法继续学习!", Toast.LENGTH_SHORT).show();
                        } else {
                            //播放
                            LogUtils.e("print", "查询信息" + object);
                            // The view is counted before playback starts.
                            Utils.reduceCount(getContext(), currCourseId, currLessonId);

                            LogUtils.e("print", "currPosition=" + currPosition);
                            if (!playIsLive) {
                                // A saved position from show() (seconds × 1000) resumes by setting
                                // the path and seeking; onPrepared and onSeekComplete then start
                                // playback. Live lessons and fresh starts go through videoStart.
                                if (currPosition > 0) {
                                    LogUtils.e("print", "currPosition=" + currPosition);
                                    if (mVideoView != null) {
                                        mVideoView.setVideoPath(mVideoPath);
                                    }
                                    mVideoView.seekTo(currPosition);
                                } else {
                                    videoStart();
                                }
                            } else {
                                videoStart();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void error(String msg) {
                    // The quota could not be checked: the spinner goes, the play button comes back
                    // and the user is told.
                    progressBar.setVisibility(View.GONE);
                    // The quota check failed, so the play overlay comes back for another try.
                    play_layout.setVisibility(View.VISIBLE);
                    Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                }
            }, currCourseId, currLessonId);
        }
    }

    /**
     * All gifts from the server; freeGift below holds the subset whose price parses to 0.
     */
    private List<GiftBean> giftList;

    private List<GiftBean> freeGift;

    /**
     * Fetches the gift catalogue; the tenant id goes in as "/" + tId before GIFT_PATH on LOGSEVER.
     * Both lists are replaced only inside the callback, so they stay null until the first reply.
     */
    private void getGiftContent() {
        SharedPreferences sp = getActivity().getSharedPreferences("user", Context.MODE_PRIVATE);
        String tId = sp.getString("tId", null);
        String requestPath;
        if (tId == null) {
            requestPath = IcString.LOGSEVER + IcString.GIFT_PATH;
        } else {
            requestPath = IcString.LOGSEVER + "/" + tId + IcString.GIFT_PATH;
        }
        LogUtils.e("print", "请求礼物信息的path=" + requestPath);
        Utils.getGiftNews(new DalvoDexTask.IRequestCallback() {
            @Override
            public void success(Object object) {
                LogUtils.e("print", "礼物信息：" + object);
                try {
                    // A fresh list is made for each reply; each bean is added before its fields
                    // are read from the JSON object.
                    giftList = new ArrayList<GiftBean>();
                    JSONArray root = new JSONArray(object.toString());
                    for (int i = 0; i < root.length(); i++) {
                        JSONObject jsonObject = root.getJSONObject(i);
                        GiftBean bean = new GiftBean();
                        giftList.add(bean);
                        bean.setId(jsonObject.getString("id"));
                        bean.setPrice(jsonObject.getString("price"));
                        bean.setPriceId(jsonObject.getString("priceId"));
                        bean.setTitle(jsonObject.getString("title"));
                        bean.setType(jsonObject.getString("type"));
                        bean.setSmallPicture(jsonObject.getString("smallPicture"));
                        bean.setMiddlePicture(jsonObject.getString("middlePicture"));
                        bean.setLargePicture(jsonObject.getString("largePicture"));
                    }
                    LogUtils.e("print", "解析到的数据=" + giftList.toString());
                    freeGift = new ArrayList<GiftBean>();
                    for (GiftBean item : giftList) {
                        String priceStr = item.getPrice();
                        // Prices arrive as strings; "0", "0.0" and "0.00" all parse to 0 and count
                        // as free.
                        if (Double.parseDouble(priceStr) == 0){
                            freeGift.add(item);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void error(String msg) {

            }
        }, requestPath);

    }

    /**
     * Asks the host for full screen; landPlay is the method that lays the video out for it.
     */
    private void screen_live() {
        if (listener != null) {
            listener.onScreenStateChanaged(false);
        }
        LogUtils.e("play", "点击了全屏");
    }

    /**
     * Shows the picker and rebinds the three buttons each time it opens. A choice acts only while
     * playing: with no download, or a download at the chosen level, it switches at once; otherwise
     * a dialog asks before moving to online playback.
     */
    private void showDefinitionSelect() {
        definition_select_layout.setVisibility(View.VISIBLE);
        definitionSelectIsShow = true;
        definition_btn_3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mVideoView.isPlaying()) {
                    if (cacheDefinition == -1 || 3 == cacheDefinition) {
                        switchDefinition(3);
                    } else {
                        showDefinitionDialog(3);
                    }
                }
            }
        });

        definition_btn_2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mVideoView.isPlaying()) {
                    if (cacheDefinition == -1 || 2 == cacheDefinition) {
                        switchDefinition(2);
                    } else {
                        showDefinitionDialog(2);
                    }
                }
            }
        });

        definition_btn_1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mVideoView.isPlaying()) {
                    if (cacheDefinition == -1 || 1 == cacheDefinition) {
                        switchDefinition(1);
                    } else {
                        showDefinitionDialog(1);
                    }
                }
            }
        });
    }

    /**
     * The dialog cannot be cancelled, so only its two buttons close it. Confirm switches level and
     * hides the download label; cancel also closes the picker.
     */
    private void showDefinitionDialog(final int todefinition) {
        new AlertDialog.Builder(getContext()).setMessage("您切换的清晰度未下载，确定切换到在线播放?").setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                switchDefinition(todefinition);
                download_tv.setVisibility(View.GONE);
            } //设置确定按钮
        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (definitionSelectIsShow) {
                    definition_select_layout.setVisibility(View.GONE);
                    definitionSelectIsShow = false;
                }
            } //设置取消按钮
        }).setCancelable(false).show();

    }

    /**
     * Keeps the playback position across the change: it is read first, reported with PLAY_CHANGE,
     * and sought back to after videoStart. Levels 1, 2 and 3 map to list indexes 0, 1 and 2, so
     * level 3 needs at least three URLs and plays index 2, while a download at that level plays
     * cachePath instead.
     */
    private void switchDefinition(int todefinition) {
        int currentPosition = mVideoView.getCurrentPosition();
        if (!playIsLive) {
            EventBus.getDefault().post(new UpdatePlayProgressEvent(currCourseId, currLessonId, currentPosition, PLAY_CHANGE));
        }
        if (cacheDefinition == todefinition) {
            LogUtils.e("print13", "当前播放的是缓存");
            mVideoPath = cachePath;
            download_tv.setVisibility(View.VISIBLE);
        } else {
            // Too few URLs for the chosen level leaves the current stream, label and picker as
            // they are.
            if (twoM3U8Urls == null || twoM3U8Urls.size() < todefinition) {
                Toast.makeText(getContext(), "当前视频没有流畅", Toast.LENGTH_SHORT).show();
                return;
            }
            LogUtils.e("print13", "当前播放的是网络视频");
            mVideoPath = twoM3U8Urls.get(todefinition - 1);
            download_tv.setVisibility(View.GONE);
        }
        progressBar.setVisibility(View.VISIBLE);
        videoStart();
        switch (todefinition) {
            case 1:
                definition_btn.setText("流畅");
                break;
            case 2:
                definition_btn.setText("高清");
                break;
            case 3:
                definition_btn.setText("超清");
                break;
            default:
                break;

        }
        // currDefinition feeds the download checks in startPlayer and playRecordingVideo.
        currDefinition = todefinition;
        definition_select_layout.setVisibility(View.GONE);
        definitionSelectIsShow = false;
        mVideoView.seekTo(currentPosition);
    }

    /**
     * Builds a bottom popup with one GiftButton per gift; picking one closes the popup and opens
     * the pay popup for that gift. A null list, as before the catalogue loads, shows nothing.
     */
    private void giftShowDialog(List<GiftBean> giftList) {
        if (giftList == null) {
            return;
        }

        // 用于PopupWindow的View
        View contentView = getActivity().getLayoutInflater().inflate(R.layout.gift_show_dialog_layout, null);
        // 创建PopupWindow对象
        final PopupWindow window = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        LinearLayout gift_show_layout = (LinearLayout) contentView.findViewById(R.id.gift_show_layout);
        for (int i = 0; i < giftList.size(); i++) {
            GiftButton giftButton = new GiftButton(getContext(), giftList.get(i));
            gift_show_layout.addView(giftButton);
            giftButton.setOnGiftItemClickListener(new GiftButton.IOnGiftItemClick() {
                @Override
                public void onGiftItemClick(GiftBean giftBean) {
                    window.dismiss();
                    LogUtils.e("print", "弹出礼物支付对话框");
                    showGiftDialog(giftBean);
                }
            });
        }
        // 需要设置一下此参数，点击外边可消失
        window.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_normal));
        window.setTouchable(true);
        // 设置PopupWindow显示在底部
        window.showAtLocation(contentView, Gravity.BOTTOM, 0, 0);
    }

    /**
     * Label shown while the local download is what plays.
     */
    private TextView download_tv;

    private TextView text_currCount;

    /**
     * Channel to the page, set by setOnSendMsgH5; chat, orders and gift payments all go through
     * it.
     */
    private IOnSendMsgToH5Listener sendMsgListener;

    /**
     * Gift of the last payment request, shown later by showSelfSendGiftResult.
     */
    private GiftBean currPayGiftBean;

    /**
     * Pay popup for one gift. Free gifts hide the payment row and show a free label; priced ones
     * show the price followed by 元. The count field is stepped by the minus and plus icons and
     * read again on pay.
     */
    private void showGiftDialog(final GiftBean giftBean) {
        // 用于PopupWindow的View
        View contentView = getActivity().getLayoutInflater().inflate(R.layout.gift_pay_dialog_layout, null);
        int windowHeight = contentView.getHeight();
        LogUtils.e("print", "windowHeight=" + windowHeight);
        // 创建PopupWindow对象
        final PopupWindow window = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        RelativeLayout weixin_pay = (RelativeLayout) contentView.findViewById(R.id.weixin_pay);
        ImageView gift_iv = (ImageView) contentView.findViewById(R.id.gift_iv);
        TextView gift_price = (TextView) contentView.findViewById(R.id.gift_price);
        ImageView gift_jianshao = (ImageView) contentView.findViewById(R.id.gift_jianshao);
        ImageView gift_tianjia = (ImageView) contentView.findViewById(R.id.gift_tianjia);
        final EditText gift_num_input = (EditText) contentView.findViewById(R.id.gift_num);
        TextView gift_pay = (TextView) contentView.findViewById(R.id.gift_pay);

        ImageLoader.getInstance().displayImage(giftBean.getSmallPicture(), gift_iv, ImageUtil.getDefaultOptions());
        double prices = Double.parseDouble(giftBean.getPrice());
        if (prices == 0) {
            gift_price.setText("免费");
            weixin_pay.setVisibility(View.GONE);
            gift_price.setTextColor(getResources().getColor(R.color.gift_price_free));
        } else {
            weixin_pay.setVisibility(View.VISIBLE);
            gift_price.setText(prices + "元");
            gift_price.setTextColor(getResources().getColor(R.color.gift_price_charge));
        }

        gift_jianshao.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String trim = gift_num_input.getText().toString().trim();
                // This local shadows the field, so only the pay button stores the count there. The
                // count is not lowered below 1.
                int gift_curr_num = giftCount(trim);
                if (gift_curr_num > 1) {
                    gift_curr_num = gift_curr_num - 1;
                    gift_num_input.setText("" + gift_curr_num);
                } else {
                    Toast.makeText(getContext(), "最小为1", Toast.LENGTH_SHORT).show();
                }
            }
        });

        gift_tianjia.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String trim = gift_num_input.getText().toString().trim();
                int gift_curr_num = giftCount(trim);
                // An unreadable count is taken as 0, so plus then shows 1.
                gift_curr_num = gift_curr_num + 1;
                gift_num_input.setText("" + gift_curr_num);
            }
        });

        gift_pay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtils.e("print", "确定支付");
                String trim = gift_num_input.getText().toString().trim();
                gift_curr_num = giftCount(trim);
                LogUtils.e("print", "送的礼物数量：" + gift_curr_num);
                // A positive count sends a payment request to the page (isGift true) with price,
                // ids, payment method, title and count as strings. The popup closes whatever was
                // entered.
                if (gift_curr_num > 0) {
                    Map<Object, Object> msg = new HashMap<Object, Object>();
                    msg.put("price", giftBean.getPrice());
                    msg.put("targetId", giftBean.getId());
                    msg.put("priceId", giftBean.getPriceId());
                    msg.put("payment", "weixin");
                    msg.put("title", giftBean.getTitle());
                    msg.put("num", "" + gift_curr_num);
                    sendMsgListener.onSendMsgToH5(msg, true);
                    currPayGiftBean = giftBean;
                } else {
                    Toast.makeText(getContext(), "请输入正整数", Toast.LENGTH_SHORT).show();
                }
                window.dismiss();
            }
        });

        // 需要设置一下此参数，点击外边可消失
        window.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_normal));
        window.setTouchable(true);
        // 设置PopupWindow显示为下拉框形式
        window.showAsDropDown(contentView);
    }

    /** The count typed in the gift popup; an empty or non-numeric count is 0. */
    private static int giftCount(String text) {
        try {
            // A typed "-3" parses to -3, which the pay button rejects just like 0.
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    //录制播放是点击事件的处理
    private boolean controlIsShow = false;

    /**
     * Set on ACTION_DOWN and cleared by any gesture step; a touch that leaves it set is a tap.
     */
    private boolean showContrlView;

    /**
     * Pixels of drag along the gesture axis for each volume, brightness or seek step.
     */
    private static final int FACTOR = 100;

    /**
     * Toggles the recorded-lesson controls. Hiding them also closes the picker and brings the
     * download label back when the download is playing; showing them hides that label only when
     * another level is playing.
     */
    private void playRecordingVideo() {
        if (controlIsShow) {
            record_control.setVisibility(View.GONE);
            controlIsShow = false;
            definition_select_layout.setVisibility(View.GONE);
            definitionSelectIsShow = false;
            if (cacheDefinition != -1 && cacheDefinition == currDefinition) {
                download_tv.setVisibility(View.VISIBLE);
            }
        } else {
            record_control.setVisibility(View.VISIBLE);
            play_progress_layout.setVisibility(View.VISIBLE);

            controlIsShow = true;
            if (cacheDefinition != -1 && cacheDefinition != currDefinition) {
                download_tv.setVisibility(View.GONE);
            }
        }
    }

    //直播播放是点击事件的处理
    private void playLiveVideo() {
        // In full screen the live bar is toggled through showQuanpingButton and
        // hideQuanpingButton; embedded, only the full-screen button is toggled.
        if (controlIsShow) {
            if (!isSmall) {
                hideQuanpingButton();
            } else {
                quanping_live.setVisibility(View.GONE);
                controlIsShow = false;
            }
        } else {
            if (!isSmall) {
                showQuanpingButton();
            } else {
                quanping_live.setVisibility(View.VISIBLE);
                if (isInteraction && !TextUtils.isEmpty(roomId)) {
                }

                controlIsShow = true;
            }
        }
    }

    /**
     * For live lessons it shows the refresh button and the full-screen bar, and sets up the
     * payment configuration while APP_ID is null. For recorded lessons it shows the control bar
     * and progress row.
     */
    private void showQuanpingButton() {
        if (playIsLive) {
            quanping_live.setVisibility(View.GONE);
            refresh_btn.setVisibility(View.VISIBLE);
            live_quanping_control.setVisibility(View.VISIBLE);
            if (IcString.APP_ID == null) {
                Utils.initPayConfig();
            }

            // The membership check below runs last and decides the gift button when ismember is
            // "0" or "1"; this payment check settles it only for other values.
            if (!IcString.canPay && (freeGift == null || freeGift.size() == 0)){
                gift_btn.setVisibility(View.GONE);
            }
            if ("0".equals(ismember)) {
                gift_btn.setVisibility(View.GONE);
            } else if ("1".equals(ismember)) {
                gift_btn.setVisibility(View.VISIBLE);
            }

            controlIsShow = true;
        } else {
            record_control.setVisibility(View.VISIBLE);
            play_progress_layout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Live: closes the chat input, discards typed text and hides the bar. Recorded: hides the
     * controls, picker and progress row, and leaves controlIsShow to the caller.
     */
    private void hideQuanpingButton() {
        if (playIsLive) {
            input_chat_layout.setVisibility(View.GONE);
            live_quanping_control.setVisibility(View.GONE);
            input_chat.setText(null);
            controlIsShow = false;
        } else {
            record_control.setVisibility(View.GONE);
            definition_select_layout.setVisibility(View.GONE);
            definitionSelectIsShow = false;
            play_progress_layout.setVisibility(View.GONE);
        }
    }

    /**
     * Setting the path makes the player prepare it, and onPrepared then starts playback. It also
     * starts the NetState check that hide() stops.
     */
    private void videoStart() {
        if (mVideoView != null) {
            mVideoView.setVideoPath(mVideoPath);
        }
        progressBar.setVisibility(View.VISIBLE);
        NetState.getNetState();
    }

    /**
     * Starts playback, tells the user when the download is playing, and adds a one-second progress
     * updater. Each call adds another updater on the shared timer until hide() cancels it.
     */
    public void startPlayer() {
        if (mVideoView != null) {
            mVideoView.start();

            if (currDefinition != -1 && currDefinition == cacheDefinition) {
                Toast.makeText(getActivity(), "正在播放本地缓存", Toast.LENGTH_SHORT).show();
                download_tv.setVisibility(View.VISIBLE);
            } else {
                download_tv.setVisibility(View.GONE);
            }
        }
        getCurrProgress();
    }

    public void pausePlayer() {
        if (mVideoView != null) {
            mVideoView.pause();
        }
    }

    /**
     * Clears the URI and stops playback, then shows the play overlay again.
     */
    public void stopPlayer(boolean toSend) {
        if (mVideoView != null) {
            mVideoView.setVideoURI(null);
            mVideoView.clearFocus();
            mVideoView.pause();
            mVideoView.stopPlayback();
            LogUtils.e("play", "停止播放");
        }
        play_layout.setVisibility(View.VISIBLE);
    }

    /**
     * Set by hide() and cleared by show(); onPrepared reads it.
     */
    private boolean isHide = false;

    //隐藏播放器
    public void hide() {
        // Tears down playback when the player is closed. Cancelling both timers and setting them
        // to null lets later schedulers create fresh ones, since a cancelled Timer accepts no new
        // tasks.
        isHide = true;
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (proTimer != null) {
            proTimer.cancel();
            proTimer = null;
        }

        hideView();

        // Only a playing video reports its position (PLAY_LESSON_CHANGE) and clears the course and
        // lesson ids.
        if (mVideoView.isPlaying()) {
            outPosition = mVideoView.getCurrentPosition();
            LogUtils.e("print", "isPlaying..." + outPosition);

            //更新播放进度
            if (!playIsLive) {
                EventBus.getDefault().post(new UpdatePlayProgressEvent(currCourseId, currLessonId, outPosition, PLAY_LESSON_CHANGE));
            }
            currCourseId = "";
            currLessonId = "";
            stopPlayer(true);
        } else {
            stopPlayer(false);
        }
        WebMainActivity web = (WebMainActivity) getActivity();
        // Hides the host activity's player container and stops the network measurement.
        web.frameLayout.setVisibility(View.GONE);
        NetState.stopObtainNetState();
    }

    private void hideView() {
        if (playIsLive) {
            live_quanping_control.setVisibility(View.GONE);
        } else {
            record_control.setVisibility(View.GONE);
        }
        play_bgIV.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        download_tv.setVisibility(View.GONE);
    }

    public void changeLesson(String videoPath, boolean isLive, String currCourseId, String currLesson) {

    }

    private String currCourseId;

    private String currLessonId;

    /**
     * Resume point in milliseconds from show(); set to -1 by a manual play press.
     */
    private long currPosition;

    public boolean toGetNext = false;

    /**
     * Loads a lesson: resets state, reads the stored download synchronously, then starts recorded
     * lessons from the URL callback and live lessons at once.
     */
    public void show(String videoPath, boolean isLive, String currCourseId, String currLesson, long currPosition) {
        toGetNext = false;
        isHide = false;

        // The caller gives seconds; 90 becomes 90000 ms for seekTo.
        this.currPosition = currPosition * 1000;

        back_play.setVisibility(View.GONE);

        WebMainActivity web = (WebMainActivity) getActivity();
        // Storage, camera and microphone permissions are requested each time a lesson opens.
        web.open_perssion(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, 0);
        web.open_perssion(android.Manifest.permission.CAMERA, 1);
        web.open_perssion(android.Manifest.permission.RECORD_AUDIO, 2);

        // Brightness steps start from the current system value.
        currBrightness = BrightnessTools.getScreenBrightness(getActivity());

        isInteractiving = false;
        playIsLive = isLive;
        mVideoPath = videoPath;
        play_bgIV.setVisibility(View.VISIBLE);
        // Playback starts on definition 2 (index 1 below), and the label says so.
        definition_btn.setText("高清");
        // Both levels are reset here; videoIsDownload below may replace them with the level of a
        // stored download.
        currDefinition = 2;
        cacheDefinition = -1;
        play_progress.setProgress(0);
        currTime.setText("00:00");
        this.currCourseId = currCourseId;
        this.currLessonId = currLesson;
        // Recorded lessons wait for the URL list. Its callback reads cacheDefinition, which
        // videoIsDownload sets further down this method, so a download is kept only if the
        // callback arrives after that.
        if (!isLive) {
            quanping_live.setVisibility(View.GONE);
            play_button.setVisibility(View.VISIBLE);
            play_out.setVisibility(View.GONE);

            Utils.getTwoM3U8path(new DalvoDexTask.IRequestCallback() {
                @Override
                public void success(Object object) {
                    twoM3U8Urls = (List<String>) object;
                    LogUtils.e("print", "twoM3U8Urls=" + twoM3U8Urls);
                    // Playback starts only when at least two URLs arrived, and it starts on index
                    // 1, the entry switchDefinition(2) would load, unless a complete cached copy
                    // was found: its local path stays.
                    if (twoM3U8Urls != null && twoM3U8Urls.size() > 1) {
                        if (cacheDefinition == -1) {
                            mVideoPath = twoM3U8Urls.get(1);
                        }
                        playButtonPressed();
                    }
                }

                @Override
                public void error(String msg) {

                }
            }, videoPath, currCourseId, currLesson);

        } else {
            play_next.setVisibility(View.GONE);
            play_button.setVisibility(View.VISIBLE);
            play_out.setVisibility(View.GONE);

            // The lesson detail URL carries the course and lesson ids plus a key=value pair from
            // preferences; tId adds a path segment as elsewhere.
            SharedPreferences sp = getActivity().getSharedPreferences("user", Context.MODE_PRIVATE);
            String tId = sp.getString("tId", null);
            String key = sp.getString("key", null);
            String value = sp.getString("value", null);
            String requestPath;
            if (tId == null) {
                requestPath = IcString.HOME_PAGE + IcString.DOWNLOAD_BASE_PATH + "?courseId=" + currCourseId + "&lessonId=" + currLesson + "&" + key + "=" + value;
            } else {
                requestPath = IcString.HOME_PAGE + tId + "/" + IcString.DOWNLOAD_BASE_PATH + "?courseId=" + currCourseId + "&lessonId=" + currLesson + "&" + key + "=" + value;
            }
            LogUtils.e("print", "requestPath=" + requestPath);

            Utils.getLessonNews(new DalvoDexTask.IRequestCallback() {
                @Override
                public void success(Object object) {
                    LogUtils.e("print", "当前课程的数据信息：" + object);
                    try {
                        JSONObject root = new JSONObject(object + "");
                        if (root.has("liveType")) {
                            String liveType = root.getString("liveType");
                            LogUtils.e("print", "当前课程类型=" + liveType);
                            //等于3时，是互动课
                            if ("3".equals(liveType)) {
                                // A non-empty roomId shows the hands-up button; initInteractive
                                // later joins that room.
                                isInteraction = true;

                                LogUtils.e("print", "当前课程类型=" + liveType);
                                JSONObject lesson = root.getJSONObject("lesson");
                                roomId = lesson.getString("roomId");
                                if (!TextUtils.isEmpty(roomId)) {
                                    handsUpBtn.setVisibility(View.VISIBLE);
                                }
                            } else {
                                isInteraction = false;
                                handsUpBtn.setVisibility(View.GONE);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void error(String msg) {

                }
            }, requestPath);

        }

        //礼物数据的获取
        getGiftContent();

        LogUtils.e("play", "isLive=" + isLive);


        // Runs synchronously and may replace mVideoPath with a downloaded file and change the
        // level label.
        videoIsDownload(currCourseId, currLesson);

        // Live lessons skip the URL request and start here, after the download check.
        if (playIsLive) {
            playButtonPressed();
        }
    }

    /**
     * currDefinition is the level playing (1, 2 or 3; -1 before any lesson). cacheDefinition below
     * is the level of the complete download, or -1 when there is none.
     */
    private int currDefinition = -1;

    private int cacheDefinition = -1;


    /**
     * Only the first stored entry for the lesson counts. A finished entry whose files fail the
     * completeness test is deleted and the page is told with progress -1; a complete one becomes
     * the play path. A stored level outside 1–3 sets the path but leaves cacheDefinition, and so
     * currDefinition, at -1.
     */
    private void videoIsDownload(String currCourseId, String currLesson) {
        cacheDefinition = -1;
        List<CacheDbBean> cacheList = CacheDbCenter.getInstance(getContext()).getCacheList(currCourseId, currLesson);
        if (cacheList != null && cacheList.size() > 0) {
            CacheDbBean bean = cacheList.get(0);
            if (!TextUtils.isEmpty(bean.getM3u8Path()) && bean.getState() == DbString.CACHE_END) {
                File file = new File(bean.getM3u8Path());
                int isComplete = DownloadTestUtil.completeTest(file, null, null, null);
                if (isComplete == -1) {
                    Toast.makeText(getContext(), "缓存文件缺失，请重新下载", Toast.LENGTH_SHORT).show();
                    //更新缓存数据
                    CacheDbCenter.getInstance(getContext()).deleteByM3U8Path(bean.getM3u8Path());
                    //更新H5页面的下载
                    EventBus.getDefault().post(new UpdateProgressToH5Event(-1, currCourseId, currLesson));

                } else if (bean.getState() == DbString.CACHE_END) {
                    cachePath = bean.getM3u8Path();
                    mVideoPath = cachePath;
                    int definition = cacheList.get(0).getDefinition();
                    switch (definition) {
                        case 1:
                            definition_btn.setText("流畅");
                            cacheDefinition = 1;
                            break;
                        case 2:
                            definition_btn.setText("高清");
                            cacheDefinition = 2;
                            break;
                        case 3:
                            definition_btn.setText("超清");
                            cacheDefinition = 3;
                            break;
                        default:
                            break;
                    }
                    currDefinition = cacheDefinition;
                    // The download label is shown only for recorded lessons.
                    if (playIsLive) {
                        download_tv.setVisibility(View.GONE);
                    } else {
                        download_tv.setVisibility(View.VISIBLE);
                    }
                }
            }

        }
    }

    /**
     * Stream URLs indexed by level minus one, from the URL request in show().
     */
    private List<String> twoM3U8Urls;

    /**
     * Position saved by hide() when it stops a playing video.
     */
    private int outPosition = -1;

    /**
     * isSmall true asks for the embedded layout, false for full screen.
     */
    public interface IOnScreenStateChanagedListener {
        public boolean onScreenStateChanaged(boolean isSmall);
    }

    public boolean isSmall() {
        return isSmall;
    }

    private ShareSreenShowFragment screenFrg;

    private LiveVideoShowFragment remoteFrg;

    private LiveVideoShowFragment localFrg;

    private FrameLayout screenFL, remoteFL, localFL, switchFL;

    /**
     * Prepares the room engine: routes audio to a wired headset or the speaker, prefers a
     * connected Bluetooth headset, registers the room callbacks and then starts Init. Init's
     * result callback creates the render fragments and joins roomId.
     */
    private void initInteractive() {

        MeetingManager.getInstance().bIntercate = true;
        //如果是有线耳机，默认从耳机出声，否则默认外放
        audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        if (audioManager.isWiredHeadsetOn()) {
            setPlayoutSpeaker(false);
        } else {
            setPlayoutSpeaker(true);
        }

        //如果是蓝牙耳机模式，切换到蓝牙耳机
        if (audioManager.isBluetoothScoAvailableOffCall()) {
            if (audioManager.isBluetoothA2dpOn() || audioManager.isBluetoothScoOn()) {
                userBluetooth();
            }
        }

        initSTEvents();

        // Init's return value replaces bIntercate, so a failed start leaves it false.
        if (MeetingManager.getInstance().bIntercate) {
            MeetingManager.getInstance().bIntercate = MeetingManager.getInstance().Init(this, getContext(), roomId, userId, userName, passwd);
        }
    }

    private String roomId = null;

    private String passwd = "";

    /**
     * Enrolment flag from initUserNews; it is "0" until then, which blocks chat and hands-up.
     */
    private String ismember = "0";

    /**
     * Registers all room callbacks. They must be in place before Init, since the init result
     * triggers Join.
     */
    private void initSTEvents() {

        //初始化SDK结果的回调监听
        STRoomService.getInstance().setOnSTAVDEngineResult(new STRoomService.ISTInitResultListener() {
            @Override
            public void onInitResult(int result) {


                //回调，初始化成功后，初始化render view
                LogUtils.e("互动", "回调监听 onInitResult...result=" + result);
                InitStGlView();
                //连接房间
                MeetingManager.getInstance().Join(roomId, userId, userName, passwd, "");
            }
        });
        //停止摄像头的监听事件
        STRoomService.getInstance().setOnRemoteStateChanageListener(new STRoomService.INotifyRemoteStateChanage() {

            // When the camera is stopped from the room, the button shows whether it may be
            // reopened, then the video and the local preview close.
            @Override
            public void closeLocalVideo() {
                if (videoBtn != null) {
                    if (agreeOpenCam) {
                        videoBtn.setBackgroundResource(R.drawable.icon_cam);
                    } else {
                        videoBtn.setBackgroundResource(R.drawable.close_cam);
                    }

                    MeetingManager.getInstance().closeVideo();
                    closeLocalView();
                }
            }
        });

        //设置设备改变时的监听器
        STRoomService.getInstance().SetOnDeviceBeanChangedListener(new STRoomService.IDeviceBeanChanged() {

            // Each device change chooses again which videos fill the large and small frames.
            @Override
            public void deviceBeanChanged() {
                LogUtils.e("print", "OnDeviceBeanChangedListener...");
                ResetRenderView();
            }
        });

        //举手请求的结果
        MeetingManager.getInstance().setOnRequestResultListener(new MeetingManager.IOnRequestResult() {
            @Override
            public void onRequestResult(int status) {
                // Status 0 means approved: the session becomes interactive, publishing is
                // refreshed and the UI switches on the main thread. Status -1 means refused:
                // permissions reset and the room is left. reflshInteractiveView(false) then runs
                // for every status and undoes any frame swap.
                if (status == 0) {
                    //允许发言后进入互动
                    LogUtils.e("print", "isChangeScree5=" + isChangeScree);
                    isInteractiving = true;
                    STRoomService.getInstance().NotifyPublishedChanged();
                    MeetingManager.getInstance().RefrshHandsUpValue(MeetingManager.getInstance().getAllowHandsUpValue());
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hideLiveView();
                                interactive_layout.setVisibility(View.VISIBLE);
                                showRemoteView();
                                // openAudio is tried up to three times; the microphone button
                                // appears only once a call succeeds.
                                for (int i = 0; i < 3; i++) {
                                    Boolean isOpen = MeetingManager.getInstance().openAudio();
                                    LogUtils.e("互动", "isOpen1=" + isOpen);
                                    if (isOpen) {
                                        LogUtils.e("互动", "isOpen2=" + isOpen);
                                        ivMicctlBtn.setBackgroundResource(R.drawable.hua_tong_pressed);
                                        ivMicctlBtn.setVisibility(View.VISIBLE);
                                        break;
                                    }
                                }

                            }
                        });
                    }

                } else if (status == -1) {
                    Toast.makeText(getActivity(), "举手被拒绝！", Toast.LENGTH_SHORT).show();
                    refresh_btn.setVisibility(View.VISIBLE);
                    agreeOpenCam = true;
                    agreeOpenMic = true;
                    isInteractiving = false;
                    if (MeetingManager.getInstance().hasJoin) {
                        back();
                    }
                }
                reflshInteractiveView(false);
            }
        });

        // Audio state changes are forwarded to the page and mirrored on the microphone button.
        STRoomService.getInstance().setOnAudioStateChanageListener(new STRoomService.IAudioOpenChanged() {
            @Override
            public void onAudioStateChanged(boolean open) {
                if (open) {
                    sendOrder(ORDER_MIC, POSITIVE);
                    LogUtils.e("互动", "isOpen2=" + open);
                    ivMicctlBtn.setBackgroundResource(R.drawable.hua_tong_pressed);
                    ivMicctlBtn.setVisibility(View.VISIBLE);
                } else {
                    sendOrder(ORDER_MIC, NEGATIVE);
                    LogUtils.e("互动", "isOpen2=" + open);
                    ivMicctlBtn.setBackgroundResource(R.drawable.hua_tong);
                    ivMicctlBtn.setVisibility(View.VISIBLE);
                }
            }
        });
    }


    /**
     * Stops the player and hides the video, poster and overlays so that the room views show.
     */
    private void hideLiveView() {
        stopPlayer(true);
        if (!playIsLive) {
            EventBus.getDefault().post(new UpdatePlayProgressEvent(currCourseId, currLessonId, mVideoView.getCurrentPosition(), PLAY_LESSON_CHANGE));
        }
        play_bgIV.setVisibility(View.GONE);
        mVideoView.setVisibility(View.GONE);
        play_layout.setVisibility(View.GONE);
        refresh_btn.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
    }


    private void ResetRenderView() {
        ShowRenderScreenToUser();
    }

    /**
     * Devices chosen by setShowDevices: curDevice for the large frame, preDevice for the small
     * one.
     */
    VideoDevice curDevice = null;
    VideoDevice preDevice = null;

    private void ShowRenderScreenToUser() {
        Log.e("ShowRenderScreenToUser", "into  ShowRenderScreenToUser");
        setShowDevices();
        ShowFullScreenFragment();
        ShowSmallScreenFragment();
    }

    private ViewGroup.LayoutParams sreenInitParams;

    /**
     * Shows curDevice in the large frame, attaching the fragment if needed. The render is reset
     * only when the device id changes, and a zoomed view is returned to normal first. With no
     * device, the frame and fragment are hidden and the device id cleared.
     */
    private void ShowFullScreenFragment() {
        Log.e("ShowFullScreenFragment", "ShowFullScreenFragment");
        if (curDevice != null) {
            screenFL.setVisibility(View.VISIBLE);
            if (screenFrg != null) {
                if (!screenFrg.isAdded()) {
                    getActivity().getSupportFragmentManager().beginTransaction().add(R.id.id_ScreenShow, screenFrg).commitAllowingStateLoss();
                } else {
                    getActivity().getSupportFragmentManager().beginTransaction().show(screenFrg).commitAllowingStateLoss();
                }
                screenFrg.Show();
                if (!curDevice.getId().equalsIgnoreCase(screenFrg.getDeviceId())) {
                    if (screenFrg.isbIsZoomed()) {
                        screenFrg.ZoomtoNormalView();
                    }
                    Log.e("ShowFullScreenFragment", "ResetVideoRender");
                    screenFrg.ResetVideoRender(curDevice.getId());
                }
            }
        } else {
            screenFL.setVisibility(View.GONE);
            if (screenFrg != null) {
                if (screenFrg.isbIsZoomed()) {
                    screenFrg.ZoomtoNormalView();
                }
                getActivity().getSupportFragmentManager().beginTransaction().hide(screenFrg).commitAllowingStateLoss();
                screenFrg.Hide();
                screenFrg.clearDeviceId();
            }
        }
    }

    /**
     * Does the same for preDevice in the small frame. When that device is already shown it returns
     * early, so reflshInteractiveView(true) runs only after a new render or when remoteFrg is
     * null.
     */
    private void ShowSmallScreenFragment() {
        Log.e("ShowSmallScreenFragment", "ShowSmallScreenFragment");
        if (preDevice != null) {
            remoteFL.setVisibility(View.VISIBLE);
            if (remoteFrg != null) {
                if (!remoteFrg.isAdded()) {
                    getActivity().getSupportFragmentManager().beginTransaction().add(R.id.id_RemoteVideShow, remoteFrg).commitAllowingStateLoss();
                } else {
                    getActivity().getSupportFragmentManager().beginTransaction().show(remoteFrg).commitAllowingStateLoss();
                }
                remoteFrg.Show();
                if (preDevice.getId().equalsIgnoreCase(remoteFrg.getDeviceId())) {
                    return;
                }
                Log.e("ShowSmallScreenFragment", "ResetVideoRender");
                remoteFrg.ResetVideoRender(preDevice.getId());
            }
            reflshInteractiveView(true);
        } else {
            remoteFL.setVisibility(View.GONE);
            if (remoteFrg != null) {
                getActivity().getSupportFragmentManager().beginTransaction().hide(remoteFrg).commitAllowingStateLoss();
                remoteFrg.Hide();
                remoteFrg.clearDeviceId();
            }
        }
    }


    /**
     * With a shared screen, the screen takes the large frame and the highest-role camera the small
     * one. Without one, the highest-role camera takes the large frame and the small one stays
     * empty. An exception leaves the picks made so far.
     */
    private void setShowDevices() {
        VideoDevice scree, small;
        scree = small = null;
        DeviceComparator dc = new DeviceComparator();
        LinkedList<VideoDevice> listDevices = STRoomService.getInstance().getDisplayedVideos();
        LinkedList<VideoDevice> listScreeVideos = STRoomService.getInstance().getDisplayedScreeVideos();
        // Sorts the camera list in place with DeviceComparator, so that order breaks ties between
        // devices of the same role.
        Collections.sort(listDevices, dc);
        try {
            LogUtils.e("互动", "listDevices=" + listDevices + "   listScreeVideos=" + listScreeVideos);
            if (listScreeVideos != null && listScreeVideos.size() > 0) {
                scree = listScreeVideos.poll();
                small = takeDeviceByRole(listDevices);
            } else {
                scree = takeDeviceByRole(listDevices);
                small = null;
            }
        } catch (Exception e) {
        }

        curDevice = scree;
        preDevice = small;

        if (curDevice != null) {
            Log.e("resetDeviceWeight", "curDevice  === " + curDevice.toString());
        }
        Log.e("resetDeviceWeight", "preDevice  === " + preDevice + "  scree=" + scree);
        if (preDevice != null) {
            Log.e("resetDeviceWeight", "preDevice  === " + preDevice.toString());
        }
    }


    // 按角色优先级挑选一个设备，并从列表中移除
    private VideoDevice takeDeviceByRole(LinkedList<VideoDevice> listDevices) {
        // Checks the level flags 128, then 64, 16 and 4; within one flag the first device in list
        // order wins and is removed from the passed list. Removing inside the for-each does not
        // throw because the return follows at once.
        VideoDevice small = null;
        if (listDevices == null || listDevices.size() == 0)
            return small;
        for (VideoDevice item : listDevices) {
            if (RoleLevelPrivilege.hasFlag(item.getLevel(), 128)) {
                small = item;
                listDevices.remove(item);
                LogUtils.e("互动", "当前展示的是主讲教室画面");
                return small;
            }
        }

        for (VideoDevice item : listDevices) {
            if (RoleLevelPrivilege.hasFlag(item.getLevel(), 64)) {
                small = item;
                listDevices.remove(item);
                LogUtils.e("互动", "当前展示的是主讲人画面");
                return small;
            }
        }

        for (VideoDevice item : listDevices) {
            if (RoleLevelPrivilege.hasFlag(item.getLevel(), 16)) {
                small = item;
                listDevices.remove(item);
                LogUtils.e("互动", "当前展示的是听课教师画面");
                return small;
            }
        }

        for (VideoDevice item : listDevices) {
            if (RoleLevelPrivilege.hasFlag(item.getLevel(), 4)) {
                small = item;
                listDevices.remove(item);
                LogUtils.e("互动", "当前展示的是助教画面");
                return small;
            }
        }

        return small;
    }


    /**
     * Creates and attaches the local, remote and screen fragments, then hides all three one second
     * later on the shared timer, so they show only once devices are chosen.
     */
    private void InitStGlView() {
        localFrg = LiveVideoShowFragment.newInstance(true);
        getActivity().getSupportFragmentManager().beginTransaction().add(R.id.id_localShow, localFrg).commitAllowingStateLoss();
        remoteFrg = LiveVideoShowFragment.newInstance(false);
        getActivity().getSupportFragmentManager().beginTransaction().add(R.id.id_interactive_show, remoteFrg).commitAllowingStateLoss();
        screenFrg = ShareSreenShowFragment.newInstance();
        getActivity().getSupportFragmentManager().beginTransaction().add(R.id.id_ScreenShow, screenFrg).commitAllowingStateLoss();

        //延时隐藏所有展示界面
        if (timer == null) {
            timer = new Timer();
        }
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideAllRenderView();
                        }
                    });
                }
            }
        }, 1 * 1000);

    }

    /**
     * API 3 and 4 switch only the audio mode; Samsung on API 5–7 switches mode and speakerphone in
     * a fixed order; every other device only toggles speakerphone. Returns true in every branch.
     */
    private boolean setPlayoutSpeaker(boolean loudspeakerOn) {
        int apiLevel = Build.VERSION.SDK_INT;
        AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        if ((android.os.Build.VERSION_CODES.CUPCAKE == apiLevel) ||
                (android.os.Build.VERSION_CODES.DONUT == apiLevel)) {
            // API 3/4 只通过模式切换
            if (loudspeakerOn) {
                audioManager.setMode(AudioManager.MODE_NORMAL);
            } else {
                audioManager.setMode(AudioManager.MODE_IN_CALL);
            }

        } else if (Build.BRAND.equals("Samsung") || Build.BRAND.equals("samsung")) {
            // 三星 API 5/6/7 需要同时切换模式
            if ((android.os.Build.VERSION_CODES.ECLAIR == apiLevel)
                    || (android.os.Build.VERSION_CODES.ECLAIR_0_1 == apiLevel)
                    || (android.os.Build.VERSION_CODES.ECLAIR_MR1 == apiLevel)) {

                if (loudspeakerOn) {
                    audioManager.setMode(AudioManager.MODE_IN_CALL);
                    audioManager.setSpeakerphoneOn(loudspeakerOn);

                } else {
                    audioManager.setSpeakerphoneOn(loudspeakerOn);
                    audioManager.setMode(AudioManager.MODE_NORMAL);

                }

            } else {
                audioManager.setSpeakerphoneOn(loudspeakerOn);
            }

        } else {
            audioManager.setSpeakerphoneOn(loudspeakerOn);
        }

        return true;
    }

    private AudioManager audioManager;

    /**
     * Restarts the SCO link and waits. The receiver turns on A2DP and SCO routing at the first
     * CONNECTED state and then unregisters itself.
     */
    private boolean userBluetooth() {
        //连接蓝牙设备
        audioManager.stopBluetoothSco();
        audioManager.startBluetoothSco();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
                if (AudioManager.SCO_AUDIO_STATE_CONNECTED == state) {
                    audioManager.setBluetoothA2dpOn(true);
                    audioManager.setBluetoothScoOn(true);
                    getContext().unregisterReceiver(this);
                }
            }
        };
        getContext().registerReceiver(receiver, new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED));
        return true;
    }

    //举手申请发言的逻辑
    private void handsUpToDo() {
        // Clearing isBackChat lets a join result that arrives later go on to raise the hand;
        // back() sets it so such a result leaves the room instead.
        isBackChat = false;
        processHandsUpClicked();
    }

    /**
     * A raise is pending: set by the button and cleared once the request is sent or fails.
     */
    private boolean isHandsUp = false;

    private boolean isUnHandsUp = false;

    //先申请后发言的发言申请逻辑
    private void processHandsUpClicked() {

        // Raising: permissions reset, the engine starts, and if the room is already joined the
        // hand goes up at once; otherwise the join-result listener raises it after joining.
        // Lowering: on success the flag, icon and page are reset and the room is left.
        if (!MeetingManager.getInstance().bHandsupFlag) {

            LogUtils.e("互动", "发言申请中...");
            agreeOpenCam = true;
            agreeOpenMic = true;
            isInteractiving = false;
            initInteractive();
            if (MeetingManager.getInstance().hasJoin) {
                if (MeetingManager.getInstance().HandsUp()) {
                    MeetingManager.getInstance().bHandsupFlag = true;
                    handsUpBtn.setBackgroundResource(R.drawable.ju_shou_on);
                } else {
                    LogUtils.e("互动", "举手发言失败，请稍后再试 ！");
                    ToastUtil.getInstance().toastMsg("举手发言失败，请稍后再试 ！");
                }
                isHandsUp = false;
                handUpBtnTips.setVisibility(View.GONE);
            } else {
                // first join room
                STRoomService.getInstance().setOnSTJoinResult(new STRoomService.ISTJoinResultListener() {

                    @Override
                    public void onJoinResult(int result) {
                        LogUtils.e("互动", "回调监听 onJoinResult...result=" + result);
                        if (result == 0) {
                            MeetingManager.getInstance().hasJoin = true;
                            // A join that completes after the user returned to the small view or
                            // left the room is undone with back().
                            if (isSmall() || isBackChat) {
                                back();
                            } else {
                                STRoomService.getInstance().initService(L3PlayFragment.this);
                                if (MeetingManager.getInstance().HandsUp()) {
                                    MeetingManager.getInstance().bHandsupFlag = true;
                                    handsUpBtn.setBackgroundResource(R.drawable.ju_shou_on);
                                } else {
                                    LogUtils.e("互动", "举手发言失败，请稍后再试 ！");
                                    ToastUtil.getInstance().toastMsg("举手发言失败，请稍后再试 ！");
                                }
                                handUpBtnTips.setVisibility(View.GONE);
                                // Outside the voice hands-up mode the request is approved locally
                                // at once.
                                if (!MeetingManager.getInstance().IsVoiceHandsUpType()) {
                                    MeetingManager.getInstance().agreeRequest(true);
                                }
                                isHandsUp = false;
                            }

                        } else {

                            // Any non-zero result is shown as the engine's error text for that
                            // code.
                            String errMsg = STRoomService.getInstance().getErrorInfoByCode(result);
                            ToastUtil.getInstance().toastMsg(errMsg);

                        }

                    }
                });
            }
        } else {
            LogUtils.e("互动", "取消举手");
            if (MeetingManager.getInstance().UnHandsUp()) {
                MeetingManager.getInstance().bHandsupFlag = false;
                handsUpBtn.setBackgroundResource(R.drawable.ju_shou);
                refresh_btn.setVisibility(View.VISIBLE);
                sendOrder(ORDER_SPEAK, NEGATIVE);
                if (MeetingManager.getInstance().hasJoin) {
                    back();
                }
            }
            handUpBtnTips.setVisibility(View.GONE);
        }

    }

    //取消举手后的一系列逻辑
    private void cancelHandsUp() {
        // Returns the screen to plain video: margins reset, room frames emptied and hidden, and
        // buttons back to their idle icons.
        clearRemoteFL();
        mVideoView.setVisibility(View.VISIBLE);
        refresh_btn.setVisibility(View.VISIBLE);
        interactive_layout.setVisibility(View.GONE);
        videoBtn.setBackgroundResource(R.drawable.camare);
        ivMicctlBtn.setBackgroundResource(R.drawable.hua_tong);
        handsUpBtn.setBackgroundResource(R.drawable.ju_shou);
        screenFL.removeAllViews();
        remoteFL.removeAllViews();
        localFL.removeAllViews();
        screenFL.setVisibility(View.GONE);
        remoteFL.setVisibility(View.GONE);
        localFL.setVisibility(View.GONE);
        switchFL.setVisibility(View.GONE);
        handUpBtnTips.setVisibility(View.GONE);

    }

    //自由发言的发言申请逻辑
    private void processFreeTypeHandsUpClicked() {
        // Toggles the user's audio and tells the page; it needs getMe() to return a user.
        if (!MeetingManager.getInstance().getMe().getStatus().isAudioOn()) {
            LogUtils.e("互动", "立即发言");

            Boolean isOpen = MeetingManager.getInstance().openAudio();
            sendOrder(ORDER_MIC, POSITIVE);
            LogUtils.e("互动", "音频打开了吗3？" + isOpen);
        } else {
            //已开则关闭音频
            LogUtils.e("互动", "取消发言");
            MeetingManager.getInstance().closeAudio();
            sendOrder(ORDER_MIC, NEGATIVE);
        }
    }

    /**
     * Teacher permission flags: getOrder's allow and prohibit calls set them, and hands-up and
     * back() reset them to true.
     */
    private boolean agreeOpenCam = true;

    private boolean agreeOpenMic = true;

    //打开关闭摄像头的逻辑
    private void videoClickToDo() {
        // In the voice hands-up mode the camera opens only when isHandsUpAgreed returns true;
        // otherwise the camera is toggled according to the user's current video state.
        if (MeetingManager.getInstance().getMe() == null) {
            return;
        }

        if (MeetingManager.getInstance().IsVoiceHandsUpType() && !isHandsUpAgreed()) {
            LogUtils.e("互动", "请先申请举手!");
            return;
        }

        //未开则打开摄像头
        if (!MeetingManager.getInstance().getMe().getStatus().isVideoOn()) {
            Log.e("isVideoOn", "false");
            boolean isOpen = MeetingManager.getInstance().openLocalVideo();
            Log.e("互动", "本地摄像头打开了吗？" + isOpen);
            if (isOpen) { //打开成功
                // The small frame is lifted above the local preview before the preview opens.
                toTopRemoteFL();
                videoBtn.setBackgroundResource(R.drawable.camare_pressed);
                sendOrder(ORDER_CAMERA, POSITIVE);
                openLocalView();
            } else { //打开失败
                Toast.makeText(getActivity(), "本地摄像头打开失败！", Toast.LENGTH_SHORT).show();
                boolean isClosed = MeetingManager.getInstance().closeVideo();
                LogUtils.e("print", "关闭本地摄像头=" + isClosed);
            }
        } else {  // 已开则关闭摄像头
            Log.e("isVideoOn", "true");
            // Undoes toTopRemoteFL before the preview closes.
            clearRemoteFL();
            videoBtn.setBackgroundResource(R.drawable.camare);
            boolean isClose = MeetingManager.getInstance().closeVideo();
            Log.e("互动", "本地摄像头关闭了吗？" + isClose);
            sendOrder(ORDER_CAMERA, NEGATIVE);
            closeLocalView();
        }
    }

    /**
     * Whichever frame is small (screenFL once swapped, remoteFL otherwise) gets a bottom margin
     * equal to the local preview's height, e.g. 240 px for a 240 px preview.
     */
    private void toTopRemoteFL() {
        if (remoteFL == null || screenFL == null || localFL == null) {
            return;
        }
        if (isChangeScree) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) screenFL.getLayoutParams();
            params.leftMargin = 0;
            params.bottomMargin = localFL.getHeight();
            screenFL.setLayoutParams(params);
        } else {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) remoteFL.getLayoutParams();
            params.leftMargin = 0;
            params.bottomMargin = localFL.getHeight();
            remoteFL.setLayoutParams(params);
        }
    }

    /**
     * Sets the small frame's margins back to zero, undoing toTopRemoteFL.
     */
    private void clearRemoteFL() {
        if (remoteFL == null) {
            return;
        }
        if (isChangeScree) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) screenFL.getLayoutParams();
            params.leftMargin = 0;
            params.bottomMargin = 0;
            screenFL.setLayoutParams(params);
        } else {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) remoteFL.getLayoutParams();
            params.leftMargin = 0;
            params.bottomMargin = 0;
            remoteFL.setLayoutParams(params);
        }
    }

    public LiveVideoShowFragment getLocalFrg() {
        return localFrg;
    }

    public LiveVideoShowFragment getRemoteFrg() {
        return remoteFrg;
    }


    //隐藏本地摄像头展示
    private void closeLocalView() {
        // Hides the preview fragment and frame; localViewIsOpen false stops drags from avoiding
        // the bottom-left corner.
        if (localFrg == null) {
            return;
        }

        {
            localFL.setVisibility(View.GONE);
            getActivity().getSupportFragmentManager()
                    .beginTransaction()
                    .hide(localFrg).commitAllowingStateLoss();
            localFrg.Hide();
            LogUtils.e("互动", "隐藏本地展示");
            localViewIsOpen = false;
        }
    }

    //打开本地摄像头展示
    public void openLocalView() {
        // Attaches the preview fragment on first use and shows it after that; localViewIsOpen then
        // makes drags keep clear of its corner.
        if (localFrg == null) {
            return;
        }
        if (!localFrg.isAdded()) {
            getActivity().getSupportFragmentManager().beginTransaction().add(R.id.id_localShow, localFrg).commitAllowingStateLoss();
        } else {
            getActivity().getSupportFragmentManager().beginTransaction().show(localFrg).commitAllowingStateLoss();
        }
        localFL.setVisibility(View.VISIBLE);
        localFrg.Show();
        LogUtils.e("互动", "打开本地展示");
        localViewIsOpen = true;
    }

    private boolean localViewIsOpen = false;

    //隐藏所有的展示界面
    private void hideAllRenderView() {

        // Hides whichever fragments exist, without clearing their device ids.
        if (localFrg != null) {
            localFL.setVisibility(View.GONE);
            getActivity().getSupportFragmentManager()
                    .beginTransaction()
                    .hide(localFrg)
                    .commitAllowingStateLoss();
            localFrg.Hide();
        }

        if (remoteFrg != null) {
            remoteFL.setVisibility(View.GONE);
            getActivity().getSupportFragmentManager()
                    .beginTransaction()
                    .hide(remoteFrg)
                    .commitAllowingStateLoss();
            remoteFrg.Hide();

        }
        if (screenFrg != null) {
            screenFL.setVisibility(View.GONE);
            getActivity().getSupportFragmentManager()
                    .beginTransaction()
                    .hide(screenFrg)
                    .commitAllowingStateLoss();
            screenFrg.Hide();
        }
    }

    /**
     * A null video list means the engine has nothing to show yet; otherwise the large and small
     * frames are filled.
     */
    private void showRemoteView() {
        Log.i("showRemoteView", "showRemoteView");
        if (STRoomService.getInstance().getDisplayedVideos() == null) {
            ToastUtil.getInstance().toastMsg("远端桌面或视频尚未共享..");
            return;
        }

        ShowRenderScreenToUser();
    }


    //检查举手状态
    private void checkHandsUpState() {

        // Reads the hands-up record stored in the room data as JSON; a missing status counts as 0.
        // Status 2 opens audio, 1 resets the icon, and any other value resets the icon and the
        // microphone button.
        if (MeetingManager.getInstance().getAppData(MeetingManager.getInstance().getHandsUpKey()) == null) {
            return;
        }

        String handsUpValue = MeetingManager.getInstance().getAppData(MeetingManager.getInstance().getHandsUpKey());

        LogUtils.e("互动", "L3PlayFragment  checkHandsUpState handsUpValue=" + handsUpValue);
        int status = 0;
        try {
            JSONObject jsonObj = new JSONObject(handsUpValue);
            if (jsonObj.has("status")) {
                status = jsonObj.getInt("status");
            }

            if (status == 2) {
                Boolean isOpen = MeetingManager.getInstance().openAudio();
                LogUtils.e("互动", "音频打开了吗1？" + isOpen);
            } else if (status == 1) {
                handsUpBtn.setBackgroundResource(R.drawable.ju_shou);
            } else {
                setHandupBtnState(false);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * true shows the raised-hand icon and the active microphone; false resets both and clears the
     * local mute flag.
     */
    private void setHandupBtnState(boolean bHandsup) {
        if (bHandsup == true) {
            handsUpBtn.setBackgroundResource(R.drawable.ju_shou_on);
            ivMicctlBtn.setBackgroundResource(R.drawable.hua_tong_pressed);
            ivMicctlBtn.setVisibility(View.VISIBLE);
        } else {
            handsUpBtn.setBackgroundResource(R.drawable.ju_shou);
            isMuteMic = false;
            ivMicctlBtn.setVisibility(View.GONE);
            ivMicctlBtn.setBackgroundResource(R.drawable.hua_tong);
        }
    }

    //检查举手发言是否被允许，没有举手数据时视为允许
    private boolean isHandsUpAgreed() {
        // Only status 2 counts as agreed. Invalid JSON throws before any assignment, so the result
        // stays true, as it is with no data.
        boolean interactMdoeIsPermit = true;

        if (MeetingManager.getInstance().getAppData(MeetingManager.getInstance().getHandsUpKey()) == null) {
            return interactMdoeIsPermit;
        }

        String handsUpValue = MeetingManager.getInstance().getAppData(MeetingManager.getInstance().getHandsUpKey());
        LogUtils.e("互动", "L3PlayFragment handsUpValue=" + handsUpValue);
        int status = 0;
        try {
            JSONObject jsonObj = new JSONObject(handsUpValue);
            if (jsonObj.has("status")) {
                status = jsonObj.getInt("status");
            }

            if (status == 2) {
                interactMdoeIsPermit = true;
            } else if (status == 1) {
                interactMdoeIsPermit = false;
            } else {
                interactMdoeIsPermit = false;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return interactMdoeIsPermit;
    }


    private boolean isMuteMic;

    private Button ivMicctlBtn, videoBtn;

    private ImageButton handsUpBtn, refresh_btn;

    /**
     * True once the lesson details report type "3".
     */
    private boolean isInteraction = false;

    private TextView tvSound, handUpBtnTips;

    /**
     * Re-stacks the frames in switchFL, where index 0 is drawn first and so lies underneath. A
     * call that is not the user's own swap (false) while the frames are swapped restores the
     * initial params and order and clears isChangeScree; otherwise whichever frame is large is
     * moved to the back.
     */
    public void reflshInteractiveView(boolean isMySetting) {
        if (screenFrg == null || remoteFrg == null || localFL == null) {
            return;
        }
        if (isChangeScree && !isMySetting) {
            screenFL.setLayoutParams(sreenInitParams);
            remoteInitParams.leftMargin = 0;
            remoteInitParams.bottomMargin = 0;
            remoteFL.setLayoutParams(remoteInitParams);
            switchFL.removeView(screenFL);
            switchFL.addView(screenFL, 0);
            isChangeScree = false;
        } else if (isChangeScree) {
            switchFL.removeView(remoteFL);
            switchFL.addView(remoteFL, 0);
        } else {
            switchFL.removeView(screenFL);
            switchFL.addView(screenFL, 0);
        }
        int childCount = switchFL.getChildCount();
        LogUtils.e("print", "子控件的数量：" + childCount);
    }

    /**
     * Swaps the large and small frames by exchanging layout params; the small params take margins
     * from where the dragged view sits now. Example: with bottom 1080, a remote frame at left 40
     * and bottom 900 gives leftMargin 40 and bottomMargin 180, so after the swap screenFL appears
     * where remoteFL was.
     */
    private void switchRenderSource(int bottom) {
        if (screenFrg == null || remoteFrg == null)
            return;
        if (!isChangeScree) {

            ViewGroup.LayoutParams fullparams = screenFL.getLayoutParams();
            FrameLayout.LayoutParams smallParams = (FrameLayout.LayoutParams) remoteFL.getLayoutParams();
            smallParams.leftMargin = remoteFL.getLeft();
            smallParams.bottomMargin = bottom - remoteFL.getBottom();
            LogUtils.e("print", "isChangeScree left=" + remoteFL.getLeft() + " bottom=" + remoteFL.getBottom());
            LogUtils.e("print", "top=" + remoteFL.getTop() + "  bottom=" + remoteFL.getBottom() + "  left=" + remoteFL.getLeft() + " right=" + remoteFL.getRight());
            screenFL.setLayoutParams(smallParams);
            remoteFL.setLayoutParams(fullparams);
            switchFL.removeView(remoteFL);
            switchFL.addView(remoteFL, 0);
            isChangeScree = true;
            LogUtils.e("print", "isChangeScree1=" + isChangeScree);
        } else {
            FrameLayout.LayoutParams smallParams = (FrameLayout.LayoutParams) screenFL.getLayoutParams();
            ViewGroup.LayoutParams fullparams = remoteFL.getLayoutParams();
            smallParams.leftMargin = screenFL.getLeft();
            smallParams.bottomMargin = bottom - screenFL.getBottom();
            screenFL.setLayoutParams(fullparams);
            remoteFL.setLayoutParams(smallParams);
            switchFL.removeView(screenFL);
            switchFL.addView(screenFL, 0);
            isChangeScree = false;
            LogUtils.e("print", "isChangeScree2=" + isChangeScree);
        }
    }

    /**
     * Leaves the room and returns to the stream. The page is told first, then the room, UI and
     * manager are cleared, the stream restarts and the flags reset. isBackChat makes a late join
     * leave instead of raising the hand, and isUnHandsUp clears after 500 ms to absorb repeat
     * taps.
     */
    public void back() {
        LogUtils.e("互动", "back...");

        //通知H5取消发言申请
        sendOrder(ORDER_SPEAK, NEGATIVE);

        MeetingManager.getInstance().bIntercate = false;
        leaveConference();

        cancelHandsUp();
        MeetingManager.getInstance().clear();
        videoStart();

        agreeOpenCam = true;
        agreeOpenMic = true;
        isInteractiving = false;
        isBackChat = true;
        isHandsUp = false;

        //防止重复点击
        if (timer == null) {
            timer = new Timer();
        }
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                isUnHandsUp = false;
            }
        }, 500);

    }

    /**
     * Removes the remote and screen renders before leaving; the fragments are set to null so
     * InitStGlView makes new ones for the next join.
     */
    private void leaveConference() {

        if (screenFrg != null) {
            screenFrg.removeVideoRender();
            screenFrg = null;

        }
        if (remoteFrg != null) {
            remoteFrg.removeVideoRender();
            remoteFrg = null;
        }

        MeetingManager.getInstance().leave();
    }

    //发送命令给H5
    public void sendOrder(String order, String value) {
        // Sent as {type: "messType", data: {messType: order, status: value}}, e.g. applyMic with
        // "0" when the microphone goes off; nothing is sent while no listener is set.
        if (sendMsgListener != null) {
            Map<Object, Object> msg = new HashMap<>();
            Map<Object, Object> data = new HashMap<>();
            msg.put("type", "messType");
            data.put("messType", order);
            data.put("status", value);
            msg.put("data", data);
            sendMsgListener.onSendMsgToH5(msg, false);
        }
    }


    //是否能发言
    public void getOrder(String messType, int userId, int status) {

        // Applies the teacher's allow messages for this user only: the int id is compared as text
        // with userId, so 42 matches "42". Status 1 allows and 0 prohibits; other values and
        // message types are ignored.
        LogUtils.e("互动", "允许发言 this.userId=" + this.userId + "  userId=" + userId);

        if (TextUtils.isEmpty(this.userId) || !this.userId.equals(userId + "")) {
            return;
        }

        if (TextUtils.isEmpty(messType)) {
            return;
        }

        switch (messType) {
            case "allowSpeak":
                LogUtils.e("互动", "允许发言 allowSpeak status=" + status);
                if (status == 1) {
                    MeetingManager.getInstance().agreeRequest(true);
                } else if (status == 0) {
                    MeetingManager.getInstance().agreeRequest(false);
                }
                break;
            case "allowWebcam":
                LogUtils.e("互动", "允许打开摄像头 allowWebcam status=" + status);
                if (status == 1) {
                    //允许本地摄像头
                    allowCam();

                } else if (status == 0) {
                    //禁用摄像头
                    Toast.makeText(getActivity(), "本地摄像头被远程关闭了！", Toast.LENGTH_SHORT).show();
                    prohibitCam();
                }

                break;
            case "allowMic":
                LogUtils.e("互动", "允许打开麦克风 allowMic status=" + status);
                if (status == 1) {
                    //允许麦克风
                    allowMic();
                } else if (status == 0) {
                    //禁用麦克风
                    prohibitMic();
                }

                break;
        }
    }


    //允许麦克风
    private void allowMic() {
        // Allowing opens audio but mutes it at once, leaving the user to unmute with the button.
        agreeOpenMic = true;
        Boolean isOpen = MeetingManager.getInstance().openAudio();
        if (isOpen) {
            ivMicctlBtn.setBackgroundResource(R.drawable.hua_tong);
            ivMicctlBtn.setVisibility(View.VISIBLE);
            MeetingManager.getInstance().muteMicrophone();
        }
    }

    //禁用麦克风
    private void prohibitMic() {
        // Closes audio, tells the page the microphone is off and marks it forbidden until
        // allowMic.
        MeetingManager.getInstance().closeAudio();

        sendOrder(ORDER_MIC, NEGATIVE);
        ivMicctlBtn.setBackgroundResource(R.drawable.close_mic);
        agreeOpenMic = false;
    }

    //允许本地摄像头
    private void allowCam() {
        // Only re-enables the button; the camera stays off until the user taps it.
        agreeOpenCam = true;
        videoBtn.setBackgroundResource(R.drawable.camare);
    }

    //禁用摄像头
    private void prohibitCam() {
        // Closes the camera and preview, tells the page, and blocks the button until allowCam.
        boolean isClose = MeetingManager.getInstance().closeVideo();
        Log.e("互动", "本地摄像头关闭了吗？" + isClose);
        sendOrder(ORDER_CAMERA, NEGATIVE);
        closeLocalView();
        videoBtn.setBackgroundResource(R.drawable.close_cam);
        agreeOpenCam = false;
    }

    /**
     * Message types that sendOrder uses for speak, camera and microphone.
     */
    public static String ORDER_SPEAK = "applySpeak";

    public static String ORDER_CAMERA = "applyWebcam";

    public static String ORDER_MIC = "applyMic";

    public static String ALLOW_SPEAK = "allowSpeak";

    private Button back_btn;

    private String cachePath;

    private boolean isInteractiving = false;

    private boolean isBackChat = false;

    /**
     * Each second updates the times and the bar on the UI thread. The bar value is a percentage:
     * 30000 of 120000 ms gives 25. With duration and position both 0 the division is NaN, which
     * the int cast turns into 0.
     */
    public void getCurrProgress() {

        if (timer == null) {
            timer = new Timer();
        }
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (endTime != null && currTime != null) {
                                int duration = mVideoView.getDuration();
                                int currPosition = mVideoView.getCurrentPosition();

                                endTime.setText(Utils.time2String(duration));
                                currTime.setText(Utils.time2String(currPosition));
                                play_progress.setProgress((int) ((double) currPosition / (double) duration * 100));
                            }
                        }
                    });

                }

            }
        }, 1000, 1000);
    }

    /**
     * Marks full screen and sizes the video to the landscape size of the display, whichever way
     * the display reports it: 1080×1920 becomes 1920×1080.
     */
    public void landPlay() {
        play_out.setVisibility(View.VISIBLE);
        isSmall = false;
        if (playIsLive) {
            quanping_live.setVisibility(View.GONE);
            controlIsShow = false;
        } else {
            quanping.setVisibility(View.GONE);
            back_play.setVisibility(View.VISIBLE);
        }
        hideQuanpingButton();
        controlIsShow = false;
        int landWidth, landHeitht;
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int widthPixels = dm.widthPixels;
        int heightPixels = dm.heightPixels;
        if (widthPixels > heightPixels) {
            landWidth = widthPixels;
        } else {
            landWidth = heightPixels;
        }
        if (widthPixels > heightPixels) {
            landHeitht = heightPixels;
        } else {
            landHeitht = widthPixels;
        }
        LogUtils.e("play", "landWidth=" + landWidth + "  landHeitht=" + landHeitht);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(landWidth, landHeitht);
        mVideoView.setLayoutParams(params);

        if (!playIsLive && definitionSelectIsShow) {
            definition_select_layout.setVisibility(View.GONE);
            definitionSelectIsShow = false;
        }
    }

    /**
     * Back to the embedded layout: the chat and gift overlays are emptied, and a joined room is
     * left through back().
     */
    public void portraitPlay() {
        play_out.setVisibility(View.GONE);

        if (playIsLive) {
            isSmall = true;
        } else {
            quanping.setVisibility(View.VISIBLE);
            back_play.setVisibility(View.GONE);
        }
        hideQuanpingButton();

        controlIsShow = false;
        dan_mu_layout.removeAllViews();
        gift_show_layout.removeAllViews();

        isSmall = true;
        if (!playIsLive && definitionSelectIsShow) {
            definition_select_layout.setVisibility(View.GONE);
            definitionSelectIsShow = false;
        }
        if (MeetingManager.getInstance().hasJoin) {
            back();
        }

    }


    private Button send_chat_btn;

    private Timer proTimer;

    /**
     * Chat appears only in full screen. The scroll to the end waits 50 ms on the shared timer,
     * after the new message has been added.
     */
    public void addDanMuMsg(String userName, String info, boolean isSelf) {
        if (!isSmall) {
            String trimmedInfo = info.trim();
            LogUtils.e("print", "userName=" + userName + "   info=" + trimmedInfo);
            DanmuTextView danmuTextView = new DanmuTextView(getContext(), userName, trimmedInfo);
            danmuTextView.setMsg_nameColor(IcString.themeColor);
            dan_mu_layout.addView(danmuTextView);
            if (timer == null) {
                timer = new Timer();
            }
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Activity activity = getActivity();
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                msg_content_scrollView.fullScroll(View.FOCUS_RIGHT);
                            }
                        });
                    }

                }
            }, 50);
        }
    }

    /**
     * Up to three banners show at once and later ones queue in waitShows. Example: a fourth gift
     * that arrives while three show is queued and appears when one of them ends.
     */
    public void addSendGiftMsg(String headImageUrl, String send_gift_name, String gift_iv, String gift_num, String userName) {
        int childCount = gift_show_layout.getChildCount();
        LogUtils.e("print", "当前在展示的礼物赠送数量：" + childCount);
        if (childCount >= 3) {
            waitShows.add(new SendGiftBean(headImageUrl, send_gift_name, gift_iv, gift_num, userName));
        } else {
            createGiftShow(headImageUrl, send_gift_name, gift_iv, gift_num, userName);
            if (timer == null) {
                timer = new Timer();
            }
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Activity activity = getActivity();
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                gift_show_scrollView.fullScroll(View.FOCUS_DOWN);
                            }
                        });
                    }

                }
            }, 50);
        }
    }

    /**
     * Each banner removes itself when it reports its end and starts the oldest queued one, so the
     * queue drains one entry per finished banner.
     */
    private void createGiftShow(String headImageUrl, String send_gift_name, String gift_iv, String gift_num, String userName) {
        if (getContext() == null) {
            return;
        }
        final SendGiftShow sendGiftShow = new SendGiftShow(getContext());
        sendGiftShow.setData(getActivity(), headImageUrl, send_gift_name, gift_iv, gift_num, userName);
        gift_show_layout.addView(sendGiftShow);

        sendGiftShow.setOnGiftShowEndListener(new SendGiftShow.IOnGiftShowEnd() {
            @Override
            public void onGiftShowEnd() {
                gift_show_layout.removeView(sendGiftShow);
                if (waitShows != null && waitShows.size() > 0) {
                    SendGiftBean sendGiftBean = waitShows.get(0);
                    waitShows.remove(0);
                    createGiftShow(sendGiftBean.getHeadImageUrl(), sendGiftBean.getSend_gift_name(), sendGiftBean.getGift_iv(), sendGiftBean.getGift_num(), sendGiftBean.getUserName());
                }
            }
        });
    }

    public void setOnScreenStateChanaged(IOnScreenStateChanagedListener listener) {
        this.listener = listener;
    }


    /**
     * Stores the user's name, avatar, id, enrolment and poster, then loads the poster into the
     * background image.
     */
    public void initUserNews(String username, String headIvUrl, String userId, String ismember, String coursePoster) {
        userName = username;
        headImageUrl = headIvUrl;
        this.userId = userId;
        this.ismember = ismember;
        this.coursePoster = coursePoster;
        downlodPoster(coursePoster);
    }

    /**
     * Uses the cached bitmap when there is one; otherwise it downloads, decodes, caches and shows
     * the poster.
     */
    private void downlodPoster(final String coursePoster) {
        Bitmap posters = DownloadCache.getPosters(coursePoster);
        if (posters == null) {
            Utils.getImageFile(new DalvoDexTask.IRequestCallback() {
                @Override
                public void success(Object object) {
                    if (object != null) {
                        File file = (File) object;
                        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                        DownloadCache.addPosters(coursePoster, bitmap);
                        play_bgIV.setImageBitmap(bitmap);
                    }
                }

                @Override
                public void error(String msg) {

                }
            }, coursePoster);
        } else {
            play_bgIV.setImageBitmap(posters);
        }

    }

    private FrameLayout.LayoutParams remoteInitParams;

    private LinearLayout interactive_layout;

    /**
     * Shows the user's own gift banner from the gift and count of the last payment request;
     * nothing shows until a positive count has been paid.
     */
    public void showSelfSendGiftResult() {
        if (currPayGiftBean != null && gift_curr_num > 0) {
            addSendGiftMsg(headImageUrl, currPayGiftBean.getTitle(), currPayGiftBean.getSmallPicture(), "" + gift_curr_num, userName);
        }
    }

    public void setOnSendMsgH5(IOnSendMsgToH5Listener listener) {
        sendMsgListener = listener;
    }

    /**
     * isGift is true for payment requests and false for chat and for speak, camera and mic orders.
     */
    public interface IOnSendMsgToH5Listener {
        public void onSendMsgToH5(Map<Object, Object> msg, boolean isGift);
    }
}
