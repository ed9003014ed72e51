/*
 * Folder id, name and update time, with a final list of Gdoc entries that starts empty.
 */
package notes.note.todo.android.easynote.bean;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class GdocFolder {

	public String folderId;

	public String folderName;

	public final List<Gdoc> gdocList = new ArrayList<Gdoc>();

	public Date lastUpdate;

}
