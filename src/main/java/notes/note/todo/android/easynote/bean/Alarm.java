/*
 * Serializable reminder record: the note id, the wall-clock trigger time in milliseconds, and the
 * title and body shown in its notification.
 */
package notes.note.todo.android.easynote.bean;

import java.io.Serializable;

public class Alarm implements Serializable {

	private static final long serialVersionUID = -7189403510157317544L;
	public int noteId;
	public long time;
	public String body;
	public String title;

	public Alarm() {
	}

	public Alarm(int noteId, long time, String body, String title) {
		this.noteId = noteId;
		this.time = time;
		this.body = body;
		this.title = title;
	}
}
