/*
 * Shows one video stream in a black frame holding a TextView that serves as the engine's render
 * target. The device to show is kept in deviceId, and bindRender hands it to STRoomService
 * whenever the view exists. A device chosen before onCreateView is therefore attached when the
 * view is built, and onDestroyView detaches it. The local variant asks STRoomService for its own
 * camera on Show, and posts ReflshLocalViewEvent when that preview is attached while visible.
 */
package com.alletix.icouse.ui.interactive.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.alletix.icouse.bean.ReflshLocalViewEvent;
import com.alletix.icouse.ui.interactive.STRoomService;
import com.alletix.icouse.utils.LogUtils;

import cn.tee3.avd.VideoDevice;

import de.greenrobot.event.EventBus;

/**
 * 展示一路视频的界面：远端的一个设备，或本地摄像头的预览（local）。
 * 画面由引擎画到 render 上（这里的引擎不出画面，render 上写着设备 id）。
 * 界面还没建好时记下要展示的设备，建好后再交给引擎。
 */
public class LiveVideoShowFragment extends Fragment {

    private static final String ARG_LOCAL = "local";

    /**
     * Read from the arguments in onCreate, so it must be supplied through newInstance or
     * localArgs.
     */
    private boolean bLocal;

    /**
     * Kept apart from the view, so visibility set before onCreateView is applied when the view is
     * built.
     */
    private boolean bShow = true;

    private String deviceId;

    private FrameLayout rootView;

    private TextView renderView;

    public static LiveVideoShowFragment newInstance(boolean local) {
        LiveVideoShowFragment fragment = new LiveVideoShowFragment();
        fragment.setArguments(localArgs(local));
        return fragment;
    }

    static Bundle localArgs(boolean local) {
        Bundle args = new Bundle();
        args.putBoolean(ARG_LOCAL, local);
        return args;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bLocal = getArguments() != null && getArguments().getBoolean(ARG_LOCAL);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = new FrameLayout(inflater.getContext());
        rootView.setBackgroundColor(Color.BLACK);
        renderView = new TextView(inflater.getContext());
        renderView.setTextColor(Color.WHITE);
        renderView.setGravity(Gravity.CENTER);
        rootView.addView(renderView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        rootView.setVisibility(bShow ? View.VISIBLE : View.GONE);
        // Attaches any device chosen before the view existed.
        bindRender();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Detaches while renderView still exists, before the views are dropped.
        unbindRender();
        renderView = null;
        rootView = null;
        super.onDestroyView();
    }

    /** 显示；本地预览显示自己当前发布的摄像头 */
    public void Show() {
        bShow = true;
        if (rootView != null) {
            rootView.setVisibility(View.VISIBLE);
        }
        if (bLocal) {
            VideoDevice camera = STRoomService.getInstance().getLocalVideo();
            // With no published camera the id becomes null, which clears the render.
            deviceId = camera == null ? null : camera.getId();
            bindRender();
        }
    }

    /**
     * Only visibility changes; the device stays attached.
     */
    public void Hide() {
        bShow = false;
        if (rootView != null) {
            rootView.setVisibility(View.GONE);
        }
    }

    /** 改为展示这个设备 */
    public void ResetVideoRender(String deviceId) {
        this.deviceId = deviceId;
        bindRender();
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void clearDeviceId() {
        unbindRender();
        deviceId = null;
    }

    /** 不再展示，render 也拿掉 */
    public void removeVideoRender() {
        // Afterwards renderView is null, so bindRender does nothing until the view is built again.
        unbindRender();
        deviceId = null;
        if (rootView != null && renderView != null) {
            rootView.removeView(renderView);
        }
        renderView = null;
    }

    /** 画面所在的 view，没有时为 null */
    protected View getRenderView() {
        return renderView;
    }

    private void bindRender() {
        if (renderView == null) {
            return;
        }
        // Detaching first keeps one render tied to a single device when switching.
        STRoomService.getInstance().detachRender(renderView);
        if (deviceId == null) {
            renderView.setText("");
            return;
        }
        if (STRoomService.getInstance().attachRender(deviceId, renderView)) {
            renderView.setText(deviceId);
            LogUtils.e("互动", "展示设备 " + deviceId + (bLocal ? "（本地）" : ""));
            // The event is posted only for a visible local preview.
            if (bLocal && bShow) {
                EventBus.getDefault().post(new ReflshLocalViewEvent());
            }
        } else {
            LogUtils.e("互动", "设备不在房间里：" + deviceId);
            renderView.setText("");
            // A failed attach clears deviceId, so getDeviceId reports null for a device no longer
            // in the room.
            deviceId = null;
        }
    }

    private void unbindRender() {
        if (renderView != null) {
            STRoomService.getInstance().detachRender(renderView);
            renderView.setText("");
        }
    }
}
