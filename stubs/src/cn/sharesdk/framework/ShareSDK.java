/*
 * Stand-in for ShareSDK (social sharing platforms that can't be had here): it keeps each platform's
 * settings, which OnekeyShare reads to list the enabled platforms; nothing is registered anywhere.
 */
package cn.sharesdk.framework;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ShareSDK {
    private static final Map<String, HashMap<String, Object>> platforms = new LinkedHashMap<String, HashMap<String, Object>>();

    public static void initSDK(Context context, String appKey) {
    }

    public static void setPlatformDevInfo(String name, HashMap<String, Object> info) {
        platforms.put(name, info);
    }

    /** The platforms whose "Enable" is true, in the order they were first set. */
    public static List<String> enabledPlatforms() {
        List<String> out = new ArrayList<String>();
        for (Map.Entry<String, HashMap<String, Object>> e : platforms.entrySet()) {
            if ("true".equals(String.valueOf(e.getValue().get("Enable")))) out.add(e.getKey());
        }
        return out;
    }
}
