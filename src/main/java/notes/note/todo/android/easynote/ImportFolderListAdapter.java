/*
 * Backs the two-level import list over a list of remote folders: groups show folder names, and
 * children are each folder's docs. Each doc row shows the title, a sync icon when isSyncToLocal is
 * set, and the last-update time. The list is held by reference, so changing it and calling
 * notifyDataSetChanged redraws the rows.
 */
package notes.note.todo.android.easynote;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.List;

import notes.note.todo.android.easynote.bean.Gdoc;
import notes.note.todo.android.easynote.bean.GdocFolder;

/**
 * 
 *
 *        the expand list adapter on the Import google notepad mode screen.
 *        the list includes two levels that one is folder and the second is actual notes
 */
public class ImportFolderListAdapter extends BaseExpandableListAdapter{

	private final LayoutInflater mInflater;

	private final List<GdocFolder> mGdocFolderList;

	/**
	 * Pattern with a 12-hour clock (hh) followed by the AM/PM marker (a).
	 */
	private final SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd,hh:mm:ss a");
	
	public ImportFolderListAdapter(Context context , List<GdocFolder> gdocFolderList) {
		mGdocFolderList = gdocFolderList;
		mInflater = LayoutInflater.from(context);
	}
	
	@Override
	public Gdoc getChild(int groupPosition, int childPosition) {
		return mGdocFolderList.get(groupPosition).gdocList.get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Child ids are positions within their group, and group ids are group positions.
		return childPosition;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return mGdocFolderList.get(groupPosition).gdocList.size();
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		Gdoc currentGdoc = getChild(groupPosition, childPosition);
		if (convertView==null) {
			convertView = mInflater.inflate(R.layout.gdoc_doc, null);
		}
		TextView textView = (TextView) convertView.findViewById(R.id.doc_name);
		ImageView syncIconView = (ImageView) convertView.findViewById(R.id.sync_icon);
		TextView lastUpdateView = (TextView) convertView.findViewById(R.id.last_update);
		textView.setText(currentGdoc.title);
		if (currentGdoc.isSyncToLocal) {
			syncIconView.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE rather than GONE keeps the icon's space in the row, so the rows line up.
			syncIconView.setVisibility(View.INVISIBLE);
		}
		// Any exception while formatting lastUpdate shows "Unknown" instead of breaking the row.
		try {
			lastUpdateView.setText(mDateFormat.format(currentGdoc.lastUpdate));
		} catch (Exception e) {
			lastUpdateView.setText("Unknown");
		}
		return convertView;
	}

	@Override
	public GdocFolder getGroup(int groupPosition) {
		return mGdocFolderList.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return mGdocFolderList.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		GdocFolder currentFolder = getGroup(groupPosition);
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.gdoc_folder, null);
		}
		TextView folderTitle = (TextView) convertView.findViewById(R.id.folder_title);
		folderTitle.setText(currentFolder.folderName);
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Children must be selectable for the activity's child-click listener to receive taps.
		return true;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}
}
