// Stand-in for the app's server: the YAChatManage web app (clientAPI calls + resources) on 127.0.0.1:8080.
package server;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

/**
 * Every request under /YAChatManage/ passes through handle. Files under resources/ and the
 * download page are served from disk. A GET to a registered page runs that page. Otherwise the
 * query fields and the body fields (form or multipart) are merged into one map, with the body
 * winning on a clash, and passed to the API handler while the Store.class lock is held. A failure
 * inside a handler becomes a JSON reply carrying result and msg; anything thrown outside a handler
 * becomes a 500. Uploads go to a temp directory that reset creates and that stop, reset or JVM
 * exit deletes. Resource lookups check the uploads before the bundled resources folder and refuse
 * any path that normalises outside both.
 */
public class StandInServer {
	// POST (or GET) clientAPI/<name> -> JSON; each area class registers its endpoints here
	static final Map<String, Api> API = new HashMap<>();

	// GET clientAPI/<name> that answer an image or page instead of JSON; gets the raw query string
	interface Page {
		void get(HttpExchange ex, String rawQuery) throws IOException;
	}

	static final Map<String, Page> PAGES = new HashMap<>();
	static final Path dir = Paths.get(System.getProperty("standin.dir", "stubs/server"));
	static Path uploads;
	private static HttpServer server;

	static {
		AccountApi.register(API);
		GroupApi.register(API);
		FriendApi.register(API);
		PushApi.register(API);
		ChatApi.register(API);
		PlatformApi.register(API);	// after ChatApi: it takes the platform uploads (isGroup=2) of uploadMsgFile
		MomentsApi.register(API);
		PAGES.put("getCropImage", StandInServer::cropImage);
		PAGES.put("reportHelpView", (ex, q) -> resource(ex, "report_help.html"));	// reportActivity's "report rules" link
		Runtime.getRuntime().addShutdownHook(new Thread(StandInServer::deleteUploads));
	}

	public static void main(String[] args) throws Exception {
		start(args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("standin.port", 8080));
		System.out.println("stand-in server: http://127.0.0.1:" + server.getAddress().getPort() + "/YAChatManage/");
		Thread.currentThread().join();
	}

	public static void start() throws IOException {
		start(Integer.getInteger("standin.port", 8080));
	}

	public static synchronized void start(int port) throws IOException {
		if (server != null)
			return;
		reset();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/YAChatManage/", StandInServer::handle);
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stand-in-server");
			t.setDaemon(true);
			return t;
		}));
		server.start();
	}

	public static synchronized void stop() {
		if (server != null)
			server.stop(0);
		server = null;
		deleteUploads();
	}

	// back to the seed data, uploaded files removed
	public static void reset() {
		synchronized (Store.class) {
			deleteUploads();
			try {
				uploads = Files.createTempDirectory("standin-uploads");
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			Store.reset();
		}
	}

	static void deleteUploads() {
		synchronized (Store.class) {
			if (uploads != null)
				try (Stream<Path> s = Files.walk(uploads)) {
					s.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
				} catch (IOException e) {
					e.printStackTrace();
				}
			uploads = null;
		}
	}

	// stores an upload so that GET resources/<rel> serves it
	static void save(String rel, byte[] data) throws IOException {
		Path f = uploads.resolve(rel).normalize();
		if (!f.startsWith(uploads))
			throw Api.fail("-1", "bad path");
		Files.createDirectories(f.getParent());
		Files.write(f, data);
	}

	static void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath().substring("/YAChatManage/".length());
			String query = ex.getRequestURI().getRawQuery();
			if (path.startsWith("resources/")) {
				resource(ex, path.substring("resources/".length()));
				return;
			}
			if (path.equals("App/download")) {	// the "share with friends" page: the app's download link
				resource(ex, "app_download.html");
				return;
			}
			String name = path.startsWith("clientAPI/") ? path.substring("clientAPI/".length()) : "";
			Page page = PAGES.get(name);
			Api api = API.get(name);
			if (page != null && ex.getRequestMethod().equals("GET")) {
				page.get(ex, query == null ? "" : query);
				return;
			}
			if (api == null) {
				send(ex, 404, "text/plain", ("no such endpoint: " + path).getBytes(StandardCharsets.UTF_8));
				return;
			}
			Map<String, String> p = new HashMap<>();
			Map<String, Api.Upload> files = new HashMap<>();
			form(query, p);
			byte[] body = ex.getRequestBody().readAllBytes();
			String ct = ex.getRequestHeaders().getFirst("Content-Type");
			if (ct != null && ct.toLowerCase().startsWith("multipart/form-data"))
				multipart(body, attr(ct, "boundary"), p, files);
			else
				form(new String(body, StandardCharsets.UTF_8), p);
			JSONObject reply;
			synchronized (Store.class) {
				try {
					reply = api.call(p, files);
				} catch (Api.Fail f) {
					reply = new JSONObject(true);
					reply.put("result", f.result);
					reply.put("msg", f.getMessage());
				} catch (Exception e) {
					e.printStackTrace();
					reply = new JSONObject(true);
					reply.put("result", "-1");
					reply.put("msg", "参数错误");
				}
			}
			send(ex, 200, "application/json;charset=UTF-8", reply.toJSONString().getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	static void resource(HttpExchange ex, String rel) throws IOException {
		Path f = find(rel);
		if (f == null) {
			send(ex, 404, "text/plain", ("not found: " + rel).getBytes(StandardCharsets.UTF_8));
			return;
		}
		String type = URLConnection.guessContentTypeFromName(f.getFileName().toString());
		send(ex, 200, type == null ? "application/octet-stream" : type, Files.readAllBytes(f));
	}

	// resources/<rel>: an upload, else a file of stubs/server/resources; null if neither
	static Path find(String rel) {
		for (Path base : new Path[] { uploads, dir.resolve("resources") }) {
			Path f = base.resolve(rel).normalize();
			if (f.startsWith(base) && Files.isRegularFile(f))
				return f;
		}
		return null;
	}

	// getCropImage?url=<full image URL, not encoded>&w=..&h=..: the image scaled to cover w x h and cropped to it around
	// its centre, in its own format; what is not a w x h request for a readable image is answered as it is
	static void cropImage(HttpExchange ex, String q) throws IOException {
		int s = q.indexOf("url="), e = q.lastIndexOf("&w=");
		String url = s < 0 ? "" : q.substring(s + 4, e > s ? e : q.length());
		int r = url.indexOf("/YAChatManage/resources/");
		if (url.indexOf('?') >= 0)
			url = url.substring(0, url.indexOf('?'));
		String rel = r < 0 ? "" : URLDecoder.decode(url.substring(r + "/YAChatManage/resources/".length()), StandardCharsets.UTF_8);
		Map<String, String> p = new HashMap<>();
		form(e < 0 ? "" : q.substring(e + 1), p);
		Path f = find(rel);
		BufferedImage img = null;
		try {
			img = f == null ? null : ImageIO.read(f.toFile());
		} catch (IOException bad) {
			// not an image ImageIO can read: answered as it is
		}
		int w = size(p.get("w")), h = size(p.get("h"));
		if (img == null || w == 0 || h == 0) {
			resource(ex, rel);
			return;
		}
		String name = f.getFileName().toString().toLowerCase();
		boolean png = name.endsWith(".png") || name.endsWith(".gif");
		BufferedImage out = new BufferedImage(w, h, png ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
		double scale = Math.max((double) w / img.getWidth(), (double) h / img.getHeight());
		int sw = (int) Math.ceil(img.getWidth() * scale), sh = (int) Math.ceil(img.getHeight() * scale);
		Graphics2D g = out.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(img, (w - sw) / 2, (h - sh) / 2, sw, sh, null);
		g.dispose();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(out, png ? "png" : "jpg", bytes);
		send(ex, 200, png ? "image/png" : "image/jpeg", bytes.toByteArray());
	}

	// a thumbnail side: 1 to 2000 pixels, else 0
	static int size(String s) {
		int n = s != null && s.matches("\\d{1,4}") ? Integer.parseInt(s) : 0;
		return n <= 2000 ? n : 0;
	}

	static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
		if (data.length > 0)
			ex.getResponseBody().write(data);
	}

	static void form(String s, Map<String, String> p) {
		if (s == null || s.isEmpty())
			return;
		for (String kv : s.split("&")) {
			int i = kv.indexOf('=');
			String k = i < 0 ? kv : kv.substring(0, i), v = i < 0 ? "" : kv.substring(i + 1);
			p.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
	}

	static String attr(String header, String key) {
		Matcher m = Pattern.compile("(?:^|[;\\s])" + key + "=(\"([^\"]*)\"|[^;\\s]*)", Pattern.CASE_INSENSITIVE).matcher(header);
		return !m.find() ? null : m.group(2) != null ? m.group(2) : m.group(1);
	}

	// multipart/form-data: parts with a filename (or a non-text type) are files, the rest UTF-8 text fields
	static void multipart(byte[] b, String boundary, Map<String, String> p, Map<String, Api.Upload> files) {
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(b, delim, 0);
		while (pos >= 0 && pos + delim.length + 1 < b.length && b[pos + delim.length] != '-') {
			int start = pos + delim.length + 2, next = indexOf(b, delim, start);
			int headEnd = indexOf(b, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			if (next < 0 || headEnd < 0 || headEnd > next)
				break;
			String head = new String(b, start, headEnd - start, StandardCharsets.UTF_8);
			byte[] data = Arrays.copyOfRange(b, headEnd + 4, Math.max(headEnd + 4, next - 2));
			String name = attr(head, "name"), filename = attr(head, "filename");
			Matcher t = Pattern.compile("(?im)^content-type:\\s*(\\S+)").matcher(head);
			if (filename != null || (t.find() && !t.group(1).toLowerCase().startsWith("text/")))
				files.put(name, new Api.Upload(filename == null ? "" : filename, data));
			else if (name != null)
				p.put(name, new String(data, StandardCharsets.UTF_8));
			pos = next;
		}
	}

	static int indexOf(byte[] b, byte[] x, int from) {
		outer: for (int i = Math.max(from, 0); i <= b.length - x.length; i++) {
			for (int j = 0; j < x.length; j++)
				if (b[i + j] != x[j])
					continue outer;
			return i;
		}
		return -1;
	}
}
