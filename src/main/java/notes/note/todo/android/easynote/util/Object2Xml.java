/*
 * Serializes note and folder lists into UTF-8 XML strings, using an XmlPullParser serializer that
 * writes into a StringWriter. note2Xml wraps note elements in notes, and folder2Xml wraps folder
 * elements in folders. database2Xml writes both sections, folders first, under one database root.
 * Every method returns null after printing the stack trace if serialization throws, so callers
 * must check for null. Note fields use n-prefixed tags such as nid and ntitle, and folder fields
 * use f-prefixed tags such as fid and ftitle, where the two would otherwise share a name.
 */
package notes.note.todo.android.easynote.util;

import android.util.Xml;

import java.io.StringWriter;
import java.util.List;

import notes.note.todo.android.easynote.bean.Folder;
import notes.note.todo.android.easynote.bean.Note;

import org.xmlpull.v1.XmlSerializer;

public class Object2Xml {

	/**
	 * Each note becomes one note element with its fields in a fixed order. An empty list yields
	 * only an empty notes element.
	 */
	public static String note2Xml(List<Note> noteList) {
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		try {
			serializer.setOutput(writer);
			// Write <?xml declaration with encoding (if encoding not null) and standalone flag (if standalone not null)
			serializer.startDocument("UTF-8", true);
			// The empty namespace string writes tags with no namespace. Every end tag must close
			// in the reverse order of the start tags.
			serializer.startTag("", "notes");

			for (Note note : noteList) {
				serializer.startTag("", "note");

				serializer.startTag("", "nid");
				serializer.text(String.valueOf(note.id));
				serializer.endTag("", "nid");

				serializer.startTag("", "ntitle");
				// The title is passed as is here, while database2Xml substitutes "" for a null
				// title.
				serializer.text(note.title);
				serializer.endTag("", "ntitle");

				serializer.startTag("", "body");
				serializer.text(note.body);
				serializer.endTag("", "body");

				serializer.startTag("", "textColor");
				serializer.text(String.valueOf(note.textColor));
				serializer.endTag("", "textColor");

				serializer.startTag("", "textBackground");
				serializer.text(String.valueOf(note.textBackground));
				serializer.endTag("", "textBackground");

				serializer.startTag("", "folderId");
				serializer.text(String.valueOf(note.folderId));
				serializer.endTag("", "folderId");

				serializer.startTag("", "textSize");
				serializer.text(String.valueOf(note.textSize));
				serializer.endTag("", "textSize");

				serializer.startTag("", "textStyle");
				// Nullable text fields (textStyle, attach, password) are written as "" instead of
				// null. body and createTime are passed unchanged.
				serializer.text(note.textStyle == null ? "" : note.textStyle);
				serializer.endTag("", "textStyle");

				serializer.startTag("", "createTime");
				serializer.text(note.createTime);
				serializer.endTag("", "createTime");

				serializer.startTag("", "priority");
				serializer.text(String.valueOf(note.priority));
				serializer.endTag("", "priority");

				serializer.startTag("", "ntodo");
				// Numeric and boolean-like fields go through String.valueOf, so they are written
				// in their plain decimal or text form.
				serializer.text(String.valueOf(note.todo));
				serializer.endTag("", "ntodo");

				serializer.startTag("", "attach");
				serializer.text(note.attach == null ? "" : note.attach);
				serializer.endTag("", "attach");

				serializer.startTag("", "npassword");
				serializer.text(note.password == null ? "" : note.password);
				serializer.endTag("", "npassword");

				serializer.endTag("", "note");
			}
			serializer.endTag("", "notes");
			serializer.endDocument();
			// The string is only complete after endDocument has flushed the serializer.
			return writer.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static String folder2Xml(List<Folder> folderList) {
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		try {
			serializer.setOutput(writer);
			// Write <?xml declaration with encoding (if encoding not null) and standalone flag (if standalone not null)
			serializer.startDocument("UTF-8", true);
			serializer.startTag("", "folders");
			for (Folder folder : folderList) {
				serializer.startTag("", "folder");

				serializer.startTag("", "fid");
				serializer.text(String.valueOf(folder.id));
				serializer.endTag("", "fid");

				serializer.startTag("", "ftitle");
				serializer.text(folder.title);
				serializer.endTag("", "ftitle");

				serializer.startTag("", "password");
				serializer.text(folder.password == null ? "" : folder.password);
				serializer.endTag("", "password");

				serializer.startTag("", "ftodo");
				serializer.text(String.valueOf(folder.todo));
				serializer.endTag("", "ftodo");

				serializer.startTag("", "total");
				serializer.text(String.valueOf(folder.total));
				serializer.endTag("", "total");

				serializer.startTag("", "iconName");
				serializer.text(String.valueOf(folder.iconName));
				serializer.endTag("", "iconName");

				serializer.startTag("", "background");
				serializer.text(String.valueOf(folder.background));
				serializer.endTag("", "background");

				serializer.endTag("", "folder");
			}
			serializer.endTag("", "folders");
			serializer.endDocument();
			return writer.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Writes the folders section and then the notes section under one root. The tags match those
	 * from folder2Xml and note2Xml, so the same reader can handle either layout.
	 */
	public static String database2Xml(List<Folder> folderList, List<Note> noteList) {
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		try {
			serializer.setOutput(writer);
			// Write <?xml declaration with encoding (if encoding not null) and standalone flag (if standalone not null)
			serializer.startDocument("UTF-8", true);
			serializer.startTag("", "database");
			serializer.startTag("", "folders");
			for (Folder folder : folderList) {
				serializer.startTag("", "folder");

				serializer.startTag("", "fid");
				serializer.text(String.valueOf(folder.id));
				serializer.endTag("", "fid");

				serializer.startTag("", "ftitle");
				serializer.text(folder.title);
				serializer.endTag("", "ftitle");

				serializer.startTag("", "password");
				serializer.text(folder.password == null ? "" : folder.password);
				serializer.endTag("", "password");

				serializer.startTag("", "ftodo");
				serializer.text(String.valueOf(folder.todo));
				serializer.endTag("", "ftodo");

				serializer.startTag("", "total");
				serializer.text(String.valueOf(folder.total));
				serializer.endTag("", "total");

				serializer.startTag("", "iconName");
				serializer.text(String.valueOf(folder.iconName));
				serializer.endTag("", "iconName");

				serializer.startTag("", "background");
				serializer.text(String.valueOf(folder.background));
				serializer.endTag("", "background");

				serializer.endTag("", "folder");
			}
			serializer.endTag("", "folders");

			serializer.startTag("", "notes");
			for (Note note : noteList) {
				serializer.startTag("", "note");

				serializer.startTag("", "nid");
				serializer.text(String.valueOf(note.id));
				serializer.endTag("", "nid");

				serializer.startTag("", "ntitle");
				// Unlike note2Xml, a null title is written as an empty element here.
				serializer.text(note.title == null ? "" : note.title);
				serializer.endTag("", "ntitle");

				serializer.startTag("", "body");
				serializer.text(note.body);
				serializer.endTag("", "body");

				serializer.startTag("", "textColor");
				serializer.text(String.valueOf(note.textColor));
				serializer.endTag("", "textColor");

				serializer.startTag("", "textBackground");
				serializer.text(String.valueOf(note.textBackground));
				serializer.endTag("", "textBackground");

				serializer.startTag("", "folderId");
				serializer.text(String.valueOf(note.folderId));
				serializer.endTag("", "folderId");

				serializer.startTag("", "textSize");
				serializer.text(String.valueOf(note.textSize));
				serializer.endTag("", "textSize");

				serializer.startTag("", "textStyle");
				serializer.text(note.textStyle == null ? "" : note.textStyle);
				serializer.endTag("", "textStyle");

				serializer.startTag("", "createTime");
				serializer.text(note.createTime);
				serializer.endTag("", "createTime");

				serializer.startTag("", "priority");
				serializer.text(String.valueOf(note.priority));
				serializer.endTag("", "priority");

				serializer.startTag("", "ntodo");
				serializer.text(String.valueOf(note.todo));
				serializer.endTag("", "ntodo");

				serializer.startTag("", "attach");
				serializer.text(note.attach == null ? "" : note.attach);
				serializer.endTag("", "attach");

				serializer.startTag("", "npassword");
				serializer.text(note.password == null ? "" : note.password);
				serializer.endTag("", "npassword");

				serializer.endTag("", "note");
			}
			serializer.endTag("", "notes");
			// The database root closes only after both inner sections have closed.
			serializer.endTag("", "database");
			serializer.endDocument();
			return writer.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
