/*
 * Drives MainActivity and the screens it starts (create and edit folder, sort folders, about)
 * through Robolectric, and checks views, started intents, toasts, dialogs and database rows. Each
 * test starts from the reset seed database and calls launch, which stores the controller and
 * activity in the two fields; the non-static helpers then act on that activity. tapFolder sends
 * real touch events to the gallery, click and menu fire a view or an option item and then drain
 * the main looper, and comeBack runs the lifecycle a return from another screen would. Other
 * screens are built from the intents MainActivity starts, and their results are handed back with
 * receiveResult.
 */
package notes.note.todo.android.easynote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import notes.note.todo.android.easynote.adapter.NotePadDbAdapter;
import notes.note.todo.android.easynote.bean.Folder;
import notes.note.todo.android.easynote.bean.Note;

/** The main screen and its folder screens, each job started from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	/**
	 * Frame ids of the five folder slots on one gallery page. tapFolder takes an index from 0 to 4
	 * into this array.
	 */
	private static final int[] SLOTS = { R.id.linear_frame1, R.id.linear_frame2, R.id.linear_frame3,
			R.id.linear_frame4, R.id.linear_frame5 };

	private ActivityController<MainActivity> controller;
	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		TestSupport.resetDatabase();
	}

	/**
	 * A new adapter on the application context each time. Tests use it to seed rows before launch
	 * and to read back what the screens wrote.
	 */
	private NotePadDbAdapter db() {
		return new NotePadDbAdapter(RuntimeEnvironment.getApplication()).open();
	}

	private void launch() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		main = controller.get();
		// Work posted during setup must run before any view is read.
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The user leaves for another screen and comes back. */
	private void comeBack() {
		// Goes through pause, stop, restart, start and resume in the order the platform uses, so
		// MainActivity can reload folders and notes that another screen changed.
		controller.pause().stop().restart().start().resume();
		idle();
	}

	private View page() {
		// The selected gallery view is the page on screen, and its children are the slot frames.
		return ((Gallery) main.findViewById(R.id.gallery)).getSelectedView();
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** A finger taps the folder's slot on the page the gallery shows. */
	private void tapFolder(int slot) {
		// The target's window position minus the gallery's gives the slot's position in gallery
		// coordinates; adding half the size aims at its centre. Example: gallery at (0,100) and
		// slot at (40,160), 80 by 60 → x = 40+40 = 80, y = 60+30 = 90.
		View gallery = main.findViewById(R.id.gallery), target = page().findViewById(SLOTS[slot]);
		int[] g = new int[2], v = new int[2];
		gallery.getLocationInWindow(g);
		target.getLocationInWindow(v);
		float x = v[0] - g[0] + target.getWidth() / 2f, y = v[1] - g[1] + target.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		// DOWN and UP at the same point 50 ms apart, so the gallery sees a tap rather than a drag.
		gallery.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		gallery.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}

	private void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	private Intent menu(int id) {
		// A RoboMenuItem with only an id skips building the menu. getNextStartedActivity also
		// removes the intent from the queue and gives null when the item started nothing.
		main.onOptionsItemSelected(new RoboMenuItem(id));
		idle();
		return shadowOf(main).getNextStartedActivity();
	}

	/** Whether edit folder, delete folder and sort notes show in the options menu. */
	private List<Boolean> folderItemsShown() {
		// create runs before prepare, as on a device, so prepare sets visibility for whatever is
		// open at that moment. The list order is edit, delete, sort.
		RoboMenu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		main.onPrepareOptionsMenu(menu);
		return List.of(menu.findItem(MainActivity.MENU_EDIT_FOLDER).isVisible(),
				menu.findItem(MainActivity.MENU_DELETE_FOLDER).isVisible(),
				menu.findItem(MainActivity.MENU_SORT).isVisible());
	}

	private List<String> shownTitles() {
		// Titles come from the adapter, not from drawn rows, so rows that do not fit on screen are
		// still counted.
		Adapter adapter = ((AdapterView<?>) main.findViewById(R.id.note_grid_view)).getAdapter();
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			titles.add(((Note) adapter.getItem(i)).title);
		}
		return titles;
	}

	/**
	 * Builds a note that is ready for createNote, with its body derived from the title. Fields not
	 * set here keep the values Note starts with.
	 */
	private static Note note(String title, int folderId, int priority) {
		Note note = new Note();
		note.title = title;
		note.body = title + " body";
		note.folderId = folderId;
		note.priority = priority;
		note.textStyle = "Normal";
		return note;
	}

	@Test
	public void startShowsSeedFoldersWithCountsInPagesOfFive() {
		launch();
		View page = page();
		String[] titles = { "Hello", "My Idea", "Study", "Shopping", "To-Do List" };
		String[] totals = { "1", "0", "0", "0", "1" };
		int[] titleIds = { R.id.title1, R.id.title2, R.id.title3, R.id.title4, R.id.title5 };
		int[] totalIds = { R.id.total1, R.id.total2, R.id.total3, R.id.total4, R.id.total5 };
		// The first page holds the first five folders. Their totals come from the seed notes in
		// Hello and To-Do List.
		for (int i = 0; i < 5; i++) {
			assertEquals(titles[i], text(page, titleIds[i]));
			assertEquals(totals[i], text(page, totalIds[i]));
		}
		// The second page holds only the sixth folder, so slot 2 is invisible there.
		click(main, R.id.down_btn);
		assertEquals("Business", text(page(), R.id.title1));
		assertEquals(View.INVISIBLE, page().findViewById(R.id.linear_frame2).getVisibility());
		click(main, R.id.up_btn);
		assertEquals("Hello", text(page(), R.id.title1));

		click(main, R.id.quick_memo);
		assertEquals(FingerPaint.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void opensFolderAndAllNotesThenNoteAndNewNote() {
		launch();
		// On the gallery no folder is open and all three folder items are hidden. After Hello
		// opens they all show, and with all notes open only sort shows.
		assertEquals(List.of(false, false, false), folderItemsShown());
		tapFolder(0);
		assertEquals("Hello", text(main.getWindow().getDecorView(), R.id.folder_title));
		assertEquals(List.of("Welcome to Easy Note"), shownTitles());
		assertEquals(List.of(true, true, true), folderItemsShown());

		// new_note asks the type, then writes a checklist in this folder
		click(main, R.id.new_note);
		AlertDialog types = ShadowAlertDialog.getLatestAlertDialog();
		// Position 1 of the type dialog is the checklist. The editor intent carries noteMode 1 and
		// the open folder, Hello, id 1.
		types.getListView().performItemClick(null, 1, 1);
		Intent create = shadowOf(main).getNextStartedActivity();
		assertEquals(CreateNoteActivity.class.getName(), create.getComponent().getClassName());
		assertEquals(1, create.getIntExtra("noteMode", -1));
		assertEquals(1, ((Folder) create.getSerializableExtra("folder")).id);

		// Back closes the folder view; the gallery being present again proves the return.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertNotNull(main.findViewById(R.id.gallery));
		click(main, R.id.all_note);
		// All notes lists the seed notes of every folder, in this order.
		assertEquals(List.of("Welcome to Easy Note", "Shopping list"), shownTitles());
		assertEquals(List.of(false, false, true), folderItemsShown());

		AdapterView<?> grid = (AdapterView<?>) main.findViewById(R.id.note_grid_view);
		// Tapping the first grid item starts ViewNoteActivity. The id it passes must match the
		// first note in the database.
		grid.performItemClick(null, 0, 0);
		Intent view = shadowOf(main).getNextStartedActivity();
		assertEquals(ViewNoteActivity.class.getName(), view.getComponent().getClassName());
		int noteId = view.getIntExtra(ViewNoteActivity.EXTRA_NOTE_ID, -1);
		assertEquals("Welcome to Easy Note", db().fetchNoteById(noteId).title);
	}

	@Test
	public void lockedFolderAsksPasswordAndRefusesWrongOne() {
		// The folder is locked before launch, and its total then shows as empty text instead of a
		// count.
		NotePadDbAdapter db = db();
		Folder hello = db.fetchFolderById(1);
		hello.password = "1234";
		db.updateFolder(hello);
		launch();
		assertEquals("", text(page(), R.id.total1));

		tapFolder(0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.passwrod)).setText("4321");
		dialog.findViewById(R.id.confirm).performClick();
		idle();
		assertEquals(main.getString(R.string.wrong_password_tip), ShadowToast.getTextOfLatestToast());
		assertNull(main.findViewById(R.id.note_grid_view));

		((EditText) dialog.findViewById(R.id.passwrod)).setText("1234");
		dialog.findViewById(R.id.confirm).performClick();
		idle();
		assertFalse(dialog.isShowing());
		assertEquals(List.of("Welcome to Easy Note"), shownTitles());

		// the notes of a locked folder stay out of all notes
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		click(main, R.id.all_note);
		assertEquals(List.of("Shopping list"), shownTitles());
	}

	@Test
	public void createsFolderRefusingBadTitlesAndUnmatchedPasswords() {
		launch();
		// The create folder screen is built from the intent MainActivity started, with the extras
		// it set.
		Intent intent = menu(MainActivity.MENU_CREATE_FOLDER);
		CreateFolderActivity create = Robolectric.buildActivity(CreateFolderActivity.class, intent).setup().get();
		TextView title = (TextView) create.findViewById(R.id.folder_title);

		// An empty title is refused, and so is a title with '/' and '!'. The screen stays open
		// after both.
		click(create, R.id.folder_save);
		assertEquals("Please input title.", ShadowToast.getTextOfLatestToast());
		title.setText("Trips/2024!");
		click(create, R.id.folder_save);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Sorry, only letters"));
		assertFalse(create.isFinishing());

		// icon and colour from the picker list
		click(create, R.id.icon_image_layout);
		ListView picker = (ListView) create.findViewById(R.id.folder_list_view);
		// The same list view serves both pickers: 25 icons, then 10 backgrounds after bg_image.
		// The picked positions 3 and 7 come back below as iconName 3 and background 7.
		assertEquals(25, picker.getAdapter().getCount());
		picker.performItemClick(null, 3, 3);
		click(create, R.id.bg_image);
		assertEquals(10, picker.getAdapter().getCount());
		picker.performItemClick(null, 7, 7);

		// Entries that differ keep the dialog open and clear the first field. Matching entries
		// close it.
		click(create, R.id.psw_button);
		AlertDialog psw = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) psw.findViewById(R.id.passwrod)).setText("abc");
		((EditText) psw.findViewById(R.id.rePassword)).setText("abd");
		psw.findViewById(R.id.confirm).performClick();
		idle();
		assertTrue(psw.isShowing());
		assertEquals("", ((EditText) psw.findViewById(R.id.passwrod)).getText().toString());
		((EditText) psw.findViewById(R.id.passwrod)).setText("abc");
		((EditText) psw.findViewById(R.id.rePassword)).setText("abc");
		psw.findViewById(R.id.confirm).performClick();
		idle();
		assertFalse(psw.isShowing());

		// Letters, digits and a space pass the title check, and saving finishes the screen.
		title.setText("Trips 2024");
		click(create, R.id.folder_save);
		assertTrue(create.isFinishing());

		// The new seventh folder lands in slot 2 of page two, after Business. Index 6 of
		// fetchAllListFolders is that seventh folder.
		comeBack();
		click(main, R.id.down_btn);
		assertEquals("Trips 2024", text(page(), R.id.title2));
		Folder saved = db().fetchAllListFolders().get(6);
		assertEquals("abc", saved.password);
		assertEquals(3, saved.iconName);
		assertEquals(7, saved.background);
	}

	@Test
	public void editsThenDeletesFolderAndRearmsNextReminder() {
		// Study (id 3) holds a reminder one minute ahead, and My Idea (id 2) one two minutes
		// ahead. After Study is deleted, the alarm must be set for the later note.
		long soon = System.currentTimeMillis() + 60000;
		NotePadDbAdapter db = db();
		Note dueSoon = note("Call", 3, 0);
		dueSoon.todo = soon;
		db.createNote(dueSoon);
		Note dueLater = note("Pay", 2, 0);
		dueLater.todo = soon + 60000;
		db.createNote(dueLater);
		launch();

		// Slot index 2 is the third folder, Study.
		tapFolder(2);
		Intent edit = menu(MainActivity.MENU_EDIT_FOLDER);
		assertEquals(3, ((Folder) edit.getSerializableExtra("folder")).id);
		CreateFolderActivity editor = Robolectric.buildActivity(CreateFolderActivity.class, edit).setup().get();
		assertEquals("Study", text(editor.getWindow().getDecorView(), R.id.folder_title));
		((TextView) editor.findViewById(R.id.folder_title)).setText("Homework");
		TestSupport.refreshWidgets();
		click(editor, R.id.folder_save);
		// The editor returns result code 1. It is delivered to MainActivity, and comeBack resumes
		// it with the renamed folder still open.
		assertEquals(1, shadowOf(editor).getResultCode());
		shadowOf(main).receiveResult(edit, 1, shadowOf(editor).getResultIntent());
		comeBack();
		assertEquals("Homework", text(main.getWindow().getDecorView(), R.id.folder_title));
		assertEquals("Homework", db.fetchFolderById(3).title);

		// Confirming the delete removes folder 3 and returns to the gallery, so Shopping moves up
		// from slot 4 to slot 3.
		menu(MainActivity.MENU_DELETE_FOLDER);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertNull(db.fetchFolderById(3));
		assertNotNull(main.findViewById(R.id.gallery));
		assertEquals("Shopping", text(page(), R.id.title3));
		AlarmManager alarms = (AlarmManager) main.getSystemService(Context.ALARM_SERVICE);
		// With the sooner note gone, the next alarm is the My Idea note's, at soon + 60000.
		assertEquals(soon + 60000, shadowOf(alarms).getNextScheduledAlarm().triggerAtTime);
	}

	@Test
	public void dragReordersFoldersKeptAfterBack() {
		Note call = note("Call", 1, 0);
		call.todo = System.currentTimeMillis() + 60000;
		db().createNote(call);
		launch();
		SortFolderActivity sort = Robolectric.buildActivity(SortFolderActivity.class,
				menu(MainActivity.MENU_SORT_FOLDER)).setup().get();
		idle();
		ListView list = (ListView) sort.findViewById(R.id.folder_list);
		View from = list.getChildAt(0), to = list.getChildAt(2);
		float x = list.getWidth() / 2f;
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, from.getTop() + 5, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_MOVE, x, to.getTop() + 5, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 800, MotionEvent.ACTION_UP, x, to.getTop() + 5, 0));
		idle();
		assertEquals("", text(list.getChildAt(0), R.id.todo));
		assertEquals("1", text(list.getChildAt(2), R.id.todo));
		TestSupport.refreshWidgets();
		// Back leaves the sort screen. On return the first page reads My Idea, Study, Hello, so
		// the new order was saved.
		sort.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(sort.isFinishing());

		comeBack();
		assertEquals("My Idea", text(page(), R.id.title1));
		assertEquals("Study", text(page(), R.id.title2));
		assertEquals("Hello", text(page(), R.id.title3));
	}

	@Test
	public void sidewaysFlingRemovesRowFromSortList() {
		launch();
		SortFolderActivity sort = Robolectric.buildActivity(SortFolderActivity.class,
				menu(MainActivity.MENU_SORT_FOLDER)).setup().get();
		idle();
		ListView list = (ListView) sort.findViewById(R.id.folder_list);
		// A quick sideways swipe on row 1 (My Idea): x goes 10 → 150 → 300 in 40 ms while y drifts
		// only 4 px. The row is removed, 5 rows remain, and Study moves up to position 1.
		float y = list.getChildAt(1).getTop() + 5;
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 150, y + 2, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 300, y + 4, 0));
		idle();
		assertEquals(5, list.getAdapter().getCount());
		assertEquals("Study", ((Folder) list.getAdapter().getItem(1)).title);
	}

	@Test
	public void searchesAllNotesOrTheOpenFolder() {
		launch();
		// With no folder open, the search covers all notes and "milk" finds only the Shopping
		// list.
		menu(MainActivity.MENU_SEARCH);
		((EditText) main.findViewById(R.id.note_search_text)).setText("milk");
		click(main, R.id.note_search_btn);
		assertEquals(List.of("Shopping list"), shownTitles());

		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Inside Hello, an empty search lists that folder's note. "milk" then finds nothing,
		// because its match is in another folder.
		tapFolder(0);
		menu(MainActivity.MENU_SEARCH);
		click(main, R.id.note_search_btn);
		assertEquals(List.of("Welcome to Easy Note"), shownTitles());
		((EditText) main.findViewById(R.id.note_search_text)).setText("milk");
		click(main, R.id.note_search_btn);
		assertEquals(List.of(), shownTitles());
	}

	@Test
	public void sortsNotesByNameCreateTimeAndPriority() {
		// Three notes in My Idea, created in the order banana, Apple, cherry, with priorities 1, 3
		// and 2.
		NotePadDbAdapter db = db();
		db.createNote(note("banana", 2, 1));
		db.createNote(note("Apple", 2, 3));
		db.createNote(note("cherry", 2, 2));
		launch();
		tapFolder(1);
		menu(MainActivity.MENU_BY_NAME);
		assertEquals(List.of("Apple", "banana", "cherry"), shownTitles());
		menu(MainActivity.MENU_BY_PRIORITY);
		// Priority sorts from high to low: Apple 3, cherry 2, banana 1.
		assertEquals(List.of("Apple", "cherry", "banana"), shownTitles());
		menu(MainActivity.MENU_BY_CREATE_TIME);
		// Create time sorts from newest to oldest: cherry was created last and banana first.
		assertEquals(List.of("cherry", "Apple", "banana"), shownTitles());
	}

	@Test
	public void aboutButtonsStartTheirIntents() {
		launch();
		// The about screen starts from the menu intent. feedback and help each start a VIEW
		// intent, and share wraps an intent with the share_content text in a chooser.
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class, menu(MainActivity.MENU_ABOUT))
				.setup().get();
		click(about, R.id.feedback);
		Intent feedback = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, feedback.getAction());
		assertEquals("http://notes.example/feedback", feedback.getDataString());
		click(about, R.id.share_friends);
		Intent chooser = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(about.getString(R.string.share_content), share.getStringExtra(Intent.EXTRA_TEXT));
		click(about, R.id.help);
		assertEquals("http://notes.example", shadowOf(about).getNextStartedActivity().getDataString());
	}
}
