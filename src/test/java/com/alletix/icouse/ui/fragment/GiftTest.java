/*
 * Covers the gift panel of a live lesson in full screen while the server reports pay as switched
 * off. A class-level hook flips the server's pay flag before any test and restores it afterwards.
 * The test then opens the live lesson through LiveClassTest's helpers. It picks the only gift,
 * checks how the count field handles taps, lets the page order it and checks the on-screen gift
 * banners.
 */
package com.alletix.icouse.ui.fragment;

import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.alletix.icouse.Host;
import com.alletix.icouse.IcString;
import com.alletix.icouse.R;
import com.alletix.icouse.ui.activity.WebMainActivity;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Gifts in a live lesson, in full screen, as a member. */
@RunWith(RobolectricTestRunner.class)
public class GiftTest {

    /** the phone starts the app while the server has pay switched off */
    @BeforeClass
    public static void payOff() throws Exception {
        // This changes shared server data, so the matching AfterClass hook must set it back or
        // later test classes would start with pay off.
        Host.server().data().getJSONObject("pay").put("enabled", "0");
    }

    @AfterClass
    public static void payOn() throws Exception {
        Host.server().data().getJSONObject("pay").put("enabled", "1");
    }

    /**
     * Each call asks for the latest popup window again, so after a click that opens a new popup,
     * later lookups see its content.
     */
    private static View popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    @Test
    public void aFreeGiftIsSentAndShownAndIncomingGiftsShowThreeAtOnce() throws Exception {
        // The app reads the pay setting on its own time, so the test waits until canPay is false
        // before starting.
        Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "".equals(IcString.APP_ID) && !IcString.canPay;
            }
        });
        Host.network(ConnectivityManager.TYPE_WIFI);
        WebMainActivity main = Host.startMain();
        LiveClassTest.openLive(main, "2", "21", "1");
        LiveClassTest.fullScreen(main, "+land");

        assertTrue(main.findViewById(R.id.gift_button).isShown());
        main.findViewById(R.id.gift_button).performClick();
        ViewGroup list = (ViewGroup) popup().findViewById(R.id.gift_show_layout);
        // With pay off the panel lists a single gift.
        assertEquals(1, list.getChildCount());
        assertEquals("鲜花", Host.text(list.getChildAt(0), R.id.gift_button_title));
        list.getChildAt(0).performClick();
        EditText count = (EditText) popup().findViewById(R.id.gift_num);
        // With the count emptied, the minus button shows the minimum-is-one toast. The plus button
        // then sets the count to 1 and a second tap makes it 2.
        count.setText("");
        popup().findViewById(R.id.gift_jianshao).performClick();
        assertEquals("最小为1", ShadowToast.getTextOfLatestToast());
        popup().findViewById(R.id.gift_tianjia).performClick();
        assertEquals("1", count.getText().toString());
        popup().findViewById(R.id.gift_tianjia).performClick();
        popup().findViewById(R.id.gift_pay).performClick();
        JSONObject gift = new JSONObject(Host.sent("native_gift_data").get(0));
        // Price 0, id p0 and count 2 are sent to the page in one native_gift_data message.
        assertEquals("p0 0 2 鲜花", gift.getString("priceId") + " " + gift.getString("price") + " " + gift.getString("num") + " " + gift.getString("title"));

        // H5 orders the free gift: it succeeds at once, with no payment
        int orders = Host.server().orders().size();
        // The order count is taken before this, and compared again after settle. A free gift
        // reports pay_gift_success at once and adds no order on the server.
        Host.h5(main, "order_pay", "{\"priceId\":\"p0\",\"targetType\":\"gift\",\"url\":\"/app/order\"}");
        assertEquals(1, Host.sent("pay_gift_success").size());
        assertEquals("p0", new JSONObject(Host.sent("pay_gift_success").get(0)).getString("priceId"));
        Host.settle();
        assertEquals(orders, Host.server().orders().size());
        ViewGroup shows = (ViewGroup) main.findViewById(R.id.gift_show_layout);
        assertEquals(1, shows.getChildCount());
        // The sender's own gift appears as one banner with the count from the panel, "x2".
        assertEquals("小明 x2", Host.text(shows, R.id.send_gift_user) + " " + Host.text(shows, R.id.send_gift_num));

        // Three incoming gifts from A, B and C show three banners at once.
        for (String name : new String[]{"A", "B", "C"}) {
            Host.h5(main, "get_gift_message", "{\"gift\":{\"imgSrc\":\"/img/gift-2\",\"title\":\"掌声\",\"num\":\"1\"},"
                    + "\"from\":{\"portraitUri\":\"/img/h.png\",\"name\":\"" + name + "\"}}");
        }
        assertEquals(3, shows.getChildCount());
        // After three seconds of main-looper time, only the latest banner, from C, remains.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(1, shows.getChildCount());
        assertEquals("C", Host.text(shows, R.id.send_gift_user));
    }
}
