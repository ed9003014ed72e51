/*
 * Feeds an expandable list in which each folder is a group row showing its title, and each of the
 * folder's notes is a child row showing its title, last update time and a sync marker. The folder
 * list is kept as passed in, so each count and lookup reads the caller's folders and their
 * noteList at call time. Group and child ids are simply their positions.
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
import java.util.Date;
import java.util.List;

import notes.note.todo.android.easynote.bean.Folder;
import notes.note.todo.android.easynote.bean.Note;

public class ExportFolderListAdapter extends BaseExpandableListAdapter {
    private final List<Folder> mFolderList;

    private final LayoutInflater mInflater;

    /**
     * Formats a note's lastUpdate milliseconds as date, comma, then a 12-hour time with an AM/PM
     * marker.
     */
    private final SimpleDateFormat mDateFormat = new SimpleDateFormat(
            "yyyy-MM-dd,hh:mm:ss a");

    public ExportFolderListAdapter(Context context, List<Folder> folderList) {
        mFolderList = folderList;
        mInflater = LayoutInflater.from(context);

    }

    /**
     * Indexes first into the folder list and then into that folder's noteList; an out-of-range
     * position throws from List.get.
     */
    public Note getChild(int groupPosition, int childPosition) {
        return mFolderList.get(groupPosition).noteList.get(childPosition);
    }

    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    public int getChildrenCount(int groupPosition) {
        return mFolderList.get(groupPosition).noteList.size();
    }

    public View getChildView(int groupPosition, int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        Note note = getChild(groupPosition, childPosition);
        if (convertView == null) {
            // Reuses a recycled row when the list offers one and inflates a new one only
            // otherwise, with no parent so no layout params are taken from the list.
            convertView = mInflater.inflate(R.layout.gdoc_doc, null);
        }
        TextView textView = (TextView) convertView.findViewById(R.id.doc_name);
        TextView lastUpdateView = (TextView) convertView.findViewById(R.id.last_update);
        ImageView syncIconView = (ImageView) convertView.findViewById(R.id.sync_icon);

        textView.setText(note.title);
        lastUpdateView.setText(mDateFormat.format(new Date(note.lastUpdate)));
        // Both branches set visibility because a recycled row keeps whatever state its previous
        // note left, and GONE frees the icon's space rather than leaving a gap.
        if (note.isSyncAtGdoc) {
            syncIconView.setVisibility(View.VISIBLE);
        } else {
            syncIconView.setVisibility(View.GONE);
        }

        return convertView;
    }

    public Folder getGroup(int groupPosition) {
        return mFolderList.get(groupPosition);
    }

    public int getGroupCount() {
        return mFolderList.size();
    }

    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        Folder currentFolder = getGroup(groupPosition);
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.gdoc_folder, null);
        }
        TextView folderTitle = (TextView) convertView
                .findViewById(R.id.folder_title);

        folderTitle.setText(currentFolder.title);
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }
}
