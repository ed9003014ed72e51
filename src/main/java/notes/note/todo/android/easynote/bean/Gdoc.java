/*
 * Serializable record of one remote document: its resource id, eTag, title, update time, folder
 * name and folder object, and a local-sync flag that starts false.
 */
package notes.note.todo.android.easynote.bean;

import java.io.Serializable;
import java.util.Date;

public class Gdoc implements Serializable {

	private static final long serialVersionUID = -2826726017405222871L;

	public String resourceId;

	public String eTag;

	public String title;

	public Date lastUpdate;

	public String folder;

	public GdocFolder gdocFolder;

	public boolean isSyncToLocal = false;
}
