/*
 * Supplies an HttpURLConnection for a given URL; each implementation decides how it is opened.
 */
package notes.note.todo.android.easynote.util;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public interface HttpUrlConnectionSource {
   public HttpURLConnection openConnection(URL aUrl) throws IOException;
}
