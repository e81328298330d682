/*
 * Local stand-in for the online bookstore the app talks to: the JSON API
 * (android1-0.api.bookshop.example), the pay pages (wap.bookshop.example), the book files
 * (dl.reader-cdn.example) and the image URLs it hands out (img.bookshop.example). One small
 * com.sun.net.httpserver server; the JVM's HTTP proxy setting points the app's own URLs at it and
 * it routes by host and path. State lives in memory, seeded from stubs/data (catalog.json, site.json).
 * Billing stays unpaid: no user starts with a balance, the phone-card, SMS and UnionPay pages answer
 * failure and recharge orders never complete; only a test's own call to credit() adds money.
 */
package com.milelio.ebook.host;

import com.milelio.ebook.util.DES;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BookstoreServer {

	public static final String API_HOST = "android1-0.api.bookshop.example";
	public static final String PAY_HOST = "wap.bookshop.example";
	public static final String DL_HOST = "dl.reader-cdn.example";
	public static final String IMG_HOST = "img.bookshop.example";

	/** 结果码 */
	public static final String OK = "1000", NO_BOOK = "1400", BAD_REQUEST = "1001", NO_USER = "2620",
			WRONG_PWD = "2621", UNACTIVATED = "2644", USER_EXISTS = "2641", PWD_FAIL = "2660", CHANGE_FAIL = "2680",
			ACCOUNT_ERROR = "2682", HAS_BOUGHT = "2780", NO_MONEY = "2782", HAS_FAV = "2861",
			COMMENT_FAIL = "2023", ORDER_FAIL = "2800";

	// ---------------------------------------------------------------- 数据模型
	public static class User {
		public int id;
		/** 生日各项为数字，月份 1-12；未填为 "0" */
		public String name, pwd, nickname = "", sex = "1", birthyear = "0", birthmonth = "0", birthday = "0",
				mobile = "", udid = "", from = "0";
		public JSONObject exts;
		public int balance, redbag;
		public long favTime;
		public boolean mailSent, activated = true;
	}

	public static class Book {
		public String id, name, author, category, ecoin, star, press, pressDate, company, intro, lists;
		public List<String[]> chapters = new ArrayList<String[]>();
		public int hits, downloads;
		byte[] full, part;
	}

	static class Category {
		String id, name, parent;
	}

	static class Purchase {
		String bookId, buyDate, ecoin, display = "1", syncDate;
	}

	static class Fav {
		String bookId, memo, status;
		long date;
	}

	static class Comment {
		String bookId, userId, nickname, userName, title, content, star, sendtime;
	}

	static class Consume {
		String date, amount, type, optType, memo, balance;
	}

	static class Upload {
		String tid, userId, hash, filename;
		int size;
		Map<Integer, byte[]> parts = new HashMap<Integer, byte[]>();
		byte[] file;
	}

	static class Order {
		String id, userId, mode;
		int amount;
		String result = "0";
	}

	private final HttpServer http;
	private final Object lock = new Object();
	private JSONObject site;
	private final List<Category> categories = new ArrayList<Category>();
	private final Map<String, Book> books = new LinkedHashMap<String, Book>();
	private final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
	private final Map<Integer, List<Purchase>> purchases = new HashMap<Integer, List<Purchase>>();
	private final Map<Integer, List<Fav>> favs = new HashMap<Integer, List<Fav>>();
	private final Map<Integer, List<Consume>> ledger = new HashMap<Integer, List<Consume>>();
	private final List<Comment> comments = new ArrayList<Comment>();
	private final Map<String, JSONObject> progress = new HashMap<String, JSONObject>();
	private final Map<String, Upload> uploads = new LinkedHashMap<String, Upload>();
	private final Map<String, Order> orders = new HashMap<String, Order>();
	private final Map<String, String> devices = new HashMap<String, String>();
	/** 只写记录：上报、反馈、支付页访问等，每项为 "cmd/opt 参数" */
	public final List<String> log = Collections.synchronizedList(new ArrayList<String>());
	private int nextUserId = 1001, nextSeq = 1;

	// ---------------------------------------------------------------- 启动
	/** 在空闲端口启动，并把 JVM 的 HTTP 代理指向它 */
	public static BookstoreServer start() {
		try {
			BookstoreServer s = new BookstoreServer(findDataDir());
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", String.valueOf(s.port()));
			return s;
		} catch (Exception e) {
			throw new RuntimeException("bookstore server failed to start", e);
		}
	}

	public BookstoreServer(File dataDir) throws Exception {
		load(dataDir);
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 50);
		http.createContext("/", this::handle);
		http.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "bookstore-server");
			t.setDaemon(true);
			return t;
		}));
		http.start();
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	static File findDataDir() {
		String prop = System.getProperty("bookstore.data");
		if (prop != null) {
			return new File(prop);
		}
		for (File d = new File(System.getProperty("user.dir")).getAbsoluteFile(); d != null; d = d.getParentFile()) {
			File f = new File(d, "stubs/data/catalog.json");
			if (f.exists()) {
				return f.getParentFile();
			}
		}
		return new File("stubs/data");
	}

	// ---------------------------------------------------------------- 测试用的公开方法
	/** 给用户加款（只供测试调用） */
	public void credit(String userId, int ecoin) {
		synchronized (lock) {
			User u = users.get(toInt(userId));
			if (u == null) {
				throw new IllegalArgumentException("no user " + userId);
			}
			u.balance += ecoin;
			consume(u, ecoin, "1", "充值");
		}
	}

	/** 发布一个新版本（只供测试调用） */
	public void publishVersion(String version, String force) {
		synchronized (lock) {
			try {
				site.getJSONObject("version").put("version", version).put("force", force);
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** 新建一个尚未激活的帐号：登录答 2644（只供测试调用） */
	public void addUnactivatedUser(String userName, String pwd) {
		synchronized (lock) {
			newUser(userName, pwd).activated = false;
		}
	}

	public int balance(String userId) {
		synchronized (lock) {
			User u = users.get(toInt(userId));
			return u == null ? 0 : u.balance;
		}
	}

	/** 按登录名查用户 id（未找到为 null） */
	public String userId(String userName) {
		synchronized (lock) {
			User u = findUser(userName);
			return u == null ? null : String.valueOf(u.id);
		}
	}

	public boolean owns(String userId, String bookId) {
		synchronized (lock) {
			return purchase(toInt(userId), bookId) != null;
		}
	}

	/** 该用户该书的阅读进度（chapter_id/start_p/start_pos），无则 null */
	public JSONObject progress(String userId, String bookId) {
		synchronized (lock) {
			return progress.get(toInt(userId) + "/" + toInt(bookId));
		}
	}

	/** 该用户云书架上已传完的文件名 */
	public List<String> cloudFiles(String userId) {
		synchronized (lock) {
			List<String> out = new ArrayList<String>();
			for (Upload up : uploads.values()) {
				if (up.userId.equals(String.valueOf(toInt(userId))) && up.file != null) {
					out.add(up.filename);
				}
			}
			return out;
		}
	}

	/** 该用户当前收藏着的书 id */
	public List<String> favIds(String userId) {
		synchronized (lock) {
			List<String> out = new ArrayList<String>();
			for (Fav f : favs.getOrDefault(toInt(userId), new ArrayList<Fav>())) {
				if ("1".equals(f.status)) {
					out.add(f.bookId);
				}
			}
			return out;
		}
	}

	public List<String> bookIds() {
		synchronized (lock) {
			return new ArrayList<String>(books.keySet());
		}
	}

	public Book book(String id) {
		synchronized (lock) {
			return books.get(id);
		}
	}

	// ---------------------------------------------------------------- 载入数据
	private void load(File dir) throws Exception {
		JSONObject cat = new JSONObject(read(new File(dir, "catalog.json")));
		site = new JSONObject(read(new File(dir, "site.json")));
		JSONArray cats = cat.getJSONArray("categories");
		for (int i = 0; i < cats.length(); i++) {
			addCategory(cats.getJSONObject(i), "0");
		}
		JSONArray bs = cat.getJSONArray("books");
		for (int i = 0; i < bs.length(); i++) {
			JSONObject o = bs.getJSONObject(i);
			Book b = new Book();
			b.id = o.getString("id");
			b.name = o.getString("name");
			b.author = o.getString("author");
			b.category = o.getString("category");
			b.ecoin = o.getString("ecoin");
			b.star = o.getString("star");
			b.press = o.optString("press");
			b.pressDate = o.optString("press_date");
			b.company = o.optString("company_name");
			b.intro = o.optString("intro");
			b.lists = "," + o.optString("lists") + ",";
			JSONArray chs = o.getJSONArray("chapters");
			for (int j = 0; j < chs.length(); j++) {
				JSONArray ch = chs.getJSONArray(j);
				String[] c = new String[ch.length()];
				for (int k = 0; k < c.length; k++) {
					c[k] = ch.getString(k);
				}
				b.chapters.add(c);
			}
			books.put(b.id, b);
		}
		JSONArray us = site.optJSONArray("users");
		for (int i = 0; us != null && i < us.length(); i++) {
			JSONObject o = us.getJSONObject(i);
			User u = newUser(o.getString("user_name"), o.getString("pwd"));
			u.nickname = o.optString("nickname");
			u.sex = o.optString("sex", "1");
			u.birthyear = o.optString("birthyear", "0");
			u.birthmonth = o.optString("birthmonth", "0");
			u.birthday = o.optString("birthday", "0");
			u.mobile = o.optString("mobile");
		}
		JSONArray cs = site.optJSONArray("comments");
		for (int i = 0; cs != null && i < cs.length(); i++) {
			JSONObject o = cs.getJSONObject(i);
			User u = findUser(o.getString("user_name"));
			Comment c = new Comment();
			c.bookId = o.getString("book_id");
			c.userId = u == null ? "0" : String.valueOf(u.id);
			c.nickname = u == null ? "" : u.nickname;
			c.userName = o.getString("user_name");
			c.title = o.optString("title");
			c.content = o.optString("content");
			c.star = o.optString("star", "3.0");
			c.sendtime = o.optString("sendtime", now());
			comments.add(c);
		}
	}

	private void addCategory(JSONObject o, String parent) throws Exception {
		Category c = new Category();
		c.id = o.getString("id");
		c.name = o.getString("name");
		c.parent = parent;
		categories.add(c);
		JSONArray sub = o.optJSONArray("sublist");
		for (int i = 0; sub != null && i < sub.length(); i++) {
			addCategory(sub.getJSONObject(i), c.id);
		}
	}

	private static String read(File f) throws IOException {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	// ---------------------------------------------------------------- HTTP
	private void handle(HttpExchange ex) throws IOException {
		try {
			URI uri = ex.getRequestURI();
			String host = uri.getHost();
			if (host == null) {
				host = ex.getRequestHeaders().getFirst("Host");
			}
			host = host == null ? "" : host.replaceAll(":\\d+$", "").toLowerCase();
			String path = uri.getRawPath() == null ? "/" : uri.getRawPath();
			byte[] body = readAll(ex.getRequestBody());
			if (host.equals(API_HOST)) {
				send(ex, 200, "application/json; charset=utf-8", api(body).getBytes(StandardCharsets.UTF_8));
			} else if (host.equals(PAY_HOST)) {
				payPage(ex, path, uri.getRawQuery());
			} else if (host.equals(DL_HOST)) {
				download(ex, path);
			} else if (host.equals(IMG_HOST) || path.matches(".*\\.(png|jpg|jpeg|gif).*")) {
				// Any request on the image host, or any path containing a picture extension on
				// another host, gets the same kind of generated solid-colour PNG keyed by the
				// path. It is labelled image/png even for .jpg or .gif. A real image host returns
				// the stored picture in its own format.
				send(ex, 200, "image/png", BookFiles.png(path));
			} else {
				send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			}
		} catch (Throwable t) {
			t.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(t).getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	private static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
		if (data.length > 0) {
			OutputStream os = ex.getResponseBody();
			os.write(data);
			os.close();
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0) {
			bos.write(buf, 0, n);
		}
		return bos.toByteArray();
	}

	/** 支付页：一律失败，只记录请求 */
	private void payPage(HttpExchange ex, String path, String query) throws IOException {
		log.add("pay " + path + "?" + query);
		String reply;
		if (path.endsWith("/result.php")) {
			Matcher id = Pattern.compile("merchantOrderId=([^&]*)").matcher(query == null ? "" : query);
			reply = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><upomp application=\"SubmitOrder.Rsp\">"
					+ "<merchantOrderId>" + (id.find() ? id.group(1) : "") + "</merchantOrderId>"
					+ "<merchantOrderTime>" + new java.text.SimpleDateFormat("yyyyMMddHHmmss").format(new java.util.Date())
					+ "</merchantOrderTime><respCode>9999</respCode><respDesc>payment not available</respDesc></upomp>";
		} else if (path.endsWith(".html")) {
			reply = "<html><body><p>本地书城</p></body></html>";
		} else {
			reply = "fail";
		}
		send(ex, 200, "text/plain; charset=utf-8", reply.getBytes(StandardCharsets.UTF_8));
	}

	private static final Pattern BOOK_PATH = Pattern.compile("(\\d+)_android_(full|part)");

	/** 书籍文件与云书架文件；支持 Range 续传 */
	private void download(HttpExchange ex, String path) throws Exception {
		byte[] data = null;
		String p = URLDecoder.decode(path, "UTF-8");
		synchronized (lock) {
			if (p.startsWith("/cloud/")) {
				String[] parts = p.split("/");
				Upload up = parts.length > 2 ? uploads.get(parts[2]) : null;
				data = up == null ? null : up.file;
			} else {
				for (Book b : books.values()) {
					if (p.equals("/" + bookPath(b.id, true))) {
						data = epub(b, false);
					} else if (p.equals("/" + bookPath(b.id, false))) {
						data = epub(b, true);
					}
				}
				Matcher m = BOOK_PATH.matcher(p);
				if (data == null && m.find() && books.containsKey(m.group(1))) {
					data = epub(books.get(m.group(1)), m.group(2).equals("part"));
				}
			}
		}
		if (data == null) {
			send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		String range = ex.getRequestHeaders().getFirst("Range");
		Matcher m = range == null ? null : Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range.trim());
		// Only the single forms bytes=start-end and bytes=start- are served as 206. A suffix range
		// such as bytes=-100, or a list of ranges, does not match and gets the whole file with
		// 200. HTTP allows that, but servers that honour those forms would send just the requested
		// bytes.
		if (m != null && m.matches()) {
			int start = Integer.parseInt(m.group(1));
			int end = m.group(2).isEmpty() ? data.length - 1 : Math.min(Integer.parseInt(m.group(2)), data.length - 1);
			if (start >= data.length || start > end) {
				ex.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
				send(ex, 416, "text/plain", new byte[0]);
				return;
			}
			byte[] part = new byte[end - start + 1];
			System.arraycopy(data, start, part, 0, part.length);
			ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + data.length);
			send(ex, 206, "application/octet-stream", part);
		} else {
			send(ex, 200, "application/octet-stream", data);
		}
	}

	/** 与客户端 Util.getPath 相同的下载路径（找不到该类时只用正则匹配） */
	private static String bookPath(String id, boolean full) {
		String name = id + (full ? "_android_full" : "_android_part");
		try {
			Class<?> util = Class.forName("com.milelio.ebook.util.Util");
			java.lang.reflect.Method m = util.getMethod("getPath", String.class, int.class);
			return m.invoke(null, id, 0) + "" + m.invoke(null, name, 1) + ".epub";
		} catch (Throwable t) {
			return name + ".epub";
		}
	}

	private byte[] epub(Book b, boolean trial) throws Exception {
		if (trial) {
			if (b.part == null) {
				b.part = BookFiles.buildEpub(b.id, b.name, b.author, b.chapters, true);
			}
			return b.part;
		}
		if (b.full == null) {
			b.full = BookFiles.buildEpub(b.id, b.name, b.author, b.chapters, false);
		}
		return b.full;
	}

	// ---------------------------------------------------------------- 信封
	/** 解析 API=android&VER=..&APIDATA=<urlencoded json>[&<raw bytes>]，返回回复 JSON 文本 */
	String api(byte[] body) {
		String text = new String(body, StandardCharsets.ISO_8859_1);
		int i = text.indexOf("APIDATA=");
		if (i < 0) {
			return reply(BAD_REQUEST, new JSONObject());
		}
		int start = i + "APIDATA=".length();
		int amp = text.indexOf('&', start);
		String enc = amp < 0 ? text.substring(start) : text.substring(start, amp);
		byte[] raw = new byte[0];
		if (amp >= 0) {
			raw = new byte[body.length - amp - 1];
			System.arraycopy(body, amp + 1, raw, 0, raw.length);
		}
		JSONObject req;
		JSONObject params;
		try {
			req = new JSONObject(URLDecoder.decode(enc, "UTF-8"));
			String data = req.optString("data", "");
			params = data.isEmpty() ? new JSONObject() : new JSONObject(DES.decryptDES(data, ShadowMyEncode.KEY_SYNC));
		} catch (Exception e) {
			return reply(BAD_REQUEST, new JSONObject());
		}
		String cmd = req.optString("cmd") + "/" + req.optString("opt");
		try {
			synchronized (lock) {
				return dispatch(cmd.toLowerCase(), params, raw);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return reply(BAD_REQUEST, new JSONObject());
		}
	}

	private static String reply(String result, Object data) {
		return reply(result, data, null);
	}

	private static String reply(String result, Object data, Long ts) {
		try {
			JSONObject o = new JSONObject();
			o.put("result", result);
			o.put("data", DES.encryptDES(data.toString(), ShadowMyEncode.KEY_SYNC));
			if (ts != null) {
				o.put("ts", ts.longValue());
			}
			return o.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static String ok(Object data) {
		return reply(OK, data);
	}

	private static String fail(String code) {
		return reply(code, new JSONObject());
	}

	private String dispatch(String cmd, JSONObject p, byte[] raw) throws Exception {
		switch (cmd) {
		// System
		case "system/initialize":
			return ok(site.getJSONObject("config"));
		case "system/getversion":
			return ok(site.getJSONObject("version"));
		case "system/getnotice":
			return notices(p);
		case "system/gettip": {
			String tip = site.getJSONObject("tips").optString(p.optString("name"), null);
			return tip == null ? fail(BAD_REQUEST) : ok(new JSONObject().put("tip", tip));
		}
		case "system/getalipaynotifyurl":
			return ok(new JSONObject().put("url", site.getString("notifyUrl")));
		case "system/logdevicedlrecord":
			log.add(cmd + " " + p);
			return ok(new JSONObject());
		// 榜单
		case "list/getrecom":
			return bookList(filter("recom", null, null), p);
		case "list/getcharge":
			return bookList(filter("charge", null, null), p);
		case "list/getfree":
			return bookList(filter("free", null, null), p);
		case "list/getlatest":
			return bookList(filter("latest", null, null), p);
		// 分类
		case "category/getcategorylist":
			return ok(categoryTree("0"));
		case "category/getcatebooklist":
			return bookList(filter("1".equals(p.optString("free")) ? "free" : null, p.optString("category_id"), null), p);
		// 搜索
		case "search/getrecomlist":
			return ok(site.getJSONArray("tags"));
		case "search/getsearchlist":
			return bookList(filter(null, null, p.optString("keyword").trim()), p);
		// 书籍
		case "book/fetchbookinfo":
			return bookInfo(p);
		case "book/dohit":
		case "book/dodownload": {
			Book b = books.get(p.optString("book_id"));
			if (b == null) {
				return fail(NO_BOOK);
			}
			if (cmd.endsWith("dohit")) {
				b.hits++;
			} else {
				b.downloads++;
			}
			return ok(new JSONObject());
		}
		case "book/fetchrecomlist":
			return relative(p);
		case "book/dosyncbookprogress": {
			JSONObject pr = progress.get(toInt(p.optString("user_id")) + "/" + toInt(p.optString("book_id")));
			return ok(pr == null ? new JSONObject() : pr);
		}
		case "book/domark": {
			User u = user(p);
			JSONObject pr = p.optJSONObject("progress");
			if (u == null || pr == null || !books.containsKey(String.valueOf(toInt(p.optString("book_id"))))) {
				return fail(BAD_REQUEST);
			}
			progress.put(u.id + "/" + toInt(p.optString("book_id")), new JSONObject()
					.put("chapter_id", pr.optInt("chapter_id")).put("start_p", pr.optInt("start_p"))
					.put("start_pos", pr.optInt("start_pos")));
			return ok(new JSONObject());
		}
		case "book/dosharebook":
			return share(p, raw);
		// 评论
		case "comment/getcommentlist":
			return commentList(p);
		case "comment/addcomment":
			return addComment(p);
		// 用户
		case "user/dologin":
			return login(p);
		case "user/doregister":
			return register(p);
		case "user/sendmail": {
			User u = findUser(p.optString("email"));
			if (u == null) {
				return fail(NO_USER);
			}
			u.mailSent = true;
			return ok(new JSONObject());
		}
		case "user/getaccountinfo": {
			User u = user(p);
			return u == null ? fail(NO_USER) : ok(userJson(u));
		}
		case "user/modifyaccount":
			return modifyAccount(p);
		case "user/modifypwd": {
			User u = user(p);
			String np = p.optString("new_pwd");
			if (u == null || !u.pwd.equals(p.optString("old_pwd")) || np.length() < 6 || np.length() > 16) {
				return fail(PWD_FAIL);
			}
			u.pwd = np;
			return ok(new JSONObject());
		}
		case "user/getbalance": {
			User u = user(p);
			return u == null ? fail(NO_USER)
					: ok(new JSONObject().put("balance", String.valueOf(u.balance)).put("redbag", String.valueOf(u.redbag)));
		}
		case "user/getconsumelist":
			return consumeList(p);
		case "user/getbuylist":
			return buyList(p, null);
		case "user/getusershelf":
			return buyList(p, p.optString("sync_date", "0"));
		case "user/hideshelfbook":
			return hideBooks(p);
		case "user/hasbuyrecord": {
			User u = user(p);
			return ok(new JSONObject().put("own", u != null && purchase(u.id, p.optString("book_id")) != null ? "1" : "0"));
		}
		case "user/buybook":
			return buy(p);
		case "user/favoritebook":
			return favorite(p);
		case "user/unfavoritebook":
			return unfavorite(p);
		case "user/getfavoritelist":
			return favList(p);
		case "user/getlastfavoritetime": {
			User u = user(p);
			return u == null ? fail(NO_USER) : ok(new JSONObject().put("collect_date", String.valueOf(u.favTime)));
		}
		case "user/regnotification":
		case "user/setnotification": {
			String token = p.optString("devicetoken");
			if (token.isEmpty()) {
				return fail(BAD_REQUEST);
			}
			devices.put(token, cmd.endsWith("regnotification") ? "1;" + p.optString("timezone")
					: p.optString("status") + ";" + String.valueOf(devices.get(token)));
			log.add(cmd + " " + p);
			return ok(new JSONObject());
		}
		case "user/feedback":
			if (p.optString("content").trim().isEmpty()) {
				return fail(BAD_REQUEST);
			}
			log.add(cmd + " " + p);
			return ok(new JSONObject());
		case "user/createorder":
			return createOrder(p);
		case "user/updateorder":
			return updateOrder(p);
		// 广告
		case "ads/getads":
			return ads(p);
		default:
			if (cmd.startsWith("report/")) {
				log.add(cmd + " " + p);
				return ok(new JSONObject());
			}
			return fail(BAD_REQUEST);
		}
	}

	// ---------------------------------------------------------------- 工具
	private static String now() {
		return String.valueOf(System.currentTimeMillis() / 1000);
	}

	private static int toInt(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	private User user(JSONObject p) {
		return users.get(toInt(p.optString("user_id")));
	}

	private User findUser(String name) {
		for (User u : users.values()) {
			if (u.name.equalsIgnoreCase(name.trim())) {
				return u;
			}
		}
		return null;
	}

	private User newUser(String name, String pwd) {
		User u = new User();
		u.id = nextUserId++;
		u.name = name;
		u.pwd = pwd;
		users.put(u.id, u);
		return u;
	}

	private static JSONObject page(List<JSONObject> all, JSONObject p, int defPer) throws Exception {
		int page = Math.max(1, p.optInt("page", 1));
		int per = p.optInt("perpage", defPer);
		per = per <= 0 ? defPer : per;
		JSONArray list = new JSONArray();
		for (int i = (page - 1) * per; i < all.size() && i < page * per; i++) {
			list.put(all.get(i));
		}
		return new JSONObject().put("count", all.size()).put("pages", (all.size() + per - 1) / per).put("list", list);
	}

	private String cover(String bookId) {
		return "http://" + IMG_HOST + "/cover/" + bookId + ".png";
	}

	private String star(Book b) {
		float sum = 0;
		int n = 0;
		for (Comment c : comments) {
			if (c.bookId.equals(b.id)) {
				try {
					sum += Float.parseFloat(c.star);
					n++;
				} catch (NumberFormatException e) {
				}
			}
		}
		return n == 0 ? b.star : String.format(java.util.Locale.US, "%.1f", sum / n);
	}

	private int commentCount(String bookId) {
		int n = 0;
		for (Comment c : comments) {
			if (c.bookId.equals(bookId)) {
				n++;
			}
		}
		return n;
	}

	private JSONObject item(Book b) throws Exception {
		return new JSONObject().put("book_id", b.id).put("name", b.name).put("author", b.author)
				.put("cover", cover(b.id)).put("ecoin", b.ecoin).put("price", b.ecoin).put("online_status", "1")
				.put("comment_count", String.valueOf(commentCount(b.id))).put("star", star(b));
	}

	private boolean inCategory(Book b, String cid) {
		for (String c = b.category; c != null && !c.equals("0"); ) {
			if (c.equals(cid)) {
				return true;
			}
			String parent = null;
			for (Category cat : categories) {
				if (cat.id.equals(c)) {
					parent = cat.parent;
				}
			}
			c = parent;
		}
		return false;
	}

	private String categoryName(String cid) {
		for (Category c : categories) {
			if (c.id.equals(cid)) {
				return c.name;
			}
		}
		return "";
	}

	/** 按榜单 / 分类 / 关键字筛选书籍 */
	private List<Book> filter(String list, String cid, String keyword) {
		List<Book> out = new ArrayList<Book>();
		for (Book b : books.values()) {
			boolean free = "0".equals(b.ecoin);
			if ("free".equals(list) && !free || "charge".equals(list) && free
					|| ("recom".equals(list) || "latest".equals(list)) && !b.lists.contains("," + list + ",")) {
				continue;
			}
			if (cid != null && !inCategory(b, cid)) {
				continue;
			}
			if (keyword != null && !keyword.isEmpty() && !(b.name.contains(keyword) || b.author.contains(keyword)
					|| categoryName(b.category).contains(keyword))) {
				continue;
			}
			if (keyword != null && keyword.isEmpty()) {
				continue;
			}
			out.add(b);
		}
		if ("latest".equals(list)) {
			out.sort((a, b) -> Long.compare(Long.parseLong(b.pressDate), Long.parseLong(a.pressDate)));
		} else if ("charge".equals(list) || "free".equals(list)) {
			out.sort((a, b) -> (b.hits + b.downloads) - (a.hits + a.downloads));
		}
		return out;
	}

	private String bookList(List<Book> list, JSONObject p) throws Exception {
		List<JSONObject> items = new ArrayList<JSONObject>();
		for (Book b : list) {
			items.add(item(b));
		}
		JSONObject o = page(items, p, 10);
		o.remove("pages");
		return ok(o);
	}

	private JSONArray categoryTree(String parent) throws Exception {
		JSONArray arr = new JSONArray();
		for (Category c : categories) {
			if (c.parent.equals(parent)) {
				JSONArray sub = categoryTree(c.id);
				arr.put(new JSONObject().put("id", c.id).put("name", c.name)
						.put("icon", "http://" + IMG_HOST + "/icon/" + c.id + ".png")
						.put("flag", sub.length() == 0 ? "0" : "1").put("sublist", sub));
			}
		}
		return arr;
	}

	private String notices(JSONObject p) throws Exception {
		long since = toLong(p.optString("sync_date", "0"));
		List<JSONObject> rows = new ArrayList<JSONObject>();
		JSONArray all = site.getJSONArray("notices");
		for (int i = 0; i < all.length(); i++) {
			JSONObject n = all.getJSONObject(i);
			if (toLong(n.optString("sync_date")) > since) {
				rows.add(n);
			}
		}
		rows.sort((a, b) -> Long.compare(toLong(a.optString("sync_date")), toLong(b.optString("sync_date"))));
		return ok(new JSONArray(rows));
	}

	private static long toLong(String s) {
		try {
			return Long.parseLong(s.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	private String bookInfo(JSONObject p) throws Exception {
		Book b = books.get(p.optString("book_id").trim());
		if (b == null) {
			return fail(NO_BOOK);
		}
		int words = 0;
		for (String[] ch : b.chapters) {
			for (String s : ch) {
				words += s.length();
			}
		}
		return ok(new JSONObject().put("id", b.id).put("name", b.name).put("author", b.author)
				.put("press_date", b.pressDate).put("press", b.press).put("company_name", b.company)
				.put("category", categoryName(b.category)).put("cover", cover(b.id)).put("intro", b.intro)
				.put("ecoin", b.ecoin).put("online", "1").put("star", star(b))
				.put("comment_count", String.valueOf(commentCount(b.id))).put("words_count", words)
				.put("size", epub(b, false).length));
	}

	private String relative(JSONObject p) throws Exception {
		Book b = books.get(p.optString("book_id").trim());
		if (b == null) {
			return fail(NO_BOOK);
		}
		JSONArray recom = new JSONArray(), other = new JSONArray();
		for (Book o : books.values()) {
			if (o == b) {
				continue;
			}
			JSONObject it = new JSONObject().put("book_id", o.id).put("name", o.name).put("cover", cover(o.id));
			if (o.author.equals(b.author)) {
				other.put(it);
			} else if (o.category.equals(b.category) || recom.length() < 3) {
				recom.put(it);
			}
		}
		return ok(new JSONObject().put("recom", recom).put("other", other));
	}

	// ---------------------------------------------------------------- 评论
	private String commentList(JSONObject p) throws Exception {
		String bid = p.optString("book_id").trim();
		if (!books.containsKey(bid)) {
			return fail(NO_BOOK);
		}
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (int i = comments.size() - 1; i >= 0; i--) {
			Comment c = comments.get(i);
			if (c.bookId.equals(bid)) {
				rows.add(new JSONObject().put("user_id", c.userId).put("nickname", c.nickname)
						.put("user_name", c.userName).put("title", c.title).put("content", c.content)
						.put("star", c.star).put("sendtime", c.sendtime));
			}
		}
		JSONObject o = page(rows, p, 10);
		o.remove("pages");
		return ok(o);
	}

	private String addComment(JSONObject p) throws Exception {
		User u = user(p);
		String bid = p.optString("book_id").trim();
		String content = p.optString("content").trim();
		float star;
		try {
			star = Float.parseFloat(p.optString("star", "0"));
		} catch (NumberFormatException e) {
			star = -1;
		}
		if (u == null || !books.containsKey(bid) || content.isEmpty() || star < 0 || star > 5) {
			return fail(COMMENT_FAIL);
		}
		Comment c = new Comment();
		c.bookId = bid;
		c.userId = String.valueOf(u.id);
		c.nickname = u.nickname;
		c.userName = u.name;
		c.title = p.optString("title");
		c.content = content;
		c.star = String.format(java.util.Locale.US, "%.1f", star);
		c.sendtime = now();
		comments.add(c);
		return ok(new JSONObject());
	}

	// ---------------------------------------------------------------- 用户
	private JSONObject userJson(User u) throws Exception {
		return new JSONObject().put("user_id", String.valueOf(u.id)).put("nickname", u.nickname)
				.put("mobile", u.mobile).put("email", u.name).put("birthyear", u.birthyear)
				.put("birthmonth", u.birthmonth).put("birthday", u.birthday).put("sex", u.sex);
	}

	private String login(JSONObject p) throws Exception {
		String name = p.optString("user_name").trim();
		String from = p.optString("from", "");
		User u;
		if (!from.isEmpty() && !p.has("pwd")) {
			// 第三方帐号：按 (from, 对方 id) 绑定，首次登录即建号
			if (name.isEmpty()) {
				return fail(NO_USER);
			}
			u = findUser("from" + from + ":" + name);
			if (u == null) {
				u = newUser("from" + from + ":" + name, "");
				u.from = from;
				JSONObject exts = p.optJSONObject("exts");
				u.exts = exts;
				if (exts != null) {
					u.nickname = exts.optString("screen_name", exts.optString("nick", exts.optString("name", "")));
				}
			}
		} else {
			u = findUser(name);
			if (u == null) {
				return fail(NO_USER);
			}
			if (!u.pwd.equals(p.optString("pwd"))) {
				return fail(WRONG_PWD);
			}
			if (!u.activated) {
				return fail(UNACTIVATED);
			}
		}
		u.udid = p.optString("udid");
		return ok(userJson(u));
	}

	private String register(JSONObject p) throws Exception {
		String name = p.optString("user_name").trim();
		String pwd = p.optString("pwd");
		if (name.isEmpty() || !name.contains("@") || pwd.length() < 6 || pwd.length() > 16) {
			return fail(BAD_REQUEST);
		}
		if (findUser(name) != null) {
			return fail(USER_EXISTS);
		}
		User u = newUser(name, pwd);
		return ok(new JSONObject().put("user_id", String.valueOf(u.id)));
	}

	private String modifyAccount(JSONObject p) throws Exception {
		User u = user(p);
		if (u == null) {
			return fail(ACCOUNT_ERROR);
		}
		String nick = p.optString("nickname").trim();
		String sex = p.optString("sex");
		String mobile = p.optString("mobile").trim();
		String[] birth = p.optString("birthday").trim().split("-");
		if (nick.length() < 2 || nick.length() > 12 || !(sex.equals("1") || sex.equals("2"))
				|| !(mobile.isEmpty() || mobile.matches("\\d{11}"))
				|| !(birth.length == 3 && birth[0].matches("\\d{4}") && birth[1].matches("\\d{1,2}")
						&& birth[2].matches("\\d{1,2}"))) {
			return fail(CHANGE_FAIL);
		}
		u.nickname = nick;
		u.sex = sex;
		u.mobile = mobile;
		u.birthyear = birth[0];
		u.birthmonth = String.valueOf(Integer.parseInt(birth[1]));
		u.birthday = String.valueOf(Integer.parseInt(birth[2]));
		return ok(new JSONObject());
	}

	private void consume(User u, int amount, String type, String memo) {
		Consume c = new Consume();
		c.date = now();
		c.amount = String.valueOf(amount);
		c.type = type;
		c.optType = type;
		c.memo = memo;
		c.balance = String.valueOf(u.balance);
		ledger.computeIfAbsent(u.id, k -> new ArrayList<Consume>()).add(0, c);
	}

	private String consumeList(JSONObject p) throws Exception {
		User u = user(p);
		if (u == null) {
			return fail(NO_USER);
		}
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (Consume c : ledger.getOrDefault(u.id, new ArrayList<Consume>())) {
			rows.add(new JSONObject().put("consume_date", c.date).put("amount", c.amount).put("consume_type", c.type)
					.put("opt_type", c.optType).put("memo", c.memo).put("balance", c.balance).put("amount_type", "1"));
		}
		return ok(page(rows, p, 20));
	}

	// ---------------------------------------------------------------- 购买
	private Purchase purchase(int uid, String bookId) {
		for (Purchase pu : purchases.getOrDefault(uid, new ArrayList<Purchase>())) {
			if (pu.bookId.equals(bookId.trim())) {
				return pu;
			}
		}
		return null;
	}

	private String buy(JSONObject p) throws Exception {
		User u = user(p);
		String bid = p.optString("book_id").trim();
		Book b = books.get(bid);
		if (u == null) {
			return fail(NO_USER);
		}
		if (b == null) {
			return fail(NO_BOOK);
		}
		if (purchase(u.id, bid) != null) {
			return fail(HAS_BOUGHT);
		}
		int price = toInt(b.ecoin);
		if (price > u.balance) {
			return fail(NO_MONEY);
		}
		u.balance -= price;
		Purchase pu = new Purchase();
		pu.bookId = bid;
		pu.buyDate = now();
		pu.ecoin = b.ecoin;
		pu.syncDate = nextSync();
		purchases.computeIfAbsent(u.id, k -> new ArrayList<Purchase>()).add(0, pu);
		if (price > 0) {
			consume(u, price, "2", "购买《" + b.name + "》");
		}
		return ok(new JSONObject().put("user_id", p.opt("user_id")).put("book_id", p.opt("book_id"))
				.put("balance", String.valueOf(u.balance)));
	}

	/** 单调递增的同步时间（秒），同一秒内的变更也能区分先后 */
	private long lastSync;

	private String nextSync() {
		lastSync = Math.max(lastSync + 1, System.currentTimeMillis() / 1000);
		return String.valueOf(lastSync);
	}

	private String buyList(JSONObject p, String since) throws Exception {
		User u = user(p);
		if (u == null) {
			return fail(NO_USER);
		}
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (Purchase pu : purchases.getOrDefault(u.id, new ArrayList<Purchase>())) {
			if (since != null && toLong(pu.syncDate) <= toLong(since)) {
				continue;
			}
			Book b = books.get(pu.bookId);
			rows.add(new JSONObject().put("book_id", pu.bookId).put("name", b.name).put("author", b.author)
					.put("cover", cover(b.id)).put("buy_date", pu.buyDate).put("ecoin", pu.ecoin)
					.put("category", categoryName(b.category)).put("pay_type", "1").put("rmb", "0.00").put("usd", "0.00")
					.put("display", pu.display).put("sync_date", pu.syncDate));
		}
		JSONObject o = page(rows, p, since == null ? 10 : 50);
		o.remove("pages");
		return ok(o);
	}

	private String hideBooks(JSONObject p) throws Exception {
		User u = user(p);
		JSONArray ids = p.optJSONArray("book_id");
		if (u == null || ids == null) {
			return fail(BAD_REQUEST);
		}
		JSONArray out = new JSONArray();
		for (int i = 0; i < ids.length(); i++) {
			Purchase pu = purchase(u.id, ids.optString(i));
			if (pu != null) {
				pu.display = "0";
				pu.syncDate = nextSync();
				out.put(new JSONObject().put("book_id", pu.bookId).put("display", "0"));
			}
		}
		return ok(out);
	}

	// ---------------------------------------------------------------- 收藏
	private Fav fav(int uid, String bookId) {
		for (Fav f : favs.getOrDefault(uid, new ArrayList<Fav>())) {
			if (f.bookId.equals(bookId)) {
				return f;
			}
		}
		return null;
	}

	private String favorite(JSONObject p) throws Exception {
		User u = user(p);
		String bid = p.optString("book_id").trim();
		if (u == null) {
			return fail(NO_USER);
		}
		if (!books.containsKey(bid)) {
			return fail(NO_BOOK);
		}
		Fav f = fav(u.id, bid);
		if (f != null && "1".equals(f.status)) {
			return fail(HAS_FAV);
		}
		if (f == null) {
			f = new Fav();
			f.bookId = bid;
			favs.computeIfAbsent(u.id, k -> new ArrayList<Fav>()).add(f);
		}
		f.status = "1";
		f.memo = p.optString("memo");
		f.date = toLong(nextSync());
		u.favTime = f.date;
		return ok(new JSONObject());
	}

	private String unfavorite(JSONObject p) throws Exception {
		User u = user(p);
		JSONArray ids = p.optJSONArray("book_id");
		if (u == null) {
			return fail(NO_USER);
		}
		if (ids == null) {
			ids = new JSONArray().put(p.optString("book_id"));
		}
		for (int i = 0; i < ids.length(); i++) {
			Fav f = fav(u.id, ids.optString(i).trim());
			if (f != null && "1".equals(f.status)) {
				f.status = "0";
				f.date = toLong(nextSync());
				u.favTime = f.date;
			}
		}
		return ok(new JSONObject());
	}

	private String favList(JSONObject p) throws Exception {
		User u = user(p);
		if (u == null) {
			return fail(NO_USER);
		}
		long since = p.has("collect_date") ? toLong(p.optString("collect_date")) : -1;
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (Fav f : favs.getOrDefault(u.id, new ArrayList<Fav>())) {
			if (f.date <= since) {
				continue;
			}
			Book b = books.get(f.bookId);
			rows.add(new JSONObject().put("book_id", f.bookId).put("name", b.name).put("author", b.author)
					.put("cover", cover(b.id)).put("status", f.status).put("memo", f.memo)
					.put("collect_date", String.valueOf(f.date)).put("price", b.ecoin));
		}
		JSONObject o = page(rows, p, 100);
		o.remove("pages");
		return reply(OK, o, u.favTime);
	}

	// ---------------------------------------------------------------- 充值订单（永不完成）
	private static String md5(String s) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private String createOrder(JSONObject p) throws Exception {
		String uid = p.optString("user_id");
		User u = user(p);
		int amount = p.optInt("amount", 0);
		String mode = p.optString("mode");
		String digest = md5(uid + p.optString("amount") + mode + p.optString("type") + ShadowMyEncode.SALT);
		log.add("user/createorder " + p);
		// 单笔 5 元到 10000 元
		if (u == null || amount < 500 || amount > 1000000 || !digest.equalsIgnoreCase(p.optString("digest"))) {
			return fail(ORDER_FAIL);
		}
		Order o = new Order();
		o.id = "LO" + System.currentTimeMillis() + (nextSeq++);
		o.userId = String.valueOf(u.id);
		o.amount = amount;
		o.mode = mode;
		orders.put(o.id, o);
		return ok(new JSONObject().put("order_id", o.id).put("amount", String.valueOf(amount))
				.put("ecoin", String.valueOf(amount)).put("presents", new JSONArray()));
	}

	/** 本地书城无法确认任何支付：上报成功的订单答失败，上报失败/取消的订单答当前余额；从不加款 */
	private String updateOrder(JSONObject p) throws Exception {
		String oid = p.optString("order_id");
		Order o = orders.get(oid);
		String digest = md5(oid + p.optString("result") + p.optString("amount") + ShadowMyEncode.SALT);
		if (o == null || !digest.equalsIgnoreCase(p.optString("digest"))) {
			return fail(ORDER_FAIL);
		}
		log.add("user/updateorder " + p);
		if ("1".equals(p.optString("result"))) {
			o.result = "unconfirmed";
			return fail(ORDER_FAIL);
		}
		o.result = "cancelled";
		User u = users.get(toInt(o.userId));
		return ok(new JSONObject().put("balance", String.valueOf(u.balance)).put("redbag",
				new JSONObject().put("list", new JSONArray()).put("balance", "0").put("expire", "").put("total",
						String.valueOf(u.redbag))));
	}

	// ---------------------------------------------------------------- 广告
	private String ads(JSONObject p) throws Exception {
		String pos = p.optString("pos_id");
		Object ad = site.getJSONObject("ads").opt(pos);
		if (ad == null) {
			return ok(new JSONObject().put("list", new JSONArray()));
		}
		if (ad instanceof JSONObject) {
			return ok(ad);
		}
		JSONArray all = (JSONArray) ad;
		int from = Math.max(0, p.optInt("from", 0));
		int len = p.optInt("length", all.length());
		JSONArray list = new JSONArray();
		for (int i = from; i < all.length() && i < from + len; i++) {
			list.put(all.get(i));
		}
		return ok(new JSONObject().put("count", all.length()).put("list", list));
	}

	// ---------------------------------------------------------------- 云书架
	private String share(JSONObject p, byte[] raw) throws Exception {
		String action = p.optString("action");
		if (action.equals("UPLOAD")) {
			return uploadPart(p, raw);
		}
		User u = user(p);
		if (u == null) {
			return fail(NO_USER);
		}
		String uid = String.valueOf(u.id);
		switch (action) {
		case "DL": {
			List<JSONObject> rows = new ArrayList<JSONObject>();
			for (Upload up : uploads.values()) {
				if (up.userId.equals(uid) && up.file != null) {
					rows.add(new JSONObject().put("transaction_id", up.tid).put("filename", up.filename)
							.put("url", "http://" + DL_HOST + "/cloud/" + up.tid + "/"
									+ java.net.URLEncoder.encode(up.filename, "UTF-8").replace("+", "%20"))
							.put("hash", up.hash).put("size", String.valueOf(up.size)));
				}
			}
			JSONObject o = page(rows, p, 50);
			o.put("page", String.valueOf(Math.max(1, p.optInt("page", 1))));
			return ok(o);
		}
		case "INIT": {
			String hash = p.optString("hash");
			String name = p.optString("filename");
			int size = p.optInt("filesize", -1);
			if (hash.isEmpty() || name.isEmpty() || size < 0) {
				return fail(BAD_REQUEST);
			}
			for (Upload up : uploads.values()) {
				if (up.userId.equals(uid) && up.hash.equalsIgnoreCase(hash)) {
					return ok(new JSONObject().put("transaction_id", up.tid).put("status", up.file != null ? "1" : "0"));
				}
			}
			Upload up = new Upload();
			up.tid = "T" + (nextSeq++);
			up.userId = uid;
			up.hash = hash;
			up.filename = name;
			up.size = size;
			uploads.put(up.tid, up);
			if (size == 0) {
				up.file = new byte[0];
			}
			return ok(new JSONObject().put("transaction_id", up.tid).put("status", up.file != null ? "1" : "0"));
		}
		case "RM": {
			JSONArray ids = p.optJSONArray("transaction_id");
			for (int i = 0; ids != null && i < ids.length(); i++) {
				Upload up = uploads.get(ids.optString(i));
				if (up != null && up.userId.equals(uid)) {
					uploads.remove(up.tid);
				}
			}
			return ok(new JSONObject());
		}
		default:
			return fail(BAD_REQUEST);
		}
	}

	private String uploadPart(JSONObject p, byte[] raw) throws Exception {
		Upload up = uploads.get(p.optString("transaction_id"));
		if (up == null) {
			return ok(new JSONObject().put("status", "2"));
		}
		if (up.file != null) {
			return ok(new JSONObject().put("status", "1"));
		}
		int start = toInt(p.optString("start"));
		int end = toInt(p.optString("end"));
		if (start < 0 || end > up.size || end - start != raw.length
				|| !md5Bytes(raw).equalsIgnoreCase(p.optString("checksum"))) {
			return ok(new JSONObject().put("status", "2"));
		}
		up.parts.put(start, raw);
		// 拼接：从 0 开始按片连续覆盖到文件末尾即完成
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		int pos = 0;
		while (pos < up.size && up.parts.containsKey(pos)) {
			byte[] part = up.parts.get(pos);
			if (part.length == 0) {
				break;
			}
			bos.write(part);
			pos += part.length;
		}
		if (pos >= up.size) {
			byte[] file = bos.toByteArray();
			if (!md5Bytes(file).equalsIgnoreCase(up.hash)) {
				up.parts.clear();
				return ok(new JSONObject().put("status", "2"));
			}
			up.file = file;
			up.parts.clear();
			return ok(new JSONObject().put("status", "1"));
		}
		return ok(new JSONObject().put("status", "0"));
	}

	private static String md5Bytes(byte[] data) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
