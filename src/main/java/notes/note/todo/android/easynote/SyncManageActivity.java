/*
 * Runs the screen from which a signed-in user backs up, restores, imports, exports and two-way
 * syncs notes with Google Docs, using the token and email passed in the launching Intent. Each
 * button starts one AsyncTask. Its onPreExecute flips the ViewFlipper to a waiting view through
 * setMode, and its onPostExecute flips back and, for most tasks, opens a follow-up activity.
 * Results for those follow-up screens are left in three public static lists; only the token goes
 * into the Intent. During a sync the worker thread reports each item through mHandler, and the
 * back key either cancels the running task or asks before leaving and clearing the lists.
 */
package notes.note.todo.android.easynote;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import notes.note.todo.android.easynote.adapter.NotePadDbAdapter;
import notes.note.todo.android.easynote.bean.BackupItem;
import notes.note.todo.android.easynote.bean.Folder;
import notes.note.todo.android.easynote.bean.Gdoc;
import notes.note.todo.android.easynote.bean.GdocFolder;
import notes.note.todo.android.easynote.bean.Note;
import notes.note.todo.android.easynote.util.GDocParser;
import notes.note.todo.android.easynote.util.GoogleUtil;
import notes.note.todo.android.easynote.util.Object2Xml;
import notes.note.todo.android.easynote.view.AnimatedImageView;

public class SyncManageActivity extends Activity implements View.OnClickListener {
    private static final String TAG = SyncManageActivity.class.getSimpleName();
    /**
     * Mode values also tell setMode which task field to cancel. MODE_MAIN_PANEL is the idle state,
     * and each other value belongs to exactly one task type.
     */
    private static final int MODE_MAIN_PANEL = 0;
    private static final int MODE_RESTORE_DOC = 1;
    private static final int MODE_IMPORT_DOC = 2;
    private static final int MODE_EXPORT_DOC = 3;
    private static final int MODE_BACKUP_DOC = 4;
    private static final int MODE_SYNC_DOC = 5;

    /**
     * The what codes for mHandler. MSG_SYNC_LOCAL carries a Note under KEY_SYNC_NOTE, and
     * MSG_SYNC_GDOC carries a Gdoc under KEY_SYNC_GDOC.
     */
    private static final int MSG_SYNC_LOCAL = 0;
    private static final int MSG_SYNC_GDOC = 1;

    private ViewFlipper mSynViewFlipper;
    private Button mGdocBackUpBtn;
    private Button mGdocRestoreBtn;

    private Button mSyncSettingBtn;
    private Button mSyncGdocBtn;
    private Button mGdocExportBtn;
    private Button mGdocImportBtn;
    private TextView mWaitingMsgTextView;
    private AnimatedImageView mWaitingAnimation;
    /**
     * EXTRA_TOKEN is read in onCreate and is also put on every Intent this screen starts.
     */
    public static final String EXTRA_EMAIL = "email";
    public static final String EXTRA_TOKEN = "Token";
    private static final String KEY_SYNC_GDOC = "SyncGdoc";
    private static final String KEY_SYNC_NOTE = "SyncNote";

    /**
     * setMode reads this as the mode being left before it overwrites it, so it should change only
     * through setMode.
     */
    private int mCurrentMode = MODE_MAIN_PANEL;
    /**
     * Passed to every GoogleUtil call; it is null when the launching Intent lacks the extra.
     */
    private String mToken;

    private Animation mSlideLeftIn;
    private Animation mSlideLeftOut;
    private Animation mSlideRightIn;
    private Animation mSlideRightOut;
    /**
     * setMode cancels the field that matches the mode being left. For that reason each field is
     * assigned before execute, because execute runs onPreExecute at once.
     */
    private SyncGdocTask mSyncGdocTask;

    private QueryBackupTask mQueryTask;

    private QueryGdocFoldersAndDocsTask mQueryFolderTask;

    private LocalFileLoader mLocalFileLoader;
    private BackUpTask mBackUpTask;

    /**
     * Public and static, so they outlive this instance. Tasks replace each list by assignment, and
     * clearCacheData empties whichever list objects the fields hold at sign-out.
     */
    public static List<BackupItem> mBackupItems = new ArrayList<BackupItem>();

    public static List<GdocFolder> mGdocFoldersAndDocsList = new ArrayList<GdocFolder>();

    public static List<Folder> mLocalFoldersWithNotes = new ArrayList<Folder>();

    /**
     * Used only to build the header text in onCreate.
     */
    private String mCurrentUser;

    /**
     * Binds all six buttons to this activity's onClick and preloads the four slide animations that
     * setMode uses. The header is the current_user_tag text followed directly by the email, with
     * no separator; a missing email extra shows as "null" through string concatenation.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sync_manage);
        mSynViewFlipper = (ViewFlipper) findViewById(R.id.sync_flipper);

        mGdocBackUpBtn = (Button) findViewById(R.id.gdoc_backup);
        mGdocBackUpBtn.setOnClickListener(this);

        mGdocRestoreBtn = (Button) findViewById(R.id.gdoc_restore);
        mGdocRestoreBtn.setOnClickListener(this);

        mSyncSettingBtn = (Button) findViewById(R.id.sync_setting);
        mSyncSettingBtn.setOnClickListener(this);

        mSyncGdocBtn = (Button) findViewById(R.id.sync_gdoc);
        mSyncGdocBtn.setOnClickListener(this);

        mGdocExportBtn = (Button) findViewById(R.id.gdoc_export);
        mGdocExportBtn.setOnClickListener(this);
        mGdocImportBtn = (Button) findViewById(R.id.gdoc_import);
        mGdocImportBtn.setOnClickListener(this);

        mWaitingMsgTextView = (TextView) findViewById(R.id.waiting_message);
        mWaitingAnimation = (AnimatedImageView) findViewById(R.id.waiting_animation);

        mSlideLeftIn = AnimationUtils.loadAnimation(this, R.anim.slide_left_in);
        mSlideLeftOut = AnimationUtils.loadAnimation(this, R.anim.slide_left_out);
        mSlideRightIn = AnimationUtils.loadAnimation(this, R.anim.slide_right_in);
        mSlideRightOut = AnimationUtils.loadAnimation(this, R.anim.slide_right_out);

        mToken = getIntent().getStringExtra(EXTRA_TOKEN);
        mCurrentUser = getIntent().getStringExtra(EXTRA_EMAIL);

        TextView currentUserTextView = (TextView) findViewById(R.id.current_user);
        currentUserTextView.setText(getText(R.string.current_user_tag)+mCurrentUser);
    }

    /**
     * Dispatches on view id. Backup first asks for a name, the settings button shows a fixed
     * notice, and the other four buttons start their task straight away. Each start replaces the
     * field holding that task type.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.gdoc_backup:
                // A fresh view is inflated on every click, so each dialog opens with an empty name
                // field.
                View backupItem = LayoutInflater.from(this).inflate(R.layout.backup_item_view, null);
                final TextView itemEditor = (TextView) backupItem.findViewById(R.id.backup_item);
                itemEditor.setText("");
                new AlertDialog.Builder(this).setView(backupItem).setTitle(R.string.gdoc_edit_backup)
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String backupName = itemEditor.getText().toString();
                                // An empty name is rejected with a toast and no task starts. Any
                                // other text, including spaces only, is used as typed, because
                                // TextUtils.isEmpty checks only for null or zero length.
                                if (!TextUtils.isEmpty(backupName)) {
                                    try {
                                        // A new instance is needed each time because a single
                                        // AsyncTask can be executed only once.
                                        mBackUpTask = new BackUpTask();
                                        mBackUpTask.execute(backupName);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    Toast.makeText(SyncManageActivity.this, R.string.backup_name_empty_tip, Toast.LENGTH_LONG)
                                            .show();
                                }
                            }
                        }).setNegativeButton(R.string.cancel, null).show();
                break;
            case R.id.gdoc_restore: {
                // Task starts share this monitor with the back-key return to the panel in
                // onKeyDown.
                synchronized (lock) {
                    try {
                        mQueryTask = new QueryBackupTask();
                        mQueryTask.execute();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            }
            case R.id.sync_setting: {
                // The confirm listener is empty, so confirming only dismisses the notice.
                new AlertDialog.Builder(this).setTitle("Sorry!").setMessage("This mode is ongoing,we will update next version!")
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }).show();
                break;
            }
            case R.id.sync_gdoc: {
                synchronized (lock) {
                    try {
                        mSyncGdocTask = new SyncGdocTask();
                        mSyncGdocTask.execute();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            }
            case R.id.gdoc_export: {
                synchronized (lock) {
                    try {
                        mLocalFileLoader = new LocalFileLoader();
                        mLocalFileLoader.execute();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            }
            case R.id.gdoc_import: {
                synchronized (lock) {
                    try {
                        mQueryFolderTask = new QueryGdocFoldersAndDocsTask();
                        mQueryFolderTask.execute();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            }

        }

    }

    /**
     * Fetches the remote folder-and-doc listing for import. A non-empty reply is parsed into
     * mGdocFoldersAndDocsList, and GdocImportActivity opens only when at least one folder was
     * parsed. A null or empty reply gives the retrieve-failure toast.
     */
    private class QueryGdocFoldersAndDocsTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            setMode(MODE_IMPORT_DOC);
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... params) {
            return GoogleUtil.queryGdocFoldersAndDocs(mToken);

        }

        @Override
        protected void onPostExecute(String result) {
            if (TextUtils.isEmpty(result)) {
                Toast.makeText(SyncManageActivity.this, R.string.godc_retrieve_folder_fail, Toast.LENGTH_LONG).show();
            } else {
                // The static list is replaced before startActivity, so it already holds the parsed
                // folders when the import screen is launched.
                mGdocFoldersAndDocsList = GDocParser.parseGdocFolderAndDocs(SyncManageActivity.this, result);
                if (mGdocFoldersAndDocsList.size() == 0) {
                    Toast.makeText(SyncManageActivity.this, R.string.gdoc_no_folders, Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(SyncManageActivity.this, GdocImportActivity.class);
                    intent.putExtra(EXTRA_TOKEN, mToken);
                    startActivity(intent);
                }
            }

            // Runs on every outcome. The task has finished by now, so the cancel of
            // mQueryFolderTask inside setMode has no effect.
            setMode(MODE_MAIN_PANEL);
        }

    }

    /**
     * Prepares export. It takes the remote listing, loads local folders with their notes, and
     * flags each note as already on Google Docs when its resourceId matches a remote doc's. Unlike
     * the import task it has no failure toast: the export screen opens with whatever the lists
     * hold.
     */
    private class LocalFileLoader extends AsyncTask<Void, Void, List<Folder>> {
        @Override
        protected List<Folder> doInBackground(Void... params) {
            String foldersXML = GoogleUtil.queryGdocFoldersAndDocs(mToken);
            // The static list is assigned on the worker thread here, and isNoteExistAtGdoc reads
            // it right after in the same thread.
            mGdocFoldersAndDocsList = GDocParser.parseGdocFolderAndDocs(SyncManageActivity.this, foldersXML);

            NotePadDbAdapter dbAdapter = new NotePadDbAdapter(SyncManageActivity.this);
            dbAdapter.open();
            List<Folder> folderList = dbAdapter.fetchFoldersWithNotes();
            // The flag is set both ways, so every note leaves with a value from this listing. For
            // example, a note whose resourceId matches no remote doc ends false even if it was
            // true before.
            for (int i = 0; i < folderList.size(); i++) {
                List<Note> noteList = folderList.get(i).noteList;
                for (int j = 0; j < noteList.size(); j++) {
                    Note note = noteList.get(j);
                    if (isNoteExistAtGdoc(note)) {
                        note.isSyncAtGdoc = true;
                    } else {
                        note.isSyncAtGdoc = false;
                    }
                }
            }
            dbAdapter.closeDatabase();

            return folderList;
        }

        /**
         * Scans every doc of every folder and compares the remote resourceId with the note's using
         * equals. A note with a null resourceId matches nothing. The break ends only the inner
         * loop, so later folders are still scanned, but nothing resets exist once it is true.
         */
        private boolean isNoteExistAtGdoc(Note note) {
            boolean exist = false;
            for (int i = 0; i < mGdocFoldersAndDocsList.size(); i++) {
                List<Gdoc> gdocList = mGdocFoldersAndDocsList.get(i).gdocList;
                for (int j = 0; j < gdocList.size(); j++) {
                    if (gdocList.get(j).resourceId.equals(note.resourceId)) {
                        exist = true;
                        break;
                    }
                }
            }
            return exist;
        }

        @Override
        protected void onPreExecute() {
            setMode(MODE_EXPORT_DOC);
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(List<Folder> folderList) {
            // The export screen receives the folders through the static field; only the token
            // travels in the Intent.
            mLocalFoldersWithNotes = folderList;

            Intent intent = new Intent(SyncManageActivity.this, GdocExportActivity.class);
            intent.putExtra(EXTRA_TOKEN, mToken);
            startActivity(intent);
            setMode(MODE_MAIN_PANEL);
        }

    }

    /**
     * Lists existing backups for restore. Only a null reply counts as a query failure here; an
     * empty string goes on to parseBackupItem. When parsing yields no items, the no-backups toast
     * is shown instead of opening GDocRestoreActivity.
     */
    private class QueryBackupTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            setMode(MODE_RESTORE_DOC);
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... params) {
            return GoogleUtil.queryBackupNotes(mToken);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            Log.e("syncdebug", "result is: " + result);
            if (result == null) {
                Toast.makeText(SyncManageActivity.this, R.string.gdoc_backup_query_fail, Toast.LENGTH_LONG).show();
            } else {
                mBackupItems = GDocParser.parseBackupItem(result);
                if (mBackupItems.size() == 0) {
                    Toast.makeText(SyncManageActivity.this, R.string.gdoc_no_backups, Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(SyncManageActivity.this, GDocRestoreActivity.class);
                    intent.putExtra(EXTRA_TOKEN, mToken);
                    startActivity(intent);
                }
            }
            setMode(MODE_MAIN_PANEL);
        }

    }

    /**
     * Serialises every local folder and note into one XML string and uploads it as a new doc.
     * After that it refreshes mBackupItems, so the list already includes the new backup when the
     * restore screen opens. params[0] is the name typed in the dialog.
     */
    private class BackUpTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            NotePadDbAdapter dbHelp = new NotePadDbAdapter(SyncManageActivity.this);
            dbHelp.open();
            List<Folder> listFolders = dbHelp.fetchAllListFolders();
            List<Note> listNotes = dbHelp.fetchAllNotes();
            String xmlString = Object2Xml.database2Xml(listFolders, listNotes);
            // The database is closed before the network upload, so it is not held open while the
            // upload runs.
            dbHelp.closeDatabase();

            // The remote title gets a fixed prefix. For example, the name work uploads as
            // EasyNote_Backup_work, while the BackupItem added below keeps the bare title work.
            String docName = "EasyNote_Backup_" + params[0];
            String uploadResult = GoogleUtil.upload(xmlString, docName, mToken);
            if (uploadResult != null) {

                Gdoc gdoc = GDocParser.parseUploadResult(uploadResult);
                // After a successful upload the backup list is fetched again. The new item is
                // added unless BackupItem equality already finds it. If the re-fetch is empty, or
                // the reply names no doc, the list is left as it was.
                String queryResult = GoogleUtil.queryBackupNotes(mToken);
                if (!TextUtils.isEmpty(queryResult) && gdoc != null) {
                    mBackupItems = GDocParser.parseBackupItem(queryResult);
                    BackupItem newItem = new BackupItem();
                    // lastUpdate is the device time at this moment, not a time read from the
                    // upload reply.
                    newItem.lastUpdate = new Date();
                    newItem.resourceId = gdoc.resourceId;
                    newItem.title = params[0];
                    if (!mBackupItems.contains(newItem)) {
                        mBackupItems.add(newItem);
                    }
                }
            }

            // The raw upload reply is the task result. onPostExecute treats null or empty as
            // failure, whether or not the backup list refresh worked.
            return uploadResult;
        }

        @Override
        protected void onPreExecute() {
            setMode(MODE_BACKUP_DOC);
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (TextUtils.isEmpty(result)) {
                Toast.makeText(SyncManageActivity.this, R.string.backup_fail, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(SyncManageActivity.this, R.string.backup_success, Toast.LENGTH_LONG).show();
                Intent intent = new Intent(SyncManageActivity.this, GDocRestoreActivity.class);
                intent.putExtra(EXTRA_TOKEN, mToken);
                startActivity(intent);
            }
            setMode(MODE_MAIN_PANEL);
        }

    }

    /**
     * Two-way sync. One listing of remote folders and docs is taken first. Local notes in
     * sync-enabled folders are then pushed or matched by timestamp, and after that every remote
     * doc is created or refreshed locally. The result is that first listing, so a success toast
     * only means the listing was non-empty.
     */
    private class SyncGdocTask extends AsyncTask<Void, Void, String> {
        /**
         * Five minutes in milliseconds: 5 * 60 * 1000 = 300000. A remote doc counts as newer only
         * when its lastUpdate exceeds the note's lastSyncTime by more than this.
         */
        private static final long DEFAULT_RANGE = 5 * 60 * 1000;

        @Override
        protected String doInBackground(Void... params) {
            String foldersAndDocsResult = GoogleUtil.queryGdocFoldersAndDocs(mToken);
            // Without the remote listing every synced note would look gone and be uploaded again.
            if (TextUtils.isEmpty(foldersAndDocsResult)) {
                return foldersAndDocsResult;
            }
            List<GdocFolder> foldersAndDocsList = GDocParser.parseGdocFolderAndDocs(SyncManageActivity.this, foldersAndDocsResult);
            NotePadDbAdapter dbAdapter = new NotePadDbAdapter(SyncManageActivity.this);
            dbAdapter.open();
            List<Folder> folderList = dbAdapter.fetchFoldersWithNotes();
            // The push runs before the pull. This class adds nothing to the list the pull walks,
            // so docs uploaded during the push are not in it.
            syncLocalToGdoc(dbAdapter, folderList, foldersAndDocsList);
            syncGdocToLocal(dbAdapter, folderList, foldersAndDocsList);
            dbAdapter.closeDatabase();
            return foldersAndDocsResult;
        }

        /**
         * Each note of a sync-enabled folder takes one of three paths. With no resourceId, it is
         * uploaded into the remote folder of the same title. With a resourceId found remotely,
         * timestamps are compared. With a resourceId no longer found remotely, it is uploaded
         * again as if new. Folders with sync off are skipped along with all their notes.
         */
        private void syncLocalToGdoc(NotePadDbAdapter dbAdapter, List<Folder> folderList, List<GdocFolder> foldersAndDocsList) {
            for (int i = 0; i < folderList.size(); i++) {
                Folder folder = folderList.get(i);
                if (folder.syncEnable) {
                    List<Note> noteList = folder.noteList;
                    for (int j = 0; j < noteList.size(); j++) {

                        Note note = noteList.get(j);
                        // A message is posted before any network call for the note, so the waiting
                        // text names the note currently being handled.
                        Message message = new Message();
                        message.what = MSG_SYNC_LOCAL;
                        Bundle data = new Bundle();
                        data.putSerializable(KEY_SYNC_NOTE, note);
                        message.setData(data);
                        mHandler.sendMessage(message);
                        if (TextUtils.isEmpty(note.resourceId)) {
                            // Remote folders are matched to local ones by exact title only. When
                            // none matches, a folder with that title is created and the listing is
                            // queried again so the new folder can be found.
                            GdocFolder gdocFolder = findFolderByTitle(foldersAndDocsList, folder.title);
                            if (gdocFolder == null) {
                                String createFolderResult = GoogleUtil.createFolder(folder.title, mToken);
                                if (!TextUtils.isEmpty(createFolderResult)) {
                                    List<GdocFolder> newGdocFolder = GDocParser.parseGdocFolderAndDocs(SyncManageActivity.this,
                                            GoogleUtil.queryGdocFoldersAndDocs(mToken));
                                    if (newGdocFolder != null && newGdocFolder.size() != 0) {
                                        // Reassigning the parameter only changes this method's
                                        // reference. syncGdocToLocal still receives the list
                                        // queried at the start of doInBackground. An empty
                                        // re-query keeps the old list.
                                        foldersAndDocsList = newGdocFolder;
                                    }

                                }
                                gdocFolder = findFolderByTitle(foldersAndDocsList, folder.title);
                            }
                            // If the folder still cannot be found, for instance because creation
                            // failed, the note is not uploaded this run.
                            if (gdocFolder != null) {
                                GoogleUtil.uploadToFolder(SyncManageActivity.this, note, gdocFolder.folderId, mToken);
                            }
                        } else {
                            Gdoc theSameDoc = findGdocByResourceId(foldersAndDocsList, note.resourceId);
                            if (theSameDoc != null) {
                                // Worked case: with lastSyncTime 1,000,000 and remote lastUpdate
                                // 1,300,001, 1,300,001 > 1,300,000, so the remote body replaces
                                // the local one. A remote lastUpdate of exactly 1,300,000 falls
                                // through to the next test.
                                if (theSameDoc.lastUpdate.getTime() > note.lastSyncTime + DEFAULT_RANGE) {
                                    Log.i(TAG, "######google doc is the latest########");
                                    String docContent = GoogleUtil.download(theSameDoc.resourceId, mToken);
                                    if (!TextUtils.isEmpty(docContent)) {
                                        note.body = docContent;
                                        Date now = new Date();
                                        // Both times get the same value, so lastSyncTime <
                                        // lastUpdate is false afterwards and the next run does not
                                        // push this body back.
                                        note.lastSyncTime = now.getTime();
                                        note.lastUpdate = now.getTime();
                                        dbAdapter.updateNote(note, note.id);
                                    }
                                } else if (note.lastSyncTime < note.lastUpdate) {
                                    Log.i(TAG, "######local note is the latest########");
                                    String updateResult = GoogleUtil.updateGdoc(mToken, theSameDoc, note.body);
                                    if (!TextUtils.isEmpty(updateResult)) {
                                        Gdoc gdoc = GDocParser.parseUploadResult(updateResult);
                                        if (gdoc != null) {
                                            Date now = new Date();
                                            // lastUpdate is left as it was, so this note is pushed
                                            // again only after a later edit raises lastUpdate
                                            // above the new lastSyncTime.
                                            note.lastSyncTime = now.getTime();
                                            note.resourceId = gdoc.resourceId;
                                            dbAdapter.updateNote(note, note.id);
                                        }
                                    }
                                }
                            } else {
                                // The note's doc is gone from the listing, so the note is uploaded
                                // afresh into the folder of the same title. It uses the same
                                // create-and-requery step as a note that was never synced.
                                GdocFolder gdocFolder = findFolderByTitle(foldersAndDocsList, folder.title);
                                if (gdocFolder == null) {
                                    String createFolderResult = GoogleUtil.createFolder(folder.title, mToken);
                                    if (!TextUtils.isEmpty(createFolderResult)) {
                                        List<GdocFolder> newGdocFolder = GDocParser.parseGdocFolderAndDocs(SyncManageActivity.this,
                                                GoogleUtil.queryGdocFoldersAndDocs(mToken));
                                        if (newGdocFolder != null && newGdocFolder.size() != 0) {
                                            foldersAndDocsList = newGdocFolder;
                                        }
                                    }
                                    gdocFolder = findFolderByTitle(foldersAndDocsList, folder.title);
                                }
                                if (gdocFolder != null) {
                                    GoogleUtil.uploadToFolder(SyncManageActivity.this, note, gdocFolder.folderId, mToken);
                                }
                            }
                        }
                    }
                }
            }
        }


        /**
         * Walks every remote doc in every remote folder. A doc not yet in the notes table is
         * downloaded and stored as a new note. If its remote folder has no local match, a local
         * folder is created for it first.
         */
        private void syncGdocToLocal(NotePadDbAdapter dbAdapter, List<Folder> folderList, List<GdocFolder> foldersAndDocsList) {
            int gdocFolderSize = foldersAndDocsList.size();
            for (int i = 0; i < gdocFolderSize; i++) {
                GdocFolder gdocFolder = foldersAndDocsList.get(i);
                List<Gdoc> gdocList = gdocFolder.gdocList;
                int gdocSize = gdocList.size();
                for (int j = 0; j < gdocSize; j++) {
                    Gdoc gdoc = gdocList.get(j);
                    Message message = new Message();
                    message.what = MSG_SYNC_GDOC;
                    Bundle data = new Bundle();
                    data.putSerializable(KEY_SYNC_GDOC, gdoc);
                    message.setData(data);
                    mHandler.sendMessage(message);

                    // A remote doc already known locally is downloaded and overwrites the local
                    // note's body, whatever its timestamps, unless the download fails or the
                    // note's folder has sync off.
                    boolean isGdocExistAtLocal = dbAdapter.isGdocExistAtNotesTable(gdoc);
                    if (!isGdocExistAtLocal) {
                        String docContent = GoogleUtil.download(gdoc.resourceId, mToken);
                        // Folder matching here goes through the adapter with the doc's GdocFolder
                        // object, not through the title lookup used in the push pass.
                        boolean isFolderExist = dbAdapter.isFolderExist(gdoc.gdocFolder);
                        if (isFolderExist) {
                            Folder ownedFolder = dbAdapter.fetchFolderByGdocFolder(gdoc.gdocFolder);
                            // A matched folder with sync off gets nothing: the downloaded content
                            // is dropped and no note is created. Otherwise the folder stores the
                            // remote folder id as its resourceId before the note is added.
                            if (ownedFolder.syncEnable) {
                                ownedFolder.resourceId = gdoc.gdocFolder.folderId;
                                dbAdapter.updateFolder(ownedFolder);
                                dbAdapter.createNote(GoogleUtil.makeDefaultNote(ownedFolder, gdoc, docContent));

                            }

                        } else {
                            // A remote folder with no local match becomes a new local folder from
                            // makeDefaultFolder. Its row id, cast to int, is used to read the
                            // folder back so the note can be attached to it.
                            long rowId = dbAdapter.createFolder(GoogleUtil.makeDefaultFolder(gdoc.gdocFolder));
                            Folder folder = dbAdapter.fetchFolderById((int) rowId);
                            dbAdapter.createNote(GoogleUtil.makeDefaultNote(folder, gdoc, docContent));
                        }
                    } else {
                        String docContent = GoogleUtil.download(gdoc.resourceId, mToken);
                        // The note is looked up by the doc's resourceId, and the syncEnable flag
                        // of its folder decides whether the body is overwritten.
                        Note localNote = dbAdapter.fetchNoteByResourceId(gdoc.resourceId);
                        if (!TextUtils.isEmpty(docContent) && dbAdapter.fetchFolderById(localNote.folderId).syncEnable) {
                            dbAdapter.updateNote(localNote, docContent);
                        }
                        // Called from the worker thread once for each known doc, with
                        // RESULT_CANCELED every time.
                        setResult(RESULT_CANCELED);
                    }

                }
            }
        }

        /**
         * Returns a doc whose resourceId equals the given one, or null. The break ends only the
         * inner loop, so if several folders hold a match, the last one found is returned. A null
         * or empty list triggers a fresh remote query, whose result is used only within this call.
         */
        private Gdoc findGdocByResourceId(List<GdocFolder> gdocFoldersAndDocList, String resourceId) {
            Gdoc gdoc = null;
            if (gdocFoldersAndDocList == null || gdocFoldersAndDocList.size() == 0) {
                String foldersXML = GoogleUtil.queryGdocFoldersAndDocs(mToken);
                gdocFoldersAndDocList = GDocParser.parseGdocFolderAndDocs(SyncManageActivity.this, foldersXML);
            }
            if (gdocFoldersAndDocList == null || gdocFoldersAndDocList.size() <= 0) {
                return gdoc;
            }
            for (int i = 0; i < gdocFoldersAndDocList.size(); i++) {
                List<Gdoc> gdocList = gdocFoldersAndDocList.get(i).gdocList;
                for (int j = 0; j < gdocList.size(); j++) {
                    Gdoc currentGdoc = gdocList.get(j);
                    if (currentGdoc.resourceId.equals(resourceId)) {
                        gdoc = currentGdoc;
                        break;
                    }
                }
            }
            return gdoc;

        }

        /**
         * Returns the first remote folder whose folderName equals the title exactly, case
         * included, or null. Like findGdocByResourceId, it queries again when given a null or
         * empty list and does not keep that result.
         */
        private GdocFolder findFolderByTitle(List<GdocFolder> gdocFoldersAndDocList, String folderTitle) {
            GdocFolder gdocFolder = null;
            if (gdocFoldersAndDocList == null || gdocFoldersAndDocList.size() == 0) {
                String foldersXML = GoogleUtil.queryGdocFoldersAndDocs(mToken);
                gdocFoldersAndDocList = GDocParser.parseGdocFolderAndDocs(SyncManageActivity.this, foldersXML);
            }
            if (gdocFoldersAndDocList == null || gdocFoldersAndDocList.size() <= 0) {
                return gdocFolder;
            }
            for (int i = 0; i < gdocFoldersAndDocList.size(); i++) {
                GdocFolder current = gdocFoldersAndDocList.get(i);
                if (current.folderName.equals(folderTitle)) {
                    gdocFolder = current;
                    break;
                }
            }
            return gdocFolder;
        }

        @Override
        protected void onPostExecute(String result) {
            // Returns to the panel before the toast. An empty result means only that the first
            // listing failed; upload and download failures later in the run are not reported.
            setMode(MODE_MAIN_PANEL);
            if (TextUtils.isEmpty(result)) {
                Toast.makeText(SyncManageActivity.this, R.string.gdoc_fetch_fail, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(SyncManageActivity.this, R.string.gdoc_sync_complete, Toast.LENGTH_LONG).show();
            }
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            setMode(MODE_SYNC_DOC);
            super.onPreExecute();
        }

    }

    // set flipper looking
    private void setMode(int mode) {
        final int previousMode = mCurrentMode;
        if (mode == MODE_MAIN_PANEL) {
            mWaitingAnimation.stopAnim();
            if (previousMode == MODE_RESTORE_DOC) {
                // cancel(true) may interrupt a running doInBackground. A cancelled AsyncTask then
                // gets onCancelled instead of onPostExecute, so the back-key path does not flip
                // back twice. When this is called from the task's own onPostExecute, the task has
                // already finished and cancel does nothing.
                mQueryTask.cancel(true);
            } else if (previousMode == MODE_IMPORT_DOC) {
                mQueryFolderTask.cancel(true);
            } else if (previousMode == MODE_EXPORT_DOC) {
                mLocalFileLoader.cancel(true);
            } else if (previousMode == MODE_BACKUP_DOC) {
                mBackUpTask.cancel(true);
            } else if (previousMode == MODE_SYNC_DOC) {
                mSyncGdocTask.cancel(true);
            }

            mSynViewFlipper.setInAnimation(mSlideRightIn);
            mSynViewFlipper.setOutAnimation(mSlideRightOut);
            mSynViewFlipper.showPrevious();

        } else {
            mWaitingAnimation.startAnim();
            if (mode == MODE_RESTORE_DOC) {
                mWaitingMsgTextView.setText(R.string.fetching_backup_msg);
            } else if (mode == MODE_IMPORT_DOC) {
                mWaitingMsgTextView.setText(R.string.fetching_gdoc_msg);
            } else if (mode == MODE_EXPORT_DOC) {
                mWaitingMsgTextView.setText(R.string.initiating_local_folder);
            } else if (mode == MODE_BACKUP_DOC) {
                mWaitingMsgTextView.setText(R.string.backuping);
            } else if (mode == MODE_SYNC_DOC) {
                mWaitingMsgTextView.setText(R.string.syncing_doc);
            }
            mSynViewFlipper.setInAnimation(mSlideLeftIn);
            mSynViewFlipper.setOutAnimation(mSlideLeftOut);
            mSynViewFlipper.showNext();
        }
        mCurrentMode = mode;
    }

    /**
     * Monitor held around task starts and around the back-key return to the panel.
     */
    private final Object lock = new Object();

    /**
     * Empties the three static lists in place, which also empties the same list objects for any
     * other holder of a reference to them.
     */
    private void clearCacheData() {
        mBackupItems.clear();
        mLocalFoldersWithNotes.clear();
        mGdocFoldersAndDocsList.clear();
    }


    /*
     * Shows on the UI thread which note or doc the background sync task is
     * currently working on.
     */
    private final Handler mHandler = new Handler() {

        // The no-argument Handler binds to the looper of the thread that builds the activity, the
        // main thread, so the worker can change the text view through it. Messages with other what
        // codes change nothing.
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_SYNC_LOCAL) {
                Note note = (Note) msg.getData().getSerializable(KEY_SYNC_NOTE);
                // Only the title is shown, after a fixed English prefix; a null title shows as
                // "null".
                mWaitingMsgTextView.setText("Syncing Local Note:" + note.title);
            } else if (msg.what == MSG_SYNC_GDOC) {
                Gdoc gdoc = (Gdoc) msg.getData().getSerializable(KEY_SYNC_GDOC);
                mWaitingMsgTextView.setText("Syncing GDoc:" + gdoc.title);
            }
            super.handleMessage(msg);
        }

    };

    /**
     * Back during a task returns to the panel and cancels that task without leaving the screen.
     * Back on the panel asks for confirmation, then finishes and clears the cached lists. The
     * event is consumed in both cases, so default back handling never runs; other keys go to the
     * superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mCurrentMode != MODE_MAIN_PANEL) {
                synchronized (lock) {
                    setMode(MODE_MAIN_PANEL);
                }
            } else {
                new AlertDialog.Builder(this).setTitle(R.string.gdoc_signout_tips_title).setMessage(R.string.gdoc_signout_tips)
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // finish does not end the activity at once, so the lists can still
                                // be cleared on the next line.
                                SyncManageActivity.this.finish();
                                // release cached sync data
                                clearCacheData();
                            }
                        }).setNegativeButton(R.string.cancel, null).show();
            }
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

}
