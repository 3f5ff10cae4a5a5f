/*
 * Stand-in for the reports web service that the app posts to
 * (https://reports.example/riocontradengue/webservice.php?method=addReport),
 * which can't be had here. It takes addReport's form post, keeps each report
 * and answers with JSON computed from what it kept; any other method gets an
 * error. It serves HTTPS with the key store named by javax.net.ssl.keyStore
 * (the build makes target/reports.p12 for reports.example). Run it as the
 * README says (it listens on 127.0.0.1:443, so as root); the tests start the
 * same class.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLContext;

public class ReportsWebService {

	public final List<Map<String, String>> reports = new CopyOnWriteArrayList<Map<String, String>>();
	private final HttpsServer server;

	public ReportsWebService(int port) throws Exception {
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
		server.createContext("/riocontradengue/webservice.php", this::handle);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private static Map<String, String> parse(String encoded) {
		Map<String, String> fields = new LinkedHashMap<String, String>();
		if (encoded == null || encoded.isEmpty())
			return fields;
		for (String pair : encoded.split("&")) {
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			// the app's UrlEncodedFormEntity encodes as ISO-8859-1
			fields.put(URLDecoder.decode(name, StandardCharsets.ISO_8859_1),
					URLDecoder.decode(value, StandardCharsets.ISO_8859_1));
		}
		return fields;
	}

	private void handle(HttpExchange exchange) throws IOException {
		String method = parse(exchange.getRequestURI().getRawQuery()).get("method");
		int status;
		String json;
		if ("addReport".equals(method) && "POST".equals(exchange.getRequestMethod())) {
			Map<String, String> report = parse(new String(exchange.getRequestBody().readAllBytes(),
					StandardCharsets.ISO_8859_1));
			reports.add(report);
			System.out.println("report " + reports.size() + ": " + summary(report));
			status = 200;
			json = "[{\"id\":" + reports.size() + ",\"reportType\":\"" + report.getOrDefault("reportType", "")
					+ "\",\"pictureBytes\":" + report.getOrDefault("picture", "").replaceAll("\\s", "").length() * 3 / 4
					+ "}]";
		} else {
			status = 400;
			json = "{\"error\":\"unknown method: " + method + "\"}";
		}
		byte[] body = json.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static String summary(Map<String, String> report) {
		Map<String, String> shown = new LinkedHashMap<String, String>(report);
		if (shown.containsKey("picture"))
			shown.put("picture", shown.get("picture").length() + " Base64 characters");
		return shown.toString();
	}

	public static void main(String[] args) throws Exception {
		new ReportsWebService(args.length > 0 ? Integer.parseInt(args[0]) : 443);
		System.out.println("reports web service stand-in on 127.0.0.1:" + (args.length > 0 ? args[0] : "443"));
	}
}
