/*
 * Stand-in for the app's back end, which can't be had here: the passport and courser services
 * (/passport/invoke, /courser/invoke, /courser/logs), the bus's Wi-Fi box (/i/...), the bus line API
 * (/badger/ci/...) and the static resource host (/courser/{videos,games,tasks,notices}/v1.su2db,
 * games/apk|icon|snap/, client/ver.txt). One JDK HTTP server on 127.0.0.1:7077 (system property
 * stubserver.port), its data built from the seed text in stubs/server/seed when it starts.
 * Tests start it with ensureStarted() (once per JVM, see src/test/.../StubServer) and change or read
 * its state through the public static methods at the end.
 */
package stubserver;

import com.baidu.mapapi.utils.CoordinateConvert;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.pelneren.happybus.data.Consts;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.StringJoiner;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class StubServer {
	static final String CITY = "0571", BOX_ID = "DIFI-0571-0001";
	static final String[] DBS = {"videos", "games", "tasks", "notices"};
	static final long DAY = 86400, NEW_ACCOUNT_TIME = 3 * DAY, SHARE_REWARD = DAY;	// seconds of internet time
	static final long VCODE_EXPIRE = 600, VCODE_INTERVAL = 60, TOKEN_EXPIRE = 30 * DAY, SESSION_IDLE = 7200;	// seconds
	static final int BANDWIDTH = 512, FLOW_4G_KBPS = 6, FLOW_LAN_KBPS = 10;	// KB per second of connection
	static final double NEARBY = 1000, SPEED = 5;	// metres; metres per second
	static final int DWELL = 30;	// seconds a bus stands at a stop
	static final ZoneId ZONE = ZoneId.of("Asia/Shanghai");
	static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)"), SIZE = Pattern.compile("\\$\\{SIZE:(\\w+)\\}");

	static HttpServer server;
	static String base;
	static Path seedDir;
	static long clockOffset;
	static final Random random = new Random();

	static final class Account {
		final String user;
		String password;	// MD5 hex, as the app sends it
		long leftMs, meterFrom = -1, flow4G;	// internet time left when metering started (-1: not metering), 4G KB used
		int bounties;	// bit 0: the share reward was given
		final Map<Long, TaskState> tasks = new LinkedHashMap<>();
		Account(String user, String password) { this.user = user; this.password = password; leftMs = NEW_ACCOUNT_TIME * 1000; }
		long left(long now) { return meterFrom < 0 ? leftMs : Math.max(0, leftMs - (now - meterFrom)); }
		void settle(long now) { if (meterFrom >= 0) { leftMs = left(now); meterFrom = now; } }
	}
	static final class TaskState { int type, step = 1, state; long availableAt; }
	static final class Conn {	// a connection through the Wi-Fi box; a grant before startConnect opens it
		final String user, mac; final boolean temporary; final long since, limit;	// limit: seconds granted
		Conn(String user, String mac, boolean temporary, long since, long limit) { this.user = user; this.mac = mac; this.temporary = temporary; this.since = since; this.limit = limit; }
	}
	static final class Table { final String name; String[] cols; final List<String[]> rows = new ArrayList<>(); Table(String name) { this.name = name; } }
	static final class Res { final byte[] data; final long modified; final String type; Res(byte[] d, long m, String t) { data = d; modified = m; type = t; } }
	static final class Stop { String id, name; double lat, lng, wgsLat, wgsLng; }
	static final class Line { String no, name; int first, last, interval; List<Stop> stops = new ArrayList<>(); }
	static final class Fail extends Exception {
		final int code; final Object result;
		Fail(int code, String message) { this(code, message, null); }
		Fail(int code, String message, Object result) { super(message); this.code = code; this.result = result; }
	}
	static final class Reply { int code = 200; String type = "application/json; charset=utf-8"; byte[] body; final Map<String, String> headers = new LinkedHashMap<>(); }

	static final Map<String, Account> accounts = new HashMap<>();
	static final Map<String, Object[]> vcodes = new HashMap<>();	// number -> {code, use, issued ms}
	static final Map<String, String> sms = new HashMap<>();	// number -> last text sent to it
	static final Map<String, Object[]> tokens = new HashMap<>();	// token -> {user, expires ms}
	static final Map<String, Object[]> sessions = new HashMap<>();	// session -> {user, last used ms}
	static final Map<String, String> devices = new HashMap<>();
	static final Map<String, Conn> conns = new HashMap<>(), grants = new HashMap<>();	// by user; by iscn
	static String boxUser;	// the user of the box's client (this machine) after its last startConnect
	static final Map<String, List<Table>> dbs = new HashMap<>();
	static final Map<String, Res> files = new HashMap<>();
	static final Map<String, Stop> stops = new LinkedHashMap<>();
	static final List<Line> lines = new ArrayList<>();
	static final List<byte[]> logs = new ArrayList<>();
	static final List<String> requests = new ArrayList<>();
	static String leastVer, verDes;
	static String[] forceVers;

	// ---------------------------------------------------------------- HTTP

	static void handle(HttpExchange x) {
		try {
			URI u = x.getRequestURI();
			byte[] body = x.getRequestBody().readAllBytes();
			Reply r;
			synchronized (StubServer.class) {
				r = answer(x.getRequestMethod(), u.getPath(), query(u.getRawQuery()), body, x.getRequestHeaders());
			}
			x.getResponseHeaders().set("Content-Type", r.type);
			for (Map.Entry<String, String> h : r.headers.entrySet()) x.getResponseHeaders().set(h.getKey(), h.getValue());
			x.sendResponseHeaders(r.code, r.body == null || r.body.length == 0 ? -1 : r.body.length);
			if (r.body != null && r.body.length > 0) try (OutputStream o = x.getResponseBody()) { o.write(r.body); }
		} catch (Exception e) {
			e.printStackTrace();
			try { x.sendResponseHeaders(500, -1); } catch (IOException ignored) { }
		} finally {
			x.close();
		}
	}

	static Reply answer(String method, String path, Map<String, String> q, byte[] body, Headers h) throws Exception {
		long now = now();
		Reply r = new Reply();
		String log = method + " " + path;
		if (path.equals("/passport/invoke") || path.equals("/courser/invoke")) {
			JSONObject req = new JSONObject(new String(body, UTF_8));
			JSONArray invokes = req.has("invokes") ? req.getJSONArray("invokes") : new JSONArray().put(req);
			String[] ctx = {req.optString("user", null), req.optString("session", null)};
			JSONArray results = new JSONArray();
			StringJoiner names = new StringJoiner(",");
			for (int i = 0; i < invokes.length(); i++) {
				JSONObject inv = invokes.getJSONObject(i);
				String m = inv.optString("method");
				names.add(m);
				JSONObject res = obj("method", m, "error", 0);
				try {
					Object[] ok = path.startsWith("/passport") ? passport(m, inv.opt("args"), now) : courser(m, inv.opt("args"), ctx, now);
					res.put("message", ok[0]).put("result", ok[1]);
				} catch (Fail f) {
					res.put("error", f.code).put("message", f.getMessage()).put("result", f.result);
				}
				results.put(res);
			}
			log += " " + names;
			r.body = bytes(obj("state", 0, "ts", time(now), "results", results));
		} else if (path.equals("/courser/logs")) {
			logs.add(body);
			r.body = bytes(obj("state", 0, "received", body.length));
		} else if (path.startsWith("/i/")) {
			r.body = bytes(box(path.substring(3), q, now));
		} else if (path.startsWith("/badger/ci/")) {
			r.body = bytes(obj("jsonr", obj("data", bus(path.substring(11), q, now))));
		} else if (path.equals("/")) {	// the reachability probe's page
			r.type = "text/html; charset=utf-8";
			r.body = ("<html><body>HappyBus stand-in server " + time(now) + "</body></html>").getBytes(UTF_8);
		} else {
			serve(r, files.get(path), h);
		}
		requests.add(log);
		return r;
	}

	/** A file with Last-Modified; If-Modified-Since gives 304, a "bytes=a-[b]" Range 206. */
	static void serve(Reply r, Res f, Headers h) {
		r.type = "text/plain; charset=utf-8";
		if (f == null) { r.code = 404; r.body = "not found".getBytes(UTF_8); return; }
		r.type = f.type;
		r.headers.put("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochMilli(f.modified).atZone(ZoneOffset.UTC)));
		r.headers.put("Accept-Ranges", "bytes");
		String ims = h.getFirst("If-Modified-Since");
		if (ims != null && !ims.isEmpty()) {
			try {
				if (f.modified <= ZonedDateTime.parse(ims, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli()) { r.code = 304; return; }
			} catch (RuntimeException ignored) { }
		}
		int from = 0, to = f.data.length - 1;
		Matcher m = RANGE.matcher(String.valueOf(h.getFirst("Range")));
		if (m.matches()) {
			from = Integer.parseInt(m.group(1));
			if (!m.group(2).isEmpty()) to = Math.min(to, Integer.parseInt(m.group(2)));
			if (from > to) { r.code = 416; r.headers.put("Content-Range", "bytes */" + f.data.length); return; }
			r.code = 206;
			r.headers.put("Content-Range", "bytes " + from + "-" + to + "/" + f.data.length);
		}
		r.body = Arrays.copyOfRange(f.data, from, to + 1);
	}

	// ---------------------------------------------------------------- passport

	static Object[] passport(String m, Object args, long now) throws Exception {
		JSONObject a = args instanceof JSONObject ? (JSONObject) args : new JSONObject();
		String user = a.optString("user");
		switch (m) {
		case "get_vcode": {
			String number = a.optString("number"), use = a.optString("use");
			if (!number.matches("1\\d{10}")) throw new Fail(12, "手机号不可用");
			if ("register".equals(use) && accounts.containsKey(number)) throw new Fail(10, "该手机号已注册");
			if (!"register".equals(use)) account(number);
			Object[] old = vcodes.get(number);
			if (old != null && now - (Long) old[2] < VCODE_INTERVAL * 1000) throw new Fail(7, "请求过于频繁，请稍后再试");
			String code = String.format("%04d", random.nextInt(10000));
			vcodes.put(number, new Object[] {code, use, now});
			sms.put(number, "【" + Consts.SMS_KEYWORD + "】您的验证码是" + code + "，" + VCODE_EXPIRE / 60 + "分钟内有效。");
			return ok("验证码已发送", obj("vcode", code, "expire", VCODE_EXPIRE, "interval", VCODE_INTERVAL));
		}
		case "register":
			if (accounts.containsKey(user)) throw new Fail(10, "该手机号已注册");
			useVcode(user, "register", a.optString("vcode"), now);
			accounts.put(user, new Account(user, a.optString("password")));
			return ok("注册成功", null);
		case "get_token": {
			Account acc = account(user);
			if (!acc.password.equalsIgnoreCase(a.optString("password"))) throw new Fail(20, "密码错误");
			String token = newId();
			tokens.put(token, new Object[] {user, now + TOKEN_EXPIRE * 1000});
			return ok(null, obj("token", token, "expire", TOKEN_EXPIRE));
		}
		case "reset_password": {
			Account acc = account(user);
			useVcode(user, "reset_password", a.optString("vcode"), now);
			setPassword(acc, a.optString("password"));
			return ok("密码已重置", null);
		}
		case "forget_password": {
			String number = String.valueOf(args);
			Account acc = account(number);
			String pwd = String.format("%06d", random.nextInt(1000000));
			setPassword(acc, md5(pwd));
			sms.put(number, "【" + Consts.SMS_KEYWORD + "】您的新密码是" + pwd + "，请登录后修改。");
			return ok("新密码已通过短信发送", "新密码已发送至" + number.substring(0, 3) + "****" + number.substring(number.length() - 4));
		}
		case "change_password": {
			Account acc = account(user);
			if (!acc.password.equalsIgnoreCase(a.optString("old_password"))) throw new Fail(20, "密码错误");
			setPassword(acc, a.optString("new_password"));
			return ok("密码已修改", user);
		}
		default:
			throw new Fail(1, "未知的方法 " + m);
		}
	}

	static Account account(String user) throws Fail {
		Account acc = accounts.get(user);
		if (acc == null) throw new Fail(11, "用户不存在");
		return acc;
	}

	static void useVcode(String number, String use, String code, long now) throws Fail {
		Object[] v = vcodes.get(number);
		if (v == null || !v[0].equals(code) || !v[1].equals(use)) throw new Fail(21, "验证码错误");
		if (now - (Long) v[2] > VCODE_EXPIRE * 1000) throw new Fail(30, "验证码已过期");
		vcodes.remove(number);
	}

	/** A new password ends the account's tokens and sessions. */
	static void setPassword(Account acc, String password) {
		acc.password = password;
		tokens.values().removeIf(t -> t[0].equals(acc.user));
		sessions.values().removeIf(s -> s[0].equals(acc.user));
	}

	// ---------------------------------------------------------------- courser

	/** ctx = {user, session} of the POST; a login in the batch sets them for the invokes after it. */
	static Object[] courser(String m, Object args, String[] ctx, long now) throws Exception {
		JSONObject a = args instanceof JSONObject ? (JSONObject) args : new JSONObject();
		if (m.equals("login")) {
			String user = a.optString("user");
			Object[] t = tokens.get(a.optString("token"));
			if (t == null || !t[0].equals(user)) throw new Fail(22, "令牌无效");
			if (now >= (Long) t[1]) throw new Fail(31, "令牌已过期");
			String ss = newId();
			sessions.put(ss, new Object[] {user, now});
			ctx[0] = user;
			ctx[1] = ss;
			return ok("登录成功", ss);
		}
		if (m.equals("device")) {
			String id = "dev-" + md5(a.optString("imei") + "/" + a.optString("imsi") + "/" + a.optString("model")).substring(0, 12);
			devices.put(id, a.toString());
			return ok(null, id);
		}
		Object[] s = ctx[1] == null ? null : sessions.get(ctx[1]);
		if (s == null || (ctx[0] != null && !s[0].equals(ctx[0]))) throw new Fail(23, "会话无效，请重新登录");
		if (now - (Long) s[1] > SESSION_IDLE * 1000) { sessions.remove(ctx[1]); throw new Fail(32, "会话已过期，请重新登录"); }
		s[1] = now;
		Account acc = accounts.get((String) s[0]);
		switch (m) {
		case "logout":
			sessions.remove(ctx[1]);
			ctx[1] = null;
			return ok("已退出登录", null);
		case "account":
			return ok(null, obj("state", 0, "bounties", acc.bounties, "inet", inet(acc, now)));
		case "inet_state":
			return ok(null, inet(acc, now));
		case "inet_request": {
			long left = acc.left(now) / 1000;
			boolean temporary = "temporary".equals(a.optString("type"));	// a task's 300 s, also with no time left
			if (left <= 0 && !temporary) throw new Fail(42, "上网时间已用完");
			String mac = a.optString("mac");
			Conn c = live(acc.user, now);
			if (c != null && !c.mac.equals(mac)) throw new Fail(41, "账号正在其他设备上使用");
			long time = temporary && a.optInt("time") > 0 ? a.optInt("time") : left;
			String iscn = newId();
			grants.put(iscn, new Conn(acc.user, mac, temporary, 0, time));
			return ok(null, obj("iscn", iscn, "time", time, "bandwidth", BANDWIDTH, "flow4G", flow4G(acc, now)));
		}
		case "task_accepted": {
			JSONArray list = new JSONArray();
			for (Map.Entry<Long, TaskState> e : acc.tasks.entrySet()) list.put(taskJson(e.getKey(), e.getValue(), now));
			return ok(null, list);
		}
		case "task_accept": {
			long id = a.optLong("id");
			if (row("tasks", "tasks", "tid", id, null, 0) == null) throw new Fail(1, "任务不存在");
			TaskState st = acc.tasks.get(id);
			if (st == null) {
				st = new TaskState();
				st.type = a.optInt("type");
				st.availableAt = now + delayMs(id, 1);
				acc.tasks.put(id, st);
			}
			return ok("已接受任务", taskJson(id, st, now));
		}
		case "task_submit": {
			long id = a.optLong("id");
			int step = a.optInt("step");
			TaskState st = acc.tasks.get(id);
			if (st == null) throw new Fail(1, "未接受该任务");
			if (st.state == 1 || step < st.step) throw new Fail(52, "该步骤已提交", taskJson(id, st, now));
			String[] sr = row("tasks", "task_steps", "tid", id, "step", step);
			if (step > st.step || sr == null || now < st.availableAt || a.optInt("state") != 1) throw new Fail(1, "该步骤还不能提交");
			int days = Integer.parseInt(cell("tasks", "task_steps", sr, "quantity"));
			addTime(acc, days * DAY, now);
			if (step >= Integer.parseInt(cell("tasks", "tasks", row("tasks", "tasks", "tid", id, null, 0), "steps"))) {
				st.state = 1;
			} else {
				st.step = step + 1;
				st.availableAt = now + delayMs(id, step + 1);
			}
			return ok("获得" + days + "天免费上网时间", taskJson(id, st, now));
		}
		case "share_courser":
			if ((acc.bounties & 1) != 0) return ok("分享奖励已领取过", obj("time", 0));
			acc.bounties |= 1;
			addTime(acc, SHARE_REWARD, now);
			return ok("分享成功，获赠" + SHARE_REWARD / DAY + "天免费上网时间", obj("time", SHARE_REWARD));
		default:
			throw new Fail(1, "未知的方法 " + m);
		}
	}

	static JSONObject inet(Account acc, long now) {
		long left = acc.left(now);
		return obj("stopped", time(now + left), "time", left / 1000, "bandwidth", BANDWIDTH, "flow4G", flow4G(acc, now));
	}

	static long flow4G(Account acc, long now) {
		Conn c = live(acc.user, now);
		return acc.flow4G + (c == null ? 0 : (now - c.since) / 1000 * FLOW_4G_KBPS);
	}

	static void addTime(Account acc, long seconds, long now) {
		acc.settle(now);
		acc.leftMs += seconds * 1000;
	}

	static JSONObject taskJson(long id, TaskState st, long now) {
		return obj("id", id, "type", st.type, "state", st.state, "step", st.step, "delay", Math.max(0, (st.availableAt - now + 999) / 1000));
	}

	/** The wait before a step, from the seeded task_steps: delay seconds when delay_on is set. */
	static long delayMs(long tid, int step) {
		String[] r = row("tasks", "task_steps", "tid", tid, "step", step);
		return r == null || "0".equals(cell("tasks", "task_steps", r, "delay_on")) ? 0 : Long.parseLong(cell("tasks", "task_steps", r, "delay")) * 1000;
	}

	// ---------------------------------------------------------------- the bus's Wi-Fi box

	static JSONObject box(String what, Map<String, String> q, long now) {
		Conn c = live(boxUser, now);
		switch (what) {
		case "getDiFiId":
			return obj("difi-id", BOX_ID);
		case "getInternetState":
			return obj("state", c == null ? 1 : 0, "time", c == null ? 0 : c.temporary ? c.limit : accounts.get(c.user).left(now) / 1000,
					"G4signal", 1 + now / 30000 % 5);
		case "getFlow": {
			long secs = c == null ? 0 : (now - c.since) / 1000;
			return obj("state", c == null ? 1 : 0, "time", secs, "4G", secs * FLOW_4G_KBPS, "LAN", secs * FLOW_LAN_KBPS);
		}
		case "ban":
			if (c != null) close(c, now);
			return obj("state", c == null ? 1 : 0);
		case "startConnect": {
			String user = q.get("user");
			Conn g = grants.get(q.get("iscn"));
			if (g == null || !g.user.equals(user)) return obj("state", 1);
			grants.remove(q.get("iscn"));
			Conn old = live(user, now);
			if (old != null) close(old, now);
			Account acc = accounts.get(user);
			if (!g.temporary) {
				if (acc.left(now) <= 0) return obj("state", 2);
				acc.meterFrom = now;
			}
			conns.put(user, new Conn(user, g.mac, g.temporary, now, g.limit));
			boxUser = user;
			return obj("state", 0);
		}
		default:
			return obj("state", 404);
		}
	}

	/** The user's open connection, closed first if its time ran out. */
	static Conn live(String user, long now) {
		Conn c = user == null ? null : conns.get(user);
		if (c == null) return null;
		Account acc = accounts.get(user);
		long end = c.temporary ? c.since + c.limit * 1000 : acc.meterFrom + acc.leftMs;
		if (now < end) return c;
		close(c, end);
		return null;
	}

	static void close(Conn c, long at) {
		Account acc = accounts.get(c.user);
		acc.settle(at);
		if (!c.temporary) acc.meterFrom = -1;
		acc.flow4G += (at - c.since) / 1000 * FLOW_4G_KBPS;
		conns.remove(c.user);
	}

	// ---------------------------------------------------------------- bus line API

	static JSONObject bus(String action, Map<String, String> q, long now) {
		JSONObject data = new JSONObject();
		boolean city = CITY.equals(q.get("cityId"));
		switch (action) {
		case "stop!nearbylines.action": {	// lines with a stop within NEARBY of the position, nearest first
			double lng = num(q.get("jingdu")), lat = num(q.get("weidu"));
			List<Object[]> near = new ArrayList<>();
			for (Line l : city ? lines : new ArrayList<Line>()) {
				for (int d = 0; d < 2; d++) {
					List<Stop> s = stopsOf(l, d);
					int best = -1;
					double bd = NEARBY;
					for (int i = 0; i < s.size(); i++) {
						double dist = metres(lat, lng, s.get(i).lat, s.get(i).lng);
						if (dist <= bd) { bd = dist; best = i; }
					}
					if (best >= 0) near.add(new Object[] {bd, put(lineJson(l, d), "carlist", carlist(l, d, best, now))});
				}
			}
			near.sort((x, y) -> Double.compare((Double) x[0], (Double) y[0]));
			JSONArray list = new JSONArray();
			for (Object[] n : near) list.put(n[1]);
			return put(data, "nearbylist", list);
		}
		case "line!map2.action": {
			Line l = city ? line(q.get("lineNo")) : null;
			if (l != null) lineDetail(data, l, "1".equals(q.get("direction")) ? 1 : 0, now);
			return data;
		}
		case "line!query.action": {	// lines whose name holds the text, an exact number first; the first one's details
			String name = q.getOrDefault("lineName", "").trim();
			List<Line> found = new ArrayList<>();
			for (Line l : city && !name.isEmpty() ? lines : new ArrayList<Line>()) {
				if (l.no.equals(name.replace("路", ""))) found.add(0, l);
				else if (l.name.contains(name)) found.add(l);
			}
			JSONArray list = new JSONArray();
			for (Line l : found) for (int d = 0; d < 2; d++) if (l != found.get(0) || d == 1) list.put(lineJson(l, d));
			put(data, "linelist", list);
			if (!found.isEmpty()) lineDetail(data, found.get(0), 0, now);
			return data;
		}
		case "stop!stoplist.action": {	// an exact name gives its lines, else the stops whose names hold the text
			String name = q.getOrDefault("stopName", "").trim();
			JSONArray list = new JSONArray(), lineList = new JSONArray();
			Stop exact = null;
			for (Stop s : city && !name.isEmpty() ? stops.values() : new ArrayList<Stop>()) {
				if (s.name.equals(name)) exact = s;
				if (s.name.contains(name)) list.put(obj("stopId", s.id, "stopName", s.name));
			}
			put(data, "stoplist", list);
			if (exact == null) return data;
			for (Line l : lines) for (int d = 0; d < 2; d++) if (l.stops.contains(exact)) lineList.put(lineJson(l, d));
			return put(data, "lines", lineList);
		}
		default:
			return data;
		}
	}

	static void lineDetail(JSONObject data, Line l, int d, long now) {
		List<Stop> s = stopsOf(l, d);
		JSONArray map = new JSONArray();
		for (int i = 0; i < s.size(); i++) {
			Stop st = s.get(i);
			map.put(obj("jingdu", st.wgsLng, "weidu", st.wgsLat, "order", i, "stopId", st.id, "stopName", st.name, "stopNo", st.id));
		}
		put(data, "map", map);
		put(data, "bus", buses(l, d, now));
		put(data, "line", lineJson(l, d));
		put(data, "departInterval", l.interval + "分钟");
	}

	static JSONObject lineJson(Line l, int d) {
		List<Stop> s = stopsOf(l, d);
		return obj("direction", d, "lineId", CITY + "-" + l.no + "-" + d, "lineNo", l.no, "lineName", l.name,
				"startStopName", s.get(0).name, "endStopName", s.get(s.size() - 1).name,
				"firstTime", hhmm(l.first), "lastTime", hhmm(l.last), "stopsNum", s.size());
	}

	/**
	 * The buses on the road now: one leaves the first stop every interval from the first to the last
	 * time, stands DWELL seconds at each stop and drives at SPEED between them. A standing bus is at
	 * its stop (arrived 1); a driving one heads for the next stop, distance metres away.
	 */
	static JSONArray buses(Line l, int d, long now) {
		List<Stop> s = stopsOf(l, d);
		int n = s.size();
		int[] at = new int[n];	// seconds from departure to each stop
		for (int i = 1; i < n; i++) at[i] = at[i - 1] + DWELL + (int) Math.round(metres(s.get(i - 1), s.get(i)) / SPEED);
		int t = ZonedDateTime.ofInstant(Instant.ofEpochMilli(now), ZONE).toLocalTime().toSecondOfDay();
		JSONArray out = new JSONArray();
		int k = 0;
		for (int dep = l.first * 60; dep <= l.last * 60; dep += l.interval * 60, k++) {
			int e = t - dep;
			if (e < 0 || e >= at[n - 1] + DWELL) continue;
			int i = n - 1;
			while (at[i] > e) i--;
			boolean standing = e < at[i] + DWELL;
			int order = standing ? i : i + 1;
			long dist = standing ? 0 : Math.round(metres(s.get(i), s.get(i + 1)) * (at[i + 1] - e) / (at[i + 1] - at[i] - DWELL));
			out.put(obj("arrived", standing ? 1 : 0, "busNum", 1000 * (lines.indexOf(l) + 1) + 500 * d + k,
					"stopId", s.get(order).id, "distance", dist, "order", order));
		}
		return out;
	}

	/** Stops away of the buses coming to stop j, nearest first (up to 4); "-1" before the first bus, "-2" when none comes. */
	static JSONArray carlist(Line l, int d, int j, long now) {
		List<Integer> away = new ArrayList<>();
		JSONArray b = buses(l, d, now);
		for (int i = 0; i < b.length(); i++) {
			int order = b.optJSONObject(i).optInt("order");
			if (order <= j) away.add(j - order);
		}
		away.sort(null);
		JSONArray out = new JSONArray();
		for (int a : away.subList(0, Math.min(4, away.size()))) out.put(String.valueOf(a));
		if (away.isEmpty()) out.put(ZonedDateTime.ofInstant(Instant.ofEpochMilli(now), ZONE).toLocalTime().toSecondOfDay() < l.first * 60 ? "-1" : "-2");
		return out;
	}

	static List<Stop> stopsOf(Line l, int d) {
		List<Stop> s = new ArrayList<>(l.stops);
		if (d == 1) java.util.Collections.reverse(s);
		return s;
	}

	static Line line(String no) {
		for (Line l : lines) if (l.no.equals(no)) return l;
		return null;
	}

	static double metres(Stop a, Stop b) { return metres(a.lat, a.lng, b.lat, b.lng); }

	static double metres(double lat1, double lng1, double lat2, double lng2) {
		double x = (lng2 - lng1) * Math.cos(Math.toRadians((lat1 + lat2) / 2)), y = lat2 - lat1;
		return Math.sqrt(x * x + y * y) * 111195;
	}

	// ---------------------------------------------------------------- seed data and files

	/**
	 * seed/bus.txt: "stop id lat lng name" and "line no name HH:mm HH:mm interval stopId,..." (see the file).
	 * The file's positions are WGS84; the nearby search, like the app's Baidu location, works in Baidu
	 * coordinates, while a line's map gives its stops in WGS84 (the app converts them).
	 */
	static void readBus() throws IOException {
		stops.clear();
		lines.clear();
		for (String text : Files.readAllLines(seedDir.resolve("bus.txt"), UTF_8)) {
			String[] f = text.trim().split("\\s+");
			if (f[0].equals("stop")) {
				Stop s = new Stop();
				GeoPoint bd = CoordinateConvert.fromWgs84ToBaidu(new GeoPoint((int) (num(f[2]) * 1E6), (int) (num(f[3]) * 1E6)));
				s.id = f[1]; s.lat = bd.getLatitudeE6() / 1E6; s.lng = bd.getLongitudeE6() / 1E6; s.name = f[4];
				s.wgsLat = num(f[2]); s.wgsLng = num(f[3]);
				stops.put(s.id, s);
			} else if (f[0].equals("line")) {
				Line l = new Line();
				l.no = f[1]; l.name = f[2]; l.first = minutes(f[3]); l.last = minutes(f[4]); l.interval = Integer.parseInt(f[5]);
				for (String id : f[6].split(",")) l.stops.add(stops.get(id));
				lines.add(l);
			}
		}
	}

	/** seed/<db>.txt: "[table]", a tab-separated "column:TYPE" header line, then tab-separated rows. */
	static List<Table> readSeed(String db) throws IOException {
		List<Table> tables = new ArrayList<>();
		for (String text : Files.readAllLines(seedDir.resolve(db + ".txt"), UTF_8)) {
			if (text.isEmpty() || text.startsWith("#")) continue;
			if (text.startsWith("[") && text.endsWith("]")) tables.add(new Table(text.substring(1, text.length() - 1)));
			else if (tables.get(tables.size() - 1).cols == null) tables.get(tables.size() - 1).cols = text.split("\t");
			else tables.get(tables.size() - 1).rows.add(text.split("\t", -1));
		}
		return tables;
	}

	/** Builds courser/<db>/v1.su2db as a SQLite file; ormdb opens these databases as version 1. */
	static void publish(String db, boolean bump) throws Exception {
		Path f = Files.createTempFile("stubserver-" + db, ".su2db");
		Files.delete(f);
		try (Connection c = new org.sqlite.JDBC().connect("jdbc:sqlite:" + f, new Properties()); Statement st = c.createStatement()) {
			st.execute("PRAGMA user_version = 1");
			for (Table t : dbs.get(db)) {
				StringJoiner defs = new StringJoiner(",");
				for (String col : t.cols) defs.add("\"" + col.substring(0, col.indexOf(':')) + "\" " + col.substring(col.indexOf(':') + 1));
				st.execute("CREATE TABLE \"" + t.name + "\" ( " + defs + " )");
				for (String[] row : t.rows) {
					StringJoiner names = new StringJoiner(","), marks = new StringJoiner(",");
					for (int i = 0; i < row.length; i++) { names.add("\"" + t.cols[i].substring(0, t.cols[i].indexOf(':')) + "\""); marks.add("?"); }
					try (PreparedStatement p = c.prepareStatement("INSERT INTO \"" + t.name + "\" (" + names + ") VALUES (" + marks + ")")) {
						for (int i = 0; i < row.length; i++) p.setObject(i + 1, value(t, row, i));
						p.execute();
					}
				}
			}
		}
		put("/courser/" + db + "/v1.su2db", Files.readAllBytes(f), "application/octet-stream", bump);
		Files.delete(f);
	}

	/** A cell's value for SQLite: ${BASE} filled in, the files it names generated, ${SIZE:col} resolved. */
	static Object value(Table t, String[] row, int i) throws IOException {
		String v = row[i].replace("${BASE}", base);
		Matcher m = SIZE.matcher(v);
		if (m.matches()) {
			for (int j = 0; j < t.cols.length; j++) if (t.cols[j].startsWith(m.group(1) + ":")) return (long) generated((String) value(t, row, j)).data.length;
		}
		for (String part : v.split("\\|")) if (part.startsWith(base + "/courser/")) generated(part);
		return t.cols[i].contains(":INTEGER") && !v.isEmpty() ? (Object) Long.parseLong(v) : v;
	}

	/** The file at a URL of this server: a PNG or an APK made up from its path, published once. */
	static Res generated(String url) throws IOException {
		String path = url.substring(base.length());
		if (!files.containsKey(path)) {
			if (path.endsWith(".png")) put(path, png(path), "image/png", false);
			else if (path.endsWith(".apk")) put(path, apk(path), "application/vnd.android.package-archive", false);
		}
		return files.get(path);
	}

	/** Publishes a file; its Last-Modified moves on (by a second at least) when it changes or bump is set. */
	static void put(String path, byte[] data, String type, boolean bump) {
		Res old = files.get(path);
		if (old != null && !bump && Arrays.equals(old.data, data)) return;
		long modified = now() / 1000 * 1000;
		if (old != null) modified = Math.max(modified, old.modified + 1000);
		files.put(path, new Res(data, modified, type));
	}

	static void publishVersion() throws IOException {
		String apk = base + "/courser/client/com.pelneren.happybus_" + leastVer + ".apk";
		generated(apk);
		JSONObject v = obj("least_ver", leastVer, "apk_url", apk, "least_ver_des", verDes, "force_update_ver", new JSONArray(Arrays.asList(forceVers)));
		put("/courser/client/ver.txt", ("HappyBus client version\n" + v).getBytes(UTF_8), "text/plain; charset=utf-8", false);
	}

	/** A solid picture with a darker disc, its colours from the path: 72x72 icons, 240x400 screenshots, else 160x120. */
	static byte[] png(String path) throws IOException {
		int w = path.contains("/icon/") ? 72 : path.contains("/snap/") ? 240 : 160, h = path.contains("/icon/") ? 72 : path.contains("/snap/") ? 400 : 120;
		int hash = path.hashCode(), r = 120 + (hash & 0x7f), g = 120 + (hash >> 8 & 0x7f), b = 120 + (hash >> 16 & 0x7f);
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		for (int y = 0; y < h; y++) {
			raw.write(0);
			for (int x = 0; x < w; x++) {
				boolean disc = (x - w / 2) * (x - w / 2) + (y - h / 2) * (y - h / 2) < w * w / 9;
				raw.write(disc ? r / 2 : r); raw.write(disc ? g / 2 : g); raw.write(disc ? b / 2 : b);
			}
		}
		ByteArrayOutputStream z = new ByteArrayOutputStream();
		try (DeflaterOutputStream d = new DeflaterOutputStream(z)) { raw.writeTo(d); }
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
		chunk(png, "IHDR", new byte[] {0, 0, (byte) (w >> 8), (byte) w, 0, 0, (byte) (h >> 8), (byte) h, 8, 2, 0, 0, 0});
		chunk(png, "IDAT", z.toByteArray());
		chunk(png, "IEND", new byte[0]);
		return png.toByteArray();
	}

	static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		CRC32 crc = new CRC32();
		crc.update(type.getBytes(UTF_8));
		crc.update(data);
		out.write(java.nio.ByteBuffer.allocate(4).putInt(data.length).array());
		out.write(type.getBytes(UTF_8));
		out.write(data);
		out.write(java.nio.ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
	}

	/** A zip named <package>_<version>.apk holding a manifest entry and 32 KB of data. */
	static byte[] apk(String path) throws IOException {
		String name = path.substring(path.lastIndexOf('/') + 1, path.length() - 4);
		int sep = name.lastIndexOf('_');
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(out)) {
			zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
			zip.write(("<manifest package=\"" + name.substring(0, Math.max(0, sep)) + "\" android:versionName=\"" + name.substring(sep + 1) + "\" />\n").getBytes(UTF_8));
			zip.putNextEntry(new ZipEntry("assets/data.bin"));
			byte[] data = new byte[32 * 1024];
			new Random(path.hashCode()).nextBytes(data);
			zip.write(data);
		}
		return out.toByteArray();
	}

	static String[] row(String db, String table, String col, Object val, String col2, Object val2) {
		Table t = table(db, table);
		for (String[] r : t.rows) {
			if (cell(db, table, r, col).equals(String.valueOf(val)) && (col2 == null || cell(db, table, r, col2).equals(String.valueOf(val2)))) return r;
		}
		return null;
	}

	static String cell(String db, String table, String[] row, String col) {
		String[] cols = table(db, table).cols;
		for (int i = 0; i < cols.length; i++) if (cols[i].startsWith(col + ":")) return i < row.length ? row[i] : "";
		throw new IllegalArgumentException(col);
	}

	static Table table(String db, String table) {
		for (Table t : dbs.get(db)) if (t.name.equals(table)) return t;
		throw new IllegalArgumentException(db + "/" + table);
	}

	static Path seedDir() throws Exception {
		String p = System.getProperty("stubserver.seed");
		if (p != null) return Paths.get(p);
		Path q = Paths.get(StubServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		for (Path d : new Path[] {Paths.get("").toAbsolutePath(), q}) {
			for (; d != null; d = d.getParent()) if (Files.isDirectory(d.resolve("stubs/server/seed"))) return d.resolve("stubs/server/seed");
		}
		throw new IOException("stubs/server/seed not found; set -Dstubserver.seed");
	}

	// ---------------------------------------------------------------- small helpers

	static Object[] ok(String message, Object result) { return new Object[] {message, result}; }

	static JSONObject obj(Object... kv) {
		JSONObject o = new JSONObject();
		for (int i = 0; i < kv.length; i += 2) put(o, (String) kv[i], kv[i + 1]);
		return o;
	}

	static JSONObject put(JSONObject o, String k, Object v) {
		try {
			return o.put(k, v);
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}

	static byte[] bytes(JSONObject o) { return o.toString().getBytes(UTF_8); }

	static String time(long ms) { return DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").format(Instant.ofEpochMilli(ms).atZone(ZONE)); }

	static String hhmm(int minutes) { return String.format("%02d:%02d", minutes / 60, minutes % 60); }

	static int minutes(String hhmm) { return Integer.parseInt(hhmm.substring(0, 2)) * 60 + Integer.parseInt(hhmm.substring(3)); }

	static double num(String s) {
		try {
			return Double.parseDouble(s);
		} catch (RuntimeException e) {
			return Double.NaN;
		}
	}

	static String newId() { return UUID.randomUUID().toString().replace("-", ""); }

	static String md5(String s) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(UTF_8))) hex.append(String.format("%02x", b));
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<>();
		if (raw != null) {
			for (String p : raw.split("&")) {
				int i = p.indexOf('=');
				q.put(URLDecoder.decode(i < 0 ? p : p.substring(0, i), UTF_8), i < 0 ? "" : URLDecoder.decode(p.substring(i + 1), UTF_8));
			}
		}
		return q;
	}

	// ---------------------------------------------------------------- start, and the calls for tests

	/** Starts the server once (idempotent) and returns its base URL, e.g. http://127.0.0.1:7077. */
	public static synchronized String ensureStarted() {
		if (server == null) {
			try {
				int port = Integer.getInteger("stubserver.port", 7077);
				base = "http://127.0.0.1:" + port;
				seedDir = seedDir();
				reset();
				HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 50);
				s.createContext("/", StubServer::handle);
				s.setExecutor(Executors.newCachedThreadPool(r -> {
					Thread t = new Thread(r, "stubserver");
					t.setDaemon(true);
					return t;
				}));
				s.start();
				server = s;
			} catch (Exception e) {
				throw new IllegalStateException("stand-in server did not start", e);
			}
		}
		return base;
	}

	public static void main(String[] args) throws InterruptedException {
		System.out.println("HappyBus stand-in server on " + ensureStarted() + " (seed: " + seedDir + ")");
		Thread.currentThread().join();
	}

	/** Back to the seed: no accounts, sessions, connections, logs or requests; real clock; version 1.0. */
	public static synchronized void reset() throws Exception {
		clockOffset = 0;
		for (Map<?, ?> m : Arrays.asList(accounts, vcodes, sms, tokens, sessions, devices, conns, grants)) m.clear();
		boxUser = null;
		logs.clear();
		requests.clear();
		leastVer = "1.0";
		verDes = "1.0 正式版";
		forceVers = new String[0];
		readBus();
		for (String db : DBS) {
			dbs.put(db, readSeed(db));
			publish(db, false);
		}
		publishVersion();
	}

	/** The server's clock (ms): the real one moved by advanceClock/setClock. */
	public static synchronized long now() { return System.currentTimeMillis() + clockOffset; }

	public static synchronized void advanceClock(long millis) { clockOffset += millis; }

	public static synchronized void setClock(long epochMillis) { clockOffset = epochMillis - System.currentTimeMillis(); }

	/** The verification code last issued to a number (null if none). */
	public static synchronized String lastVcode(String number) { Object[] v = vcodes.get(number); return v == null ? null : (String) v[0]; }

	/** The last SMS text the server sent to a number (a verification code or a new password). */
	public static synchronized String lastSms(String number) { return sms.get(number); }

	/** A registered account, as after get_vcode + register; the password as the app sends it (MD5 hex). */
	public static synchronized void addAccount(String user, String passwordMd5) { accounts.put(user, new Account(user, passwordMd5)); }

	/** Sets the internet time (seconds) an account has left; it runs down while connected through the box. */
	public static synchronized void setInternetTime(String user, long seconds) {
		Account acc = accounts.get(user);
		acc.settle(now());
		acc.leftMs = seconds * 1000;
	}

	/** Seconds of internet time left, -1 for an unknown account. */
	public static synchronized long internetTime(String user) { Account acc = accounts.get(user); return acc == null ? -1 : acc.left(now()) / 1000; }

	/** Whether the account has an open connection through the Wi-Fi box. */
	public static synchronized boolean isOnline(String user) { return live(user, now()) != null; }

	/** Opens a connection for the account as another device (mac) would, e.g. to make it "in use" (41). */
	public static synchronized void openConnection(String user, String mac, boolean temporary) {
		long now = now();
		Conn old = live(user, now);
		if (old != null) close(old, now);
		Account acc = accounts.get(user);
		if (!temporary) { acc.settle(now); acc.meterFrom = now; }
		conns.put(user, new Conn(user, mac, temporary, now, temporary ? 300 : acc.left(now) / 1000));
	}

	/** An accepted task's {step, state} for the account, null if not accepted. */
	public static synchronized int[] taskState(String user, long taskId) {
		TaskState st = accounts.containsKey(user) ? accounts.get(user).tasks.get(taskId) : null;
		return st == null ? null : new int[] {st.step, st.state};
	}

	/** Gives the account a task as if accepted on another device: at step (1-based), state 1 when done, the step open after delay seconds. */
	public static synchronized void acceptTask(String user, long taskId, int step, int state, long delaySeconds) {
		TaskState st = new TaskState();
		st.type = 1;
		st.step = step;
		st.state = state;
		st.availableAt = now() + delaySeconds * 1000;
		accounts.get(user).tasks.put(taskId, st);
	}

	/** Adds a tab-separated row (columns in the seed's order) to a table of videos/games/tasks/notices and republishes it. */
	public static synchronized void addRow(String db, String table, String row) throws Exception {
		table(db, table).rows.add(row.split("\t", -1));
		publish(db, true);
	}

	/** Republishes a database with a newer Last-Modified. */
	public static synchronized void touch(String db) throws Exception { publish(db, true); }

	/** Sets client/ver.txt: the latest version, its description and the versions that must update. */
	public static synchronized void setClientVersion(String leastVersion, String description, String[] forceUpdateVersions) throws IOException {
		leastVer = leastVersion;
		verDes = description;
		forceVers = forceUpdateVersions;
		publishVersion();
	}

	/** The action-log uploads received on /courser/logs, raw. */
	public static synchronized List<byte[]> receivedLogs() { return new ArrayList<>(logs); }

	/** The requests received, as "METHOD /path" plus, for invokes, their method names ("POST /courser/invoke login,account"). */
	public static synchronized List<String> requests() { return new ArrayList<>(requests); }
}
