/*
 * Drives the share sheet that ShareUtil.showShare builds for a course link. share() opens the
 * sheet and returns the newest dialog, and entry() finds a button in it by its label text. The
 * tests then click entries and inspect the clipboard, the toast, the QR popup and the saved image
 * file.
 */
package com.alletix.icouse.utils;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alletix.icouse.IcString;
import com.alletix.icouse.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShareUtilTest {
    private static final String URL = "http://127.0.0.1/course/1";

    /**
     * The main looper is run before the latest dialog is taken, so any work that showShare posts
     * has finished.
     */
    private Dialog share(Activity activity) throws Exception {
        ShareUtil.showShare(activity, URL, "Java 入门", null, "intro");
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    private static View entry(Dialog sheet, String label) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches ignoring case and as a substring, so the first match is used;
        // null means no view contains that label.
        sheet.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        return found.isEmpty() ? null : found.get(0);
    }

    @Test
    public void sheetListsWechatOnlyWithAppIdAndCopiesTheLink() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        IcString.APP_ID = null;
        Dialog sheet = share(activity);
        // Because the lookup matches substrings, a null for Wechat means no Wechat or
        // WechatMoments entry exists without an app id; with an id, the moments entry appears.
        assertTrue(entry(sheet, "QQ") != null && entry(sheet, "Wechat") == null);
        IcString.APP_ID = "wx0000test";
        sheet = share(activity);
        assertTrue(entry(sheet, "WechatMoments") != null);

        // The copy-link entry must put the exact URL on the clipboard and show a toast saying the
        // copy succeeded.
        entry(sheet, "复制链接").performClick();
        ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(URL, cm.getText().toString());
        assertEquals("复制成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void qrEntryShowsADecodableCodeAndLongPressSavesAJpeg() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // The save-QR entry opens a popup, not a dialog, so it is found as the application's
        // latest popup window.
        entry(share(activity), "保存二维码").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        PopupWindow popup = shadowOf((Application) activity.getApplicationContext()).getLatestPopupWindow();
        View content = popup.getContentView();
        assertEquals("Java 入门", ((TextView) content.findViewById(R.id.share_title)).getText().toString());
        ImageView image = (ImageView) content.findViewById(R.id.share_image);
        // The QR bitmap's pixels are decoded with ZXing, which must read back the exact URL.
        Bitmap qr = ((BitmapDrawable) image.getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels);
        assertEquals(URL, new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText());

        // A long press must save the image and show a success toast; the last listed file must
        // begin with FF D8, the JPEG start-of-image marker.
        image.performLongClick();
        assertEquals("保存成功！", ShadowToast.getTextOfLatestToast());
        File[] saved = new File(IcString.getImagePath()).listFiles();
        FileInputStream in = new FileInputStream(saved[saved.length - 1]);
        assertEquals(0xFF, in.read());
        assertEquals(0xD8, in.read());
        in.close();
    }
}
