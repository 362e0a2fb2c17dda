/*
 * Checks a local m3u8 playlist once its segments are downloaded, and returns how many segment
 * lines it lists or a failure code. completeTest reads every line as UTF-8 and collects the lines
 * ending in ".ts". It then requires the end tag as the last line and at least one segment. Finally
 * it walks neighbouring segment pairs to confirm that each file exists beside the playlist and
 * that the trailing numbers rise by exactly one.
 */
package com.alletix.download;

import android.text.TextUtils;

import com.alletix.icouse.utils.LogReportUtil;
import com.alletix.icouse.utils.LogUtils;
import com.alletix.icouse.utils.ToastUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class DownloadTestUtil {
    /**
     * The whole file is read into memory first because the end-tag test needs the last line.
     * twoM3U8Url is used only in the server report text. Example: a playlist ending in
     * "#EXT-X-ENDLIST" that lists a-1.ts, a-2.ts and a-3.ts, with a-1.ts and a-2.ts present,
     * returns 3.
     */
    public static int completeTest(File m3u8File,String courseId,String lessonId,String twoM3U8Url){
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(m3u8File),"utf-8"));
            String line;

            List<String> lines  = new ArrayList<>();
            while ((line=reader.readLine())!= null) {
                lines.add(line);
            }
            reader.close();

            List<String> tsUrls = new ArrayList<>();
            int next;
            // The end-tag test below runs on each pass but always looks at the last line, so a
            // playlist without the tag fails on the first pass. An empty file skips this loop and
            // fails the segment-count test below instead.
            for(int i=0;i<lines.size();i++){
                if(lines.get(i).endsWith(".ts")){
                    tsUrls.add(lines.get(i));
                }
                //判断本地的m3u8文件有没有结尾
                if(!"#EXT-X-ENDLIST".equals(lines.get(lines.size()-1))){
                    // The server report and the toast need both ids; without them, only the local
                    // log records the failure. The same holds for each failure branch below.
                    if(!TextUtils.isEmpty(courseId)&&!TextUtils.isEmpty(lessonId)) {
                        LogReportUtil.getInstance().sendLogToServer(
                                "cache","文件下载完成后执行本地m3u8文件完整性检测、m3u8文件没有结尾",courseId,lessonId,
                                "当前下载的二级m3u8文件的下载路径为：twoM3U8Url="+twoM3U8Url,"6022","通过courseId、lessonId、twoM3U8Url定位出错的位置",LogReportUtil.ERROR);
                        ToastUtil.getInstance().toastMsg("下载失败,系统内部错误");
                    }
                    LogUtils.e("print","下载的m3u8文件不完整没有结尾");
                    return -1;
                }
            }
            if(tsUrls.size()==0){
                if(!TextUtils.isEmpty(courseId)&&!TextUtils.isEmpty(lessonId)) {
                    LogReportUtil.getInstance().sendLogToServer(
                            "cache","文件下载完成后执行本地m3u8文件完整性检测、m3u8文件为空即无ts文件",courseId,lessonId,
                            "当前下载的二级m3u8文件的下载路径为：twoM3U8Url="+twoM3U8Url,"6023","通过courseId、lessonId、twoM3U8Url定位出错的位置",LogReportUtil.ERROR);
                    ToastUtil.getInstance().toastMsg("下载失败,系统内部错误");
                }
                LogUtils.e("print","下载的m3u8文件为空 无ts文件");
                return -1;
            }
            for(int i =0;i<tsUrls.size();i++){
                next = i+1;
                // Only indices with a successor are visited, since each pass compares segment i
                // with i+1; with three segments, i=0 and i=1 are checked.
                if((next)<tsUrls.size()){
                    String path = tsUrls.get(i);
                    // Segment lines are resolved against the playlist's own directory, so they
                    // must be stored as relative paths.
                    String fileTsPath = m3u8File.getParent()+"/"+path;
                    LogUtils.e("print","本地ts文件路径："+fileTsPath);
                    File file = new File(fileTsPath);
                    if(!file.exists()){
                        if(!TextUtils.isEmpty(courseId)&&!TextUtils.isEmpty(lessonId)) {
                            LogReportUtil.getInstance().sendLogToServer(
                                    "cache","文件下载完成后执行本地m3u8文件完整性检测、m3u8文件中的ts文件不存在（m3u8文件中有路径，但是实际ts文件不存在）",courseId,lessonId,
                                    "当前下载的二级m3u8文件的下载路径为：twoM3U8Url="+twoM3U8Url,"6025","通过courseId、lessonId、twoM3U8Url定位出错的位置",LogReportUtil.ERROR);
                            LogUtils.e("print","本地ts文件不存在"+fileTsPath);
                            ToastUtil.getInstance().toastMsg("下载失败,系统内部错误");
                        }
                        // A missing segment file returns 0, which is distinct from the -1 of the
                        // other failures.
                        return 0;
                    }
                    // consecutive segments must carry consecutive numbers
                    String nextPath = tsUrls.get(i+1);
                    // The number is the text between the last "-" and the last ".ts", so
                    // "x/a-7.ts" gives "7". A stem that is not a plain integer throws
                    // NumberFormatException, which is caught below, so the method returns -1.
                    String idStr = path.substring(path.lastIndexOf("-")+1,path.lastIndexOf(".ts"));
                    String nextIdStr = nextPath.substring(nextPath.lastIndexOf("-")+1,nextPath.lastIndexOf(".ts"));
                    LogUtils.e("print","m3u8文件完整检测：idStr="+idStr+" nextIdStr="+nextIdStr);
                    int id = Integer.parseInt(idStr);
                    int nextId = Integer.parseInt(nextIdStr);
                    LogUtils.e("print","m3u8文件完整检测：id="+id+" nextId="+nextId);
                    // Example: 7 followed by 8 passes, while 7 followed by 7 (a repeat) or by 9 (a
                    // gap) returns -1.
                    if(nextId!=(id+1)){
                        if(!TextUtils.isEmpty(courseId)&&!TextUtils.isEmpty(lessonId)) {
                            LogReportUtil.getInstance().sendLogToServer(
                                    "cache","文件下载完成后执行本地m3u8文件完整性检测、m3u8文件中的ts文件有重复",courseId,lessonId,
                                    "当前下载的二级m3u8文件的下载路径为：twoM3U8Url="+twoM3U8Url,"6024","通过courseId、lessonId、twoM3U8Url定位出错的位置",LogReportUtil.ERROR);
                            ToastUtil.getInstance().toastMsg("下载失败,系统内部错误");
                        }
                        LogUtils.e("print","下载的ts文件重复");
                        return -1;
                    }
                }
            }
            // On success the result is the number of segment lines, which DownloadTs compares with
            // its own segment count.
            return tsUrls.size();
        } catch (NumberFormatException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            LogUtils.e("print","m3u8文件不存在");
        } catch (IOException e) {
            e.printStackTrace();
        }
        // This is reached only after one of the caught exceptions, so parse and I/O failures both
        // read as -1.
        return -1;
    }
}
