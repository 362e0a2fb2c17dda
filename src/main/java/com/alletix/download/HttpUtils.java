/*
 * Blocking HTTP helpers on HttpURLConnection with 10-second connect and read timeouts. Text
 * requests share one path that sends either GET or a URL-encoded form POST and returns the UTF-8
 * body only for a 200 reply. File downloads stream into a .tmp file and are renamed into place
 * only when complete. The playlist parsers fetch an m3u8 and resolve its entries against the
 * playlist URL. Failures come back as null.
 */
package com.alletix.download;

import com.alletix.icouse.utils.LogReportUtil;
import com.alletix.icouse.utils.LogUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 网络请求工具
 */
public class HttpUtils {
	private static final int TIMEOUT = 10000;

	/** GET请求，失败返回null */
	public static String doGet(String path) {
		return request(path, null, null);
	}

	/** 表单POST请求，失败返回null */
	public static String doPost(String path, Map<String, String> params, String userAgent) {
		// A null map becomes an empty one, so the call still goes out as a POST with an empty body
		// rather than a GET.
		return request(path, params == null ? new HashMap<String, String>() : params, userAgent);
	}

	/** form为null时GET，否则以表单POST */
	private static String request(String path, Map<String, String> form, String userAgent) {
		HttpURLConnection conn = null;
		try {
			conn = open(path);
			if (form != null) {
				StringBuilder body = new StringBuilder();
				// Example: {name: "a b", id: null} gives "name=a+b&id=", with pairs in the map's
				// iteration order.
				for (Map.Entry<String, String> entry : form.entrySet()) {
					if (body.length() > 0) body.append('&');
					body.append(URLEncoder.encode(entry.getKey(), "utf-8")).append('=')
							.append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "utf-8"));
				}
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				if (userAgent != null) {
					conn.setRequestProperty("User-Agent", userAgent);
				}
				OutputStream out = conn.getOutputStream();
				out.write(body.toString().getBytes("utf-8"));
				out.close();
			}
			// Any other status, 201 or 304 included, counts as failure and no body is read.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			return new String(readAll(conn.getInputStream()), "utf-8");
		} catch (Exception e) {
			LogUtils.e("print", "请求失败：" + path + " " + e);
			return null;
		} finally {
			if (conn != null) conn.disconnect();
		}
	}

	/** 下载文件到 dir/name，失败返回null */
	public static File downLoad(String path, String dir, String name) {
		return fileDownLoad(path, dir, name, null);
	}

	/** 下载ts文件，失败时上报日志 */
	public static File downLoad(String path, String dir, String name, String courseId, String lessonId) {
		// Only this overload reports failures to LogReportUtil, tagged with the course and lesson
		// ids.
		File file = downLoad(path, dir, name);
		if (file == null) {
			LogReportUtil.getInstance().sendLogToServer("cache", "ts文件下载失败", courseId, lessonId,
					"ts文件的下载路径：" + path, "6016", "通过courseId和lessonId查找出错的课程信息", LogReportUtil.ERROR);
		}
		return file;
	}

	/** 下载文件，listener不为空时报告进度 */
	public static File fileDownLoad(String path, String dir, String name, DalvoDexTask.IDownloadListener listener) {
		HttpURLConnection conn = null;
		File file = new File(dir, name);
		// Data goes to name + ".tmp" first, so a partial file never sits under the name that
		// checkFileHasDownload checks.
		File tmp = new File(dir, name + ".tmp");
		try {
			file.getParentFile().mkdirs();
			conn = open(path);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			if (listener != null) listener.start();
			// getContentLength returns -1 when the server sends no length; then no progress is
			// reported and the size check below is skipped.
			long total = conn.getContentLength();
			long done = 0;
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(tmp);
			byte[] buffer = new byte[8192];
			int len;
			try {
				while ((len = in.read(buffer)) != -1) {
					out.write(buffer, 0, len);
					done += len;
					if (listener != null && total > 0) {
						// Example: 2048 of 8192 bytes reports 25.0 and "2048".
						listener.upgradeProgress(done * 100f / total, "" + done);
					}
				}
			} finally {
				out.close();
				in.close();
			}
			// A known length that differs from the bytes read means the stream ended early, so the
			// partial file is dropped.
			if (total > 0 && done != total) {
				tmp.delete();
				return null;
			}
			// Any older file under the final name is removed so renameTo can take its place; a
			// failed rename returns null.
			file.delete();
			return tmp.renameTo(file) ? file : null;
		} catch (Exception e) {
			LogUtils.e("print", "下载失败：" + path + " " + e);
			tmp.delete();
			return null;
		} finally {
			if (conn != null) conn.disconnect();
		}
	}

	/** 文件已下载时返回它，否则返回null */
	public static File checkFileHasDownload(String dir, String name) {
		File file = new File(dir, name);
		// A zero-length file counts as not downloaded.
		return file.isFile() && file.length() > 0 ? file : null;
	}

	/** 下载一级m3u8，返回其中的二级m3u8地址；失败返回null */
	public static List<String> downOneM3U8AndAnalysis(String path, String courseId, String lessonId) {
		String content = doGet(path);
		if (content == null) {
			return null;
		}
		List<String> urls = new ArrayList<String>();
		// Both \n and \r\n line ends are accepted, and lines starting with # are skipped. A
		// playlist with no URI lines gives an empty list, not null.
		for (String line : content.split("\r?\n")) {
			line = line.trim();
			if (line.length() > 0 && !line.startsWith("#")) {
				urls.add(resolve(path, line));
			}
		}
		return urls;
	}

	/** 下载二级m3u8，返回全部行，ts行为绝对的http地址；失败或不是m3u8返回null */
	public static List<String> downTwoM3U8AndAnalysis(String path, String courseId, String lessonId) {
		String content = doGet(path);
		// The body must begin exactly with #EXTM3U, otherwise null is returned.
		if (content == null || !content.startsWith("#EXTM3U")) {
			return null;
		}
		List<String> lines = new ArrayList<String>();
		for (String line : content.split("\r?\n")) {
			line = line.trim();
			if (line.length() > 0) {
				lines.add(line.startsWith("#") ? line : resolve(path, line));
			}
		}
		return lines;
	}

	private static String resolve(String base, String line) {
		try {
			// Example: "seg0.ts" under ".../v/index.m3u8" becomes ".../v/seg0.ts". Absolute
			// entries pass through unchanged, and a malformed base or entry returns the line as it
			// is.
			return new URL(new URL(base), line).toString();
		} catch (IOException e) {
			return line;
		}
	}

	private static HttpURLConnection open(String path) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(path).openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		return conn;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int len;
		try {
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
		} finally {
			in.close();
		}
		return out.toByteArray();
	}
}
