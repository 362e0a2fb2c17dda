/*
 * Adds a theme-coloured bar to the top of the activity's content frame and shifts the page below
 * it with a matching top margin; removeView undoes both. The bar and page are captured on the
 * first addView and reused by every later call.
 */
package com.alletix.icouse.utils;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.alletix.icouse.IcString;

/**
 * 内容上方的主题色顶栏：竖屏时加上，横屏全屏播放时去掉
 */
public class TopBarUtils {
    private View bar;
    private View page;

    public void addView(Activity activity) {
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        // 24 dp in pixels, e.g. 72 at density 3.0.
        int height = (int) (24 * activity.getResources().getDisplayMetrics().density);
        if (bar == null) {
            page = content.getChildAt(0);
            bar = new View(activity);
        }
        bar.setBackgroundColor(IcString.themeColor);
        // Skips a bar already attached, so repeated calls don't stack bars or margins.
        if (bar.getParent() == null) {
            content.addView(bar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
            ((ViewGroup.MarginLayoutParams) page.getLayoutParams()).topMargin = height;
            page.requestLayout();
        }
    }

    public void removeView() {
        if (bar != null && bar.getParent() != null) {
            ((ViewGroup) bar.getParent()).removeView(bar);
            ((ViewGroup.MarginLayoutParams) page.getLayoutParams()).topMargin = 0;
            page.requestLayout();
        }
    }
}
