/*
 * CourseServer: a stand-in for the app's course website, whose real server can't be had here.
 * It serves on 127.0.0.1 for the tests and the start example, and computes every answer from
 * the request and from its data file /courses.json (loaded from the class path), which tests
 * may change at run time through data().
 */
package com.alletix.courseserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

public final class CourseServer {
	private static final Pattern TEACHER = Pattern.compile("^/t[0-9]+(/|$)");
	private static final Pattern PLAYLIST = Pattern.compile("^/hls/([^/]+)/([^/]+)/(index|[0-9]+)\\.m3u8$");
	private static final Pattern SEGMENT = Pattern.compile("^/hls/([^/]+)/([^/]+)/([0-9]+)/seg-([0-9]+)\\.ts$");
	private static final String JSON = "application/json; charset=utf-8";

	private final HttpServer server;
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private final JSONObject data;
	private final List<Map<String, String>> reports = Collections.synchronizedList(new ArrayList<>());
	private final List<Map<String, String>> orders = Collections.synchronizedList(new ArrayList<>());
	private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
	private final Map<String, Integer> quotas = new HashMap<>();
	private final AtomicLong orderCounter = new AtomicLong();
	private final SecureRandom random = new SecureRandom();

	private CourseServer(HttpServer server, JSONObject data) {
		this.server = server;
		this.data = data;
	}

	public static CourseServer start(int port) {
		System.setProperty("java.awt.headless", "true");
		try (InputStream in = CourseServer.class.getResourceAsStream("/courses.json")) {
			if (in == null) throw new IllegalStateException("/courses.json not on the class path");
			JSONObject data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
			CourseServer cs = new CourseServer(http, data);
			http.createContext("/", cs::handle);
			http.setExecutor(cs.executor);
			http.start();
			return cs;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} catch (JSONException e) {
			throw new IllegalStateException("bad /courses.json", e);
		}
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + port();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	public JSONObject data() {
		return data;
	}

	public List<Map<String, String>> reports() {
		return reports;
	}

	public List<Map<String, String>> orders() {
		return orders;
	}

	public List<String> requests() {
		return requests;
	}

	// ---- dispatch ----

	private void handle(HttpExchange ex) throws IOException {
		try {
			String rawQuery = ex.getRequestURI().getRawQuery();
			String original = ex.getRequestURI().getPath();
			requests.add(ex.getRequestURI().getRawPath() + (rawQuery == null ? "" : "?" + rawQuery));
			Matcher t = TEACHER.matcher(original);
			String path = t.find() ? "/" + original.substring(t.end()) : original;
			boolean post = "POST".equalsIgnoreCase(ex.getRequestMethod());
			Map<String, String> params = parseForm(rawQuery);
			if (post) params.putAll(parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
			route(ex, post, path, original, params);
		} catch (Exception e) {
			try {
				send(ex, 500, JSON, "{\"error\":\"server_error\"}");
			} catch (IOException ignored) {
				// headers were already sent; the connection is closed below
			}
		} finally {
			ex.close();
		}
	}

	private void route(HttpExchange ex, boolean post, String path, String original, Map<String, String> p) throws Exception {
		if (post) {
			if (path.equals("/app/log")) log(ex, original, p);
			else if (path.equals("/app/order") || path.startsWith("/app/order/")) order(ex, original, p);
			else send(ex, 404, JSON, "{\"error\":\"not_found\"}");
			return;
		}
		Matcher m;
		if (path.equals("/app/version")) version(ex);
		else if (path.equals("/app/interactive/config")) liveConfig(ex);
		else if (path.equals("/app/pay/config")) payConfig(ex);
		else if (path.equals("/app/watchCount")) quota(ex, p, false);
		else if (path.equals("/app/reduceCount")) quota(ex, p, true);
		else if (path.equals("/app/lesson")) lesson(ex, p);
		else if (path.equals("/app/gifts")) gifts(ex);
		else if (path.startsWith("/app/interactMode/")) interactMode(ex, path.substring("/app/interactMode/".length()));
		else if ((m = PLAYLIST.matcher(path)).matches()) playlist(ex, m.group(1), m.group(2), m.group(3));
		else if ((m = SEGMENT.matcher(path)).matches()) segment(ex, path, m);
		else if (path.startsWith("/img/") && path.endsWith(".png")) png(ex, path.substring(path.lastIndexOf('/') + 1));
		else if (path.equals("/files/app.apk")) send(ex, 200, "application/vnd.android.package-archive", apk());
		else {
			String safe = path.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
			send(ex, 200, "text/html; charset=utf-8",
					"<html><head><title>" + safe + "</title></head><body><h1>" + safe + "</h1></body></html>");
		}
	}

	// ---- routes ----

	private void version(HttpExchange ex) throws Exception {
		JSONObject v = data.getJSONObject("version");
		String download = v.optString("downloadUrl", "");
		JSONObject out = new JSONObject()
				.put("versionCode", v.optInt("versionCode"))
				.put("versionName", v.optString("versionName"))
				.put("url", baseUrl() + "/files/app.apk")
				.put("versionDesc", enc(v.optString("versionDesc")))
				.put("colorTheme", v.optString("colorTheme"))
				.put("downloadUrl", download.startsWith("/") ? baseUrl() + download : download);
		sendJson(ex, out);
	}

	private void liveConfig(HttpExchange ex) throws Exception {
		JSONObject live = data.getJSONObject("live");
		String inner = new JSONObject()
				.put("ms_serverIp", live.optString("ms_serverIp"))
				.put("ms_accessToken", live.optString("ms_accessToken")).toString();
		String b64 = Base64.getEncoder().encodeToString(inner.getBytes(StandardCharsets.UTF_8));
		sendJson(ex, new JSONObject().put("data", b64));
	}

	private void payConfig(HttpExchange ex) throws Exception {
		JSONObject pay = data.getJSONObject("pay");
		JSONObject wepay = new JSONObject()
				.put("enabled", pay.optString("enabled", "0"))
				.put("accessKey", pay.optString("appId"));
		sendJson(ex, new JSONObject().put("wepay", wepay));
	}

	private void log(HttpExchange ex, String original, Map<String, String> p) throws Exception {
		Map<String, String> r = new LinkedHashMap<>(p);
		r.put("path", original);
		reports.add(r);
		String action = p.get("action");
		if (action == null || action.isEmpty()) {
			sendJson(ex, new JSONObject().put("code", 1).put("msg", "missing action"));
			return;
		}
		String msg = enc("已收到 " + action + " " + p.getOrDefault("errorCode", ""));
		sendJson(ex, new JSONObject().put("code", 0).put("msg", msg));
	}

	private void quota(HttpExchange ex, Map<String, String> p, boolean spend) throws Exception {
		String courseId = p.getOrDefault("courseId", ""), lessonId = p.getOrDefault("lessonId", "");
		JSONObject lesson = findLesson(courseId, lessonId);
		if (lesson == null) {
			sendJson(ex, new JSONObject().put("error", "no_lesson"));
			return;
		}
		String key = user(p) + "|" + courseId + "|" + lessonId;
		int left;
		boolean ok;
		synchronized (quotas) {
			left = quotas.computeIfAbsent(key, k -> lesson.optInt("quota", 3));
			ok = left > 0;
			if (ok && spend) quotas.put(key, --left);
		}
		if (!ok) {
			sendJson(ex, new JSONObject().put("error", "no_quota"));
			return;
		}
		sendJson(ex, new JSONObject().put("count", left));
	}

	private void lesson(HttpExchange ex, Map<String, String> p) throws Exception {
		String courseId = p.getOrDefault("courseId", ""), lessonId = p.getOrDefault("lessonId", "");
		JSONObject course = findCourse(courseId);
		JSONObject lesson = findLesson(courseId, lessonId);
		if (course == null || lesson == null) {
			send(ex, 404, JSON, "{\"error\":\"no_lesson\"}");
			return;
		}
		String state = lesson.optString("state", "video");
		if (state.equals("live_over") && "playback".equals(p.get("lessonType"))) state = "playback";
		JSONObject hls = new JSONObject();
		if (!state.equals("live")) {
			String url = baseUrl() + "/hls/" + courseId + "/" + lessonId + "/index.m3u8";
			hls.put("1", url).put("2", url).put("3", url);
		}
		JSONObject l = new JSONObject()
				.put("id", lesson.optString("id"))
				.put("courseId", courseId)
				.put("title", lesson.optString("title"))
				.put("vid", lesson.optString("vid"))
				.put("hlsUrls", hls)
				.put("roomId", course.optString("roomId", ""))
				.put("mediaUri", lesson.optString("mediaUri", ""));
		sendJson(ex, new JSONObject()
				.put("coursestate", state)
				.put("courseTitle", enc(course.optString("title")))
				.put("liveType", course.optString("liveType"))
				.put("lesson", l));
	}

	private void playlist(HttpExchange ex, String courseId, String lessonId, String which) throws Exception {
		JSONObject lesson = findLesson(courseId, lessonId);
		if (lesson == null) {
			notFound(ex);
			return;
		}
		String base = baseUrl() + "/hls/" + courseId + "/" + lessonId + "/";
		int defs = lesson.optInt("definitions", 3);
		StringBuilder sb = new StringBuilder("#EXTM3U\n");
		if (which.equals("index")) {
			for (int d = 1; d <= defs; d++) {
				sb.append("#EXT-X-STREAM-INF:PROGRAM-ID=1,BANDWIDTH=").append(d * 400000).append('\n')
						.append(base).append(d).append(".m3u8\n");
			}
		} else {
			int d = Integer.parseInt(which);
			if (d < 1 || d > defs) {
				notFound(ex);
				return;
			}
			double seconds = lesson.optDouble("segmentSeconds", 10.0);
			sb.append("#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:10\n#EXT-X-MEDIA-SEQUENCE:0\n");
			for (int n : segmentNumbers(lesson)) {
				sb.append("#EXTINF:").append(seconds).append(",\n")
						.append(base).append(d).append("/seg-").append(n).append(".ts\n");
			}
			sb.append("#EXT-X-ENDLIST\n");
		}
		send(ex, 200, "application/vnd.apple.mpegurl", sb.toString());
	}

	private void segment(HttpExchange ex, String path, Matcher m) throws Exception {
		JSONObject lesson = findLesson(m.group(1), m.group(2));
		int d = Integer.parseInt(m.group(3));
		int n = Integer.parseInt(m.group(4));
		if (lesson == null || d < 1 || d > lesson.optInt("definitions", 3) || !segmentNumbers(lesson).contains(n)) {
			notFound(ex);
			return;
		}
		// Segment bodies are the SHA-256 of the request path, repeated up to segmentBytes bytes
		// (2048 by default). Each path always gets the same bytes and different paths get
		// different bytes, but none of them is MPEG-TS media, so a player fetching them decodes no
		// frames.
		byte[] hash = MessageDigest.getInstance("SHA-256").digest(path.getBytes(StandardCharsets.UTF_8));
		byte[] out = new byte[lesson.optInt("segmentBytes", 2048)];
		for (int i = 0; i < out.length; i++) out[i] = hash[i % hash.length];
		send(ex, 200, "video/mp2t", out);
	}

	private void gifts(HttpExchange ex) throws Exception {
		JSONArray src = data.optJSONArray("gifts");
		JSONArray out = new JSONArray();
		for (int i = 0; src != null && i < src.length(); i++) {
			JSONObject g = src.getJSONObject(i);
			String img = baseUrl() + "/img/gift-" + g.optString("id");
			out.put(new JSONObject()
					.put("id", g.optString("id"))
					.put("price", g.optString("price", "0"))
					.put("priceId", g.optString("priceId"))
					.put("title", g.optString("title"))
					.put("type", g.optString("type"))
					.put("smallPicture", img + "-s.png")
					.put("middlePicture", img + "-m.png")
					.put("largePicture", img + "-l.png"));
		}
		send(ex, 200, JSON, out.toString());
	}

	private void interactMode(HttpExchange ex, String courseId) throws Exception {
		JSONObject course = findCourse(courseId);
		if (course == null) {
			sendJson(ex, new JSONObject().put("error", "no_course"));
			return;
		}
		sendJson(ex, new JSONObject()
				.put("liveType", course.optString("liveType"))
				.put("interactMode", course.optString("interactMode")));
	}

	private void order(HttpExchange ex, String original, Map<String, String> p) throws Exception {
		Map<String, String> r = new LinkedHashMap<>(p);
		r.put("path", original);
		orders.add(r);
		JSONObject pay = data.getJSONObject("pay");
		if (user(p).equals("anonymous")) {
			sendJson(ex, new JSONObject().put("error", 2).put("msg", "not_login"));
			return;
		}
		if (!"1".equals(pay.optString("enabled"))) {
			sendJson(ex, new JSONObject().put("error", 3).put("msg", "pay_disabled"));
			return;
		}
		byte[] nonce = new byte[8];
		random.nextBytes(nonce);
		Map<String, String> f = new TreeMap<>();
		f.put("appid", pay.optString("appId"));
		f.put("partnerid", pay.optString("partnerId"));
		// The prepay id is made here from a counter and the clock, and no payment service is
		// contacted, so the signed payload has the form of a payment order but cannot be paid.
		f.put("prepayid", "wx" + orderCounter.incrementAndGet() + System.currentTimeMillis());
		f.put("package", "Sign=WXPay");
		f.put("noncestr", hex(nonce));
		f.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
		StringBuilder sign = new StringBuilder();
		for (Map.Entry<String, String> e : f.entrySet()) {
			if (sign.length() > 0) sign.append('&');
			sign.append(e.getKey()).append('=').append(e.getValue());
		}
		byte[] md5 = MessageDigest.getInstance("MD5").digest(sign.toString().getBytes(StandardCharsets.UTF_8));
		JSONObject payload = new JSONObject();
		for (Map.Entry<String, String> e : f.entrySet()) payload.put(e.getKey(), e.getValue());
		payload.put("sign", hex(md5).toUpperCase());
		sendJson(ex, new JSONObject().put("error", 1).put("data", payload.toString()));
	}

	private void png(HttpExchange ex, String name) throws IOException {
		// Every image, whatever its name asks for, is a 64x64 PNG of a single colour taken from
		// the low 24 bits of the file name's hashCode. Each name keeps its colour from run to run,
		// and no real picture is served.
		BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
		int rgb = new Color(name.hashCode() & 0xffffff).getRGB();
		for (int y = 0; y < 64; y++) {
			for (int x = 0; x < 64; x++) img.setRGB(x, y, rgb);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		send(ex, 200, "image/png", out.toByteArray());
	}

	private static byte[] apk() throws IOException {
		// The file served as the app update is a zip with two small entries and no signature.
		// Android's package installer refuses such a file, so only the download of the update can
		// be exercised, not its installation.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
			zip.write("<manifest package=\"com.alletix.icouse\"/> (stand-in, not a real or signed APK)\n"
					.getBytes(StandardCharsets.UTF_8));
			zip.closeEntry();
			zip.putNextEntry(new ZipEntry("classes.dex"));
			zip.write(new byte[] {'d', 'e', 'x', '\n', '0', '3', '5', 0});
			zip.closeEntry();
		}
		return bytes.toByteArray();
	}

	// ---- helpers ----

	private JSONObject findCourse(String courseId) {
		JSONArray courses = data.optJSONArray("courses");
		for (int i = 0; courses != null && i < courses.length(); i++) {
			JSONObject c = courses.optJSONObject(i);
			if (c != null && courseId.equals(c.optString("id"))) return c;
		}
		return null;
	}

	private JSONObject findLesson(String courseId, String lessonId) {
		JSONObject course = findCourse(courseId);
		JSONArray lessons = course == null ? null : course.optJSONArray("lessons");
		for (int i = 0; lessons != null && i < lessons.length(); i++) {
			JSONObject l = lessons.optJSONObject(i);
			if (l != null && lessonId.equals(l.optString("id"))) return l;
		}
		return null;
	}

	/** Segment numbers of a lesson's playlists; with "gapAfter": k, one number after k is skipped. */
	private static List<Integer> segmentNumbers(JSONObject lesson) {
		int count = lesson.optInt("segments", 4);
		int gapAfter = lesson.has("gapAfter") ? lesson.optInt("gapAfter") : Integer.MAX_VALUE;
		List<Integer> out = new ArrayList<>();
		for (int i = 0; i < count; i++) out.add(i > gapAfter ? i + 1 : i);
		return out;
	}

	private static String user(Map<String, String> p) {
		String token = p.get("NEEDSTOKEN");
		return token == null || token.isEmpty() ? "anonymous" : token;
	}

	private static Map<String, String> parseForm(String s) {
		Map<String, String> out = new LinkedHashMap<>();
		if (s == null || s.isEmpty()) return out;
		for (String pair : s.split("&")) {
			if (pair.isEmpty()) continue;
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			out.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
		return out;
	}

	private static String enc(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	private static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b) sb.append(String.format("%02x", x));
		return sb.toString();
	}

	private static void sendJson(HttpExchange ex, JSONObject o) throws IOException {
		send(ex, 200, JSON, o.toString());
	}

	private static void notFound(HttpExchange ex) throws IOException {
		send(ex, 404, "text/plain; charset=utf-8", "not found\n");
	}

	private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
		send(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		if (body.length > 0) ex.getResponseBody().write(body);
	}
}
