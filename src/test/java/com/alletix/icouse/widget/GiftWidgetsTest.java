/*
 * Builds the gift and chat widgets directly on a Robolectric activity and reads their child texts
 * by id through Host.text. It covers the danmu line, gift buttons for a free and a priced gift,
 * and the gift show that ends on its own timer.
 */
package com.alletix.icouse.widget;

import android.app.Activity;
import android.os.Looper;

import com.alletix.icouse.Host;
import com.alletix.icouse.R;
import com.alletix.icouse.bean.GiftBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GiftWidgetsTest {
    /**
     * Each test gets a freshly set-up activity, because JUnit creates a new instance for each
     * test.
     */
    private final Activity activity = Robolectric.setupActivity(Activity.class);

    @Test
    public void danmuShowsNameWithColonAndMessage() {
        DanmuTextView danmu = new DanmuTextView(activity, "Tom", "你好");
        assertEquals("Tom:", Host.text(danmu, R.id.msg_name));
        assertEquals("你好", Host.text(danmu, R.id.msg_content));
    }

    @Test
    public void giftButtonShowsFreeOrPriceAndReportsItsGiftWhenTapped() {
        final List<GiftBean> tapped = new ArrayList<>();
        // The price 0.00 must show as free (免费) and 5 as 5元; both buttons add to the same tapped
        // list, so its last entry is the gift just clicked.
        for (String price : new String[]{"0.00", "5"}) {
            GiftBean gift = new GiftBean();
            gift.setTitle("火箭");
            gift.setPrice(price);
            GiftButton button = new GiftButton(activity, gift);
            button.setOnGiftItemClickListener(tapped::add);
            assertEquals("火箭", Host.text(button, R.id.gift_button_title));
            assertEquals(price.equals("5") ? "5元" : "免费", Host.text(button, R.id.gift_button_price));
            button.performClick();
            assertSame(gift, tapped.get(tapped.size() - 1));
        }
    }

    @Test
    public void sendGiftShowEndsByItselfAfterAFewSeconds() {
        final int[] ended = {0};
        SendGiftShow show = new SendGiftShow(activity);
        // The count 3 is shown as x3, and the sender's name is shown unchanged.
        show.setData(activity, null, "鲜花", null, "3", "Tom");
        show.setOnGiftShowEndListener(() -> ended[0]++);
        assertEquals("Tom", Host.text(show, R.id.send_gift_user));
        assertEquals("x3", Host.text(show, R.id.send_gift_num));
        // The show must not have ended after one second, and must have ended exactly once after
        // four seconds in total.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, ended[0]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(1, ended[0]);
    }
}
