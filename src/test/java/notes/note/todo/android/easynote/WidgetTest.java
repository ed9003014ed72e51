/*
 * Robolectric tests that place a NoteWidget the way a launcher does. Each test binds an id, starts
 * NoteConfigActivity with the configure action, and then walks the folder, note and password
 * dialogs it shows. They then check the activity's result, the widget-to-note mapping kept by
 * WidgetNoteSetting, and the views the shadow widget manager recorded for that id. Each test
 * resets the shared database helper and then opens one adapter, used to seed folders and notes and
 * to read them back. The assertions rely on the database's starting content: six folders, the
 * first titled "Hello", and a checklist note in the fifth.
 */
package notes.note.todo.android.easynote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

import notes.note.todo.android.easynote.adapter.NotePadDbAdapter;
import notes.note.todo.android.easynote.bean.Folder;
import notes.note.todo.android.easynote.bean.Note;
import notes.note.todo.android.easynote.util.WidgetNoteSetting;

/** Places a note widget as a launcher does: bind an id, run NoteConfigActivity, read the widget. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
	/**
	 * The widget id that each test binds, passes to the configure screen and reads back.
	 */
	private static final int WIDGET = 7;
	private Context ctx;
	/**
	 * The Robolectric shadow of the widget manager. It binds ids and keeps the views last set for
	 * each widget.
	 */
	private ShadowAppWidgetManager widgets;
	private NotePadDbAdapter db;

	@Before
	public void setUp() throws Exception {
		TestSupport.resetDatabase();
		ctx = RuntimeEnvironment.getApplication();
		widgets = shadowOf(AppWidgetManager.getInstance(ctx));
		// Opened after the reset so it works on this test's database. open() returns the adapter
		// itself, which lets the call be chained.
		db = new NotePadDbAdapter(ctx).open();
	}

	/**
	 * Called after each click so that dialog changes and widget updates posted to the main looper
	 * have run before anything is asserted.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The id is bound before the configure screen starts, as a launcher does. Idling afterwards
	 * leaves the folder dialog showing.
	 */
	private NoteConfigActivity place() {
		widgets.bindAppWidgetId(WIDGET, new ComponentName(ctx, NoteWidget.class));
		Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
				.setClass(ctx, NoteConfigActivity.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, WIDGET);
		NoteConfigActivity config = Robolectric.buildActivity(NoteConfigActivity.class, intent).setup().get();
		idle();
		return config;
	}

	/**
	 * Whichever dialog was shown last: the folder list, the note list or the password prompt.
	 */
	private static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static ListView list(int id) {
		return (ListView) dialog().findViewById(id);
	}

	/**
	 * Builds a new row view from the adapter rather than reading a laid-out child, so every
	 * position can be checked. Each call makes a separate view.
	 */
	private static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	/**
	 * Passes the built row as the clicked view, with the position used as both position and id.
	 */
	private static void click(ListView list, int position) {
		list.performItemClick(row(list, position), position, position);
		idle();
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/**
	 * Reads the resource id the drawable was created from, so icons can be compared with
	 * R.drawable ids.
	 */
	private static int image(View parent, int id) {
		return shadowOf(((ImageView) parent.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/**
	 * The note id saved for this widget. The tests expect -1 when no note is mapped.
	 */
	private int mappedNote() {
		return new WidgetNoteSetting(ctx).getNoteWidgetId(WIDGET);
	}

	/**
	 * Saves the note with createNote and keeps the returned row id, cast to int, for later
	 * comparisons.
	 */
	private Note note(int folderId, String title, String body) {
		Note note = new Note();
		note.folderId = folderId;
		note.title = title;
		note.body = body;
		note.id = (int) db.createNote(note);
		return note;
	}

	@Test
	public void placedWidgetShowsThePickedNote() {
		Note note = new Note();
		note.folderId = 1;
		note.title = "Call Ann";
		note.body = "Ring at noon";
		note.priority = 2;
		note.todo = 1700000000000L;
		note.textBackground = 3;
		note.textColor = Color.BLUE;
		// Priority 2, a reminder time, background index 3 and a blue text colour are each checked
		// on the widget at the end of the test.
		note.id = (int) db.createNote(note);
		NoteConfigActivity config = place();

		ListView folders = list(R.id.folder_list);
		assertEquals(6, folders.getAdapter().getCount());
		View hello = row(folders, 0);
		assertEquals("Hello", text(hello, R.id.folder_title));
		// The count of 2 includes the note just created in folder 1.
		assertEquals("2", text(hello, R.id.notes_count));
		assertEquals(View.VISIBLE, hello.findViewById(R.id.notes_count).getVisibility());
		assertEquals(View.INVISIBLE, hello.findViewById(R.id.lock_icon).getVisibility());
		assertEquals(R.drawable.i_02, image(hello, R.id.folder_icon));
		click(folders, 0);

		ListView notes = list(R.id.note_list);
		// Row 0 is the add-note row, which has no note_title view. The folder's notes follow it.
		assertEquals(3, notes.getAdapter().getCount());
		View add = row(notes, 0);
		assertNull(add.findViewById(R.id.note_title));
		assertEquals("Hello", shadowOf(dialog()).getTitle().toString());
		View first = row(notes, 1);
		assertEquals("Call Ann", text(first, R.id.note_title));
		assertEquals(View.VISIBLE, first.findViewById(R.id.todo_icon).getVisibility());
		// The other note in this folder is shown under the text_title string.
		assertEquals(ctx.getString(R.string.text_title), text(row(notes, 2), R.id.note_title));
		click(notes, 1);

		// Choosing a note finishes the activity with RESULT_OK and sends back the widget id.
		assertTrue(config.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
		assertEquals(WIDGET, shadowOf(config).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		assertEquals(note.id, mappedNote());
		View widget = widgets.getViewFor(WIDGET);
		assertEquals("Call Ann", text(widget, R.id.note_title));
		assertEquals("Ring at noon", text(widget, R.id.note_body));
		assertEquals(Color.BLUE, ((TextView) widget.findViewById(R.id.note_body)).getCurrentTextColor());
		// Priority 2 fills the first two rating images and leaves the third empty.
		assertEquals(R.drawable.rating, image(widget, R.id.note_rating_one));
		assertEquals(R.drawable.rating, image(widget, R.id.note_rating_two));
		assertEquals(R.drawable.norating, image(widget, R.id.note_rating_three));
		assertEquals(View.VISIBLE, widget.findViewById(R.id.note_todo).getVisibility());
		// Background index 3 is looked up in MainActivity.s_note_bg.
		assertEquals(MainActivity.s_note_bg[3], image(widget, R.id.note_bg));
	}

	@Test
	public void checklistNoteShowsNumberedItemsAndNoReminder() {
		place();
		click(list(R.id.folder_list), 0);
		AlertDialog hello = dialog();
		// A full back-key press closes the note list and returns to the folder list, which is
		// clicked again below.
		hello.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		hello.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle();
		// Position 4 shows the folder with id 5, as the dialog title check confirms.
		click(list(R.id.folder_list), 4);
		assertEquals(db.fetchFolderById(5).title, shadowOf(dialog()).getTitle().toString());
		click(list(R.id.note_list), 1);

		View widget = widgets.getViewFor(WIDGET);
		assertEquals(ctx.getString(R.string.check_list_title), text(widget, R.id.note_title));
		// Checklist items are numbered from 1, each on its own line ending with a newline.
		assertEquals("1.Milk\n2.Bread\n3.Eggs\n", text(widget, R.id.note_body));
		assertEquals(R.drawable.rating, image(widget, R.id.note_rating_three));
		// This note has no reminder, so the reminder image is hidden.
		assertEquals(View.INVISIBLE, widget.findViewById(R.id.note_todo).getVisibility());
	}

	@Test
	public void addNoteRowWritesANoteThatTheWidgetShows() {
		NoteConfigActivity config = place();
		click(list(R.id.folder_list), 2);
		// The add row does not finish the configure screen. Instead it starts CreateNoteActivity
		// for a result.
		click(list(R.id.note_list), 0);
		assertFalse(config.isFinishing());

		ShadowActivity.IntentForResult started = shadowOf(config).getNextStartedActivityForResult();
		assertEquals(CreateNoteActivity.class.getName(), started.intent.getComponent().getClassName());
		CreateNoteActivity create = Robolectric.buildActivity(CreateNoteActivity.class, started.intent).setup().get();
		((EditText) create.findViewById(R.id.note_title)).setText("Exam");
		((EditText) create.findViewById(R.id.note_edit_text)).setText("Friday 9am");
		create.findViewById(R.id.done_btn).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());
		// The result is handed back by hand, because Robolectric does not pass results between
		// activities on its own. Only then does the configure screen map the new note and finish.
		shadowOf(config).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(create).getResultIntent());
		idle();

		assertTrue(config.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
		// Position 2 in the folder list is the folder with id 3, where the new note is saved.
		Note saved = db.fetchNotesByFolderId(3).get(0);
		assertEquals("Exam", saved.title);
		assertEquals(saved.id, mappedNote());
		View widget = widgets.getViewFor(WIDGET);
		assertEquals("Exam", text(widget, R.id.note_title));
		assertEquals("Friday 9am", text(widget, R.id.note_body));
	}

	@Test
	public void lockedFolderAsksItsPassword() {
		Folder secret = new Folder(0, "Secret");
		secret.password = "1234";
		secret.id = (int) db.createFolder(secret);
		note(secret.id, "Diary", "Dear diary");
		place();

		ListView folders = list(R.id.folder_list);
		// The new folder appears after the six starting folders. Its row shows a lock and hides
		// the note count.
		View locked = row(folders, 6);
		assertEquals("Secret", text(locked, R.id.folder_title));
		assertEquals(View.VISIBLE, locked.findViewById(R.id.lock_icon).getVisibility());
		assertEquals(View.INVISIBLE, locked.findViewById(R.id.notes_count).getVisibility());
		click(folders, 6);

		AlertDialog password = dialog();
		((EditText) password.findViewById(R.id.passwrod)).setText("0000");
		password.findViewById(R.id.confirm).performClick();
		idle();
		// A wrong password shows a toast, closes the prompt and brings the folder list back.
		assertEquals(ctx.getString(R.string.wrong_password_tip), ShadowToast.getTextOfLatestToast());
		assertFalse(password.isShowing());
		assertNotNull(list(R.id.folder_list));
		assertTrue(dialog().isShowing());

		click(list(R.id.folder_list), 6);
		((EditText) dialog().findViewById(R.id.passwrod)).setText("1234");
		dialog().findViewById(R.id.confirm).performClick();
		idle();
		ListView notes = list(R.id.note_list);
		// After the right password the note list opens, with the note at row 1, after the add row.
		assertEquals("Diary", text(row(notes, 1), R.id.note_title));
	}

	@Test
	public void backFromTheFoldersLeavesWithoutAWidget() {
		NoteConfigActivity config = place();
		AlertDialog folders = dialog();
		folders.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		folders.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle();

		assertTrue(config.isFinishing());
		// Leaving the folder list with back cancels the result, so no note is mapped and no widget
		// view is set.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(config).getResultCode());
		assertEquals(-1, mappedNote());
		assertNull(widgets.getViewFor(WIDGET));
	}

	private Note placeWithNote() {
		// A note is created in folder 2, which is list position 1, and then picked from row 1 of
		// that folder's notes.
		Note note = note(2, "Idea", "Paint the fence");
		place();
		click(list(R.id.folder_list), 1);
		click(list(R.id.note_list), 1);
		return note;
	}

	@Test
	public void tapOnTheWidgetOpensItsNote() {
		Note note = placeWithNote();
		// Clicking the note area sends the widget's click intent. Robolectric records the started
		// activity on the application.
		widgets.getViewFor(WIDGET).findViewById(R.id.note_item).performClick();
		idle();

		Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(ViewNoteActivity.class.getName(), open.getComponent().getClassName());
		// The intent's data is the note id as a string, and ViewNoteActivity uses it to show the
		// note.
		assertEquals(String.valueOf(note.id), open.getData().toString());
		ViewNoteActivity view = Robolectric.buildActivity(ViewNoteActivity.class, open).setup().get();
		assertEquals("Idea", text(view.getWindow().getDecorView(), R.id.note_title));
		assertEquals("Paint the fence", text(view.getWindow().getDecorView(), R.id.note_view));
	}

	@Test
	public void deletingTheWidgetDropsItsNote() {
		Note note = placeWithNote();
		assertEquals(note.id, mappedNote());
		// Sends the deleted broadcast for this widget id to NoteWidget. This must remove the
		// widget's mapping, so the check below expects -1.
		ctx.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setClass(ctx, NoteWidget.class)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, WIDGET));
		idle();

		assertEquals(-1, mappedNote());
	}
}
