/*
 * Sorts notes highest priority first: priorities 5 and 2 give 2 - 5 = -3, so the note with 5 comes
 * first.
 */
package notes.note.todo.android.easynote.util;

import java.io.Serializable;
import java.util.Comparator;

import notes.note.todo.android.easynote.bean.Note;

public class PriorityComparator implements Comparator<Note> , Serializable {
	
	private static final long serialVersionUID = 1L;

	@Override
	public int compare(Note note1, Note note2) {
		return note2.priority - note1.priority;
	}
}
