/*
 * Runs a full-screen finger-painting screen that holds several pages and saves them as scaled JPEG
 * images in the notes database. Pages the user leaves are kept as bitmaps in a list, with index
 * marking the page on the canvas and isNext marking a fresh canvas past the end of that list. The
 * bottom arrow images page through the list, the menu picks a color, clears, views or saves, and
 * onDestroy saves whatever is left and stores the chosen color in preferences. When started to
 * create a launcher shortcut it only returns the shortcut intent and finishes.
 */
package notes.note.todo.android.easynote;

import android.content.Context;
import android.content.Intent;
import android.content.Intent.ShortcutIconResource;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import notes.note.todo.android.easynote.adapter.NotePadDbAdapter;
import notes.note.todo.android.easynote.bean.HandPaint;
import notes.note.todo.android.easynote.view.PaintView;

/**
 * The activity of finger Paint.
 */
public class FingerPaint extends GraphicsActivity
        implements ColorPickerDialog.OnColorChangedListener,View.OnClickListener {

    /**
     * The height of window.
     */
    public static int HEIGHT;

    /**
     * The width of window.
     */
    public static int WIDTH;

    private static final String PREFS_COLOR = "color";

    private static final String TAG_COLOR = "color_value";

    /**
     * Ids given to the two arrow images so onClick can tell them apart; with Menu.FIRST being 1
     * they are 101 and 201.
     */
    private static final int LEFT_IMAGE_ID = Menu.FIRST + 100;

    private static final int RIGHT_IMAGE_ID = Menu.FIRST + 200;

    private static final float SCALE = 0.3f;

    private static final int COLOR_MENU_ID = Menu.FIRST;

    /**
     * With Menu.FIRST being 1, the menu ids work out to color 1, save 6, view 8, clear 9 and
     * shortcut 10, so each case in onOptionsItemSelected is distinct.
     */
    private static final int SAVE_MENU_ID = COLOR_MENU_ID + 5;

    private static final int CLEAR_MENU_ID = COLOR_MENU_ID + 8;

    private static final int VIEW_MENU_ID = CLEAR_MENU_ID - 1;

    private static final int SHORTCUT_MENU_ID = CLEAR_MENU_ID + 1;

    /**
     * Once the page list holds more than this many pages, the right arrow stops adding pages and
     * shows a toast instead.
     */
    private static final int MAX_SIZE = 8;

    private SharedPreferences mPreferences;

    /**
     * -1 means no color was stored, in which case the paint view's own color is left unchanged.
     */
    private int mColor;

    private PaintView mView;

    private Paint mPaint;

    private Context context;

    private NotePadDbAdapter mDbHelper;

    /**
     * Stored pages in order; each bitmap here is recycled when replaced and in onDestroy.
     */
    private final ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();

    /**
     * Page on the canvas; equals bitmaps.size() when the canvas is a new page not yet stored.
     */
    private int index = 0;

    private boolean isNext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = FingerPaint.this;
        String action = getIntent().getAction();
        // A launcher's create-shortcut request builds no drawing UI, so mPreferences and mView
        // stay null and onDestroy checks for that.
        if (Intent.ACTION_CREATE_SHORTCUT.equals(action)) {
            setupShortcut();
            finish();
        } else {
            mPreferences = getSharedPreferences(PREFS_COLOR, Context.MODE_PRIVATE);
            mColor = mPreferences.getInt(TAG_COLOR, -1);

            HEIGHT = getWindowManager().getDefaultDisplay().getHeight();
            WIDTH = getWindowManager().getDefaultDisplay().getWidth();

            // Must run before setContentView, as Android rejects window feature requests once
            // content is set.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            // It can full screen
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            setContentView(R.layout.finger_paint);

            mView = (PaintView) findViewById(R.id.paint_view);
            mPaint = mView.getPaint();
            if (-1 != mColor) {
                mPaint.setColor(mColor);
            }

            // The arrows are added straight onto the window's decor frame so they float over the
            // painting at the bottom corners.
            FrameLayout frameLayout = (FrameLayout) getWindow().getDecorView();
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            ImageView leftView = new ImageView(context);
            leftView.setBackgroundResource(R.drawable.bar_left);

            ImageView rightView = new ImageView(context);
            rightView.setBackgroundResource(R.drawable.bar_right);
            // Bottom left
            params.gravity = Gravity.LEFT | Gravity.BOTTOM;
            frameLayout.addView(leftView, params);

            // A fresh params object is needed because the first one now belongs to leftView, and
            // changing its gravity would move the left arrow too.
            params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            // Bottom right
            params.gravity = Gravity.RIGHT | Gravity.BOTTOM;
            frameLayout.addView(rightView, params);

            leftView.setId(LEFT_IMAGE_ID);
            rightView.setId(RIGHT_IMAGE_ID);
            leftView.setOnClickListener(this);
            rightView.setOnClickListener(this);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        super.onCreateOptionsMenu(menu);
        menu.add(0, COLOR_MENU_ID, 0, R.string.menu_color);
        menu.add(0, CLEAR_MENU_ID, 0, R.string.menu_clear);
        menu.add(0, VIEW_MENU_ID, 0, R.string.menu_view);
        menu.add(0, SAVE_MENU_ID, 0, R.string.menu_save);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Resets any transfer mode and alpha so the paint goes back to plain opaque drawing
        // whichever item is chosen.
        mPaint.setXfermode(null);
        mPaint.setAlpha(0xFF);
        Intent intent;
        switch (item.getItemId()) {
            case COLOR_MENU_ID:
                // Returns at once; the dialog calls colorChanged when the user picks a color.
                new ColorPickerDialog(this, this, mPaint.getColor()).show();
                return true;
            case CLEAR_MENU_ID:
                mView.clear();
                break;

            case SHORTCUT_MENU_ID:
                intent = new Intent();
                intent.setClassName(context, FingerPaint.class.getName());

                Intent shortcut = new Intent(
                        "com.android.launcher.action.INSTALL_SHORTCUT");
                // 快捷方式的图标
                ShortcutIconResource iconRes = Intent.ShortcutIconResource
                        .fromContext(context, R.drawable.shortcut_quick_memo);
                shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconRes);
                // 快捷方式的动作
                shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
                // 快捷方式的名称
                shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, "Quick Memory");
                sendBroadcast(shortcut);
                break;

            case SAVE_MENU_ID:
                // Saves only if there are stored pages or ink on the canvas, then always moves on
                // to the viewing screen and closes this one.
                if (bitmaps.size() > 0 || (mView.hasPainted())) {
                    try {
                        save();
                        // Saved: nothing is left for onDestroy to store again.
                        bitmaps.clear();
                        mView.clear();
                    } catch (Exception e) {
                        Toast.makeText(context, "Paint saved failed.", Toast.LENGTH_SHORT)
                                .show();
                    }
                }
                startActivity(new Intent(context, ViewPaintActivity.class));
                finish();
                break;

            case VIEW_MENU_ID:
                intent = new Intent(context, ViewPaintActivity.class);
                startActivity(intent);
                break;

            default:
                break;
        }
        return super.onOptionsItemSelected(item);

    }

    /**
     * Called by ColorPickerDialog; mColor is kept so onDestroy can write it to preferences.
     */
    public void colorChanged(int color) {
        mPaint.setColor(color);
        mColor = color;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case LEFT_IMAGE_ID:
                // Going left from the first page only warns and stays on page 0.
                if (index - 1 < 0) {
                    Toast.makeText(context, "This is the first page.", Toast.LENGTH_SHORT)
                            .show();
                    index = 0;
                } else {
                    // A painted fresh page past the end is appended, so it lands at index; for
                    // example with two stored pages and index 2 it becomes the third page and
                    // index drops to 1. A painted existing page replaces its stored bitmap, whose
                    // old copy is recycled first. An unpainted fresh page is dropped.
                    if (isNext && mView.hasPainted()) {
                        bitmaps.add(mView.getBitmap());
                    } else if (mView.hasPainted()) {
                        bitmaps.get(index).recycle();
                        bitmaps.set(index, mView.getBitmap());
                    }
                    index--;
                    mView.clear();
                    mView.drawBitmap(bitmaps.get(index));
                }
                isNext = false;
                break;

            case RIGHT_IMAGE_ID:
                // Moving to a page that already exists stores any drawing over the current page
                // first, then shows the next one.
                if (index + 1 < bitmaps.size()) {

                    if (mView.hasPainted()) {
                        bitmaps.get(index).recycle();

                        bitmaps.set(index, mView.getBitmap());
                    }

                    index++;
                    mView.clear();
                    mView.drawBitmap(bitmaps.get(index));
                } else {
                    // At or past the last stored page a new blank page is started unless more than
                    // MAX_SIZE pages are stored.
                    if (bitmaps.size() > MAX_SIZE) {
                        Toast.makeText(context, "This is the last page",
                                Toast.LENGTH_SHORT).show();
                    } else {
                        if (mView.hasPainted()) {
                            index++;
                            bitmaps.add(mView.getBitmap());
                        }
                        // Whether or not a page was added, index ends equal to the list size, so
                        // the cleared canvas is the new page past the end and isNext records that
                        // for the left arrow.
                        index = bitmaps.size();
                        isNext = true;
                        mView.clear();
                    }
                }

                break;

            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {

        // Not set when the activity only created a shortcut
        if (null != mPreferences) {
            mPreferences.edit().putInt(TAG_COLOR, mColor).commit();
        }

        if (null != mDbHelper) {
            mDbHelper.closeDatabase();
        }
        // Anything still unsaved is written on destroy; failures are only printed, since the
        // screen is going away.
        if (null != mView && null != bitmaps
                && (bitmaps.size() > 0 || (mView != null && mView.hasPainted()))) {
            try {
                save();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Frees the pages' pixel memory once they are no longer needed.
        for (Bitmap b : bitmaps) {
            b.recycle();
        }
        super.onDestroy();
    }

    /**
     * First folds the canvas into the page list: added when the list is empty, written over its
     * own page when index points inside the list, and appended when the canvas is a new page past
     * the end. Each page is then scaled down, compressed to JPEG and stored through one
     * batchCreatePaint call.
     */
    private void save() throws IOException, Exception {
        if ((bitmaps.size() == 0) && mView.hasPainted()) {
            bitmaps.add(mView.getBitmap());
        } else if (index < bitmaps.size() && mView.hasPainted()) {
            bitmaps.set(index, mView.getBitmap());
        } else if (mView.hasPainted()) {
            bitmaps.add(mView.getBitmap());
        }

        // The database adapter is opened only on first save and reused by later saves.
        if (null == mDbHelper) {
            mDbHelper = new NotePadDbAdapter(context);
            mDbHelper.open();
        }

        if (bitmaps.size() > 0) {
            // One stream is shared by all pages; reset after each page keeps each HandPaint
            // holding only its own bytes.
            ByteArrayOutputStream bos = new ByteArrayOutputStream(1024);
            ArrayList<HandPaint> hps = new ArrayList<HandPaint>();

            Matrix matrix = new Matrix();
            // Scales both sides by 0.3, so for example a 480 by 800 page is stored as 144 by 240.
            matrix.postScale(SCALE, SCALE);
            for (Bitmap b : bitmaps) {

                Bitmap bitmap = Bitmap.createBitmap(b, 0, 0, b.getWidth(),
                        b.getHeight(), matrix, false);

                // JPEG at quality 60; a page whose compress returns false gets no HandPaint and is
                // left out of the batch.
                if (bitmap.compress(Bitmap.CompressFormat.JPEG, 60, bos)) {
                    bos.flush();


                    HandPaint hp = new HandPaint(bos.toByteArray());
                    hps.add(hp);
                    bitmap.recycle();
                    bos.reset();
                }
            }

            mDbHelper.batchCreatePaint(hps);
            Toast.makeText(context, "Paint has saved.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Answers a launcher's create-shortcut request: the result carries an intent that reopens this
     * activity, plus the icon and the name "Quick Memory", and onCreate finishes right after.
     */
    private void setupShortcut() {
        Intent intent = new Intent();
        intent.setClassName(context, FingerPaint.class.getName());

        Intent shortcut = new Intent(
                "com.android.launcher.action.INSTALL_SHORTCUT");
        ShortcutIconResource iconRes = ShortcutIconResource.fromContext(context,
                R.drawable.shortcut_quick_memo);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconRes);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, "Quick Memory");

        setResult(RESULT_OK, shortcut);
    }

}
