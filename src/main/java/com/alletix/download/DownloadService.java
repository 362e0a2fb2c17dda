/*
 * Runs lesson video downloads as a queue, driven by EventBus events and one local broadcast
 * action. Each start request spawns a DownloadThread that gets the lesson's playlist JSON (from
 * DownloadCache or by an HTTP GET carrying the user token), records the lesson in the
 * CacheDbCenter database and hands the first-level playlist URL to DownloadUtil. The isRun flag,
 * set only through claimRun, lets one thread at a time start a download; setDownloadingPause and
 * QueueIsDownloadCompleteEvent clear it. When a lesson completes or fails, a broadcast asks the
 * queue receiver for the next lesson, unless the queue is paused. The pause flag lives both in
 * memory and in the "state" preferences, so it survives a service restart.
 */
package com.alletix.download;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.alletix.db.CacheDbCenter;
import com.alletix.db.DbString;
import com.alletix.db.DownloadCache;
import com.alletix.download.bean.AddLessonToQueueEvent;
import com.alletix.download.bean.CacheDbBean;
import com.alletix.download.bean.DeleteAndRunEvent;
import com.alletix.download.bean.DownloadChanageEvent;
import com.alletix.download.bean.DownloadCompletedEvent;
import com.alletix.download.bean.DownloadFailEvent;
import com.alletix.download.bean.LogoutEvent;
import com.alletix.download.bean.NetStateChanageEvent;
import com.alletix.download.bean.OutAppEvent;
import com.alletix.download.bean.PauseQueueEvent;
import com.alletix.download.bean.PausedownloadEvent;
import com.alletix.download.bean.QueueIsDownloadCompleteEvent;
import com.alletix.download.bean.StartQueueEvent;
import com.alletix.download.bean.StopDownloadServiceEvent;
import com.alletix.download.bean.UpdateProgressEvent;
import com.alletix.icouse.IcString;
import com.alletix.icouse.utils.LogUtils;
import com.alletix.icouse.utils.ToastUtil;

import de.greenrobot.event.EventBus;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadService extends Service {

	private IOnSetPauseListener listener;
	/**
	 * Static so a screen can register it through setOnDownloadProgressUpdateListener without
	 * holding the service; it gets progress from UpdateProgressEvent, and 100 when checkLessonNews
	 * finds a lesson already finished.
	 */
	private static IOnDownloadProgressUpdate progressListener;
	private boolean isDownloading = false;
	private Timer timer;

	public static final String VID = "vid";
	public static final String COURSEID = "courseId";
	public static final String LESSONID = "lessonId";
	public static final String COMPLETE = "complete";
	public static final String FAIL = "fail";
	public static final String CURRCACHEBEAN = "currCacheBean";
	public static final String DNSReceiverAction = "com.bwxt.download.broadcast.receiver";
	private LocalBroadcastManager broadcastManager;
	private DNSBroadcastReceiver receiver;
	public boolean onlyOne = false;

	/**
	 * Volatile because it is read on DownloadThread and async EventBus threads and written on the
	 * main thread; setting it to true goes through claimRun so that the check and the set happen
	 * under one lock.
	 */
	private volatile boolean isRun = false;
	/**
	 * Lesson being downloaded; it is set when claimRun succeeds or by DownloadChanageEvent, and
	 * read by the pause, progress and next-lesson paths.
	 */
	private CacheDbBean currCacheBean;
	/**
	 * In-memory copy of the "isPause" preference, written only by setPause and onCreate;
	 * getNextLesson returns early while it is true.
	 */
	private boolean isPause = false;
	public static final String COURSESTATE = "coursestate";
	public static final String LESSON = "lesson";
	public static final String END = "end";
	/**
	 * Holds the DownloadThreads started here; each loop over it also locks the list, because a
	 * synchronized list alone does not make a size/get/remove loop atomic.
	 */
	private static List<DownloadThread> threads = Collections.synchronizedList(new ArrayList<DownloadThread>());

	@Override
	public void onCreate() {
		super.onCreate();
		//注册Event到事件总线
		EventBus.getDefault().register(this);
		//注册广播接收者
		broadcastManager = LocalBroadcastManager.getInstance(this);
		receiver = new DNSBroadcastReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(DNSReceiverAction);
		broadcastManager.registerReceiver(receiver, filter);
		// Restores the persisted pause state, so a queue paused before the service died stays
		// paused.
		isPause = queueIsPause();
		LogUtils.e("print", "注册下载服务接收广播");
	}

	@Override
	public IBinder onBind(Intent intent) {
		throw new UnsupportedOperationException("Not yet implemented");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Work arrives through events rather than start intents, so the system is not asked to
		// recreate the service after killing it.
		return START_NOT_STICKY;
	}

	/**
	 * Must run on a DownloadThread, because the current thread is cast to one to attach the new
	 * DownloadUtil. The token key and value come from the "user" preferences and are null when
	 * absent.
	 */
	private void startDownload(CacheDbBean currCacheBean, boolean isFirst,
			boolean startdownload) {
		// 获取token
		SharedPreferences tokenSP = getSharedPreferences("user",
				Context.MODE_APPEND);
		String tokenKey = tokenSP.getString("key", null);
		String tokenValue = tokenSP.getString("value", null);
		LogUtils.e("print9", "startDownload..." + Thread.currentThread().getName());
		DownloadUtil downloadUtil = DownloadUtil.newInstance();
		DownloadThread thread = (DownloadThread) Thread.currentThread();
		thread.setDownloadUtil(downloadUtil);
		startDownloadLesson(currCacheBean,downloadUtil,currCacheBean.getBasePath(),
				currCacheBean.getCourseId(),currCacheBean.getLessonId(),tokenKey,tokenValue,isFirst,startdownload);
	}

	/**
	 * isFirst marks a newly added lesson, which must pass checkLessonNews (and is inserted into
	 * the database) before anything else happens; startdownload false stops after parsing and
	 * recording, without starting a transfer.
	 */
	private void startDownloadLesson(CacheDbBean currCacheBean,
			DownloadUtil downloadUtil,String basePath,String courseId,String lessonId,String tokenKey, String tokenValue
			,boolean isFirst,boolean startdownload) {
		String oneMeU8Url = null;
		String title = null;
		String vid = null;
		LogUtils.e("print", "bean=" + currCacheBean);
		String destination = null;
		Object oneM3U8News = null;
		// The token goes into the query as its own name=value pair; for example basePath B, course
		// 5, lesson 7, key t and value abc give "B?courseId=5&lessonId=7&t=abc".
		destination = basePath + "?" + COURSEID
				+ "=" + courseId + "&"
				+ LESSONID + "=" + lessonId
				+ "&" + tokenKey + "="
				+ tokenValue;
		/** 打印请求的数据（不含token） */
		LogUtils.e("print", "请求的数据："+basePath + "?" + COURSEID + "=" + courseId
				+ "&" + LESSONID + "=" + lessonId);
		// The cache key is the full destination, token included, so a different token misses the
		// cache.
		oneM3U8News = DownloadCache.getLessonMsg(destination);
		try {
			if (oneM3U8News == null) {
				oneM3U8News = HttpUtils.doGet(destination);
				if(oneM3U8News==null){
					ToastUtil.getInstance().toastMsg("系统内部错误");
					return;
				}
				JSONObject root = new JSONObject((String) oneM3U8News);
				String courseState = root.getString(COURSESTATE);
				// A finished live lesson is fetched again with lessonType=playback, and that
				// second response replaces the first; its courseState is read anew at the shared
				// parse below.
				if ("live_over".equals(courseState)) {
					String destinationPlayback = destination + "&lessonType=playback";
					oneM3U8News = HttpUtils.doGet(destinationPlayback);
				}
				if(TextUtils.isEmpty(destination)||oneM3U8News==null){
					ToastUtil.getInstance().toastMsg("系统内部错误");
					return;
				}
				// The cached value is the final response, so later calls skip the playback
				// refetch.
				DownloadCache.lessonMsg.put(destination, oneM3U8News);
				LogUtils.e("print", "当前是直接下载的课程数据");
			}else {
				LogUtils.e("print", "当前是从缓存中获取的课程数据");
			}
			// Parsed again here so that cached and freshly fetched data take the same path.
			JSONObject root = new JSONObject((String) oneM3U8News);
			String courseState = root.getString(COURSESTATE);
			LogUtils.e("print", "一级M3U8Json信息="+oneM3U8News.toString());
			// Only "video" and "playback" lead anywhere; any other state, or a JSON error, returns
			// without posting an event or touching isRun.
			if ("video".equals(courseState) || "playback".equals(courseState)) {
				JSONObject lesson = root.getJSONObject(LESSON);
				if(root.has("courseTitle")){
					String courseTitle = root.getString("courseTitle");
					saveCourseTitle(courseId,courseTitle);
				}
				title = lesson.getString("title");
				vid = lesson.getString(VID);
				JSONObject hlsUrls = lesson.getJSONObject("hlsUrls");
				// The entry under key "1" of hlsUrls is taken as the first-level playlist URL.
				oneMeU8Url = hlsUrls.getString("1");
				if (isFirst) {
					if (checkLessonNews(currCacheBean,courseId,lessonId,vid,title)) {
						LogUtils.e("print", "title=" + title + "  vid=" + vid
								+ "  oneMeU8Url=" + oneMeU8Url);
						// claimRun comes last, so isRun is claimed only when a download is really
						// wanted; if another download already holds it, the lesson stays recorded
						// but nothing starts.
						if(startdownload && claimRun()){
							this.currCacheBean = currCacheBean;
							// The row is marked downloading before DownloadUtil takes over, so the
							// pause paths find it in that state.
							CacheDbCenter.getInstance(this).update(courseId,
									lessonId, null, null, DbString.CACHE_NULL,
									null, DbString.CACHE_DOWNLOADING);
							downloadUtil.downloadTwoM3U8UrlList(oneMeU8Url, this,
									vid, courseId, lessonId);
						}
					}else{
						isDownloading = false;
					}
				} else {
					LogUtils.e("print", "title=" + title + "  vid=" + vid
							+ "  oneMeU8Url=" + oneMeU8Url);
					if(startdownload && claimRun()){
						this.currCacheBean = currCacheBean;
						CacheDbCenter.getInstance(this).update(courseId,
								lessonId, null, null, DbString.CACHE_NULL,
								null, DbString.CACHE_DOWNLOADING);
						downloadUtil.downloadTwoM3U8UrlList(oneMeU8Url, this,
								vid, courseId, lessonId);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sets isRun and returns true, or returns false when another download has already set it.
	 */
	private synchronized boolean claimRun() {
		// Locking on the service makes the test and the set atomic; the assignment expression on
		// the next line evaluates to true.
		if (isRun) return false;
		return isRun = true;
	}

	/**
	 * 课程名称存储
	 * @param courseId
	 * @param courseTitle
	 */
	private void saveCourseTitle(String courseId, String courseTitle) {
		// Titles are stored per courseId in the "courseTitle" preferences after URL-decoding; for
		// example "a%20b" is stored as "a b".
		SharedPreferences  courseTitleSp = getSharedPreferences("courseTitle", MODE_PRIVATE);
		SharedPreferences.Editor edit = courseTitleSp.edit();
		try {
			/** 解码 */
			 courseTitle = URLDecoder.decode(courseTitle, "utf-8");
			edit.putString(courseId, courseTitle);
			 LogUtils.e("print", "courseTitle="+courseTitle);
			edit.commit();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	private boolean checkLessonVidChanage(){
		return true;
	}

	/**
	 * Returns true when the lesson should be downloaded: it has no row, its row has a different
	 * vid (that row is deleted first), its vid is empty, or its row is in a state other than
	 * pause, stop, downloading or end. It returns false when the lesson is already queued or
	 * finished.
	 */
	private boolean checkLessonNews(CacheDbBean currBean,String courseId,String lessonId,String vid,String title){
		boolean cache = false;
		boolean hasLesson = false;
		List<CacheDbBean> cacheList = CacheDbCenter.getInstance(this)
				.getCacheList(courseId, lessonId);
		if (cacheList != null && cacheList.size() > 0) {
			// Only the first matching row is considered.
			CacheDbBean bean = cacheList.get(0);
			// 如果视频源改变，先删除之前下载的，然后重新下载
			if (!TextUtils.isEmpty(vid)) {
				if (!vid.equals(bean.getVid())) {
					hasLesson = false;
					CacheDbCenter
							.getInstance(this)
							.delete(bean.getCourseId(), bean.getLessonId(),
									bean.getVid());
					ToastUtil.getInstance().toastMsg("视频源改变,正在重新下载！");
				} else {
					if (bean.getState() == DbString.CACHE_PAUSE
							|| bean.getState() == DbString.CACHE_STOP
							|| bean.getState() == DbString.CACHE_DOWNLOADING) {
						hasLesson = true;
						ToastUtil.getInstance().toastMsg("当前课程已在下载队列中");
					} else if (bean.getState() == DbString.CACHE_END) {
						hasLesson = true;
						ToastUtil.getInstance().toastMsg("当前课时已经下载过了");
						if(progressListener!=null){
							progressListener.onDownloadProgressUpdate(
									currBean.getCourseId(), currBean.getLessonId(), 100.0f);
						}
					}
					
				}
			}
		}
		LogUtils.e("print", "checkLessonNews。。。hasLesson=" + hasLesson+"currBean="+currBean);
		// The new row takes the vid and title just parsed; with a null currBean nothing is
		// inserted, yet true is still returned.
		if (!hasLesson) {
			if(currBean!=null){
				currBean.setVid(vid);
				currBean.setTitle(title);
				CacheDbCenter.getInstance(this).insert(currBean);
			}
			cache = true;
		}
		return cache;
	}

	private void getNextLesson(String endState,String courseId,String lessonId) {
		// 如果下载服务暂停
		if (isPause)
			return;
		LogUtils.e("print9", "获取下一个待下载的课程");
		// The queue receiver gets msg END, the end state (COMPLETE or FAIL) and the current bean,
		// and is left to choose what runs next.
		Intent intent = new Intent("com.bwxt.queue.broadcast.receiver");
		intent.putExtra("msg", END);
		intent.putExtra(END, endState);
		intent.putExtra(CURRCACHEBEAN, currCacheBean);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * With netOut true and the queue not paused, the lesson is marked PAUSE, so it resumes when
	 * the network returns; otherwise it is marked STOP. A finished lesson keeps its state. Then
	 * every tracked thread is told to stop, and isRun is cleared so the next start can claim it.
	 */
	private void setDownloadingPause(boolean netOut) {
		LogUtils.e("print9","暂停下载" + System.currentTimeMillis());
		if (currCacheBean != null) {
			List<CacheDbBean> cacheList = CacheDbCenter.getInstance(
					DownloadService.this).getCacheList(
					currCacheBean.getCourseId(), currCacheBean.getLessonId());
			if (cacheList != null && cacheList.size() > 0) {
				CacheDbBean bean = cacheList.get(0);
				if (bean.getState() != DbString.CACHE_END) {
					if (netOut && !isPause) {
						CacheDbCenter.getInstance(DownloadService.this).update(
								currCacheBean.getCourseId(),
								currCacheBean.getLessonId(), null, null,
								DbString.CACHE_NULL, null, DbString.CACHE_PAUSE);
					} else {
						CacheDbCenter.getInstance(DownloadService.this).update(
								currCacheBean.getCourseId(),
								currCacheBean.getLessonId(), null, null,
								DbString.CACHE_NULL, null, DbString.CACHE_STOP);
					}
				}
			}
		}
		synchronized (threads) {
			for(int i=0;i<threads.size();i++){
				DownloadThread thread = threads.get(i);
				// Clearing these flags asks the thread and its segment downloader to stop; the
				// thread itself is not interrupted here.
				thread.isDownloading = false;
				DownloadTs downloadTs = thread.getDownloadTs();
				if(downloadTs!=null)
				downloadTs.toDownload = false;
				Thread.State state = thread.getState();
				LogUtils.e("print9", thread.getName()+"  线程状态"+state);
				if(state==Thread.State.TERMINATED){
					LogUtils.e("print", "线程："+thread+" is  TERMINATED");
					threads.remove(thread);
					// Removing an item shifts the later ones down; for example, after index 2 is
					// removed, the next thread is at index 2, so i is stepped back to revisit it.
					i--;
				}
			}
		}
		isRun = false;
		isDownloading = false;
	}

	/**
	 * Adds t only if that same instance is not already tracked; the check and the add sit in one
	 * locked block, so two callers can't both add it.
	 */
	public static void checkThread(DownloadThread t){
		synchronized (threads) {
			for(int i=0;i<threads.size();i++){
				DownloadThread thread = threads.get(i);
				if(t == thread)return;
			}
			threads.add(t);
		}
	}
	/**
	 *
	 * BEGIN:> 接收事件总线中的通知 ---- 到本地缓存自主暂停下载
	 *
	 */
	public void onEventAsync(PausedownloadEvent event) {
		String courseId = event.getCourseId();
		String lessonId = event.getLessonId();
		// Pauses only when the event names the lesson now downloading, and records it as STOP.
		if(!TextUtils.isEmpty(courseId)&&!TextUtils.isEmpty(lessonId)&&courseId.equals(currCacheBean.getCourseId())&&lessonId.equals(currCacheBean.getLessonId()))
		setDownloadingPause(false);
	}
	/**
	 *
	 * BEGIN:> 接收网络状态发生改变的通知
	 *
	 */
	public void onEventAsync(NetStateChanageEvent event) {
		// 网络断开
		if(!event.isConnected()){
			setDownloadingPause(true);
			CacheDbCenter.getInstance(this).update(DbString.CACHE_DOWNLOADING);
		}else if (hasOtherLessonToDownload()) {
			if (NetWorkState.NET_STATE == 2&&!queueIsPause()) {
				// For NET_STATE 2 the per-user "download" setting in "setting_<userId>" decides
				// whether to start; NET_STATE 1 starts without that check.
				boolean canDownload = getSharedPreferences("setting_"+IcString.userId, MODE_PRIVATE).getBoolean("download", false);
				if (canDownload) {
					EventBus.getDefault().post(new StartQueueEvent());
					ToastUtil.getInstance().toastMsg(
							"您设置了允许使用移动网络缓存视频,当前正在使用移动网络下载！");
				} else {
					ToastUtil.getInstance().toastMsg(
							"您设置了禁止移动网络缓存视频,当前为移动网络,待wifi连接时会自动下载。");
				}
			}
			if(NetWorkState.NET_STATE == 1 && !queueIsPause())EventBus.getDefault().post(new StartQueueEvent());
		}
	}
	/**
	 * 
	 * BEGIN:> 将下载进度更新到ui上
	 * 
	 */
	public void onEventAsync(UpdateProgressEvent event) {
		if (progressListener != null) {
			progressListener.onDownloadProgressUpdate(event.getCourseId(),
					event.getLessonId(), event.getProgress());
		}
		// Keeps the last downloaded file name on the current bean alongside the progress.
		currCacheBean.setLastTsName(event.getLastFileName());
	}
	/**
	 * 
	 * BEGIN:> 下载完毕，执行下一个
	 * 
	 */
	public void onEventAsync(DownloadCompletedEvent event) {
		isDownloading = false;
		// isRun stays set here; setDownloadingPause or QueueIsDownloadCompleteEvent clears it.
		getNextLesson(COMPLETE,event.getCourseId(),event.getLessonId());
	}

	/**
	 * 
	 * BEGIN:> 接收到下载路径发生改变的话题
	 * 
	 */
	public void onEventMainThread(DownloadChanageEvent event) {
		onlyOne = event.isOnlyOne();
		// Stops whatever is running first, which also clears isRun, so the new thread's claimRun
		// can succeed.
		setDownloadingPause(false);
		LogUtils.e("print11", "收到：DownloadChanageEvent。。。courseId=" + event.getCourseId()
				+ "  lessonId=" + event.getLessonId() + "  basePath=" + event.getBasePath());
		// The bean is reloaded from the database only when the event names a different lesson;
		// with no row, the old currCacheBean is kept.
		if (currCacheBean == null
				|| !currCacheBean.getCourseId().equals(event.getCourseId())
				|| !currCacheBean.getLessonId().equals(event.getLessonId())) {
			List<CacheDbBean> cacheList = CacheDbCenter.getInstance(
					DownloadService.this).getCacheList(event.getCourseId(),
					event.getLessonId());
			if (cacheList != null && cacheList.size() > 0) {
				currCacheBean = cacheList.get(0);
			}

		}
		DownloadThread thread = new DownloadThread() {
			@Override
			void startDownloading() {
				startDownload(currCacheBean, false, true);
			}
		};
		// Tracked before start, so a pause that arrives right away still reaches this thread.
		threads.add(thread);
		thread.start();
		isDownloading = true;
	}
	
/**
 * 
 * BEGIN:> 任务执行失败
 * 
 */
	public void onEventAsync(DownloadFailEvent event) {
		isDownloading = false;
		LogUtils.e("print", "服务 下载失败");
		// The row is marked failed and then deleted, so a later add of this lesson finds no row
		// and downloads it again.
		CacheDbCenter.getInstance(DownloadService.this).update(
				event.getCourseId(), event.getLessonId(), null, null,
				DbString.CACHE_NULL, null, DbString.CACHE_FAIL);
		CacheDbCenter.getInstance(this).delete(event.getCourseId(),
				event.getLessonId());
		getNextLesson(FAIL,event.getCourseId(),event.getLessonId());
	}
	/**
	 * 
	 * BEGIN:> 接收到有任务需要下载
	 * 
	*/
	public void onEventMainThread(final AddLessonToQueueEvent event) {
		// Adding a lesson unpauses the queue. The thread only resolves and records the lesson
		// (startdownload false), then posts StartQueueEvent so the queue starts it if nothing is
		// running.
		setPause(false);
			LogUtils.e("print", "AddLessonToQueueEvent...");
			DownloadThread thread = new DownloadThread() {
				@Override
				void startDownloading() {
					startDownload(event.getBean(), true,false);
					EventBus.getDefault().post(new StartQueueEvent());
				}
			};
			thread.start();
			threads.add(thread);
	}
	/**
	 *
	 * BEGIN:> 接收到列表暂停下载
	 * 
	 */
	public void onEventMainThread(final PauseQueueEvent event) {
		LogUtils.e("print9", "PauseQueueEvent...isRun=" + isRun);
		// The pause is persisted before stopping, so setDownloadingPause sees isPause true and
		// records the lesson as STOP rather than PAUSE.
		setPause(true);
		setDownloadingPause(false);
		//将下载中和暂停的课时都置为停止状态
		CacheDbCenter.getInstance(this).update(DbString.CACHE_DOWNLOADING,DbString.CACHE_STOP);
		CacheDbCenter.getInstance(this).update(DbString.CACHE_PAUSE,DbString.CACHE_STOP);
	}
	/**
	 *
	 * BEGIN:> 接收到退出应用的通知
	 *
	 */
	public void onEventMainThread(final OutAppEvent event) {
		LogUtils.e("print9", "PauseQueueEvent...isRun=" + isRun);
		// Stops the current download without persisting a pause, then posts
		// StopDownloadServiceEvent.
		setDownloadingPause(false);
		EventBus.getDefault().post(new StopDownloadServiceEvent());
	}

	/**
	 *
	 * BEGIN:> 接收到退出登录的通知
	 *
	 */
	public void onEventMainThread(final LogoutEvent event) {
		// Logout pauses the queue and stops lessons the same way as PauseQueueEvent.
		setPause(true);
		setDownloadingPause(false);
		CacheDbCenter.getInstance(this).update(DbString.CACHE_DOWNLOADING,DbString.CACHE_STOP);
		CacheDbCenter.getInstance(this).update(DbString.CACHE_PAUSE,DbString.CACHE_STOP);
	}
	/**
	 *
	 * BEGIN:> 接收到开始下载的通知
	 *
	 */
	public void onEventMainThread(final StartQueueEvent event) {
		LogUtils.e("print9", "StartQueueEvent...isRun=" + isRun);
		// Ignored while a download holds isRun.
		if (!isRun) {
			setPause(false);
			// Stopped rows become paused, so the pick below covers both kinds and takes the first
			// one.
			CacheDbCenter.getInstance(this).update(DbString.CACHE_STOP,
					DbString.CACHE_PAUSE);
			final List<CacheDbBean> cacheList = CacheDbCenter.getInstance(this)
					.getCacheList(DbString.CACHE_PAUSE);
			LogUtils.e("print9", "cacheList1=" + cacheList + "...isRun="
					+ isRun + " userId=" + IcString.userId);
			if (cacheList != null && cacheList.size() > 0) {
				LogUtils.e("print9", "cacheList2=" + cacheList + "...isRun="
						+ isRun);
				DownloadThread thread = new DownloadThread() {
					@Override
					void startDownloading() {
						// isRun is read when the thread runs, not when it is created, and claimed
						// when the download would start, so if another download has set isRun by
						// then, this thread only parses the lesson data without starting a second
						// download.
						startDownload(cacheList.get(0), false,!isRun);
					}
				};
				thread.start();
				threads.add(thread);
			}
		}
	}
	public void onEventMainThread(DeleteAndRunEvent event) {
		LogUtils.e("print9", "CourseId=" + event.getCourseId());
		LogUtils.e("print9", "LessonId=" + event.getLessonId());
		// Only a delete of the lesson now downloading stops it and restarts the queue from the
		// database.
		if (currCacheBean != null
				&& event.getCourseId().equals(currCacheBean.getCourseId())
				&& event.getLessonId().equals(currCacheBean.getLessonId())) {
			setDownloadingPause(false);
			EventBus.getDefault().post(new StartQueueEvent());
		}
	}
	/**
	 * 
	 * BEGIN:> 接收到队列中的所有任务加载完毕
	 * 
	 */
	public void onEventMainThread(final QueueIsDownloadCompleteEvent event) {
		// Called when the queue has no more lessons, so a later StartQueueEvent is allowed to run.
		isRun = false;
		isDownloading = false;
	}

	public void setOnSetPauseListener(IOnSetPauseListener listener) {
		this.listener = listener;
	}

	public static void setOnDownloadProgressUpdateListener(IOnDownloadProgressUpdate listener) {
		progressListener = listener;
	}

	public static interface IOnDownloadProgressUpdate {
		public void onDownloadProgressUpdate(String courseId, String lessonId,
				float progress);
	}

	/**
	 * Listens for DNSReceiverAction; "pause" stops the current lesson as STOP, and "download" does
	 * nothing.
	 */
	public class DNSBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String msg = intent.getStringExtra("msg");
			LogUtils.e("print", "服务收到消息。。。" + System.currentTimeMillis());
			if (msg != null) {
				switch (msg) {
				case "download":
					break;
				case "pause":
					setDownloadingPause(false);
					break;
				}
			}
		}

	}

	public static interface IOnSetPauseListener {
		public void onSetPauseListener();
	}

	/**
	 * True when at least one row is stopped or paused, which means there is queued work to resume.
	 */
	public boolean hasOtherLessonToDownload(){
		List<CacheDbBean> stopList = CacheDbCenter.getInstance(this).getCacheList(DbString.CACHE_STOP);
		List<CacheDbBean> pauseList = CacheDbCenter.getInstance(this).getCacheList(DbString.CACHE_PAUSE);
		return (stopList!=null&&stopList.size()>0)||(pauseList!=null&&pauseList.size()>0);
	}
	/**
	 * 获取队列是否处于暂停状态
	 * @return
	 */
	public boolean queueIsPause(){
		SharedPreferences stateSp = getSharedPreferences("state", MODE_PRIVATE);
		return stateSp.getBoolean("isPause", false);
	}
	/**
	 * 设置队列是否暂停
	 * @param isPause
	 */
	public void setPause(boolean isPause){
		// commit writes the value before returning, and the field is updated after it, so a
		// restart reads the same state.
		SharedPreferences stateSp = getSharedPreferences("state", MODE_PRIVATE);
		SharedPreferences.Editor edit = stateSp.edit();
		edit.putBoolean("isPause", isPause);
		edit.commit();
		this.isPause = isPause;
	}
	@Override
	public void onDestroy() {
		// Undoes both registrations from onCreate, so neither the broadcast receiver nor the event
		// bus keeps this instance after destruction.
		if (broadcastManager != null)
			broadcastManager.unregisterReceiver(receiver);
		super.onDestroy();
		//注销Event从事件总线
		EventBus.getDefault().unregister(this);
		LogUtils.e("print", "下载服务已停止...");
	}
}
