package notes.note.todo.android.easynote.bean;

import java.io.Serializable;

public class Note implements Serializable {

	private static final long serialVersionUID = -1911053241854232693L;
	public int id;
	/**
	 * String fields start empty rather than null, and textBackground starts at 1.
	 */
	public String title = "";
	public String body = "";
	public int textBackground = 1;
	public String textStyle = "";
	public String createTime = "";
	public String attach = "";
	public String password = "";
	public String resourceId = "";

	public long lastUpdate;

	public int folderId;

	public long lastSyncTime;
	public boolean isSyncAtGdoc = false;
	public int priority;
	public long todo;
	public int textColor;
	public int textSize;
}
