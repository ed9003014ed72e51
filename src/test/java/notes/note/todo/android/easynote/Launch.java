package notes.note.todo.android.easynote;

import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

/**
 * Starts the app as a launcher would, under Robolectric, and prints what its first screen shows,
 * every item of its lists included.
 * Not part of the test run (its name matches no test pattern): `mvn -q test -Dtest=Launch`.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
	@Test
	public void start() throws Exception {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// The first launcher entry in the manifest's order: the app itself, before "add note".
		List<ResolveInfo> entries = RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentActivities(launcher, 0);
		ActivityInfo first = null;
		for (ActivityInfo declared : RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(
				launcher.getPackage(), PackageManager.GET_ACTIVITIES).activities) {
			for (ResolveInfo entry : entries) {
				if (first == null && entry.activityInfo.name.equals(declared.name)) {
					first = declared;
				}
			}
		}
		Intent intent = new Intent(launcher).setComponent(new ComponentName(first.packageName, first.name));
		Activity activity = Robolectric.buildActivity(
				Class.forName(first.name).asSubclass(Activity.class), intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("== " + first.name + " ==");
		print(activity.getWindow().getDecorView(), "");
	}

	private static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(indent + ((TextView) view).getText());
		}
		if (view instanceof AdapterView) {
			// A list or gallery shows its items a screenful at a time: print them all.
			AdapterView<?> list = (AdapterView<?>) view;
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				print(list.getAdapter().getView(i, null, list), indent + "  ");
			}
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i), indent + "  ");
			}
		}
	}
}
