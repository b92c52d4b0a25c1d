// Stand-in for the web gallery service that the app posts drawings to (mpict_url), which can't be
// had here: a small working replacement with only what the app calls, keeping everything in memory.
// Start it from the project folder with:  java stubs/gallery/GalleryServer.java [port]
// (the port defaults to 18080, the one mpict_url names).
//   POST /Firsts     uuid, local, model, name, packageName: records the user
//   POST /Uploads    multipart upfile (the PNG), uuid, local, model, name, comment, packageName:
//                    stores the picture as a new numbered post; 400 without a picture
//   GET  /galleries/ the page the gallery screen shows, with the functions the app calls in it
// The page itself uses GET /posts, GET /pictures/<n>.png, POST /Goods and POST /Deletes.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GalleryServer {

	static class Post {
		int number;
		Map<String, String> fields = new HashMap<>();
		byte[] png;
		Set<String> goods = new HashSet<>();
	}

	static final Map<String, Map<String, String>> users = new ConcurrentHashMap<>();
	// newest first
	static final List<Post> posts = new ArrayList<>();
	static int lastNumber = 0;

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/Firsts", exchange -> {
			Map<String, String> fields = form(exchange);
			users.put(fields.getOrDefault("uuid", ""), fields);
			reply(exchange, 200, "text/plain", "ok".getBytes());
		});
		server.createContext("/Uploads", exchange -> {
			Map<String, byte[]> parts = multipart(exchange);
			byte[] png = parts.remove("upfile");
			if (png == null || png.length == 0) {
				reply(exchange, 400, "text/plain", "no picture".getBytes());
				return;
			}
			Post post = new Post();
			post.png = png;
			parts.forEach((name, value) -> post.fields.put(name, new String(value, StandardCharsets.UTF_8)));
			synchronized (posts) {
				post.number = ++lastNumber;
				posts.add(0, post);
			}
			reply(exchange, 200, "text/plain", ("ok " + post.number).getBytes());
		});
		server.createContext("/posts", exchange -> {
			String viewer = query(exchange).getOrDefault("uuid", "");
			StringBuilder json = new StringBuilder("[");
			synchronized (posts) {
				for (Post post : posts) {
					json.append(json.length() > 1 ? "," : "").append("{\"number\":").append(post.number)
							.append(",\"name\":").append(json(post.fields.getOrDefault("name", "")))
							.append(",\"comment\":").append(json(post.fields.getOrDefault("comment", "")))
							.append(",\"goods\":").append(post.goods.size())
							.append(",\"own\":").append(!viewer.isEmpty() && viewer.equals(post.fields.get("uuid")))
							.append('}');
				}
			}
			reply(exchange, 200, "application/json; charset=utf-8", json.append(']').toString().getBytes(StandardCharsets.UTF_8));
		});
		server.createContext("/pictures/", exchange -> {
			Post post = find(exchange.getRequestURI().getPath().replaceAll("\\D", ""));
			if (post == null) {
				reply(exchange, 404, "text/plain", "no such post".getBytes());
			} else {
				reply(exchange, 200, "image/png", post.png);
			}
		});
		server.createContext("/Goods", exchange -> {
			Map<String, String> fields = form(exchange);
			Post post = find(fields.getOrDefault("id", ""));
			String viewer = fields.getOrDefault("uuid", "");
			if (post == null || viewer.isEmpty()) {
				reply(exchange, 400, "text/plain", "no".getBytes());
				return;
			}
			synchronized (posts) {
				post.goods.add(viewer);
			}
			reply(exchange, 200, "text/plain", "ok".getBytes());
		});
		server.createContext("/Deletes", exchange -> {
			Map<String, String> fields = form(exchange);
			Post post = find(fields.getOrDefault("id", ""));
			String viewer = fields.getOrDefault("uuid", "");
			if (post == null || viewer.isEmpty() || !viewer.equals(post.fields.get("uuid"))) {
				reply(exchange, 403, "text/plain", "not yours".getBytes());
				return;
			}
			synchronized (posts) {
				posts.remove(post);
			}
			reply(exchange, 200, "text/plain", "ok".getBytes());
		});
		server.createContext("/galleries/", exchange -> reply(exchange, 200, "text/html; charset=utf-8", PAGE.getBytes(StandardCharsets.UTF_8)));
		server.start();
		System.out.println("gallery stand-in on http://localhost:" + port + "/galleries/");
	}

	static Post find(String number) {
		synchronized (posts) {
			for (Post post : posts) {
				if (Integer.toString(post.number).equals(number)) {
					return post;
				}
			}
		}
		return null;
	}

	static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	static Map<String, String> decode(String encoded) {
		Map<String, String> fields = new HashMap<>();
		for (String pair : encoded == null ? new String[0] : encoded.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return fields;
	}

	static Map<String, String> query(HttpExchange exchange) {
		return decode(exchange.getRequestURI().getRawQuery());
	}

	static Map<String, String> form(HttpExchange exchange) throws IOException {
		return decode(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1));
	}

	static final Pattern PART_NAME = Pattern.compile("[; ]name=\"([^\"]*)\"");

	/** The parts of a multipart/form-data body by name. */
	static Map<String, byte[]> multipart(HttpExchange exchange) throws IOException {
		Map<String, byte[]> parts = new HashMap<>();
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		byte[] body = exchange.getRequestBody().readAllBytes();
		if (type == null || !type.contains("boundary=")) {
			return parts;
		}
		String delimiter = "--" + type.substring(type.indexOf("boundary=") + 9).split(";")[0].replace("\"", "").trim();
		// ISO-8859-1 keeps one char per byte, so indexes in the text are indexes in the body.
		String text = new String(body, StandardCharsets.ISO_8859_1);
		int start = text.indexOf(delimiter);
		while (start >= 0) {
			int headers = start + delimiter.length() + 2;
			int end = text.indexOf("\r\n" + delimiter, headers);
			int content = text.indexOf("\r\n\r\n", headers);
			if (end < 0 || content < 0 || content > end) {
				break;
			}
			Matcher name = PART_NAME.matcher(text.substring(headers, content));
			if (name.find()) {
				parts.put(name.group(1), Arrays.copyOfRange(body, content + 4, end));
			}
			start = end + 2;
		}
		return parts;
	}

	static String json(String text) {
		StringBuilder out = new StringBuilder("\"");
		for (char c : text.toCharArray()) {
			if (c == '"' || c == '\\') {
				out.append('\\').append(c);
			} else if (c < 0x20) {
				out.append(String.format("\\u%04x", (int) c));
			} else {
				out.append(c);
			}
		}
		return out.append('"').toString();
	}

	static final String PAGE = """
			<!DOCTYPE html>
			<html><head><meta charset="utf-8"><meta name="viewport" content="width=device-width">
			<title>Gallery</title>
			<style>
			body { background: #015000; color: #ffffff; font-family: sans-serif; margin: 0 0 120px; }
			.post { display: inline-block; margin: 6px; padding: 6px; background: #0b3d0b; vertical-align: top; }
			.post img { width: 240px; display: block; margin-bottom: 4px; }
			a { color: #ffd600; }
			</style></head>
			<body><div id="gallery"></div>
			<script>
			var viewer = '';
			function escape(text) {
			  return text.replace(/&/g, '&amp;').replace(/</g, '&lt;').replace(/>/g, '&gt;').replace(/"/g, '&quot;');
			}
			function load(then) {
			  var request = new XMLHttpRequest();
			  request.open('GET', '/posts?uuid=' + encodeURIComponent(viewer));
			  request.onload = function () { then(JSON.parse(request.responseText)); };
			  request.send();
			}
			function show(list) {
			  document.getElementById('gallery').innerHTML = list.map(function (post) {
			    return '<div class="post"><img src="/pictures/' + post.number + '.png">'
			      + '<b>' + escape(post.name) + '</b> ' + escape(post.comment) + '<br>'
			      + '<a href="#" onclick="good(' + post.number + '); return false;">いいね ' + post.goods + '</a>'
			      + (post.own ? ' <a href="batu://' + post.number + '">削除</a>' : '') + '</div>';
			  }).join('');
			}
			function setUserId(id) { viewer = id; showGallery(); }
			function showGallery(keyword, name) {
			  load(function (posts) {
			    show(posts.filter(function (post) {
			      return post.comment.indexOf(keyword || '') >= 0 && post.name.indexOf(name || '') >= 0;
			    }));
			  });
			}
			function goodGallery() {
			  load(function (posts) { show(posts.sort(function (a, b) { return b.goods - a.goods; })); });
			}
			function pickupGallery() {
			  load(function (posts) {
			    for (var i = posts.length - 1; i > 0; i--) {
			      var j = Math.floor(Math.random() * (i + 1)), swap = posts[i];
			      posts[i] = posts[j];
			      posts[j] = swap;
			    }
			    show(posts.slice(0, 6));
			  });
			}
			function send(path, id, then) {
			  var request = new XMLHttpRequest();
			  request.open('POST', path);
			  request.setRequestHeader('Content-Type', 'application/x-www-form-urlencoded');
			  request.onload = function () { then(request.status); };
			  request.send('id=' + id + '&uuid=' + encodeURIComponent(viewer));
			}
			function good(id) { send('/Goods', id, function () { showGallery(); }); }
			function deleteGallery(id) {
			  send('/Deletes', id, function (status) {
			    alert(status == 200 ? '削除しました' : '削除できませんでした');
			    showGallery();
			  });
			}
			showGallery();
			</script></body></html>
			""";
}
