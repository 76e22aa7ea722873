package com.zalvetro.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.util.Log;

import com.zalvetro.untils.StorePathUntil;
import com.zalvetro.untils.StringUntil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Data access for the item table and its three side tables (ignore, autosave, trashcan), all
 * through the one SQLiteDatabase obtained in the constructor.
 */
public class ItemDAO {

  public static final String TAG = "ItemDAO";

  private SQLiteDatabase db;
  private Context context;
  private SharedPreferences preferences;
  
  public static final String TABLE_NAME = "item";
  public static final String KEY_ID = "_id";

  // The other Columns
  public static final String DATETIME_COLUMN = "datetime"; 
  public static final String TITLE_COLUMN = "title";
  public static final String CONTENT_COLUMN = "content";
  public static final String FILENAME_COLUMN = "filename";
  public static final String MEDIA_LENGTH_COLUMN = "media_length";
  public static final String PHONE_COLUMN = "phone";
  public static final String TYPE_COLUMN = "type";
  public static final String EXTENSION_COLUMN = "extension";
  public static final String CLOUD_COLUMN = "cloud";
  public static final String STORE_COLUMN = "store";
      
  public static final String IGNORE_TABLE_NAME = "ignore";
  public static final String AUTOSAVE_TABLE_NAME = "autosave";
  
  public static final String TRASHCAN_TABLE_NAME = "trashcan";
  public static final String DELETE_DATE_COLUMN = "deletedate";
        
  // Create table
  public static final String CREATE_TABLE = 
    "CREATE TABLE " + TABLE_NAME + " (" +
	"_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
	DATETIME_COLUMN + " INTEGER NOT NULL, " +
	TITLE_COLUMN + " TEXT, " + 
	CONTENT_COLUMN + " TEXT, " + 
	FILENAME_COLUMN + " TEXT " +" NOT NULL, " + 
	MEDIA_LENGTH_COLUMN + " TEXT " +" NOT NULL, " +
	PHONE_COLUMN + " TEXT NOT NULL, " +
	TYPE_COLUMN + " TEXT NOT NULL, " +
	EXTENSION_COLUMN + " TEXT NOT NULL, " +
	CLOUD_COLUMN + " REAL, " +	
    STORE_COLUMN + " REAL" +    
	")";
  
  /**
   * Same shape as the autosave table. getContact reads both tables by position: _id, datetime,
   * phone.
   */
  public static final String CREATE_IGNORE_TABLE = 
	"CREATE TABLE " + IGNORE_TABLE_NAME + " (" +
	"_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
	DATETIME_COLUMN + " INTEGER NOT NULL, " +
	PHONE_COLUMN + " TEXT NOT NULL " +
	")";
  
  public static final String CREATE_AUTOSAVE_TABLE = 
		"CREATE TABLE " + AUTOSAVE_TABLE_NAME + " (" +
		"_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
		DATETIME_COLUMN + " INTEGER NOT NULL, " +
		PHONE_COLUMN + " TEXT NOT NULL " +
		")";
  
  /**
   * Mirrors the item columns in the same order and appends deletedate at index 11, which getTrash
   * depends on.
   */
  public static final String CREATE_TRASHCAN_TABLE = 
	   "CREATE TABLE " + TRASHCAN_TABLE_NAME + " (" +
	   "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
	   DATETIME_COLUMN + " INTEGER NOT NULL, " +
	   TITLE_COLUMN + " TEXT, " + 
	   CONTENT_COLUMN + " TEXT, " + 
	   FILENAME_COLUMN + " TEXT " +" NOT NULL, " + 
	   MEDIA_LENGTH_COLUMN + " TEXT " +" NOT NULL, " +
	   PHONE_COLUMN + " TEXT NOT NULL, " +
	   TYPE_COLUMN + " TEXT NOT NULL, " +
	   EXTENSION_COLUMN + " TEXT NOT NULL, " +
	   CLOUD_COLUMN + " REAL, " +	
	   STORE_COLUMN + " REAL, " +  
	   DELETE_DATE_COLUMN + " INTEGER NOT NULL " +
	")";  
  
  public ItemDAO(Context context) {
  	this.context = context;
  	preferences = PreferenceManager.getDefaultSharedPreferences(context); 
  	db = MyDBHelper.getDatabase(context);
  }

  // close db.
  public void close() {
    db.close(); 		
  } 

  // Insert a item.
  public Item insert(Context context,Item item) { 
    // Create a object ContentValues for save the new data need insert.
    ContentValues cv = new ContentValues();

    // Add the object to the new Object Values(cv).    
    cv.put(DATETIME_COLUMN, item.getDatetime());
    cv.put(TITLE_COLUMN, item.getTitle());
    cv.put(CONTENT_COLUMN, item.getContent());
    cv.put(FILENAME_COLUMN, item.getFileName());
    cv.put(MEDIA_LENGTH_COLUMN, item.getMediaLength());
    cv.put(PHONE_COLUMN, item.getPhone());
    cv.put(TYPE_COLUMN, item.getType());
    cv.put(EXTENSION_COLUMN, item.getExtension()); 
    cv.put(CLOUD_COLUMN, item.getCloud()); 	
    cv.put(STORE_COLUMN, item.getStore()); 

    // Insert a row of data
    long id = db.insert(TABLE_NAME, null, cv);

    // Set the defined Id Field, and return the information.
    item.setId(id);

    // The size cap runs after every insert, so rows with store 0 beyond the configured limit are
    // evicted at once, files included.
    checkDBLimit();
    return item;
  }
  
  // Insert other Tables.
  public Item insertOther(Item item,String tableName) { 
	// Create a object ContentValues for save the new data need insert.
	ContentValues cv = new ContentValues();

	// Stays -1 when a matching phone already exists, so callers can tell that the insert was
	// skipped.
	long id = -1;

	// Add the object to the new Object Values(cv).    
	cv.put(DATETIME_COLUMN, item.getDatetime());   
	cv.put(PHONE_COLUMN, item.getPhone());

	// The duplicate check is a substring LIKE, not equality. With "0912345678" stored, inserting
	// "12345" is skipped. A % or _ in the phone also acts as a wildcard.
	Item temp = getContactByPhone(tableName,item.getPhone());		
	if( temp == null ) {
		// Insert a row of data 
		id = db.insert(tableName, null, cv);	    
	}

	// Set the defined Id Field, and return the information.
	item.setId(id);
	return item;
  }
  
  // Insert trashcan
  public Item insertTrashcan(Item item) { 

    // Create a object ContentValues for save the new data need insert.
    ContentValues cv = new ContentValues();

    // Add the object to the new Object Values(cv).    
    cv.put(DATETIME_COLUMN, item.getDatetime());
    cv.put(TITLE_COLUMN, item.getTitle());
    cv.put(CONTENT_COLUMN, item.getContent());
    cv.put(FILENAME_COLUMN, item.getFileName());
    cv.put(MEDIA_LENGTH_COLUMN, item.getMediaLength());
    cv.put(PHONE_COLUMN, item.getPhone());
    cv.put(TYPE_COLUMN, item.getType());
    cv.put(EXTENSION_COLUMN, item.getExtension());
    cv.put(CLOUD_COLUMN, item.getCloud());
    cv.put(STORE_COLUMN, item.getStore());
    cv.put(DELETE_DATE_COLUMN, item.getDeleteDate());

    // insert a row of data.
    long id = db.insert(TRASHCAN_TABLE_NAME, null, cv);

    // Set the defined Id Field, and return the information.
    item.setId(id);     
    return item;
  }
  
  /**
   * Keeps at most N rows with store 0, where N is fileTempLimitList[index] and index comes from
   * the preference. With the default index "4", N is 100, so a 101st such row triggers one
   * eviction. A saved index outside 0..7, or a non-numeric one, throws before anything is deleted.
   */
  public void checkDBLimit() {
	// Database of storage files.
	int limitIndex = Integer.valueOf(preferences.getString(Constant.PREFENCE_FILE_TEMP_LIMIT, "4"));
    int limitCount = Integer.parseInt(Constant.fileTempLimitList(context)[limitIndex]);
	    
	String path = StorePathUntil.getSetPath(context, preferences);
	   
	// Each pass removes one row and its file, then re-reads the count, so the loop ends once the
	// count is back at the limit. The query has no ORDER BY, so the row removed is whichever store
	// 0 row SQLite returns first.
	while (getCount(0) > limitCount) {
      String where = STORE_COLUMN + "= 0";
      Cursor cursor = db.query(TABLE_NAME, null, where, null, null, null, null, null);     
      cursor.moveToFirst();
	  Item item = getRecord(cursor);
	  cursor.close();
	       
	  StorePathUntil.deleteFileAndDirectory(path + StringUntil.long2dateStr(item.getDatetime()) + "/" + item.getFileName());	       
      delete(TABLE_NAME, item.getId());
    }	
  }

  // Modify a item.
  public boolean update(String tableName, Item item) {
    // Create a object ContentValues, and Add the object to the new Object Values(cv).    
    ContentValues cv = new ContentValues();
    // Every item column is written from the object, so null strings overwrite stored values.
    // deletedate is never written, so a trashcan row keeps its old value.
    cv.put(DATETIME_COLUMN, item.getDatetime());
    cv.put(TITLE_COLUMN, item.getTitle());
    cv.put(CONTENT_COLUMN, item.getContent());
    cv.put(FILENAME_COLUMN, item.getFileName());
    cv.put(MEDIA_LENGTH_COLUMN, item.getMediaLength());
    cv.put(PHONE_COLUMN, item.getPhone());
    cv.put(TYPE_COLUMN, item.getType());
    cv.put(EXTENSION_COLUMN, item.getExtension());
    cv.put(CLOUD_COLUMN, item.getCloud());
    cv.put(STORE_COLUMN, item.getStore());

    // Set the Where conditions (KEY_ID)
    String where = KEY_ID + "=" + item.getId();

    // Effect to change the row for (tablename, the values of data, where conditions, where incoming parameters)
    // Not need to specify arguments, so where conditions just of the value of KEY_ID
    int changedRows = db.update(tableName, cv, where, null);

    // Return to change the data.
    return changedRows > 0;
  }

  // Delete objects of a for appoint ID
  public boolean delete(String tableName, long id) {
    // Delete object fo Set the Where conditions
    String where = KEY_ID + "=" + id;

    // Not need to specify arguments, so where conditions just of the value of KEY_ID
    int changedRows = db.delete(tableName, where, null);

    // True only if a row with that id existed in tableName.
    return changedRows > 0;
  }
  
  /**
   * The row is always read from the item table, whatever tableName is; only the final delete uses
   * tableName. The id must exist in the item table, because get returns null when it does not.
   */
  public void delete2Trashcan(String tableName, long id) {  
	// The trashcan is treated as on when the preference was never set.
	boolean isEnable = preferences.getBoolean(Constant.PREFENCE_TRASHCAN, true);
	if (isEnable) {
		Item item = get(TABLE_NAME,id);
		// The trash copy is marked cloud 0 and stamped with the delete time in milliseconds.
		item.setCloud(0);
		item.setDeleteDate(new Date().getTime());
		
		// Skips the copy when a trash row's filename already contains this filename, so repeated
		// deletes keep one trash entry. The source row is removed either way.
		Item temp = getTrashItemByFilename(TRASHCAN_TABLE_NAME, item.getFileName());
		if(temp == null)
			insertTrashcan(item);
		
		delete(tableName, id); 
		Log.i(TAG, "File delete2Trashcan:" + item.getFileName());
	} else {
		// With the trashcan off, the file is removed immediately from the folder named by
		// long2dateStr of the recording datetime, under the storage root.
		Item item = get(TABLE_NAME,id);
		// Add filename for path 
		String path = StorePathUntil.getSetPath(context, preferences) + StringUntil.long2dateStr(item.getDatetime()) + "/" +
	            item.getFileName();

		StorePathUntil.deleteFileAndDirectory(path);				
		delete(tableName, id);			
	}	
  }

  /**
   * Newest first by recording datetime, not by delete date.
   */
  public List<Item> getTrashcanAll() {
    List<Item> result = new ArrayList<Item>();

    // Not specify columns of return parameters columns = null, return all the columns
    // Not the where conditions of parameters where = null, and not specify arguments, 
    // Not a grouping, so the fifth grouping parameter for null.
    // Not an HAVING, without HAVING for the sixth parameters to null
    String orderBy = DATETIME_COLUMN + " DESC";
    Cursor cursor = db.query(TRASHCAN_TABLE_NAME, null, null, null, null, null, orderBy, null);

    // See the intermediate processing parameter values (restricted) and the order of the package into a List
    while (cursor.moveToNext()) {
      result.add(getTrash(cursor));
    }

    cursor.close();
    return result;
  }
  
  /**
   * Only _id, datetime and phone are filled on the returned items.
   */
  public List<Item> getIgnoreAll() {
	    List<Item> result = new ArrayList<Item>();

	    // Not specify columns of return parameters columns = null, return all the columns
	    // Not the where conditions of parameters where = null, and not specify arguments, 
	    // Not a grouping, so the fifth grouping parameter for null.
	    // Not an HAVING, without HAVING for the sixth parameters to null
	    String orderBy = DATETIME_COLUMN + " DESC";
	    Cursor cursor = db.query(IGNORE_TABLE_NAME, null, null, null, null, null, orderBy, null);

	    // See the intermediate processing parameter values (restricted) and the order of the package into a List
	    while (cursor.moveToNext()) {
	      result.add(getContact(cursor));
	    }

	    cursor.close();
	    return result;
  }
  
  /**
   * Only _id, datetime and phone are filled on the returned items.
   */
  public List<Item> getAutoSaveAll() {
	    List<Item> result = new ArrayList<Item>();

	    // Not specify columns of return parameters columns = null, return all the columns
	    // Not the where conditions of parameters where = null, and not specify arguments, 
	    // Not a grouping, so the fifth grouping parameter for null.
	    // Not an HAVING, without HAVING for the sixth parameters to null
	    String orderBy = DATETIME_COLUMN + " DESC";
	    Cursor cursor = db.query(AUTOSAVE_TABLE_NAME, null, null, null, null, null, orderBy, null);

	    // See the intermediate processing parameter values (restricted) and the order of the package into a List
	    while (cursor.moveToNext()) {
	      result.add(getContact(cursor));
	    }

	    cursor.close();
	    return result;
  }

  public List<Item> getAll() {
    List<Item> result = new ArrayList<Item>();

    // Not specify columns of return parameters columns = null, return all the columns
    // Not the where conditions of parameters where = null, and not specify arguments, 
    // Not a grouping, so the fifth grouping parameter for null.
    // Not an HAVING, without HAVING for the sixth parameters to null
    String orderBy = DATETIME_COLUMN + " DESC";
    Cursor cursor = db.query(TABLE_NAME, null, null, null, null, null, orderBy, null);

    // See the intermediate processing parameter values (restricted) and the order of the package into a List
    while (cursor.moveToNext()) {
      result.add(getRecord(cursor));
    }

    cursor.close();
    return result;
  }
  
  public List<Item> getAllStore(long store) {
	    List<Item> result = new ArrayList<Item>();

	    // store is concatenated into the SQL as a number; no argument is bound.
	    String where = STORE_COLUMN + "=" + store;

	    // Not specify columns of return parameters columns = null, return all the columns
	    // Not a grouping, so the fifth grouping parameter for null.
	    // Not an HAVING, without HAVING for the sixth parameters to null
	    String orderBy = DATETIME_COLUMN + " DESC";
	    Cursor cursor = db.query(TABLE_NAME, null, where, null, null, null, orderBy, null);

	    // See the intermediate processing parameter values (restricted) and the order of the package into a List
	    while (cursor.moveToNext()) {
	      result.add(getRecord(cursor));
	    }

	    cursor.close();
	    return result;
  }
  
  public List<Item> getAllStoreByPhone(long store, String phone) {
	    List<Item> result = new ArrayList<Item>();

	    // store is concatenated as a number. phone is bound as an argument and matches anywhere
	    // inside the stored number.
	    String where = STORE_COLUMN + "=" + store + " AND " + PHONE_COLUMN + " LIKE ?";

	    // Not specify columns of return parameters columns = null, return all the columns
	    // Not a grouping, so the fifth grouping parameter for null.
	    // Not an HAVING, without HAVING for the sixth parameters to null
	    String orderBy = DATETIME_COLUMN + " DESC";	    
	    Cursor cursor = db.query(TABLE_NAME, null, where, new String[] { "%" +phone+ "%" }, null, null, orderBy, null);

	    // See the intermediate processing parameter values (restricted) and the order of the package into a List
	    while (cursor.moveToNext()) {
	      result.add(getRecord(cursor));
	    }

	    cursor.close();
	    return result;
  }
  
  /**
   * Returns the newest match by datetime, or null. This is a substring match, so "a.amr" also
   * matches "ba.amr".
   */
  public Item getStoreItemByFilename(long store, String fileName) {
	   Item result = null;

	   String where = STORE_COLUMN + "=" + store + " AND " + FILENAME_COLUMN + " LIKE ?";

	   // Not specify columns of return parameters columns = null, return all the columns
	   // Not a grouping, so the fifth grouping parameter for null.
	   // Not an HAVING, without HAVING for the sixth parameters to null
	   String orderBy = DATETIME_COLUMN + " DESC";	    
	   Cursor cursor = db.query(TABLE_NAME, null, where, new String[] { "%" +fileName+ "%" }, null, null, orderBy, null);
	  
	   if(cursor.moveToFirst()) {
		   result = getRecord(cursor);
	   }    

	   cursor.close();
	   return result;
  }
  
  public List<Item> getAllPhone(String phone) {
    List<Item> result = new ArrayList<Item>();

    String where = PHONE_COLUMN + " LIKE ?";

    // Not specify columns of return parameters columns = null, return all the columns
    // Not a grouping, so the fifth grouping parameter for null.
    // Not an HAVING, without HAVING for the sixth parameters to null
    String orderBy = DATETIME_COLUMN + " DESC";	    
    Cursor cursor = db.query(TABLE_NAME, null, where, new String[] { "%" +phone+ "%" }, null, null, orderBy, null);

    // See the intermediate processing parameter values (restricted) and the order of the package into a List
    while (cursor.moveToNext()) {
      result.add(getRecord(cursor));
    }

    cursor.close();
    return result;
  }
  
  /**
   * Reads by position with getRecord, so only tables with the item column order work. Returns null
   * when no row has the id.
   */
  public Item get(String tableName, long id) {
    // Prepare the value will for the return of the item
	Item item = null;

    // Setting conditions
    String where = KEY_ID + "=" + id;

    // Perform inquiries for Set the parameters of the Where conditions, the 
    // Not need to specify arguments, so where conditions just of the value of KEY_ID  
    Cursor result = db.query(tableName, null, where, null, null, null, null, null);

    // Package into the queried results items, then back to the results
    if (result.moveToFirst()) {
      item = getRecord(result);
    }

    result.close();
    return item;
  }
  
  /**
   * Use only on the trashcan table, since getTrash reads index 11.
   */
  public Item getTrashItem(String tableName, long id) {
    // Prepare the value will for the return of the item
	Item item = null;

    // Setting conditions
    String where = KEY_ID + "=" + id;

    // Perform inquiries for Set the parameters of the Where conditions, the 
    // Not need to specify arguments, so where conditions just of the value of KEY_ID  
    Cursor result = db.query(tableName, null, where, null, null, null, null, null);

    // Package into the queried results items, then back to the results
    if (result.moveToFirst()) {
      item = getTrash(result);
    }

    result.close();
    return item;
  }
  
  /**
   * Returns the first trash row whose filename contains fileName, with no ordering applied, or
   * null.
   */
  public Item getTrashItemByFilename(String tableName, String fileName) {
	    // Prepare the value will for the return of the item
		Item item = null;

	    // Setting conditions
	    String where = FILENAME_COLUMN + " LIKE ?";

	    // Perform inquiries with the file name as the argument of the Where conditions
	    Cursor result = db.query(tableName, null, where, new String[] { "%" +fileName+ "%" }, null, null, null, null);

	    // Package into the queried results items, then back to the results
	    if (result.moveToFirst()) {
	      item = getTrash(result);
	    }

	    result.close();
	    return item;
  }
  
  /**
   * Returns the first row whose phone contains phone, or null. tableName must have phone at index
   * 2, as the ignore and autosave tables do.
   */
  public Item getContactByPhone(String tableName, String phone) {
	    // Prepare the value will for the return of the item
		Item item = null;

	    // Setting conditions
	    String where = PHONE_COLUMN + " LIKE ?";

	    // Perform inquiries with the phone as the argument of the Where conditions
	    Cursor result = db.query(tableName, null, where, new String[] { "%" +phone+ "%" }, null, null, null, null);

	    // Package into the queried results items, then back to the results
	    if (result.moveToFirst()) {
	      item = getContact(result);
	    }

	    result.close();
	    return item;
  }
  
  /**
   * Returns the first row SQLite yields with that store value, with no ordering applied, or null.
   */
  public Item getStore(long store) {
	    // Prepare the value will for the return of the item
		Item item = null;

	    // Setting conditions
	    String where = STORE_COLUMN + "=" + store;

	    // Perform inquiries for Set the parameters of the Where conditions, the 
	    // Not need to specify arguments, so where conditions just of the value of STORE_COLUMN  
	    Cursor result = db.query(TABLE_NAME, null, where, null, null, null, null, null);

	    // Package into the queried results items, then back to the results
	    if (result.moveToFirst()) {
	      item = getRecord(result);
	    }

	    result.close();
	    return item;
  }
  
  // Convert to the current item.
  public Item getRecord(Cursor cursor) {
    // Create an item instance
    Item result = new Item();
    // Indexes follow the CREATE_TABLE column order, 0 for _id through 10 for store; adding or
    // reordering columns means changing these. cloud and store are declared REAL but read with
    // getLong.
    result.setId(cursor.getLong(0));
    result.setDatetime(cursor.getLong(1));
    result.setTitle(cursor.getString(2));
    result.setContent(cursor.getString(3));
    result.setFileName(cursor.getString(4));
    result.setMediaLength(cursor.getString(5));
    result.setPhone(cursor.getString(6)); 
    result.setType(cursor.getString(7)); 
    result.setExtension(cursor.getString(8));
    result.setCloud(cursor.getLong(9));
    result.setStore(cursor.getLong(10));
    
    return result;
  }
  
  // Convert to the current contact.
  public Item getContact(Cursor cursor) {
    // create an item instance.
    Item result = new Item();
    result.setId(cursor.getLong(0));
    result.setDatetime(cursor.getLong(1));
    result.setPhone(cursor.getString(2));

    return result;
  }
  
  // Convert to the current item.
  public Item getTrash(Cursor cursor) {
    // create an item instance.
    Item result = new Item();
    result.setId(cursor.getLong(0));
    result.setDatetime(cursor.getLong(1));
    result.setTitle(cursor.getString(2));
    result.setContent(cursor.getString(3));
    result.setFileName(cursor.getString(4));
    result.setMediaLength(cursor.getString(5));
    result.setPhone(cursor.getString(6)); 
    result.setType(cursor.getString(7)); 
    result.setExtension(cursor.getString(8));
    result.setCloud(cursor.getLong(9));
    result.setStore(cursor.getLong(10));
    // deletedate is the twelfth column and exists only in the trashcan table.
    result.setDeleteDate(cursor.getLong(11));

    return result;
  }

  public int getCount(long store) {
    int result = 0;
    
    String where = STORE_COLUMN + "=" + store;  
    // COUNT(*) always yields one row, so the result is 0 when nothing matches.
    Cursor cursor = db.rawQuery( "SELECT COUNT(*) FROM " + TABLE_NAME + " WHERE "+where, null);
    if(cursor.moveToNext()){
      result = cursor.getInt(0);
    }
    cursor.close();
    
    return result;
  }  

  /**
   * Empty body; calling it has no effect.
   */
  public void sample() {
 
  }
}
