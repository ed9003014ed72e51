package notes.note.todo.android.easynote.util;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;

import notes.note.todo.android.easynote.CreateFolderActivity;
import notes.note.todo.android.easynote.CreateNoteActivity;
import notes.note.todo.android.easynote.adapter.NotePadDbAdapter;
import notes.note.todo.android.easynote.bean.Folder;
import notes.note.todo.android.easynote.bean.Gdoc;
import notes.note.todo.android.easynote.bean.GdocFolder;
import notes.note.todo.android.easynote.bean.Note;

/**
 * Talks to Google's ClientLogin and the Documents List API v3. Every request method returns the
 * server's answer text, or null when the request fails; signInGoogle returns an error text instead.
 * The Java system property easynote.google.url, when set, replaces both Google addresses (the
 * stand-in in stubs/ serves it).
 */
public class GoogleUtil {
	private static final String TAG = GoogleUtil.class.getSimpleName();
	private static final String GOOGLE_URL_PROPERTY = "easynote.google.url";
	private static final String CLIENT_LOGIN_HOST = "https://www.google.com";
	private static final String DOCS_HOST = "https://docs.google.com";
	private static final String FEED_URL = "/feeds/default/private/full";
	private static final String APP_NAME = "EasyNote";
	private static final int TIMEOUT = 30 * 1000;

	private static final HttpUrlConnectionSource sConnectionSource = new HttpUrlConnectionSource() {
		@Override
		public HttpURLConnection openConnection(URL aUrl) throws IOException {
			return (HttpURLConnection) aUrl.openConnection();
		}
	};

	/**
	 * Signs in with ClientLogin. The answer holds "Auth=token" on success; a refusal such as
	 * "Error=BadAuthentication" or a network error comes back as its text.
	 */
	public static String signInGoogle(String email, String password) {
		String form = "accountType=HOSTED_OR_GOOGLE&Email=" + encode(email) + "&Passwd=" + encode(password)
				+ "&service=writely&source=" + APP_NAME;
		String result = request("POST", host(CLIENT_LOGIN_HOST) + "/accounts/ClientLogin", null,
				"application/x-www-form-urlencoded", form, null, null, true);
		if (TextUtils.isEmpty(result)) {
			return "Fail to sign in!";
		}
		return result.trim();
	}

	/** The feed of every folder and document of the account. */
	public static String queryGdocFoldersAndDocs(String token) {
		return request("GET", host(DOCS_HOST) + FEED_URL + "?showfolders=true", token, null, null, null, null, false);
	}

	/** The feed of the documents whose title holds GDocParser.BACKUP_ITEM_HEADER. */
	public static String queryBackupNotes(String token) {
		return request("GET", host(DOCS_HOST) + FEED_URL + "?title=" + encode(GDocParser.BACKUP_ITEM_HEADER), token,
				null, null, null, null, false);
	}

	public static String createFolder(String title, String token) {
		String entry = "<?xml version='1.0' encoding='UTF-8'?><entry xmlns=\"http://www.w3.org/2005/Atom\">"
				+ "<category scheme=\"http://schemas.google.com/g/2005#kind\" term=\"http://schemas.google.com/docs/2007#folder\"/>"
				+ "<title>" + TextUtils.htmlEncode(title) + "</title></entry>";
		return request("POST", host(DOCS_HOST) + FEED_URL, token, "application/atom+xml", entry, null, null, false);
	}

	/** Uploads text as a new document outside any folder. */
	public static String upload(String text, String title, String token) {
		return request("POST", host(DOCS_HOST) + FEED_URL, token, "text/plain", text, title, null, false);
	}

	/**
	 * Uploads the note as a new document into the folder, then keeps the document's id on the note
	 * (also in the database) so later exports and syncs update that document.
	 */
	public static String uploadToFolder(Context context, Note note, String folderId, String token) {
		String result = request("POST", host(DOCS_HOST) + FEED_URL + "/folder%3A" + encode(folderId) + "/contents",
				token, "text/plain", note.body, note.title, null, false);
		if (!TextUtils.isEmpty(result)) {
			Gdoc gdoc = GDocParser.parseUploadResult(result);
			if (gdoc != null) {
				note.resourceId = gdoc.resourceId;
				note.lastSyncTime = new Date().getTime();
				NotePadDbAdapter dbAdapter = new NotePadDbAdapter(context);
				dbAdapter.open();
				dbAdapter.updateNote(note, note.folderId);
			}
		}
		return result;
	}

	/** Replaces the document's text; the document's etag must still be the server's. */
	public static String updateGdoc(String token, Gdoc gdoc, String body) {
		return request("PUT", host(DOCS_HOST) + "/feeds/default/media/document%3A" + encode(gdoc.resourceId), token,
				"text/plain", body, null, gdoc.eTag, false);
	}

	/** The document's text. */
	public static String download(String resourceId, String token) {
		return request("GET", host(DOCS_HOST) + "/feeds/download/documents/Export?docID=" + encode(resourceId)
				+ "&exportFormat=txt", token, null, null, null, null, false);
	}

	/** The local note of a document, in the folder, showing in the default style. */
	public static Note makeDefaultNote(Folder folder, Gdoc gdoc, String content) {
		Note note = new Note();
		Date now = new Date();
		note.title = gdoc.title;
		note.body = content;
		note.resourceId = gdoc.resourceId;
		note.folderId = folder.id;
		note.password = folder.password;
		note.createTime = CreateNoteActivity.NOTE_CREATE_DATE_FORMAT.format(now);
		note.lastUpdate = now.getTime();
		note.lastSyncTime = now.getTime();
		note.textColor = Color.BLACK;
		note.textSize = 20;
		note.textStyle = NotePadUtil.SYSTEM_DEFAULT_NORMAL;
		return note;
	}

	/** The local folder of a Docs folder, with the default icon and background. */
	public static Folder makeDefaultFolder(GdocFolder gdocFolder) {
		Folder folder = new Folder();
		folder.title = gdocFolder.folderName;
		folder.resourceId = gdocFolder.folderId;
		folder.iconName = CreateFolderActivity.DEFAULT_FOLDER_ICON_INDEX;
		folder.background = CreateFolderActivity.DEFAULT_FOLDER_BG_POSITION;
		return folder;
	}

	private static String host(String googleHost) {
		String url = System.getProperty(GOOGLE_URL_PROPERTY);
		return TextUtils.isEmpty(url) ? googleHost : url;
	}

	private static String encode(String text) {
		try {
			return URLEncoder.encode(text == null ? "" : text, "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Sends one request. Returns the answer text of a 2xx answer; any other answer gives null, or
	 * its text (the error's text when there is none) with errorText.
	 */
	private static String request(String method, String url, String token, String contentType, String body,
			String slug, String eTag, boolean errorText) {
		HttpURLConnection conn = null;
		try {
			conn = sConnectionSource.openConnection(new URL(url));
			conn.setRequestMethod(method);
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			if (token != null) {
				conn.setRequestProperty("Authorization", "GoogleLogin auth=" + token);
				conn.setRequestProperty("GData-Version", "3.0");
			}
			if (slug != null) {
				conn.setRequestProperty("Slug", encode(slug));
			}
			if (eTag != null) {
				conn.setRequestProperty("If-Match", eTag);
			}
			if (body != null) {
				byte[] bytes = body.getBytes("UTF-8");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", contentType + "; charset=UTF-8");
				conn.setFixedLengthStreamingMode(bytes.length);
				OutputStream out = conn.getOutputStream();
				out.write(bytes);
				out.close();
			}
			int code = conn.getResponseCode();
			InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
			String text = in == null ? "" : read(in);
			Log.i(TAG, method + " " + url + " -> " + code);
			if (code / 100 == 2 || errorText) {
				return text;
			}
			Log.e(TAG, "answer " + code + ": " + text);
			return null;
		} catch (IOException e) {
			Log.e(TAG, method + " " + url + " failed: " + e);
			return errorText ? e.toString() : null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toString("UTF-8");
	}
}
