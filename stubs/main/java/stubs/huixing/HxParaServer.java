// Stand-in for HuiXing's audio-parameter server (a server that can't be had here): plain HTTP on 127.0.0.1.
// GET .../LogIn?user=<maker>&pass=<model>[&para=P-D-Qdm-wm-posQdm-posWm-LB-MaxMin-vol] stores (with para) or
// returns the tuning kept for that phone: "SUCC" and then name/value lines, or "FAIL" for an unknown phone.
// POST .../upLoad?name=<file> keeps an uploaded recording.
package stubs.huixing;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HxParaServer {
	/** "maker/model" -> the nine tuning values as sent */
	public final Map<String, String> paras = new ConcurrentHashMap<String, String>();
	public final Map<String, byte[]> uploads = new ConcurrentHashMap<String, byte[]>();
	private final ServerSocket server;

	public static HxParaServer start(int port) throws Exception {
		return new HxParaServer(port);
	}

	private HxParaServer(int port) throws Exception {
		server = new ServerSocket(port, 10, InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread() {
			public void run() {
				while (!server.isClosed()) {
					try {
						serve(server.accept());
					} catch (Exception e) {
						// closed, or a client that went away
					}
				}
			}
		};
		t.setDaemon(true);
		t.start();
	}

	/** The base URL the SDK's "paraUrl" setting takes. */
	public String url() {
		return "http://127.0.0.1:" + server.getLocalPort() + "/hxpara/";
	}

	public void stop() throws Exception {
		server.close();
	}

	private void serve(Socket s) throws Exception {
		try {
			InputStream in = s.getInputStream();
			String head = "";
			while (!head.endsWith("\r\n\r\n"))
				head += (char) in.read();
			String[] line = head.split(" ");
			String path = line[1];
			int q = path.indexOf('?');
			Map<String, String> args = new HashMap<String, String>();
			if (q > 0)
				for (String kv : path.substring(q + 1).split("&")) {
					int e = kv.indexOf('=');
					args.put(kv.substring(0, e), URLDecoder.decode(kv.substring(e + 1), "UTF-8"));
				}
			String body;
			if (path.substring(0, q < 0 ? path.length() : q).endsWith("upLoad")) {
				int len = 0;
				for (String h : head.split("\r\n"))
					if (h.toLowerCase().startsWith("content-length:"))
						len = Integer.parseInt(h.substring(15).trim());
				ByteArrayOutputStream data = new ByteArrayOutputStream();
				for (int i = 0; i < len; i++)
					data.write(in.read());
				uploads.put(String.valueOf(args.get("name")), data.toByteArray());
				body = "SUCC\n";
			} else {
				String who = args.get("user") + "/" + args.get("pass");
				if (args.containsKey("para")) {
					paras.put(who, args.get("para"));
					body = "SUCC\n";
				} else if (paras.containsKey(who)) {
					String[] p = paras.get(who).split("-");
					body = "SUCC\nrecHZ\n44100\nplayHZ\n44100\nDevSendBit0Cnt\n" + p[1] + "\nPhoneSendBit0Cnt\n" + p[0]
							+ "\nQdmLen\n" + p[2] + "\nallPrb\n0\n";
				} else
					body = "FAIL\n";
			}
			byte[] b = body.getBytes("UTF-8");
			OutputStream out = s.getOutputStream();
			out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\nContent-Length: " + b.length
					+ "\r\nConnection: close\r\n\r\n").getBytes());
			out.write(b);
			out.flush();
		} finally {
			s.close();
		}
	}
}
