// Stand-in for the bike server the app talks to (Dom.Path, http://localhost:8086/), which can't be had.
package bikeserver;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.*;

import javax.imageio.ImageIO;

/**
 * A small in-memory replacement for the bike-sharing API under /api/*.ashx, plus the share pages
 * and uploaded images. State is seeded from the classpath resource bikeserver/seed.txt at each
 * start and is lost at stop. Every API answer is HTTP 200 with a JSON object whose values are all
 * strings. Requests are handled one at a time on the server's dispatcher thread.
 */
public class BikeServer {
	static final String JSON = "application/json; charset=utf-8";
	static final Set<String> CMDS = Set.of("sendsms", "login", "getinfo", "getconfig", "areabike", "open",
			"macopenlock", "getriding", "noticeshow", "appcloserid", "riddingdetail", "chargedetail");
	static final List<String> SETTINGS = List.of("imglink", "androidversion", "money", "isfree", "freesdate",
			"freeedate", "yuyuetimes", "rengouprice", "yjprie", "andriodapk", "balance", "deposit");

	static final class Bike {
		String id, power, status, mac, key, password;
		double lat, lng;
		User rider;
	}

	static final class User {
		String id, phone, nick, token, yjOrder, yjPayType = "alipay", face = "", trueName = "", idCard = "";
		double balance, deposit;
		Ride open;
		final List<Ride> rides = new ArrayList<>(); // newest first
		final List<Map<String, Object>> charges = new ArrayList<>(); // newest first
	}

	static final class Ride {
		String id, order;
		Bike bike;
		long start;
		double lat, lng, dist, money;
		int minutes;
		boolean closed, shown;
	}

	private final HttpServer http;
	private final Map<String, String> conf = new HashMap<>();
	private final Map<String, String> pages = new HashMap<>(); // name -> html
	private final Map<String, Bike> bikes = new LinkedHashMap<>();
	private final Map<String, User> users = new HashMap<>(); // by phone
	private final Map<String, User> tokens = new HashMap<>();
	private final Map<String, String[]> sms = new HashMap<>(); // phone -> {smsid, code, "used"?}
	private final Map<String, byte[]> files = new HashMap<>(); // "upload/..." -> bytes
	private final List<Map<String, Object>> faults = new ArrayList<>();
	private final Random rnd = new Random();
	private int nextUser = 10001, nextRide = 1, nextOrder = 1;

	private BikeServer(int port) throws IOException {
		loadSeed();
		files.put("upload/ad.png", adImage());
		http = HttpServer.create(new InetSocketAddress(port), 0);
		http.createContext("/", this::handle);
	}

	/** Starts a server with fresh state on the given port (0 picks a free one, see port()). */
	public static BikeServer start(int port) {
		try {
			BikeServer s = new BikeServer(port);
			s.http.start();
			return s;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public void stop() { http.stop(0); }

	public int port() { return http.getAddress().getPort(); }

	/** The last code sent to this phone, or null if none was. */
	public synchronized String smsCode(String phone) {
		String[] s = sms.get(phone);
		return s == null ? null : s[1];
	}

	/** Each bike's BLE mac, key and password, for the lock stand-ins. */
	public synchronized List<String[]> bikes() {
		List<String[]> out = new ArrayList<>();
		for (Bike b : bikes.values()) {
			out.add(new String[] { b.mac.substring(b.mac.indexOf('_') + 1), b.key, b.password });
		}
		return out;
	}

	public static void main(String[] a) {
		BikeServer s = start(a.length > 0 ? Integer.parseInt(a[0]) : 8086);
		System.out.println("Bike server listening on http://localhost:" + s.port() + "/");
	}

	// ---- seed -------------------------------------------------------------------------------

	private void loadSeed() throws IOException {
		InputStream in = BikeServer.class.getClassLoader().getResourceAsStream("bikeserver/seed.txt");
		if (in == null) throw new IOException("resource bikeserver/seed.txt is not on the classpath");
		try (BufferedReader r = new BufferedReader(new InputStreamReader(in, UTF_8))) {
			String line, page = null;
			StringBuilder html = null;
			while ((line = r.readLine()) != null) {
				String t = line.trim();
				if (page != null) {
					if (t.equals("end")) {
						pages.put(page, html.append("</body>\n</html>\n").toString());
						page = null;
					} else if (!t.isEmpty()) {
						html.append("<p>").append(esc(t)).append("</p>\n");
					}
					continue;
				}
				if (t.isEmpty() || t.startsWith("#")) continue;
				int eq = t.indexOf('=');
				if (eq < 0) throw new IOException("seed.txt: bad line: " + line);
				String k = t.substring(0, eq).trim(), v = t.substring(eq + 1).trim();
				if (k.equals("bike")) {
					String[] f = v.split("\\s+");
					if (f.length != 8) throw new IOException("seed.txt: a bike needs 8 fields: " + line);
					Bike b = new Bike();
					b.id = f[0]; b.lat = Double.parseDouble(f[1]); b.lng = Double.parseDouble(f[2]);
					b.power = f[3]; b.status = f[4]; b.mac = f[5]; b.key = f[6]; b.password = f[7];
					bikes.put(b.id, b);
				} else if (k.equals("page")) {
					String[] f = v.split("\\s+", 2);
					page = f[0];
					String title = esc(f.length > 1 ? f[1] : f[0]);
					html = new StringBuilder("<!DOCTYPE html>\n<html>\n<head><meta charset=\"utf-8\">"
							+ "<meta name=\"viewport\" content=\"width=device-width\"><title>" + title
							+ "</title></head>\n<body>\n<h1>" + title + "</h1>\n");
				} else {
					conf.put(k, v);
				}
			}
			if (page != null) throw new IOException("seed.txt: page " + page + " has no end line");
		}
		for (String k : SETTINGS) if (!conf.containsKey(k)) throw new IOException("seed.txt: missing " + k);
	}

	private static byte[] adImage() throws IOException {
		BufferedImage img = new BufferedImage(320, 120, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 120; y++) for (int x = 0; x < 320; x++) img.setRGB(x, y, 0x1AAD19);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	// ---- HTTP -------------------------------------------------------------------------------

	private void handle(HttpExchange ex) throws IOException {
		int code = 200;
		String type = JSON;
		byte[] out;
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> q = params(ex.getRequestURI().getRawQuery());
			byte[] body = ex.getRequestBody().readAllBytes();
			String host = ex.getRequestHeaders().getFirst("Host");
			if (host == null || host.isEmpty()) host = "localhost:" + port();
			synchronized (this) {
				String page = path.startsWith("/share/") && path.endsWith(".html")
						? pages.get(path.substring(7, path.length() - 5)) : null;
				Map<String, Object> r = null;
				if (page != null) {
					type = "text/html; charset=utf-8";
					out = page.getBytes(UTF_8);
				} else if (path.startsWith("/upload/") && files.containsKey(path.substring(1))) {
					type = path.endsWith(".png") ? "image/png" : "image/jpeg";
					out = files.get(path.substring(1));
				} else {
					switch (path) {
					case "/api/user.ashx": r = user(q); break;
					case "/api/ad.ashx": r = ok("imgmodel", map("imgurl", "http://" + host + "/upload/ad.png",
							"imglink", conf.get("imglink"), "androidversion", conf.get("androidversion"))); break;
					case "/api/refund.ashx": r = refund(q); break;
					case "/api/face.ashx": r = face(q, body); break;
					case "/api/fault.ashx": q.putAll(params(new String(body, UTF_8))); r = fault(q); break;
					default: code = 404; r = fail("找不到 " + path);
					}
					out = json(r).getBytes(UTF_8);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			code = 200;
			type = JSON;
			out = json(fail("服务器错误")).getBytes(UTF_8);
		}
		try {
			ex.getResponseHeaders().set("Content-Type", type);
			ex.sendResponseHeaders(code, out.length);
			ex.getResponseBody().write(out);
		} finally {
			ex.close();
		}
	}

	// ---- /api/user.ashx ---------------------------------------------------------------------

	private Map<String, Object> user(Map<String, String> q) {
		String cmd = q.getOrDefault("cmd", "");
		if (!CMDS.contains(cmd)) return fail("未知命令");
		if (cmd.equals("sendsms")) return sendSms(q.getOrDefault("phone", "").trim());
		if (cmd.equals("login")) return login(q);
		User u = tokens.get(q.get("logintoken"));
		if (u == null) return fail("请重新登录");
		switch (cmd) {
		case "getinfo":
			return ok("data", map("UserFace", u.face, "AppMoney", money(u.balance), "YJMoney", money(u.deposit),
					"YJOrderNumber", u.yjOrder, "YJPayType", u.yjPayType, "AppProfit", "0", "AppHadProfit", "0",
					"UserAlipay", "", "UserAlipayName", "", "UserTrueName", u.trueName, "UserIDCard", u.idCard));
		case "getconfig":
			Map<String, Object> c = new LinkedHashMap<>();
			for (String k : SETTINGS.subList(2, 10)) c.put(k, conf.get(k));
			return ok("config", c);
		case "areabike":
			return areaBike(num(q.get("lat")), num(q.get("lng")), q.containsKey("dist") ? num(q.get("dist")) : 1);
		case "open": {
			Bike b = bikes.get(q.get("deviceid"));
			if (b == null) return fail("车辆不存在");
			if (b.rider != null && b.rider != u) return fail("车辆使用中");
			return ok("devmac", b.mac, "key", b.key, "password", b.password);
		}
		case "macopenlock":
			return startRide(u, bikes.get(q.get("deviceid")), num(q.get("lat")), num(q.get("lng")));
		case "getriding": {
			if (u.rides.isEmpty()) return fail("没有骑行记录");
			Ride r = u.rides.get(0); // the open ride, if any, is always the newest
			Map<String, Object> m = rideJson(r);
			return ok("riding", map("RidingId", r.id, "OrderNum", r.order, "DeviceId", r.bike.id,
					"UserTimes", m.get("UserTimes"), "RidingDist", m.get("RidingDist"), "UserMoney", m.get("UserMoney"),
					"Status", m.get("Status"), "IsShow", r.shown ? "1" : "0"),
					"devmac", r.bike.mac, "key", r.bike.key, "password", r.bike.password);
		}
		case "noticeshow":
			for (Ride r : u.rides) {
				if (r.id.equals(q.get("ridingid"))) {
					r.shown = true;
					return ok();
				}
			}
			return fail("行程不存在");
		case "appcloserid":
			return endRide(u, num(q.get("lat")), num(q.get("lng")));
		case "riddingdetail": {
			int size = (int) Math.max(1, orElse(num(q.get("pagesize")), 20));
			int from = (int) Math.max(0, orElse(num(q.get("pageindex")), 1) - 1) * size;
			List<Object> list = new ArrayList<>();
			for (int i = from; i < Math.min(u.rides.size(), from + size); i++) list.add(rideJson(u.rides.get(i)));
			return ok("data", list);
		}
		default: // chargedetail
			return ok("data", new ArrayList<Object>(u.charges));
		}
	}

	private Map<String, Object> sendSms(String phone) {
		if (phone.isEmpty()) return fail("请输入手机号");
		String id = Long.toString(Math.abs(rnd.nextLong()), 36), code = String.format("%04d", rnd.nextInt(10000));
		sms.put(phone, new String[] { id, code, "" });
		System.out.println("SMS to " + phone + ": " + code);
		return ok("smsid", id);
	}

	private Map<String, Object> login(Map<String, String> q) {
		String phone = q.getOrDefault("phone", "").trim();
		String[] s = sms.get(phone);
		if (s == null || !s[2].isEmpty() || !s[0].equals(q.get("smsid")) || !s[1].equals(q.get("code")))
			return fail("验证码错误");
		s[2] = "used";
		User u = users.get(phone);
		if (u == null) {
			u = new User();
			u.id = String.valueOf(nextUser++);
			u.phone = phone;
			u.nick = phone.length() >= 8 ? phone.substring(0, 3) + "****" + phone.substring(phone.length() - 4) : phone;
			u.balance = Double.parseDouble(conf.get("balance"));
			u.deposit = Double.parseDouble(conf.get("deposit"));
			u.yjOrder = orderNo("YJ");
			users.put(phone, u);
		}
		tokens.remove(u.token);
		u.token = Long.toString(Math.abs(rnd.nextLong()), 36) + Long.toString(Math.abs(rnd.nextLong()), 36);
		tokens.put(u.token, u);
		return ok("user", map("userid", u.id, "nickname", u.nick, "token", u.token));
	}

	private Map<String, Object> areaBike(double lat, double lng, double dist) {
		if (Double.isNaN(lat) || Double.isNaN(lng) || Double.isNaN(dist)) return fail("位置参数错误");
		List<Bike> near = new ArrayList<>();
		for (Bike b : bikes.values()) if (km(lat, lng, b.lat, b.lng) <= dist) near.add(b);
		near.sort(Comparator.comparingDouble(b -> km(lat, lng, b.lat, b.lng)));
		List<Object> list = new ArrayList<>();
		for (Bike b : near) {
			list.add(map("devid", b.id, "shebeistatus", b.rider != null ? "1" : b.status, "devlat", coord(b.lat),
					"devlng", coord(b.lng), "devpower", b.power, "dist", fmt("%.3f", km(lat, lng, b.lat, b.lng))));
		}
		return ok("data", list);
	}

	private Map<String, Object> startRide(User u, Bike b, double lat, double lng) {
		if (u.open != null) return fail("您有未结束的行程");
		if (b == null) return fail("车辆不存在");
		if (b.rider != null) return fail("车辆使用中");
		Ride r = new Ride();
		r.id = String.valueOf(nextRide++); r.order = orderNo("QX"); r.bike = b; r.start = System.currentTimeMillis();
		r.lat = Double.isNaN(lat) ? b.lat : lat;
		r.lng = Double.isNaN(lng) ? b.lng : lng;
		b.rider = u;
		u.open = r;
		u.rides.add(0, r);
		return ok();
	}

	private Map<String, Object> endRide(User u, double lat, double lng) {
		Ride r = u.open;
		if (r == null) return fail("没有进行中的行程");
		long now = System.currentTimeMillis();
		r.minutes = minutes(now - r.start);
		r.money = cost(r.minutes);
		if (!Double.isNaN(lat) && !Double.isNaN(lng)) {
			r.bike.lat = lat;
			r.bike.lng = lng;
		}
		r.dist = km(r.lat, r.lng, r.bike.lat, r.bike.lng);
		r.closed = true;
		r.bike.rider = null;
		u.open = null;
		u.balance -= r.money;
		u.charges.add(0, map("OrderNum", r.order, "Money", money(r.money), "PayType", "骑行扣费", "EndDate", date(now)));
		return ok();
	}

	/** A ride as riddingdetail lists it; an open ride shows its time and cost so far. */
	private Map<String, Object> rideJson(Ride r) {
		int min = r.closed ? r.minutes : minutes(System.currentTimeMillis() - r.start);
		return map("OrderNum", r.order, "DeviceId", r.bike.id, "UserTimes", String.valueOf(min),
				"UserMoney", money(r.closed ? r.money : cost(min)), "RidingDist", money(r.closed ? r.dist : 0),
				"StartTime", date(r.start), "Status", r.closed ? "1" : "0");
	}

	private static int minutes(long ms) { return (int) Math.max(1, (ms + 59999) / 60000); }

	private double cost(int minutes) { return Double.parseDouble(conf.get("money")) * ((minutes + 29) / 30); }

	// ---- other endpoints --------------------------------------------------------------------

	private Map<String, Object> refund(Map<String, String> q) {
		User u = tokens.get(q.get("logintoken"));
		if (u == null) return fail("请重新登录");
		if (!u.yjOrder.equals(q.get("number"))) return fail("押金订单号错误");
		if (u.deposit <= 0) return fail("没有可退的押金");
		if (u.open != null) return fail("骑行中不能退押金");
		u.charges.add(0, map("OrderNum", u.yjOrder, "Money", money(u.deposit), "PayType", "押金退款",
				"EndDate", date(System.currentTimeMillis())));
		u.deposit = 0;
		return ok();
	}

	private Map<String, Object> face(Map<String, String> q, byte[] body) {
		User u = tokens.get(q.get("logintoken"));
		if (u == null) return fail("请重新登录");
		if (body.length == 0) return fail("没有收到图片");
		u.face = "upload/face/" + u.id + ".jpg";
		files.put(u.face, body);
		return ok("UserFace", u.face);
	}

	private Map<String, Object> fault(Map<String, String> q) {
		User u = tokens.get(q.get("logintoken"));
		if (u == null) return fail("请重新登录");
		String text = q.getOrDefault("text", "").trim();
		if (text.isEmpty()) return fail("请填写故障描述");
		faults.add(map("userid", u.id, "deviceid", q.getOrDefault("deviceid", ""), "text", text,
				"date", date(System.currentTimeMillis())));
		return ok("msg", "故障已提交");
	}

	// ---- helpers ----------------------------------------------------------------------------

	private String orderNo(String prefix) {
		return String.format("%s%tY%<tm%<td%<tH%<tM%<tS%04d", prefix, new Date(), nextOrder++ % 10000);
	}

	static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	static Map<String, Object> ok(Object... kv) {
		Map<String, Object> m = map("success", "true");
		m.putAll(map(kv));
		return m;
	}

	static Map<String, Object> fail(String msg) { return map("success", "false", "msg", msg); }

	static String fmt(String f, double d) { return String.format(Locale.ROOT, f, d); }

	static String money(double d) { return fmt("%.2f", d); }

	static String coord(double d) { return fmt("%.6f", d).replaceAll("0+$", "").replaceAll("\\.$", ""); }

	static String date(long ms) { return "/Date(" + ms + ")/"; }

	static double num(String s) {
		try {
			return s == null ? Double.NaN : Double.parseDouble(s.trim());
		} catch (NumberFormatException e) {
			return Double.NaN;
		}
	}

	static double orElse(double d, double dflt) { return Double.isNaN(d) ? dflt : d; }

	/** Great-circle distance in km (haversine). */
	static double km(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double h = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
		return 2 * 6371.0 * Math.asin(Math.min(1, Math.sqrt(h)));
	}

	static Map<String, String> params(String raw) {
		Map<String, String> m = new HashMap<>();
		if (raw == null) return m;
		for (String p : raw.split("&")) {
			if (p.isEmpty()) continue;
			int i = p.indexOf('=');
			m.put(decode(i < 0 ? p : p.substring(0, i)), i < 0 ? "" : decode(p.substring(i + 1)));
		}
		return m;
	}

	static String decode(String s) {
		try {
			return URLDecoder.decode(s, UTF_8);
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** JSON for nested maps, lists and strings (anything else is written as its string). */
	static String json(Object o) {
		StringBuilder sb = new StringBuilder();
		write(sb, o);
		return sb.toString();
	}

	private static void write(StringBuilder sb, Object o) {
		if (o instanceof Map<?, ?> m) {
			sb.append('{');
			String sep = "";
			for (Map.Entry<?, ?> e : m.entrySet()) {
				sb.append(sep);
				write(sb, String.valueOf(e.getKey()));
				sb.append(':');
				write(sb, e.getValue());
				sep = ",";
			}
			sb.append('}');
		} else if (o instanceof List<?> l) {
			sb.append('[');
			for (int i = 0; i < l.size(); i++) {
				if (i > 0) sb.append(',');
				write(sb, l.get(i));
			}
			sb.append(']');
		} else {
			sb.append('"');
			for (char c : String.valueOf(o).toCharArray()) {
				switch (c) {
				case '"': sb.append("\\\""); break;
				case '\\': sb.append("\\\\"); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				case '\t': sb.append("\\t"); break;
				default:
					if (c < 0x20 || c == 0x2028 || c == 0x2029) sb.append(String.format("\\u%04x", (int) c));
					else sb.append(c);
				}
			}
			sb.append('"');
		}
	}
}
