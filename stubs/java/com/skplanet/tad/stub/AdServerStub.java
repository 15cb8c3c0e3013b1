// Stand-in for the outside ad server, its policy server and its event logger, for the tests and the example.
package com.skplanet.tad.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * One HTTP server on 127.0.0.1. The library POSTs JSON to the whole URL it is given:
 * DeviceInfo.adServerUrl = baseUrl() + "/ad", policyServerUrl = baseUrl() + "/policy",
 * eventServerUrl = baseUrl() + "/event". The ad answers point at "/creative", "/img.png",
 * "/video.mp4" and at "/event/click", "/event/impression" (GET).
 */
public class AdServerStub {
	/** One request as it arrived. */
	public record Request(String method, String path, String query, String body) {}

	private final HttpServer server;
	private final Map<String, String> slots = new ConcurrentHashMap<>();
	private final List<Request> requests = new CopyOnWriteArrayList<>();
	private final AtomicInteger nextRid = new AtomicInteger(1);
	private volatile String policy = "{\"ret_code\":\"200\",\"policy\":{\"revision\":1,\"interval\":86400,\"options\":{}}}";
	private final byte[] png;
	private volatile String exposureTime;

	/** Binds 127.0.0.1:port (0 = any free port); call start() to serve. */
	public AdServerStub(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 16; x++) for (int y = 0; y < 16; y++) image.setRGB(x, y, 0x3366cc);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		png = out.toByteArray();
	}

	public AdServerStub start() {
		server.start();
		return this;
	}

	public void stop() {
		server.stop(0);
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** The whole policy answer, e.g. {"ret_code":"200","policy":{"revision":2,"interval":60,"options":{...}}}. */
	public AdServerStub setPolicy(String json) {
		policy = json;
		return this;
	}

	/** The c_exposure_time (seconds) that the mraid answers carry from now on; null leaves it out. */
	public AdServerStub setExposureTime(String seconds) {
		exposureTime = seconds;
		return this;
	}

	/** Gives a slot ads of one kind: "mraid" (banner, floating, interstitial), "video" or "native". Other slots get no-fill. */
	public AdServerStub putSlot(String slot, String kind) {
		slots.put(slot, kind);
		return this;
	}

	/** Every request received, in order. */
	public List<Request> requests() {
		return new ArrayList<>(requests);
	}

	/** The requests to the event logger: POST /event and GET /event/click, /event/impression. */
	public List<Request> events() {
		List<Request> events = new ArrayList<>();
		for (Request r : requests) if (r.path().startsWith("/event")) events.add(r);
		return events;
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String query = ex.getRequestURI().getRawQuery();
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		requests.add(new Request(ex.getRequestMethod(), path, query, body));
		if (path.equals("/ad")) {
			send(ex, 200, "application/json", ad(body).getBytes(StandardCharsets.UTF_8));
		} else if (path.equals("/policy")) {
			send(ex, 200, "application/json", policy.getBytes(StandardCharsets.UTF_8));
		} else if (path.startsWith("/event")) {
			send(ex, 200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8));
		} else if (path.equals("/creative")) {
			String page = "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width\"></head>"
					+ "<body style=\"margin:0\"><img src=\"/img.png\" style=\"width:100%;height:100%\" alt=\"ad "
					+ (query == null ? "" : query.replace("&", "&amp;").replace("\"", "")) + "\"></body></html>";
			send(ex, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
		} else if (path.equals("/img.png")) {
			// not image/png: the JVM would hand SdkUtils.getDrawableFromUrl an AWT image source instead of the stream Android gives
			send(ex, 200, "application/octet-stream", png);
		} else if (path.equals("/video.mp4")) {
			send(ex, 200, "video/mp4", new byte[0]);
		} else {
			send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
		}
	}

	/** Builds the ad answer from the request: the slot decides the kind, a native request must meet a native slot. */
	private String ad(String request) {
		String slot = field(request, "m_slot"), client = field(request, "m_client_id");
		String flags = field(request, "m_nativead_enabled");
		int nativeFlags = flags == null ? 0 : Integer.parseInt(flags);
		String kind = slot == null ? null : slots.get(slot);
		boolean nativeSlot = "native".equals(kind);
		if (kind == null || nativeSlot != (flags != null) || (nativeSlot && (nativeFlags & 7) == 0)) {
			return "{\"ret_code\":\"0\"}";
		}
		String base = baseUrl(), rid = "rid-" + nextRid.getAndIncrement();
		String ids = "slot=" + slot + "&client=" + client + "&rid=" + rid;
		StringBuilder sb = new StringBuilder("{\"ret_code\":\"200\"");
		Matcher revision = Pattern.compile("\"revision\"\\s*:\\s*\"?(\\d+)").matcher(policy);
		if (revision.find()) sb.append(",\"m_policy\":").append(q(revision.group(1)));
		sb.append(",\"x_rid\":").append(q(rid)).append(",\"x_bypass\":").append(q(ids))
				.append(",\"x_products\":").append(q("products-" + slot));
		if (kind.equals("mraid")) {
			sb.append(",\"c_type\":\"2\",\"c_url\":").append(q(base + "/creative?" + ids))
					.append(",\"c_data\":{\"resolution\":\"320x50\",\"backfill_color\":\"0\"}");
			if (exposureTime != null) sb.append(",\"c_exposure_time\":").append(q(exposureTime));
		} else if (kind.equals("video")) {
			sb.append(",\"c_type\":\"3\",\"c_url\":").append(q(base + "/video.mp4?" + ids));
		} else {
			// request flags 1 content, 2 app install, 4 product answer as c_type 5, 6, 7; the lowest asked wins
			int type = (nativeFlags & 1) != 0 ? 5 : (nativeFlags & 2) != 0 ? 6 : 7;
			String img = base + "/img.png";
			sb.append(",\"c_type\":\"").append(type).append('"')
					.append(",\"k_event_click_url\":").append(q(base + "/event/click?" + ids))
					.append(",\"k_event_impression_url\":").append(q(base + "/event/impression?" + ids))
					.append(",\"k_preferred_browsers\":[\"com.android.chrome\"]")
					.append(",\"c_data_native\":{\"headline\":").append(q("Ad for slot " + slot))
					.append(",\"body\":").append(q("Stand-in ad for client " + client))
					.append(",\"images\":[").append(q(img)).append(',').append(q(img + "?image=2")).append("],\"logo\":").append(q(img))
					.append(",\"icon\":").append(q(img))
					.append(",\"click_through_url\":").append(q(base + "/creative?" + ids))
					.append(",\"call_to_action\":\"Open\",\"advertiser\":\"Stand-in advertiser\"")
					.append(",\"store\":\"Stand-in store\",\"price\":\"1000\",\"sale_price\":\"900\",\"star_rating\":\"4.5\"}");
		}
		return sb.append('}').toString();
	}

	/** A string (or bare number) value of a top-level key in the library's flat request JSON. */
	private static String field(String json, String key) {
		Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|(-?\\d+))").matcher(json);
		if (!m.find()) return null;
		return m.group(1) != null ? m.group(1).replace("\\/", "/").replace("\\\"", "\"").replace("\\\\", "\\") : m.group(2);
	}

	private static String q(String s) {
		return "\"" + String.valueOf(s).replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}

	/** java AdServerStub [port] [slot=kind ...]: starts on port (default 8089) and prints its base URL. */
	public static void main(String[] args) throws IOException {
		AdServerStub stub = new AdServerStub(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
		for (int i = 1; i < args.length; i++) {
			String[] pair = args[i].split("=", 2);
			stub.putSlot(pair[0], pair[1]);
		}
		System.out.println(stub.start().baseUrl());
	}
}
