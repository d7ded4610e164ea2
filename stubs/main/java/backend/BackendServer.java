/*
 * Stand-in for the app's server (not in the source): a small HTTP server on 127.0.0.1 that answers the
 * requests of com.velletix.com as utils.Constant builds them (GET server_url + "app/trans.app?" with numbered
 * fields in key order and in 64 the upper-case MD5 of the other values in that order, answered "A0" when it
 * differs; POST placeQuickPay.app with its fields in the form body, GET confirmPay.app?) plus its own stub/
 * calls. Codes in field 3: 190097, 190099, 190108, 190110, 190901-190904, 190978, and
 * 190100 QR order (4 amount, 26 weixin|zhifubao -> 61 pay_url, 62 orderNo, 28 fee), 190200 trade list (57),
 * 190300 password change (1 phone, 8 old, 9 new), 190401 balance inquiry and 190402 consume (2 PAN, 4 amount,
 * 35 track 2, 52 PIN block -> 54 balance, 37 reference). Answers are JSON keyed by field, 39 the result code.
 * Its state (merchants, QR and quick-pay orders, verify codes, card balances, distribution figures, trades,
 * passwords) is held in memory, seeded from backend-data.properties on the class path, and every answer is
 * computed from the request and that state. Amounts are kept in fen; the distribution answers (190901-190904)
 * carry yuan with two decimals, since those screens show the value as it comes, and so does the QR order's
 * fee (28), with "F" for the point.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.TreeMap;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public final class BackendServer {

	public static final int DEFAULT_PORT = 1586;
	private static final String BASE = "/hatchet-yfqd/";
	private static final String DATA = "/backend-data.properties";
	private static final String[] QUICK_PAY_KEYS = { "tranAmt", "bankCode", "bankCardNo", "idNo", "bankAcctName",
			"mobileNo", "cvv", "expireDate", "version", "phone" };
	/** Guards the state; the server's own start/stop lock is the class. */
	private static final Object LOCK = new Object();

	private static HttpServer server;
	private static final String RUNNING = "backend.server";
	private static int serverPort;
	private static State state;

	private BackendServer() {
	}

	/** Port from args[0], else 1586; bound to 127.0.0.1. */
	public static void main(String[] args) {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		start(port);
		System.out.println("Backend stand-in on http://127.0.0.1:" + port + BASE);
	}

	/** Starts the server; while it runs on that port a further call does nothing and keeps the state. */
	public static synchronized void start(int port) {
		if (server != null && serverPort == port && System.getProperties().get(RUNNING) == server) {
			return;
		}
		stop();
		// Robolectric loads this class once per sandbox: a copy from another sandbox gives the port up.
		Object other = System.getProperties().get(RUNNING);
		if (other instanceof HttpServer) {
			((HttpServer) other).stop(0);
		}
		synchronized (LOCK) {
			if (state == null) {
				state = load();
			}
		}
		try {
			HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
			s.createContext(BASE, new HttpHandler() {
				@Override
				public void handle(HttpExchange exchange) throws IOException {
					serve(exchange);
				}
			});
			s.start();
			server = s;
			serverPort = port;
			System.getProperties().put(RUNNING, s);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	/** Drops every change and reloads the seed data. */
	public static void reset() {
		synchronized (LOCK) {
			state = load();
		}
	}

	/** The verify code that placeQuickPay "sent" for this order, or null. */
	public static String verifyCode(String merOrderId) {
		synchronized (LOCK) {
			QuickPay q = state().quickPays.get(merOrderId);
			return q == null ? null : q.verifyCode;
		}
	}

	/** The payer's side of a QR order, as stub/pay: result "00" paid or "09" failed; returns the code of 39. */
	public static String pay(String orderNo, String result) {
		synchronized (LOCK) {
			return state().pay(orderNo, result);
		}
	}

	private static State state() {
		if (state == null) {
			state = load();
		}
		return state;
	}

	// ---------------------------------------------------------------- HTTP

	private static void serve(HttpExchange ex) throws IOException {
		try {
			URI uri = ex.getRequestURI();
			String path = uri.getPath().substring(BASE.length());
			Map<String, String> q = query(uri.getRawQuery());
			ByteArrayOutputStream in = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = ex.getRequestBody().read(buf)) > 0;) {
				in.write(buf, 0, n);
			}
			String form = new String(in.toByteArray(), StandardCharsets.UTF_8);
			String host = ex.getRequestHeaders().getFirst("Host");
			String base = "http://" + (host != null ? host : "127.0.0.1:" + serverPort) + BASE;
			String type = "application/json; charset=UTF-8";
			int status = 200;
			byte[] body;
			try {
				synchronized (LOCK) {
					State s = state();
					if ("app/trans.app".equals(path)) {
						body = utf8(Json.write(trans(s, q, base)));
					} else if ("placeQuickPay.app".equals(path)) {
						// The card fields come in the POST body (form-encoded), not in the address.
						body = utf8(Json.write(s.placeQuickPay(query(form))));
					} else if ("confirmPay.app".equals(path)) {
						body = utf8(Json.write(s.confirmPay(q.get("merOrderId"), q.get("verifyCode"))));
					} else if ("stub/pay".equals(path)) {
						body = utf8(Json.write(answer(s.pay(q.get("orderNo"), q.get("result")))));
					} else if ("stub/verifyCode".equals(path)) {
						QuickPay p = s.quickPays.get(q.get("merOrderId"));
						body = utf8(Json.write(obj("verifyCode", p == null ? "" : p.verifyCode)));
					} else if ("stub/qr".equals(path)) {
						type = "text/html; charset=UTF-8";
						body = utf8(s.qrPage(q));
					} else if (path.matches("stub/banner/[0-9A-Fa-f]{6}\\.png")) {
						type = "image/png";
						body = png(Integer.parseInt(path.substring(12, 18), 16), 640, 240);
					} else {
						status = 404;
						body = new byte[0];
					}
				}
			} catch (RuntimeException e) {
				status = 500;
				type = "text/plain; charset=UTF-8";
				body = utf8(String.valueOf(e));
			}
			ex.getResponseHeaders().set("Content-Type", type);
			ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
			if (body.length > 0) {
				ex.getResponseBody().write(body);
			}
		} finally {
			ex.close();
		}
	}

	private static Map<String, String> query(String raw) throws IOException {
		Map<String, String> q = new LinkedHashMap<String, String>();
		if (raw == null || raw.isEmpty()) {
			return q;
		}
		for (String pair : raw.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			q.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
		}
		return q;
	}

	// ---------------------------------------------------------------- app/trans.app

	private static Map<String, Object> trans(State s, Map<String, String> q, String base) {
		TreeMap<Integer, String> f = new TreeMap<Integer, String>();
		for (Map.Entry<String, String> e : q.entrySet()) {
			try {
				f.put(Integer.valueOf(e.getKey()), e.getValue());
			} catch (NumberFormatException x) {
				return answer("30");
			}
		}
		String mac = f.remove(64);
		if (mac == null || !mac.equals(mac(f.values()))) {
			return answer("A0");
		}
		String code = f.get(3);
		if ("190108".equals(code)) {
			List<Object> pages = new ArrayList<Object>();
			for (String colour : s.banners) {
				pages.add(obj("url", base + "stub/banner/" + colour + ".png"));
			}
			return answer("00", "57", Json.write(pages));
		}
		if ("190097".equals(code)) {
			return answer(s.byPhone.containsKey(f.get(1)) ? "00" : "03");
		}
		if ("190099".equals(code)) {
			Trade t = s.orders.get(f.get(61));
			return answer(t == null ? "25" : t.status);
		}
		if ("190300".equals(code)) {
			Merchant m = s.byPhone.get(f.get(1));
			if (m == null) {
				return answer("03");
			}
			if (!m.password.equals(f.get(8))) {
				return answer("55");
			}
			if (f.get(9) == null) {
				return answer("30");
			}
			m.password = f.get(9);
			return answer("00");
		}
		if (!Arrays.asList("190110", "190100", "190200", "190401", "190402", "190901", "190902", "190903", "190904",
				"190978").contains(code)) {
			return answer("12");
		}
		Merchant m = s.byNum.get(f.get(42));
		if (m == null) {
			return answer("03");
		}
		long now = System.currentTimeMillis();
		if ("190110".equals(code)) {
			return answer("00", "61", base + "stub/qr?customerNum=" + enc(m.customerNum));
		}
		if ("190100".equals(code)) {
			long amount = fen(f.get(4));
			String channel = f.get(26);
			if (amount <= 0) {
				return answer("13");
			}
			if (!"weixin".equals(channel) && !"zhifubao".equals(channel)) {
				return answer("12");
			}
			Trade t = new Trade(s.nextNo(now), amount, channel, now, "08", m);
			t.fee = share(amount, m.feeRate);
			m.trades.add(t);
			s.orders.put(t.orderNo, t);
			// The fee in yuan written "NNFnn" (F for the point), as WoDeErWeiMaActivity reads it.
			return answer("00", "61", base + "stub/qr?orderNo=" + t.orderNo, "62", t.orderNo, "28",
					String.format("%02dF%02d", t.fee / 100, t.fee % 100));
		}
		if ("190200".equals(code)) {
			List<Trade> sorted = new ArrayList<Trade>(m.trades);
			Collections.sort(sorted, new Comparator<Trade>() {
				@Override
				public int compare(Trade a, Trade b) {
					return Long.compare(b.time, a.time);
				}
			});
			List<Object> rows = new ArrayList<Object>();
			for (Trade t : sorted) {
				rows.add(obj("orderNo", t.orderNo, "trxAmt", String.valueOf(t.amount), "tradeType", t.tradeType,
						"tradeTime", t.time, "status", t.status));
			}
			return answer("00", "57", Json.write(rows));
		}
		if ("190401".equals(code) || "190402".equals(code)) {
			String pan = f.get(2);
			boolean consume = "190402".equals(code);
			long amount = consume ? fen(f.get(4)) : 0;
			if (consume && amount <= 0) {
				return answer("13");
			}
			Long balance = s.balances.get(pan);
			if (balance == null) {
				return answer("14");
			}
			String pinBlock = f.get(52);
			if (pinBlock == null || pinBlock.isEmpty()) {
				return answer("55");
			}
			if (!consume) {
				return answer("00", "54", String.valueOf(balance));
			}
			if (balance < amount) {
				return answer("51");
			}
			s.balances.put(pan, balance - amount);
			String ref = new SimpleDateFormat("yyMMdd").format(now) + String.format("%06d", ++s.seq);
			m.trades.add(new Trade(ref, amount, "consume", now, "00", m));
			return answer("00", "54", String.valueOf(balance - amount), "37", ref);
		}
		if ("190901".equals(code)) {
			Map<String, Object> sum = obj("refereeName", m.refereeName, "sumTrxAmt", yuan(m.levelAmount()),
					"merchantName", m.name, "profit", yuan(m.profit()), "withdrawalAmt", yuan(m.withdrawable()));
			Map<String, Object> a = answer("00", "7", Json.write(sum));
			for (Level l : m.levels) {
				a.put(String.valueOf(32 + l.rank), Json.write(obj("rankProfit", yuan(l.profit()), "rank",
						String.valueOf(l.rank), "rankAmt", yuan(l.amount()), "rankCount", String.valueOf(l.rows.size()))));
			}
			return a;
		}
		if ("190902".equals(code)) {
			Level l = m.level(f.get(43));
			if (l == null) {
				return answer("25");
			}
			List<Object> rows = new ArrayList<Object>();
			for (Row r : l.rows) {
				rows.add(obj("merchantName", r.merchantName, "trxAmt", yuan(r.amount), "linkPhone", r.linkPhone,
						"tradeTime", obj("time", r.time)));
			}
			return answer("00", "33", Json.write(obj("trxAmt", yuan(l.amount()))), "7", Json.write(rows));
		}
		if ("190903".equals(code)) {
			Map<String, Object> a = answer("00");
			for (Level l : m.levels) {
				a.put(String.valueOf(32 + l.rank), Json.write(obj("rankProfit", yuan(l.profit()))));
			}
			a.put("7", Json.write(obj("withdrawalAmt", yuan(m.withdrawable()))));
			return a;
		}
		if ("190904".equals(code)) {
			long amount = yuanToFen(f.get(43));
			if (amount <= 0) {
				return answer("13");
			}
			if (amount > m.withdrawable()) {
				return answer("61");
			}
			m.withdrawn += amount;
			return answer("00");
		}
		// 190978: the merchant's paid trades of today.
		SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd");
		String today = day.format(now);
		long total = 0;
		for (Trade t : m.trades) {
			if ("00".equals(t.status) && today.equals(day.format(t.time))) {
				total += t.amount;
			}
		}
		List<Object> list = new ArrayList<Object>();
		list.add(obj("todayAmount", String.valueOf(total)));
		return answer("00", "57", Json.write(list));
	}

	// ---------------------------------------------------------------- state

	private static final class State {
		final List<String> banners = new ArrayList<String>();
		final Map<String, Merchant> byNum = new LinkedHashMap<String, Merchant>();
		final Map<String, Merchant> byPhone = new HashMap<String, Merchant>();
		final Map<String, Long> balances = new HashMap<String, Long>();
		final Map<String, Trade> orders = new HashMap<String, Trade>();
		final Map<String, QuickPay> quickPays = new HashMap<String, QuickPay>();
		final Random random = new Random();
		int seq;

		String nextNo(long now) {
			return new SimpleDateFormat("yyMMddHHmmss").format(now) + String.format("%06d", ++seq);
		}

		String pay(String orderNo, String result) {
			Trade t = orders.get(orderNo);
			if (t == null) {
				return "25";
			}
			if (!"00".equals(result) && !"09".equals(result)) {
				return "12";
			}
			if (!"08".equals(t.status)) {
				return "94";
			}
			t.status = result;
			return "00";
		}

		Map<String, Object> placeQuickPay(Map<String, String> q) {
			Map<String, Object> a = new LinkedHashMap<String, Object>();
			a.put("retCode", "0000");
			a.put("retMsg", "验证码已发送");
			a.put("bankAcctName", nz(q.get("bankAcctName")));
			a.put("idNo", nz(q.get("idNo")));
			a.put("bankCardNo", nz(q.get("bankCardNo")));
			a.put("merOrderId", "");
			for (String k : QUICK_PAY_KEYS) {
				if (nz(q.get(k)).isEmpty()) {
					return fail(a, "1001", "缺少参数" + k);
				}
			}
			Merchant m = byPhone.get(q.get("phone"));
			if (m == null) {
				return fail(a, "1003", "商户不存在");
			}
			long amount = yuanToFen(q.get("tranAmt"));
			if (amount <= 0) {
				return fail(a, "1002", "交易金额有误");
			}
			QuickPay p = new QuickPay();
			p.merOrderId = nextNo(System.currentTimeMillis());
			p.merchant = m;
			p.amount = amount;
			p.verifyCode = String.format("%06d", random.nextInt(1000000));
			quickPays.put(p.merOrderId, p);
			a.put("merOrderId", p.merOrderId);
			return a;
		}

		Map<String, Object> confirmPay(String merOrderId, String verifyCode) {
			QuickPay p = quickPays.get(merOrderId);
			Map<String, Object> a = new LinkedHashMap<String, Object>();
			a.put("merOrderId", nz(merOrderId));
			if (p == null) {
				return fail(a, "2001", "订单不存在");
			}
			if (p.paid) {
				return fail(a, "2003", "订单已支付");
			}
			if (!p.verifyCode.equals(verifyCode)) {
				return fail(a, "2002", "验证码错误");
			}
			p.paid = true;
			p.merchant.trades.add(new Trade(p.merOrderId, p.amount, "quickpay", System.currentTimeMillis(), "00",
					p.merchant));
			return fail(a, "0000", "支付成功");
		}

		/** The page behind a QR link: the merchant, and for an order its amount and state. */
		String qrPage(Map<String, String> q) {
			Trade t = orders.get(q.get("orderNo"));
			Merchant m = t != null ? t.merchant : byNum.get(q.get("customerNum"));
			if (m == null) {
				return "<html><body><p>二维码无效</p></body></html>";
			}
			String order = t == null ? ""
					: "<p>订单 " + t.orderNo + "</p><p>金额 ¥" + yuan(t.amount) + "</p><p>状态 " + t.status + "</p>";
			return "<html><body><h3>" + m.name + "</h3>" + order + "</body></html>";
		}
	}

	private static final class Merchant {
		String customerNum, phone, name, password, refereeName;
		BigDecimal feeRate;
		long withdrawn;
		final List<Level> levels = new ArrayList<Level>();
		final List<Trade> trades = new ArrayList<Trade>();

		Level level(String rank) {
			for (Level l : levels) {
				if (String.valueOf(l.rank).equals(rank)) {
					return l;
				}
			}
			return null;
		}

		long levelAmount() {
			long sum = 0;
			for (Level l : levels) {
				sum += l.amount();
			}
			return sum;
		}

		long profit() {
			long sum = 0;
			for (Level l : levels) {
				sum += l.profit();
			}
			return sum;
		}

		long withdrawable() {
			return profit() - withdrawn;
		}
	}

	/** One distribution level: its profit rate (percent of its sales) and its merchants' rows. */
	private static final class Level {
		int rank;
		BigDecimal rate;
		final List<Row> rows = new ArrayList<Row>();

		long amount() {
			long sum = 0;
			for (Row r : rows) {
				sum += r.amount;
			}
			return sum;
		}

		long profit() {
			return share(amount(), rate);
		}
	}

	private static final class Row {
		String merchantName, linkPhone;
		long amount, time;
	}

	/** A trade of the merchant; a QR order is one whose status starts at "08". */
	private static final class Trade {
		final String orderNo, tradeType;
		final long amount, time;
		final Merchant merchant;
		String status;
		long fee;

		Trade(String orderNo, long amount, String tradeType, long time, String status, Merchant merchant) {
			this.orderNo = orderNo;
			this.amount = amount;
			this.tradeType = tradeType;
			this.time = time;
			this.status = status;
			this.merchant = merchant;
		}
	}

	private static final class QuickPay {
		String merOrderId, verifyCode;
		Merchant merchant;
		long amount;
		boolean paid;
	}

	private static State load() {
		Properties p = new Properties();
		InputStream in = BackendServer.class.getResourceAsStream(DATA);
		if (in == null) {
			throw new IllegalStateException(DATA + " is not on the class path");
		}
		try {
			try {
				p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		long now = System.currentTimeMillis();
		State s = new State();
		for (String colour : split(p.getProperty("banners"), ",")) {
			s.banners.add(colour);
		}
		for (String id : split(p.getProperty("merchants"), ",")) {
			String pre = "merchant." + id + ".";
			Merchant m = new Merchant();
			m.customerNum = p.getProperty(pre + "customerNum");
			m.phone = p.getProperty(pre + "phone");
			m.name = p.getProperty(pre + "name", "");
			m.password = p.getProperty(pre + "password", "");
			m.refereeName = p.getProperty(pre + "refereeName", "");
			m.feeRate = new BigDecimal(p.getProperty(pre + "feeRate", "0"));
			m.withdrawn = Long.parseLong(p.getProperty(pre + "withdrawn", "0"));
			for (int rank = 1; rank <= 3; rank++) {
				Level l = new Level();
				l.rank = rank;
				l.rate = new BigDecimal(p.getProperty(pre + "level." + rank + ".rate", "0"));
				for (String item : split(p.getProperty(pre + "level." + rank + ".rows"), ";")) {
					String[] v = item.split("\\|");
					Row r = new Row();
					r.merchantName = v[0];
					r.amount = Long.parseLong(v[1]);
					r.linkPhone = v[2];
					r.time = time(v[3], now);
					l.rows.add(r);
				}
				m.levels.add(l);
			}
			for (String item : split(p.getProperty(pre + "trades"), ";")) {
				String[] v = item.split("\\|");
				m.trades.add(new Trade(v[0], Long.parseLong(v[1]), v[2], time(v[3], now), v[4], m));
			}
			s.byNum.put(m.customerNum, m);
			s.byPhone.put(m.phone, m);
		}
		for (String name : p.stringPropertyNames()) {
			if (name.startsWith("card.")) {
				s.balances.put(name.substring(5), Long.parseLong(p.getProperty(name).trim()));
			}
		}
		return s;
	}

	// ---------------------------------------------------------------- helpers

	/** Uppercase hex MD5 (UTF-8) of the values in ascending key order: the protocol's field 64. */
	static String mac(Collection<String> values) {
		StringBuilder sb = new StringBuilder();
		for (String v : values) {
			sb.append(v);
		}
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(utf8(sb.toString()));
			StringBuilder hex = new StringBuilder();
			for (byte b : d) {
				hex.append(String.format("%02X", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Map<String, Object> answer(String code, Object... fields) {
		Map<String, Object> a = obj(fields);
		Map<String, Object> r = new LinkedHashMap<String, Object>();
		r.put("39", code);
		r.putAll(a);
		return r;
	}

	private static Map<String, Object> fail(Map<String, Object> a, String retCode, String retMsg) {
		a.put("retCode", retCode);
		a.put("retMsg", retMsg);
		return a;
	}

	private static Map<String, Object> obj(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2) {
			m.put(String.valueOf(kv[i]), kv[i + 1]);
		}
		return m;
	}

	/** rate percent of amount, in whole fen rounded half up. */
	private static long share(long amount, BigDecimal rate) {
		return BigDecimal.valueOf(amount).multiply(rate).movePointLeft(2).setScale(0, RoundingMode.HALF_UP)
				.longValue();
	}

	/** A fen amount as digits, or -1. */
	private static long fen(String s) {
		return s != null && s.matches("\\d{1,12}") ? Long.parseLong(s) : -1;
	}

	/** A yuan amount with at most two decimals, in fen, or -1. */
	private static long yuanToFen(String s) {
		try {
			return new BigDecimal(s.trim()).movePointRight(2).setScale(0, RoundingMode.UNNECESSARY).longValueExact();
		} catch (RuntimeException e) {
			return -1;
		}
	}

	private static String yuan(long fen) {
		return BigDecimal.valueOf(fen, 2).toPlainString();
	}

	private static long time(String s, long now) {
		if ("now".equals(s)) {
			return now;
		}
		try {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(s).getTime();
		} catch (ParseException e) {
			throw new IllegalArgumentException("bad time in " + DATA + ": " + s, e);
		}
	}

	private static List<String> split(String s, String sep) {
		List<String> out = new ArrayList<String>();
		if (s != null) {
			for (String part : s.split(sep)) {
				if (!part.trim().isEmpty()) {
					out.add(part.trim());
				}
			}
		}
		return out;
	}

	private static String nz(String s) {
		return s == null ? "" : s;
	}

	private static String enc(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static byte[] utf8(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	/** A solid w x h RGB PNG: the banner pictures. */
	private static byte[] png(int rgb, int w, int h) throws IOException {
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		DeflaterOutputStream z = new DeflaterOutputStream(raw);
		byte[] line = new byte[1 + 3 * w];
		for (int x = 0; x < w; x++) {
			line[1 + 3 * x] = (byte) (rgb >> 16);
			line[2 + 3 * x] = (byte) (rgb >> 8);
			line[3 + 3 * x] = (byte) rgb;
		}
		for (int y = 0; y < h; y++) {
			z.write(line);
		}
		z.close();
		ByteArrayOutputStream header = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(header);
		d.writeInt(w);
		d.writeInt(h);
		d.write(new byte[] { 8, 2, 0, 0, 0 });
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] { (byte) 137, 80, 78, 71, 13, 10, 26, 10 });
		chunk(out, "IHDR", header.toByteArray());
		chunk(out, "IDAT", raw.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		DataOutputStream d = new DataOutputStream(out);
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		d.writeInt(data.length);
		d.write(t);
		d.write(data);
		d.writeInt((int) crc.getValue());
	}
}
