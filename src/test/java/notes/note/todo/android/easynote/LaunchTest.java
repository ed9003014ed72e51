/*
 * Checks that the package declares two launcher entries and that starting MainActivity from the
 * launcher shows the seed folders with their note counts. setUp resets the database so the counts
 * are the same on every run. The test first collects each launcher activity as a "class=label"
 * string, then starts MainActivity with a launcher intent and reads the folders back through the
 * gallery adapter, page by page.
 */
package notes.note.todo.android.easynote;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.widget.Gallery;

import notes.note.todo.android.easynote.bean.Folder;

/** The app starts through the launcher entries its manifest declares. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	@Before
	public void setUp() throws Exception {
		// Each test starts from the seed folders and notes, so the counts asserted below are
		// fixed.
		TestSupport.resetDatabase();
	}

	@Test
	public void launcherStartsMainScreenWithSeedFolders() {
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		List<String> entries = new ArrayList<String>();
		// With flags 0 and the package set on the intent, only this app's MAIN plus LAUNCHER
		// activities are returned.
		for (ResolveInfo info : pm.queryIntentActivities(launcher, 0)) {
			entries.add(info.activityInfo.name + "=" + info.loadLabel(pm));
		}
		// A null comparator sorts by natural String order, so the package manager's return order
		// does not matter; ChooseNoteTypeActivity sorts before MainActivity by class name.
		entries.sort(null);
		assertEquals(List.of(ChooseNoteTypeActivity.class.getName() + "=Add note",
				MainActivity.class.getName() + "=Easy Note"), entries);

		// Copying the launcher intent keeps its action and category and only adds the explicit
		// component.
		Intent start = new Intent(launcher).setComponent(
				new ComponentName(RuntimeEnvironment.getApplication(), MainActivity.class));
		MainActivity main = Robolectric.buildActivity(MainActivity.class, start).setup().get();
		// Posted main-looper work runs here, so the gallery adapter is filled before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		Gallery gallery = (Gallery) main.findViewById(R.id.gallery);
		List<String> folders = new ArrayList<String>();
		// Each gallery item is one page holding an array of Folder slots. Null slots are empty
		// places and are skipped, so six folders give six entries in gallery order.
		for (int page = 0; page < gallery.getAdapter().getCount(); page++) {
			for (Folder folder : (Folder[]) gallery.getAdapter().getItem(page)) {
				if (folder != null) {
					folders.add(folder.title + " " + folder.total);
				}
			}
		}
		// Hello and To-Do List each hold one seed note, and the other folders are empty.
		assertEquals(List.of("Hello 1", "My Idea 0", "Study 0", "Shopping 0", "To-Do List 1", "Business 0"), folders);
	}
}
