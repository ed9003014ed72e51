/*
 * Lists the local folders with their notes and, when the user taps a note and confirms, uploads
 * that note to Google Docs on a background task. The task looks up the remote folder whose title
 * equals the note's local folder title, and creates it and re-reads the remote listing if it is
 * not there. It then reads the listing again and either updates the doc whose resourceId matches
 * the note or uploads the note into that folder. An empty reply counts as failure. Either way, the
 * note's isSyncAtGdoc flag in the local list is set and the list is redrawn.
 */
package notes.note.todo.android.easynote;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import notes.note.todo.android.easynote.adapter.NotePadDbAdapter;
import notes.note.todo.android.easynote.bean.Folder;
import notes.note.todo.android.easynote.bean.Gdoc;
import notes.note.todo.android.easynote.bean.GdocFolder;
import notes.note.todo.android.easynote.bean.Note;
import notes.note.todo.android.easynote.util.GDocParser;
import notes.note.todo.android.easynote.util.GoogleUtil;

public class GdocExportActivity extends Activity {
	private static final String TAG = GdocExportActivity.class.getSimpleName();
	
	private ExpandableListView mLocalListView;
	
	private List<GdocFolder> mGdocFoldersAndDocsList = new ArrayList<GdocFolder>();
	private List<Folder> mLocalFolderList = new ArrayList<Folder>();
	
	/**
	 * Access token from the launching intent, passed to every GoogleUtil call.
	 */
	private String mToken;
	
	private ExportFolderListAdapter mAdapter;

	private TextView mNoFolderTip;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gdoc_export);
		
		mToken = getIntent().getStringExtra(SyncManageActivity.EXTRA_TOKEN);
		
		mLocalListView = (ExpandableListView) findViewById(R.id.local_listview);
		mNoFolderTip = (TextView) findViewById(R.id.no_folders);
		// Both lists are the static lists held by SyncManageActivity, not copies, so flag changes
		// made here are seen through those fields too.
		mLocalFolderList = SyncManageActivity.mLocalFoldersWithNotes;
		
		mAdapter = new ExportFolderListAdapter(this,mLocalFolderList);
		mLocalListView.setAdapter(mAdapter);
		// The "no folders" tip replaces the list whenever the adapter has no groups.
		mLocalListView.setEmptyView(mNoFolderTip);
		mLocalListView.setOnChildClickListener(mOnChildClickListener);
		mGdocFoldersAndDocsList = SyncManageActivity.mGdocFoldersAndDocsList;
	}
	
	/**
	 * Opens a confirm dialog for the tapped note, and only the positive button starts an
	 * ExportNoteTask. Returning false leaves the click marked as not handled.
	 */
	private final ExpandableListView.OnChildClickListener mOnChildClickListener= new ExpandableListView.OnChildClickListener() {
		
		@Override
		public boolean onChildClick(ExpandableListView parent, View v,
				int groupPosition, int childPosition, long id) {
			final Note note = mAdapter.getChild(groupPosition, childPosition);

			AlertDialog.Builder b = new AlertDialog.Builder(GdocExportActivity.this);
			b.setTitle("Export to Google Doc");
			b.setMessage("Are you sure upload \""+note.title+"\" to Google Document?");
			b.setNegativeButton(R.string.cancel, null);
			b.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					new ExportNoteTask().execute(note);
				}
			});
			b.show();
			return false;
		}
	};
	
	/**
	 * Runs the remote lookup and upload off the UI thread and reports the outcome on it. The
	 * result string stays empty when no remote folder can be found or created.
	 */
	private class ExportNoteTask extends AsyncTask<Note, Void, String>{
		private Dialog mProgressDialog;
		private Note mNote;
		
		@Override
		protected String doInBackground(Note... params) {
			mNote = params[0];
			String result = "";
			NotePadDbAdapter dbAdapter = new NotePadDbAdapter(GdocExportActivity.this);
			dbAdapter.open();
			// The note only carries its folder id, so the folder title used for matching remote
			// folders is read from the database.
			Folder folder = dbAdapter.fetchFolderById(mNote.folderId);
			GdocFolder gdocFolder = findFolderByTitle(folder.title);
			// No remote folder has this title yet, so one is created and the cached listing is
			// refreshed. The cache is replaced only by a non-empty parse, so a failed query does
			// not wipe it.
			if (gdocFolder==null) {
				String createFolderResult = GoogleUtil.createFolder(folder.title, mToken);
				if (!TextUtils.isEmpty(createFolderResult)) {
					List<GdocFolder> newGdocFolder = GDocParser.parseGdocFolderAndDocs(GdocExportActivity.this,GoogleUtil.queryGdocFoldersAndDocs(mToken));
					if (newGdocFolder != null && newGdocFolder.size()!=0) {
						mGdocFoldersAndDocsList = newGdocFolder;
					}
				}
				// Second lookup against the refreshed cache; if it still finds nothing, nothing is
				// uploaded and the empty result reports failure.
				gdocFolder = findFolderByTitle(folder.title);
			}
			if (gdocFolder!=null) {
				//从后台拿取最新的文件夹以及文件数据进行比对，
				//如果文件解析的列表里已经存在要上传的文件,则更新此文件即可，如果不存在则进行文件创建操作
				String foldersAndDocsResult = GoogleUtil.queryGdocFoldersAndDocs(mToken);
				List<GdocFolder> foldersAndDocsList = GDocParser.parseGdocFolderAndDocs(GdocExportActivity.this, foldersAndDocsResult);
				Gdoc theSameDoc = findGdocByResourceId(foldersAndDocsList, mNote.resourceId);
				if (theSameDoc==null) {
					result = GoogleUtil.uploadToFolder(GdocExportActivity.this, mNote,gdocFolder.folderId , mToken);
				} else {
					result = GoogleUtil.updateGdoc(mToken, theSameDoc, mNote.body);
				}
			}
			return result;
		}
		
		/**
		 * Searches every doc in every remote folder for one whose resourceId equals the note's,
		 * and returns null when none matches. An empty or null list is first replaced by a fresh
		 * query of its own.
		 */
		private Gdoc findGdocByResourceId(List<GdocFolder> gdocFoldersAndDocList,String resourceId) {
			if (gdocFoldersAndDocList==null || gdocFoldersAndDocList.size()==0) {
				String foldersXML = GoogleUtil.queryGdocFoldersAndDocs(mToken);
				gdocFoldersAndDocList = GDocParser.parseGdocFolderAndDocs(GdocExportActivity.this,foldersXML);
			}
			Gdoc gdoc = null;
			if (gdocFoldersAndDocList!=null && gdocFoldersAndDocList.size()>0) {
				for (int i=0;i<gdocFoldersAndDocList.size();i++) {
					List<Gdoc> gdocList = gdocFoldersAndDocList.get(i).gdocList;
					for (int j=0;j<gdocList.size();j++) {
						Gdoc currentGdoc = gdocList.get(j);
						if (currentGdoc.resourceId.equals(resourceId)) {
							gdoc = currentGdoc;
							break;
						}
					}
				}
			}
			return gdoc;
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgressDialog = ProgressDialog.show(GdocExportActivity.this, "", "Uploading...");
		}
		@Override
		protected void onPostExecute(String result) {
			Log.i(TAG, "upload result="+result);
			mProgressDialog.dismiss();
			if (TextUtils.isEmpty(result)) {
				Toast.makeText(GdocExportActivity.this, "Fail to upload notes!", Toast.LENGTH_LONG).show();
				updateLocalFolderListView(mLocalFolderList, mNote, false);
			} else {
				Toast.makeText(GdocExportActivity.this, "Upload successfully" ,Toast.LENGTH_LONG).show();
				updateLocalFolderListView(mLocalFolderList, mNote, true);
			}
		}
	}
	
	/**
	 * Finds the local note with the same id and sets its sync flag, stopping the scan of a folder
	 * at its first match. This list backs mAdapter, so notifyDataSetChanged shows the new flag.
	 */
	private void updateLocalFolderListView(List<Folder> localFolderList , Note note , boolean isSyncAtGdoc) {
		for (int i=0;i<localFolderList.size();i++) {
			List<Note> noteList = localFolderList.get(i).noteList;
			for (int j=0;j<noteList.size();j++) {
				Note current = noteList.get(j);
				if (current.id == note.id) {
					current.isSyncAtGdoc = isSyncAtGdoc;
					break;
				}
			}
		}
		mAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Returns the first cached remote folder whose name exactly equals the title, or null. An
	 * empty cache is filled from the server first. It is called only from doInBackground, so that
	 * query stays off the UI thread.
	 */
	private GdocFolder findFolderByTitle(String folderTitle) {
		if (mGdocFoldersAndDocsList==null 
				|| mGdocFoldersAndDocsList.size()==0) {
			String foldersXML = GoogleUtil.queryGdocFoldersAndDocs(mToken);
			mGdocFoldersAndDocsList = GDocParser.parseGdocFolderAndDocs(GdocExportActivity.this,foldersXML);
		}
		GdocFolder gdocFolder = null;
		if (mGdocFoldersAndDocsList!=null && mGdocFoldersAndDocsList.size()>0) {
			for (int i=0;i<mGdocFoldersAndDocsList.size();i++) {
				GdocFolder currentGdocFolder = mGdocFoldersAndDocsList.get(i);
				if (currentGdocFolder.folderName.equals(folderTitle)) {
					gdocFolder = currentGdocFolder;
					break;
				}
			}
		}
		return gdocFolder;
	}
	
}
