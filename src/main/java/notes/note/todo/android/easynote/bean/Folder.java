package notes.note.todo.android.easynote.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Folder implements Serializable {
	private static final long serialVersionUID = -2814591288487224465L;

	/**
	 * A single shared static instance with id 0 and the title "All folder".
	 */
	public static final Folder BLANKFOLDER = new Folder(0, "All folder");

	public String resourceId;
	public int id;
	public String title;
	public int iconName;
	public int background;
	public String password = null;
	public boolean syncEnable = true;
	public int sortOrder;

	public List<Note> noteList = new ArrayList<Note>();

	public int total;
	public int todo;

	public Folder() {
	}

	public Folder(int id, String title) {
		this.id = id;
		this.title = title;
	}
}
