/*
 * Turns XML strings into the app's beans with an XmlPullParser: local folder and note exports, the
 * remote document-list feed, backup listings and the reply to an upload. Each parser records the
 * name of the latest start tag, lets certain start tags create a new bean, and puts text events
 * into the field named by the recorded tag; end tags clear that name. XML and I/O errors are
 * logged and turn into a null return. The feed parser also opens the notes database to mark
 * documents already stored locally and to group documents under their folders. All parsers share
 * one static UTC date format for "updated" timestamps.
 */
package notes.note.todo.android.easynote.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import notes.note.todo.android.easynote.adapter.NotePadDbAdapter;
import notes.note.todo.android.easynote.bean.BackupItem;
import notes.note.todo.android.easynote.bean.Folder;
import notes.note.todo.android.easynote.bean.Gdoc;
import notes.note.todo.android.easynote.bean.GdocFolder;
import notes.note.todo.android.easynote.bean.Note;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class GDocParser {
	/**
	 * Prefix of backup document titles; parseBackupItem removes it so that only the rest of the
	 * title is kept.
	 */
	public static final String BACKUP_ITEM_HEADER = "EasyNote_Backup_";
	/**
	 * Kind of the current feed entry, set from its kind category and used to decide whether title
	 * and resourceId text goes to a Gdoc or to a GdocFolder.
	 */
	private static final int ENTRY_TYPE_DOCUMENT = 0;
	private static final int ENTRY_TYPE_FOLDER = 1;
	private static final int ENTRY_TYPE_UNSPECIFIED = -1;
	private static final String TAG = GDocParser.class.getSimpleName();
	/**
	 * Matches "updated" values once 'T' becomes a space and the fraction is cut, e.g.
	 * "2010-05-03T10:20:30.123Z" -> "2010-05-03 10:20:30". The 'Z' marks UTC, so it is read in UTC.
	 */
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	static {
		// SimpleDateFormat is not thread-safe, and this one instance is shared by every static
		// parser here, so parsing should not run on several threads at once.
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	}
   /**
    * Builds one Folder per folder element and fills it from the child elements fid, ftitle,
    * password, ftodo, total, iconName and background, with the numeric ones going through
    * Integer.parseInt. Returns an empty list when there are no folder elements and null when the
    * XML cannot be read.
    */
   public static List<Folder> parseFolder(String xml) {
        List<Folder> folders = new ArrayList<Folder>();
        String thisTag = null;
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(new StringReader(xml));
            int eventType = xpp.getEventType();
            Folder folder = null;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                     thisTag = xpp.getName();
                     // Child text goes to the folder opened most recently, so field elements are
                     // expected to sit inside a folder element.
                     if ("folder".equals(thisTag)) {
                         folder = new Folder();
                         folders.add(folder);
                     }
                } else if (eventType == XmlPullParser.TEXT) {
                     if ("fid".equals(thisTag)) {
                    	 folder.id = Integer.parseInt(xpp.getText());
                     } else if ("ftitle".equals(thisTag)) {
                    	 folder.title = xpp.getText();
                     } else if ("password".equals(thisTag)) {
                    	 folder.password = xpp.getText();
                     } else if ("ftodo".equals(thisTag)) {
                    	 folder.todo = Integer.parseInt(xpp.getText());
                     } else if ("total".equals(thisTag)) {
                    	 folder.total = Integer.parseInt(xpp.getText());
                     } else if ("iconName".equals(thisTag)) {
                    	 folder.iconName = Integer.parseInt(xpp.getText());
                     } else if ("background".equals(thisTag)) {
                    	 folder.background = Integer.parseInt(xpp.getText());
                     }
                } else if (eventType == XmlPullParser.END_TAG) {
                    // Without this reset, the indentation after a closing fid tag would be handed
                    // to Integer.parseInt as fid text, and the indentation after ftitle would
                    // overwrite the title.
                    thisTag = null;
                }
                eventType = xpp.next();
            }
            return folders;
        } catch (XmlPullParserException e) {
        	Log.e(TAG, e.toString());
        	return null;
    	} catch (IOException e) {
    		Log.e(TAG, e.toString());
            return null;
		}
    }
	
	/**
	 * Follows the same scheme as parseFolder for note elements. nid, folderId, textColor,
	 * textBackground, textSize and priority are parsed as int, ntodo as long, and the other tags
	 * are kept as raw text.
	 */
	public static List<Note> parseNote(String xml) {
        List<Note> noteList = new ArrayList<Note>();
        try {
        	String thisTag = null;
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(new StringReader(xml));
            int eventType = xpp.getEventType();
            Note note = null;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                     thisTag = xpp.getName();
                     if ("note".equals(thisTag)) {
                    	 note = new Note();
                    	 noteList.add(note);
                     }
                     Log.i(TAG, "*************************");
                } else if (eventType == XmlPullParser.TEXT) {
                     if ("nid".equals(thisTag)) {
                    	 note.id = Integer.parseInt(xpp.getText());
                     } else if ("ntitle".equals(thisTag)) {
                    	 note.title = xpp.getText();
                     } else if ("body".equals(thisTag)) {
                    	 note.body = xpp.getText();
                     } else if ("textColor".equals(thisTag)) {
                    	 note.textColor = Integer.parseInt(xpp.getText());
                     } else if ("textBackground".equals(thisTag)) {
                    	 note.textBackground = Integer.parseInt(xpp.getText());
                     } else if ("folderId".equals(thisTag)) {
                    	 note.folderId = Integer.parseInt(xpp.getText());
                     } else if ("textSize".equals(thisTag)) {
                    	 note.textSize = Integer.parseInt(xpp.getText());
                     } else if ("textStyle".equals(thisTag)) {
                    	 note.textStyle = xpp.getText();
                     }  else if ("createTime".equals(thisTag)) {
                    	 note.createTime = xpp.getText();
                     }  else if ("priority".equals(thisTag)) {
                    	 note.priority = Integer.parseInt(xpp.getText());
                     }  else if ("ntodo".equals(thisTag)) {
                    	 // Unlike the folder's ftodo, ntodo is read as a long, so values beyond
                    	 // the int range are accepted.
                    	 note.todo = Long.parseLong(xpp.getText());
                     }  else if ("attach".equals(thisTag)) {
                    	 note.attach = xpp.getText();
                     }  else if ("npassword".equals(thisTag)) {
                    	 note.password = xpp.getText();
                     }
                     Log.i(TAG, thisTag);
                } else if (eventType == XmlPullParser.END_TAG) {
                    thisTag = null;
                }
                eventType = xpp.next();
            }
            return noteList;
        } catch (XmlPullParserException e) {
        	Log.e(TAG, e.toString());
        	return null;
    	} catch (IOException e) {
    		Log.e(TAG, e.toString());
            return null;
		}
    }
	
	/**
	 * Reads the document-list feed in one pass and then links the results. Each entry whose kind
	 * category is folder becomes a GdocFolder in the returned list, and each document entry
	 * becomes a Gdoc attached to every folder whose name matches its folder label. Documents with
	 * no matching folder are not returned. Null or empty xml gives an empty list, and XML or I/O
	 * errors give null.
	 */
	public static List<GdocFolder> parseGdocFolderAndDocs(Context context, String xml) {
		Log.i(TAG,"*****xml="+xml+"******");
		List<GdocFolder> folders = new ArrayList<GdocFolder>();
        if (!TextUtils.isEmpty(xml)) {
	        String thisTag = null;
	        try {
	        	XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
	            XmlPullParser xpp = factory.newPullParser();
	            xpp.setInput(new StringReader(xml));
	            int eventType = xpp.getEventType();
	            Gdoc gdoc = null;
	            GdocFolder folder = null;
	            // Documents are collected here and not returned directly; they reach the caller
	            // only through GdocFolder.gdocList.
	            List<Gdoc> gdocList = new ArrayList<Gdoc>();
	            // Separates feed-level elements, such as the author name and email, from elements
	            // inside an entry.
	            boolean isEntry = false;
	            String name = null;
	            String email = null;
	            String eTag = null;
	            int entryType = ENTRY_TYPE_UNSPECIFIED;
	            // Carries the last parsed updated time forward until the next kind category copies
	            // it. It is not cleared at the end of an entry.
	            Date tempUpdate = null;
	            while (eventType != XmlPullParser.END_DOCUMENT) {
	                if (eventType == XmlPullParser.START_TAG) {
	                     thisTag = xpp.getName();
	                     if ("entry".equals(thisTag)) {
	                    	 isEntry = true;
	                    	 // The etag is held until the entry's document category arrives and is
	                    	 // cleared at the end of the entry.
	                    	 eTag = xpp.getAttributeValue("", "gd:etag").replace("p7ImBr", "t7ImBr");
	                     } else if ("category".equals(thisTag) && isEntry) {
	                    	 // A document's folder shows up as a category whose scheme is this
	                    	 // prefix plus the first feed-level email, with the folder name as its
	                    	 // label; that email has to be read before the entries.
	                    	 String folderEmail = "http://schemas.google.com/docs/2007/folders/"+email;
	                    	 Log.i(TAG,"folderEmail="+folderEmail);
	                    	 String scheme_value = xpp.getAttributeValue("", "scheme");
	                    	 String label_value = xpp.getAttributeValue("", "label");
	                    	 Log.i(TAG,"scheme="+scheme_value);
	                    	 if ("http://schemas.google.com/g/2005#kind".equals(scheme_value)) {
	                    		 if ("folder".equals(label_value)) {
	                    			 folder = new GdocFolder();
	                    			 // Copies the time parsed earlier in this entry, so the
	                    			 // updated element must come before the kind category for the
	                    			 // date to belong to this entry.
	                    			 folder.lastUpdate = tempUpdate;
	                    			 folders.add(folder);
	                    			 entryType = ENTRY_TYPE_FOLDER;
	                    		 } else if ("document".equals(label_value)) {
	                    			 gdoc = new Gdoc();
	                    			 gdoc.lastUpdate = tempUpdate;
	                    			 if (!TextUtils.isEmpty(eTag)) {
	                    				 gdoc.eTag = eTag;
	                    			 }
	                    			 gdocList.add(gdoc);
	                    			 entryType = ENTRY_TYPE_DOCUMENT;
	                    		 }
	                    	 } else if ("http://schemas.google.com/g/2005/labels".equals(scheme_value)) {
	                    		 // label categories are ignored
	                    	 } else if (folderEmail.equals(scheme_value)){
	                    		 // gdoc is null in a folder entry, or when this category comes
	                    		 // before the kind category; the label is then dropped.
	                    		 if (gdoc != null) {
	                    			 gdoc.folder = label_value;
	                    		 }
	                    	 }
	                     }
	                } else if (eventType == XmlPullParser.TEXT) {
	                     if (isEntry) {
	                         if ("title".equals(thisTag)) {
	                        	 // Before the kind category is seen, entryType is
	                        	 // ENTRY_TYPE_UNSPECIFIED and the title text is ignored.
	                        	 if (entryType == ENTRY_TYPE_DOCUMENT) {
		                        	 gdoc.title = xpp.getText();
	                        	 } else if (entryType == ENTRY_TYPE_FOLDER) {
	                        		 folder.folderName = xpp.getText();
	                        	 }
	                         }
	                         else if ("gd:resourceId".equals(thisTag)) {
	                        	 String resourceId = xpp.getText();
	                        	 if (entryType == ENTRY_TYPE_DOCUMENT) {
	                        		 // Strips the type prefix, e.g. "document:abc123" becomes
	                        		 // "abc123"; folders lose "folder:" the same way.
	                        		 resourceId = resourceId.replace("document:", "");
		                        	 gdoc.resourceId = resourceId;
	                        	 } else if (entryType == ENTRY_TYPE_FOLDER) {
	                        		 resourceId = resourceId.replace("folder:", "");
	                        		 folder.folderId = resourceId;
	                        	 }
	                         } else if ("updated".equals(thisTag)) {
	                        	 // A ParseException only prints the stack trace and leaves
	                        	 // tempUpdate at its previous value.
	                        	 try {
	                        		 String updateTime = xpp.getText().replaceFirst("T", " ");
	                        		 updateTime = updateTime.substring(0, updateTime.indexOf("."));
	                        		 Log.i(TAG,"*****updateTime="+updateTime+"******");
	                        		 tempUpdate = dateFormat.parse(updateTime);
	                        	 }catch (ParseException e) {
	 								e.printStackTrace();
	 							}
	                         }
	                     } else {
	                    	 if ("name".equals(thisTag)) {
	                    		 // Only the first name and email found outside any entry are kept,
	                    		 // so later author elements do not replace them.
	                    		 if (TextUtils.isEmpty(name)) {
	                    			 name = xpp.getText();
	                    		 }
	                    	 } else if ("email".equals(thisTag)) {
	                    		 if (TextUtils.isEmpty(email)) {
	                    			 email = xpp.getText();
	                    		 }
	                    	 }
	                     }
	                } else if (eventType == XmlPullParser.END_TAG) {
	                    // Reads the closing element's own name, because thisTag was already
	                    // cleared by the end tag of the entry's last child.
	                    if ("entry".equals(xpp.getName())) {
	                    	isEntry = false;
	                    	folder = null;
	                    	gdoc = null;
	                    	eTag = null;
	                    	entryType = ENTRY_TYPE_UNSPECIFIED;
	                    }
	                    // Whitespace between elements is not read as the previous tag's value.
	                    thisTag = null;
	                }
	                eventType = xpp.next();
	            }
	            // Second phase: the database is opened only after the whole feed is parsed, and it
	            // is closed once every document has been checked.
	            final NotePadDbAdapter dbHelper = new NotePadDbAdapter(context);
	            dbHelper.open();
	            int gdocSize = gdocList.size();
	            for (int i = 0; i < gdocSize; i++) {
	            	Gdoc doc = gdocList.get(i);
	            	// Flags each document that is already stored in the local notes table.
	            	doc.isSyncToLocal = dbHelper.isGdocExistAtNotesTable(doc);
	            	if (!TextUtils.isEmpty(doc.folder)) {
		            	// Matching is by folder name and not by id. A document is added to every
		            	// folder with that name, and doc.gdocFolder holds the last match; for
		            	// example, two folders both named Work each list the document.
		            	for (int j = 0; j < folders.size(); j++) {
			            	GdocFolder gdocFolder = folders.get(j);
			            	if (gdocFolder.folderName.equals(doc.folder)) {
		            			doc.gdocFolder = gdocFolder;
			            		gdocFolder.gdocList.add(doc);
			            	}
		            	}
	            	}
	            }
	            dbHelper.closeDatabase();
	        } catch (XmlPullParserException e) {
	        	Log.e(TAG, e.toString());
	        	return null;
	    	} catch (IOException e) {
	    		Log.e(TAG, e.toString());
	            return null;
			}
        }
    	return folders;
    }
	
	/**
	 * Turns each entry of a backup listing into a BackupItem with title, resourceId and
	 * lastUpdate. Text outside an entry is ignored because backupItem is still null there. Returns
	 * null on XML or I/O errors.
	 */
	public static List<BackupItem> parseBackupItem(String xml) {
		List<BackupItem> backupItems = new ArrayList<BackupItem>();
		try {
        	String thisTag = null;
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(new StringReader(xml));
            int eventType = xpp.getEventType();
            BackupItem backupItem = null;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
	                 thisTag = xpp.getName();
	                 if ("entry".equals(thisTag)) {
	                	 backupItem = new BackupItem();
	                	 backupItems.add(backupItem);
	                 }
                } else if (eventType == XmlPullParser.TEXT) {
                   if (backupItem != null) {
	                     if ("title".equals(thisTag)) {
	                    	 // Removes the header wherever it occurs, e.g. "EasyNote_Backup_work"
	                    	 // becomes "work".
	                    	 backupItem.title = xpp.getText().replace(BACKUP_ITEM_HEADER, "");
	                     }
	                     else if ("gd:resourceId".equals(thisTag)) {
	                    	 String resourceId = xpp.getText();
	                    	 resourceId = resourceId.replace("document:", "");
	                    	 backupItem.resourceId = resourceId;
	                     } else if ("updated".equals(thisTag)) {
	                    	 // Trimmed the same way as in the feed parser; a ParseException leaves
	                    	 // lastUpdate unchanged.
	                    	 String updateTime = xpp.getText().replaceFirst("T", " ");
                    		 updateTime = updateTime.substring(0, updateTime.indexOf("."));
                    		 try {
	                    		 backupItem.lastUpdate = dateFormat.parse(updateTime);
	                    	 }catch (ParseException e) {
								e.printStackTrace();
							}
	                     }
                   }
                } else if (eventType == XmlPullParser.END_TAG) {
                   if ("entry".equals(thisTag)) {
                	   backupItem = null;
                   }
                   thisTag = null;
                }
                eventType = xpp.next();
            }
            return backupItems;
        } catch (XmlPullParserException e) {
        	Log.e(TAG, e.toString());
        	return null;
    	} catch (IOException e) {
    		Log.e(TAG, e.toString());
            return null;
		}
    }

	/**
	 * Reads the entry returned after an upload into a Gdoc carrying its etag, title, bare
	 * resourceId and updated time. gdoc stays null when no entry start tag appears, and null is
	 * also returned when the XML cannot be read.
	 */
	public static Gdoc parseUploadResult(String xml) {
		try {
			Gdoc gdoc = null;
        	String thisTag = null;
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(new StringReader(xml));
            int eventType = xpp.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                     thisTag = xpp.getName();
                     if ("entry".equals(thisTag)) {
                    	 gdoc = new Gdoc();
                    	 // With the parser not namespace aware, the attribute is looked up by its
                    	 // prefixed name. A missing attribute makes the value null.
                    	 gdoc.eTag = xpp.getAttributeValue("", "gd:etag").replace("p7ImBr", "t7ImBr");

                     }
                } else if (eventType == XmlPullParser.TEXT) {
                   if (gdoc != null) {
	                     if ("title".equals(thisTag)) {
	                    	 gdoc.title = xpp.getText();
	                     }
	                     else if ("gd:resourceId".equals(thisTag)) {
	                    	 String resourceId = xpp.getText();
	                    	 // Keeps only the bare id, dropping the "document:" prefix as the feed
	                    	 // parser does.
	                    	 resourceId = resourceId.replace("document:", "");
	                    	 gdoc.resourceId = resourceId;
	                     } else if ("updated".equals(thisTag)) {
	                    	 String updateTime = xpp.getText().replaceFirst("T", " ");
                    		 updateTime = updateTime.substring(0, updateTime.indexOf("."));
                    		 try {
	                    		 gdoc.lastUpdate = dateFormat.parse(updateTime);
	                    	 }catch (ParseException e) {
								e.printStackTrace();
							}
	                     }
                   }
                } else if (eventType == XmlPullParser.END_TAG) {
                   if ("entry".equals(thisTag)) {
                	   gdoc = null;
                   }
                   thisTag = null;
                }
                eventType = xpp.next();
            }
            return gdoc;
        } catch (XmlPullParserException e) {
        	Log.e(TAG, e.toString());
        	return null;
    	} catch (IOException e) {
    		Log.e(TAG, e.toString());
            return null;
		}
	}
}
