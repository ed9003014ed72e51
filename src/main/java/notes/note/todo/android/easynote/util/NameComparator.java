/*
 * Orders notes by title alphabetically, ignoring case; it is Serializable, so serialized sorted
 * collections can hold it.
 */
package notes.note.todo.android.easynote.util;

import java.io.Serializable;
import java.util.Comparator;

import notes.note.todo.android.easynote.bean.Note;

public class NameComparator implements Comparator<Note>, Serializable{
	private static final long serialVersionUID = 1L;

	public NameComparator() {
		
	}

	@Override
	public int compare(Note lhs, Note rhs) {
		return lhs.title.compareToIgnoreCase(rhs.title);

	}
}
