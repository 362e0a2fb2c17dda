/*
 * Sends log reports to a server by POSTing a map of fields on a new background thread, then logs
 * the server's reply. getInstance lazily creates one shared instance, but the only state that
 * affects a report is the static context that initLogReportUtil stores. Call initLogReportUtil
 * first if the stored tId should appear in the report address. Without a context, reports go to
 * the base address. A reply whose code equals SUCCESS has its msg URL-decoded and logged.
 */
package com.alletix.icouse.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.alletix.download.HttpUtils;
import com.alletix.icouse.IcString;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LogReportUtil {
	 /**
	  * Created on the first getInstance call. The null check is repeated inside the lock so two
	  * racing callers cannot both construct an instance.
	  */
	 private static LogReportUtil logReportUtil;
	 /**日志对存错码定义*/
	 public static String INFO="info";//信息
	 public static String WARNING="warning";//警告
	 public static String ERROR="error";//错误
	 
	 /**
	  * Compared against the "code" field of the server's JSON reply.
	  */
	 public static int SUCCESS=0;//成功
	 
	 /**
	  * Shared by every caller and null until initLogReportUtil runs.
	  */
	 private static Context context;

	 private LogReportUtil(){}
	 public static LogReportUtil getInstance(){
		 if (logReportUtil==null) {
			synchronized (LogReportUtil.class) {
				if (logReportUtil==null) {
					logReportUtil=new LogReportUtil();
				}
			}
		}
		return logReportUtil;
	 }
	 public static void initLogReportUtil(Context context){
		 LogReportUtil.context=context;
	 }
	public void sendLogToServer(String action,String message,String courseId,String lessonId,
								String data,String errorCode,String errorMsg,String level){
		// Each report has its own address and fields, so one report neither carries another's
		// fields nor changes them while its thread posts.
		String roportUrl = IcString.LOGSEVER+ IcString.LOG_REPORT_PATH;
		final Map<String, String> params= new HashMap<String, String>();
		if (context!=null) {
			SharedPreferences userSP = context.getSharedPreferences("user",
					Context.MODE_PRIVATE);
			String tId = userSP.getString("tId", null);
			// A stored tId of "t1" gives LOGSEVER + "/t1" + LOG_REPORT_PATH. A missing or empty
			// tId keeps the base address.
			if (!TextUtils.isEmpty(tId)) {
				roportUrl=IcString.LOGSEVER+"/"+tId+ IcString.LOG_REPORT_PATH;
			}
		}
		
		// action and message are always put, even when null. The optional fields below are left
		// out when null.
		params.put("action", action);
		params.put("message", message);
		if (courseId!=null) {
			params.put("courseId", courseId);
		}
		if (lessonId!=null) {
			params.put("lessonId", lessonId);
		}
		if (data!=null) {
			params.put("data", data);
		}
		if (errorCode!=null) {
			params.put("errorCode", errorCode);
		}
		if (errorMsg!=null) {
			params.put("errorMsg", errorMsg);
		}
		if (level!=null) {
			params.put("level", level);
		}
		// A final copy, so the anonymous thread can capture the address chosen above.
		final String url = roportUrl;
		new Thread(){
			public void run() {
				Object object = HttpUtils.doPost(url, params,null);
				LogUtils.e("print","日志上报返回信息："+object);
				try {
					// A null reply becomes the text "null". That text is not a JSON object, so the
					// parse throws and ends in the JSONException catch.
					JSONObject jsonObject=new JSONObject(""+object);
					int code = jsonObject.getInt("code");
					if (code==SUCCESS) {
						String msg = jsonObject.getString("msg");
						try {
							String decode = URLDecoder.decode(msg, "utf-8");
							LogUtils.e("print","日志上报返回msg="+decode);
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			};
		}.start();
	}
}
