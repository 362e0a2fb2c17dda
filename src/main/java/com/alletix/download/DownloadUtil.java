/*
 * Drives the caching of an HLS lesson. It fetches a first-level m3u8, picks one second-level
 * playlist by a definition setting, and fetches that playlist's ts list. It then hands the list to
 * DownloadTs, whose callbacks post progress, failure and completion events on EventBus and update
 * the cache database. downloadTwoM3U8UrlList calls startDownloadTwoM3U8 directly on the caller's
 * thread, and that thread must be a DownloadThread because the current thread is cast to it. The
 * requestCount field is shared across retries and reset on giving up or on completion, while the
 * static helpers run their work through a DalvoDexTask.
 */
package com.alletix.download;

import android.content.Context;
import android.content.SharedPreferences;

import com.alletix.db.CacheDbCenter;
import com.alletix.db.DbString;
import com.alletix.db.DownloadCache;
import com.alletix.download.bean.CacheDbBean;
import com.alletix.download.bean.DownloadCompletedEvent;
import com.alletix.download.bean.DownloadFailEvent;
import com.alletix.download.bean.UpdateProgressEvent;
import com.alletix.icouse.IcString;
import com.alletix.icouse.utils.LogReportUtil;
import com.alletix.icouse.utils.LogUtils;
import com.alletix.icouse.utils.ToastUtil;

import de.greenrobot.event.EventBus;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * 下载工具类
 */
public class DownloadUtil {

	// 一级m3u8文件下载监听器
	private IOnM3U8DownloadCompleted listener;
	// 请求二级m3u8次数，请求次数过多，表示请求异常，发送日志给服务器
	private int requestCount = 0;

    /**
     * Construction goes only through newInstance, and each call returns a fresh object, so every
     * instance has its own listener and its own requestCount.
     */
    private DownloadUtil() {
    }

    /** 获取实例对象 */
    public static DownloadUtil newInstance() {
        return new DownloadUtil();
    }

	/**
	 * 根据一级m3u8url下载二级m3u8
	 * 
	 * @param oneM3U8Url
	 *            oneM3U8Url m3u8的下载路径
	 * @param context
	 * @param vid
	 *            当前视频的vid
	 * @param courseId
	 * @param lessonId
	 */
	public DalvoDexTask downloadTwoM3U8UrlList(String oneM3U8Url,
			final Context context, final String vid, final String courseId, final String lessonId) {
		// 获取二级m3u8路径
		List<String> twoM3U8UrlList = HttpUtils.downOneM3U8AndAnalysis(
				oneM3U8Url, courseId, lessonId);
		// A null or empty second-level list ends the call here: an error report with code 6011 is
		// sent, a toast shows only when a context exists, and nothing is downloaded.
		if (twoM3U8UrlList == null || twoM3U8UrlList.size() == 0) {
			LogReportUtil.getInstance().sendLogToServer(
					"cache",
					"一级m3u8文件为空，没有二级m3u8文件的请求地址",
					courseId,
					lessonId,
					"当前正在下载的视频的一级m3u8文件的下载路径：oneM3U8Url=" + oneM3U8Url + " 当前下载视频的vid=" + vid,
					"6011",
					"根据oneM3U8Url下载m3u8文件查看文件内是否有二级m3u8文件路径,根据courseId和lessonId查找当前对应的视频信息",
					LogReportUtil.ERROR);
			if (context != null) {
				ToastUtil.getInstance().toastMsg("数据源异常，下载失败");
			}

		} else {
			int definition = 3;
			
			// 取默认设置
			if (context != null) {
				// The per-user default comes from preferences keyed by IcString.userId, falling
				// back to 3. A course row whose definition is not CACHE_NULL overrides it. Without
				// a context, 3 is used and the database is not read.
				SharedPreferences sp = context.getSharedPreferences(
						"setting_" + IcString.userId, Context.MODE_PRIVATE);
				definition = sp.getInt("definition", 3);
				
				// 取课程设置
				List<CacheDbBean> cacheList = CacheDbCenter.getInstance(context).getCacheList(courseId, lessonId);
				if(cacheList!=null && cacheList.size()>0){
					CacheDbBean cacheDbBean = cacheList.get(0);
					if(cacheDbBean.getDefinition() != DbString.CACHE_NULL){
						definition = cacheDbBean.getDefinition();
					}
				}
			}

			// 要下载的二级m3u8
			String twoM3U8 = "";
			// definition n takes index n - 1 of the second-level list, with 3 as the default. If
			// it is out of range it is clamped to the list size, and the last entry is taken.
			// Example: 2 URLs and definition 3 give definition 2, index 1, and the "高清" toast.
			if(definition <= twoM3U8UrlList.size()){
				twoM3U8 = twoM3U8UrlList.get(definition - 1);
			}else{
				definition = twoM3U8UrlList.size();
				if (context != null) {
					switch (definition) {
						case 1:
							ToastUtil.getInstance().toastMsg("当前最高为流畅");
							break;
							
						case 2:
							ToastUtil.getInstance().toastMsg("当前最高为高清");
							break;
	
						default:
							break;
					}
				}
				twoM3U8 = twoM3U8UrlList.get(definition-1);
			}
			// The definition actually used, after any clamping, is written back for this course
			// and lesson, so a later call reads it as the course setting.
			CacheDbCenter.getInstance(context).update(courseId, lessonId, null, null, definition, null, DbString.CACHE_NULL);


			// Runs synchronously, so the ts download happens on the same thread that called this
			// method.
			startDownloadTwoM3U8(context, twoM3U8, vid, courseId, lessonId);
		}

		return null;
	}

	/**
	 * 下载二级m3u8、m3u8ts
	 * 
	 * @param context
	 * @param twoM3U8
	 *            二级m3u8路径
	 * @param vid
	 * @param courseId
	 * @param lessonId
	 */
	public String startDownloadTwoM3U8(final Context context, final String twoM3U8,
			final String vid, final String courseId, final String lessonId) {
		LogUtils.e("print", "vid="+vid);
		// requestCount counts attempts across the recursive retries below. Trace with every fetch
		// failing: the count goes to 1, 2 and then 3, each followed by a retry, and on 4 the error
		// report is sent. In all, three fetches are made before giving up.
		requestCount++;
		// 根据二级m3u8路径(twoM3U8Url)下载二级m3u8,获取m3u8文本内所有ts文件
		if(requestCount > 3) { // 请求3次,请求不到，发送日志到服务器
			LogUtils.e("print", "2M3U8文件请求异常，发送日志到服务器。。。"+requestCount);
			LogReportUtil.getInstance().sendLogToServer(
					"cache",
					"二级m3u8文件请求失败",
					courseId,
					lessonId,
					"当前请求的二级m3u8文件的路径：twoM3U8Url=" + twoM3U8,
					"6015",
					"通过courseId和lessonId查找出错的课程信息",
					LogReportUtil.ERROR);
			ToastUtil.getInstance().toastMsg("下载失败");
			// The counter is reset so the next lesson handled by this instance starts with a full
			// retry budget.
			requestCount = 0;
			return null;
		}
		List<String> tsList = HttpUtils.downTwoM3U8AndAnalysis(twoM3U8, courseId, lessonId);

		// A null list means the second-level fetch or parse failed, so the same URL is retried
		// through recursion and this frame returns null.
		if (tsList == null) {
			LogUtils.e("print", "twoM3U8Contents=null  "+twoM3U8);
			startDownloadTwoM3U8(context, twoM3U8, vid, courseId, lessonId);
			return null;
		}
		// If the thread is not a DownloadThread, this cast throws ClassCastException. If
		// downloading was stopped while the playlist was being fetched, no ts download is started.
		DownloadThread thread = (DownloadThread) Thread.currentThread();
		if (!thread.isDownloading()) {
			return null;
		}
		// 下载所有的ts片段
		final DownloadTs downloadTs = DownloadTs.newInstance();
		// The DownloadTs is attached to the running thread before it starts, so the thread holds
		// the object doing the transfer.
		thread.setDownloadTs(downloadTs);
		downloadTs.setOnDownloadStateChanagedListener(new DownloadTs.IOnDownloadStateChanaged() {

			@Override
			public void error(String errorMsg) {

				EventBus.getDefault().post(
						new DownloadFailEvent(courseId, lessonId));
			}

			@Override
			public void upgradeProgress(final float progress,
					String lastFileName) {
				LogUtils.e("print", "当前课程下载进度：" + progress + "  lastFileName="
						+ lastFileName + "  listener=" + String.valueOf(listener));
				EventBus.getDefault().post(
						new UpdateProgressEvent(progress, lastFileName,
								courseId, lessonId));
			}

			@Override
			public void pause(boolean pause) {

			}

			@Override
			public void completed(File newM3U8, long totalSize) {
				// The counter is reset on completion whether or not a file was produced, but the
				// database update and the completion event happen only for a non-null playlist.
				requestCount = 0;
				if (newM3U8 != null) {
					// 更新课程状态为已完成
					CacheDbCenter.getInstance(context).update(courseId, lessonId, null, null,
							DbString.CACHE_NULL, "" + totalSize+"-"+100.0, DbString.CACHE_END);

					LogUtils.e("print",
							"下载完成 newM3U8=" + newM3U8.getAbsolutePath());

					EventBus.getDefault().post(
							new DownloadCompletedEvent(courseId, lessonId));
				}
			}
		});

		// Whatever startDownloadTs returns becomes the result of this method.
		return downloadTs.startDownloadTs(tsList, vid, context, courseId,
				lessonId, twoM3U8);
	}

	/**
	 * 设置下载监听器
	 * 
	 * @param listener
	 */
	public void setOnM3U8DownloadCompletedListener(
			IOnM3U8DownloadCompleted listener) {
		this.listener = listener;
	}

	public interface IOnM3U8DownloadCompleted {
		public void upgradeProgress(float progress, String lastFile);

		public void downloadCompleted(String courseId, String lessonId);

		public void downloadFail(String courseId, String lessonId);
	}

	/**
	 * 启动一个不执行任何请求的任务，请求结果为null
	 * 
	 * @param iRequestCallback
	 *            下载结果回调接口
	 * @param twoM3U8Url
	 */
	public static void getTwoM3U8Content(
			final DalvoDexTask.IRequestCallback iRequestCallback, final String twoM3U8Url) {
		DalvoDexTask.IRequest iRequest = new DalvoDexTask.IRequest() {

			@Override
			public Object doRequest() {
				// The request does no work, so the callback always receives a null result from
				// this task.
				return null;
			}

		};
		DalvoDexTask dalvoDexTask = new DalvoDexTask(iRequest, iRequestCallback);
		dalvoDexTask.execute();
	}

	/**
	 * 获取一级m3u8文件
	 * 
	 * @param iRequestCallback
	 *            下载结果回调接口
	 * @param path
	 * @param courseId
	 * @param lessonId
	 * @param tokenKey
	 * @param tokenValue
	 */
	public static void getOneM3U8News(
			final DalvoDexTask.IRequestCallback iRequestCallback, final String path, final String courseId,
			final String lessonId, final String tokenKey, final String tokenValue) {
		DalvoDexTask.IRequest iRequest = new DalvoDexTask.IRequest() {

			@Override
			public Object doRequest() {
				LogUtils.e("print", "请求的数据：" + path + "?courseId=" + courseId
						+ "&lessonId=" + lessonId + "&" + tokenKey + "=***");
				// The full URL, token included, is both the request and the key in
				// DownloadCache.lessonMsg, while the log line above masks the token. A null
				// response is stored too, so the lookup still misses and the next call requests
				// again.
				String parameter = path + "?courseId=" + courseId + "&lessonId="
						+ lessonId + "&" + tokenKey + "=" + tokenValue;
				Object result;
				if (DownloadCache.getLessonMsg(parameter) == null) {
					result = HttpUtils.doGet(parameter);
					DownloadCache.lessonMsg.put(parameter, result);
					LogUtils.e("print", "当前是直接下载的课程数据");
				} else {
					LogUtils.e("print", "当前是从缓存中获取的课程数据");
					result = DownloadCache.getLessonMsg(parameter);
				}
				return result;
			}

		};

		DalvoDexTask dalvoDexTask = new DalvoDexTask(iRequest, iRequestCallback);
		dalvoDexTask.execute();
	}

	/**
	 * 删除本地整个课程
	 *
	 * @param iRequestCallback
	 * @param m3u8Path
	 */
	public static void deleteAllFile(
			final DalvoDexTask.IRequestCallback iRequestCallback,
			final String m3u8Path) {
		DalvoDexTask.IRequest iRequest = new DalvoDexTask.IRequest() {

			@Override
			public Object doRequest() {
				LogUtils.e("print", "m3u8Path=" + m3u8Path);
				File f = new File(m3u8Path);
				String basePath = null;
				// basePath is the playlist's directory with a trailing slash. For example,
				// "/sd/c1/l1.m3u8" gives "/sd/c1/", and a line "a.ts" becomes "/sd/c1/a.ts". A
				// path not ending in .m3u8 collects no ts files, so only the playlist itself is
				// deleted.
				if (m3u8Path.endsWith(".m3u8")) {
					basePath = m3u8Path.substring(0,
							m3u8Path.lastIndexOf("/") + 1);
				}
				BufferedReader br = null;
				try {
					br = new BufferedReader(new InputStreamReader(
							new FileInputStream(f), "utf-8"));
					List<String> tsPaths = new ArrayList<String>();
					String line = "";
					while ((line = br.readLine()) != null) {
						if (line.endsWith(".ts") && (basePath != null)) {
							tsPaths.add(basePath + line);
							LogUtils.e("print", "待删除的ts本地路径" + basePath + line);
						}
					}
					if (tsPaths != null && tsPaths.size() > 0) {
						for (int i = 0; i < tsPaths.size(); i++) {
							deleteTsFile(tsPaths.get(i));
						}
						// The ts directory is taken as the parent of the first listed segment and
						// removed after its files. File.delete removes a directory only when it is
						// empty, so any leftover file keeps it.
						File firstTsFile = new File(tsPaths.get(0));
						File tsdir = firstTsFile.getParentFile();
						tsdir.delete();
					}
					f.delete();
					return "成功删除";
				} catch (UnsupportedEncodingException ex) {
					ex.printStackTrace();
					// On failure the error callback is called from inside doRequest and null is
					// returned. Only success yields the message string as the task result.
					iRequestCallback.error("删除失败");
				} catch (FileNotFoundException ex) {
					ex.printStackTrace();
					iRequestCallback.error("本地无此文件");
					LogUtils.e("print", "本地无此m3u8文件" + m3u8Path);
				} catch (IOException ex) {
					ex.printStackTrace();
					iRequestCallback.error("删除失败");
				} finally {
					try {
						if (br != null) {
							br.close();
						}
					} catch (IOException ex) {
						ex.printStackTrace();
					}
				}
				return null;
			}

		};
		DalvoDexTask dalvoDexTask = new DalvoDexTask(iRequest, iRequestCallback);
		dalvoDexTask.execute();
	}

	/**
	 * 删除本地ts文件
	 * 
	 * @param tsFileName
	 */
	private static void deleteTsFile(String tsFileName) {
		// The boolean from delete is ignored, so a segment that is already gone is skipped without
		// notice.
		File file = new File(tsFileName);
		file.delete();
	}
}
