/*
 * Stands in for the cloud account service at main.hostname that netImport, threadNetSync, viewGages
 * and threadHIDCheckUpdate talk to. Written from those callers only. HTTPS on 127.0.0.1 with a
 * self-signed certificate (DIR/cloud.p12, made with the JDK's keytool when missing); accounts come
 * from the command line; gauges, batches, readings, pictures, jobs, links and report settings are
 * kept in DIR/cloud.db; files under DIR/package/ answer /positector/package/ (the firmware list).
 * It also stands in for the host threadCheckUpdate asks: /desktop_version.php and .txt answer the
 * number written in DIR/desktop_version.txt.
 * Run:   java -cp <program classpath> standin.cloudService DIR [PORT] user:password ...
 * Trust: -Djavax.net.ssl.trustStore=DIR/cloud.p12 -Djavax.net.ssl.trustStorePassword=changeit
 */
package standin;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class cloudService {
	public static final String storePassword = "changeit";
	static cloudService running;

	public int port;
	File dir;
	HttpsServer server;
	Connection db;
	String now; // time of the request being answered, as "yyyy-MM-dd HH:mm:ss" UTC

	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.out.println("usage: standin.cloudService DIR [PORT] [user:password ...]");
			return;
		}
		int port = 8443;
		int first = 1;
		if (args.length > 1 && args[1].matches("\\d+")) {
			port = Integer.parseInt(args[1]);
			first = 2;
		}
		start(port, new File(args[0]), Arrays.copyOfRange(args, first, args.length));
		System.out.println("cloud service at https://localhost:" + running.port + " trust store " + new File(args[0], "cloud.p12").getAbsolutePath() + " password " + storePassword);
	}

	/**
	 * Starts the service on 127.0.0.1:port (0 picks a free port) with its files in dir. Each
	 * account is "user:password"; the password is kept as its MD5, which is what the program sends.
	 */
	public static synchronized cloudService start(int port, File dir, String... accounts) throws Exception {
		cloudService s = new cloudService();
		s.dir = dir;
		new File(dir, "package").mkdirs();
		File list = new File(dir, "package" + File.separator + "positest_firmware_list.txt");
		if (!list.exists()) list.createNewFile(); // no firmware known: an empty list
		File store = new File(dir, "cloud.p12");
		if (!store.exists()) {
			Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin" + File.separator + "keytool").getPath(),
					"-genkeypair", "-alias", "cloud", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
					"-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12",
					"-keystore", store.getPath(), "-storepass", storePassword, "-keypass", storePassword).inheritIO().start();
			if (p.waitFor() != 0) throw new IOException("keytool failed");
		}
		s.db = DriverManager.getConnection("jdbc:sqlite:" + new File(dir, "cloud.db").getPath());
		Statement st = s.db.createStatement();
		for (String sql : new String[] {
				"CREATE TABLE IF NOT EXISTS account (user TEXT PRIMARY KEY, password TEXT);",
				"CREATE TABLE IF NOT EXISTS gage (sn TEXT PRIMARY KEY, gkey TEXT);",
				"CREATE TABLE IF NOT EXISTS account_gage (user TEXT, sn TEXT, PRIMARY KEY (user, sn));",
				"CREATE TABLE IF NOT EXISTS rb (batch_uid TEXT PRIMARY KEY, gagesn TEXT, batch_name TEXT, timestamp INTEGER, probe_type TEXT, probe_sn TEXT, vpr TEXT, coating TEXT, substrate TEXT, cal_name TEXT, batch_defn TEXT, note_text TEXT, bad TEXT, custom_fields TEXT, cal_adj TEXT, gage_type TEXT, modified TEXT);",
				"CREATE TABLE IF NOT EXISTS b (batch_uid TEXT, seq_no TEXT, value_no TEXT, set_no TEXT, value TEXT, significant TEXT, units TEXT, timestamp INTEGER, attr TEXT, cal_adjustment TEXT, ignored TEXT, note_text TEXT, location TEXT, modified TEXT, PRIMARY KEY (batch_uid, seq_no, value_no));",
				"CREATE TABLE IF NOT EXISTS pic (batch_uid TEXT, source TEXT, seq_no TEXT, label TEXT, picture TEXT, modified TEXT, PRIMARY KEY (batch_uid, source, seq_no, label));",
				"CREATE TABLE IF NOT EXISTS j (user TEXT, job_id TEXT, job_name TEXT, timestamp INTEGER, note_text TEXT, custom_fields TEXT, parent_id TEXT, picture TEXT, modified TEXT, pic_modified TEXT, PRIMARY KEY (user, job_id));",
				"CREATE TABLE IF NOT EXISTS jbl (user TEXT, job_id TEXT, batch_uid TEXT, ignored TEXT, priority TEXT, PRIMARY KEY (user, job_id, batch_uid));",
				"CREATE TABLE IF NOT EXISTS config (user TEXT, c_id TEXT, c_name TEXT, json TEXT, modified TEXT, PRIMARY KEY (user, c_id));"}) {
			st.executeUpdate(sql);
		}
		st.close();
		for (String a : accounts) {
			s.update("REPLACE INTO account (user, password) VALUES (?,?);", a.substring(0, a.indexOf(':')), md5(a.substring(a.indexOf(':') + 1)));
		}
		s.db.setAutoCommit(false);

		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(Files.newInputStream(store.toPath()), storePassword.toCharArray());
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, storePassword.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		s.server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		s.server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		s.server.createContext("/positector/desktop/", ex -> s.desktop(ex));
		s.server.createContext("/positector/package/", ex -> s.file(ex));
		s.server.createContext("/desktop_version.", ex -> s.version(ex));
		s.server.start();
		s.port = s.server.getAddress().getPort();
		running = s;
		return s;
	}

	public static synchronized void stop() {
		if (running == null) return;
		running.server.stop(0);
		try {
			running.db.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		running = null;
	}

	// GET of desktop_version.php or .txt: the newest desktop version, as written in
	// DIR/desktop_version.txt
	void version(HttpExchange ex) throws IOException {
		File f = new File(dir, "desktop_version.txt");
		if (f.isFile()) send(ex, 200, Files.readAllBytes(f.toPath()));
		else send(ex, 404, new byte[0]);
	}

	// GET of a file under DIR/package/
	void file(HttpExchange ex) throws IOException {
		File f = new File(new File(dir, "package"), ex.getRequestURI().getPath().substring("/positector/package/".length()));
		if (f.isFile()) send(ex, 200, Files.readAllBytes(f.toPath()));
		else send(ex, 404, new byte[0]);
	}

	// POST of form data to /positector/desktop/<file>; answers text lines
	void desktop(HttpExchange ex) throws IOException {
		String file = ex.getRequestURI().getPath().substring("/positector/desktop/".length());
		HashMap<String, String> p = new HashMap<String, String>();
		for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
			if (pair.indexOf('=') > 0) p.put(URLDecoder.decode(pair.substring(0, pair.indexOf('=')), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), StandardCharsets.UTF_8));
		}
		StringBuilder out = new StringBuilder();
		int code = 200;
		synchronized (this) {
			SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			f.setTimeZone(TimeZone.getTimeZone("UTC"));
			now = f.format(new Date());
			try {
				switch (file) {
				case "userChecker.php" : userChecker(p, out); break;
				case "registerPosiTest.php" : register(p, out); break;
				case "unregisterPosiTest.php" : unregister(p, out); break;
				case "desktop_upload.php" : upload(p, out); break;
				case "desktop_download.php" : download(p, out); break;
				case "desktop_deleted_check.php" : deletedCheck(p, out); break;
				case "desktop_delete.php" : delete(p, out); break;
				case "desktop_upload_job.php" : uploadJobs(p, out); break;
				case "desktop_download_job.php" : downloadJobs(p, out); break;
				default : code = 404; break;
				}
				db.commit();
			} catch (Exception e) {
				e.printStackTrace();
				try {
					db.rollback();
				} catch (Exception e2) {
					e2.printStackTrace();
				}
				code = 500;
				out.setLength(0);
			}
		}
		send(ex, code, out.toString().getBytes(StandardCharsets.UTF_8));
	}

	static void send(HttpExchange ex, int code, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		if (body.length > 0) ex.getResponseBody().write(body);
		ex.close();
	}

	// "true", then the account's gauges and their keys on the next two lines
	void userChecker(HashMap<String, String> p, StringBuilder out) throws Exception {
		if (!account(p)) {
			out.append("false\n");
			return;
		}
		ArrayList<String> sns = new ArrayList<String>();
		ArrayList<String> keys = new ArrayList<String>();
		for (String[] r : query("SELECT gage.sn, gage.gkey FROM gage JOIN account_gage ON gage.sn=account_gage.sn WHERE account_gage.user=? ORDER BY gage.sn;", p.get("user"))) {
			sns.add(r[0]);
			keys.add(r[1]);
		}
		out.append("true\n" + String.join(",", sns) + "\n" + String.join(",", keys) + "\n");
	}

	// A gauge is known by the first key it is registered with; later registrations need the same key.
	void register(HashMap<String, String> p, StringBuilder out) throws Exception {
		if (!account(p)) {
			out.append("nack,invalid user\n");
			return;
		}
		String sn = p.get("gage");
		String gk = p.get("gk") == null ? "" : p.get("gk");
		String key = gageKey(sn);
		if (gk.length() == 0) {
			out.append(key == null ? "nack,invalid key\n" : "nack,has key," + sn + "\n");
			return;
		}
		if (key == null) update("INSERT INTO gage (sn, gkey) VALUES (?,?);", sn, gk);
		else if (!key.equals(gk)) {
			out.append("nack,invalid key\n");
			return;
		}
		update("INSERT OR IGNORE INTO account_gage (user, sn) VALUES (?,?);", p.get("user"), sn);
		out.append("ack,registered," + sn + "," + gk + "\n");
	}

	void unregister(HashMap<String, String> p, StringBuilder out) throws Exception {
		if (!account(p)) {
			out.append("nack,invalid user\n");
			return;
		}
		update("DELETE FROM account_gage WHERE user=? AND sn=?;", p.get("user"), p.get("gage"));
		out.append("ack,unregistered," + p.get("gage") + "\n");
	}

	// Lines from database.exportToNet(SNs): rb, b and pic (rb, b, p) records of the gauges sent.
	void upload(HashMap<String, String> p, StringBuilder out) throws Exception {
		Set<String> ok = gauges(p);
		HashMap<String, String> batchGage = new HashMap<String, String>();
		for (String line : data(p)) {
			String[] f = line.split(",", -1);
			switch (f[0]) {
			case "rb" :
				if (!ok.contains(f[1])) {
					out.append("error,rb," + f[2] + "\n");
					break;
				}
				// an optional 17th field carries gage_type; without it the stored one stays
				update("INSERT INTO rb (batch_uid, gagesn, batch_name, timestamp, probe_type, probe_sn, vpr, coating, substrate, cal_name, batch_defn, note_text, bad, custom_fields, cal_adj, gage_type, modified) "
						+ "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?) ON CONFLICT (batch_uid) DO UPDATE SET gagesn=excluded.gagesn, batch_name=excluded.batch_name, timestamp=excluded.timestamp, "
						+ "probe_type=excluded.probe_type, probe_sn=excluded.probe_sn, vpr=excluded.vpr, coating=excluded.coating, substrate=excluded.substrate, cal_name=excluded.cal_name, "
						+ "batch_defn=excluded.batch_defn, note_text=excluded.note_text, bad=excluded.bad, custom_fields=excluded.custom_fields, cal_adj=excluded.cal_adj, "
						+ "gage_type=coalesce(excluded.gage_type, rb.gage_type), modified=excluded.modified;",
						f[2], f[1], text(f[3]), unix(f[4]), f[5], f[6], f[7], text(f[8]), text(f[9]), text(f[10]), text(f[11]), text(f[12]), f[13], text(f[14]), text(f[15]),
						f.length > 16 ? text(f[16]) : null, now);
				batchGage.put(f[2], f[1]);
				out.append("rb," + f[2] + "\n");
				break;
			case "b" :
				if (!ok.contains(gageOf(f[1], batchGage))) {
					out.append("error,b," + f[1] + "\n");
					break;
				}
				// an optional 15th field carries location
				update("REPLACE INTO b (batch_uid, seq_no, value_no, set_no, value, significant, units, timestamp, attr, cal_adjustment, ignored, note_text, location, modified) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?);",
						f[1], f[2], f[3], f[4], f[5], f[6], text(f[7]), unix(f[8]), text(f[9]), text(f[10]), f[11], text(f[12]), f.length > 14 ? f[14] : "", now);
				out.append("b," + f[1] + "," + f[2] + "," + f[3] + "\n");
				break;
			case "pic" :
				if (!ok.contains(gageOf(f[4], batchGage))) {
					out.append("error,pic" + f[1] + "," + f[4] + "\n");
					break;
				}
				update("REPLACE INTO pic (batch_uid, source, seq_no, label, picture, modified) VALUES (?,?,?,?,?,?);",
						f[4], f[1].toUpperCase(), f[1].equals("b") ? f[5] : "", f[1].equals("p") ? f[5] : "", f[3], now);
				out.append("pic" + f[1] + "," + f[4] + "\n");
				break;
			default :
				break;
			}
		}
	}

	// What changed since date for the gauges sent, then "end,date,date,now": one pass holds it all.
	void download(HashMap<String, String> p, StringBuilder out) throws Exception {
		List<String> sns = sns(p.get("gages"));
		Set<String> ok = gauges(p);
		if (sns.isEmpty() || ok.size() != new HashSet<String>(sns).size()) {
			out.append("invalid\n");
			return;
		}
		String in = String.join(",", Collections.nCopies(ok.size(), "?"));
		ArrayList<Object> args = new ArrayList<Object>(ok);
		args.add(p.get("date"));
		Object[] a = args.toArray();
		for (String[] r : query("SELECT batch_uid, batch_name, timestamp, coating, substrate, cal_name, gagesn, probe_type, probe_sn, vpr, note_text, batch_defn, bad, custom_fields, gage_type, cal_adj "
				+ "FROM rb WHERE gagesn IN (" + in + ") AND modified>=?;", a)) {
			out.append("rb," + r[0] + "," + b64(r[1]) + "," + r[2] + "," + r[3] + "," + r[4] + "," + b64(r[5]) + "," + r[6] + "," + r[7] + "," + r[8] + "," + r[9] + ","
					+ b64(r[10]) + "," + b64(r[11]) + "," + r[12] + "," + b64(r[13]) + "," + b64(r[14]) + "," + b64(r[15]) + "\n");
		}
		for (String[] r : query("SELECT b.batch_uid, b.seq_no, b.value, b.significant, b.units, b.timestamp, b.value_no, b.set_no, b.location, b.attr, b.note_text, b.cal_adjustment, b.ignored, rb.bad "
				+ "FROM b JOIN rb ON b.batch_uid=rb.batch_uid WHERE rb.gagesn IN (" + in + ") AND b.modified>=?;", a)) {
			out.append("b," + r[0] + "," + r[1] + "," + r[2] + "," + r[3] + "," + b64(r[4]) + "," + r[5] + "," + r[6] + "," + r[7] + "," + r[8] + ","
					+ b64(r[9]) + "," + b64(r[10]) + "," + b64(r[11]) + "," + r[12] + "," + r[13] + "\n");
		}
		for (String[] r : query("SELECT pic.batch_uid, pic.source, pic.seq_no, pic.picture, pic.label, rb.bad FROM pic JOIN rb ON pic.batch_uid=rb.batch_uid WHERE rb.gagesn IN (" + in + ") AND pic.modified>=?;", a)) {
			out.append("pic," + r[0] + "," + r[1] + "," + r[2] + "," + r[3] + "," + b64(r[4]) + "," + r[5] + "\n");
		}
		out.append("end," + p.get("date") + "," + p.get("date") + "," + now + "\n");
	}

	// One line: the asked batch uids and job ids the service holds.
	void deletedCheck(HashMap<String, String> p, StringBuilder out) throws Exception {
		ArrayList<String> held = new ArrayList<String>();
		for (String uid : p.get("batches").replace("\"", "").split(",")) {
			if (uid.length() > 0 && !query("SELECT 1 FROM rb WHERE batch_uid=?;", uid).isEmpty()) held.add(uid);
		}
		for (String id : p.get("jobs").replace("\"", "").split(",")) {
			if (id.length() > 0 && !query("SELECT 1 FROM j WHERE job_id=?;", id).isEmpty()) held.add(id);
		}
		out.append(String.join(",", held) + "\n");
	}

	// Lines "delete,<j|config|rb>,<id>"; each one done is answered "ack,del,<type>,<id>".
	void delete(HashMap<String, String> p, StringBuilder out) throws Exception {
		boolean acct = account(p);
		Set<String> ok = gauges(p);
		if (acct) {
			for (String[] r : query("SELECT sn FROM account_gage WHERE user=?;", p.get("user"))) ok.add(r[0]);
		}
		for (String line : data(p)) {
			String[] f = line.split(",", -1);
			if (f.length < 3 || !f[0].equals("delete")) continue;
			if (f[1].equals("rb")) {
				List<String[]> r = query("SELECT gagesn FROM rb WHERE batch_uid=?;", f[2]);
				if (!r.isEmpty() && !ok.contains(r.get(0)[0])) continue;
				update("DELETE FROM rb WHERE batch_uid=?;", f[2]);
				update("DELETE FROM b WHERE batch_uid=?;", f[2]);
				update("DELETE FROM pic WHERE batch_uid=?;", f[2]);
			} else if (acct && f[1].equals("j")) {
				update("DELETE FROM j WHERE user=? AND job_id=?;", p.get("user"), f[2]);
				update("DELETE FROM jbl WHERE user=? AND job_id=?;", p.get("user"), f[2]);
			} else if (acct && f[1].equals("config")) {
				update("DELETE FROM config WHERE user=? AND c_id=?;", p.get("user"), f[2]);
			} else continue;
			out.append("ack,del," + f[1] + "," + f[2] + "\n");
		}
	}

	// Lines from database.exportToNet(): j, jbl, pic,j and config records of the account.
	void uploadJobs(HashMap<String, String> p, StringBuilder out) throws Exception {
		if (!account(p)) {
			out.append("invalid\n");
			return;
		}
		String user = p.get("user");
		for (String line : data(p)) {
			String[] f = line.split(",", -1);
			switch (f[0]) {
			case "j" :
				update("INSERT INTO j (user, job_id, job_name, timestamp, note_text, custom_fields, parent_id, modified) VALUES (?,?,?,?,?,?,?,?) "
						+ "ON CONFLICT (user, job_id) DO UPDATE SET job_name=excluded.job_name, timestamp=excluded.timestamp, note_text=excluded.note_text, "
						+ "custom_fields=excluded.custom_fields, parent_id=excluded.parent_id, modified=excluded.modified;",
						user, f[1], text(f[2]), unix(f[3]), text(f[4]), text(f[5]), f[6].equals("null") ? "" : f[6], now);
				// the job's links follow it in the same upload and replace the kept ones
				update("DELETE FROM jbl WHERE user=? AND job_id=?;", user, f[1]);
				out.append("j," + f[1] + "\n");
				break;
			case "jbl" :
				update("REPLACE INTO jbl (user, job_id, batch_uid, ignored, priority) VALUES (?,?,?,?,?);", user, f[1], f[2], f[3], f[4]);
				out.append("jbl," + f[1] + "," + f[2] + "\n");
				break;
			case "pic" :
				if (update("UPDATE j SET picture=?, pic_modified=? WHERE user=? AND job_id=?;", f[3], now, user, f[2]) == 0) out.append("error,picj," + f[2] + "\n");
				else out.append("picj," + f[2] + "\n");
				break;
			case "config" :
				update("REPLACE INTO config (user, c_id, c_name, json, modified) VALUES (?,?,?,?,?);", user, f[1], text(f[2]), text(f[3]), now);
				out.append("config," + f[1] + "\n");
				break;
			default :
				break;
			}
		}
	}

	void downloadJobs(HashMap<String, String> p, StringBuilder out) throws Exception {
		if (!account(p)) {
			out.append("invalid\n");
			return;
		}
		String user = p.get("user");
		String date = p.get("date");
		for (String[] r : query("SELECT job_id, job_name, timestamp, note_text, custom_fields, parent_id FROM j WHERE user=? AND modified>=?;", user, date)) {
			out.append("j," + r[0] + "," + b64(r[1]) + "," + r[2] + "," + b64(r[3]) + "," + b64(r[4]) + "," + r[5] + "\n");
			for (String[] l : query("SELECT job_id, batch_uid, ignored, priority FROM jbl WHERE user=? AND job_id=?;", user, r[0])) {
				out.append("jbl," + l[0] + "," + l[1] + "," + l[2] + "," + l[3] + "\n");
			}
		}
		for (String[] r : query("SELECT job_id, picture FROM j WHERE user=? AND pic_modified>=?;", user, date)) {
			out.append("pic,j," + r[0] + "," + r[1] + "\n");
		}
		for (String[] r : query("SELECT c_id, c_name, json FROM config WHERE user=? AND modified>=?;", user, date)) {
			out.append("config," + r[0] + "," + b64(r[1]) + "," + b64(r[2]) + "\n");
		}
	}

	boolean account(HashMap<String, String> p) throws Exception {
		return !query("SELECT 1 FROM account WHERE user=? AND password=?;", p.get("user"), p.get("password")).isEmpty();
	}

	String gageKey(String sn) throws Exception {
		List<String[]> r = query("SELECT gkey FROM gage WHERE sn=?;", sn);
		return r.isEmpty() ? null : r.get(0)[0];
	}

	// gauge of a batch, from this upload or from the kept batches
	String gageOf(String uid, HashMap<String, String> batchGage) throws Exception {
		if (!batchGage.containsKey(uid)) {
			List<String[]> r = query("SELECT gagesn FROM rb WHERE batch_uid=?;", uid);
			batchGage.put(uid, r.isEmpty() ? null : r.get(0)[0]);
		}
		return batchGage.get(uid);
	}

	// gauges sent ("'sn','sn'" with keys "key,key" in the same order) whose key matches
	Set<String> gauges(HashMap<String, String> p) throws Exception {
		Set<String> ret = new HashSet<String>();
		List<String> sns = sns(p.get("gages"));
		String[] keys = p.get("keys") == null ? new String[0] : p.get("keys").split(",", -1);
		for (int i = 0; i < sns.size() && i < keys.length; i++) {
			if (keys[i].equals(gageKey(sns.get(i)))) ret.add(sns.get(i));
		}
		return ret;
	}

	static List<String> sns(String gages) {
		ArrayList<String> ret = new ArrayList<String>();
		if (gages == null) return ret;
		for (String s : gages.split(",")) {
			if (s.startsWith("'") && s.endsWith("'") && s.length() > 1) s = s.substring(1, s.length() - 1).replace("''", "'");
			if (s.length() > 0) ret.add(s);
		}
		return ret;
	}

	static String[] data(HashMap<String, String> p) {
		return p.get("data") == null ? new String[0] : p.get("data").split("\n");
	}

	List<String[]> query(String sql, Object... args) throws Exception {
		ArrayList<String[]> ret = new ArrayList<String[]>();
		PreparedStatement st = db.prepareStatement(sql);
		for (int i = 0; i < args.length; i++) st.setObject(i + 1, args[i]);
		ResultSet rs = st.executeQuery();
		int n = rs.getMetaData().getColumnCount();
		while (rs.next()) {
			String[] r = new String[n];
			for (int i = 0; i < n; i++) r[i] = rs.getString(i + 1) == null ? "" : rs.getString(i + 1);
			ret.add(r);
		}
		rs.close();
		st.close();
		return ret;
	}

	int update(String sql, Object... args) throws Exception {
		PreparedStatement st = db.prepareStatement(sql);
		for (int i = 0; i < args.length; i++) st.setObject(i + 1, args[i]);
		int ret = st.executeUpdate();
		st.close();
		return ret;
	}

	static String b64(String s) {
		return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
	}

	static String text(String b64) {
		return new String(Base64.getMimeDecoder().decode(b64), StandardCharsets.UTF_8);
	}

	// the program's date text read as UTC, as util.unixToDate writes it back; 0 when unreadable
	static long unix(String date) {
		try {
			SimpleDateFormat f = new SimpleDateFormat(date.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd");
			f.setTimeZone(TimeZone.getTimeZone("UTC"));
			return f.parse(date).getTime() / 1000;
		} catch (Exception e) {
			return 0;
		}
	}

	static String md5(String s) throws Exception {
		return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))));
	}
}
