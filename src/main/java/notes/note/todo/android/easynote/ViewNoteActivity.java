package notes.note.todo.android.easynote;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore.Audio;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Video;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import notes.note.todo.android.easynote.adapter.NotePadDbAdapter;
import notes.note.todo.android.easynote.bean.Alarm;
import notes.note.todo.android.easynote.bean.CheckItem;
import notes.note.todo.android.easynote.bean.Folder;
import notes.note.todo.android.easynote.bean.Note;
import notes.note.todo.android.easynote.util.AlarmUitl;
import notes.note.todo.android.easynote.util.NotePadUtil;

/**
 * View the contents of the note
 */
public class ViewNoteActivity extends Activity {

    private final String TAG = ViewNoteActivity.class.getSimpleName();

    /**
     * A custom intent for cancel activity operator.
     */
    public static final String CANCEL_ACTION = "easynote.viewNote";
    /**
     * Intent extra keys. EXTRA_NOTE_ID carries an int id, and when it is absent onCreate falls
     * back to the serialized Note under EXTRA_NOTE.
     */
    public static final String EXTRA_NOTE_ID = "noteId";
    public static final String EXTRA_IS_NOTIFICATION = "isNotification";
    public static final String EXTRA_NOTE = "note";
    public static final String EXTRA_FROM_WIDGET = "fromWidget";

    private TextView mNoteView;
    private LinearLayout mNoteBgLayout;
    private TextView mFolderTextView;
    private TextView mNoteTitleTextView;
    private TextView mLastUpdateTextView;
    private Button mEditButton;
    private View mNoteTextBg;
    private ListView mNoteCheckList;
    private ImageView mRatingOne;
    private ImageView mRatingTwo;
    private ImageView mRatingThree;
    private ImageView mNoteTodo;
    /**
     * Holds -1 when neither the widget URI nor the extra supplied an id; in that case mNote comes
     * from EXTRA_NOTE instead of the database.
     */
    private int mNoteId;

    /**
     * Null when the id matched no row or no note extra was sent; onCreate then skips all
     * note-specific display and the mode stays 0.
     */
    private Note mNote;
    private Context mContext;
    private BroadcastReceiver mReceiver;
    /**
     * Replaced by Folder.BLANKFOLDER when nothing resolves, so later reads of its title and
     * password in onCreate get a non-null folder.
     */
    private Folder mFolder;
    /**
     * Slide-down animation for closing the attachment panel, built on the first close and reused
     * on every later close.
     */
    private TranslateAnimation mTranslateAnimation;
    /**
     * Floating bar added to the decor FrameLayout at the bottom-right; it is hidden while the
     * attachment panel is up and shown again as the panel slides away.
     */
    private ImageView mAttachBar;
    /**
     * Thumbnail of an image attachment, owned here and recycled in onDestroy.
     */
    private Bitmap mBitmap;

    /**
     * Column order is name, size, date added; parseUri reads the cursor by index 0, 1 and 2, so
     * the three arrays must keep that order.
     */
    private static final String pictureProjection[] = {Images.Media.DISPLAY_NAME, Images.Media.SIZE, Images.Media.DATE_ADDED};
    private static final String videoProjection[] = {Video.Media.DISPLAY_NAME, Video.Media.SIZE, Video.Media.DATE_ADDED};
    private static final String audioProjection[] = {Audio.Media.DISPLAY_NAME, Audio.Media.SIZE, Audio.Media.DATE_ADDED};
    /**
     * Shared day-precision formatter for attachment dates.
     */
    private static SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Both stay null until the first tap on the attachment bar; mAttachMent being null is what
     * triggers the one-time inflation.
     */
    private ImageView mAttachImageView;
    private View mAttachMent;
    // 0 = text mode, 1 = checklist mode
    private int mCurrentMode;

    /**
     * attatchment bar on click listener
     */
    private final OnClickListener attachBarOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // On the first tap the panel is inflated, sized full width and 200 px tall, anchored
            // bottom-right over the window, and its attachment details are filled once. Later taps
            // only show and animate the existing panel.
            if (mAttachMent == null) {
                mAttachMent = LayoutInflater.from(mContext).inflate(R.layout.view_attatchment, null);
                FrameLayout.LayoutParams flayoutAttach = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, 200);
                flayoutAttach.gravity = Gravity.BOTTOM | Gravity.RIGHT;
                ((FrameLayout) getWindow().getDecorView()).addView(mAttachMent, flayoutAttach);
                mAttachMent.setVisibility(View.GONE);
                View closeButton = mAttachMent.findViewById(R.id.btn_close);
                mAttachImageView = (ImageView) mAttachMent.findViewById(R.id.small_image_view);
                closeButton.setOnClickListener(clickListener);
                // parseUri depends on mAttachMent and mAttachImageView already being assigned, so
                // it must run after the lookups above.
                if (mNote != null && !TextUtils.isEmpty(mNote.attach)) {
                    parseUri(mNote.attach);
                }
            }
            mAttachMent.setVisibility(View.VISIBLE);
            // Starts the panel 480 px below its resting place and slides it up to its layout
            // position.
            TranslateAnimation animation = new TranslateAnimation(0, 0, 480, 0);
            animation.setAnimationListener(new AnimationListener() {

                @Override
                public void onAnimationStart(final Animation animation) {
                }

                @Override
                public void onAnimationRepeat(final Animation animation) {
                }

                @Override
                public void onAnimationEnd(final Animation animation) {
                    // The bar is hidden only once the slide-up ends; the close animation's
                    // listener shows it again when the slide-down starts.
                    mAttachBar.setVisibility(View.INVISIBLE);
                }

            });
            mAttachMent.startAnimation(animation);

        }
    };

    /**
     * edit button click listener
     */
    private final OnClickListener mEditBtnOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            editor();
        }
    };
    /**
     * Created in switchToMode for checklist mode only.
     */
    private CheckListAdapter mCheckListAdapter;
    /**
     * Starts empty and is replaced by the parsed list in switchToMode. The toggles below, the
     * back-key save and editor all share this same list.
     */
    private List<CheckItem> mCheckList = new ArrayList<CheckItem>();

    /**
     * Checklist item click listener
     */
    private final ListView.OnItemClickListener mOnItemClickListener = new ListView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            // Positions outside the list are ignored. A toggle only changes the in-memory item and
            // redraws; nothing is written until saveCheckList or editor runs.
            if (position >= 0 && position < mCheckList.size()) {
                CheckItem item = mCheckList.get(position);
                item.isChecked = !item.isChecked;
                mCheckListAdapter.notifyDataSetChanged();
            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        mContext = this;
        // Window features have to be requested before setContentView, which is why this call comes
        // first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.view_note);
        mNoteView = (TextView) findViewById(R.id.note_view);
        mNoteView.setBackgroundColor(Color.TRANSPARENT);
        mNoteBgLayout = (LinearLayout) findViewById(R.id.note_bg);
        mNoteTitleTextView = (TextView) findViewById(R.id.note_title);
        // clickListener reacts only to R.id.btn_close, so for the title, ratings and background
        // views its switch matches nothing.
        mNoteTitleTextView.setOnClickListener(clickListener);
        mEditButton = (Button) findViewById(R.id.edit_btn);
        mEditButton.setOnClickListener(mEditBtnOnClickListener);
        mNoteTextBg = findViewById(R.id.note_text_bg);
        mNoteCheckList = (ListView) findViewById(R.id.note_check_list);
        mNoteCheckList.setOnItemClickListener(mOnItemClickListener);
        mRatingOne = (ImageView) findViewById(R.id.note_rating_one);
        mRatingTwo = (ImageView) findViewById(R.id.note_rating_two);
        mRatingThree = (ImageView) findViewById(R.id.note_rating_three);
        mRatingOne.setOnClickListener(clickListener);
        mRatingTwo.setOnClickListener(clickListener);
        mRatingThree.setOnClickListener(clickListener);
        mFolderTextView = (TextView) findViewById(R.id.note_folder);
        mLastUpdateTextView = (TextView) findViewById(R.id.note_create_time);
        mNoteTodo = (ImageView) findViewById(R.id.note_todo);
        Intent intent = getIntent();
        Uri widgetUri = intent.getData();
        boolean isNotification = intent.getBooleanExtra(EXTRA_IS_NOTIFICATION, false);
        // Opening from an alarm notification clears that notification.
        if (isNotification) {
            AlarmUitl.cancelNotification();
        }
        // A widget URI carries the id as its last path segment; for example, a URI ending in /42
        // gives id 42. A non-numeric segment makes parseInt throw.
        if (widgetUri == null) {
            mNoteId = intent.getIntExtra(EXTRA_NOTE_ID, -1);
        } else {
            mNoteId = Integer.parseInt(widgetUri.getLastPathSegment());
        }
        NotePadDbAdapter dbHelper = new NotePadDbAdapter(this);
        dbHelper.open();
        // The folder passed by the caller is used as-is unless the note is loaded by id, in which
        // case the note's own folderId replaces it.
        mFolder = (Folder) intent.getSerializableExtra("folder");
        if (mNoteId != -1) {
            mNote = dbHelper.fetchNoteById(mNoteId);
            if (mNote != null) {
                mFolder = dbHelper.fetchFolderById(mNote.folderId);
            }
        } else {
            mNote = (Note) intent.getSerializableExtra(EXTRA_NOTE);
        }
        // No folder at all is shown as a deleted note. If a text-mode note was still loaded, its
        // body later overwrites this message.
        if (mFolder == null) {
            mFolder = Folder.BLANKFOLDER;
            mNoteView.setText("This note has been deleted.");
        }
        mFolderTextView.setText(mFolder.title);
        mNoteView.setOnClickListener(clickListener);
        mNoteTextBg.setOnClickListener(clickListener);
        mNoteBgLayout.setOnClickListener(clickListener);
        // The decor view is used as a FrameLayout so the attachment bar floats over the content in
        // the bottom-right corner.
        FrameLayout frameLayout = (FrameLayout) getWindow().getDecorView();
        FrameLayout.LayoutParams flayout = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        flayout.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        mAttachBar = new ImageView(mContext);
        mAttachBar.setBackgroundResource(R.drawable.attach_bar);
        frameLayout.addView(mAttachBar, flayout);
        mAttachBar.setOnClickListener(attachBarOnClickListener);
        if (mNote != null) {
            // The body format picks the mode. In checklist mode (1) the body is not set as text;
            // switchToMode renders it as a list instead.
            if (NotePadUtil.isCheckListNote(mNote.body)) {
                mCurrentMode = 1;
            } else {
                mCurrentMode = 0;
                mNoteView.setText(mNote.body);
            }
            mNoteView.setTextSize(mNote.textSize);
            // A zero textColor is treated as unset, so the layout's default colors remain.
            if (mNote.textColor != 0) {
                mNoteTitleTextView.setTextColor(mNote.textColor);
                mNoteView.setTextColor(mNote.textColor);
            }
            setRate(mNote.priority);
            // textBackground indexes MainActivity's background and color arrays; any value of 8 or
            // more, or below 0, is reset to 1 so setBackground stays within 0..7.
            if (mNote.textBackground >= 8 || mNote.textBackground < 0) {
                mNote.textBackground = 1;
            }
            setBackground();
            mNoteTitleTextView.setText(mNote.title);
            // A positive lastUpdate is epoch milliseconds formatted with the create screen's
            // format; otherwise the stored createTime string is shown as is.
            if (mNote.lastUpdate > 0) {
                mLastUpdateTextView.setText(CreateNoteActivity.NOTE_CREATE_DATE_FORMAT.format(new Date(mNote.lastUpdate)));
            } else {
                mLastUpdateTextView.setText(mNote.createTime);
            }
            if (!TextUtils.isEmpty(mNote.textStyle)) {
                // A recognized system style name uses the default typeface with that style value.
                // Any other name loads an asset font, e.g. textStyle "abc" loads fonts/abc.ttf,
                // and the style argument is then -1.
                int textStyleValue = NotePadUtil.getSystemTextStyle(mNote.textStyle);
                Typeface tf = null;
                if (textStyleValue != -1) {
                    tf = Typeface.DEFAULT;
                } else {
                    tf = Typeface.createFromAsset(getAssets(), "fonts/" + mNote.textStyle + ".ttf");
                }
                mNoteView.setTypeface(tf, textStyleValue);
                mNoteTitleTextView.setTypeface(tf, textStyleValue);
            }
            if (mNote.todo != 0) {
                mNoteTodo.setVisibility(View.VISIBLE);
            } else {
                mNoteTodo.setVisibility(View.GONE);
            }
            // The bar shows only for notes that have an attachment URI; when mNote is null it
            // keeps the visibility it was created with.
            if (!TextUtils.isEmpty(mNote.attach)) {
                mAttachBar.setVisibility(View.VISIBLE);
            } else {
                mAttachBar.setVisibility(View.GONE);
            }
        }

        // Verification runs only when the caller asks for it and the folder has a non-empty
        // password. The receiver registered here finishes this screen when a CANCEL_ACTION
        // broadcast arrives, and it is the only place mReceiver gets set.
        if (intent.getBooleanExtra("isNeedVerify", false) && !TextUtils.isEmpty(mFolder.password)) {
            Intent passwordIntent = new Intent(mContext, PasswordActivity.class);
            passwordIntent.putExtra("password", mFolder.password);
            startActivity(passwordIntent);
            IntentFilter filter = new IntentFilter(ViewNoteActivity.CANCEL_ACTION);
            mReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    finish();
                }
            };
            registerReceiver(mReceiver, filter);
        }
        // Runs even when mNote is null; the mode is then 0, and the null check in switchToMode
        // keeps the deleted-note message.
        switchToMode(mCurrentMode, mNote);
    }

    /**
     * Mode 1 shows the list and hides the text area, parses the note into a fresh mCheckList and
     * attaches a new adapter to it. Mode 0 does the reverse and sets the body text. Any other mode
     * changes nothing.
     */
    private void switchToMode(int mode, Note note) {
        Log.i(TAG, "switch to mode " + mode);
        if (mode == 1) {
            mNoteCheckList.setVisibility(View.VISIBLE);
            mNoteTextBg.setVisibility(View.GONE);
            mCheckList = NotePadUtil.parseCheckList(note);
            mCheckListAdapter = new CheckListAdapter(this, mCheckList);
            mNoteCheckList.setAdapter(mCheckListAdapter);
        } else if (mode == 0) {
            mNoteCheckList.setVisibility(View.GONE);
            mNoteTextBg.setVisibility(View.VISIBLE);
            if (note != null) {
                mNoteView.setText(note.body);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item ids Menu.FIRST+0 through +5 are what onMenuItemSelected switches on. The order
        // argument sets the display order: edit, delete, export to SD card, export to Google Docs,
        // send, shortcut.
        menu.add(0, Menu.FIRST + 0, Menu.NONE, R.string.edit).setIcon(R.drawable.menu_edit);
        menu.add(0, Menu.FIRST + 1, Menu.FIRST, R.string.delete).setIcon(R.drawable.menu_delete_folder);
        menu.add(0, Menu.FIRST + 2, Menu.FIRST + 1, R.string.export_to_sdcard).setIcon(R.drawable.menu_export_to_sdcard);
        menu.add(0, Menu.FIRST + 3, Menu.FIRST + 2, R.string.export_to_google_docs).setIcon(R.drawable.menu_google_doc);
        menu.add(0, Menu.FIRST + 4, Menu.FIRST + 3, R.string.send).setIcon(R.drawable.menu_send);
        menu.add(0, Menu.FIRST + 5, Menu.FIRST + 4, R.string.add_shortcut).setIcon(R.drawable.menu_add_shortcut);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // Returns true for every item, including ids not listed, so a selection never falls
        // through to the default handling.
        switch (item.getItemId()) {
            case Menu.FIRST + 0:
                editor();
                break;
            case Menu.FIRST + 1:
                new AlertDialog.Builder(mContext).setIcon(R.drawable.dialog_warn_icon)
                        .setTitle(R.string.note_delete)
                        .setMessage(R.string.note_delete_tip)
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                NotePadDbAdapter dbHelper = new NotePadDbAdapter(mContext);
                                dbHelper.open();
                                dbHelper.deleteNote(mNote);
                                if (mNote != null && mNote.todo != 0) {
                                    Alarm alarmNew = dbHelper.fetchTodo();
                                    // A zero time from fetchTodo is taken as no pending reminder,
                                    // so the alarm is cancelled instead of rescheduled.
                                    if (alarmNew.time != 0) {
                                        AlarmUitl.setAlarm(mContext, alarmNew);
                                    } else {
                                        AlarmUitl.cancelAlarm(mContext);
                                    }
                                }
                                finish();
                            }
                        }).setNegativeButton(R.string.cancel, null).show();
                break;
            case Menu.FIRST + 2:
                // The folder title goes to the export along with the note.
                NotePadUtil.exportNoteToSdcard(this, mFolder.title, mNote);
                break;
            case Menu.FIRST + 3:
                // The token is read from the "SignInActivity" preferences under "Token". Without
                // one, sign-in is started with request code 3, and its result resumes the export
                // in onActivityResult.
                String tokenString = getSharedPreferences("SignInActivity", Activity.MODE_PRIVATE).getString("Token", null);
                if (TextUtils.isEmpty(tokenString)) {
                    Intent signInIntent = new Intent(mContext, SignInActivity.class);
                    signInIntent.putExtra("isExport", true);
                    startActivityForResult(signInIntent, 3);
                } else {
                    NotePadUtil.exportNoteToGoogleDoc(this, tokenString, mNote);
                }
                break;
            case Menu.FIRST + 4:
                NotePadUtil.startSendChooser(this, mNote);
                break;
            case Menu.FIRST + 5:
                NotePadUtil.addNoteShortCut(this, mNote);
                break;
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // SignInActivity answers the export's sign-in (request 3) with result 3 and the token.
        if (requestCode == 3 && resultCode == 3 && data != null) {
            NotePadUtil.exportNoteToGoogleDoc(this, data.getStringExtra("Token"), mNote);
        }
    }

    /**
     * Set the note rating to display. The rating value from 0 to 3.
     */
    private void setRate(int rateScore) {
        // Rating 0 clears all three stars, while 1 to 3 only fill stars and never clear any; e.g.
        // 2 fills the first two and leaves the third as the layout set it. Values outside 0..3
        // change nothing.
        switch (rateScore) {
            case 0:
                mRatingOne.setBackgroundResource(R.drawable.norating);
                mRatingTwo.setBackgroundResource(R.drawable.norating);
                mRatingThree.setBackgroundResource(R.drawable.norating);
                break;
            case 1:
                mRatingOne.setBackgroundResource(R.drawable.rating);
                break;
            case 2:
                mRatingOne.setBackgroundResource(R.drawable.rating);
                mRatingTwo.setBackgroundResource(R.drawable.rating);
                break;
            case 3:
                mRatingOne.setBackgroundResource(R.drawable.rating);
                mRatingTwo.setBackgroundResource(R.drawable.rating);
                mRatingThree.setBackgroundResource(R.drawable.rating);
                break;
        }
    }

    private final View.OnClickListener clickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // For the close button, the panel slides 480 px down over 400 ms. The same animation
            // object is built once and reused.
            switch (v.getId()) {
                case R.id.btn_close:
                    if (mTranslateAnimation == null) {
                        mTranslateAnimation = new TranslateAnimation(0, 0, 0, 480);
                        mTranslateAnimation.setDuration(400);
                        mTranslateAnimation.setAnimationListener(animationListener);
                    }
                    // animationListener shows the bar when the slide starts and removes the panel
                    // when it ends.
                    mAttachMent.startAnimation(mTranslateAnimation);
                    break;
            }
        }
    };

    /**
     * In checklist mode the current toggles are first formatted back into the body, so the editor
     * opens with the state the user sees. It passes the note, mode and folder to the editor.
     */
    private void editor() {
        if (mCurrentMode == 1) {
            mNote.body = NotePadUtil.formatCheckList(mCheckList);
        }
        Intent intent = new Intent(mContext, CreateNoteActivity.class);
        intent.putExtra(EXTRA_NOTE, mNote);
        intent.putExtra("noteMode", mCurrentMode);
        intent.putExtra("folder", mFolder);
        startActivity(intent);
        // This screen closes itself, so leaving the editor does not return to this stale view of
        // the note.
        finish();
    }

    private final AnimationListener animationListener = new AnimationListener() {

        @Override
        public void onAnimationStart(final Animation animation) {
            mAttachBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onAnimationRepeat(final Animation animation) {
        }

        @Override
        public void onAnimationEnd(final Animation animation) {
            mAttachMent.setVisibility(View.GONE);
        }

    };

    /**
     * Orientation picks the landscape or portrait background array, both indexed by
     * textBackground. Any other orientation keeps the layout's background, but the folder and date
     * text colors are still taken from the same index.
     */
    private void setBackground() {
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mNoteBgLayout.setBackgroundResource(MainActivity.h_note_bg[mNote.textBackground]);
        } else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            mNoteBgLayout.setBackgroundResource(MainActivity.note_bg[mNote.textBackground]);
        }
        int color = MainActivity.text_view_color[mNote.textBackground];
        mFolderTextView.setTextColor(color);
        mLastUpdateTextView.setTextColor(color);
    }

    /**
     * The media type is chosen by a substring of the URI: "images", "video" or "audio". Any other
     * URI leaves the panel's fields blank but still wires the tap-to-open listener.
     */
    private void parseUri(String uriString) {
        Uri uri = Uri.parse(uriString);
        TextView nameTextView = (TextView) mAttachMent.findViewById(R.id.name);
        TextView sizeTextView = (TextView) mAttachMent.findViewById(R.id.size);
        TextView timeTextView = (TextView) mAttachMent.findViewById(R.id.time);
        if (uriString.indexOf("images") != -1) {
            try {
                mBitmap = Images.Media.getBitmap(getContentResolver(), uri);
                //Resizing the image for displaying
                if (mBitmap.getHeight() > 95) {
                    Matrix m = new Matrix();
                    // A bitmap taller than 95 px is scaled uniformly to 95 px high; e.g. 380x190
                    // gets factor 0.5 and becomes 190x95. The full-size original is recycled once
                    // the copy exists.
                    m.setScale(95f / mBitmap.getHeight(), 95f / mBitmap.getHeight());
                    Bitmap smallBitmap = Bitmap.createBitmap(mBitmap, 0, 0, mBitmap.getWidth(), mBitmap.getHeight(), m, false);
                    mBitmap.recycle();
                    mBitmap = smallBitmap;
                    mAttachImageView.setImageBitmap(mBitmap);
                } else {
                    mAttachImageView.setImageBitmap(mBitmap);
                }
            } catch (FileNotFoundException e) {
                // When the image is missing or unreadable, a toast is shown and the method returns
                // before the click listener is set, so tapping the thumbnail does nothing.
                e.printStackTrace();
                Toast.makeText(mContext, R.string.picture_deleted, Toast.LENGTH_LONG).show();
                return;
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(mContext, R.string.picture_deleted, Toast.LENGTH_LONG).show();
                return;
            }
            mAttachImageView.setBackgroundColor(Color.TRANSPARENT);
            // managedQuery ties the cursor to this activity's lifecycle. On an empty result,
            // moveToFirst leaves the cursor after the last row, so the fields stay blank.
            Cursor cursor = managedQuery(uri,
                    pictureProjection,
                    null, //Return all rows
                    null,
                    null);
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                nameTextView.setText(cursor.getString(0));
                // Size is integer bytes divided by 1024, e.g. 2560 bytes shows "2kb". DATE_ADDED
                // is in seconds, so it is multiplied by 1000 to get Date milliseconds.
                sizeTextView.setText(cursor.getLong(1) / 1024 + "kb");
                Date date = new Date(cursor.getLong(2) * 1000);
                timeTextView.setText(format.format(date));
            }
        } else if (uriString.indexOf("video") != -1) {
            Cursor cursor = managedQuery(uri,
                    videoProjection,
                    null, //Return all rows
                    null,
                    null);
            cursor.moveToFirst();
            // As with images; the video placeholder icon is set only when a row was found.
            if (!cursor.isAfterLast()) {
                nameTextView.setText(cursor.getString(0));
                sizeTextView.setText(cursor.getLong(1) / 1024 + "kb");
                Date date = new Date(cursor.getLong(2) * 1000);
                timeTextView.setText(format.format(date));
                mAttachImageView.setBackgroundResource(R.drawable.attach_video);
            }
        } else if (uriString.indexOf("audio") != -1) {
            Cursor cursor = managedQuery(uri,
                    audioProjection,
                    null, //Return all rows
                    null,
                    null);
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                nameTextView.setText(cursor.getString(0));
                sizeTextView.setText(cursor.getLong(1) / 1024 + "kb");
                Date date = new Date(cursor.getLong(2) * 1000);
                timeTextView.setText(format.format(date));
                mAttachImageView.setBackgroundResource(R.drawable.attach_audio);
            }
        }
        // A tap on the thumbnail or icon hands the attachment URI to any app that handles
        // ACTION_VIEW.
        mAttachImageView.setOnClickListener(attachClickListener);
    }

    private final OnClickListener attachClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            Uri uri = Uri.parse(mNote.attach);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }
    };

    @Override
    protected void onDestroy() {
        // The receiver exists only on the password path, hence the null check before
        // unregistering.
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
        }
        if (mBitmap != null) {
            mBitmap.recycle();
        }
        super.onDestroy();
    }

    /**
     * Writes the checklist back into the note body and updates the row with the note's id. A toast
     * confirms only when the update reports success.
     */
    private void saveCheckList(Note note, List<CheckItem> checkList) {
        NotePadDbAdapter dbHelper = new NotePadDbAdapter(this);
        dbHelper.open();
        String checkContent = NotePadUtil.formatCheckList(checkList);
        if (note != null) {
            note.body = checkContent;
        }
        boolean isSaved = dbHelper.updateNote(note, note.id);
        if (isSaved) {
            Toast.makeText(this, R.string.saved, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled;
        // Back in checklist mode persists the toggles before closing. The key is consumed either
        // way, and other keys get the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mCurrentMode == 1) {
                saveCheckList(mNote, mCheckList);
            }
            finish();
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }
}
