/*
 * Stand-in for the app-update server of the ZhongCi SDK's VersionUtils (a server that can't be had here): plain
 * HTTP on 127.0.0.1, reached through the string setting zhongci_update_url (http://127.0.0.1:1590/zcupdate/).
 *   GET /zcupdate/update?appId=..&version=..  -> the latest release published for appId:
 *       {"versionCode":n,"versionName":"..","updateInfo":"<appId>-<versionName>.apk","description":".."}
 *       ({"versionCode":0} when nothing is published)
 *   GET /zcupdate/download/<file>              -> the APK bytes of that release (404 when unknown)
 * Releases are kept in memory; main() publishes one sample release.
 */
package stubs.zhongci;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class UpdateServer {

	public static final int PORT = 1590;
	public static final String BASE = "/zcupdate/";

	private static class Release {
		int versionCode;
		String versionName;
		String description;
		byte[] apk;
	}

	private final Map<String, Release> latest = new HashMap<String, Release>();
	private final Map<String, byte[]> files = new HashMap<String, byte[]>();
	private final HttpServer server;

	private UpdateServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext(BASE, new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				answer(ex);
			}
		});
		server.start();
	}

	public static UpdateServer start(int port) throws IOException {
		return new UpdateServer(port);
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
		UpdateServer s = start(port);
		s.publish("com.velletix.com", 2, "1.1.0", "修复若干问题", "sample apk".getBytes("UTF-8"));
		System.out.println("ZhongCi update stand-in on http://127.0.0.1:" + port + BASE);
	}

	/** Publishes a release; it becomes the latest one of appId */
	public synchronized void publish(String appId, int versionCode, String versionName, String description,
			byte[] apk) {
		Release r = new Release();
		r.versionCode = versionCode;
		r.versionName = versionName;
		r.description = description;
		r.apk = apk;
		latest.put(appId, r);
		files.put(appId + "-" + versionName + ".apk", apk);
	}

	public void stop() {
		server.stop(0);
	}

	private void answer(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath().substring(BASE.length());
		Map<String, String> q = query(ex.getRequestURI().getRawQuery());
		byte[] body;
		String type = "application/json; charset=UTF-8";
		int status = 200;
		synchronized (this) {
			if (path.equals("update")) {
				String appId = q.get("appId");
				Release r = appId == null ? null : latest.get(appId);
				body = (r == null ? "{\"versionCode\":0}"
						: "{\"versionCode\":" + r.versionCode + ",\"versionName\":\"" + r.versionName
								+ "\",\"updateInfo\":\"" + appId + "-" + r.versionName + ".apk\",\"description\":\""
								+ r.description.replace("\"", "\\\"") + "\"}").getBytes("UTF-8");
			} else if (path.startsWith("download/") && files.containsKey(path.substring(9))) {
				body = files.get(path.substring(9));
				type = "application/vnd.android.package-archive";
			} else {
				body = "not found".getBytes("UTF-8");
				status = 404;
				type = "text/plain";
			}
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	private static Map<String, String> query(String raw) throws IOException {
		Map<String, String> m = new HashMap<String, String>();
		if (raw == null) {
			return m;
		}
		for (String kv : raw.split("&")) {
			int i = kv.indexOf('=');
			if (i > 0) {
				m.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
			}
		}
		return m;
	}
}
