/*
 * Keeps received push messages in one SQLite table, pushes, and answers the inbox's queries on it.
 * SQLiteOpenHelper runs onCreate to build the table the first time the database is opened, and
 * runs onUpgrade when the version rises; onUpgrade drops the table, losing every row, and rebuilds
 * it. storeToDatabase inserts a message keyed by its id. getCursor lists rows by send time, and
 * getTotalUnreadMessages counts rows whose read flag is 0. setIsReadFlag and delete change or
 * remove one row by id. Each of these five methods opens the database through getWritableDatabase.
 */
package com.ralvelor.britetix.music.urbanairship;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Sqlite Helper to create the table and help manipulate it.
 */
public class PushDatabaseHelper extends SQLiteOpenHelper {
	private static final String TAG = PushDatabaseHelper.class.getName();
    private static final String DATABASE_NAME = "pushes.db";
    /**
     * Raising this makes onUpgrade run, which drops all stored messages.
     */
    private static final int DATABASE_VERSION = 1;
    
    //Column names
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_TITLE = "title";
    public static final String COLUMN_SUBTITLE = "subtitle";
    public static final String COLUMN_CONTENT = "content";
    public static final String COLUMN_IS_READ = "isread";
    public static final String COLUMN_IS_RICHPUSH = "isrichpush";
    /**
     * The column is declared text, so sorting on it compares strings, not numbers.
     */
    public static final String COLUMN_SENT_DATE_MS = "sentdateinms";
    
    //Table names
    public static final String TABLE_PUSHES = "pushes";
    
    // Database creation sql statement
    private static final String DATABASE_CREATE = 
    		"create table " + TABLE_PUSHES + 
    		"(" + COLUMN_ID + " text primary key, " + 
    		COLUMN_TITLE + " text, " + 
    		COLUMN_SUBTITLE + " text, " + 
    		COLUMN_IS_RICHPUSH + " integer, " + 
    		COLUMN_CONTENT + " text, " + 
    		COLUMN_SENT_DATE_MS + " text, " + 
    		COLUMN_IS_READ + " integer );";
    
    /**
     * This is the projection getCursor returns; it includes _id, which Android cursor adapters
     * need to identify rows.
     */
    public static final String[] ALL_COLUMNS = new String[] {
    	PushDatabaseHelper.COLUMN_ID,
		PushDatabaseHelper.COLUMN_TITLE,
		PushDatabaseHelper.COLUMN_SUBTITLE,
		PushDatabaseHelper.COLUMN_CONTENT,
		PushDatabaseHelper.COLUMN_IS_READ,
		PushDatabaseHelper.COLUMN_IS_RICHPUSH,
		PushDatabaseHelper.COLUMN_SENT_DATE_MS
    };
    
    public PushDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
    
    //Called when database is first created
    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        //Drop old table and recreate.
        db.execSQL("DROP TABLE IF EXISTS "+ TABLE_PUSHES);
        onCreate(db);
    }
    
    public Cursor getCursor() {
    	SQLiteDatabase db = this.getWritableDatabase();
        // The caller owns the returned cursor and must close it. The DESC sort is on text, so
        // newest first holds only while all timestamps have the same digit count; for example
        // '999' sorts above '1000'.
        return db.query(TABLE_PUSHES, ALL_COLUMNS, null, null, null, null,PushDatabaseHelper.COLUMN_SENT_DATE_MS+" DESC");
    }
    
    public int getTotalUnreadMessages() {
    	int count = 0;
    	try 
    	{
    		SQLiteDatabase db = this.getWritableDatabase();
	    	 // Counts rows stored with isread 0. storeToDatabase always writes 0 or 1 there, so
	    	 // stored rows never have a null flag.
	    	 Cursor cursor = db.query(TABLE_PUSHES,new String[]{PushDatabaseHelper.COLUMN_IS_READ},"isread=0",null, null, null, null);
	    	 count = cursor.getCount();
	    	 cursor.close();
    	}
    	catch(SQLException se)
    	{
    		se.printStackTrace();
    		// A query failure reports 0, the same as an empty or fully read inbox.
    		return 0;
    	}
    	
    	return count;
    }
    
    public void setIsReadFlag(String messageId, boolean isRead)
    {
    	String strSQL= null;
    	// A null id does nothing. The id is bound as a parameter, so an unknown id simply updates
    	// no rows.
    	if(messageId != null)
    	{
    		try {
    			// The two statements differ only in the value written, 1 for read and 0 for
    			// unread.
    			if(isRead) 
    			{
    				strSQL = "UPDATE "+PushDatabaseHelper.TABLE_PUSHES
    						+" SET "+PushDatabaseHelper.COLUMN_IS_READ+" = 1 WHERE "
    						+PushDatabaseHelper.COLUMN_ID+"=?";
    				
    			}
    			else
    			{
    				strSQL = "UPDATE "+PushDatabaseHelper.TABLE_PUSHES+" SET "+PushDatabaseHelper.COLUMN_IS_READ+" = 0 WHERE "+PushDatabaseHelper.COLUMN_ID+"=?";
    			}
    			
    			SQLiteDatabase db = this.getWritableDatabase();
    			db.execSQL(strSQL, new Object[]{messageId});
    		}
    		catch (SQLException e)
    		{
    			e.printStackTrace();
    		}
    	}
    }
    
    public void delete(String messageId)
    {
    	String strSQL = null;
    	// A null id does nothing, and an id with no row deletes nothing.
    	if(messageId != null)
    	{
    		try
    		{
    			strSQL = "delete from "+PushDatabaseHelper.TABLE_PUSHES+" where "+PushDatabaseHelper.COLUMN_ID+"=?";
    			
    			SQLiteDatabase db = this.getWritableDatabase();
    			db.execSQL(strSQL, new Object[]{messageId});
    		}
    		catch(SQLException se)
    		{
    			se.printStackTrace();
    		}
    	}
    }
    
    /**
     * A null message is ignored, and SQLExceptions are logged and swallowed, so callers get no
     * failure signal.
     */
    public void storeToDatabase(PushMessage pushMessage)
    {
    	try {

    		if(pushMessage != null)
    		{
    		
	    		String title = pushMessage.getTitle();
	    		String subTitle = pushMessage.getSubTitle();
	    		String content = pushMessage.getContent();
	    		boolean isRead = pushMessage.isRead();
	    		boolean isRichPush = pushMessage.isRichPush();
	    		String messageID = pushMessage.getMessageId();
	    		long sentDateInMs = pushMessage.getSentDateInMs();
	    		
	    		ContentValues values = new ContentValues();
	    		
	    		// Null strings are left out of the row, so those columns stay NULL.
	    		if(title != null )
	    			values.put(PushDatabaseHelper.COLUMN_TITLE, title);
	    		
	    		if(subTitle != null )
	    			values.put(PushDatabaseHelper.COLUMN_SUBTITLE, subTitle);
	    		
	    		if(content != null )
	    			values.put(PushDatabaseHelper.COLUMN_CONTENT, content);
	    		
	    		// Booleans go into integer columns as 1 or 0, the same encoding
	    		// getTotalUnreadMessages and the list adapter test against.
	    		if(isRead)
	    			values.put(PushDatabaseHelper.COLUMN_IS_READ, 1);
	    		else
	    			values.put(PushDatabaseHelper.COLUMN_IS_READ, 0);
	    		
	    		if(isRichPush)
	    			values.put(PushDatabaseHelper.COLUMN_IS_RICHPUSH, 1);
	    		else
	    			values.put(PushDatabaseHelper.COLUMN_IS_RICHPUSH, 0);
	    	
	    		// String concatenation turns the long into its decimal text to match the text
	    		// column; for example 1500 becomes "1500".
	    		values.put(PushDatabaseHelper.COLUMN_SENT_DATE_MS, sentDateInMs+"");
	    		values.put(PushDatabaseHelper.COLUMN_ID, messageID);
	    		
	    		SQLiteDatabase db = this.getWritableDatabase();
	    		// If a row with this id already exists, the primary key rejects the insert.
	    		// SQLiteDatabase.insert then returns -1 instead of throwing, so the earlier row
	    		// stays unchanged.
	    		db.insert(PushDatabaseHelper.TABLE_PUSHES, null, values);
	    		
    		}
    		
    	}
    	catch (SQLException e)
    	{
    		Log.d(TAG,e.toString());
    		e.printStackTrace();
    	}
    }
}
