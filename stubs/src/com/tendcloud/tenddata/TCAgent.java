/*
 * Stand-in for TalkingData's TCAgent (an analytics service that can't be reached here).
 * Only the members the app calls; nothing is collected or sent.
 */
package com.tendcloud.tenddata;

import android.content.Context;

public class TCAgent {
    public static void init(Context context) {
    }

    public static void setReportUncaughtExceptions(boolean report) {
    }
}
