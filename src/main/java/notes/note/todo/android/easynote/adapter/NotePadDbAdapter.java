package notes.note.todo.android.easynote.adapter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import notes.note.todo.android.easynote.CreateNoteActivity;
import notes.note.todo.android.easynote.R;
import notes.note.todo.android.easynote.bean.Alarm;
import notes.note.todo.android.easynote.bean.Folder;
import notes.note.todo.android.easynote.bean.Gdoc;
import notes.note.todo.android.easynote.bean.GdocFolder;
import notes.note.todo.android.easynote.bean.HandPaint;
import notes.note.todo.android.easynote.bean.Note;
import notes.note.todo.android.easynote.util.AlarmUitl;

/**
 * Holds one SQLiteDatabase handle per adapter instance, but all instances get it from the same
 * shared helper, so they work on the same open database.
 */
public class NotePadDbAdapter {
	/**
	 * Column names of the note table; they must match DATABASE_CREATE_NOTE and the ALTER
	 * statements in onUpgrade.
	 */
	public static final String NOTE_ID = "id";
    public static final String NOTE_TITLE = "title";
    public static final String NOTE_BODY = "body";
    public static final String NOTE_TEXTCOLOR = "textColor";
    public static final String NOTE_TEXTBACKGROUND = "textBackground";
    public static final String NOTE_FOLDER_ID = "folderId";
    public static final String NOTE_TEXT_SIZE = "textSize";
    public static final String NOTE_TEXT_STYLE = "textStyle";
    public static final String NOTE_CREATE_TIME = "createTime";
    public static final String NOTE_ATTACH = "attach";
    public static final String NOTE_PASSWORD = "password";
    public static final String NOTE_LAST_UPDATE = "lastUpdate";
    public static final String NOTE_RESOURCE_ID = "resourceId";
    public static final String NOTE_LAST_SYNC_TIME = "lastSyncTime";
    
    /**
     * Positions within PROJECTION_NOTE, not within the table. Each index is the previous one plus
     * one, so a column inserted here must be inserted at the same place in PROJECTION_NOTE or
     * every later getter reads the wrong column.
     */
    public static final int NOTE_INDEX_ID = 0;
    public static final int NOTE_INDEX_TITLE = NOTE_INDEX_ID+1;
    public static final int NOTE_INDEX_BODY = NOTE_INDEX_TITLE+1;
    public static final int NOTE_INDEX_TEXTCOLOR = NOTE_INDEX_BODY+1;
    public static final int NOTE_INDEX_TEXTBACKGROUND = NOTE_INDEX_TEXTCOLOR+1;
    public static final int NOTE_INDEX_FOLDER_ID = NOTE_INDEX_TEXTBACKGROUND+1;
    public static final int NOTE_INDEX_TEXT_SIZE = NOTE_INDEX_FOLDER_ID+1;
    public static final int NOTE_INDEX_TEXT_STYLE = NOTE_INDEX_TEXT_SIZE+1;
    public static final int NOTE_INDEX_CREATE_TIME = NOTE_INDEX_TEXT_STYLE+1;
    public static final int NOTE_INDEX_TODO = NOTE_INDEX_CREATE_TIME+1;
    public static final int NOTE_INDEX_PRIORITY = NOTE_INDEX_TODO+1;
    public static final int NOTE_INDEX_ATTACH = NOTE_INDEX_PRIORITY+1;
    public static final int NOTE_INDEX_PASSWORD = NOTE_INDEX_ATTACH+1;
    public static final int NOTE_INDEX_LAST_UPDATE = NOTE_INDEX_PASSWORD+1;
    public static final int NOTE_INDEX_RESOURCE_ID = NOTE_INDEX_LAST_UPDATE+1;
    public static final int NOTE_INDEX_LAST_SYNC_TIME = NOTE_INDEX_RESOURCE_ID+1;
    
    /**
     * Declared apart from the other note column names but used at positions 9 and 10 of
     * PROJECTION_NOTE, which NOTE_INDEX_TODO and NOTE_INDEX_PRIORITY point to.
     */
    public static final String NOTE_TODO = "todo";
    public static final String NOTE_PRIORITY = "priority";
    
    
    /**
     * Column names of the folder table, matching DATABASE_CREATE_FOLDER and the folder ALTER
     * statements in onUpgrade.
     */
    public static final String FOLDER_ID = "id";
    public static final String FOLDER_TITLE="title";
    public static final String FOLDER_ICONNAME = "iconName";
    public static final String FOLDER_BACKGROUND = "background";
    public static final String FOLDER_PASSWORD = "password";
    public static final String FOLDER_TOTAL = "totalNotes";
    public static final String FOLDER_TODO = "todos";
    public static final String FOLDER_SORTORDER = "sortOrder";
    public static final String FOLDER_RESOURCE_ID = "resourceId";
    public static final String FOLDER_SYNC_ENABLE = "syncEnable";
    
    /**
     * Positions within PROJECTION_FOLDER; they happen to equal the table's own column order.
     */
    public static final int FOLDER_INDEX_ID = 0;
    public static final int FOLDER_INDEX_TITLE= FOLDER_INDEX_ID+1;
    public static final int FOLDER_INDEX_ICON_NAME = FOLDER_INDEX_TITLE+1;
    public static final int FOLDER_INDEX_BACKGROUND = FOLDER_INDEX_ICON_NAME+1;
    public static final int FOLDER_INDEX_PASSWORD = FOLDER_INDEX_BACKGROUND+1;
    public static final int FOLDER_INDEX_TOTAL = FOLDER_INDEX_PASSWORD+1;
    public static final int FOLDER_INDEX_TODO = FOLDER_INDEX_TOTAL+1;
    public static final int FOLDER_INDEX_SORT_ORDER = FOLDER_INDEX_TODO+1;
    public static final int FOLDER_INDEX_RESOURCE_ID = FOLDER_INDEX_SORT_ORDER+1;
    public static final int FOLDER_INDEX_SYNC_ENABLE = FOLDER_INDEX_RESOURCE_ID+1;
    
    /**
     * Columns of the handPaint table; rootId ties the later images of a batch to the first one.
     */
    public static final String HANDPAINT_ID = "id";
	public static final String HANDPAINT_BITMAP_BYTE = "bitmapByte";
	public static final String HANDPAINT_ROOTID = "rootId";
	/**
	 * Column order for every note query that reads through NOTE_INDEX_*. It differs from the
	 * table's own order, where textSize and textStyle come before textBackground.
	 */
	public static final String[] PROJECTION_NOTE=new String[]{NOTE_ID,NOTE_TITLE,NOTE_BODY,
		   	  NOTE_TEXTCOLOR,NOTE_TEXTBACKGROUND,NOTE_FOLDER_ID,NOTE_TEXT_SIZE,NOTE_TEXT_STYLE,NOTE_CREATE_TIME,
		   	  NOTE_TODO,NOTE_PRIORITY,NOTE_ATTACH,NOTE_PASSWORD,NOTE_LAST_UPDATE,NOTE_RESOURCE_ID,
		   	  NOTE_LAST_SYNC_TIME};
	public static final String[] PROJECTION_FOLDER = new String[]{FOLDER_ID,FOLDER_TITLE,FOLDER_ICONNAME,FOLDER_BACKGROUND,
		   	  FOLDER_PASSWORD,FOLDER_TOTAL,FOLDER_TODO,FOLDER_SORTORDER,FOLDER_RESOURCE_ID,
		   	  FOLDER_SYNC_ENABLE};
    private static final String DATABASE_NAME = "NotePadDB.db";
    private static final String DATABASE_TABLE_NOTE = "note";
    private static final String DATABASE_TABLE_FOLDER = "folder";
    /**
     * Both constants name the same table; the create statement uses DATABASE_TABLE_HANDPAINT and
     * the drop in onUpgrade uses DATABASE_TABLE_PAINT.
     */
    private static final String DATABASE_TABLE_PAINT = "handPaint";
	private static final String DATABASE_TABLE_HANDPAINT = "handPaint";
    
    /**
     * SQLiteOpenHelper compares DATABASE_VERSION with the version stored in the file to choose
     * between onCreate and onUpgrade; onUpgrade migrates in place only when the target is this
     * value.
     */
    private static final int VERSION_ADD_SORT_ORDER = 4;
    private static final int DATABASE_VERSION = VERSION_ADD_SORT_ORDER;

    /**
     * This column order fixes what select * returns, which fetchAllPublicNote reads by literal
     * position. lastUpdate is filled with Date.getTime() milliseconds by initDatabase and
     * onUpgrade.
     */
    private static final String DATABASE_CREATE_NOTE =
        "create table note (id integer primary key autoincrement, "
        		+ "title text not null, body text not null, textColor integer,textSize integer, "
        		+ "textStyle text,textBackground integer,folderId integer default 0,createTime text,"
                +"todo integer default 0,priority integer default 0,attach text,password text,"
        		+ "lastUpdate long,resourceId text,lastSyncTime long);";
    
    /**
     * syncEnable defaults to 1, so rows inserted without it count as sync-enabled; sortOrder has
     * no default and stays NULL unless written.
     */
    private static final String DATABASE_CREATE_FOLDER=
    		"create table folder (id integer primary key autoincrement, "
    		+"title text not null, iconName integer not null, background integer not null,password text,"
    		+"totalNotes integer default 0,todos integer default 0,sortOrder integer,"
    		+ "resourceId text,syncEnable integer default 1)";
 
    /**
     * bitmapByte receives the raw byte array from createPaint and is read back with getBlob in
     * fetchPartHandPaint.
     */
    private static final String DATABASE_CREATE_PAINT = "create table " +
			DATABASE_TABLE_HANDPAINT+" (id integer primary key autoincrement,"+"rootId integer,"+"bitmapByte byte);";
			

    /**
     * Used both to build the shared helper and to construct AlarmUitl when notes are deleted.
     */
    private final Context mCtx;
    /**
     * Null until open() runs; methods that use mDb without calling open() throw
     * NullPointerException on an adapter that was never opened.
     */
    private DatabaseHelper mDbHelper;
    private SQLiteDatabase mDb;

    /**
     * Opens NotePadDB.db at DATABASE_VERSION; SQLiteOpenHelper calls onCreate for a new file and
     * onUpgrade when the stored version is lower.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
    	/**
    	 * Single helper for the whole process, so closing it through any adapter's closeDatabase
    	 * affects every adapter.
    	 */
    	private static DatabaseHelper databaseHelper = null;
    	/**
    	 * Kept so initDatabase can read the seed titles and bodies from string resources.
    	 */
    	private final Context context;
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            this.context=context;
        }
        /**
         * Builds the helper on first use with the caller's context; contexts passed on later calls
         * are ignored.
         */
        static final DatabaseHelper getInstance(Context context){
        	if(databaseHelper == null){
        		databaseHelper = new DatabaseHelper(context);
            }
        	return databaseHelper;
        }
        /**
         * Seeds six folders with fixed ids 1 to 6 and sortOrder equal to the id, then two sample
         * notes, in folders 1 and 5. totalNotes is preset to 1 for exactly those two folders, so
         * the counters already match without calling updateNoteNum.
         */
        private static void initDatabase(Context context,SQLiteDatabase db){
        	db.execSQL("insert into folder (id,title,iconName,background,totalNotes,sortOrder) " +
					"values(1,'Hello',1,1,1,1)");
			db.execSQL("insert into folder (id,title,iconName,background,sortOrder) " +
					"values(2,'My Idea',17,2,2)");
			db.execSQL("insert into folder (id,title,iconName,background,sortOrder) " +
					"values(3,'Study',11,3,3)");
			db.execSQL("insert into folder (id,title,iconName,background,sortOrder) " +
					"values(4,'Shopping',15,4,4)");
			db.execSQL("insert into folder (id,title,iconName,background,totalNotes,sortOrder) " +
					"values(5,'To-Do List',14,5,1,5)");
			db.execSQL("insert into folder (id,title,iconName,background,sortOrder) " +
					"values(6,'Business',12,6,6)");
			
			//insert 1st item on note ex..
			String title = context.getString(R.string.text_title);
			String body = context.getString(R.string.text_body);
			Date createDate=new Date();
			// Pattern gives the weekday abbreviation, day/month, and a 12-hour hour with minutes
			// in the default locale, with no AM/PM marker.
			String createTime = new SimpleDateFormat("E dd/MM hh:mm").format(createDate);
			// Sample note in folder 1 with priority 3, text size 30 and textBackground 1;
			// lastUpdate is the same instant as createTime, in milliseconds.
			db.execSQL("insert into note(" +
	        		"title,body,textColor,textSize,textStyle,textBackground,folderId,priority,createTime,"
	        		+ "lastUpdate) values('"+title+"','"+body+"',-16777216,"+30+",'Bold Italic',1,"+1+"," +
	        		3+",'"+createTime+"',"+createDate.getTime()+")");
			//insert 2nd item on note ex..
			String checkListTitle = context.getString(R.string.check_list_title);
			String checkListBody = context.getString(R.string.check_list_body);
			// Second sample note, placed in folder 5 with the same styling and timestamps as the
			// first.
			db.execSQL("insert into note(" +
	        		"title,body,textColor,textSize,textStyle,textBackground,folderId,priority,createTime," +
	        		"lastUpdate) values('"+checkListTitle+"','"
	        			+checkListBody+"',-16777216,"+30+",'Bold Italic',1,"+5+"," +
	        		3+",'"+createTime+"',"+createDate.getTime()+")");

        }
        /**
         * All three tables are created before seeding because initDatabase inserts into both
         * folder and note.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(DATABASE_CREATE_NOTE);
            db.execSQL(DATABASE_CREATE_FOLDER);
            db.execSQL(DATABASE_CREATE_PAINT);
            initDatabase(context,db);
        }
        
        /**
         * Migration decides by column counts rather than by oldVersion, so a table that already
         * has the new columns is left alone. Any target other than VERSION_ADD_SORT_ORDER drops
         * the tables and rebuilds them with seed data, discarding stored notes and folders.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            if(newVersion == VERSION_ADD_SORT_ORDER){
            	Cursor folderValidateCursor = db.query(DATABASE_TABLE_FOLDER, null, null, null, null, null, null);
            	
            	if(folderValidateCursor.getColumnCount() < 8){
            		 db.execSQL("ALTER TABLE folder ADD sortOrder INTEGER");
                     db.execSQL("ALTER TABLE folder ADD resourceId TEXT");
                     // Added without a default, so folders that existed before the migration hold
                     // NULL in syncEnable, unlike new rows, which get 1.
                     db.execSQL("ALTER TABLE folder ADD syncEnable INTEGER");
                     // Seeds sortOrder with each folder's own id, e.g. folder 5 gets sortOrder 5,
                     // keeping the id order the folders had before.
                     Cursor folderCursor = db.query(DATABASE_TABLE_FOLDER, new String[]{FOLDER_ID}, null, null, null, null, null);
                     while(folderCursor.moveToNext()){
                    	 int folderId = folderCursor.getInt(0);
                    	 db.execSQL("UPDATE "+DATABASE_TABLE_FOLDER+" SET sortOrder="+folderId + " where id="+folderId);
                     }
                     folderCursor.close();
            	}
            	folderValidateCursor.close();
            	Cursor noteValidateCursor = db.query(DATABASE_TABLE_NOTE, null, null, null, null, null, null);
            	// Without the three new columns the note table has 13 columns (id through
            	// password), so a count below 14 means lastUpdate, resourceId and lastSyncTime are
            	// absent.
            	if(noteValidateCursor.getColumnCount() < 14){
            		 db.execSQL("ALTER TABLE note ADD lastUpdate LONG");
                     db.execSQL("ALTER TABLE note ADD resourceId TEXT");
                     db.execSQL("ALTER TABLE note ADD lastSyncTime LONG");
                     // Backfills lastUpdate from the stored createTime text; a row whose text does
                     // not parse keeps NULL, because the ParseException is only printed and the
                     // loop moves on.
                     Cursor noteCursor = db.query(DATABASE_TABLE_NOTE, new String[]{NOTE_ID,NOTE_CREATE_TIME},null, null, null, null, null);
                     while(noteCursor.moveToNext()){
                    	 int noteId = noteCursor.getInt(0);
                    	 String createTime = noteCursor.getString(1);
                    	 try {
							Date createDate =  CreateNoteActivity.NOTE_CREATE_DATE_FORMAT.parse(createTime);
							 db.execSQL("UPDATE "+DATABASE_TABLE_NOTE+" SET "+NOTE_LAST_UPDATE
									 +"="+createDate.getTime()+" where "+NOTE_ID+"="+noteId);
						} catch (ParseException e) {
							e.printStackTrace();
						} 
                     }
                     noteCursor.close();
            	}
            	noteValidateCursor.close();
            	
            }else {
            	// Any other target version: folder, note, handPaint and widget tables are dropped,
            	// then onCreate recreates the first three and reseeds them.
            	Log.e("drop", "drop table");
            	db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_FOLDER);
                db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_NOTE);
                db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_PAINT);
                db.execSQL("DROP TABLE IF EXISTS widget");
                onCreate(db);
			}
            
        }
    }

    /**
     * Only stores the context; nothing is opened until open().
     */
    public NotePadDbAdapter(Context ctx) {
        this.mCtx = ctx;
    }

    /**
     * Repeated calls are cheap: the helper is shared, and getWritableDatabase returns the already
     * open database when there is one. Returning this allows new NotePadDbAdapter(ctx).open() in
     * one expression.
     */
    public NotePadDbAdapter open() throws SQLException {
        mDbHelper = DatabaseHelper.getInstance(mCtx);
        mDb = mDbHelper.getWritableDatabase();
        return this;
    }

    /**
     * Does nothing; the shared database is closed only through closeDatabase.
     */
    @Deprecated
    public void close() {
        
    }
    
    /**
     * Closes the shared database for every adapter in the process; a later open() reopens it. Does
     * nothing before the first open(), when mDbHelper is still null.
     */
    public void closeDatabase(){
    	if(mDbHelper!=null)
    	mDbHelper.close();
    }
    
    /**
     * Opens the database itself and inserts every field except id, which SQLite assigns. Returns
     * the new row id, or -1 if the insert failed, as SQLiteDatabase.insert reports.
     */
    public synchronized long createNote(Note note) {
    	open();
    	ContentValues initialValues = new ContentValues();
        initialValues.put(NOTE_TITLE, note.title);
        initialValues.put(NOTE_BODY, note.body);
        initialValues.put(NOTE_FOLDER_ID, note.folderId);
        initialValues.put(NOTE_TEXTBACKGROUND,note.textBackground);
        initialValues.put(NOTE_TEXTCOLOR,note.textColor);
        initialValues.put(NOTE_TEXT_SIZE, note.textSize);
        initialValues.put(NOTE_TEXT_STYLE, note.textStyle);
        initialValues.put(NOTE_CREATE_TIME, note.createTime);
        initialValues.put(NOTE_TODO,note.todo);
        initialValues.put(NOTE_PRIORITY, note.priority);
        initialValues.put(NOTE_ATTACH, note.attach);
        initialValues.put(NOTE_PASSWORD, note.password);
        initialValues.put(NOTE_LAST_UPDATE, note.lastUpdate);
        initialValues.put(NOTE_RESOURCE_ID, note.resourceId);
        initialValues.put(NOTE_LAST_SYNC_TIME, note.lastSyncTime);
        long result = mDb.insert(DATABASE_TABLE_NOTE, null,initialValues);
        if(note.folderId!=0&&result!=-1)
        	updateNoteNum(note.folderId);
        if(note.folderId!=0&&note.todo!=0&&result!=-1)
        	updateTodoNum(note.folderId);
        return result;
    }
    
    
    /**
     * Uses mDb directly, so open() must have run. The query uses no projection, so the folder is
     * found by column name; if no note has this id the update matches nothing and false is
     * returned.
     */
    public boolean cancelTodo(int noteId){
    	int folderId = -1;
    	Cursor cursor = mDb.query(DATABASE_TABLE_NOTE, null, NOTE_ID+"="+noteId,
                null, null, null, null);
    	if (cursor.moveToFirst()) 
    		folderId = cursor.getInt(cursor.getColumnIndex(NOTE_FOLDER_ID));
    	ContentValues cv = new ContentValues();
    	cv.put(NOTE_TODO, 0);
    	int row = mDb.update(DATABASE_TABLE_NOTE, cv, NOTE_ID+"="+noteId, null);
    	boolean result = row>0;
    	if((folderId!=-1)&&result)
    		updateTodoNum(folderId);
    	return result;
    }

    /**
     * Overwrites every column of the row whose id is note.id. oldId is the folder the note was in
     * before, so moving a note from folder 2 to folder 4 refreshes totalNotes of 4 and then of 2.
     * Returns true only if a row was updated.
     */
    public boolean updateNote(Note note,int oldId) {
    	open();
    	ContentValues args = new ContentValues();
    	args.put(NOTE_TITLE, note.title);
    	args.put(NOTE_BODY, note.body);
        args.put(NOTE_FOLDER_ID, note.folderId);
        args.put(NOTE_TEXTBACKGROUND, note.textBackground);
        args.put(NOTE_TEXTCOLOR, note.textColor);
        args.put(NOTE_TEXT_SIZE, note.textSize);
        args.put(NOTE_TEXT_STYLE, note.textStyle);
        args.put(NOTE_CREATE_TIME, note.createTime);
        args.put(NOTE_TODO, note.todo);
        args.put(NOTE_PRIORITY, note.priority);
        args.put(NOTE_ATTACH, note.attach);
        args.put(NOTE_PASSWORD, note.password);
        args.put(NOTE_LAST_UPDATE, note.lastUpdate);
        args.put(NOTE_RESOURCE_ID, note.resourceId);
        args.put(NOTE_LAST_SYNC_TIME, note.lastSyncTime);
        boolean result = mDb.update(DATABASE_TABLE_NOTE, args,NOTE_ID+ "=" + note.id, null)>0;
        if(note.folderId!=0&&result)
        	updateNoteNum(note.folderId);
        // When oldId equals note.folderId the same folder is simply recounted twice, with the same
        // result.
        if((oldId!=0)&&result)
        	updateNoteNum(oldId);
        if(note.folderId!=0&&note.todo!=0&&result)
        	updateTodoNum(note.folderId);
        return result;
    }
    /**
     * Writes the same columns as the other overload but takes the body from content and leaves
     * folder counters untouched. Uses mDb without open(), and any exception from the update is
     * swallowed and reported as false.
     */
    public boolean updateNote(Note note, String content) {
    	ContentValues args = new ContentValues();
    	args.put(NOTE_TITLE, note.title);
    	args.put(NOTE_BODY, content);
        args.put(NOTE_FOLDER_ID, note.folderId);
        args.put(NOTE_TEXTBACKGROUND, note.textBackground);
        args.put(NOTE_TEXTCOLOR, note.textColor);
        args.put(NOTE_TEXT_SIZE, note.textSize);
        args.put(NOTE_TEXT_STYLE, note.textStyle);
        args.put(NOTE_CREATE_TIME, note.createTime);
        args.put(NOTE_TODO, note.todo);
        args.put(NOTE_PRIORITY, note.priority);
        args.put(NOTE_ATTACH, note.attach);
        args.put(NOTE_PASSWORD, note.password);
        args.put(NOTE_LAST_UPDATE, note.lastUpdate);
        args.put(NOTE_RESOURCE_ID, note.resourceId);
        args.put(NOTE_LAST_SYNC_TIME, note.lastSyncTime);
        boolean result = false;
        try{
        result = mDb.update(DATABASE_TABLE_NOTE, args,
        		NOTE_ID + "=" + note.id, null)>0;
        }catch(Exception e){
        	
        }
        return result;
    }
    /**
     * Recounts rather than increments, so the value is correct however many notes moved; e.g. if
     * folder 3 holds 4 notes after a delete, totalNotes becomes 4. An id with no folder row
     * updates nothing.
     */
    private void updateNoteNum(int id){
		String sql = "update folder set totalNotes=(select count(id) from " +
				"note where note.folderId="+id+") where id ="+id;
		mDb.execSQL(sql);
    }
    
    private void updateTodoNum(int folderId){
		String sql = "update folder set todos=(select count(id) from " +
				"note where note.folderId="+folderId+" and note.todo != 0) where id ="+folderId;
		mDb.execSQL(sql);
    }

    /**
     * Returns false at once for null. The repeating alarm is cancelled before the row is deleted,
     * so it is gone even if the delete then fails. mDb must already exist; if the shared database
     * was closed, for example by closeDatabase, open() reopens it first.
     */
    public boolean deleteNote(Note note) {
    	if(note==null)
    		return false;
    	AlarmUitl alarmUitl = new AlarmUitl(mCtx);
    	alarmUitl.removeRepeatMode(note.id);
    	boolean result;
    	if(!mDb.isOpen()){
    		open();
    		result = mDb.delete(DATABASE_TABLE_NOTE, NOTE_ID
		        + "=" + note.id, null)>0;
    	}else
    		result = mDb.delete(DATABASE_TABLE_NOTE, NOTE_ID
		        + "=" + note.id, null)>0;
    	if(note.folderId!=0&&result)
    		updateNoteNum(note.folderId);
    	if(note.folderId!=0&&note.todo!=0&&result)
    		updateTodoNum(note.folderId);
        return result;
    }
    
    /**
     * Cancels the repeating alarm of every note in the folder, then deletes all of them in one
     * statement. Returns false when the folder held no notes. Folder counters are not touched;
     * deleteFolder removes the folder row first. Uses mDb directly.
     */
    public boolean deleteNoteByFolderId(int folderId) {
    	AlarmUitl alarmUitl = new AlarmUitl(mCtx);
    	Cursor cursor = mDb.query(DATABASE_TABLE_NOTE, new String[] { NOTE_ID }, NOTE_FOLDER_ID+"="+folderId, null, 
    			null, null, null);
    	while (cursor.moveToNext()) {
			int noteId = cursor.getInt(0);
			alarmUitl.removeRepeatMode(noteId);
		}
		cursor.close();
		return mDb.delete(DATABASE_TABLE_NOTE, NOTE_FOLDER_ID
				+"="+folderId, null)>0;
    }

    /**
     * Newest first by id. Uses mDb directly, so open() must have run.
     */
    public List<Note> fetchAllNotes() {
    	Cursor cursor = mDb.query(DATABASE_TABLE_NOTE, 
        		PROJECTION_NOTE, null, null, null, null,NOTE_ID+" desc");
    	ArrayList<Note> list = new ArrayList<Note>();
		if (null != cursor) {
			// moveToFirst on an empty cursor leaves it after the last row, so the loop body never
			// runs and an empty list is returned.
			for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
				Note note = new Note();
				note.id = cursor.getInt(NOTE_INDEX_ID);
				note.title = cursor.getString(NOTE_INDEX_TITLE);
				note.body = cursor.getString(NOTE_INDEX_BODY);
				note.textColor = cursor.getInt(NOTE_INDEX_TEXTCOLOR);
				int background = cursor.getInt(NOTE_INDEX_TEXTBACKGROUND);
				// textBackground outside 0 to 7 is replaced with 1, e.g. a stored 9 or -1 reads as
				// 1; the same clamp appears in each note loader that uses PROJECTION_NOTE.
				if(background>=8||background<0)
				background=1;
				note.textBackground=background;
				note.folderId = cursor.getInt(NOTE_INDEX_FOLDER_ID);
				note.textSize = cursor.getInt(NOTE_INDEX_TEXT_SIZE);
				note.textStyle = cursor.getString(NOTE_INDEX_TEXT_STYLE);
				note.createTime = cursor.getString(NOTE_INDEX_CREATE_TIME);
				note.todo = cursor.getLong(NOTE_INDEX_TODO);
				note.priority = cursor.getInt(NOTE_INDEX_PRIORITY);
				note.attach = cursor.getString(NOTE_INDEX_ATTACH);
				note.password = cursor.getString(NOTE_INDEX_PASSWORD);
				note.lastUpdate = cursor.getLong(NOTE_INDEX_LAST_UPDATE);
				note.resourceId = cursor.getString(NOTE_INDEX_RESOURCE_ID);
				note.lastSyncTime = cursor.getLong(NOTE_INDEX_LAST_SYNC_TIME);
				list.add(note);
			}
			cursor.close();
		}
		return list;
    }
 
    /**
     * folderId 0 does not select notes whose folderId is 0; it returns every note without a
     * password from any folder through fetchAllPublicNote, which does not fill lastUpdate,
     * resourceId or lastSyncTime and does not clamp textBackground.
     */
    public List<Note> fetchNotesByFolderId(int folderId) {
    	if(folderId==0)
    	return fetchAllPublicNote();
    	open();
    	Cursor cursor = mDb.query(DATABASE_TABLE_NOTE, 
    			PROJECTION_NOTE, NOTE_FOLDER_ID + "=" + folderId,
                null, null, null, NOTE_ID+" desc");
    	ArrayList<Note> list = new ArrayList<Note>();
		if (null != cursor) {
			for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
				Note note = new Note();
				note.id = cursor.getInt(NOTE_INDEX_ID);
				note.title = cursor.getString(NOTE_INDEX_TITLE);
				note.body = cursor.getString(NOTE_INDEX_BODY);
				note.textColor = cursor.getInt(NOTE_INDEX_TEXTCOLOR);
				int background = cursor.getInt(NOTE_INDEX_TEXTBACKGROUND);
				if(background>=8||background<0)
					background=1;
				note.textBackground=background;
				note.folderId = cursor.getInt(NOTE_INDEX_FOLDER_ID);
				note.textSize = cursor.getInt(NOTE_INDEX_TEXT_SIZE);
				note.textStyle = cursor.getString(NOTE_INDEX_TEXT_STYLE);
				note.createTime = cursor.getString(NOTE_INDEX_CREATE_TIME);
				note.todo = cursor.getLong(NOTE_INDEX_TODO);
				note.priority = cursor.getInt(NOTE_INDEX_PRIORITY);
				note.attach = cursor.getString(NOTE_INDEX_ATTACH);
				note.password = cursor.getString(NOTE_INDEX_PASSWORD);
				
				note.lastUpdate = cursor.getLong(NOTE_INDEX_LAST_UPDATE);
				note.resourceId = cursor.getString(NOTE_INDEX_RESOURCE_ID);
				note.lastSyncTime = cursor.getLong(NOTE_INDEX_LAST_SYNC_TIME);
				list.add(note);
			}
			cursor.close();
		}
		return list;
    }

    /**
     * Returns null when no row has this id. The loop would keep the last row, but id is the
     * primary key, so at most one row matches. Uses mDb directly.
     */
    public Note fetchNoteById(int id) throws SQLException {
    	Cursor cursor =mDb.query(DATABASE_TABLE_NOTE, 
    			PROJECTION_NOTE, NOTE_ID + "="
                + id, null, null, null, null);
    	Note note = null;
    	if (null != cursor) {
    		for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
    			note = new Note();
				note.id = cursor.getInt(NOTE_INDEX_ID);
				note.title = cursor.getString(NOTE_INDEX_TITLE);
				note.body = cursor.getString(NOTE_INDEX_BODY);
				note.textColor = cursor.getInt(NOTE_INDEX_TEXTCOLOR);
				int background = cursor.getInt(NOTE_INDEX_TEXTBACKGROUND);
				if(background>=8||background<0)
				background=1;
				note.textBackground=background;
				note.folderId = cursor.getInt(NOTE_INDEX_FOLDER_ID);
				note.textSize = cursor.getInt(NOTE_INDEX_TEXT_SIZE);
				note.textStyle = cursor.getString(NOTE_INDEX_TEXT_STYLE);
				note.createTime = cursor.getString(NOTE_INDEX_CREATE_TIME);
				note.todo = cursor.getLong(NOTE_INDEX_TODO);
				note.priority = cursor.getInt(NOTE_INDEX_PRIORITY);
				note.attach = cursor.getString(NOTE_INDEX_ATTACH);
				note.password = cursor.getString(NOTE_INDEX_PASSWORD);
				note.lastUpdate = cursor.getLong(NOTE_INDEX_LAST_UPDATE);
				note.resourceId = cursor.getString(NOTE_INDEX_RESOURCE_ID);
				note.lastSyncTime = cursor.getLong(NOTE_INDEX_LAST_SYNC_TIME);
			}
			cursor.close();
    	}
		return note;
    }
    
    
    /************************************folder************************/
  
    
    public long createFolder(Folder folder) {
    	ContentValues initialValues = new ContentValues();
        initialValues.put(FOLDER_TITLE, folder.title);
        initialValues.put(FOLDER_ICONNAME, folder.iconName);
        initialValues.put(FOLDER_BACKGROUND, folder.background);
        initialValues.put(FOLDER_PASSWORD, folder.password);
        // New folders go last. With a largest sortOrder of 6 the new one gets 7; with no folders
        // it gets 0 + 1 = 1. folder.sortOrder is ignored.
        initialValues.put(FOLDER_SORTORDER, getTheLargestSortOrder() + 1);
        initialValues.put(FOLDER_RESOURCE_ID, folder.resourceId);
        initialValues.put(FOLDER_SYNC_ENABLE, folder.syncEnable);
        return mDb.insert(DATABASE_TABLE_FOLDER, null,initialValues);
    }
    
    /**
     * Selects the rows whose sortOrder equals the table maximum and takes the first. With an empty
     * table, or only NULL sortOrder values, the max is NULL, no row matches and 0 is returned.
     */
    private int getTheLargestSortOrder(){
    	int result = 0;
    	open();
    	Cursor allCursor = mDb.query(DATABASE_TABLE_FOLDER, new String[]{FOLDER_SORTORDER}, 
    			FOLDER_SORTORDER + "=" + "(select max(sortOrder) from " + DATABASE_TABLE_FOLDER +")", 
    			null, null, null, FOLDER_SORTORDER + " ASC");
    	if (allCursor.moveToFirst()) {
			result = allCursor.getInt(0);
    	}
    	allCursor.close();
		return result;
    }
    
    /**
     * Also copies the folder password onto every note in the folder, so setting one locks those
     * notes and setting null clears theirs. That note update runs first and its result is ignored;
     * only the folder update decides the return value.
     */
    public boolean updateFolder(Folder folder) {
    	open();
        ContentValues initialValues = new ContentValues();
        initialValues.put(FOLDER_TITLE, folder.title);
        initialValues.put(FOLDER_ICONNAME, folder.iconName);
        initialValues.put(FOLDER_BACKGROUND, folder.background);
        initialValues.put(FOLDER_PASSWORD, folder.password);
        initialValues.put(FOLDER_SORTORDER, folder.sortOrder);
        initialValues.put(FOLDER_RESOURCE_ID, folder.resourceId);
        initialValues.put(FOLDER_SYNC_ENABLE, folder.syncEnable);
        ContentValues args = new ContentValues();
        args.put(NOTE_PASSWORD, folder.password);
        mDb.update(DATABASE_TABLE_NOTE, args, NOTE_FOLDER_ID + "=" + folder.id, null);
        return mDb.update(DATABASE_TABLE_FOLDER, initialValues, FOLDER_ID + "=" + folder.id, null)>0;
    }

    
    /**
     * Groups folders in sortOrder into pages of five; e.g. 12 folders give three arrays, the last
     * holding 2 folders followed by 3 null slots. An empty table gives an empty list. Uses mDb
     * directly.
     */
    public ArrayList<Folder[]> fetchAllFolders() {
    	Cursor cursor = mDb.query(DATABASE_TABLE_FOLDER, PROJECTION_FOLDER, 
    			null,null,null, null, FOLDER_SORTORDER + " ASC");
    	cursor.moveToFirst();
    	int i = 0;
		ArrayList<Folder[]> list = new ArrayList<Folder[]>();
		Folder[] allFolders = null;
		while (!cursor.isAfterLast()) {
			// i is reset to 0 at each new page, so it doubles as the slot index inside allFolders.
			if(i%5==0)
				{
				allFolders = new Folder[5];
				list.add(allFolders);
				i=0;
				}
			Folder folder=new Folder();
			folder.id = cursor.getInt(FOLDER_INDEX_ID);
			folder.title = cursor.getString(FOLDER_INDEX_TITLE);
			folder.iconName = cursor.getInt(FOLDER_INDEX_ICON_NAME);
			folder.background = cursor.getInt(FOLDER_INDEX_BACKGROUND);
			folder.password = cursor.getString(FOLDER_INDEX_PASSWORD);
			folder.total = cursor.getInt(FOLDER_INDEX_TOTAL); 
			folder.todo = cursor.getInt(FOLDER_INDEX_TODO); 
			folder.sortOrder = cursor.getInt(FOLDER_INDEX_SORT_ORDER);
			folder.resourceId = cursor.getString(FOLDER_INDEX_RESOURCE_ID);
			// Stored as an integer and exposed as a boolean: any nonzero value is true.
			folder.syncEnable = cursor.getInt(FOLDER_INDEX_SYNC_ENABLE)!=0;
			allFolders[i]=folder;	
			cursor.moveToNext();
			i++;
		}
		cursor.close();
		return list;
    }
    
    /**
     * Same rows and order as fetchAllFolders, but as one flat list, and it opens the database
     * itself.
     */
    public ArrayList<Folder> fetchAllListFolders() {
    	open();
    	Cursor cursor = mDb.query(DATABASE_TABLE_FOLDER, PROJECTION_FOLDER, 
    			null, null, null, null, FOLDER_SORTORDER + " ASC");
    	cursor.moveToFirst();
    	ArrayList<Folder> list = new ArrayList<Folder>();
		while (!cursor.isAfterLast()) {
			Folder folder=new Folder();
			folder.id = cursor.getInt(FOLDER_INDEX_ID);
			folder.title = cursor.getString(FOLDER_INDEX_TITLE);
			folder.iconName = cursor.getInt(FOLDER_INDEX_ICON_NAME);
			folder.background = cursor.getInt(FOLDER_INDEX_BACKGROUND);
			folder.password = cursor.getString(FOLDER_INDEX_PASSWORD);
			folder.total = cursor.getInt(FOLDER_INDEX_TOTAL); 
			folder.todo = cursor.getInt(FOLDER_INDEX_TODO); 
			folder.sortOrder = cursor.getInt(FOLDER_INDEX_SORT_ORDER);
			folder.resourceId = cursor.getString(FOLDER_INDEX_RESOURCE_ID);
			folder.syncEnable = cursor.getInt(FOLDER_INDEX_SYNC_ENABLE)!=0;
			list.add(folder);
			cursor.moveToNext();
		}
		cursor.close();
		return list;
    }
    
    
    /**
     * Returns null when no folder has this id; id is the primary key, so at most one row is read.
     */
    public Folder fetchFolderById(int folderId) {
    	open();
    	Cursor cursor = mDb.query(DATABASE_TABLE_FOLDER, PROJECTION_FOLDER, 
    			FOLDER_ID + "=" + folderId,null,null,null,FOLDER_SORTORDER + " ASC");
		Folder folder = null;
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			folder = new Folder();
			folder.id = cursor.getInt(FOLDER_INDEX_ID);
			folder.title = cursor.getString(FOLDER_INDEX_TITLE);
			folder.iconName = cursor.getInt(FOLDER_INDEX_ICON_NAME);
			folder.background = cursor.getInt(FOLDER_INDEX_BACKGROUND);
			folder.password = cursor.getString(FOLDER_INDEX_PASSWORD);
			folder.total = cursor.getInt(FOLDER_INDEX_TOTAL);
			folder.todo = cursor.getInt(FOLDER_INDEX_TODO);
			folder.sortOrder = cursor.getInt(FOLDER_INDEX_SORT_ORDER);
			folder.resourceId = cursor.getString(FOLDER_INDEX_RESOURCE_ID);
			folder.syncEnable = cursor.getInt(FOLDER_INDEX_SYNC_ENABLE)!=0;
			cursor.moveToNext();
		}
		cursor.close();
		return folder;
    }
    
    /**
     * A row matches on resource id or on title; when different rows match each criterion, the one
     * with the lowest sortOrder is returned, which need not be the resource id match. Returns null
     * if none match.
     */
    public Folder fetchFolderByGdocFolder(GdocFolder gdocFolder){
    	open();
    	Cursor cursor = mDb.query(DATABASE_TABLE_FOLDER, PROJECTION_FOLDER, 
    			FOLDER_RESOURCE_ID + "=? or " + FOLDER_TITLE + "=?",
    			new String[] { String.valueOf(gdocFolder.folderId), String.valueOf(gdocFolder.folderName) },
    			null,null,FOLDER_SORTORDER + " ASC");
		Folder folder = null;
		if(cursor.moveToFirst()) {
			folder = new Folder();
			folder.id = cursor.getInt(FOLDER_INDEX_ID);
			folder.title = cursor.getString(FOLDER_INDEX_TITLE);
			folder.iconName = cursor.getInt(FOLDER_INDEX_ICON_NAME);
			folder.background = cursor.getInt(FOLDER_INDEX_BACKGROUND);
			folder.password = cursor.getString(FOLDER_INDEX_PASSWORD);
			folder.total = cursor.getInt(FOLDER_INDEX_TOTAL);
			folder.todo = cursor.getInt(FOLDER_INDEX_TODO);
			folder.sortOrder = cursor.getInt(FOLDER_INDEX_SORT_ORDER);
			folder.resourceId = cursor.getString(FOLDER_INDEX_RESOURCE_ID);
			folder.syncEnable = cursor.getInt(FOLDER_INDEX_SYNC_ENABLE)!=0;
		}
		cursor.close();
		return folder;
    }

    
    /**
     * Deletes the folder row, then its notes and their alarms. The return value reflects only the
     * note delete, so an empty folder yields false even though its row was removed.
     */
    public boolean deleteFolder(int id) {
    	open();
		mDb.delete(DATABASE_TABLE_FOLDER, FOLDER_ID + "=" + id, null);
		return deleteNoteByFolderId(id);
    }
    
    /*****************************todo***************************************/
    public synchronized Alarm fetchTodo(){
    	Cursor cursor = mDb.query(DATABASE_TABLE_NOTE, new String[]{NOTE_ID,NOTE_TODO,NOTE_BODY,NOTE_TITLE}, 
    			"todo=(select min(todo) from note where todo!= 0)", null, null, null,null);
    	Alarm alarm = new Alarm(); 
    	cursor.moveToFirst();
    	if(!cursor.isAfterLast()) {
    		 alarm.noteId = cursor.getInt(0);
    		 alarm.time = cursor.getLong(1);
    		 alarm.body = cursor.getString(2);
    		 alarm.title = cursor.getString(3);
    		 cursor.moveToNext();
    	}
    	cursor.close();
    	return alarm;
    }
    
    public synchronized void updateTodo(int noteId){
    	open();
    	mDb.execSQL("update "+DATABASE_TABLE_NOTE+" set todo=0 where id="+noteId);
    	Note note = fetchNoteById(noteId);
    	if(note!=null&&note.folderId!=0)
    		updateTodoNum(note.folderId);
    }
    /***************************search************************************/
    public List<Note> search(String content, int folderId) {
		// folderId 0 searches every folder but only notes whose password is NULL; unlike
		// fetchAllPublicNote, an empty-string password counts as set here. A specific folder is
		// searched whatever the notes' passwords.
		String selection = "";
		if (folderId == 0) {
			selection = NOTE_PASSWORD + " is null and (" + NOTE_TITLE + " like ? or "
					+ NOTE_BODY + " like ?)";
		} else {
			selection = NOTE_FOLDER_ID + "=" + folderId + " and (" + NOTE_TITLE
					+ " like ? or " + NOTE_BODY + " like ?)";
		}
		// The text is bound as a parameter wrapped in %, so 'milk' matches any title or body
		// containing it; a % or _ in the search text still acts as a LIKE wildcard.
		String pattern = "%" + content + "%";
		open();
		Cursor cursor = mDb.query(DATABASE_TABLE_NOTE, PROJECTION_NOTE,
				selection, new String[] { pattern, pattern }, null, null, NOTE_ID + " desc");
		ArrayList<Note> list = new ArrayList<Note>();
		if (cursor != null) {
			for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor
					.moveToNext()) {
				Note note = new Note();
				note.id = cursor.getInt(NOTE_INDEX_ID);
				note.title = cursor.getString(NOTE_INDEX_TITLE);
				note.body = cursor.getString(NOTE_INDEX_BODY);
				note.textColor = cursor.getInt(NOTE_INDEX_TEXTCOLOR);
				int background = cursor.getInt(NOTE_INDEX_TEXTBACKGROUND);
				if (background >= 8 || background < 0)
					background = 1;
				note.textBackground = background;
				note.folderId = cursor.getInt(NOTE_INDEX_FOLDER_ID);
				note.textSize = cursor.getInt(NOTE_INDEX_TEXT_SIZE);
				note.textStyle = cursor.getString(NOTE_INDEX_TEXT_STYLE);
				note.createTime = cursor.getString(NOTE_INDEX_CREATE_TIME);
				note.todo = cursor.getLong(NOTE_INDEX_TODO);
				note.priority = cursor.getInt(NOTE_INDEX_PRIORITY);
				note.attach = cursor.getString(NOTE_INDEX_ATTACH);
				note.password = cursor.getString(NOTE_INDEX_PASSWORD);
				note.lastUpdate = cursor.getLong(NOTE_INDEX_LAST_UPDATE);
				note.resourceId = cursor.getString(NOTE_INDEX_RESOURCE_ID);
				note.lastSyncTime = cursor.getLong(NOTE_INDEX_LAST_SYNC_TIME);
				list.add(note);
			}
			cursor.close();
		}
		return list;
	}
    
  //restore all data
  	public void restore(final List<Folder> folders,final List<Note> notes) throws Exception{
  		
  		// Replaces the folder and note tables inside one transaction: setTransactionSuccessful is
  		// reached only after the last note, so any exception rolls back the drops and inserts
  		// together. handPaint is left as it was. Uses mDb directly, so open() must have run.
  		mDb.beginTransaction();
  		try {
  			
  			mDb.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_FOLDER);
            mDb.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_NOTE);
            mDb.execSQL(DATABASE_CREATE_NOTE);
  	        mDb.execSQL(DATABASE_CREATE_FOLDER);
  	        for(Folder f:folders){
  	        	// createFolder inserts the folder under a fresh id, and this update moves that row
  	        	// to the saved id, so the notes' folderId values point at it again. Its sortOrder
  	        	// becomes the current maximum plus one, so sortOrder follows list position: 1, 2,
  	        	// 3 and so on.
  	        	mDb.execSQL("update folder set id=? where id=?", new Object[] { f.id, createFolder(f) });
  	        }
  	        
  	        for(Note n:notes){
  	        	// A backup writes no password as an empty <npassword/>; a note without one is null.
  	        	if("".equals(n.password))
  	        		n.password = null;
  	        	// Note ids are not kept: each note gets a new id, while its folderId and other
  	        	// fields are copied. createNote also refreshes the counters of the note's folder.
  	        	createNote(n);
  	        }
  	      mDb.setTransactionSuccessful();
  		} catch (Exception e) {
  			// Rethrown after the finally block ends the transaction without success, which rolls
  			// everything back.
  			throw e;
  		}finally{
  			mDb.endTransaction();
  		}
  	}
  	
  	/**
  	 * Counts notes whose password is NULL; the count query always yields one row. Any failure,
  	 * including calling this before open(), is swallowed and gives 0.
  	 */
  	public int getNoteTotalNum(){
  		int num = 0;
  		try {
  			Cursor cursor = mDb.query(DATABASE_TABLE_NOTE, new String[] { "count(" + NOTE_ID + ")" }, 
  	  				NOTE_PASSWORD + " is null", null, null, null, null);
  			cursor.moveToFirst();
  			while(!cursor.isAfterLast()){
  				num = cursor.getInt(0);
  				cursor.moveToNext();
  			}
  			cursor.close();
		} catch (Exception e) {
		}
  		return num;
  	}
  	
  	/**
  	 * Treats both NULL and empty-string passwords as public. select * returns columns in table
  	 * order (id, title, body, textColor, textSize, textStyle, textBackground, folderId, ...),
  	 * which is why literal indexes 0 to 12 are used instead of NOTE_INDEX_*; migrated columns are
  	 * appended after these, so the indexes hold there too.
  	 */
  	public ArrayList<Note> fetchAllPublicNote() {
  		open();
  		String sql = "select * from "+DATABASE_TABLE_NOTE+" n where n.password = '' or n.password is null";
  		Cursor cursor = mDb.rawQuery(sql, null);
  		ArrayList<Note> list = new ArrayList<Note>();
  		if (null != cursor) {
  			for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor
  					.moveToNext()) {
  				Note note = new Note();
  				note.id = cursor.getInt(0);
  				note.title = cursor.getString(1);
  				note.body = cursor.getString(2);
  				note.textColor = cursor.getInt(3);
  				note.textSize = cursor.getInt(4);
  				note.textStyle = cursor.getString(5);
  				note.textBackground = cursor.getInt(6);
  				note.folderId = cursor.getInt(7);
  				note.createTime = cursor.getString(8);
  				note.todo = cursor.getLong(9);
  				note.priority = cursor.getInt(10);
  				note.attach = cursor.getString(11);
  				note.password = cursor.getString(12);
  				list.add(note);
  			}
  			cursor.close();
  		}
  		return list;
  	}
  	/**
  	 * Inserts one image with the rootId it carries and returns the new row id or -1; opens the
  	 * database itself.
  	 */
  	public long createPaint(HandPaint p){
		ContentValues cv = new ContentValues();
		cv.put(HANDPAINT_BITMAP_BYTE,p.bitmapByte);
		cv.put(HANDPAINT_ROOTID, p.rootId);
		open();
		return mDb.insert(DATABASE_TABLE_HANDPAINT, null, cv);
	}
  	
  	/**
  	 * Stores a multi-image drawing in one transaction: the first image keeps the rootId it
  	 * carries, and its new row id becomes the rootId of each later image, e.g. rows 40, 41 and 42
  	 * with rootId 40 on the last two. An empty list commits nothing. beginTransaction uses mDb
  	 * directly.
  	 */
  	public void batchCreatePaint(ArrayList<HandPaint> hps) throws Exception{ 		
  		int rootId = 0;
  		mDb.beginTransaction();
  		try {
  			for(int i = 0;i<hps.size();i++){
  	  			HandPaint tempHandPaint = null;
  	  			if(i == 0){
  	  				tempHandPaint = hps.get(i);
  					// If this first insert fails it returns -1, which then becomes the rootId of
  					// the remaining images.
  					rootId = (int)createPaint(tempHandPaint);
  	  			}else {
  	  				tempHandPaint = hps.get(i);
  	  				tempHandPaint.rootId = rootId;
  	  				createPaint(tempHandPaint);
  	  			}
  	  		}
  			mDb.setTransactionSuccessful();
		} catch (Exception e) {
			throw e;
		}finally{
			mDb.endTransaction();
		}  		
  	}
  	
  	
  	/**
  	 * A nonzero id returns the image with that id plus every image whose rootId is that id; 0
  	 * returns all images whose rootId is 0. No order is requested, so rows come in whatever order
  	 * SQLite returns. Uses mDb directly.
  	 */
  	public ArrayList<HandPaint> fetchPartHandPaint(int id ){
  		String where = "";
  		if(id == 0){
  			where = HANDPAINT_ROOTID +"="+0;
  		}else {
  			where = HANDPAINT_ID+"="+id+" or "+HANDPAINT_ROOTID+"="+id;
  		}
  		Cursor cursor = mDb.query(DATABASE_TABLE_HANDPAINT, 
  				new String[]{HANDPAINT_ID,HANDPAINT_ROOTID,HANDPAINT_BITMAP_BYTE}, 
  				where, null, null,null, null);
  		cursor.moveToFirst();
  		ArrayList<HandPaint> hps = new ArrayList<HandPaint>();
  		while(!cursor.isAfterLast()) {
  			HandPaint hp = new HandPaint();
   			hp.id = cursor.getInt(0);
   			hp.rootId = cursor.getInt(1);
   			hp.bitmapByte = cursor.getBlob(2);
   			hps.add(hp);
   			cursor.moveToNext();
   		}
  		return hps;
  	}
  	
  	/**
  	 * Deletes the image with this id together with every image linked to it through rootId, the
  	 * same set fetchPartHandPaint(id) returns for a nonzero id.
  	 */
  	public void deletePaint(int id){
  		open(); 
  		mDb.delete(DATABASE_TABLE_HANDPAINT, HANDPAINT_ID + "=" + id + " or "
				+HANDPAINT_ROOTID +"="+ id, null);
  	}
  	
  	/**
  	 * Gives sortOrder 1 to n by list position, e.g. [C, A, B] gives C=1, A=2, B=3, and writes each
  	 * folder back through updateFolder, which also copies each folder's password onto its notes.
  	 * There is no transaction, so a failure midway leaves the earlier folders already renumbered.
  	 */
  	public void reSortFileList(List<Folder> folderList) {
 		int size = folderList.size();
 		for (int i = 0; i < size; i++) {
 			Folder oneFolder = folderList.get(i);
 			oneFolder.sortOrder = i+1;
 			updateFolder(oneFolder);
 		}
 	}
  	
  	
  	/**
  	 * Same resource-id-or-title match as fetchFolderByGdocFolder, reduced to whether any row
  	 * exists.
  	 */
  	public boolean isFolderExist(GdocFolder gdocFolder) {
  		boolean isExist = false;
  		open();
  	    Cursor cursor = mDb.query(DATABASE_TABLE_FOLDER, null, 
  	    		FOLDER_RESOURCE_ID + "=? or " + FOLDER_TITLE + "=?",
  	    		new String[] { String.valueOf(gdocFolder.folderId), String.valueOf(gdocFolder.folderName) },
    			null,null,null);
  	    if(cursor!=null)
  	    	isExist = cursor.moveToFirst();
  	    return isExist;
  	}
  	
  	/**
  	 * moveToNext on a fresh cursor moves to the first row, so the loop visits every folder in
  	 * sortOrder. Each folder's notes come from fetchNotesByFolderId, which for an id of 0 would
  	 * return all password-free notes instead.
  	 */
  	public List<Folder> fetchFoldersWithNotes() {
  		List<Folder> folderList = new ArrayList<Folder>(0);
  		open();
  		Cursor cursor = mDb.query(DATABASE_TABLE_FOLDER, PROJECTION_FOLDER, null, null, null, null, FOLDER_SORTORDER + " ASC");
  		while(cursor.moveToNext()) {
  			Folder folder = new Folder();
  			folder.id = cursor.getInt(FOLDER_INDEX_ID);
  			folder.title = cursor.getString(FOLDER_INDEX_TITLE);
  			folder.iconName = cursor.getInt(FOLDER_INDEX_ICON_NAME);
  			folder.background = cursor.getInt(FOLDER_INDEX_BACKGROUND);
  			folder.password = cursor.getString(FOLDER_INDEX_PASSWORD);
  			folder.total = cursor.getInt(FOLDER_INDEX_TOTAL); 
  			folder.todo = cursor.getInt(FOLDER_INDEX_TODO); 
  			folder.sortOrder = cursor.getInt(FOLDER_INDEX_SORT_ORDER);
  			folder.resourceId = cursor.getString(FOLDER_INDEX_RESOURCE_ID);
  			folder.syncEnable = cursor.getInt(FOLDER_INDEX_SYNC_ENABLE)!=0;
  			folder.noteList = fetchNotesByFolderId(folder.id);
  			folderList.add(folder);
  		}
  		cursor.close();
  		return folderList;
  	}
  	
  	/**
  	 * True when any note row carries the document's resourceId.
  	 */
  	public boolean isGdocExistAtNotesTable(Gdoc gdoc) {
  		boolean isExist = false;
  		open();
  		Cursor cursor = mDb.query(DATABASE_TABLE_NOTE, null, 
  			NOTE_RESOURCE_ID + "=?", new String[] { String.valueOf(gdoc.resourceId) }, null, null, null);
  		if(cursor.moveToFirst())
  			isExist = true;
  		return isExist;
  	}
  	
  	/**
  	 * Returns the first note bound to this remote resource id, or null. String.valueOf turns a
  	 * null argument into the text "null", which is then matched literally. Uses mDb directly.
  	 */
  	public Note fetchNoteByResourceId(String resourceId) {
  		Cursor cursor = mDb.query(DATABASE_TABLE_NOTE, 
      			PROJECTION_NOTE, NOTE_RESOURCE_ID + "=?",
                  new String[] { String.valueOf(resourceId) }, null, null, null);
      	Note note = null;
      	if (null != cursor) {
      		if (cursor.moveToFirst()) {
      			note = new Note();
  				note.id = cursor.getInt(NOTE_INDEX_ID);
  				note.title = cursor.getString(NOTE_INDEX_TITLE);
  				note.body = cursor.getString(NOTE_INDEX_BODY);
  				note.textColor = cursor.getInt(NOTE_INDEX_TEXTCOLOR);
  				int background = cursor.getInt(NOTE_INDEX_TEXTBACKGROUND);
  				if(background>=8||background<0)
  				background=1;
  				note.textBackground=background;
  				note.folderId = cursor.getInt(NOTE_INDEX_FOLDER_ID);
  				note.textSize = cursor.getInt(NOTE_INDEX_TEXT_SIZE);
  				note.textStyle = cursor.getString(NOTE_INDEX_TEXT_STYLE);
  				note.createTime = cursor.getString(NOTE_INDEX_CREATE_TIME);
  				note.todo = cursor.getLong(NOTE_INDEX_TODO);
  				note.priority = cursor.getInt(NOTE_INDEX_PRIORITY);
  				note.attach = cursor.getString(NOTE_INDEX_ATTACH);
  				note.password = cursor.getString(NOTE_INDEX_PASSWORD);
  				note.lastUpdate = cursor.getLong(NOTE_INDEX_LAST_UPDATE);
  				note.resourceId = cursor.getString(NOTE_INDEX_RESOURCE_ID);
  				note.lastSyncTime = cursor.getLong(NOTE_INDEX_LAST_SYNC_TIME);
  			}
  			cursor.close();
      	}
  		return note;
  	}
  	
  /**
   * Column names of the widget table that fetchNoteIdByWidgetId reads.
   */
  public static final String WIDGET_ID = "widgetId";
  public static final String WIDGET_NOTE_ID = "noteId";
  /**
   * Returns -1 when no widget row has this id. Uses mDb directly, so open() must have run.
   */
  public int fetchNoteIdByWidgetId(int widgetId) {
 		int noteId = -1;
 		Cursor cursor = mDb.query("widget", 
 				new String[] { WIDGET_ID, WIDGET_NOTE_ID },
 				WIDGET_ID+"="+widgetId, null, null, null, null, null);
 		if (cursor.moveToFirst()) {
 			noteId = cursor.getInt(cursor.getColumnIndex(WIDGET_NOTE_ID));
 		}
 		cursor.close();
 		return noteId;
 	}
}
