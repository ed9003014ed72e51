/*
 * Drives sign-in, export, import, backup, restore and two-way sync through the app's real screens
 * under Robolectric, against a local HTTP server that GDocsStubServer starts for each test. The
 * server's port goes into the easynote.google.url property, and tearDown clears it again. Work
 * after a click finishes off the main thread, so the tests poll with waitFor, which idles the main
 * looper between short sleeps until a toast, a finishing screen or a started intent shows up.
 * Shared state is reset per test (database, the static lists of SyncManageActivity) and per class
 * (the default time zone).
 */
package notes.note.todo.android.easynote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import notes.note.todo.android.easynote.adapter.NotePadDbAdapter;
import notes.note.todo.android.easynote.bean.BackupItem;
import notes.note.todo.android.easynote.bean.Folder;
import notes.note.todo.android.easynote.bean.Gdoc;
import notes.note.todo.android.easynote.bean.GdocFolder;
import notes.note.todo.android.easynote.bean.Note;
import notes.note.todo.android.easynote.util.GDocParser;
import notes.note.todo.android.easynote.util.GoogleUtil;
import stubs.GDocsStubServer;

/** Google Docs sync against the stand-in of stubs/, on a free loopback port. */
@RunWith(RobolectricTestRunner.class)
public class GdocSyncTest {
	/**
	 * Title of the note with id 1 after resetDatabase; the tests find that note's document in the
	 * Hello folder by this title.
	 */
	private static final String WELCOME = "Welcome to Easy Note";
	/**
	 * Holds the JVM's zone from before this class, so restoreZone can give later test classes the
	 * zone they started with.
	 */
	private static TimeZone zone;
	private HttpServer server;

	/** Docs give UTC times: a zone west of UTC shows whether they are read as such. */
	@BeforeClass
	public static void westOfUtc() {
		// Read before setDefault, because setDefault changes the zone for the whole JVM, not just
		// this class.
		zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
	}

	@AfterClass
	public static void restoreZone() {
		TimeZone.setDefault(zone);
	}

	@Before
	public void setUp() throws Exception {
		// Every test starts from the same notes and folders, which the fixed ids 1, 2 and 6 below
		// rely on.
		TestSupport.resetDatabase();
		// Port 0 lets the system pick a free port; the real one is read back from getAddress() for
		// the property.
		server = GDocsStubServer.start(0);
		System.setProperty("easynote.google.url", "http://127.0.0.1:" + server.getAddress().getPort());
		// These lists are static, so without clearing, items from an earlier test would appear on
		// this test's screens.
		SyncManageActivity.mBackupItems.clear();
		SyncManageActivity.mGdocFoldersAndDocsList.clear();
		SyncManageActivity.mLocalFoldersWithNotes.clear();
	}

	@After
	public void tearDown() {
		// A delay of 0 stops the server at once, without waiting for open exchanges to finish.
		server.stop(0);
		System.clearProperty("easynote.google.url");
	}

	@Test
	public void signIn() throws Exception {
		SignInActivity a = Robolectric.buildActivity(SignInActivity.class).setup().get();
		((TextView) a.findViewById(R.id.email_edit_text)).setText("ann@example.com");
		// The password field is still empty, so the click must show no dialog and start no screen.
		a.findViewById(R.id.singin_button).performClick();
		idle();
		assertNull(ShadowDialog.getLatestDialog());
		assertNull(shadowOf(a).getNextStartedActivity());

		// Without remember, the sync screen gets the email but no token is kept in the
		// preferences.
		Intent sync = signInWith(a, "secret", false);
		assertEquals(SyncManageActivity.class.getName(), sync.getComponent().getClassName());
		assertEquals("ann@example.com", sync.getStringExtra("email"));
		assertNull(prefs().getString("Token", null));

		SignInActivity b = Robolectric.buildActivity(SignInActivity.class).setup().get();
		((TextView) b.findViewById(R.id.email_edit_text)).setText("ann@example.com");
		((TextView) b.findViewById(R.id.pwd_edit_text)).setText("wrong");
		b.findViewById(R.id.singin_button).performClick();
		// A wrong password brings back the server's error text as a toast, and no screen is
		// started.
		waitFor(() -> "Error=BadAuthentication".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(b).getNextStartedActivity());

		// With remember on, the kept token equals the one handed to the sync screen; a new sign-in
		// screen fills in the email but not the password, and no password is stored.
		Intent remembered = signInWith(b, "secret", true);
		assertEquals(remembered.getStringExtra("Token"), prefs().getString("Token", null));
		SignInActivity c = Robolectric.buildActivity(SignInActivity.class).setup().get();
		assertEquals("ann@example.com", ((TextView) c.findViewById(R.id.email_edit_text)).getText().toString());
		assertEquals("", ((TextView) c.findViewById(R.id.pwd_edit_text)).getText().toString());
		assertNull(prefs().getString("password", null));
	}

	/**
	 * The first export creates the Hello folder and a document, and the note keeps that document's
	 * resourceId; the second export after an edit must update the same document.
	 */
	@Test
	public void exportCreatesTheFolderThenUpdatesTheSameDocument() throws Exception {
		String token = token();
		SyncManageActivity sync = syncScreen(token);
		exportFirstNote(sync);
		Gdoc doc = doc(token, "Hello", WELCOME);
		assertEquals(doc.resourceId, db().fetchNoteById(1).resourceId);

		Note note = db().fetchNoteById(1);
		note.body = "Changed";
		db().updateNote(note, note.folderId);
		exportFirstNote(sync);
		// Still one document, not two, so the second export wrote to the resourceId the note kept.
		assertEquals(1, folder(token, "Hello").gdocList.size());
		assertEquals("Changed", GoogleUtil.download(doc.resourceId, token));
	}

	@Test
	public void importFilesDocumentsIntoMatchingOrNewFoldersAndUpdatesThemAgain() throws Exception {
		String token = token();
		// folderId pulls the id out of the entry that createFolder returns.
		String hello = folderId(GoogleUtil.createFolder("Hello", token));
		String travel = folderId(GoogleUtil.createFolder("Travel", token));
		web(token, hello, "Recipe", "Flour");
		web(token, travel, "Plan", "Rome");
		SyncManageActivity sync = syncScreen(token);
		sync.findViewById(R.id.gdoc_import).performClick();
		GdocImportActivity screen = Robolectric.buildActivity(GdocImportActivity.class,
				started(sync, GdocImportActivity.class)).setup().get();
		ExpandableListView list = (ExpandableListView) screen.findViewById(R.id.gdoc_listview);

		// Hello matches local folder 1 by title, so Recipe lands there.
		importFrom(list, "Hello");
		Note recipe = note("Recipe");
		assertEquals(1, recipe.folderId);
		assertEquals("Flour", recipe.body);

		// No local folder is named Travel, so a new one is made with the server folder's
		// resourceId and the default icon and background.
		importFrom(list, "Travel");
		Folder folder = db().fetchFolderById(note("Plan").folderId);
		assertEquals("Travel", folder.title);
		assertEquals(travel, folder.resourceId);
		assertEquals(CreateFolderActivity.DEFAULT_FOLDER_ICON_INDEX, folder.iconName);
		assertEquals(CreateFolderActivity.DEFAULT_FOLDER_BG_POSITION, folder.background);

		// After a change on the server, a new import updates the same note (same id) instead of
		// adding one; folder 1 then holds the welcome note and Recipe.
		assertNotNull(GoogleUtil.updateGdoc(token, doc(token, "Hello", "Recipe"), "Flour and eggs"));
		importFrom(list, "Hello");
		assertEquals(recipe.id, note("Recipe").id);
		assertEquals("Flour and eggs", note("Recipe").body);
		assertEquals(2, db().fetchNotesByFolderId(1).size());
	}

	@Test
	public void backupIsListedAndRestoresEveryNoteIntoItsFolder() throws Exception {
		// Deleting folder 2, reversing the folder order and adding a note to folder 6 give the
		// backup a state that differs from resetDatabase, so the restore has to bring back order
		// and contents alike.
		NotePadDbAdapter db = db();
		db.deleteFolder(2);
		List<Folder> order = db.fetchAllListFolders();
		Collections.reverse(order);
		db.reSortFileList(order);
		Note invoice = new Note();
		invoice.title = "Invoice";
		invoice.folderId = 6;
		db.createNote(invoice);
		Map<String, String> before = notesByFolder();

		SyncManageActivity sync = syncScreen(token());
		sync.findViewById(R.id.gdoc_backup).performClick();
		// Confirming with an empty name shows backup_name_empty_tip and starts nothing.
		positive();
		assertEquals(sync.getString(R.string.backup_name_empty_tip), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(sync).getNextStartedActivity());
		sync.findViewById(R.id.gdoc_backup).performClick();
		((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.backup_item)).setText("weekly");
		positive();
		// A named backup ends by opening the restore screen and showing backup_success.
		started(sync, GDocRestoreActivity.class);
		assertEquals(sync.getString(R.string.backup_success), ShadowToast.getTextOfLatestToast());

		// Folders 1 and 6 are deleted so the restore has to rebuild them.
		db().deleteFolder(1);
		db().deleteFolder(6);
		sync.findViewById(R.id.gdoc_restore).performClick();
		GDocRestoreActivity restore = Robolectric.buildActivity(GDocRestoreActivity.class,
				started(sync, GDocRestoreActivity.class)).setup().get();
		ListView list = (ListView) restore.findViewById(R.id.restore_listview);
		assertEquals(1, list.getCount());
		// The single row starts with the backup's name and a line break.
		assertTrue(((TextView) list.getAdapter().getView(0, null, list)).getText().toString().startsWith("weekly\n"));
		shadowOf(list).performItemClick(0);
		assertEquals(restore.getString(R.string.restore_title),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		positive();
		waitFor(restore::isFinishing);
		assertEquals("Restore successfully!", ShadowToast.getTextOfLatestToast());
		// An equal map means every note is back in a folder of the same title, and the folders are
		// in the same order.
		assertEquals(before, notesByFolder());
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GDocParser")) {
			assertFalse(item.msg, item.msg.contains("Milk"));
		}

		// The restored notes are searchable: "list" finds exactly Shopping list.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.onOptionsItemSelected(new RoboMenuItem(MainActivity.MENU_SEARCH));
		((TextView) main.findViewById(R.id.note_search_text)).setText("list");
		main.findViewById(R.id.note_search_btn).performClick();
		idle();
		AdapterView<?> found = (AdapterView<?>) main.findViewById(R.id.note_grid_view);
		assertEquals(1, found.getCount());
		assertEquals("Shopping list", ((Note) found.getItemAtPosition(0)).title);
	}

	@Test
	public void syncUploadsThenPushesEditsAndBringsServerChangesDown() throws Exception {
		String token = token();
		SyncManageActivity sync = syncScreen(token);
		// The first sync is also checked for the waiting animation running while it works.
		sync(sync, true);
		Gdoc welcome = doc(token, "Hello", WELCOME);
		assertNotNull(doc(token, "To-Do List", "Shopping list"));
		assertEquals(welcome.resourceId, db().fetchNoteById(1).resourceId);

		// an edit in To-Do List, pushed after My Idea's new note made that folder on the server
		Thread.sleep(20);
		Note note = note("Shopping list");
		note.body = "Edited on the phone";
		// Taken after the 20 ms pause, so this time differs from any recorded during the first
		// sync.
		note.lastUpdate = System.currentTimeMillis();
		db().updateNote(note, note.folderId);
		Note idea = new Note();
		idea.title = "Idea";
		idea.body = "Fresh";
		idea.folderId = 2;
		db().createNote(idea);
		// The new note in folder 2 makes My Idea appear on the server, and the edit reaches the
		// existing Shopping list document.
		sync(sync, false);
		assertEquals("Edited on the phone", GoogleUtil.download(doc(token, "To-Do List", "Shopping list").resourceId, token));
		assertEquals("Fresh", GoogleUtil.download(doc(token, "My Idea", "Idea").resourceId, token));
		// One document in To-Do List means the edit updated the document instead of uploading a
		// second one.
		assertEquals(1, folder(token, "To-Do List").gdocList.size());
		assertTrue(note("Shopping list").lastSyncTime >= note.lastUpdate);

		// Changes made on the server come down: the welcome note gets the new text, and the new
		// document becomes a note in folder 1.
		assertNotNull(GoogleUtil.updateGdoc(token, doc(token, "Hello", WELCOME), "Edited on the web"));
		web(token, folder(token, "Hello").folderId, "From the web", "New");
		sync(sync, false);
		assertEquals("Edited on the web", db().fetchNoteById(1).body);
		assertEquals(1, note("From the web").folderId);
		assertEquals("New", note("From the web").body);

		// with Hello's sync off, its notes keep their local text
		Folder hello = db().fetchFolderById(1);
		// With sync off for Hello, the next sync must leave the local text of note 1 as it is.
		hello.syncEnable = false;
		db().updateFolder(hello);
		Note local = db().fetchNoteById(1);
		local.body = "Kept on the phone";
		db().updateNote(local, local.folderId);
		sync(sync, false);
		assertEquals("Kept on the phone", db().fetchNoteById(1).body);
	}

	@Test
	public void exportFromTheNoteSignsInFirstWhenNoTokenIsKept() throws Exception {
		ViewNoteActivity view = Robolectric.buildActivity(ViewNoteActivity.class,
				new Intent().putExtra(ViewNoteActivity.EXTRA_NOTE_ID, 1)).setup().get();
		// With no kept token, export from the note menu opens sign-in for a result instead of
		// exporting.
		shadowOf(view).clickMenuItem(Menu.FIRST + 3);
		ShadowActivity.IntentForResult request = shadowOf(view).getNextStartedActivityForResult();
		assertEquals(SignInActivity.class.getName(), request.intent.getComponent().getClassName());
		SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class, request.intent).setup().get();
		signInWith(signIn, "secret", false);
		assertEquals(3, shadowOf(signIn).getResultCode());
		Intent answer = shadowOf(signIn).getResultIntent();
		// Handing sign-in's result code 3 and token back to the note screen lets the export go on
		// with that token.
		shadowOf(view).receiveResult(request.intent, 3, answer);
		waitFor(() -> "Export successfully".equals(ShadowToast.getTextOfLatestToast()));
		Gdoc doc = doc(answer.getStringExtra("Token"), "Hello", WELCOME);
		assertEquals(db().fetchNoteById(1).body, GoogleUtil.download(doc.resourceId, answer.getStringExtra("Token")));
	}

	@Test
	public void backAsksBeforeSigningOut() throws Exception {
		SyncManageActivity sync = syncScreen(token());
		assertEquals("Signed in as ann@example.com", ((TextView) sync.findViewById(R.id.current_user)).getText().toString());
		// An item is added so the test can see the list emptied once the user confirms signing
		// out.
		SyncManageActivity.mBackupItems.add(new BackupItem("old", "x"));
		assertTrue(sync.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertFalse(sync.isFinishing());
		assertEquals(sync.getString(R.string.gdoc_signout_tips_title),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		positive();
		assertTrue(sync.isFinishing());
		assertTrue(SyncManageActivity.mBackupItems.isEmpty());
	}

	@Test
	public void aTokenTheServerRefusesShowsTheFailure() throws Exception {
		// The server never issued this token, so the backup query and the sync fetch both fail,
		// each with its own toast.
		SyncManageActivity sync = syncScreen("not-issued");
		sync.findViewById(R.id.gdoc_restore).performClick();
		waitFor(() -> sync.getString(R.string.gdoc_backup_query_fail).equals(ShadowToast.getTextOfLatestToast()));
		sync.findViewById(R.id.sync_gdoc).performClick();
		waitFor(() -> sync.getString(R.string.gdoc_fetch_fail).equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(sync).getNextStartedActivity());
	}

	@Test
	public void anImportThatStallsIsCancelledAndFreesTheScreen() throws Exception {
		String token = token();
		web(token, folderId(GoogleUtil.createFolder("Hello", token)), "Recipe", "Flour");
		SyncManageActivity sync = syncScreen(token);
		sync.findViewById(R.id.gdoc_import).performClick();
		GdocImportActivity screen = Robolectric.buildActivity(GdocImportActivity.class,
				started(sync, GdocImportActivity.class)).setup().get();
		ExpandableListView list = (ExpandableListView) screen.findViewById(R.id.gdoc_listview);
		// This socket is bound but never accepts or answers, so a request sent to it gets no
		// reply; try-with-resources closes it afterwards.
		try (ServerSocket silent = new ServerSocket(0)) {
			// Changed only after the import screen has loaded its list from the real server.
			System.setProperty("easynote.google.url", "http://127.0.0.1:" + silent.getLocalPort());
			list.expandGroup(0);
			list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0)), 0);
			positive();
			Dialog progress = ShadowDialog.getLatestDialog();
			assertTrue(progress.isShowing());
			// idleFor moves Robolectric's main-looper clock 10 seconds ahead, so tasks posted with
			// delays within that span run without any real waiting.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
			assertEquals("Time out, please check your network.", ShadowToast.getTextOfLatestToast());
			assertFalse(progress.isShowing());
		}
	}

	@Test
	public void indentedAnswersReadLikeCompactOnes() {
		String ns = " xmlns='http://www.w3.org/2005/Atom' xmlns:gd='http://schemas.google.com/g/2005'";
		// Each element is on its own indented line; the spreadsheet entry must be skipped, so
		// Hello keeps only Recipe.
		String feed = "<feed" + ns + ">\n <author>\n  <name>ann</name>\n  <email>ann@example.com</email>\n </author>\n"
				+ entry("folder", "Hello", "folder:f1", null) + entry("document", "Recipe", "document:d1", "Hello")
				+ entry("spreadsheet", "Budget", "spreadsheet:s1", "Hello") + "</feed>\n";
		List<GdocFolder> folders = GDocParser.parseGdocFolderAndDocs(app(), feed);
		assertEquals(1, folders.size());
		assertEquals("Hello", folders.get(0).folderName);
		assertEquals(1, folders.get(0).gdocList.size());
		assertEquals("Recipe", folders.get(0).gdocList.get(0).title);
		// The "document:" prefix of the resourceId is dropped: "document:d1" gives "d1".
		assertEquals("d1", folders.get(0).gdocList.get(0).resourceId);

		List<BackupItem> backups = GDocParser.parseBackupItem("<feed" + ns + ">\n"
				+ entry("document", "EasyNote_Backup_weekly", "document:b1", null) + "</feed>\n");
		// The backup's title comes back without its EasyNote_Backup_ prefix.
		assertEquals("weekly", backups.get(0).title);
		assertNotNull(backups.get(0).lastUpdate);

		// No feed wraps this entry, so the namespaces are added to the entry tag itself.
		Gdoc uploaded = GDocParser.parseUploadResult(entry("document", "Recipe", "document:d1", null).replace("<entry", "<entry" + ns));
		assertEquals("Recipe", uploaded.title);
		assertEquals("d1", uploaded.resourceId);
	}

	/**
	 * Builds one indented Atom entry with an etag, an updated time, a kind category, a folder
	 * category only when folder is not null, a title and a resourceId.
	 */
	private static String entry(String kind, String title, String id, String folder) {
		return " <entry gd:etag='\"e1\"'>\n  <updated>2010-05-03T10:20:30.123Z</updated>\n"
				+ "  <category scheme='http://schemas.google.com/g/2005#kind' term='http://schemas.google.com/docs/2007#"
				+ kind + "' label='" + kind + "'/>\n"
				+ (folder == null ? "" : "  <category scheme='http://schemas.google.com/docs/2007/folders/ann@example.com' term='"
						+ folder + "' label='" + folder + "'/>\n")
				+ "  <title>" + title + "</title>\n  <gd:resourceId>" + id + "</gd:resourceId>\n </entry>\n";
	}

	// ---- steps ----

	private Intent signInWith(SignInActivity a, String password, boolean remember) throws Exception {
		((TextView) a.findViewById(R.id.email_edit_text)).setText("ann@example.com");
		((TextView) a.findViewById(R.id.pwd_edit_text)).setText(password);
		((CheckBox) a.findViewById(R.id.remember_box)).setChecked(remember);
		// Sign-in finishes its screen on success, so isFinishing marks the end; the intent
		// returned is the next screen it started.
		a.findViewById(R.id.singin_button).performClick();
		waitFor(a::isFinishing);
		return shadowOf(a).getNextStartedActivity();
	}

	private void exportFirstNote(SyncManageActivity sync) throws Exception {
		// Cleared so a success toast from an earlier export cannot end this wait at once.
		ShadowToast.reset();
		sync.findViewById(R.id.gdoc_export).performClick();
		GdocExportActivity screen = Robolectric.buildActivity(GdocExportActivity.class,
				started(sync, GdocExportActivity.class)).setup().get();
		ExpandableListView list = (ExpandableListView) screen.findViewById(R.id.local_listview);
		list.expandGroup(0);
		// Picks the first note of the first local folder, then confirms the dialog that follows.
		list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0)), 0);
		positive();
		waitFor(() -> "Upload successfully".equals(ShadowToast.getTextOfLatestToast()));
	}

	/**
	 * Selects the first document of each group whose name matches, then confirms and waits for the
	 * success toast.
	 */
	private void importFrom(ExpandableListView list, String folderName) throws Exception {
		ShadowToast.reset();
		for (int g = 0; g < list.getExpandableListAdapter().getGroupCount(); g++) {
			if (((GdocFolder) list.getExpandableListAdapter().getGroup(g)).folderName.equals(folderName)) {
				list.expandGroup(g);
				list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, 0)), 0);
			}
		}
		positive();
		waitFor(() -> "Import successfully!".equals(ShadowToast.getTextOfLatestToast()));
	}

	/**
	 * The animation must run right after the click when checkAnimation is set, and must be stopped
	 * once the complete toast appears.
	 */
	private void sync(SyncManageActivity sync, boolean checkAnimation) throws Exception {
		ShadowToast.reset();
		sync.findViewById(R.id.sync_gdoc).performClick();
		AnimationDrawable frames = (AnimationDrawable) ((ImageView) sync.findViewById(R.id.waiting_animation)).getDrawable();
		assertTrue(!checkAnimation || frames.isRunning());
		waitFor(() -> sync.getString(R.string.gdoc_sync_complete).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(frames.isRunning());
	}

	// ---- helpers ----

	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Gives up after 20 seconds; each round runs posted main-thread work, then sleeps 10 ms so
		// background threads can progress.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Idling after the click runs the work the button's handler posted to the main looper.
	 */
	private static void positive() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	private static Intent started(Activity from, Class<?> screen) throws Exception {
		// A one-element array, because the lambda cannot assign a local variable; the loop stops
		// at the first recorded intent.
		Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
		assertEquals(screen.getName(), next[0].getComponent().getClassName());
		return next[0];
	}

	private static SyncManageActivity syncScreen(String token) {
		// Opens the sync screen with the Token and email extras that sign-in passes to it.
		Intent intent = new Intent(app(), SyncManageActivity.class).putExtra("Token", token).putExtra("email", "ann@example.com");
		return Robolectric.buildActivity(SyncManageActivity.class, intent).setup().get();
	}

	private static String token() {
		// Keeps everything after "Auth=", whose 5 characters are skipped: "SID=x\nAuth=abc" gives
		// "abc".
		String answer = GoogleUtil.signInGoogle("ann@example.com", "secret");
		return answer.substring(answer.indexOf("Auth=") + 5);
	}

	private static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	private static SharedPreferences prefs() {
		return app().getSharedPreferences("SignInActivity", Context.MODE_PRIVATE);
	}

	private static NotePadDbAdapter db() {
		return new NotePadDbAdapter(app()).open();
	}

	/**
	 * Returns the first note with this title, or null when none has it.
	 */
	private static Note note(String title) {
		for (Note note : db().fetchAllNotes()) {
			if (title.equals(note.title)) {
				return note;
			}
		}
		return null;
	}

	/** note title -> its folder's title, and the folders in their order */
	private static Map<String, String> notesByFolder() {
		// Notes map to their folder's title, and the key "(folders)" holds the folder titles in
		// order, so one map comparison checks both placement and order.
		Map<String, String> map = new TreeMap<String, String>();
		List<String> folders = new ArrayList<String>();
		for (Folder folder : db().fetchFoldersWithNotes()) {
			folders.add(folder.title);
			for (Note note : folder.noteList) {
				map.put(note.title, folder.title);
			}
		}
		map.put("(folders)", folders.toString());
		return map;
	}

	/**
	 * Queries and parses the whole feed on each call; null when no folder has the name.
	 */
	private static GdocFolder folder(String token, String name) {
		for (GdocFolder folder : GDocParser.parseGdocFolderAndDocs(app(), GoogleUtil.queryGdocFoldersAndDocs(token))) {
			if (folder.folderName.equals(name)) {
				return folder;
			}
		}
		return null;
	}

	private static Gdoc doc(String token, String folderName, String title) {
		for (Gdoc doc : folder(token, folderName).gdocList) {
			if (doc.title.equals(title)) {
				return doc;
			}
		}
		return null;
	}

	private static String folderId(String entry) {
		// \w+ stops at the first non-word character, so "folder:f1'" gives "f1".
		Matcher m = Pattern.compile("folder:(\\w+)").matcher(entry);
		assertTrue(m.find());
		return m.group(1);
	}

	/** A document someone else adds to the folder on Docs: no local note holds it. */
	private static void web(String token, String folderId, String title, String text) {
		// Goes through the app's own upload to the folder, so no local note keeps the document's
		// id.
		Note note = new Note();
		note.title = title;
		note.body = text;
		assertNotNull(GoogleUtil.uploadToFolder(app(), note, folderId, token));
	}
}
