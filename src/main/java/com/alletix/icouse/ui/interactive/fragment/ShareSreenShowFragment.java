/*
 * Adds double-tap zoom to the shared-screen view. A touch listener on the render view compares
 * each finger-down time with the previous one. Two downs within the system double-tap timeout
 * toggle between double size around the tapped point and normal size. The zoom flag outlives the
 * view, and applyZoom re-applies it when the view is rebuilt.
 */
package com.alletix.icouse.ui.interactive.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * 展示共享屏幕（或没有共享时的主画面）。双击画面放大一倍，再双击或 ZoomtoNormalView 还原。
 * 双击只看按下的时间，触摸仍交给外层（外层要拖动和显示控制栏）。
 */
public class ShareSreenShowFragment extends LiveVideoShowFragment {

    private static final float ZOOM = 2f;

    private boolean bIsZoomed;

    private long lastDownTime;

    public static ShareSreenShowFragment newInstance() {
        ShareSreenShowFragment fragment = new ShareSreenShowFragment();
        fragment.setArguments(localArgs(false));
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // super.onCreateView has just built the render view, so it is non-null here.
        getRenderView().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    long now = event.getEventTime();
                    // With a 300 ms timeout, downs at 1000 and 1250 count as a double tap. A down
                    // at 1400 after one at 1000 starts a new pair instead.
                    if (lastDownTime != 0 && now - lastDownTime <= ViewConfiguration.getDoubleTapTimeout()) {
                        // Reset so that a third quick tap starts a new pair instead of toggling
                        // again.
                        lastDownTime = 0;
                        if (bIsZoomed) {
                            ZoomtoNormalView();
                        } else {
                            zoomAt(event.getX(), event.getY());
                        }
                    } else {
                        lastDownTime = now;
                    }
                }
                // Returning false leaves the event unconsumed.
                return false;
            }
        });
        applyZoom();
        return view;
    }

    public boolean isbIsZoomed() {
        return bIsZoomed;
    }

    public void ZoomtoNormalView() {
        bIsZoomed = false;
        applyZoom();
    }

    private void zoomAt(float x, float y) {
        View render = getRenderView();
        if (render == null) {
            return;
        }
        // Setting the pivot at the tap point keeps that point fixed on screen while the view
        // scales.
        render.setPivotX(x);
        render.setPivotY(y);
        bIsZoomed = true;
        applyZoom();
    }

    private void applyZoom() {
        View render = getRenderView();
        if (render != null) {
            render.setScaleX(bIsZoomed ? ZOOM : 1f);
            render.setScaleY(bIsZoomed ? ZOOM : 1f);
        }
    }
}
