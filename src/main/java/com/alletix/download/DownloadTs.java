package com.alletix.download;

import android.content.Context;

import com.alletix.db.CacheDbCenter;
import com.alletix.db.DbString;
import com.alletix.download.bean.CacheDbBean;
import com.alletix.download.bean.DownloadFailEvent;
import com.alletix.icouse.IcString;
import com.alletix.icouse.utils.FilePathUtil;
import com.alletix.icouse.utils.LogUtils;

import de.greenrobot.event.EventBus;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.List;
import java.util.Locale;

public class DownloadTs {
    private int tsCount = 0;
    private IOnDownloadStateChanaged listener;
    private static DownloadTs downloadTs;
    /**
     * The pause callback writes this flag and the loop reads it before each segment; volatile
     * makes a write from another thread visible to the loop.
     */
    public volatile boolean toDownload = true;

    /**
     * Each call returns a new instance; the constructor is private, so this is the only way to
     * create one.
     */
    public static DownloadTs newInstance(){
        return new DownloadTs();
    }
    private DownloadTs(){

    }

    /**
     * Must run on a DownloadThread with a DownloadService as context, since both are cast. Returns
     * null after a pause or when the integrity check does not return -1. Otherwise it reports an
     * error to the listener (or, without one, posts DownloadFailEvent) and returns a non-null message.
     */
    public String startDownloadTs(List<String> tsUrls, String vid, Context context, final String courseId, String lessonId,String twoM3U8Url){
        // A pause that reached this thread before this instance was set on it still holds.
        toDownload = ((DownloadThread) Thread.currentThread()).isDownloading();
        // currCount counts segments written to the local playlist. latTsCount is the number of the
        // last saved segment, and -1 when there is none, so no disk reuse happens. size sums the
        // segment bytes, and lastProgress is the percentage already shown.
        int currCount = 0;
        int latTsCount = -1;
        long size = 0;
        float  lastProgress = 0;
        List<CacheDbBean> cacheDbBeanList = CacheDbCenter.getInstance(context).getCacheList(courseId,lessonId);
        if(cacheDbBeanList!=null&&cacheDbBeanList.size()>0){
            CacheDbBean cacheDbBean = cacheDbBeanList.get(0);
            String lastTsName = cacheDbBean.getLastTsName();
            String memory = cacheDbBean.getMemory();
            // memory holds "bytes-percent" as saved below, and "-1" means nothing is saved.
            // Example: "1048576-42.857143" splits into two parts and gives lastProgress 42.86
            // after rounding to two places with Locale.US, which keeps a dot as the separator.
            if(memory!=null && !"-1".equals(memory)){
                String[] memorysplite = memory.split("-");
                if(memorysplite!=null&&memorysplite.length==2){
                    float storedPercent = Float.parseFloat(memorysplite[1]);
                    String  format = String.format(Locale.US, "%.2f", storedPercent);
                    lastProgress = Float.parseFloat(format);
                }
            }
            // Example: a last name of "a-7.ts" gives latTsCount 7, so while fewer than 7 segments
            // are written, each is first looked up on disk.
            if(lastTsName!=null){
                String lastTsNumber = lastTsName.substring(lastTsName.lastIndexOf("-") + 1, lastTsName.lastIndexOf(".ts"));
                latTsCount = Integer.parseInt(lastTsNumber);
            }
        }
        LogUtils.e("print","当前开始下载的第一个Ts文件的编号：latTsCount="+latTsCount);
        DownloadService downloadService = (DownloadService)context;
        LogUtils.e("print","service="+downloadService);
        if(downloadService!=null) {
            DownloadService.checkThread((DownloadThread) Thread.currentThread());
            // The callback only flips flags, so the loop notices the pause before its next segment
            // and a segment already downloading finishes first.
            downloadService.setOnSetPauseListener(new DownloadService.IOnSetPauseListener() {
                @Override
                public void onSetPauseListener() {
                    LogUtils.e("print", "暂停");
                    downloadTs = null;
                    toDownload = false;
                }
            });
        }
        tsCount = 0;
        for(int i =0;i<tsUrls.size();i++){
            if(tsUrls.get(i).startsWith("http://")&&tsUrls.get(i).endsWith(".ts")){
                tsCount++;
            }
        }
        File nativeM3U8File = new File(
               FilePathUtil.getFileDir("video/userId="+ IcString.userId),getNativeM3U8Name(courseId,lessonId,vid)+".m3u8");
        // Stores the local playlist path in the cache record before any segment arrives, passing
        // null or DbString.CACHE_NULL for the other fields.
        CacheDbCenter.getInstance(context).update(courseId,lessonId,nativeM3U8File.getAbsolutePath(),null, DbString.CACHE_NULL,null,DbString.CACHE_NULL);
        BufferedWriter writer = null;
        try {
            // FileOutputStream truncates any earlier playlist, so a resumed run rewrites every
            // line, reused segments included. The writer uses the platform charset, which on
            // Android is UTF-8, the charset completeTest reads with.
            writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(nativeM3U8File)));
            for(int i =0;i<tsUrls.size();i++){
                String tsUrl = tsUrls.get(i);
                if(tsUrl.startsWith("http://")&&tsUrl.endsWith(".ts")){
                    LogUtils.e("print9"," toDownload="+toDownload+"  "+Thread.currentThread().getName());
                    // On pause the listener gets pause(true) and is then dropped, so no later
                    // error or completion reaches it. Returning here still runs the finally block,
                    // which closes the partly written playlist.
                    if(!toDownload){
                        if(listener!=null){
                            listener.pause(true);
                            listener = null;
                        }
                        downloadTs = null;
                        return null;
                    }
                    // tsName keeps its leading "/", e.g. "/a-7.ts", so the line written below has
                    // no separator added. The write of a new download adds one because getName() has none.
                    String tsName = tsUrl.substring(tsUrl.lastIndexOf("/"));
                    File tsFile = null;
                    String vidPath =IcString.getVideoPath()+"/"+ getNativeM3U8Name(courseId,lessonId,vid);
                    // segments before the last recorded one may already be on disk
                    if(currCount<latTsCount) {
                        // A segment found on disk is written straight into the playlist and
                        // counted, with no database update or progress call. It ends its own line
                        // because continue skips the shared newLine below.
                        tsFile = HttpUtils.checkFileHasDownload(vidPath,tsName);
                        if(tsFile!=null){
                            writer.write(getNativeM3U8Name(courseId,lessonId,vid)+tsName);
                            writer.newLine();
                            writer.flush();
                            currCount++;
                            size = size +tsFile.length();
                            LogUtils.e("print","已经下载过的ts文件保存路径="+getNativeM3U8Name(courseId,lessonId,vid)+tsName);
                            continue;
                        }
                    }
                    // The first attempt passes the ids. If it returns null, up to two more
                    // attempts use the overload without them, so there are three tries at most.
                    tsFile = HttpUtils.downLoad(tsUrls.get(i),vidPath, tsName,courseId,lessonId);
                    LogUtils.e("print","成功下载的ts文件："+getNativeM3U8Name(courseId,lessonId,vid)+tsName);
                    if(tsFile==null){
                        for(int j=0;j<2;j++){
                            tsFile = HttpUtils.downLoad(tsUrls.get(i),IcString.getVideoPath()+"/"+getNativeM3U8Name(courseId,lessonId,vid), tsName);
                            if(tsFile!=null){
                                break;
                            }
                        }
                    }
                    // When all attempts fail, nothing is written for this URL except the newline
                    // below, and currCount stays put, so the final count falls short of tsCount.
                    if(tsFile!=null){
                        size = size+tsFile.length();
                        writer.write(getNativeM3U8Name(courseId,lessonId,vid)+"/"+tsFile.getName());
                        currCount++;
                        // The saved last name and the "bytes-percent" value are what the resume
                        // code above reads back. Example: 3 of 8 segments and 5000 bytes store
                        // "5000-37.5".
                        CacheDbCenter.getInstance(context).update(courseId,lessonId,null,tsFile.getName(),DbString.CACHE_NULL,size+"-"+(float)currCount/tsCount*100,DbString.CACHE_NULL);
                    }
                    if(listener!=null){
                        LogUtils.e("print12","vid="+vid+"currIndex="+currCount+"  tsCount="+tsCount);
                        float percent = (float)currCount/tsCount*100;
                        // Keeps a resumed run from showing less progress than before. Example:
                        // with lastProgress 42.86 and 7 segments, 3/7 gives 42.857 and is not
                        // sent, while 4/7 gives 57.14 and is sent.
                        if(percent>lastProgress){
                            listener.upgradeProgress(percent,tsName);
                        }
                    }
                }else {
                    // Tags and other non-segment lines are copied unchanged, which keeps the
                    // playlist structure.
                    writer.write(tsUrl);
                }
                writer.newLine();
                writer.flush();
            }
            // A result of -1 passes through the finally block to the error path below. Any other
            // result returns null, and completed fires only when the verified count equals
            // tsCount.
            int completeSize = DownloadTestUtil.completeTest(nativeM3U8File,courseId,lessonId,twoM3U8Url);
            if(completeSize!=-1){
                LogUtils.e("print","tsCount="+tsCount+"  completeSize="+completeSize);
                if(listener!=null&&completeSize==tsCount){
                    listener.completed(nativeM3U8File,size);
                }
                return null;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Runs on every exit from the try, including pause and success, so an opened writer is
            // closed each time.
            downloadTs = null;
            if(writer!=null){
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // The listener's error posts the one DownloadFailEvent; without a listener it is posted here.
        if(listener!=null){
            listener.error("异常错误");
        }else {
            EventBus.getDefault().post(new DownloadFailEvent(courseId, lessonId));
        }
        // Any non-null result means the failure was already reported, either to the listener or on
        // the event bus.
        return "发送异常消息";
    }

    /**
     * The same name serves as the local playlist file name (plus ".m3u8") and as the segment
     * folder name. Example: courseId 5, lessonId 9 and vid v1 give "courseId=5&lessonId=9&vid=v1".
     */
    public String getNativeM3U8Name(String courseId, String lessonId, String vid) {
        return  "courseId="+courseId+"&lessonId="+lessonId
                +"&vid="+vid;
    }

    /**
     * These callbacks are invoked on the download thread from inside startDownloadTs.
     */
    public interface IOnDownloadStateChanaged{
        void completed(File m3u8File, long size);
        void error(String error);
        void pause(boolean isPause);
        void upgradeProgress(float v,String tsName);
    }
    /**
     * The listener must be set before startDownloadTs to receive callbacks. A pause clears it, so
     * it has to be set again before another run.
     */
    public void setOnDownloadStateChanagedListener(IOnDownloadStateChanaged listener){
        this.listener = listener;
    }
}
