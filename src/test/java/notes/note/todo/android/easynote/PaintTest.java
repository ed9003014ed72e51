/*
 * Robolectric tests that drive the FingerPaint drawing screen and check what it stores through
 * NotePadDbAdapter. Strokes are made by sending touch events straight to the PaintView, pages are
 * turned with the two corner buttons, and saving and clearing go through the options menu. The
 * longest test follows a drawing from the main screen's quick_memo button, through saving, to the
 * list that shows it, the gallery of its pages and its deletion. Other tests cover the picked
 * colour lasting across launches, what leaving the screen stores, and the result of a
 * launcher-shortcut request. Each test first drops the shared database helper so the stored counts
 * begin from this test's database.
 */
package notes.note.todo.android.easynote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.GridView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import notes.note.todo.android.easynote.adapter.NotePadDbAdapter;
import notes.note.todo.android.easynote.bean.HandPaint;
import notes.note.todo.android.easynote.view.PaintView;

@RunWith(RobolectricTestRunner.class)
public class PaintTest {
	// FingerPaint's menu ids and the ids of its two corner buttons.
	private static final int COLOR = Menu.FIRST, SAVE = Menu.FIRST + 5, CLEAR = Menu.FIRST + 8;
	private static final int LEFT = Menu.FIRST + 100, RIGHT = Menu.FIRST + 200;

	/**
	 * The Robolectric application context, used to build intents, read resources and open database
	 * adapters.
	 */
	private Context app;

	@Before
	public void setUp() throws Exception {
		// This must run before any adapter is opened, so the helper is rebuilt for this test
		// rather than kept from an earlier one.
		TestSupport.resetDatabase();
		app = RuntimeEnvironment.getApplication();
	}

	/** FingerPaint as the main screen's quick_memo button starts it. */
	private ActivityController<FingerPaint> startPaint() {
		return Robolectric.buildActivity(FingerPaint.class, new Intent(app, FingerPaint.class)).setup();
	}

	private static PaintView page(Activity a) {
		return (PaintView) a.findViewById(R.id.paint_view);
	}

	/**
	 * One down, move, up gesture from (20,30) to (60,80), 10 ms apart, sent directly to the page.
	 * This is what makes hasPainted() report true in the tests.
	 */
	private static void stroke(Activity a) {
		View v = page(a);
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 30, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 60, 80, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 60, 80, 0));
	}

	/**
	 * Searches the whole window's decor view, because the corner buttons are looked up by the LEFT
	 * and RIGHT ids anywhere in the window.
	 */
	private static void bar(Activity a, int id) {
		a.getWindow().getDecorView().findViewById(id).performClick();
	}

	/**
	 * Opens a new adapter on each call. The tests pass 0 to get the saved drawings, and a
	 * drawing's id to get its pages.
	 */
	private ArrayList<HandPaint> stored(int id) {
		NotePadDbAdapter db = new NotePadDbAdapter(app);
		db.open();
		return db.fetchPartHandPaint(id);
	}

	/** Draws two pages in FingerPaint and saves them from the menu; returns what it started. */
	private Intent saveTwoPages(Intent start) {
		ActivityController<FingerPaint> c = Robolectric.buildActivity(FingerPaint.class, start).setup();
		FingerPaint paint = c.get();
		// On the first page, the left button only shows a toast, so this checks the starting
		// position before anything is drawn.
		bar(paint, LEFT);
		assertEquals("This is the first page.", ShadowToast.getTextOfLatestToast());
		stroke(paint);
		assertTrue(page(paint).hasPainted());
		bar(paint, RIGHT);
		assertFalse("a next page starts blank", page(paint).hasPainted());
		stroke(paint);
		// Paging back and then right again ends on page two before the save. The caller then
		// expects one drawing with two stored pages.
		bar(paint, LEFT);
		assertFalse(page(paint).hasPainted());
		bar(paint, RIGHT);
		// Saving finishes FingerPaint and starts the next screen. The caller checks that this is
		// ViewPaintActivity and reuses that intent to open it.
		shadowOf(paint).clickMenuItem(SAVE);
		assertTrue(paint.isFinishing());
		Intent next = shadowOf(paint).getNextStartedActivity();
		// Leaving after the save must not store the drawing a second time.
		c.pause().stop().destroy();
		return next;
	}

	@Test
	public void twoPagesAreSavedAsOneDrawingThatTheListOpensAndDeletes() {
		ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
		home.get().findViewById(R.id.quick_memo).performClick();
		// FingerPaint is later built from this captured intent, so it starts exactly as the button
		// would start it.
		Intent start = shadowOf(home.get()).getNextStartedActivity();
		assertEquals(FingerPaint.class.getName(), start.getComponent().getClassName());
		home.pause().stop();
		Intent next = saveTwoPages(start);
		assertEquals(ViewPaintActivity.class.getName(), next.getComponent().getClassName());
		home.restart().resume();
		// One drawing is saved under id 0, and it holds the two pages as its own rows.
		ArrayList<HandPaint> roots = stored(0);
		assertEquals(1, roots.size());
		assertEquals(2, stored(roots.get(0).id).size());

		ViewPaintActivity list = Robolectric.buildActivity(ViewPaintActivity.class, next).setup().get();
		GridView grid = (GridView) list.findViewById(R.id.paint_list_view);
		// Lets work posted to the main looper run before the grid's count is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, grid.getAdapter().getCount());

		grid.performItemClick(grid.getChildAt(0), 0, 0);
		Intent open = shadowOf(list).getNextStartedActivity();
		assertEquals(ViewGalleryPaintActiviey.class.getName(), open.getComponent().getClassName());
		ViewGalleryPaintActiviey pages = Robolectric.buildActivity(ViewGalleryPaintActiviey.class, open)
				.setup().get();
		assertEquals(2, ((Gallery) pages.findViewById(R.id.paint_gallery_view)).getAdapter().getCount());

		// The long-click listener is called directly. The first prompt is declined, leaving one
		// drawing, and the second is confirmed.
		AdapterView.OnItemLongClickListener longClick = grid.getOnItemLongClickListener();
		longClick.onItemLongClick(grid, grid.getChildAt(0), 0, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertEquals(1, stored(0).size());
		longClick.onItemLongClick(grid, grid.getChildAt(0), 0, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, grid.getAdapter().getCount());
		assertEquals(0, stored(0).size());
		// The "id" extra that opened the gallery names the drawing, so this checks that its pages
		// were deleted along with it.
		assertEquals(0, stored(open.getIntExtra("id", 0)).size());
	}

	@Test
	public void pickedColourIsKeptNextTime() {
		ActivityController<FingerPaint> c = startPaint();
		shadowOf(c.get()).clickMenuItem(COLOR);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof ColorPickerDialog);
		shadowOf(Looper.getMainLooper()).idle();
		// The colour picker's grid is the first child of the dialog's content view.
		GridView colors = (GridView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
		// Position 3 is expected to give R.color.color4, the value checked on the paint below.
		colors.performItemClick(colors.getChildAt(3), 3, 3);
		assertFalse(dialog.isShowing());
		int red = app.getResources().getColor(R.color.color4);
		assertEquals(red, page(c.get()).getPaint().getColor());
		c.pause().stop().destroy();

		// A new FingerPaint starts with the same colour, so the choice outlives the destroyed
		// activity.
		assertEquals(red, page(startPaint().get()).getPaint().getColor());
	}

	@Test
	public void leavingSavesOnlyWhatWasDrawn() {
		ActivityController<FingerPaint> c = startPaint();
		stroke(c.get());
		c.pause().stop().destroy();
		assertEquals("leaving keeps the drawing", 1, stored(0).size());

		c = startPaint();
		stroke(c.get());
		// Clearing makes hasPainted false, so leaving afterwards adds no row.
		shadowOf(c.get()).clickMenuItem(CLEAR);
		assertFalse(page(c.get()).hasPainted());
		c.pause().stop().destroy();
		assertEquals("a cleared page is not stored", 1, stored(0).size());

		c = startPaint();
		// Saving a blank page still moves on to ViewPaintActivity but stores nothing.
		shadowOf(c.get()).clickMenuItem(SAVE);
		assertEquals(ViewPaintActivity.class.getName(),
				shadowOf(c.get()).getNextStartedActivity().getComponent().getClassName());
		c.pause().stop().destroy();
		assertEquals("saving nothing stores nothing", 1, stored(0).size());
	}

	@Test
	public void createsLauncherShortcut() {
		FingerPaint paint = Robolectric.buildActivity(FingerPaint.class,
				new Intent(Intent.ACTION_CREATE_SHORTCUT)).create().get();
		assertTrue(paint.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(paint).getResultCode());
		Intent result = shadowOf(paint).getResultIntent();
		assertEquals("Quick Memory", result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		Intent target = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals(FingerPaint.class.getName(), target.getComponent().getClassName());
		Intent.ShortcutIconResource icon = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
		assertEquals(app.getResources().getResourceName(R.drawable.shortcut_quick_memo), icon.resourceName);
	}
}
