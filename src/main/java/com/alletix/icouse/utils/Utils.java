/*
 * Static helpers for network calls, payment setup, APK install, time formatting, the local IP
 * address and a JSON check. Most request helpers wrap one HttpUtils call in an IRequest, hand it
 * with the caller's callback to a new DalvoDexTask and execute it; the reply reaches the callback.
 * initPayConfig writes IcString.APP_ID and canPay, which regToWX and ShareUtil read later.
 * reduceCount and watchCount build addresses from the "user" preferences tId, key and value. They
 * share the static requestPath while doing so.
 */
package com.alletix.icouse.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import com.alletix.download.HttpUtils;
import com.alletix.download.DalvoDexTask;
import com.alletix.download.DalvoDexTask.IDownLoadRequest;
import com.alletix.download.DalvoDexTask.IDownloadListener;
import com.alletix.download.DalvoDexTask.IRequest;
import com.alletix.download.DalvoDexTask.IRequestCallback;
import com.alletix.icouse.IcString;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.File;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils {
	/**
	 * Written by both reduceCount and watchCount. Each uses the new value right after building it.
	 */
	private static String requestPath;

	/** 获取调到欢迎页的网站 */
	public static void getWelcomeUrl(IRequestCallback iCallback, final String url) {
		IRequest iRequest = new IRequest() {
			public Object doRequest() {
				return HttpUtils.doGet(url);
			}
		};

		DalvoDexTask dalvoDexTask = new DalvoDexTask(iRequest, iCallback);
		dalvoDexTask.execute();
	}

	/** 获得缓存的图片 */
	public static void getImageFile(IRequestCallback callback, final String imageUlr) {
		IRequest request = new IRequest() {
			@Override
			public Object doRequest() {
				// The file name is the URL's hashCode plus ".png", so the same URL always maps to
				// the same name. A negative hash gives names such as "-42.png".
				return HttpUtils.downLoad(imageUlr, IcString.getImagePath(), imageUlr.hashCode()
						+ ".png");
			}
		};
		DalvoDexTask task = new DalvoDexTask(request, callback);
		task.execute();
	}

	/** 获取激活信息 */
	public static void getPayNews(IRequestCallback callback, final String url, final Map<String, String> params, final String userAgent) {
		IRequest request = new IRequest() {
			@Override
			public Object doRequest() {
				// userAgent goes straight to doPost. LogReportUtil passes null for it.
				return HttpUtils.doPost(url, params,userAgent);
			}
		};
		DalvoDexTask task = new DalvoDexTask(request, callback);
		task.execute();
	}

	/**获得礼品信息*/
	public static void getGiftNews(IRequestCallback callback,final String url) {
		IRequest request = new IRequest() {
			@Override
			public Object doRequest() {
				return HttpUtils.doGet(url);
			}
		};
		DalvoDexTask task = new DalvoDexTask(request, callback);
		task.execute();
	}
	/**获得支付配置信息*/
	public static void getPayConfig(IRequestCallback callback,final String url) {
		IRequest request = new IRequest() {
			@Override
			public Object doRequest() {
				return HttpUtils.doGet(url);
			}
		};
		DalvoDexTask task = new DalvoDexTask(request, callback);
		task.execute();
	}
	/**获取主题整体信息*/
	public static void getThemeNews(IRequestCallback callback, final String url){
		IRequest request = new IRequest() {
			@Override
			public Object doRequest() {
				return HttpUtils.doGet(url);
			}
		};
		DalvoDexTask task = new DalvoDexTask(request, callback);
		task.execute();
	}
	
	/**初始化支付配置信息*/
	public static void initPayConfig(){
		/**获取支付配置信息*/
		Utils.getPayConfig(new IRequestCallback() {
			@Override
			public void success(Object object) {
				LogUtils.e("print","后台配置的支付信息："+object);
				try {
					JSONObject jsonObject=new JSONObject(""+object);
					JSONObject wepayJsonObj=jsonObject.getJSONObject("wepay");
					String enabled = wepayJsonObj.getString("enabled");
					// Only the text "1" enables WeChat pay. If the accessKey is then non-empty, it
					// becomes APP_ID and canPay is set to true. Every other outcome clears both.
					if ("1".equals(enabled)) {
						String appId = wepayJsonObj.getString("accessKey");
						if (!TextUtils.isEmpty(appId)) {
							IcString.APP_ID=appId;
							IcString.canPay=true;
						}else{
							IcString.APP_ID="";
							IcString.canPay=false;
						}
						LogUtils.e("print","App_Id="+IcString.APP_ID+"  canPay="+IcString.canPay);
					}else{
						IcString.APP_ID="";
						IcString.canPay=false;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
			@Override
			public void error(String error) {

			}
		}, IcString.LOGSEVER+ IcString.PAY_INFO_PATH);
	}
	/**播放减少配额通知*/
	public static void reduceCount(final Context context,final String courseId,final String lessonId) {
		// With a null context nothing is sent.
		if (context!=null) {
			SharedPreferences userSP = context.getSharedPreferences("user",
					Context.MODE_PRIVATE);
			String tId = userSP.getString("tId", null);
			String key = userSP.getString("key", null);
			String value = userSP.getString("value", null);
			// There are four address forms. A tId adds tId + "/" after HOME_PAGE, and a non-empty
			// key and value add "&key=value". For example, tId "t1", key "k", value "v", courseId
			// "c" and lessonId "l" give HOME_PAGE + "t1/" + REDUCE_COUNT +
			// "?courseId=c&lessonId=l&k=v". tId is tested only for null, so an empty stored tId
			// still adds the "/".
			if (tId == null) {
				if (TextUtils.isEmpty(key)||TextUtils.isEmpty(value)) {
					requestPath = IcString.HOME_PAGE + IcString.REDUCE_COUNT +"?courseId="+courseId +"&lessonId="+lessonId;
				}else{
					requestPath = IcString.HOME_PAGE + IcString.REDUCE_COUNT +"?courseId="+courseId +"&lessonId="+lessonId +"&"+key+"="+value;
				}

			} else {
				if (TextUtils.isEmpty(key)||TextUtils.isEmpty(value)) {
					requestPath = IcString.HOME_PAGE + tId + "/"+ IcString.REDUCE_COUNT
							+ "?courseId="+courseId +"&lessonId="+lessonId;
				}else{
					requestPath = IcString.HOME_PAGE + tId + "/"+ IcString.REDUCE_COUNT
							+ "?courseId="+courseId +"&lessonId="+lessonId +"&"+key+"="+value;
				}
			}
			// Copied into a final local, so the thread keeps this address even if requestPath is
			// later overwritten.
			final String path = requestPath;
			// The reply is only logged and is not passed to any caller.
			new Thread() {
				public void run() {
					Object object = HttpUtils.doGet(path);
					LogUtils.e("print","播放配额减少通知结果："+object);
				};
			}.start();
		}
	}

	/** 配额请求接口 */
	public static void watchCount(Context context,IRequestCallback callback,String courseId,String lessonId) {
		// Unlike reduceCount, this method has no null check, so context must not be null.
		SharedPreferences userSP = context.getSharedPreferences("user",
				Context.MODE_PRIVATE);
		String key = userSP.getString("key", null);
		String value = userSP.getString("value", null);
		String tId = userSP.getString("tId", null);
		// The token is empty unless both key and value are non-empty; "k" and "v" give "&k=v".
		String token = TextUtils.isEmpty(key)||TextUtils.isEmpty(value) ? "" : "&"+key+"="+value;
		if (tId == null) {
			requestPath = IcString.HOME_PAGE + IcString.WATCH_COUNT +"?courseId="+courseId
					+"&lessonId="+lessonId +token;
		} else {
			requestPath = IcString.HOME_PAGE + tId + "/"
					+ IcString.WATCH_COUNT +"?courseId="+courseId
					+"&lessonId="+lessonId +token;

		}
		LogUtils.e("print","配额请求接口："+requestPath);
		getWatchCount(callback,requestPath);
	}

	/** 配额请求 */
	private static void getWatchCount(IRequestCallback callback,final String path) {
		IRequest request = new IRequest() {

			@Override
			public Object doRequest() {
				return HttpUtils.doGet(path);
			}
		};
		DalvoDexTask task = new DalvoDexTask(request, callback);
		task.execute();

	}
	/**获得m3u8的两次地址*/
	public static void getTwoM3U8path(IRequestCallback callback,final String path,final String courseId,final String lessonId){
		IRequest request = new IRequest() {
			@Override
			public Object doRequest() {
				return HttpUtils
						.downOneM3U8AndAnalysis(path, courseId,
								lessonId);
			}
		};
		DalvoDexTask task = new DalvoDexTask(request, callback);
		task.execute();

	}
	/**获得课程的信息*/
	public static void getLessonNews(IRequestCallback callback,final String path){
		IRequest request = new IRequest() {
			@Override
			public Object doRequest() {
				return HttpUtils.doGet(path);
			}
		};
		DalvoDexTask task = new DalvoDexTask(request, callback);
		task.execute();
		
	}
	
	/**获得互动的配置开关*/
	public static void getInteractiveConfig(IRequestCallback callback){
		IRequest request = new IRequest() {
			@Override
			public Object doRequest() {
				return HttpUtils.doGet(IcString.INTERACTIVE_CONFIG);
			}
		};
		DalvoDexTask task = new DalvoDexTask(request, callback);
		task.execute();
	}
	/**获得具体某一课程的互动预设信息*/
	public static void getInteractNews(IRequestCallback callback,final String path,final String courseId){
		IRequest request = new IRequest() {
			@Override
			public Object doRequest() {
				// path and courseId are joined with no separator, so path must already end with
				// one.
				return HttpUtils.doGet(path + courseId);
			}
		};
		DalvoDexTask task = new DalvoDexTask(request, callback);
		task.execute();
	}
	
	/**
	 * 首次跳入的指导信息
	 */
	public static void getGuideNews(IRequestCallback callback) {
		IRequest request = new IRequest() {
			@Override
			public Object doRequest() {
				// Makes no network call. The task is run with a null request result.
				return null;
			}
		};
		DalvoDexTask task = new DalvoDexTask(request, callback);
		task.execute();
	}
	/**注册微信账号*/
	public static void regToWX(Context context){
		// Registers only after initPayConfig, or something else, has set a non-empty APP_ID.
		// Otherwise it does nothing.
		if (!TextUtils.isEmpty(IcString.APP_ID)) {
			IWXAPI msgApi=WXAPIFactory.createWXAPI(context, IcString.APP_ID, true);
			msgApi.registerApp(IcString.APP_ID);
		}
	}
	
	/**
	 * 得到最新程序版本信息
	 * */
	public static void getNewestVersion(IRequestCallback callback,final Context context) {
		IRequest request = new IRequest() {
			@Override
			public Object doRequest() {
				String path;
				// isPublic is read when the request runs, not when this method is called. It picks
				// the address that includes publicTid.
				if (IcString.isPublic) {
					path=IcString.HOME_PAGE+IcString.publicTid+"/"+IcString.VERSION_PATH;
				}else{
					path=IcString.HOME_PAGE+ IcString.VERSION_PATH;
				}
				return HttpUtils.doGet(path);
			}
		
	};
	DalvoDexTask task = new DalvoDexTask(request, callback);
	task.execute();
}
	/**让外部根据apk的地址去下载apk*/
	public static void getNewVersionApk(IDownloadListener downloadListener,final String apkUrl) {
		IDownLoadRequest request = new IDownLoadRequest() {
			@Override
			public Object doRequest(IDownloadListener listener) {
				// The APK is saved under APK_PATH as the URL's hashCode plus ".apk". Progress goes
				// to the listener that the task passes in.
				return HttpUtils.fileDownLoad(apkUrl, IcString.APK_PATH,
						apkUrl.hashCode() + ".apk",listener);
			}
		};
		DalvoDexTask task = new DalvoDexTask(request, downloadListener);
		task.execute();
	}

	/** 安装下载的apk文件 */
	public static void installApk(Context context, File file) {
		Intent intent = new Intent();
		// Android requires this flag when an activity is started from a context that is not an
		// Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file),
				"application/vnd.android.package-archive");
		context.startActivity(intent);
	}
	/** 毫秒转换为时分秒 */
	public static String time2String(long time) {
		// The remainder below one hour is formatted as mm:ss in GMT, so no time zone offset shifts
		// it. Whole hours are prefixed without padding. For example, 3,725,000 ms leaves 125,000
		// ms, which formats as "02:05", and with 1 hour becomes "1:02:05".
		long otherTime = time % (1000 * 60 * 60);
		Date dates = new Date(otherTime);
		SimpleDateFormat times = new SimpleDateFormat("mm:ss");
		times.setTimeZone(TimeZone.getTimeZone("GMT"));
		String result = times.format(dates);
		long hours = time / (1000 * 60 * 60);
		if (hours > 0) {
			result = hours + ":" + result;
		}
		return result;
	}
	
	/** 获得本机的ip地址 */
	public static String getLocalIpAddress() {
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface
					.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf
						.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					// Returns the first address, in enumeration order, that is neither loopback
					// nor link-local. It may be IPv4 or IPv6. null means no such address was found
					// or a SocketException occurred.
					if (!inetAddress.isLoopbackAddress()
							&& !inetAddress.isLinkLocalAddress()) {
						return inetAddress.getHostAddress();
					}
				}
			}
		} catch (SocketException ex) {
		}
		return null;
	}
	/**判断字符串是否为json格式*/
	public static boolean isJson(String value){
		boolean isJson=false;
		try{
			// Only text that parses as a JSON object counts. Array text such as "[1]" returns
			// false.
			new JSONObject(value);
			isJson=true;
		}catch(JSONException exception){
		}
		return isJson;
	}
}
