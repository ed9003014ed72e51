/*
 * Lets the user pick which note a home-screen note widget shows. onCreate reads the widget id,
 * presets a cancelled result, loads the folders and posts a message whose handler opens the folder
 * list dialog. Tapping a folder loads its notes and opens the note list, with a password dialog
 * first when the folder has a password. Choosing a note stores the widget-to-note link in
 * WidgetNoteSetting, returns RESULT_OK and broadcasts an update to NoteWidget. The add row instead
 * starts CreateNoteActivity, and onActivityResult finishes the same way. mCurrentDialog, set in
 * onPrepareDialog, steers the back key between the dialogs.
 */
package notes.note.todo.android.easynote;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import notes.note.todo.android.easynote.adapter.NotePadDbAdapter;
import notes.note.todo.android.easynote.bean.Folder;
import notes.note.todo.android.easynote.bean.Note;
import notes.note.todo.android.easynote.util.WidgetNoteSetting;

public class NoteConfigActivity extends Activity {
    private static final String TAG = NoteConfigActivity.class.getSimpleName();
    /**
     * Dialog ids for showDialog and onCreateDialog. The MSG_ codes below have the same numbers, so
     * showDialog(MSG_SHOW_FOLDER_DIALOG) opens the folder list, and MSG_SHOW_PASSWORD_DIALOG (2)
     * is itself the password dialog's id.
     */
    private static final int FOLDER_LIST_DIALOG = 0;
    private static final int NOTE_LIST_DIALOG = 1;
    /**
     * Handler message codes, also compared against mCurrentDialog, which holds dialog ids; each
     * code must therefore equal its matching dialog id.
     */
    private static final int MSG_SHOW_FOLDER_DIALOG = 0;
    private static final int MSG_SHOW_NOTE_DIALOG = 1;
    private static final int MSG_SHOW_PASSWORD_DIALOG = 2;
    public static final String EXTRA_NOTE = "Note";
    /**
     * Request code for CreateNoteActivity; onActivityResult acts only on this code together with
     * RESULT_OK.
     */
    public static final int REQUEST_CODE = 100;
    public static final int REPEAT_TIME = 10000;
    /**
     * Stays INVALID_APPWIDGET_ID when the launching intent has no widget id; picking an existing
     * note then finishes without saving a link.
     */
    private int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    private WidgetNoteSetting setting;
    private NotePadDbAdapter dbHelper;
    /**
     * Folder last tapped in the folder list; the note dialog title, the password check and the
     * add-note intent all read it.
     */
    private Folder selectedFolder;
    private AlertDialog folderListDialog;
    private AlertDialog passwordDialog;
    private AlertDialog noteListDialog;
    private ListView mFolderListView;
    private ListView mNoteListView;
    private FolderListAdapter mFolderListAdapter;
    private NoteListAdapter mNoteListAdapter;
    private List<Folder> mFolderList;
    private List<Note> mNoteList;
    private EditText mPasswordEditText;
    /**
     * Id of the dialog most recently passed through onPrepareDialog; onKeyDown uses it to decide
     * where back leads.
     */
    private int mCurrentDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
            Log.i(TAG, "appWidgetId=" + appWidgetId);
            // Set the result to CANCELED. This will cause the widget host to
            // cancel out of the widget placement if they press the back button.
            Intent resultValue = new Intent();
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            setResult(RESULT_CANCELED, resultValue);
        } else {
            finish();
        }

        setting = new WidgetNoteSetting(this);
        dbHelper = new NotePadDbAdapter(this);
        // The database stays open for the activity's life because each folder click queries it
        // again for that folder's notes.
        dbHelper.open();
        mFolderList = dbHelper.fetchAllListFolders();

        // Posting a message, rather than calling showDialog here, opens the folder list once
        // onCreate has returned and the main message queue reaches it.
        mHandler.sendEmptyMessage(MSG_SHOW_FOLDER_DIALOG);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // showDialog calls this only the first time an id is shown, or again after removeDialog.
        // The built dialogs are kept in fields so that listeners can dismiss them directly.
        Dialog dialog = null;
        if (id == FOLDER_LIST_DIALOG) {
            Log.i(TAG, "mFolderList size=" + mFolderList.size());
            // Wraps mFolderList as loaded in onCreate, so the note counts shown are those at
            // launch.
            mFolderListAdapter = new FolderListAdapter(this, mFolderList);
            View layout = LayoutInflater.from(this).inflate(R.layout.folder_wieget_list, null);
            mFolderListView = (ListView) layout.findViewById(R.id.folder_list);
            mFolderListView.setAdapter(mFolderListAdapter);
            mFolderListView.setOnItemClickListener(mFolderItemClickListener);

            folderListDialog = new AlertDialog.Builder(this).setView(layout).create();
            folderListDialog.setOnKeyListener(folderOnKeyListener);
            folderListDialog.setTitle(R.string.folder_list);
            dialog = folderListDialog;
        } else if (id == NOTE_LIST_DIALOG) {
            // mNoteList and selectedFolder are set by the folder click just before this runs, so
            // the list and title belong to the tapped folder.
            mNoteListAdapter = new NoteListAdapter(this, mNoteList);
            View layout = LayoutInflater.from(this).inflate(R.layout.note_widget_list, null);
            mNoteListView = (ListView) layout.findViewById(R.id.note_list);
            mNoteListView.setAdapter(mNoteListAdapter);
            mNoteListView.setOnItemClickListener(mNoteItemClickListener);

            noteListDialog = new AlertDialog.Builder(this).setView(layout).create();
            noteListDialog.setOnKeyListener(noteOnKeyListener);

            noteListDialog.setTitle(selectedFolder.title);
            dialog = noteListDialog;
        } else if (id == MSG_SHOW_PASSWORD_DIALOG) {
            View layout = LayoutInflater.from(this).inflate(R.layout.confirm_psw_dialog, null);
            mPasswordEditText = (EditText) layout.findViewById(R.id.passwrod);
            Button confirm = (Button) layout.findViewById(R.id.confirm);
            Button cancel = (Button) layout.findViewById(R.id.cancel);

            mPasswordEditText.setText("");
            mPasswordEditText.requestFocus();
            confirm.setOnClickListener(mConfirmClickListener);
            cancel.setOnClickListener(mCancelClickListener);
            passwordDialog = new AlertDialog.Builder(this).setTitle(R.string.password).setView(layout).create();
            passwordDialog.setOnKeyListener(passwordOnKeyListener);
            dialog = passwordDialog;
        } else
            dialog = super.onCreateDialog(id);
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        Log.i(TAG, "onPrepareDialog id =" + id);
        // Runs on every showDialog, not only when the dialog is first built, so this tracks the
        // latest dialog shown.
        mCurrentDialog = id;
        super.onPrepareDialog(id, dialog);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "onActivityResult , requestCode=" + requestCode);
        if (requestCode == REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            // Reads the created note from the newNote extra and links its id to this widget, as a
            // normal note pick does.
            Note newNote = (Note) data.getSerializableExtra("newNote");
            setting.setNoteWidgetId(appWidgetId, newNote.id);
            Log.i(TAG, "save noteid " + newNote.id + " for widgetid " + appWidgetId);
            Intent resultValue = new Intent();
            resultValue.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            setResult(RESULT_OK, resultValue);
            // Addressed to NoteWidget by class; NoteWidget.onReceive refreshes every widget of
            // that provider on this action.
            sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE, null, this, NoteWidget.class));
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * All three dialogs forward their key events to onKeyDown so back behaves the same from each.
     * Returning false lets the dialog run its own key handling as well.
     */
    private final DialogInterface.OnKeyListener passwordOnKeyListener = new DialogInterface.OnKeyListener() {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            NoteConfigActivity.this.onKeyDown(keyCode, event);
            return false;
        }
    };

    private final DialogInterface.OnKeyListener noteOnKeyListener = new DialogInterface.OnKeyListener() {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            NoteConfigActivity.this.onKeyDown(keyCode, event);
            return false;
        }
    };

    private final DialogInterface.OnKeyListener folderOnKeyListener = new DialogInterface.OnKeyListener() {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            NoteConfigActivity.this.onKeyDown(keyCode, event);
            return false;
        }
    };

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the release of back acts, so the down and up events that both reach the dialog
        // listeners cause one step. Back from the password or note dialog returns to the folder
        // list. Back from the folder list closes the activity, leaving the cancelled result set in
        // onCreate. Every back release is consumed.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_UP) {
            Log.i(TAG, "mCurrentDialog=" + mCurrentDialog);
            if (mCurrentDialog == MSG_SHOW_PASSWORD_DIALOG || mCurrentDialog == MSG_SHOW_NOTE_DIALOG) {
                showDialog(MSG_SHOW_FOLDER_DIALOG);
            } else if (mCurrentDialog == MSG_SHOW_FOLDER_DIALOG) {
                finish();
            }
            return true;
        } else
            return super.onKeyDown(keyCode, event);
    }

    private final Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            // Turns the posted code into the matching dialog; only the folder code is posted, from
            // onCreate.
            if (msg.what == MSG_SHOW_FOLDER_DIALOG)
                showDialog(FOLDER_LIST_DIALOG);
            else if (msg.what == MSG_SHOW_NOTE_DIALOG)
                showDialog(NOTE_LIST_DIALOG);
            super.handleMessage(msg);
        }
    };

    private final OnClickListener mConfirmClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // The password dialog closes in both outcomes.
            passwordDialog.dismiss();
            String psw = mPasswordEditText.getText().toString();
            // Exact string match against the folder's stored password. For example, a folder with
            // password 1234 opens its notes only for input 1234; any other input shows the tip and
            // returns to the folder list.
            if (psw.equals(selectedFolder.password)) {
                folderListDialog.dismiss();
                showDialog(NOTE_LIST_DIALOG);
            } else {
                Toast.makeText(NoteConfigActivity.this, R.string.wrong_password_tip, Toast.LENGTH_LONG).show();
                showDialog(MSG_SHOW_FOLDER_DIALOG);
            }
        }
    };

    private final OnClickListener mCancelClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            passwordDialog.dismiss();
            // Returns to the folder list, as back does.
            showDialog(MSG_SHOW_FOLDER_DIALOG);
        }
    };

    private final OnItemClickListener mFolderItemClickListener = new OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            selectedFolder = mFolderListAdapter.getItem(position);
            // Notes are fetched before any password check so that the note dialog, whenever it is
            // built, finds them ready.
            mNoteList = dbHelper.fetchNotesByFolderId(selectedFolder.id);
            // The note dialog is built again, with this folder's notes and title.
            removeDialog(NOTE_LIST_DIALOG);
            // An empty or null password counts as unlocked, the same rule FolderListAdapter uses
            // for the lock icon.
            if (TextUtils.isEmpty(selectedFolder.password)) {
                showDialog(NOTE_LIST_DIALOG);
                folderListDialog.dismiss();
            } else
                showDialog(MSG_SHOW_PASSWORD_DIALOG);
        }
    };

    private final OnItemClickListener mNoteItemClickListener = new OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Row 0 is the add-note row (NoteListAdapter.ADD_NOTE_POSITION). The created note comes
            // back through onActivityResult with REQUEST_CODE.
            if (position == NoteListAdapter.ADD_NOTE_POSITION) {
                Intent intent = new Intent(NoteConfigActivity.this, CreateNoteActivity.class);
                intent.putExtra("widgetId", appWidgetId);
                intent.putExtra(ViewNoteActivity.EXTRA_FROM_WIDGET, true);
                intent.putExtra("noteMode", 0);
                intent.putExtra("folder", selectedFolder);
                startActivityForResult(intent, REQUEST_CODE);
                return;
            } else if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                // The adapter shifts positions by one for the add row, so position 1 is the
                // folder's first note.
                Note note = mNoteListAdapter.getItem(position);
                // Stores the link that NoteWidget.updateWidgetNotes reads back for this widget.
                setting.setNoteWidgetId(appWidgetId, note.id);
                Log.i(TAG, "save noteid " + note.id + " for widgetid " + appWidgetId);
                Intent resultValue = new Intent();
                resultValue.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                setResult(RESULT_OK, resultValue);

                Intent promptIntent = new Intent(NoteConfigActivity.this, NoteWidget.class);
                promptIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                promptIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { appWidgetId });
                Uri uri = Uri.withAppendedPath(Uri.parse(NoteWidget.URI_SCHEME + "://widget/id/"),
                        String.valueOf(appWidgetId));
                promptIntent.setData(uri);
                sendBroadcast(promptIntent);

            }
            // Reached for every row except the add row; without a valid widget id the result stays
            // cancelled.
            finish();
        }
    };

    /**
     * Folder rows show a title, note count, icon and lock. Rows are recycled through convertView
     * because every row uses the same layout.
     */
    class FolderListAdapter extends ArrayAdapter<Folder> {

        private final LayoutInflater mInflater;

        public FolderListAdapter(Context context, List<Folder> folders) {
            // Resource id 0 is passed because getView inflates its own row layout.
            super(context, 0, folders);
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            final Folder folder = getItem(position);

            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.folder_widget_item, null);
            }

            TextView folderTitle = (TextView) convertView.findViewById(R.id.folder_title);
            ImageView folderIcon = (ImageView) convertView.findViewById(R.id.folder_icon);
            ImageView folderLock = (ImageView) convertView.findViewById(R.id.lock_icon);
            TextView notesCount = (TextView) convertView.findViewById(R.id.notes_count);

            folderTitle.setText(folder.title);
            notesCount.setText(String.valueOf(folder.total));
            // iconName indexes MainActivity.icon; a value outside that array's range skips setting
            // the icon.
            if (folder.iconName >= 0 && folder.iconName < MainActivity.icon.length)
                folderIcon.setImageResource(MainActivity.icon[folder.iconName]);

            // A locked folder shows the lock icon in place of its note count.
            if (TextUtils.isEmpty(folder.password)) {
                folderLock.setVisibility(View.INVISIBLE);
                notesCount.setVisibility(View.VISIBLE);
            } else {
                folderLock.setVisibility(View.VISIBLE);
                notesCount.setVisibility(View.INVISIBLE);
            }
            return convertView;
        }
    }

    /**
     * Note rows plus an add-note row at position 0; list position n maps to note n-1.
     */
    class NoteListAdapter extends ArrayAdapter<Note> {

        public static final int ADD_NOTE_POSITION = 0;
        private final LayoutInflater mInflater;
        private final List<Note> mNoteList;

        public NoteListAdapter(Context context, List<Note> notes) {
            super(context, 0, notes);
            mNoteList = notes;
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // One more than the number of notes, so an empty folder still shows the add row.
            return mNoteList.size() + 1;
        }

        @Override
        public Note getItem(int position) {
            // Position 0 has no note behind it and yields null; for example, position 3 returns
            // mNoteList.get(2).
            if (position == ADD_NOTE_POSITION)
                return null;
            return mNoteList.get(position - 1);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            // A fresh view is inflated for every row because two different layouts share this list
            // and a recycled convertView could be of either kind.
            if (position == ADD_NOTE_POSITION) {
                view = mInflater.inflate(R.layout.widget_add_note, null);
            }else{
                final Note note = getItem(position);
                view = mInflater.inflate(R.layout.note_widget_item, null);
    
                TextView noteTitle = (TextView) view.findViewById(R.id.note_title);
                ImageView todoIcon = (ImageView) view.findViewById(R.id.todo_icon);
                ImageView ratingOne = (ImageView) view.findViewById(R.id.note_rating_one);
                ImageView ratingTwo = (ImageView) view.findViewById(R.id.note_rating_two);
                ImageView ratingThree = (ImageView) view.findViewById(R.id.note_rating_three);
    
                if (note.todo == 0)
                    todoIcon.setVisibility(View.GONE);
                else
                    todoIcon.setVisibility(View.VISIBLE);
                // Priority 0 to 3 fills that many of the three rating stars; other values leave
                // the layout's own images.
                switch (note.priority) {
                case 0:
                    ratingOne.setImageResource(R.drawable.norating);
                    ratingTwo.setImageResource(R.drawable.norating);
                    ratingThree.setImageResource(R.drawable.norating);
                    break;
                case 1:
                    ratingOne.setImageResource(R.drawable.rating);
                    ratingTwo.setImageResource(R.drawable.norating);
                    ratingThree.setImageResource(R.drawable.norating);
                    break;
                case 2:
                    ratingOne.setImageResource(R.drawable.rating);
                    ratingTwo.setImageResource(R.drawable.rating);
                    ratingThree.setImageResource(R.drawable.norating);
                    break;
                case 3:
                    ratingOne.setImageResource(R.drawable.rating);
                    ratingTwo.setImageResource(R.drawable.rating);
                    ratingThree.setImageResource(R.drawable.rating);
                    break;
                }
    
                noteTitle.setText(note.title);
            }
            return view;
        }
    }
}
