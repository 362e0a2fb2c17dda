/*
 * Stand-in for the Tee3 AVD conferencing engine (cn.tee3.avd): the real one connects to a
 * conferencing server and drives the phone's camera and microphone, none of which can be had here.
 * This engine is a room in this process: it initialises only with a server address (host or
 * host:port) and an access token, answers init and join asynchronously on the main thread with a
 * result code (ErrorCode), and each Room keeps its app data, the local user's audio and video state
 * and the devices published in it. No frames or sound flow. Only the members the app's interactive
 * classes call, plus the other participants' side of a Room that tests drive.
 */
package cn.tee3.avd;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class AVDEngine {

    public interface InitListener {
        void onInitResult(int result);
    }

    private static AVDEngine instance;

    private boolean working;

    public static synchronized AVDEngine instance() {
        if (instance == null) {
            instance = new AVDEngine();
        }
        return instance;
    }

    /**
     * Returns ErrorCode.OK when the request is taken, its result then reaching the listener on the
     * main thread; without an address or a token it is refused at once (ERR_NO_SERVER) and the
     * listener is not called.
     */
    public int init(Context context, String serverAddress, String accessToken, final InitListener listener) {
        if (isEmpty(serverAddress) || isEmpty(accessToken)) {
            return ErrorCode.ERR_NO_SERVER;
        }
        final int result = isAddress(serverAddress) ? ErrorCode.OK : ErrorCode.ERR_BAD_SERVER;
        post(new Runnable() {
            @Override
            public void run() {
                working = result == ErrorCode.OK;
                if (listener != null) {
                    listener.onInitResult(result);
                }
            }
        });
        return ErrorCode.OK;
    }

    public boolean isWorking() {
        return working;
    }

    /** host, or host:port with a port of 1..65535 */
    private static boolean isAddress(String address) {
        String host = address;
        int colon = address.lastIndexOf(':');
        if (colon >= 0) {
            host = address.substring(0, colon);
            try {
                int port = Integer.parseInt(address.substring(colon + 1));
                if (port < 1 || port > 65535) {
                    return false;
                }
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return host.length() > 0 && !host.contains("/") && !host.contains(" ");
    }

    static boolean isEmpty(String s) {
        return s == null || s.trim().length() == 0;
    }

    private static Handler main;

    /** Later, on the main thread. */
    static synchronized void post(Runnable r) {
        if (main == null) {
            main = new Handler(Looper.getMainLooper());
        }
        main.post(r);
    }

    /** On the main thread: now when called there, else posted. */
    static void onMain(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            post(r);
        }
    }
}
