/*
 * Stores received chat messages and their media attachments in a local SQLite database and reads
 * them back for display. The two tables share the ref_no column, which links a message to its
 * media rows; every lookup, update and delete here is keyed on it. Most public methods open a
 * database through the SQLiteOpenHelper and close it before returning, while getThumbNail,
 * delMediaMsg and isTableExists take the caller's SQLiteDatabase and leave closing to the caller.
 * Both tables carry a group column that defaults to ALL, which the getMessages variants filter on,
 * and timeFrmt turns stored sent times into relative day labels.
 */
package com.zalvaria.wnotify.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteFullException;
import android.database.sqlite.SQLiteOpenHelper;

import com.zalvaria.wnotify.ChatMessage;
import com.zalvaria.wnotify.MediaMessage;
import com.zalvaria.wnotify.log.LogConfig;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

public class DatabaseHandler extends SQLiteOpenHelper {

	/**
	 * Raising this number makes onUpgrade drop both tables, so all stored message and media rows
	 * are lost on the next open.
	 */
	private static final int DATABASE_VERSION = 2;

	private static final String DATABASE_NAME = "mnotify_third_party";

	private static final String TABLE_MESSAGES = "mnotify_messages";

	private static final String TABLE_MEDIA = "mnotify_mediafiles";
	
	/**
	 * Primary key of the media table only; the messages table uses msg_id instead.
	 */
	private static final String KEY_ID = "file_id";

	private static final String KEY_MSG = "message";

	private static final String KEY_USER = "senderid";

	private static final String KEY_MSGID = "msg_id";

	private static final String KEY_SENT_TIME = "senttime";

	private static final String KEY_CREATED_AT = "created_at";

	/**
	 * Links a message row to its media rows. It is stored as text in both tables and is the lookup
	 * key for the queries here.
	 */
	private static final String KEY_REFNO = "ref_no";
	
	private static final String KEY_WURL = "weburl";
	
	private static final String KEY_LURL = "local";
	
	private static final String KEY_FILE_TYPE = "filetype";
	
	private static final String KEY_ISDOWNLOADED = "isdwnld";
	
	private static final String KEY_FILE_SIZE = "filesize";
	
	private static final String KEY_CAPTION = "caption";
	
	private static final String KEY_THUMBNAIL = "tnail";
	
	private static final String KEY_MSG_TYPE = "msgtype";
	
	private static final String KEY_DELIVERED_AT = "deltime";
	
	/**
	 * Set to ALL in both tables when an insert leaves the column out.
	 */
	private static final String KEY_GROUP = "msggroup";
	
	private Context mContext; 
	private static final Logger log = LogConfig
			.getLogger(DatabaseHandler.class);
	
	/**
	 * Format timeFrmt expects stored sent times to be in; a value in any other format gives an
	 * empty label.
	 */
	final String OLD_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";
	final String TODAY_FORMAT = "'Today', h:mm a";
	final String SDAY_FORMAT = "'Yesterday', h:mm a";
	final String DAY_FORMAT = "EEE, h:mm a";
	final String REG_FORMAT = "dd-MMM-yyyy"; 
	/**
	 * Set once when the handler is built. timeFrmt moves its clock to 23:59:59 but never changes
	 * its date, so day labels are measured from this date.
	 */
	Date current = new Date();

	public DatabaseHandler(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		mContext = context;
	}

	/**
	 * SQLiteOpenHelper runs this when the database file does not exist yet; onUpgrade also calls
	 * it after dropping both tables. msg_id and file_id autoincrement, and msgtype defaults to 1.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		String CREATE_MSG_TABLE = "CREATE TABLE " + TABLE_MESSAGES + "("
		        + KEY_MSGID + " INTEGER PRIMARY KEY   AUTOINCREMENT," + KEY_REFNO + " TEXT,"
		        + KEY_USER + " TEXT," + KEY_MSG + " TEXT," + KEY_SENT_TIME
		        + " TEXT," + KEY_MSG_TYPE + " TEXT DEFAULT '1'," + KEY_DELIVERED_AT + " TEXT,"+KEY_GROUP+" TEXT DEFAULT 'ALL')";
        log.debug("message Table.." + CREATE_MSG_TABLE);
        
		db.execSQL(CREATE_MSG_TABLE);
		
		String CREATE_MEDIA_TABLE = "CREATE TABLE " + TABLE_MEDIA + "("
		        + KEY_ID + " INTEGER PRIMARY KEY   AUTOINCREMENT," + KEY_REFNO + " TEXT,"+ KEY_WURL + " TEXT," +KEY_LURL+" TEXT,"
		        + KEY_FILE_TYPE+" TEXT,"+KEY_ISDOWNLOADED+" TEXT,"+KEY_FILE_SIZE+" TEXT,"+KEY_CAPTION+" TEXT,"+KEY_THUMBNAIL+" TEXT,"+KEY_GROUP+" TEXT DEFAULT 'ALL')";
        log.debug("CREATE_MEDIA_TABLE.." + CREATE_MEDIA_TABLE);
		db.execSQL(CREATE_MEDIA_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	    // Any version increase drops both tables and rebuilds them empty; no rows are migrated.
	    if(oldVersion < newVersion) {
	        log.debug("onUpgrade called...");
	        db.execSQL("DROP TABLE IF EXISTS '" + TABLE_MESSAGES + "'");
	        db.execSQL("DROP TABLE IF EXISTS '" + TABLE_MEDIA + "'");
	        onCreate(db);
	    }
	}

	/**
	 * Overriding this replaces SQLiteOpenHelper's default handling, which throws when the stored
	 * version is higher than DATABASE_VERSION.
	 */
	@Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	    // Existing tables are kept as they are on downgrade.
    }
	/**
	 * Inserting a new message into messages table.
	 */
	public String addMsg(String refno, String userid, String message,
	        String senttime, String dlrtime,String msgtype,String grp) {
	    // Returns "true" on success, "full" when SQLite reports a full database and "false" for
	    // any other failure, so callers can tell a full disk from other errors.
	    String s;
		try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(KEY_REFNO, refno); 
            values.put(KEY_USER, userid);
            values.put(KEY_MSG, message);
            values.put(KEY_SENT_TIME, senttime);
            values.put(KEY_DELIVERED_AT, dlrtime);
            values.put(KEY_MSG_TYPE, msgtype);
            // A null group leaves the column out, so the row gets the table default ALL.
            if(grp!=null)values.put(KEY_GROUP, grp);
            
            log.debug("Inserting MESSAGES Table.." + values);
            // Inserting Row
            db.insertOrThrow(TABLE_MESSAGES, null, values);
            db.close(); // Closing database connection
            s = "true";
		} catch (SQLiteFullException se) {
			log.error("SQLiteFullException" + se);
			s = "full";
		} catch(Exception e){
		    log.error("Exception" + e);
		    s = "false";
		}
		return s;
	}

	
	/**
	 * Inserting a new message into media table.
	 */
	public boolean addMedia(String refno, String weburl, String locurl,String filetype,String thumbnail,String isdownloaded,String filesize,String caption,String grp) {
		// Returns true only when insertOrThrow succeeds; a full database and any other error are
		// both logged and give false.
		try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(KEY_REFNO, refno); 
            values.put(KEY_WURL, weburl);
            values.put(KEY_LURL, locurl);
            values.put(KEY_FILE_TYPE, filetype);
            values.put(KEY_THUMBNAIL, thumbnail);
            values.put(KEY_ISDOWNLOADED, isdownloaded);
            values.put(KEY_FILE_SIZE, filesize);
            values.put(KEY_CAPTION, caption);
            // As in addMsg, a null group stores ALL.
            if(grp!=null)values.put(KEY_GROUP, grp);
            log.debug("Inserting Media Table.." + values);
            // Inserting Row
            db.insertOrThrow(TABLE_MEDIA, null, values);
            db.close(); // Closing database connection
            return true;
		} catch (SQLiteFullException se) {
		    log.error("SQLiteFullException" + se);
		} catch(Exception e){
		    log.error("Exception" + e);
		}
		return false;
	}
	
	/**
	 * Records where a downloaded file was saved and marks it downloaded with Y. Every media row
	 * with this ref_no is updated. Returns true when at least one row changed, and false when none
	 * matched or an error was logged.
	 */
	public boolean updateLocalUrl(String refno, String locurl) {
	    boolean updated = false;
	    try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(KEY_REFNO, refno); 
            values.put(KEY_LURL, locurl);
            values.put(KEY_ISDOWNLOADED, "Y");
            log.debug("Updating Media Table.." + values);
            // Updating Row
            if(db.update(TABLE_MEDIA, values, KEY_REFNO + " = ?", new String[]{refno}) > 0) updated = true;
            db.close(); // Closing database connection
            
        } catch (SQLiteFullException se) {
            log.error("SQLiteFullException" + se);
        } catch(Exception e){
            log.error("Exception" + e);
        }
        return updated;
	}
	
	/**
	 * Stores a thumbnail path on all media rows with this ref_no and returns true when at least
	 * one row changed.
	 */
	public boolean updateThumbnailUrl(String refno, String locurl) {
        boolean updated = false;
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(KEY_REFNO, refno); 
            values.put(KEY_THUMBNAIL, locurl);
            log.debug("Updating Media Table.." + values);
            // Updating Row
            if(db.update(TABLE_MEDIA, values, KEY_REFNO + " = ?", new String[]{refno}) > 0) updated = true;
            db.close(); // Closing database connection
            
        } catch (SQLiteFullException se) {
            log.error("SQLiteFullException" + se);
        } catch(Exception e){
            log.error("Exception" + e);
        }
        return updated;
	}
	
	/**
	 * Returns the local path of the matching media row, or the empty string when there is no
	 * match. With several matching rows the last one read wins. A SQL NULL in the column comes
	 * back as null, and a query error is swallowed, leaving the empty string.
	 */
	public String isDownloaded(String refno) {
		String selectQuery = "SELECT " + KEY_LURL + " FROM " + TABLE_MEDIA
		        + " WHERE " + KEY_REFNO+"=?";
		SQLiteDatabase db = this.getReadableDatabase();
		String path="";
		Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(refno)});
		try{
			if (cursor.moveToFirst()) {
				do {
					path = cursor.getString(cursor.getColumnIndexOrThrow(KEY_LURL));
				} while (cursor.moveToNext());
			}
			} catch(Exception e){

		}
				if (cursor != null && !cursor.isClosed()) cursor.close();
		        db.close();
			
		return path;
	}
	
	/**
	 * Uses the caller's open database and does not close it, because delMediaMsg calls this before
	 * deleting through that same connection. Returns the thumbnail path of the last matching row,
	 * or the empty string.
	 */
	public String getThumbNail(SQLiteDatabase db,String refno) {
        String selectQuery = "SELECT " + KEY_THUMBNAIL + " FROM " + TABLE_MEDIA
                + " WHERE " + KEY_REFNO+"=?";
        String path="";
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(refno)});
        try{
            if (cursor.moveToFirst()) {
                do {
                    path = cursor.getString(cursor.getColumnIndexOrThrow(KEY_THUMBNAIL));
                } while (cursor.moveToNext());
            }
            } catch(Exception e){

        }
            if (cursor != null && !cursor.isClosed()) cursor.close();
            
        return path;
    }
	
	/**
	 * Same lookup as isDownloaded, reading the web url column instead.
	 */
	public String getWebUrl(String refno) {
		String selectQuery = "SELECT " + KEY_WURL + " FROM " + TABLE_MEDIA
		        + " WHERE " + KEY_REFNO+"=?";
		SQLiteDatabase db = this.getReadableDatabase();
		String path="";
		Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(refno)});
		try{
			if (cursor.moveToFirst()) {
				do {
					path = cursor.getString(cursor.getColumnIndexOrThrow(KEY_WURL));
				} while (cursor.moveToNext());
			}
			} catch(Exception e){

		}
				if (cursor != null && !cursor.isClosed()) cursor.close();
				db.close();
			
		return path;
	}
	
	/**
	 * Returns the file type of the last matching media row, or the empty string when none matches.
	 */
	public String getFiletype(String refno) {
		String selectQuery = "SELECT " + KEY_FILE_TYPE + " FROM " + TABLE_MEDIA
		        + " WHERE " + KEY_REFNO+"=?";
		SQLiteDatabase db = this.getReadableDatabase();
		String ft="";
		Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(refno)});
		try{
			if (cursor.moveToFirst()) {
				do {
					ft = cursor.getString(cursor.getColumnIndexOrThrow(KEY_FILE_TYPE));
				} while (cursor.moveToNext());
			}
			} catch(Exception e){

		}
				if (cursor != null && !cursor.isClosed()) cursor.close();
				
				db.close();
		return ft;
	}
	
	/**
	 * Deletes the message rows, then the media rows and thumbnail file for the same ref_no, all on
	 * one connection. Returns false only if an exception escapes. A ref_no with no rows still
	 * gives true.
	 */
	public boolean delMsg(String refno) {
		try {
		SQLiteDatabase db = this.getWritableDatabase();
		
		db.delete(TABLE_MESSAGES, KEY_REFNO + " = ?",new String[] { refno });
		delMediaMsg(db,refno);
		db.close();
		} catch (Exception e) {
		    log.error("Exception" + e);
			return false;
		}
		return true;
	}
	
	/**
	 * Leaves closing db to the caller. Failures are logged and not rethrown, so delMsg still
	 * reports success.
	 */
	public void delMediaMsg(SQLiteDatabase db,String refno) {
		try {
		    // The path is read first because it is stored in the row that the delete below
		    // removes.
		    String thuUrl = getThumbNail(db, refno);
            // An empty path means no row or no thumbnail, so no file is touched; the result of
            // File.delete is ignored.
            if(!thuUrl.equals("")){
                try {
                    new File(thuUrl).delete();
                } catch(Exception e){
                }
            }
		    db.delete(TABLE_MEDIA, KEY_REFNO + " = ?",new String[] { refno });
		} catch (Exception e) {
		    log.error("delMediaMsg Exception" + e);
		}
	}
	
	/**
	 * Lists messages in group ALL, plus those of Props.selectedGroup unless it holds the
	 * single-space placeholder.
	 */
	public List getMessages() {
		log.debug("getMessages: ");
		String grp = Props.selectedGroup;
		List msgs = new ArrayList();
		String selectQuery = "SELECT " + KEY_MSG + "," + KEY_USER + ","
		        + KEY_SENT_TIME + "," + KEY_REFNO + "," + KEY_MSG_TYPE + " FROM "
		        + TABLE_MESSAGES + " WHERE "+KEY_GROUP+"='ALL'";
		String[] selectionArgs = null;
		// Only a real group adds the OR clause, and its name goes in as a bound argument.
		if(grp!=null && !grp.equals(" ")) {
		    selectQuery = selectQuery+" OR "+KEY_GROUP+"=?";
		    selectionArgs = new String[]{grp};
		}
		log.debug("getMessages query: " + selectQuery);
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, selectionArgs);
		// Looping through all rows and adding to list
        int tot_records = cursor.getCount();
        // Splits the rows around the last TrackUI.numMessages. With 10 rows and numMessages 4,
        // start is 6, so rows 7 to 10 get false as the first ChatMessage argument and rows 1 to 6
        // get true. If numMessages is at least the row count, start is zero or less and every row
        // gets false. The query has no ORDER BY, so "last" means last in the order SQLite returns
        // rows.
        int start = tot_records - TrackUI.numMessages;
        int i =0;
		if (cursor.moveToFirst()) {
			do {
			    i++;
				String msg = cursor.getString(cursor.getColumnIndexOrThrow(KEY_MSG));
				String sender_id = cursor.getString(cursor.getColumnIndexOrThrow(KEY_USER));
				String sent_time = cursor.getString(cursor
				        .getColumnIndexOrThrow(KEY_SENT_TIME));
				String refer_no = cursor.getString(cursor.getColumnIndexOrThrow(KEY_REFNO));
				String msgType = cursor.getString(cursor.getColumnIndexOrThrow(KEY_MSG_TYPE));
				if(i>start) msgs.add(new ChatMessage(false, msg, sender_id, timeFrmt(sent_time),
                        refer_no,msgType));
				else msgs.add(new ChatMessage(true, msg, sender_id, timeFrmt(sent_time),
                        refer_no,msgType));
				
			} while (cursor.moveToNext());
		}
		if (cursor != null && !cursor.isClosed()) cursor.close();
		db.close();
		log.debug("getMessages: " + msgs);
		return msgs;
	}
	
	/**
	 * Returns only rows whose group equals grp exactly, so a named group does not pull in ALL
	 * rows; a null grp returns every row. The first ChatMessage argument follows the same
	 * last-numMessages split as getMessages().
	 */
	public List getMessages(String grp) {
        log.debug("getMessages: ");
        List msgs = new ArrayList();
        String selectQuery = "SELECT " + KEY_MSG + "," + KEY_USER + ","
                + KEY_SENT_TIME + "," + KEY_REFNO + "," + KEY_MSG_TYPE + " FROM "
                + TABLE_MESSAGES;
        String[] selectionArgs = null;
        if(grp!=null) {
            selectQuery = selectQuery+" WHERE "+KEY_GROUP+"=?";
            selectionArgs = new String[]{grp};
        }
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, selectionArgs);
        // Looping through all rows and adding to list
        int tot_records = cursor.getCount();
        int start = tot_records - TrackUI.numMessages;
        int i =0;
        if (cursor.moveToFirst()) {
            do {
                i++;
                String msg = cursor.getString(cursor.getColumnIndexOrThrow(KEY_MSG));
                String sender_id = cursor.getString(cursor.getColumnIndexOrThrow(KEY_USER));
                String sent_time = cursor.getString(cursor
                        .getColumnIndexOrThrow(KEY_SENT_TIME));
                String refer_no = cursor.getString(cursor.getColumnIndexOrThrow(KEY_REFNO));
                String msgType = cursor.getString(cursor.getColumnIndexOrThrow(KEY_MSG_TYPE));
                if(i>start) msgs.add(new ChatMessage(false, msg, sender_id, timeFrmt(sent_time),
                        refer_no,msgType));
                else msgs.add(new ChatMessage(true, msg, sender_id, timeFrmt(sent_time),
                        refer_no,msgType));
                
            } while (cursor.moveToNext());
        }
        if (cursor != null && !cursor.isClosed()) cursor.close();
        db.close();
        log.debug("getMessages: " + msgs);
        return msgs;
    }
	
	/**
	 * Counts whole days between the parsed time and 23:59:59 on the current field's date. A time
	 * of 10:00 that same day is about 14 hours back, so diffDays is 0 and the label reads Today
	 * with the clock time. 10:00 the day before is about 38 hours back, giving 1 and Yesterday.
	 * Two days back gives 2 and a weekday label, and three or more give day-month-year. A time
	 * that fails to parse, null included, gives the empty string.
	 */
	public String timeFrmt(String time){
	    String oldDateString = time;
        String newDateString = "";
        SimpleDateFormat sdf = new SimpleDateFormat(OLD_FORMAT);
        try {
            Date d = sdf.parse(oldDateString);
            // Moving the reference to the end of the day makes any earlier time on that date count
            // as 0 days.
            current.setHours(23);
            current.setMinutes(59);
            current.setSeconds(59);
            // Integer division truncates, so 47 hours back still counts as 1 day. A time more than
            // 24 hours after the reference gives a negative value and falls into the weekday
            // branch.
            long diffDays = (current.getTime()-d.getTime())/(1000 * 60 * 60 * 24);
            if(diffDays == 0) sdf.applyPattern(TODAY_FORMAT);
            else if(diffDays == 1) sdf.applyPattern(SDAY_FORMAT);
            else if(diffDays < 3) sdf.applyPattern(DAY_FORMAT);
            else sdf.applyPattern(REG_FORMAT);
            newDateString = sdf.format(d);
        } catch (Exception e) {
        }
        return newDateString;
	}
	
	/**
	 * Builds a MediaMessage from the media row with this ref_no. With no match it returns the
	 * object from the no-argument constructor, and with several matches the last row read wins.
	 */
	public MediaMessage getMediaMessage(String refno) {
        MediaMessage msg = new MediaMessage();
        String selectQuery = "SELECT " + KEY_REFNO+","+KEY_WURL+","+
                KEY_LURL+","+KEY_FILE_TYPE+","+KEY_FILE_SIZE+","+KEY_ISDOWNLOADED+","+KEY_CAPTION+","+KEY_THUMBNAIL + " FROM "
                + TABLE_MEDIA+" WHERE "+KEY_REFNO+"=?";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(refno)});
        if (cursor.moveToFirst()) {
            do {
                
                String refer_no = cursor.getString(cursor.getColumnIndexOrThrow(KEY_REFNO));
                String webUrl = cursor.getString(cursor.getColumnIndexOrThrow(KEY_WURL));
                String localUrl = cursor.getString(cursor.getColumnIndexOrThrow(KEY_LURL));
                String fileType = cursor.getString(cursor
                        .getColumnIndexOrThrow(KEY_FILE_TYPE));
                String thumbnail = cursor.getString(cursor
                        .getColumnIndexOrThrow(KEY_THUMBNAIL));
                String filesize = cursor.getString(cursor
                        .getColumnIndexOrThrow(KEY_FILE_SIZE));
                String isDownloaded = cursor.getString(cursor
                        .getColumnIndexOrThrow(KEY_ISDOWNLOADED));
                String caption = cursor.getString(cursor
                        .getColumnIndexOrThrow(KEY_CAPTION));
                
                msg = new MediaMessage(refer_no,webUrl,localUrl,thumbnail,fileType,isDownloaded,filesize,caption);
               
            } while (cursor.moveToNext());
        }
        if (cursor != null && !cursor.isClosed()) cursor.close();
        db.close();
        log.debug("getMessages: " + msg);
        return msg;
    }
	
	/**
	 * Checks the messages table only, so a ref_no that appears only in the media table gives
	 * false.
	 */
	public boolean isRefNoExists(String refNo) {
		boolean exists = false;
		String selectQuery = "SELECT * FROM " + TABLE_MESSAGES
		        + " WHERE " + KEY_REFNO+"=?";
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(refNo)});
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				exists = true;
				cursor.close();
				db.close();
				return exists;
			}
			cursor.close();
		}
		db.close();
		return exists;
	}
	
	/**
	 * Looks the name up in sqlite_master on the caller's connection, which it leaves open.
	 */
	public boolean isTableExists(SQLiteDatabase db,String tableName) {
		boolean exists = false;
		String selectQuery = "select DISTINCT tbl_name from sqlite_master where type='table' and tbl_name = ?";
		Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(tableName)});
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				exists = true;
				cursor.close();

				return exists;
			}
			cursor.close();
		}

		return exists;
	}
}
