/*
 * GDocsStubServer: a stand-in for Google's ClientLogin and the Google Documents List API v3, for
 * local runs and tests of the app's Google Docs sync (util.GoogleUtil). It is not Google's service:
 * a small working server on the JDK's own HTTP server, keeping everything in memory.
 *
 * Start:  java stubs/GDocsStubServer.java 8089      (port 0 picks a free one; it listens on 127.0.0.1)
 * then point the app at it with the Java system property -Deasynote.google.url=http://127.0.0.1:8089
 * Tests:  HttpServer server = GDocsStubServer.start(0); ... server.getAddress().getPort(); server.stop(0);
 *
 * Sign-in (POST /accounts/ClientLogin, form fields Email and Passwd): the first sign-in of an email
 * creates that account with the password given; every later sign-in must give the same password.
 * An empty email or password, or another password, gets 403 "Error=BadAuthentication". Each
 * sign-in answers 200 "SID=..\nLSID=..\nAuth=<token>" with a new token.
 *
 * Documents List API v3 (every request needs "Authorization: GoogleLogin auth=<token>" with a
 * token this server issued, else 401); each account sees only its own folders and documents:
 *   GET  /feeds/default/private/full[?showfolders=true][&title=T]   Atom feed, newest first; folders
 *        only with showfolders=true; title=T keeps the entries whose title contains T (any case)
 *   POST /feeds/default/private/full                  an Atom entry of the folder kind -> new folder;
 *        text/plain with header Slug: <title> (percent-encoded) -> new document; 201 with the entry
 *   POST /feeds/default/private/full/folder%3A<id>/contents    the same, into that folder
 *   PUT  /feeds/default/media/document%3A<id>   If-Match: <etag>, text/plain -> new content; 200 with
 *        the entry; 412 when the etag is missing or not the document's current one
 *   GET  /feeds/download/documents/Export?docID=<id>&exportFormat=txt   the stored text
 * Every write gives the entry a new etag and a later <updated> time (UTC, with milliseconds).
 * Answers are compact XML (no white space between elements) holding only the elements the app
 * reads (GDocParser), in the order it reads them.
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class GDocsStubServer {
	private static final String FEED = "/feeds/default/private/full";
	private static final String MEDIA = "/feeds/default/media/document:";
	private static final String EXPORT = "/feeds/download/documents/Export";
	private static final String KIND = "http://schemas.google.com/g/2005#kind";
	private static final String DOCS = "http://schemas.google.com/docs/2007";

	private static class Account {
		final String email;
		final String password;
		final Map<String, Item> items = new LinkedHashMap<String, Item>();

		Account(String email, String password) {
			this.email = email;
			this.password = password;
		}
	}

	private static class Item {
		String id;
		boolean folder;
		String title;
		String text = "";
		String parentId;
		String etag;
		long updated;
	}

	private final Map<String, Account> accounts = new HashMap<String, Account>();
	private final Map<String, Account> tokens = new HashMap<String, Account>();
	private final SecureRandom random = new SecureRandom();
	private long lastWrite;

	public static void main(String[] args) throws IOException {
		HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
		System.out.println("Google Docs stand-in on http://127.0.0.1:" + server.getAddress().getPort()
				+ "  (run the app with -Deasynote.google.url=http://127.0.0.1:" + server.getAddress().getPort() + ")");
	}

	/** Starts a server with empty state on 127.0.0.1 (port 0: a free one). */
	public static HttpServer start(int port) throws IOException {
		final GDocsStubServer stub = new GDocsStubServer();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			try {
				synchronized (stub) {
					stub.handle(exchange);
				}
			} catch (RuntimeException e) {
				send(exchange, 500, "text/plain", "Internal error: " + e);
			} finally {
				exchange.close();
			}
		});
		server.start();
		return server;
	}

	private void handle(HttpExchange ex) throws IOException {
		String method = ex.getRequestMethod();
		String path = ex.getRequestURI().getPath();
		Map<String, String> query = form(ex.getRequestURI().getRawQuery());
		String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
		if (path.equals("/accounts/ClientLogin")) {
			signIn(ex, form(body));
			return;
		}
		Account account = account(ex.getRequestHeaders().getFirst("Authorization"));
		if (account == null) {
			send(ex, 401, "text/plain", "Token invalid");
			return;
		}
		if (path.equals(FEED) && method.equals("GET")) {
			send(ex, 200, "application/atom+xml", feed(account, "true".equals(query.get("showfolders")), query.get("title")));
		} else if (path.equals(FEED) && method.equals("POST")) {
			create(ex, account, null, body);
		} else if (path.startsWith(FEED + "/folder:") && path.endsWith("/contents") && method.equals("POST")) {
			String folderId = path.substring((FEED + "/folder:").length(), path.length() - "/contents".length());
			Item folder = account.items.get(folderId);
			if (folder == null || !folder.folder) {
				send(ex, 404, "text/plain", "Folder not found: " + folderId);
			} else {
				create(ex, account, folderId, body);
			}
		} else if (path.startsWith(MEDIA) && method.equals("PUT")) {
			update(ex, account, path.substring(MEDIA.length()), body);
		} else if (path.equals(EXPORT) && method.equals("GET")) {
			Item doc = account.items.get(String.valueOf(query.get("docID")));
			if (doc == null || doc.folder) {
				send(ex, 404, "text/plain", "Document not found");
			} else {
				send(ex, 200, "text/plain; charset=UTF-8", doc.text);
			}
		} else {
			send(ex, 404, "text/plain", "Not found: " + method + " " + path);
		}
	}

	private void signIn(HttpExchange ex, Map<String, String> fields) throws IOException {
		String email = fields.get("Email");
		String password = fields.get("Passwd");
		if (email == null || email.trim().isEmpty() || password == null || password.isEmpty()) {
			send(ex, 403, "text/plain", "Error=BadAuthentication\n");
			return;
		}
		String key = email.trim().toLowerCase(Locale.US);
		Account account = accounts.get(key);
		if (account == null) {
			account = new Account(email.trim(), password);
			accounts.put(key, account);
		} else if (!account.password.equals(password)) {
			send(ex, 403, "text/plain", "Error=BadAuthentication\n");
			return;
		}
		String token = randomHex(32);
		tokens.put(token, account);
		send(ex, 200, "text/plain", "SID=" + randomHex(24) + "\nLSID=" + randomHex(24) + "\nAuth=" + token + "\n");
	}

	private Account account(String authorization) {
		String prefix = "GoogleLogin auth=";
		if (authorization == null || !authorization.startsWith(prefix)) {
			return null;
		}
		return tokens.get(authorization.substring(prefix.length()).trim());
	}

	/** An Atom entry (the app's new folders) or, else, text with a Slug title (its new documents). */
	private void create(HttpExchange ex, Account account, String parentId, String body) throws IOException {
		String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
		Item item = new Item();
		if (type.startsWith("application/atom+xml")) {
			Matcher title = Pattern.compile("<title[^>]*>(.*?)</title>", Pattern.DOTALL).matcher(body);
			item.title = title.find() ? unescape(title.group(1)) : "";
			item.folder = body.contains(DOCS + "#folder");
		} else {
			String slug = ex.getRequestHeaders().getFirst("Slug");
			item.title = slug == null ? "" : URLDecoder.decode(slug.replace("+", "%2B"), StandardCharsets.UTF_8);
			item.text = body;
		}
		if (item.title.isEmpty()) {
			item.title = item.folder ? "Untitled folder" : "Untitled";
		}
		item.id = (item.folder ? "0F" : "0D") + randomHex(16);
		item.parentId = parentId;
		touch(item);
		account.items.put(item.id, item);
		send(ex, 201, "application/atom+xml", "<?xml version='1.0' encoding='UTF-8'?>" + entry(account, item, true));
	}

	private void update(HttpExchange ex, Account account, String id, String body) throws IOException {
		Item doc = account.items.get(id);
		if (doc == null || doc.folder) {
			send(ex, 404, "text/plain", "Document not found: " + id);
			return;
		}
		String ifMatch = ex.getRequestHeaders().getFirst("If-Match");
		if (!doc.etag.equals(ifMatch)) {
			send(ex, 412, "text/plain", "Mismatch: etags = [" + ifMatch + "], current = [" + doc.etag + "]");
			return;
		}
		doc.text = body;
		touch(doc);
		send(ex, 200, "application/atom+xml", "<?xml version='1.0' encoding='UTF-8'?>" + entry(account, doc, true));
	}

	/** A write: new etag, and an updated time later than any before. */
	private void touch(Item item) {
		lastWrite = Math.max(System.currentTimeMillis(), lastWrite + 1);
		item.updated = lastWrite;
		item.etag = "\"" + randomHex(20) + "\"";
	}

	private String feed(Account account, boolean showFolders, String title) {
		List<Item> items = new ArrayList<Item>(account.items.values());
		items.sort((a, b) -> Long.compare(b.updated, a.updated));
		StringBuilder sb = new StringBuilder("<?xml version='1.0' encoding='UTF-8'?>");
		sb.append("<feed xmlns=\"http://www.w3.org/2005/Atom\" xmlns:gd=\"http://schemas.google.com/g/2005\">");
		sb.append("<author><name>").append(escape(account.email.split("@")[0])).append("</name><email>")
				.append(escape(account.email)).append("</email></author>");
		for (Item item : items) {
			if (item.folder && !showFolders) {
				continue;
			}
			if (title != null && !item.title.toLowerCase(Locale.US).contains(title.toLowerCase(Locale.US))) {
				continue;
			}
			sb.append(entry(account, item, false));
		}
		return sb.append("</feed>").toString();
	}

	private String entry(Account account, Item item, boolean namespaces) {
		String kind = item.folder ? "folder" : "document";
		StringBuilder sb = new StringBuilder("<entry");
		if (namespaces) {
			sb.append(" xmlns=\"http://www.w3.org/2005/Atom\" xmlns:gd=\"http://schemas.google.com/g/2005\"");
		}
		sb.append(" gd:etag=\"").append(escape(item.etag)).append("\">");
		sb.append("<updated>").append(time(item.updated)).append("</updated>");
		sb.append("<category scheme=\"").append(KIND).append("\" term=\"").append(DOCS).append('#').append(kind)
				.append("\" label=\"").append(kind).append("\"/>");
		Item parent = item.parentId == null ? null : account.items.get(item.parentId);
		if (parent != null) {
			sb.append("<category scheme=\"").append(DOCS).append("/folders/").append(escape(account.email))
					.append("\" term=\"").append(escape(parent.title)).append("\" label=\"").append(escape(parent.title)).append("\"/>");
		}
		sb.append("<title>").append(escape(item.title)).append("</title>");
		sb.append("<gd:resourceId>").append(kind).append(':').append(item.id).append("</gd:resourceId>");
		return sb.append("</entry>").toString();
	}

	private static String time(long millis) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date(millis));
	}

	private String randomHex(int length) {
		StringBuilder sb = new StringBuilder();
		while (sb.length() < length) {
			sb.append(Integer.toHexString(random.nextInt(16)));
		}
		return sb.toString();
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String unescape(String text) {
		return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'")
				.replace("&amp;", "&");
	}

	private static Map<String, String> form(String text) {
		Map<String, String> fields = new HashMap<String, String>();
		if (text != null && !text.isEmpty()) {
			for (String pair : text.split("&")) {
				int eq = pair.indexOf('=');
				String name = eq < 0 ? pair : pair.substring(0, eq);
				String value = eq < 0 ? "" : pair.substring(eq + 1);
				fields.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
			}
		}
		return fields;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) != -1;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	private static void send(HttpExchange ex, int code, String type, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		if (bytes.length > 0) {
			OutputStream out = ex.getResponseBody();
			out.write(bytes);
			out.close();
		}
	}
}
