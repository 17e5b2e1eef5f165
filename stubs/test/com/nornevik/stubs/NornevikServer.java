// Stand-in for the app's servers: the replacement of all its HTTP servers (accounts, folders, chunked uploads,
// downloads, thumbnails, push, update, share, invite, short URL, statistics) for tests and the start. It is the
// app's HTTP proxy target, so it dispatches on host and path. State is kept in the folder it is given.
package com.nornevik.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public class NornevikServer {
	public static final String UP_URL = "http://up1.cloudbox.example/";
	public static final String DL_URL = "http://dl1.cloudbox.example/gcid2?";
	public static final String UPGRADE_URL = "http://www.cloudbox.example/android/";
	public static final String NOTICE_HOST = "notice.nornevik.com";
	public static final long QUOTA = 5L << 30;
	static final String DIR_GCID = "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF";
	static final String ALBUM = "/手机相册";
	static final int CHUNK = 4 * 1024 * 1024;
	static final int[][] THUMB = {{50, 50}, {200, 200}, {1024, 768}, {1280, 960}, {80, 80}, {125, 125}};

	static class Node implements Serializable { // a file (content = its chunks) or a folder (modi = its version)
		boolean dir;
		String gcid = DIR_GCID;
		long size, mtime, modi;
		List<String> cids = new ArrayList<>();
	}

	static class User implements Serializable {
		String email, pwd, uid;
		long total = QUOTA;
		TreeMap<String, Node> tree = new TreeMap<>(); // full path -> node
	}

	static class Upload implements Serializable {
		String path;
		long size;
		String[] cids;
	}

	static class Notice implements Serializable {
		String group, title, content, page;
		long id, start;
	}

	static class State implements Serializable {
		Map<String, User> users = new LinkedHashMap<>(); // e-mail -> user
		Map<String, String> sessions = new HashMap<>(); // sid -> uid
		Map<String, Upload> uploads = new HashMap<>(); // uid/aid -> upload
		List<Notice> notices = new ArrayList<>();
		List<String> shortUrls = new ArrayList<>();
		String updPkg;
		int updVer;
		long updLen;
	}

	private final File dir, chunks;
	private State st;
	private HttpServer server;
	private ExecutorService pool;
	private final SecureRandom random = new SecureRandom();
	private final List<String> mails = list(), invites = list(), stats = list(), requests = list();

	public NornevikServer(File dir) {
		this.dir = dir;
		chunks = new File(dir, "chunks");
		chunks.mkdirs();
		new File(dir, "update").mkdirs();
		File f = new File(dir, "state.ser");
		st = new State();
		if (f.exists()) {
			try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(f))) {
				st = (State) in.readObject();
			} catch (Exception e) {
				throw new IllegalStateException("cannot read " + f, e);
			}
		}
	}

	/** Binds 127.0.0.1 on a free port and returns the port. */
	public int start() throws IOException {
		return start(0);
	}

	private int start(int port) throws IOException {
		if (System.getProperty("java.awt.headless") == null) System.setProperty("java.awt.headless", "true");
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
		pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "nornevik-server");
			t.setDaemon(true);
			return t;
		});
		server.setExecutor(pool);
		server.createContext("/", this::handle);
		server.start();
		return server.getAddress().getPort();
	}

	public void stop() {
		if (server != null) {
			server.stop(0);
			pool.shutdownNow();
			server = null;
		}
	}

	public static void main(String[] args) throws IOException {
		NornevikServer s = new NornevikServer(new File(args.length > 0 ? args[0] : "nornevik-server"));
		System.out.println(s.start(args.length > 1 ? Integer.parseInt(args[1]) : 0));
	}

	// ---- helpers for tests and the start ----

	/** Share mails sent, one per recipient: "to:… from:… file:… size:… link:…". */
	public List<String> mails() { return mails; }

	/** Invitations received: "uid p" with p as sent. */
	public List<String> invites() { return invites; }

	/** Statistics bodies received. */
	public List<String> stats() { return stats; }

	/** "METHOD host path" of every request received. */
	public List<String> requests() { return requests; }

	/** Ends every session, as when sids expire: a call with an old sid gets 10304. */
	public synchronized void forgetSessions() {
		st.sessions.clear();
		save();
	}

	private static List<String> list() { return Collections.synchronizedList(new ArrayList<>()); }

	/** Registers a user as the register action does; returns its ERRNO. */
	public synchronized int register(String email, String pwdMd5) {
		if (email == null || email.isEmpty() || pwdMd5 == null || pwdMd5.isEmpty()) return 10001;
		if (st.users.containsKey(email)) return 10201;
		User u = new User();
		u.email = email;
		u.pwd = pwdMd5.toLowerCase(Locale.ROOT);
		u.uid = String.valueOf(10001 + st.users.size());
		u.tree.put("/", newDir());
		u.tree.put(ALBUM, newDir());
		st.users.put(email, u);
		save();
		return 0;
	}

	public synchronized void setQuota(String email, long bytes) {
		st.users.get(email).total = bytes;
		save();
	}

	/** Stores a file of a registered user as an upload would. */
	public synchronized void putFile(String email, String path, byte[] data) throws IOException {
		User u = st.users.get(email);
		Upload up = upload(path, data.length, new String[Math.max(1, (data.length + CHUNK - 1) / CHUNK)]);
		for (int i = 0; i < up.cids.length; i++) {
			byte[] c = Arrays.copyOfRange(data, i * CHUNK, Math.min(data.length, (i + 1) * CHUNK));
			up.cids[i] = sha1(c);
			Files.write(new File(chunks, up.cids[i]).toPath(), c);
		}
		commit(u, null, up);
		save();
	}

	public synchronized void setUpdate(int version, String packageName, byte[] apk) throws IOException {
		Files.write(new File(dir, "update/" + packageName).toPath(), apk);
		st.updVer = version;
		st.updPkg = packageName;
		st.updLen = apk.length;
		save();
	}

	/** Adds a push message of a group; its page is served at the message's weburl. */
	public synchronized void addNotice(String group, long msgId, String title, String content, String page) {
		Notice n = new Notice();
		n.group = group;
		n.id = msgId;
		n.title = title;
		n.content = content;
		n.page = page;
		n.start = now() - 60; // shown from now for 30 days
		st.notices.add(n);
		save();
	}

	// ---- HTTP ----

	private void handle(HttpExchange ex) throws IOException {
		try {
			URI uri = ex.getRequestURI();
			String host = uri.getHost();
			if (host == null) host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
			host = host.toLowerCase(Locale.ROOT);
			String path = uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
			String rawQuery = uri.getRawQuery() == null ? "" : uri.getRawQuery();
			Map<String, String> q = form(rawQuery);
			String hp = host + path;
			requests.add(ex.getRequestMethod() + " " + hp);
			boolean up = path.equals("/") && (UP_URL.contains("//" + host + "/") || host.matches("[0-9.]+"));
			boolean dl = DL_URL.contains("//" + host + "/");
			if (hp.equals("handset1.cloudbox.example/handset1") || hp.equals("ms.cloudbox.example/handset_search.php")
					|| (up && !q.containsKey("chunkIndex"))) json(ex, data(body(ex))); // chunkQuery goes to data() too
			else if (up) chunk(ex, q);
			else if (dl && path.equals("/gcid2")) download(ex, q);
			else if (dl && path.equals("/thumbnail")) thumbnail(ex, q);
			else if (hp.equals("ug.cloudbox.example/attribute")) json(ex, attribute(q));
			else if (host.equals(NOTICE_HOST) && path.startsWith("/v3/")) notice(ex, path);
			else if (hp.equals("download.cloudbox.example/android/update.jso")) update(ex);
			else if (host.equals("download.upgrade-server.example") && path.startsWith("/android/")) apk(ex, path.substring(9));
			else if (hp.equals("share.sharelink.example/share/")) json(ex, share(body(ex)));
			else if (hp.equals("invite.cloudbox.example/handset_invite.php")) json(ex, invite(body(ex)));
			else if (hp.equals("short.example/interface.php")) send(ex, 200, "text/plain", shortUrl(rawQuery).getBytes());
			else if (host.equals("short.example") && path.startsWith("/s/")) redirect(ex, path.substring(3));
			else if (hp.equals("stat.cloudbox.example/android_new")) {
				stats.add(body(ex));
				json(ex, reply(0, null));
			} else empty(ex, 404);
		} catch (Exception e) {
			e.printStackTrace();
			try {
				empty(ex, 500);
			} catch (IOException ignored) { // reply already begun
			}
		} finally {
			ex.close();
		}
	}

	private static void send(HttpExchange ex, int code, String type, byte[] b) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
		if (b.length > 0) {
			try (OutputStream o = ex.getResponseBody()) {
				o.write(b);
			}
		}
	}

	private static void empty(HttpExchange ex, int code) throws IOException {
		send(ex, code, "text/plain", new byte[0]);
	}

	private static void json(HttpExchange ex, String s) throws IOException {
		send(ex, 200, "application/json; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
	}

	/** The raw body as UTF-8, or ISO-8859-1 when it is no valid UTF-8. */
	private static String body(HttpExchange ex) throws IOException {
		byte[] b;
		try (InputStream in = ex.getRequestBody()) {
			b = in.readAllBytes();
		}
		try {
			return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
					.decode(ByteBuffer.wrap(b)).toString();
		} catch (CharacterCodingException e) {
			return new String(b, StandardCharsets.ISO_8859_1);
		}
	}

	private static Map<String, String> form(String s) {
		Map<String, String> m = raw(s);
		m.replaceAll((k, v) -> URLDecoder.decode(v, StandardCharsets.UTF_8));
		return m;
	}

	/** Form fields not decoded (the invite body is not URL-encoded throughout). */
	private static Map<String, String> raw(String s) {
		Map<String, String> m = new HashMap<>();
		for (String kv : s.split("&")) {
			int i = kv.indexOf('=');
			if (i > 0) m.put(kv.substring(0, i), kv.substring(i + 1));
		}
		return m;
	}

	// ---- JSON API: handset1, search, chunkQuery ----

	private String data(String body) {
		Map<String, Object> req, p;
		try {
			req = (Map<String, Object>) new Json(body).value();
			p = req.get("PARA") instanceof Map ? (Map<String, Object>) req.get("PARA") : new HashMap<>();
		} catch (RuntimeException e) {
			return reply(10001, null);
		}
		String action = String.valueOf(req.get("ACTION"));
		try {
			synchronized (this) {
				return action(action, p);
			}
		} catch (RuntimeException e) { // a malformed request
			e.printStackTrace();
			return action.equals("chunkQuery") ? kill(10001, 0) : reply(10001, null);
		}
	}

	private String action(String action, Map<String, Object> p) {
		if (action.equals("register")) return reply(register(s(p, "user"), s(p, "pwd")), null);
		if (action.equals("login")) return login(s(p, "user"), s(p, "pwd"));
		User u = session(s(p, "uid"), s(p, "sid"));
		if (u == null) return action.equals("chunkQuery") ? kill(10304, 0) : reply(10304, null);
		return switch (action) {
		case "logout" -> {
			st.sessions.remove(s(p, "sid"));
			save();
			yield reply(0, null);
		}
		case "getInfo" -> getInfo(u, path(s(p, "path")), Long.parseLong(s(p, "modiTime")));
		case "addDir" -> addDir(u, path(s(p, "path")));
		case "rename" -> rename(u, path(s(p, "path")), unb64(s(p, "newName")));
		case "delete" -> delete(u, (List<Object>) p.get("fList"));
		case "copy", "move" -> copyMove(u, (List<Object>) p.get("srcList"), path(s(p, "dstPath")), action.equals("move"));
		case "getAcInfo" -> reply(0, acInfo(u));
		case "getauth" -> reply(0, "\"authcode\":" + q(token()));
		case "getInviteState" -> reply(0, null);
		case "addFile" -> addFile(u, s(p, "gcid"), path(s(p, "path")), Long.parseLong(s(p, "fileSize")));
		case "search" -> search(u, (List<Object>) p.get("keyWords"), path(s(p, "basePath")),
				Integer.parseInt(s(p, "startNum")), Integer.parseInt(s(p, "lenNum")));
		case "chunkQuery" -> chunkQuery(u, p);
		default -> reply(10001, null);
		};
	}

	private String login(String email, String pwd) {
		User u = st.users.get(email);
		if (u == null) return reply(10203, null);
		if (pwd == null || !u.pwd.equalsIgnoreCase(pwd)) return reply(10211, null);
		String sid = token();
		st.sessions.put(sid, u.uid);
		save();
		return reply(0, "\"sid\":" + q(sid) + ",\"uid\":" + q(u.uid) + ",\"upUrl\":" + q(UP_URL)
				+ ",\"upgradeUrl\":" + q(UPGRADE_URL) + ",\"dlList\":[" + q(DL_URL) + "]");
	}

	private String getInfo(User u, String path, long modiTime) {
		Node d = u.tree.get(path);
		if (d == null || !d.dir) return reply(10723, null);
		String head = "\"status\":" + (modiTime != 0 && modiTime == d.modi ? 0 : 1) + ",\"modiTime\":" + d.modi + ","
				+ acInfo(u);
		if (modiTime != 0 && modiTime == d.modi) return reply(0, head);
		StringJoiner rows = new StringJoiner(",");
		for (Map.Entry<String, Node> e : children(u, path).entrySet()) {
			Node n = e.getValue();
			rows.add("[" + q(b64(name(e.getKey()))) + "," + q(n.dir ? "1" : "0") + ",\"0\",\"0\"," + q(n.gcid) + ","
					+ q("" + n.size) + "," + q("" + n.mtime) + ",\"0\",\"0\"]");
		}
		return reply(0, head + ",\"fList\":[" + rows + "]");
	}

	private String addDir(User u, String path) {
		if (u.tree.containsKey(path)) return reply(10724, null);
		Node parent = u.tree.get(parent(path));
		if (parent == null || !parent.dir) return reply(10723, null);
		if (name(path).isEmpty()) return reply(10725, null);
		u.tree.put(path, newDir());
		bump(u, parent(path));
		save();
		return reply(0, null);
	}

	private String rename(User u, String path, String newName) {
		if (path.equals("/") || !u.tree.containsKey(path)) return reply(10723, null);
		if (newName.trim().isEmpty() || newName.contains("/")) return reply(10725, null);
		String dst = child(parent(path), newName);
		if (!dst.equals(path)) {
			if (u.tree.containsKey(dst)) return reply(10724, null);
			for (Map.Entry<String, Node> e : subtree(u, path).entrySet()) {
				u.tree.remove(e.getKey());
				u.tree.put(dst + e.getKey().substring(path.length()), e.getValue());
			}
			bump(u, parent(path));
			save();
		}
		return reply(0, null);
	}

	private String delete(User u, List<Object> list) {
		for (Object o : list) {
			String path = path(String.valueOf(((List<Object>) o).get(0)));
			if (path.equals("/") || !u.tree.containsKey(path)) return reply(10723, null);
			u.tree.keySet().removeAll(subtree(u, path).keySet());
			bump(u, parent(path));
		}
		save();
		return reply(0, acInfo(u));
	}

	private String copyMove(User u, List<Object> list, String dst, boolean move) {
		Node d = u.tree.get(dst);
		if (d == null || !d.dir) return reply(10723, null);
		for (Object o : list) {
			String src = path(String.valueOf(((List<Object>) o).get(0)));
			String target = child(dst, name(src));
			if (src.equals("/") || !u.tree.containsKey(src)) return reply(10723, null);
			if (move && (dst.equals(src) || dst.startsWith(src + "/"))) return reply(10714, null);
			if (move && parent(src).equals(dst)) return reply(10715, null);
			if (u.tree.containsKey(target)) return reply(10724, null);
			Map<String, Node> sub = subtree(u, src);
			long size = 0;
			for (Node n : sub.values()) size += n.size;
			if (!move && used(u) + size > u.total) return reply(10801, null);
			for (Map.Entry<String, Node> e : sub.entrySet()) {
				Node n = e.getValue();
				if (move) {
					u.tree.remove(e.getKey());
				} else {
					Node c = n.dir ? newDir() : new Node();
					c.gcid = n.gcid;
					c.size = n.size;
					c.mtime = n.mtime;
					c.cids = new ArrayList<>(n.cids);
					n = c;
				}
				u.tree.put(target + e.getKey().substring(src.length()), n);
			}
			if (move) bump(u, parent(src));
			bump(u, dst);
		}
		save();
		return reply(0, acInfo(u));
	}

	private String addFile(User u, String gcid, String path, long size) {
		Node src = find(gcid);
		if (src == null || src.size != size) return reply(10501, null);
		if (used(u) + size > u.total) return reply(10801, null);
		if (!commit(u, null, upload(path, size, src.cids.toArray(new String[0])))) return reply(10724, null);
		save();
		return reply(0, acInfo(u));
	}

	private String search(User u, List<Object> keys, String base, int start, int len) {
		List<Pattern> pats = new ArrayList<>();
		for (Object k : keys) {
			StringBuilder re = new StringBuilder();
			for (char c : String.valueOf(k).toCharArray()) {
				re.append(c == '?' ? "." : Pattern.quote(String.valueOf(c))); // '?' stands for a non-Latin-1 character
			}
			pats.add(Pattern.compile(re.toString(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE));
		}
		List<String> hits = new ArrayList<>();
		for (Map.Entry<String, Node> e : subtree(u, base).entrySet()) {
			String name = name(e.getKey());
			if (!e.getValue().dir && pats.stream().anyMatch(pt -> pt.matcher(name).find())) hits.add(e.getKey());
		}
		StringJoiner rows = new StringJoiner(",");
		for (int i = Math.max(0, start); i < hits.size() && i < start + len; i++) {
			Node n = u.tree.get(hits.get(i));
			rows.add("[" + q(name(hits.get(i))) + ",\"0\",\"0\"," + q(n.gcid) + "," + q("" + n.size) + "," + q("" + n.mtime)
					+ ",\"0\",\"0\"," + q(b64(hits.get(i))) + "]");
		}
		return reply(0, "\"totalNum\":" + hits.size() + ",\"fList\":[" + rows + "]");
	}

	// ---- uploads ----

	private String chunkQuery(User u, Map<String, Object> p) {
		Upload up = track(u, s(p, "aid"), path(s(p, "fileName")), Long.parseLong(s(p, "fileSize")),
				Integer.parseInt(s(p, "chunkCount")));
		String cid = cid(s(p, "chunkCid"));
		up.cids[Integer.parseInt(s(p, "chunkIndex"))] = cid;
		Node old = u.tree.get(up.path);
		if (used(u) - (old == null ? 0 : old.size) + up.size > u.total) return kill(10801, 0);
		if (new File(chunks, cid).exists()) {
			commit(u, u.uid + "/" + s(p, "aid"), up);
			save();
			return kill(0, 0);
		}
		save();
		return kill(10904, new File(chunks, cid + ".part").length());
	}

	/** A chunk id (SHA-1 hex, it names the chunk's file). */
	private static String cid(String s) {
		if (!s.matches("[0-9A-Fa-f]{40}")) throw new IllegalArgumentException("bad chunk id " + s);
		return s.toUpperCase(Locale.ROOT);
	}

	private static String kill(int secondKill, long offset) {
		return reply(0, "\"secondKill\":" + secondKill + ",\"offset\":" + offset);
	}

	private void chunk(HttpExchange ex, Map<String, String> q) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		boolean broken = false;
		try (InputStream in = ex.getRequestBody()) {
			in.transferTo(buf);
		} catch (IOException e) {
			broken = true; // keep what came, a later run resumes from it (10904/offset)
		}
		String r;
		synchronized (this) {
			try {
				r = storeChunk(q, buf.toByteArray());
			} catch (RuntimeException e) { // a malformed request: the client re-queries and sends again
				e.printStackTrace();
				r = "10901";
			}
		}
		if (!broken) send(ex, 200, "text/plain", r.getBytes(StandardCharsets.US_ASCII));
	}

	private String storeChunk(Map<String, String> q, byte[] b) throws IOException {
		User u = session(q.get("userid"), q.get("sessionid"));
		if (u == null) return "10304";
		String cid = cid(q.get("chunkCid"));
		long len = Long.parseLong(q.get("chunkLength")), off = Long.parseLong(q.get("dataoffset"));
		String aid = q.get("actionid"), path = clean(q.get("fileName"));
		long size = Long.parseLong(q.get("filesize"));
		int n = Integer.parseInt(q.get("chunkCount")), index = Integer.parseInt(q.get("chunkIndex"));
		File full = new File(chunks, cid), part = new File(chunks, cid + ".part");
		if (!full.exists()) {
			if (off > part.length()) return "10901";
			try (RandomAccessFile raf = new RandomAccessFile(part, "rw")) {
				raf.setLength(off);
				raf.seek(off);
				raf.write(b);
			}
			if (part.length() > len) {
				part.delete();
				return "10901";
			}
			if (part.length() < len) return "0";
			if (!sha1(Files.readAllBytes(part.toPath())).equals(cid)) {
				System.err.println("NornevikServer: chunk " + cid + " does not match its SHA-1, dropped");
				part.delete();
				return "10901";
			}
			Files.move(part.toPath(), full.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		Upload up = track(u, aid, path, size, n);
		up.cids[index] = cid;
		commit(u, u.uid + "/" + aid, up);
		save();
		return "0";
	}

	private Upload track(User u, String aid, String path, long size, int n) {
		Upload up = st.uploads.get(u.uid + "/" + aid);
		if (up == null || up.cids.length != n || !path.equals(up.path) || up.size != size) {
			st.uploads.put(u.uid + "/" + aid, up = upload(path, size, new String[n]));
		}
		return up;
	}

	private static Upload upload(String path, long size, String[] cids) {
		Upload up = new Upload();
		up.path = path;
		up.size = size;
		up.cids = cids;
		return up;
	}

	/** Stores the file once all its chunks are here; gcid as the client computes it. */
	private boolean commit(User u, String key, Upload up) {
		long sum = 0;
		for (String c : up.cids) {
			if (c == null || !new File(chunks, c).exists()) return false;
			sum += new File(chunks, c).length();
		}
		Node old = u.tree.get(up.path);
		if (sum != up.size || (old != null && old.dir) || up.path.equals("/")) return false;
		String gcid = up.cids[0];
		if (up.cids.length > 1) {
			ByteArrayOutputStream raw = new ByteArrayOutputStream();
			for (String c : up.cids) raw.writeBytes(HexFormat.of().parseHex(c));
			gcid = sha1(raw.toByteArray());
		}
		mkdirs(u, parent(up.path));
		Node f = new Node();
		f.gcid = gcid;
		f.size = up.size;
		f.mtime = now();
		f.cids = new ArrayList<>(Arrays.asList(up.cids));
		u.tree.put(up.path, f);
		bump(u, parent(up.path));
		if (key != null) st.uploads.remove(key);
		return true;
	}

	// ---- downloads and thumbnails ----

	private void download(HttpExchange ex, Map<String, String> q) throws IOException {
		Node f;
		synchronized (this) {
			User u = session(q.get("userid"), q.get("sessionid"));
			if (u == null) {
				empty(ex, 403);
				return;
			}
			f = find(u, q.get("gcid"));
		}
		if (f == null) {
			empty(ex, 404);
			return;
		}
		long from = 0, to = f.size - 1;
		int code = 200;
		String range = ex.getRequestHeaders().getFirst("Range");
		Matcher m = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range == null ? "" : range.trim());
		if (m.matches()) {
			from = Long.parseLong(m.group(1));
			if (!m.group(2).isEmpty()) to = Math.min(to, Long.parseLong(m.group(2)));
			if (from > to) {
				ex.getResponseHeaders().set("Content-Range", "bytes */" + f.size);
				empty(ex, 416);
				return;
			}
			code = 206;
			ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + f.size);
		}
		ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		ex.sendResponseHeaders(code, to - from + 1);
		try (OutputStream o = ex.getResponseBody()) {
			long pos = 0;
			byte[] b = new byte[64 * 1024];
			for (String c : f.cids) {
				File cf = new File(chunks, c);
				long cl = cf.length();
				if (pos + cl > from && pos <= to) {
					try (RandomAccessFile raf = new RandomAccessFile(cf, "r")) {
						long s = Math.max(0, from - pos), left = Math.min(cl, to - pos + 1) - s;
						raf.seek(s);
						while (left > 0) {
							int n = raf.read(b, 0, (int) Math.min(b.length, left));
							o.write(b, 0, n);
							left -= n;
						}
					}
				}
				pos += cl;
			}
		}
	}

	private void thumbnail(HttpExchange ex, Map<String, String> q) throws IOException {
		Node f;
		synchronized (this) {
			User u = session(q.get("userid"), q.get("sessionid"));
			f = u == null ? null : find(u, q.get("gcid"));
		}
		int type = q.getOrDefault("type", "0").matches("[0-5]") ? Integer.parseInt(q.get("type")) : 0;
		BufferedImage img = null;
		if (f != null) {
			ByteArrayOutputStream all = new ByteArrayOutputStream();
			for (String c : f.cids) all.writeBytes(Files.readAllBytes(new File(chunks, c).toPath()));
			try {
				img = ImageIO.read(new ByteArrayInputStream(all.toByteArray()));
			} catch (IOException | RuntimeException e) {
				img = null; // not an image
			}
		}
		if (img == null) {
			empty(ex, 404);
			return;
		}
		double k = Math.min(1, Math.min((double) THUMB[type][0] / img.getWidth(), (double) THUMB[type][1] / img.getHeight()));
		int w = Math.max(1, (int) Math.round(img.getWidth() * k)), h = Math.max(1, (int) Math.round(img.getHeight() * k));
		BufferedImage t = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = t.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(img, 0, 0, w, h, java.awt.Color.WHITE, null);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(t, "jpg", out);
		send(ex, 200, "image/jpeg", out.toByteArray());
	}

	// ---- push, update, share, invite, short URL ----

	private synchronized String attribute(Map<String, String> q) {
		if (session(q.get("uid"), q.get("sid")) == null) return reply(10304, null);
		StringJoiner groups = new StringJoiner(",");
		st.notices.stream().map(n -> n.group).distinct().forEach(g -> groups.add(q(g)));
		return "{\"ERRNO\":0,\"ATTRIBUTE\":[" + groups + "]}";
	}

	private synchronized void notice(HttpExchange ex, String path) throws IOException {
		String[] p = path.split("/"); // "", "v3", group, file
		if (p.length == 4 && p[3].equals("android.js")) {
			StringJoiner msgs = new StringJoiner(",");
			for (Notice n : st.notices) {
				if (n.group.equals(p[2])) {
					msgs.add("{\"msgid\":" + n.id + ",\"ver\":1,\"starttime\":" + n.start + ",\"endtime\":"
							+ (n.start + 30L * 86400) + ",\"msgtime\":" + n.start + ",\"title\":" + q(b64(n.title))
							+ ",\"content\":" + q(b64(n.content)) + ",\"weburl\":"
							+ q(b64("http://" + NOTICE_HOST + "/v3/" + n.group + "/" + n.id + ".html")) + ",\"imgurl\":\"\"}");
				}
			}
			json(ex, "{\"message\":[" + msgs + "]}");
			return;
		}
		for (Notice n : st.notices) {
			if (p.length == 4 && n.group.equals(p[2]) && p[3].equals(n.id + ".html")) {
				send(ex, 200, "text/html; charset=utf-8", n.page.getBytes(StandardCharsets.UTF_8));
				return;
			}
		}
		empty(ex, 404);
	}

	private void update(HttpExchange ex) throws IOException {
		String s;
		synchronized (this) {
			s = st.updPkg == null ? null : "{\"packageName\":" + q(st.updPkg) + ",\"packageLen\":" + st.updLen
					+ ",\"version\":" + st.updVer + "}";
		}
		if (s == null) empty(ex, 404); // no update: the client sees none
		else json(ex, s);
	}

	private void apk(HttpExchange ex, String name) throws IOException {
		File f = new File(dir, "update/" + name);
		if (name.contains("/") || !f.isFile()) empty(ex, 404);
		else send(ex, 200, "application/vnd.android.package-archive", Files.readAllBytes(f.toPath()));
	}

	/** Body: uid, sid, gcid, filename, filesize, username, sharetype, dlhost, maillist (a;b), values URL-encoded. */
	private synchronized String share(String body) {
		Map<String, String> m = form(body);
		User u = session(m.get("uid"), m.get("sid"));
		if (u == null) return "{\"ret\":10304}";
		String gcid = String.valueOf(m.get("gcid"));
		if (find(u, gcid) == null) return "{\"ret\":10732}";
		String name = m.getOrDefault("filename", "");
		List<String> to = new ArrayList<>();
		for (String a : m.getOrDefault("maillist", "").split(";")) if (a.trim().contains("@")) to.add(a.trim());
		if (to.isEmpty()) return "{\"ret\":10001}";
		for (String a : to) {
			mails.add("to:" + a + " from:" + m.get("username") + " file:" + name + " size:" + m.get("filesize")
					+ " link:" + m.get("dlhost") + "/gcid2?gcid=" + gcid);
		}
		return "{\"ret\":10000}";
	}

	/** Body: uid, sid, p (the encrypted contact list, kept as sent). */
	private synchronized String invite(String body) {
		int i = body.indexOf("&p=");
		String p = i < 0 ? "" : body.substring(i + 3);
		Map<String, String> m = raw(i < 0 ? body : body.substring(0, i));
		if (session(m.get("uid"), m.get("sid")) == null) return reply(10304, null);
		if (p.isEmpty()) return reply(10001, null);
		invites.add(m.get("uid") + " " + p);
		return reply(0, null);
	}

	private synchronized String shortUrl(String rawQuery) {
		String url = rawQuery.startsWith("url=") ? rawQuery.substring(4) : "";
		if (url.isEmpty()) return "";
		int i = st.shortUrls.indexOf(url);
		if (i < 0) {
			st.shortUrls.add(url);
			i = st.shortUrls.size() - 1;
			save();
		}
		return "http://short.example/s/" + i;
	}

	private synchronized void redirect(HttpExchange ex, String code) throws IOException {
		if (!code.matches("\\d+") || Integer.parseInt(code) >= st.shortUrls.size()) {
			empty(ex, 404);
			return;
		}
		ex.getResponseHeaders().set("Location", st.shortUrls.get(Integer.parseInt(code)));
		empty(ex, 302);
	}

	// ---- tree and state helpers ----

	private User session(String uid, String sid) {
		if (uid == null || sid == null || !uid.equals(st.sessions.get(sid))) return null;
		return st.users.values().stream().filter(u -> u.uid.equals(uid)).findFirst().orElse(null);
	}

	private static Node newDir() {
		Node n = new Node();
		n.dir = true;
		n.modi = now();
		return n;
	}

	private static long now() {
		return System.currentTimeMillis() / 1000;
	}

	private void bump(User u, String path) {
		Node n = u.tree.get(path);
		n.modi = Math.max(now(), n.modi + 1);
	}

	private void mkdirs(User u, String path) {
		if (!u.tree.containsKey(path)) {
			mkdirs(u, parent(path));
			u.tree.put(path, newDir());
			bump(u, parent(path));
		}
	}

	private static String parent(String path) {
		int i = path.lastIndexOf('/');
		return i <= 0 ? "/" : path.substring(0, i);
	}

	private static String name(String path) {
		return path.substring(path.lastIndexOf('/') + 1);
	}

	private static String child(String dir, String name) {
		return dir + (dir.length() == 1 ? "" : "/") + name;
	}

	/** Direct children of a folder. */
	private static Map<String, Node> children(User u, String path) {
		String pre = path.equals("/") ? "/" : path + "/";
		Map<String, Node> m = new TreeMap<>();
		for (Map.Entry<String, Node> e : u.tree.subMap(pre, pre + Character.MAX_VALUE).entrySet()) {
			if (e.getKey().length() > pre.length() && e.getKey().indexOf('/', pre.length()) < 0) {
				m.put(e.getKey(), e.getValue());
			}
		}
		return m;
	}

	/** The item and everything below it. */
	private static Map<String, Node> subtree(User u, String path) {
		String pre = path.equals("/") ? "/" : path + "/";
		Map<String, Node> m = new TreeMap<>(u.tree.subMap(pre, pre + Character.MAX_VALUE));
		if (u.tree.containsKey(path)) m.put(path, u.tree.get(path));
		return m;
	}

	private static long used(User u) {
		long s = 0;
		for (Node n : u.tree.values()) s += n.size;
		return s;
	}

	private static String acInfo(User u) {
		return "\"acInfo\":{\"total\":" + u.total + ",\"used\":" + used(u) + ",\"active\":1}";
	}

	private static Node find(User u, String gcid) {
		for (Node n : u.tree.values()) if (!n.dir && n.gcid.equalsIgnoreCase(String.valueOf(gcid))) return n;
		return null;
	}

	private Node find(String gcid) {
		for (User u : st.users.values()) {
			Node n = find(u, gcid);
			if (n != null) return n;
		}
		return null;
	}

	private String token() {
		byte[] b = new byte[16];
		random.nextBytes(b);
		return HexFormat.of().formatHex(b);
	}

	private void save() {
		File tmp = new File(dir, "state.tmp");
		try {
			try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(tmp))) {
				out.writeObject(st);
			}
			Files.move(tmp.toPath(), new File(dir, "state.ser").toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	// ---- encodings ----

	private static String reply(int errno, String data) {
		return "{\"ERRNO\":" + errno + (data == null ? "" : ",\"DATA\":{" + data + "}") + "}";
	}

	private static String s(Map<String, Object> p, String key) {
		Object v = p.get(key);
		return v == null ? null : String.valueOf(v);
	}

	/** A Base64 path from the client (line breaks allowed) as a clean absolute path. */
	private static String path(String b64) {
		return clean(unb64(b64));
	}

	private static String clean(String p) {
		if (!p.startsWith("/")) p = "/" + p;
		while (p.length() > 1 && p.endsWith("/")) p = p.substring(0, p.length() - 1);
		return p;
	}

	/** Decodes Base64 sent by the client (line breaks allowed). */
	private static String unb64(String s) {
		return new String(Base64.getDecoder().decode(s.replaceAll("\\s", "")), StandardCharsets.UTF_8);
	}

	/** Base64 of UTF-8 for the client, no line breaks. */
	private static String b64(String plain) {
		return Base64.getEncoder().encodeToString(plain.getBytes(StandardCharsets.UTF_8));
	}

	/** A JSON string, ASCII only. */
	private static String q(String s) {
		StringBuilder b = new StringBuilder("\"");
		for (char c : s.toCharArray()) {
			if (c == '"' || c == '\\') b.append('\\').append(c);
			else if (c < 0x20 || c > 0x7e) b.append(String.format("\\u%04x", (int) c));
			else b.append(c);
		}
		return b.append('"').toString();
	}

	static String sha1(byte[] b) {
		try {
			return HexFormat.of().withUpperCase().formatHex(MessageDigest.getInstance("SHA-1").digest(b));
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A small JSON reader: objects, arrays, strings; numbers stay text. */
	static final class Json {
		private final String s;
		private int i;

		Json(String s) {
			this.s = s;
		}

		Object value() {
			ws();
			char c = s.charAt(i);
			if (c == '{' || c == '[') {
				i++;
				Map<String, Object> m = new LinkedHashMap<>();
				List<Object> l = new ArrayList<>();
				ws();
				if (s.charAt(i) == (c == '{' ? '}' : ']')) {
					i++;
				} else {
					do {
						ws();
						if (c == '{') {
							String k = str();
							ws();
							if (s.charAt(i++) != ':') throw new IllegalArgumentException("':' expected at " + i);
							m.put(k, value());
						} else {
							l.add(value());
						}
						ws();
					} while (s.charAt(i++) == ',');
				}
				return c == '{' ? m : l;
			}
			if (c == '"') return str();
			int st = i;
			while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
			if (i > st) return s.substring(st, i);
			for (String w : new String[] {"true", "false", "null"}) {
				if (s.startsWith(w, i)) {
					i += w.length();
					return w.equals("null") ? null : w;
				}
			}
			throw new IllegalArgumentException("bad JSON at " + i);
		}

		private String str() {
			if (s.charAt(i++) != '"') throw new IllegalArgumentException("string expected at " + i);
			StringBuilder b = new StringBuilder();
			for (char c; (c = s.charAt(i++)) != '"';) {
				if (c != '\\') b.append(c);
				else if ((c = s.charAt(i++)) == 'u') b.append((char) Integer.parseInt(s.substring(i, i += 4), 16));
				else b.append(c == 'n' ? '\n' : c == 't' ? '\t' : c == 'r' ? '\r' : c == 'b' ? '\b' : c == 'f' ? '\f' : c);
			}
			return b.toString();
		}

		private void ws() {
			while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
		}
	}
}
