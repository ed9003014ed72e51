/*
 * Runs notes end to end: CreateNoteActivity writing text and checklist notes, ViewNoteActivity
 * showing, ticking, exporting, sending, deleting and shortcutting them, and reminders moving
 * through the alarm manager, notifications and the boot broadcast. Each test starts from the reset
 * seed database, with db opened on the application context. editor reaches the note editor the way
 * a user does, through a folder slot, new_note and the type dialog. next turns each started intent
 * into a set-up activity, so the extras carried between screens are exercised as well. Results are
 * checked in database rows, toasts, rendered rows and Robolectric's shadow alarm and notification
 * managers.
 */
package notes.note.todo.android.easynote;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore.Images;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import notes.note.todo.android.easynote.adapter.NotePadDbAdapter;
import notes.note.todo.android.easynote.bean.Folder;
import notes.note.todo.android.easynote.bean.Note;
import notes.note.todo.android.easynote.util.AlarmUitl;
import notes.note.todo.android.easynote.view.CheckableTextView;

/** Notes written, viewed, edited, moved, styled, attached, deleted, exported, sent, locked, reminded. */
@RunWith(RobolectricTestRunner.class)
public class NotesTest {
	private Context app;
	private NotePadDbAdapter db;
	/**
	 * Set by editor and later read by listRow, so listRow only works after editor has run.
	 */
	private ActivityController<MainActivity> main;

	@Before
	public void setUp() throws Exception {
		TestSupport.resetDatabase();
		app = RuntimeEnvironment.getApplication();
		db = new NotePadDbAdapter(app).open();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Posted work runs first, so a dialog shown from it is the latest. getLatestDialog returns any
	 * Dialog, which is then cast.
	 */
	private static AlertDialog dialog() {
		idle();
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	private static void confirm(AlertDialog d) {
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	private static void pick(AlertDialog d, int listId, int position) {
		ListView list = (ListView) d.findViewById(listId);
		// A real row view is passed as the clicked view, for listeners that read it.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	/** The main screen: open folder 1 to 5 of the first page, new_note, pick the note type. */
	private CreateNoteActivity editor(int folderId, int mode) {
		// Builds a new MainActivity on each call and replaces main. Page 0 comes straight from the
		// adapter, so slot clicks work without the gallery laid out.
		main = Robolectric.buildActivity(MainActivity.class).setup();
		Gallery gallery = (Gallery) main.get().findViewById(R.id.gallery);
		View page = gallery.getAdapter().getView(0, null, gallery);
		int[] slots = { R.id.linear_frame1, R.id.linear_frame2, R.id.linear_frame3, R.id.linear_frame4, R.id.linear_frame5 };
		// folderId 1 to 5 maps to slot index 0 to 4 of the first page; higher ids have no slot
		// here.
		page.findViewById(slots[folderId - 1]).performClick();
		main.get().findViewById(R.id.new_note).performClick();
		// mode is the type dialog position; the tests use 0 for a text note and 1 for a checklist.
		shadowOf(dialog()).clickOnItem(mode);
		return next(main.get(), CreateNoteActivity.class);
	}

	/** The first note of the open folder's list, as the main screen shows it after the editor. */
	private View listRow() {
		// Pausing and resuming lets the main screen reload, so row 0 reflects the saved note.
		main.pause().resume();
		GridView grid = (GridView) main.get().findViewById(R.id.note_grid_view);
		return grid.getAdapter().getView(0, null, grid);
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static void save(Activity a) {
		a.findViewById(R.id.done_btn).performClick();
		idle();
	}

	private ViewNoteActivity view(int noteId) {
		Intent intent = new Intent(app, ViewNoteActivity.class).putExtra(ViewNoteActivity.EXTRA_NOTE_ID, noteId);
		return Robolectric.buildActivity(ViewNoteActivity.class, intent).setup().get();
	}

	private <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		// The class is checked before building, so a wrong screen fails here and names the class.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	private Note onlyNote(int folderId) {
		List<Note> notes = db.fetchNotesByFolderId(folderId);
		// Exactly one note is expected, which relies on My Idea, Study and Shopping starting empty
		// in the seed data.
		assertEquals(1, notes.size());
		return notes.get(0);
	}

	@Test
	public void textNoteInFolderWithItsLookShowsInTheView() throws Exception {
		CreateNoteActivity editor = editor(2, 0);
		type(editor, R.id.note_title, "Plan");
		type(editor, R.id.note_edit_text, "Buy a boat");
		// Rating two is read back below as priority 2.
		editor.findViewById(R.id.note_rating_two).performClick();
		shadowOf(editor).clickMenuItem(R.id.menu_pick);
		AlertDialog pickDialog = dialog();
		// The three lists pick colour, size and style; positions 3, 4 and 1 are read back as
		// color4, size 30 and Bold.
		pick(pickDialog, R.id.list1, 3);
		pick(pickDialog, R.id.list2, 4);
		pick(pickDialog, R.id.list3, 1);
		confirm(pickDialog);
		shadowOf(editor).clickMenuItem(R.id.menu_background);
		// Background position 5 is stored as textBackground 5 and drawn as s_note_bg6 in the list
		// and note_bg6 in the view.
		shadowOf(dialog()).clickOnItem(5);
		TestSupport.refreshWidgets();
		save(editor);

		assertEquals("Saved", ShadowToast.getTextOfLatestToast());
		assertTrue(editor.isFinishing());
		Note note = onlyNote(2);
		// Saving raises the folder's total from 0 to 1. The password stays null because My Idea is
		// not locked.
		assertEquals(1, db.fetchFolderById(2).total);
		assertNull(note.password);
		// The stored create time must parse with the editor's own date format.
		assertNotNull(CreateNoteActivity.NOTE_CREATE_DATE_FORMAT.parse(note.createTime));
		int color4 = app.getResources().getColor(R.color.color4);
		assertEquals(color4, note.textColor);
		assertEquals(30, note.textSize);
		assertEquals("Bold", note.textStyle);
		assertEquals(5, note.textBackground);
		assertEquals(2, note.priority);
		View row = listRow();
		TextView listTitle = (TextView) row.findViewById(R.id.note_title);
		assertEquals("Plan", listTitle.getText().toString());
		assertEquals(color4, listTitle.getCurrentTextColor());
		assertEquals(Typeface.BOLD, listTitle.getTypeface().getStyle());
		assertEquals(R.drawable.s_note_bg6, shadowOf(row.getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.rating, shadowOf(row.findViewById(R.id.note_rating_two).getBackground()).getCreatedFromResId());

		ViewNoteActivity view = view(note.id);
		TextView body = (TextView) view.findViewById(R.id.note_view);
		assertEquals("Buy a boat", body.getText().toString());
		assertEquals("My Idea", ((TextView) view.findViewById(R.id.note_folder)).getText().toString());
		assertEquals(color4, body.getCurrentTextColor());
		assertEquals(30f, body.getTextSize(), 0.1f);
		assertEquals(Typeface.BOLD, body.getTypeface().getStyle());
		assertEquals(R.drawable.note_bg6, shadowOf(view.findViewById(R.id.note_bg).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.rating, shadowOf(view.findViewById(R.id.note_rating_two).getBackground()).getCreatedFromResId());
	}

	@Test
	public void checklistIsWrittenAndTickedInTheView() {
		CreateNoteActivity editor = editor(3, 1);
		type(editor, R.id.note_title, "Trip");
		for (String item : new String[] { "Map", "Tent", "Rope" }) {
			editor.findViewById(R.id.add_item).performClick();
			AlertDialog d = dialog();
			((EditText) d.findViewById(R.id.edit_item)).setText(item);
			confirm(d);
		}
		ListView list = (ListView) editor.findViewById(R.id.note_check_list);
		// Long-press on Tent, option 0, edits it into Stove. Long-press on Rope, option 1, removes
		// it. A tap on Map ticks it.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
		shadowOf(dialog()).clickOnItem(0);
		AlertDialog edit = dialog();
		((EditText) edit.findViewById(R.id.edit_item)).setText("Stove");
		confirm(edit);
		list.getOnItemLongClickListener().onItemLongClick(list, null, 2, 2);
		shadowOf(dialog()).clickOnItem(1);
		list.performItemClick(null, 0, 0);
		save(editor);
		Note note = onlyNote(3);
		// The body is "CL:" followed by the items joined with "@:@", each written as text "!s!"
		// state. So Map checked and Stove unchecked read as shown.
		assertEquals("CL:Map!s!checked@:@Stove!s!unchecked", note.body);

		ViewNoteActivity view = view(note.id);
		ListView checkList = (ListView) view.findViewById(R.id.note_check_list);
		View row = checkList.getAdapter().getView(0, null, checkList);
		CheckableTextView text = (CheckableTextView) row.findViewById(R.id.check_item);
		// The view numbers items from 1 and strikes through checked ones.
		assertEquals("1.Map", text.getText().toString());
		assertTrue((text.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
		// Ticking Stove in the view shows its check icon. The change reaches the database once
		// back finishes the view.
		checkList.performItemClick(null, 1, 1);
		View row2 = checkList.getAdapter().getView(1, null, checkList);
		assertEquals(View.VISIBLE, row2.findViewById(R.id.check_icon).getVisibility());
		view.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(view.isFinishing());
		assertEquals("CL:Map!s!checked@:@Stove!s!checked", db.fetchNoteById(note.id).body);
	}

	@Test
	public void addNoteLauncherWritesIntoAllNotes() {
		ChooseNoteTypeActivity chooser = Robolectric.buildActivity(ChooseNoteTypeActivity.class).setup().get();
		// The Add note launcher entry shows the type dialog itself, and item 0 opens a text editor
		// with no folder, labelled All Notes.
		shadowOf(dialog()).clickOnItem(0);
		Intent intent = shadowOf(chooser).getNextStartedActivity();
		CreateNoteActivity editor = Robolectric.buildActivity(CreateNoteActivity.class, intent).setup().get();
		assertEquals("All Notes", ((TextView) editor.findViewById(R.id.note_folder)).getText().toString());
		type(editor, R.id.note_title, "Loose");
		type(editor, R.id.note_edit_text, "No folder");
		save(editor);
		// The editor's result goes back to the chooser, which finishes even with RESULT_CANCELED
		// and no data.
		shadowOf(chooser).receiveResult(intent, Activity.RESULT_CANCELED, null);
		assertTrue(chooser.isFinishing());
		Note note = db.search("No folder", 0).get(0);
		assertEquals(0, note.folderId);
		// The note is stored with folderId 0, and the total is 3: two seed notes plus this one.
		assertEquals(3, db.getNoteTotalNum());
	}

	@Test
	public void eachEmptySaveIsRefused() {
		CreateNoteActivity text = editor(2, 0);
		type(text, R.id.note_edit_text, "body");
		save(text);
		// A missing title is refused first. A body of a single space is then refused with
		// text_empty_tip, and the editor stays open.
		assertEquals(app.getString(R.string.empty_title_tip), ShadowToast.getTextOfLatestToast());
		type(text, R.id.note_title, "Title");
		type(text, R.id.note_edit_text, " ");
		save(text);
		assertEquals(app.getString(R.string.text_empty_tip), ShadowToast.getTextOfLatestToast());
		assertFalse(text.isFinishing());
		CreateNoteActivity list = editor(2, 1);
		type(list, R.id.note_title, "Title");
		// A checklist with no items is refused through the save menu item too. No note reaches My
		// Idea.
		shadowOf(list).clickMenuItem(R.id.menu_save);
		assertEquals(app.getString(R.string.list_empty_tip), ShadowToast.getTextOfLatestToast());
		assertEquals(0, db.fetchNotesByFolderId(2).size());
	}

	@Test
	public void editAndMoveKeepTheRestAndBothCounts() {
		ViewNoteActivity view = view(1);
		Note before = db.fetchNoteById(1);
		view.findViewById(R.id.edit_btn).performClick();
		CreateNoteActivity editor = next(view, CreateNoteActivity.class);
		type(editor, R.id.note_edit_text, "Changed");
		shadowOf(editor).clickMenuItem(R.id.menu_folder);
		// Folder list position 2 is Study, id 3. Moving the note there shifts the totals from
		// Hello 1, Study 0 to Hello 0, Study 1.
		pick(dialog(), R.id.folder_list, 2);
		assertEquals("Study", ((TextView) editor.findViewById(R.id.note_folder)).getText().toString());
		save(editor);
		Note after = db.fetchNoteById(1);
		assertEquals("Changed", after.body);
		assertEquals(3, after.folderId);
		// The edit keeps the create time and priority that were stored before.
		assertEquals(before.createTime, after.createTime);
		assertEquals(before.priority, after.priority);
		assertEquals(0, db.fetchFolderById(1).total);
		assertEquals(1, db.fetchFolderById(3).total);
	}

	@Test
	public void pictureAttachedShowsInTheView() throws Exception {
		// The provider answers queries on the picture uri under the "media" authority, and the
		// input stream serves the bytes of a 20 by 20 PNG when the uri is opened.
		Robolectric.setupContentProvider(MediaProvider.class, "media");
		Uri picture = Uri.parse("content://media/external/images/media/7");
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		android.graphics.Bitmap.createBitmap(20, 20, android.graphics.Bitmap.Config.ARGB_8888)
				.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
		shadowOf(app.getContentResolver()).registerInputStream(picture, new ByteArrayInputStream(png.toByteArray()));

		CreateNoteActivity editor = editor(2, 0);
		type(editor, R.id.note_title, "Photo");
		type(editor, R.id.note_edit_text, "See the picture");
		shadowOf(editor).clickMenuItem(R.id.menu_add_attment);
		editor.getWindow().getDecorView().findViewById(R.id.btn_picture).performClick();
		// The picture button starts a chooser for a result, and the intent inside it picks from
		// external images.
		Intent chooser = shadowOf(editor).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent pickIntent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Images.Media.EXTERNAL_CONTENT_URI, pickIntent.getData());
		// Returning the uri fills the attachment name from the provider's first column. The note
		// stores the uri string in attach.
		shadowOf(editor).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picture));
		View panel = editor.getWindow().getDecorView();
		assertEquals("cat.png", ((TextView) panel.findViewById(R.id.name)).getText().toString());
		save(editor);
		Note note = onlyNote(2);
		assertEquals(picture.toString(), note.attach);

		ViewNoteActivity view = view(note.id);
		ViewGroup decor = (ViewGroup) view.getWindow().getDecorView();
		// The last child of the decor view is the attachment bar. Clicking it shows the name and a
		// thumbnail drawn from the PNG bytes.
		View bar = decor.getChildAt(decor.getChildCount() - 1);
		assertEquals(View.VISIBLE, bar.getVisibility());
		bar.performClick();
		assertEquals("cat.png", ((TextView) decor.findViewById(R.id.name)).getText().toString());
		assertNotNull(((ImageView) decor.findViewById(R.id.small_image_view)).getDrawable());
	}

	/**
	 * Every query returns one row, whatever the uri or selection. MatrixCursor.addRow throws
	 * unless the projection has exactly three columns, since the row has three values.
	 */
	public static class MediaProvider extends ContentProvider {
		public boolean onCreate() { return true; }
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(projection);
			cursor.addRow(new Object[] { "cat.png", 4096L, 1700000000L });
			return cursor;
		}
		public String getType(Uri uri) { return "image/png"; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Test
	public void deleteExportAndSendFromTheView() throws Exception {
		// External storage must report mounted for the export to write a file.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Note note = db.fetchNoteById(1);
		note.title = "Plan 1/2";
		db.updateNote(note, note.folderId);
		ViewNoteActivity view = view(1);
		shadowOf(view).clickMenuItem(Menu.FIRST + 2);
		assertEquals("Export success!", ShadowToast.getTextOfLatestToast());
		// The '/' in the title becomes '_' in the file name, "Plan 1/2" → "Plan 1_2.txt", under a
		// folder named after Hello.
		File file = new File(Environment.getExternalStorageDirectory(), "EasyNote/Hello/Plan 1_2.txt");
		assertEquals(note.body, new String(Files.readAllBytes(file.toPath())));
		// The send item wraps the note body as EXTRA_TEXT in a chooser.
		shadowOf(view).clickMenuItem(Menu.FIRST + 4);
		Intent chooser = shadowOf(view).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(note.body, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
		// Confirming the delete removes note 1, lowers Hello's total to 0 and finishes the view.
		shadowOf(view).clickMenuItem(Menu.FIRST + 1);
		confirm(dialog());
		assertTrue(view.isFinishing());
		assertNull(db.fetchNoteById(1));
		assertEquals(0, db.fetchFolderById(1).total);

		// A view opened for the deleted id still finishes when asked to delete again.
		ViewNoteActivity deleted = view(1);
		shadowOf(deleted).clickMenuItem(Menu.FIRST + 1);
		confirm(dialog());
		assertTrue(deleted.isFinishing());
	}

	@Test
	public void shortcutToLockedNoteAsksThePassword() {
		Folder hello = db.fetchFolderById(1);
		hello.password = "1234";
		db.updateFolder(hello);
		ViewNoteActivity view = view(1);
		// The shortcut item broadcasts INSTALL_SHORTCUT, and the intent it carries is what the
		// home screen would start.
		shadowOf(view).clickMenuItem(Menu.FIRST + 5);
		List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		Intent install = broadcasts.get(broadcasts.size() - 1);
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", install.getAction());
		Intent shortcut = install.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);

		// Each round opens the shortcut on the locked folder, which starts PasswordActivity. The
		// wrong password gives the toast and keeps it open. Round 0 then gives the right password:
		// the password screen finishes and the note view stays. Round 1 cancels, and both finish.
		for (int attempt = 0; attempt < 2; attempt++) {
			ViewNoteActivity locked = Robolectric.buildActivity(ViewNoteActivity.class, shortcut).setup().get();
			PasswordActivity password = next(locked, PasswordActivity.class);
			AlertDialog d = dialog();
			((EditText) d.findViewById(R.id.passwrod)).setText("0000");
			d.findViewById(R.id.confirm).performClick();
			assertEquals(app.getString(R.string.wrong_password_tip), ShadowToast.getTextOfLatestToast());
			assertFalse(password.isFinishing());
			if (attempt == 0) {
				((EditText) d.findViewById(R.id.passwrod)).setText("1234");
				d.findViewById(R.id.confirm).performClick();
			} else {
				d.findViewById(R.id.cancel).performClick();
			}
			idle();
			assertTrue(password.isFinishing());
			assertEquals(attempt == 1, locked.isFinishing());
		}
	}

	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	/**
	 * Opens the note's editor from its view, applies one reminder menu item and saves.
	 */
	private void remind(int noteId, int menuId) {
		ViewNoteActivity view = view(noteId);
		view.findViewById(R.id.edit_btn).performClick();
		CreateNoteActivity editor = next(view, CreateNoteActivity.class);
		shadowOf(editor).clickMenuItem(menuId);
		save(editor);
	}

	@Test
	public void reminderFiresAndItsNotificationOpensTheNote() {
		remind(1, R.id.menu_todo_2hour);
		long start = System.currentTimeMillis();
		remind(2, R.id.menu_todo_15);
		assertTrue(ShadowToast.showedToast("Due in 14 minute(s)") || ShadowToast.showedToast("Due in 15 minute(s)"));
		Note note = db.fetchNoteById(2);
		assertTrue(note.todo >= start + 15 * 60000L);
		assertEquals(1, db.fetchFolderById(5).todo);
		ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
		// The fifteen-minute note is due sooner, so its time is the next alarm.
		assertEquals(note.todo, alarm.triggerAtTime);

		// Firing clears note 2's reminder and sets the alarm for note 1. The notification with id
		// 2 opens a view showing note 2's title.
		alarms().fireAlarm(alarm);
		idle();
		assertEquals(0, db.fetchNoteById(2).todo);
		assertEquals(db.fetchNoteById(1).todo, alarms().peekNextScheduledAlarm().triggerAtTime);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(nm).getNotification(2);
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		ViewNoteActivity opened = Robolectric.buildActivity(ViewNoteActivity.class, open).setup().get();
		assertEquals(note.title, ((TextView) opened.findViewById(R.id.note_title)).getText().toString());
	}

	@Test
	public void dailyReminderRepeatsSurvivesBootAndClears() {
		CreateNoteActivity editor = editor(4, 0);
		type(editor, R.id.note_title, "Water plants");
		type(editor, R.id.note_edit_text, "Every day");
		shadowOf(editor).clickMenuItem(R.id.menu_todo_custom);
		AlertDialog custom = dialog();
		custom.findViewById(R.id.set_date).performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DAY_OF_MONTH, 1);
		// The date picker is set to tomorrow, and repeat position 1 is stored as repeat mode 1 for
		// the note.
		date.updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
		confirm(date);
		((Spinner) custom.findViewById(R.id.repeat_mode)).setSelection(1);
		confirm(custom);
		save(editor);
		Note note = onlyNote(4);
		assertEquals(tomorrow.get(Calendar.DAY_OF_YEAR), dayOf(note.todo));
		assertEquals(1, new AlarmUitl(app).getRepeatMode(note.id));

		long first = note.todo;
		alarms().fireAlarm(alarms().peekNextScheduledAlarm());
		idle();
		// A daily repeat advances by one day in milliseconds: first = T gives T + 86,400,000, both
		// in the note and in the next alarm, which also carries the note id.
		long next = first + 24L * 60 * 60 * 1000;
		assertEquals(next, db.fetchNoteById(note.id).todo);
		ShadowAlarmManager.ScheduledAlarm repeat = alarms().peekNextScheduledAlarm();
		assertEquals(next, repeat.triggerAtTime);
		assertEquals(note.id, shadowOf(repeat.operation).getSavedIntent().getIntExtra("noteId", -1));

		// The alarm found after the boot broadcast must sit at the advanced time.
		AlarmUitl.cancelAlarm(app);
		// the last screen that handed the alarm code its context is gone by boot
		ContextWrapper screen = new ContextWrapper(app);
		WeakReference<Context> gone = new WeakReference<Context>(screen);
		new AlarmUitl(screen);
		screen = null;
		// Up to 100 GC requests, stopping once the weak reference clears; the assert then requires
		// the context to be gone.
		for (int i = 0; i < 100 && gone.get() != null; i++) {
			System.gc();
		}
		assertNull(gone.get());
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		assertEquals(next, alarms().peekNextScheduledAlarm().triggerAtTime);

		Intent edit = new Intent(app, CreateNoteActivity.class).putExtra(ViewNoteActivity.EXTRA_NOTE, db.fetchNoteById(note.id))
				.putExtra("folder", db.fetchFolderById(4));
		CreateNoteActivity again = Robolectric.buildActivity(CreateNoteActivity.class, edit).setup().get();
		shadowOf(again).clickMenuItem(R.id.menu_todo_clear);
		save(again);
		assertEquals(0, db.fetchNoteById(note.id).todo);
		assertEquals(-1, new AlarmUitl(app).getRepeatMode(note.id));
		assertNull(alarms().peekNextScheduledAlarm());
		assertEquals(0, db.fetchFolderById(4).todo);
	}

	/**
	 * Day of year in the default time zone, so the check passes whatever time of day the reminder
	 * holds.
	 */
	private static int dayOf(long millis) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(millis);
		return calendar.get(Calendar.DAY_OF_YEAR);
	}
}
