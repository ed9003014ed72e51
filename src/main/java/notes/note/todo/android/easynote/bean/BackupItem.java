/*
 * Names a backup by title and resource id, with an optional last update time.
 */
package notes.note.todo.android.easynote.bean;

import java.util.Date;

public class BackupItem {
	public String resourceId;
	public String title;
	public Date lastUpdate;

	public BackupItem(String title, String resourceId) {
		this.title = title;
		this.resourceId = resourceId;
	}

	public BackupItem() {
	}

	/**
	 * Equality compares only resourceId, so items with different titles but the same id are equal.
	 */
	@Override
	public boolean equals(Object o) {
		if (o instanceof BackupItem) {
			BackupItem item = (BackupItem)o;
			return item.resourceId.equals(resourceId);
		}
		return false;
	}
}
