/*
 * Shows the remote Google Docs folders and docs from SyncManageActivity's shared list. When the
 * user taps a doc and confirms, ImportTask downloads its content in the background, and a
 * 10-second timeout message is queued on mHandler. If the download has not returned by then, the
 * handler cancels the task, closes its dialog and shows a toast. On success the content goes into
 * the local database: the local folder matching the doc's remote folder is found or created, and
 * then the note with the same resourceId is updated or a new note is created. Finally the doc's
 * isSyncToLocal flag is refreshed in the shared list.
 */
package notes.note.todo.android.easynote;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.Toast;

import java.util.Date;

import notes.note.todo.android.easynote.adapter.NotePadDbAdapter;
import notes.note.todo.android.easynote.bean.Folder;
import notes.note.todo.android.easynote.bean.Gdoc;
import notes.note.todo.android.easynote.bean.GdocFolder;
import notes.note.todo.android.easynote.bean.Note;
import notes.note.todo.android.easynote.util.GoogleUtil;

/**
 * 
 *Import notes from google document
 *
 */
public class GdocImportActivity extends Activity {

	private ExpandableListView mLocalListView;

	private String mToken;

	private ImportFolderListAdapter mAdapter;

	/**
	 * Reset to false when an import starts and set true once the download returns. The timeout
	 * handler acts only while it is false.
	 */
	private boolean mTaskDone = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gdoc_import);

		mToken = getIntent().getStringExtra(SyncManageActivity.EXTRA_TOKEN);

		mLocalListView = (ExpandableListView) findViewById(R.id.gdoc_listview);
		mAdapter = new ImportFolderListAdapter(this,
				SyncManageActivity.mGdocFoldersAndDocsList);
		mLocalListView.setAdapter(mAdapter);
		mLocalListView.setOnChildClickListener(mOnChildClickListener);
	}

	/**
	 * Receives the delayed timeout message, whose obj is the ImportTask it guards. Any exception
	 * while cancelling is only printed.
	 */
	private final Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (!mTaskDone) {
				final ImportTask obj = (ImportTask) msg.obj;
				try {
					obj.cancel(true);
					// A cancelled task never reaches onPostExecute, so its dialog is closed here.
					obj.mProgressDialog.dismiss();
					Toast.makeText(GdocImportActivity.this,
							"Time out, please check your network.",
							Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
	};

	private final ExpandableListView.OnChildClickListener mOnChildClickListener = new ExpandableListView.OnChildClickListener() {

		@Override
		public boolean onChildClick(ExpandableListView parent, View v,
				int groupPosition, int childPosition, long id) {
			final Gdoc selectedGdoc = mAdapter.getChild(groupPosition,
					childPosition);
			GdocFolder gdocFolder = mAdapter.getGroup(groupPosition);

			// The group's folder is attached to the doc so that onPostExecute can find or create
			// the matching local folder from it.
			selectedGdoc.gdocFolder=gdocFolder;
			AlertDialog.Builder b = new AlertDialog.Builder(
					GdocImportActivity.this);
			b.setTitle("Import Google Doc");
			b.setMessage("You are going to import \"" + selectedGdoc.title
					+ "\" from Google Document,and it will be import into our local database,do you want to continue?");
			b.setNegativeButton(R.string.cancel, null);
			b.setPositiveButton(R.string.confirm,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							mTaskDone = false;
							// An earlier import's pending timeout is dropped, so it cannot fire on
							// this one.
							mHandler.removeCallbacksAndMessages(null);
							ImportTask task = new ImportTask();
							task.execute(selectedGdoc);
							Message m = Message.obtain();
							m.obj = task;
							// 10 * 1000 ms, so the timeout fires 10 seconds after the task starts.
							mHandler.sendMessageDelayed(m, 10 * 1000);
						}
					});
			b.show();
			return false;
		}
	};

	/**
	 * Downloads one doc's content in the background and then merges it into the local notes
	 * database on the UI thread.
	 */
	private class ImportTask extends AsyncTask<Gdoc, Void, String> {
		private Gdoc mGdoc;
		private Dialog mProgressDialog;

		@Override
		protected String doInBackground(Gdoc... params) {
			mGdoc = params[0];
			String docContent = GoogleUtil.download(mGdoc.resourceId, mToken);

			mTaskDone = true;
			return docContent;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgressDialog = ProgressDialog.show(GdocImportActivity.this, "",
					"Importing...");
		}

		@Override
		protected void onPostExecute(String docContent) {
			super.onPostExecute(docContent);
			mProgressDialog.dismiss();
			// Only null counts as a failed download here, so an empty string is imported as an
			// empty note body.
			if (docContent == null) {
				Toast.makeText(GdocImportActivity.this, "Import failed!",
						Toast.LENGTH_LONG).show();
			} else {
				// Failure markers: the update path changes only isUpdateSuccess and the create
				// paths change only noteRowId, and the code treats a row id of -1 as a failed
				// insert.
				long noteRowId = -1;
				boolean isUpdateSuccess = false;
				NotePadDbAdapter dbAdapter = new NotePadDbAdapter(
						GdocImportActivity.this);
				dbAdapter.open();
				boolean isFolderExist = dbAdapter.isFolderExist(mGdoc.gdocFolder);
				if (isFolderExist) {
					/* 如果文件的文件夹存在于folder表中，则去相应的文件表中查找相应的文件数据 */
					Folder ownedFolder = dbAdapter.fetchFolderByGdocFolder(mGdoc.gdocFolder);
					// Refreshes the local folder's resourceId to the remote folder's id before its
					// notes are looked at.
					ownedFolder.resourceId = mGdoc.gdocFolder.folderId; //更新文件夹resourceId
					dbAdapter.updateFolder(ownedFolder);
					boolean isGdocExist = dbAdapter.isGdocExistAtNotesTable(mGdoc);
					if (isGdocExist) {
						/* 如果已经存在，更新相应的数据 */
						Note note = dbAdapter
								.fetchNoteByResourceId(mGdoc.resourceId);
						note.title = mGdoc.title;
						note.body = docContent;
						Date now = new Date();
						note.lastSyncTime = now.getTime();
						note.lastUpdate = now.getTime();
						note.resourceId = mGdoc.resourceId;

						isUpdateSuccess = dbAdapter.updateNote(note, note.id);
					} else {
						/* 否则需要创建新的 Note,存于相应的文件夹 */
						Note newNote = GoogleUtil.makeDefaultNote(ownedFolder, mGdoc,docContent);
						noteRowId = dbAdapter.createNote(newNote);
					}
				} else {
					/****************************************************
					 * 若文件夹在数据库中不存在:
					 * 1. 需要在数据库中先创建对应笔记本
					 * 2. 在以上笔记本下创建对应的笔记数据
					 ****************************************************/
					Folder folder = GoogleUtil.makeDefaultFolder(mGdoc.gdocFolder);
					long rowId = dbAdapter.createFolder(folder);
					// The new folder is read back by its row id so that the note is built from the
					// stored folder.
					Folder dbFolder = dbAdapter.fetchFolderById((int)rowId);
					Note note = GoogleUtil.makeDefaultNote(dbFolder, mGdoc, docContent);
					noteRowId = dbAdapter.createNote(note);
				}
				if (noteRowId == -1 && !isUpdateSuccess) {
					Toast.makeText(GdocImportActivity.this,
							"Import failed!", Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(GdocImportActivity.this,
							"Import successfully!", Toast.LENGTH_LONG)
							.show();
					// Asks the database again after the write, so the list flag reflects whether
					// the doc is now stored as a note.
					if (dbAdapter.isGdocExistAtNotesTable(mGdoc)) {
						updateGdocFoldersAndDocsList(mGdoc, true);
					} else {
						updateGdocFoldersAndDocsList(mGdoc, false);
					}
				}
				dbAdapter.closeDatabase();
			}
		}
	}

	/**
	 * Sets isSyncToLocal on every listed doc whose resourceId matches, in every folder, without
	 * stopping at the first match. It then redraws, because the adapter shows this same list.
	 */
	private void updateGdocFoldersAndDocsList(Gdoc gdoc, boolean isExist) {
		int size = SyncManageActivity.mGdocFoldersAndDocsList.size();
		for (int i = 0; i < size; i++) {
			GdocFolder gdocFolder = SyncManageActivity.mGdocFoldersAndDocsList
					.get(i);
			for (int j = 0; j < gdocFolder.gdocList.size(); j++) {
				Gdoc gdocUnderFolder = gdocFolder.gdocList.get(j);
				if (gdocUnderFolder.resourceId.equals(gdoc.resourceId)) {
					gdocUnderFolder.isSyncToLocal = isExist;
				}
			}
		}
		mAdapter.notifyDataSetChanged();
	}
	
}
