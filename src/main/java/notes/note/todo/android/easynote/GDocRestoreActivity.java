package notes.note.todo.android.easynote;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.List;

import notes.note.todo.android.easynote.adapter.NotePadDbAdapter;
import notes.note.todo.android.easynote.bean.BackupItem;
import notes.note.todo.android.easynote.bean.Folder;
import notes.note.todo.android.easynote.bean.Note;
import notes.note.todo.android.easynote.util.GDocParser;
import notes.note.todo.android.easynote.util.GoogleUtil;

/**
 * Lists the backups SyncManageActivity fetched. A tapped backup, once confirmed, is downloaded and
 * replaces every local folder and note.
 */
public class GDocRestoreActivity extends Activity {
	private static final String TAG = GDocRestoreActivity.class.getSimpleName();

	private ListView mRestoreListView;

	private String mToken;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gdoc_restore);

		mToken = getIntent().getStringExtra(SyncManageActivity.EXTRA_TOKEN);

		mRestoreListView = (ListView) findViewById(R.id.restore_listview);
		mRestoreListView.setAdapter(new BackupItemAdapter(this, SyncManageActivity.mBackupItems));
		mRestoreListView.setOnItemClickListener(mOnItemClickListener);
	}

	private final AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			final BackupItem item = (BackupItem) parent.getItemAtPosition(position);
			new AlertDialog.Builder(GDocRestoreActivity.this).setTitle(R.string.restore_title)
					.setMessage(R.string.restore_warning)
					.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							new RestoreTask().execute(item);
						}
					}).setNegativeButton(R.string.cancel, null).show();
		}
	};

	private class RestoreTask extends AsyncTask<BackupItem, Void, Boolean> {
		private Dialog mProgressDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgressDialog = ProgressDialog.show(GDocRestoreActivity.this, "", "Restoring...");
		}

		@Override
		protected Boolean doInBackground(BackupItem... params) {
			String xml = GoogleUtil.download(params[0].resourceId, mToken);
			if (TextUtils.isEmpty(xml)) {
				return false;
			}
			try {
				List<Folder> folders = GDocParser.parseFolder(xml);
				List<Note> notes = GDocParser.parseNote(xml);
				if (folders == null || notes == null) {
					return false;
				}
				NotePadDbAdapter dbAdapter = new NotePadDbAdapter(GDocRestoreActivity.this);
				dbAdapter.open();
				dbAdapter.restore(folders, notes);
				return true;
			} catch (Exception e) {
				Log.e(TAG, "restore failed: " + e);
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			mProgressDialog.dismiss();
			if (result) {
				Toast.makeText(GDocRestoreActivity.this, "Restore successfully!", Toast.LENGTH_LONG).show();
				finish();
			} else {
				Toast.makeText(GDocRestoreActivity.this, "Fail to restore!", Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * One row per backup: its name and when it was made.
	 */
	private static class BackupItemAdapter extends ArrayAdapter<BackupItem> {
		private final LayoutInflater mInflater;
		private final SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd,hh:mm:ss a");

		BackupItemAdapter(Context context, List<BackupItem> items) {
			super(context, 0, items);
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			BackupItem item = getItem(position);
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.restore_item, null);
			}
			TextView titleView = (TextView) convertView.findViewById(R.id.restore_item_title);
			if (item.lastUpdate == null) {
				titleView.setText(item.title);
			} else {
				titleView.setText(item.title + "\n" + mDateFormat.format(item.lastUpdate));
			}
			return convertView;
		}
	}
}
