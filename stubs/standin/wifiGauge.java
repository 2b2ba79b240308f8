/*
 * Stand-in for a WiFi gauge. It serves a gauge drive folder (default stubs/drive) over HTTP under
 * /usbms, with HTML directory listings of the kind importWifi reads, on 127.0.0.1, and advertises
 * it over mDNS as _http._tcp.local. named with importWifi's first search prefix and the gage_sn
 * from the folder's Gage_info.txt. Nothing leaves the loopback interface.
 */
package standin;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class wifiGauge {
	static HttpServer server;
	static JmDNS jmdns;

	/**
	 * Starts serving folder and advertises it. Returns the advertised service name.
	 */
	public static String start(String folder) throws Exception {
		final File root = new File(folder).getCanonicalFile();
		String sn = "";
		for (String line : Files.readAllLines(new File(root, "Gage_info.txt").toPath())) {
			if (line.startsWith("gage_sn:")) sn = line.substring(8).trim();
		}
		// the name prefix is the one importWifi searches for
		Field f = com.taltevik.posisoft.importWifi.class.getDeclaredField("searchHostnames");
		f.setAccessible(true);
		String name = ((String[]) f.get(null))[0] + sn;

		InetAddress lo = InetAddress.getLoopbackAddress();
		server = HttpServer.create(new InetSocketAddress(lo, 0), 0);
		server.createContext("/usbms", (HttpExchange ex) -> {
			String path = ex.getRequestURI().getPath().substring("/usbms".length());
			File file = new File(root, path).getCanonicalFile();
			byte[] body;
			int status = 200;
			if (!file.toPath().startsWith(root.toPath()) || !file.exists()) {
				status = 404;
				body = "<html><body><h1>Error 404</h1></body></html>\n".getBytes(StandardCharsets.UTF_8);
			} else if (file.isDirectory()) {
				// one link per line, absolute paths, folders end in '/'
				String rel = root.toPath().relativize(file.toPath()).toString().replace('\\', '/');
				String dir = "/usbms/" + (rel.isEmpty() ? "" : rel + "/");
				StringBuilder sb = new StringBuilder("<html><body><h1>Index of " + dir + "</h1>\n");
				String[] names = file.list();
				java.util.Arrays.sort(names);
				for (String n : names) {
					String href = dir + n + (new File(file, n).isDirectory() ? "/" : "");
					sb.append("<a href=\"").append(href).append("\">").append(n).append("</a><br>\n");
				}
				body = sb.append("</body></html>\n").toString().getBytes(StandardCharsets.UTF_8);
				ex.getResponseHeaders().set("Content-Type", "text/html");
			} else {
				body = Files.readAllBytes(file.toPath());
			}
			ex.sendResponseHeaders(status, body.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(body);
			}
		});
		server.start();

		jmdns = JmDNS.create(lo, "wifigauge");
		jmdns.registerService(ServiceInfo.create("_http._tcp.local.", name, server.getAddress().getPort(), ""));
		System.out.println("wifiGauge " + name + " serving " + root + " at http://" + lo.getHostAddress() + ":" + server.getAddress().getPort() + "/usbms");
		return name;
	}

	public static void stop() {
		try {
			if (jmdns != null) {
				jmdns.unregisterAllServices();
				jmdns.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (server != null) server.stop(0);
		jmdns = null;
		server = null;
	}

	// usage: java -cp <classes>:<deps> standin.wifiGauge [folder]   (stops on Ctrl-C)
	public static void main(String[] args) throws Exception {
		start(args.length > 0 ? args[0] : "stubs/drive");
		Runtime.getRuntime().addShutdownHook(new Thread(wifiGauge::stop));
		Thread.currentThread().join();
	}
}
