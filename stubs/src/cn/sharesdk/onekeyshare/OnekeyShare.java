/*
 * Stand-in for ShareSDK's one-key share sheet (social sharing platforms that can't be had here).
 * show() shows what is shared (title, text, link) and lists the enabled platforms and the custom
 * entries in a dialog; a custom entry runs its listener, a platform reaches nothing (the sheet just
 * closes).
 */
package cn.sharesdk.onekeyshare;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import cn.sharesdk.framework.ShareSDK;

/**
 * Holds the title, text and link plus custom entries for show(), which builds the bottom dialog
 * through addEntry, each entry dismissing the dialog before its listener runs; unlike ShareSDK's
 * OnekeyShare, which keeps them as share parameters, the title URL, image URL, site and site URL
 * are ignored here.
 */
public class OnekeyShare {
    private final List<Object[]> customers = new ArrayList<Object[]>();
    private String title, text, url;

    public void setCustomerLogo(Bitmap logo, String label, View.OnClickListener listener) {
        customers.add(new Object[]{logo, label, listener});
    }

    public void disableSSOWhenAuthorize() {
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTitleUrl(String titleUrl) {
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setImageUrl(String imageUrl) {
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setSite(String site) {
    }

    public void setSiteUrl(String siteUrl) {
    }

    public void show(Context context) {
        final Dialog dialog = new Dialog(context);
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        // what is shared: the title, the text and the link
        dialog.setTitle(title);
        TextView shared = new TextView(context);
        shared.setText(text + "\n" + url);
        list.addView(shared);
        for (final String platform : ShareSDK.enabledPlatforms()) {
            addEntry(list, dialog, null, platform, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.e("share", "stand-in: nothing is shared to " + platform);
                }
            });
        }
        for (Object[] c : customers) {
            addEntry(list, dialog, (Bitmap) c[0], (String) c[1], (View.OnClickListener) c[2]);
        }
        dialog.setContentView(list);
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.show();
    }

    private static void addEntry(LinearLayout list, final Dialog dialog, Bitmap logo, String label, final View.OnClickListener listener) {
        TextView entry = new TextView(list.getContext());
        entry.setText(label);
        entry.setTextSize(16);
        entry.setGravity(Gravity.CENTER_VERTICAL);
        entry.setPadding(32, 24, 32, 24);
        if (logo != null) {
            entry.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(list.getResources(), logo), null, null, null);
            entry.setCompoundDrawablePadding(24);
        }
        entry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                listener.onClick(v);
            }
        });
        list.addView(entry);
    }
}
