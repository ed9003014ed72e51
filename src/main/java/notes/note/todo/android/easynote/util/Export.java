package notes.note.todo.android.easynote.util;

import android.graphics.Bitmap;
import android.os.Environment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;

import notes.note.todo.android.easynote.bean.Note;

public class Export {
	private static String SEPARATOR = File.separator;

	/**
	 * Writes the body to EasyNote/<folderName>/<title>.txt on external storage, replacing any file
	 * with that name. A separator in either name, or ".." in the folder name, is written as '_'.
	 * Returns false if the directory cannot be created or the write fails.
	 */
	public static boolean exportToSDCard(String folderName, Note note) {
		String path = Environment.getExternalStorageDirectory().getPath()
				+ SEPARATOR + "EasyNote" + SEPARATOR + folderName.replace(SEPARATOR, "_").replace("..", "_");
		File file = new File(path);
		boolean result = false;
		if (!file.exists()) {
			result = file.mkdirs();
			if (!result) {
				return result;
			}
		}
		BufferedWriter bw = null;
		try {
			// A separator in the title becomes '_', so the file stays in the folder.
			bw = new BufferedWriter(new FileWriter(file.getPath() + SEPARATOR
					+ note.title.replace(SEPARATOR, "_") + ".txt"));
			bw.write(note.body);
			bw.flush();
			result = true;
		} catch (IOException e) {
			e.printStackTrace();
			result = false;
		} finally {
			try {
				if (bw != null)
					bw.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	
	/**
	 * Always writes EasyNote/MyDraw/drawTest.jpg at JPEG quality 50, so each call replaces the
	 * previous image.
	 */
	public static boolean saveBitmapToSDCard(Bitmap bitmap) {
		String path = Environment.getExternalStorageDirectory().getPath()
				+ SEPARATOR + "EasyNote" + SEPARATOR + "MyDraw";
		File file = new File(path);
		boolean result = false;
		if (!file.exists()) {
			result = file.mkdirs();
			if (!result) {
				return result;
			}
		}
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file.getPath()
					+ SEPARATOR + "drawTest.jpg");
			result = bitmap.compress(Bitmap.CompressFormat.JPEG, 50, fos);
			if (result) {
				fos.flush();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			result = false;
		} catch (IOException e) {
			e.printStackTrace();
			result = false;
		} finally {
			try {
				if (fos != null)
					fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return result;
	}	
}
