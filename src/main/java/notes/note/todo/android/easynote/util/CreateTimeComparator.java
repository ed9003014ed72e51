/*
 * Sorts notes by descending id: note2.id - note1.id is negative when note1's id is larger, so
 * note1 comes first.
 */
package notes.note.todo.android.easynote.util;

import java.io.Serializable;
import java.util.Comparator;

import notes.note.todo.android.easynote.bean.Note;

public class CreateTimeComparator implements Comparator<Note>, Serializable {

	private static final long serialVersionUID = 1L;

	@Override
	public int compare(Note note1, Note note2) {
		return note2.id - note1.id;
	}
}
