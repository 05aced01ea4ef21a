/*
 * Wraps one table of the app's SQLite database. Each instance holds a table name and runs inserts,
 * updates, deletes, queries, counts and schema changes against the handle from the shared
 * DataBaseHelper singleton. All instances share static lock state, so lock and unlock act as one
 * process-wide mutex. A thread that has called beginTransaction passes through further lock calls
 * until it calls endTransaction. The static nextEntityID and the method updateEntityID keep a
 * running negative entity ID in SharedPreferences and mirror it into the sequence table.
 */
package gt.ingros.fatalien.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteException;

import gt.ingros.fatalien.services.Log;
import gt.ingros.fatalien.services.Root;

import junit.framework.Assert;

public class BaseModel extends Root {
    
    /**
     * Static, so every constructor call reassigns it; DataBaseHelper.Instance returns the same
     * object each time once it exists.
     */
    private static DataBaseHelper mDH;

    private String mTableName;
    
    private static String ENTITY_SESSION_KEY = "entity_session_key";

    private static Object mSynchObj = new Object();
    /**
     * Guarded by mSynchObj; it stays at 0 or 1, because lock waits for 0 before incrementing.
     */
    private static int mSynchCounter = 0;
    /**
     * Thread ID of the thread that opened the current transaction, or 0 when none is open.
     */
    private static long mCurrTransactionId = 0;

    public BaseModel(Context ctx, String tableName)
    {
    	super(ctx);
        mTableName = tableName;
        mDH = DataBaseHelper.Instance(ctx);
    }

    public BaseModel(Context ctx)
    {
    	super(ctx);
        mTableName = "";
        mDH = DataBaseHelper.Instance(ctx);
    }

    public String getTableName() { return mTableName; }
    public BaseModel setTableName(String tableName)
    {
        this.mTableName = tableName;
        return this;
    }

    public void lock() {  lock(""); }
    
    /**
     * Waits until the lock is free, then takes it. The transaction-owning thread skips both the
     * wait and the increment. Because of this, count, max and lastRowId called inside its own
     * transaction do not block against the lock taken in beginTransaction. The name argument is
     * not used in the body.
     */
    public void lock(String name) 
    {
    	try {
	    	long currId = Thread.currentThread().getId();
	    	if (mCurrTransactionId == 0 || mCurrTransactionId != currId)
	    	{
	    		synchronized (mSynchObj) 
	    		{
	    			while(mSynchCounter > 0)
	    				mSynchObj.wait();
	    			mSynchCounter++;
	    		}			
	    	}
    	} catch (InterruptedException e) {
    		Log.e("DB Lock error name = [%s], message = [%s]", e.getMessage());
    	}
    }

	public void unlock() { unlock(""); }
    
    /**
     * Mirrors lock: only threads other than the transaction owner decrement. Reaching zero wakes
     * every waiter so one of them can take the lock.
     */
    public void unlock(String name) 
	{
    	try {
	    	long currId = Thread.currentThread().getId(); 
	    	if (mCurrTransactionId == 0 || mCurrTransactionId != currId)
	    	{
	    		synchronized (mSynchObj) 
	    		{
	    			if (--mSynchCounter <= 0)
	    				mSynchObj.notifyAll();
	    		}	 		   				
	    	}
    	} catch (Exception e) {
    		Log.e("DB Unlock error name = [%s], message = [%s]", e.getMessage());
    	}
    }

    /**
     * Returns true only when this call opened the transaction; a nested call on the owning thread
     * returns false and does nothing. The lock is taken before mCurrTransactionId is set, so
     * lock() still counts this acquisition.
     */
    public boolean beginTransaction()
    {
    	boolean out = false;
 		long currId = Thread.currentThread().getId(); 
    	if (mCurrTransactionId != currId)
    	{
			lock();
			mCurrTransactionId = currId;
			SQLiteDatabase db = openDataBase();
			db.beginTransaction();
			out = true;
    	}
    	return out;
    }
    /**
     * The owner ID is cleared first so that unlock() really decrements the counter. The SQLite
     * transaction ends after the lock is released and commits only if setTransactionSuccessful was
     * called on this thread. Calls from other threads are ignored.
     */
    public void endTransaction()
    {   
 		long currId = Thread.currentThread().getId(); 
    	if (mCurrTransactionId == currId)
    	{
	    	mCurrTransactionId = 0;
	    	unlock();
			SQLiteDatabase db = openDataBase();
			db.endTransaction();
    	}    	
    }
    
    public boolean isTransactionActive()
    {
		long currId = Thread.currentThread().getId(); 
		return mCurrTransactionId >= 0 && mCurrTransactionId == currId;
    }
    
    public void setTransactionSuccessful()
    {
		SQLiteDatabase db = openDataBase();
		db.setTransactionSuccessful();
    }
    
    public SQLiteDatabase openDataBase() { return mDH.openDataBase(); }
    protected void closeDataBase() { mDH.close(); } 
    
    /**
     * Each call builds a new InsertHelper bound to the current table name.
     */
    protected DatabaseUtils.InsertHelper getIH() { return new DatabaseUtils.InsertHelper(openDataBase(), mTableName); }

    /**
     * Returns the row ID from SQLiteDatabase.insert, which is -1 on failure; 0 only when no
     * database handle came back.
     */
    public long insert(ContentValues initialValues)
    {
        long result = 0;
        SQLiteDatabase db = openDataBase();
    	if (db != null)
    	   result = db.insert(mTableName, null, initialValues);
    	return result;
    }

    /**
     * Returns the number of rows changed, or 0 when no handle came back.
     */
    public long update(ContentValues initialValues, String whereClause, String[] whereArgs) 
    { 
    	long result = 0;
        SQLiteDatabase db = openDataBase();
    	if (db != null)
    		result = db.update(mTableName, initialValues, whereClause, whereArgs); 
    	return result;
    }
    
    /**
     * True only when at least one row matched and was removed.
     */
    public boolean delete(String whereClause, String[] args) 
    {
    	boolean result = false;
    	SQLiteDatabase db = openDataBase();
    	if (db != null)
    	{
    	   	if (db.delete(mTableName, whereClause, args) > 0)
    	   		result = true;
    	   	else
    	   		result = false;
    	}
    	return result;
    }

	/**
	 * Removes every row but keeps the table; returns false for a table that was already empty.
	 */
	public boolean deleteAll() {
        boolean result = false;
        SQLiteDatabase db = openDataBase();
        if (db != null)
        {
            if (db.delete(mTableName, null, null) > 0)
                result = true;
            else
                result = false;
        }
        return result;
    }

    /**
     * Cursors come back already on their first row, and the caller must close them. The schema
     * methods below send CREATE, ALTER and DROP statements through query(String, String[]) and
     * close the cursor it returns.
     */
    public Cursor query(String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy)
    {
        Cursor result = null;
        SQLiteDatabase db = openDataBase();
        if (db != null)
        	result = db.query(mTableName, columns, selection, selectionArgs, groupBy, having, orderBy);
        if (result!=null) result.moveToFirst();
        return result;
    }

    public Cursor query(String sql, String[] args)
    {
    	Cursor result = null;
        SQLiteDatabase db = openDataBase();
        if (db != null)
        	result = db.rawQuery(sql, args);
        if (result!=null) result.moveToFirst();
        return result;
    }

    public long count() { return count("", null); }
    
    /**
     * where must not be null, because it is trimmed; a blank where counts the whole table.
     * Example: count("age > ?", {"30"}) runs "select count(*) from <table> where age > ?". The
     * lock is held around the query and released on every way out. A SQLiteDoneException is
     * printed and leaves the result at 0.
     */
    public int count(String where, String[] args)
    {
        int result = 0;
        lock();
        SQLiteDatabase db = openDataBase();
        if (db != null)
        {
            String sql = "select count(*) from " + mTableName;
            sql += ((where.trim().length() > 0) ? (" where " + where) : ("") );
            try 
            {
                Cursor cursor = db.rawQuery(sql, args);
                if (cursor.getCount() > 0)
                {
                	cursor.moveToFirst();
                	result = cursor.getInt(0); 
                }
                cursor.close();
            }
            catch (SQLiteDoneException e) { e.printStackTrace(); }
            // Any other error, such as a bad where clause, unlocks and goes to the caller.
            catch (SQLiteException e) { unlock(); throw e; }
        }
        unlock();
        return result;
    }
    
    /**
     * Same shape as count; field is pasted into the SQL unquoted. A NULL maximum from an empty or
     * fully filtered table reads as 0 through getInt.
     */
    public int max(String field, String where, String[] args)
    {
        int result = 0;
        lock();
        SQLiteDatabase db = openDataBase();
        if (db != null)
        {
            StringBuilder sql = new StringBuilder();
            sql.append("select max(").append(field).append(") from ").append(mTableName);
            if (where.trim().length() > 0) sql.append(" where ").append(where);
            try 
            {
                Cursor cursor = db.rawQuery(sql.toString(), args);
                if (cursor.getCount() > 0)
                {
                	cursor.moveToFirst();
                	result = cursor.getInt(0); 
                }
                cursor.close();
            }
            catch (SQLiteDoneException e) { e.printStackTrace(); }
            catch (SQLiteException e) { unlock(); throw e; }
        }
        unlock();
        return result;
    }
    
    /**
     * Reads max(rowid) under the lock and returns 0 for an empty table. getInt truncates the value
     * to int before it is widened to long.
     */
    public long lastRowId()
    {
        long result = 0;
        lock();
        SQLiteDatabase db = openDataBase();
        if (db != null)
        {
            String sql = "select max(rowid) from " + mTableName;
            try 
            {
                Cursor cursor = db.rawQuery(sql, null);
                if (cursor.getCount() > 0)
                {
                	cursor.moveToFirst();
                	result = cursor.getInt(0); 
                }
                cursor.close();
            }
            catch (SQLiteDoneException e) { e.printStackTrace(); }
            catch (SQLiteException e) { unlock(); throw e; }
        }
        unlock();
    	return result;
    }


    /**
     * Each call steps the stored value down by one and saves it, so the IDs handed out are
     * negative. With nothing stored, the first call returns -2 and the next -3. apply() updates
     * the in-memory preferences at once, so the next call sees the new value even before it
     * reaches disk.
     */
    public static Integer nextEntityID(Context context){
    	SharedPreferences entityKey = context.getSharedPreferences(BaseModel.ENTITY_SESSION_KEY, 0); 
    	Integer entityId = entityKey.getInt(ENTITY_SESSION_KEY, -1) - 1;
    	
    	SharedPreferences.Editor editor = context.getSharedPreferences(BaseModel.ENTITY_SESSION_KEY, 0).edit();

        editor.putInt(ENTITY_SESSION_KEY, entityId);
        editor.apply();
        return entityId;
    }

    /**
     * Syncs the stored counter with row 1, column val, of the sequence table. If there is no row,
     * the preference value is inserted (0 if it was never set). If the row exists and the
     * preference is not negative, the preference takes the table's value; if the preference is
     * negative, the table takes the preference's. Example: preference -9 and table -4 set the
     * table to -9. An unset preference with table -9 sets the preference to -9, so nextEntityID
     * next returns -10.
     */
    public void updateEntityID() {
    	final String COLUMN = "val";
        final Integer ROW_ID = 1;
    	final String[] ARGS = new String[] { String.valueOf(ROW_ID) };

    	SharedPreferences entityKey = getContext().getSharedPreferences(BaseModel.ENTITY_SESSION_KEY, 0); 
    	
        SQLiteDatabase db = openDataBase();
        if (db != null) {
            ContentValues values = new ContentValues();
            Integer entityId = entityKey.getInt(ENTITY_SESSION_KEY, 0);

            Cursor cursor = db.query(
                    Config.SEQUENCE_TABLE, new String[] { COLUMN },
                    "rowid = ?", ARGS,
                    null, null, null
            );

            // Positions the cursor so that cursor.getInt(0) in the else branch reads the stored
            // value.
            cursor.moveToFirst();

            if (cursor.getCount() <= 0) {
                values.put(COLUMN, entityId);
                db.insert(Config.SEQUENCE_TABLE, null, values);
            } else {
            	if (entityId >= 0) {
	                SharedPreferences.Editor editor = getContext().getSharedPreferences(
	                		BaseModel.ENTITY_SESSION_KEY, 0).edit();
	                editor.putInt(ENTITY_SESSION_KEY, cursor.getInt(0));
	                // commit writes synchronously, unlike the apply in nextEntityID.
	                editor.commit();	                
            	} else {
	                values.put(COLUMN, entityId);
	                db.update(Config.SEQUENCE_TABLE, values, "rowid = ?", ARGS);            		
            	}
            }

            cursor.close();
        }
    }
    
    /**
     * Probes the column with a select; if that throws, for example because the column is missing,
     * the column is added with ALTER TABLE. An existing column leaves the table untouched, so
     * repeated calls do no harm. column and type are pasted into the SQL unquoted.
     */
    public BaseModel addColumn(String column, String type) {
		Cursor cursor = null;
		try {
			cursor = query("select " + column + " from " + mTableName, null);
		} catch (Exception e){
			if (cursor != null && !cursor.isClosed())
				cursor.close();
			
			cursor = query("ALTER TABLE " + mTableName + " ADD COLUMN " + column + " " + type, null);
		} finally {
			if (cursor != null && !cursor.isClosed()){
				cursor.close();
			}
		}
		return this;
	}
    

	
	/**
	 * id holds the column names and fields the matching type clauses; both must have the same
	 * non-zero length. The table is created only when selecting from it throws, so an existing
	 * table is kept as it is. Example: id {"_id","name"} with fields {"INTEGER PRIMARY
	 * KEY","TEXT"} gives "CREATE TABLE t (_id INTEGER PRIMARY KEY, name TEXT)".
	 */
	public BaseModel createTable(String[] id, String[] fields){
		Assert.assertTrue(id.length > 0);
		Assert.assertTrue(id.length == fields.length);

		Cursor cursor = null;
		try {
			cursor = query("select * from " + this.mTableName, null);
		} catch (SQLiteException e){
			if (cursor != null && !cursor.isClosed())
				cursor.close();

			StringBuilder sql = new StringBuilder();
			sql.append("CREATE TABLE ").append(this.mTableName).append(" (");
			for(int i = 0; i < fields.length; i++){
				sql.append(id[i]).append(" ").append(fields[i]);

				// Puts a comma between entries, never after the last one.
				if (fields.length > 1 && i < fields.length -1){
					sql.append(", ");
				}

			}
			sql.append(")");

			cursor = query(sql.toString(), null);
		} finally {
			if (cursor != null && !cursor.isClosed()){
				cursor.close();
			}
		}
		return this;
	}



	/**
	 * Rebuilds the table: it copies into <name>_temp, drops the original and renames the copy.
	 * Only the columns listed in id are copied, so columns left out of the new schema lose their
	 * data. Every listed column must already exist in the old table, or the INSERT ... SELECT
	 * fails. mTableName points at the temp name while createTable runs and is set back at the end.
	 */
	public BaseModel recreateTable(String[] id, String[] fields) {
		String mainName = this.mTableName;
		String tempName = this.mTableName + "_temp";

		this.setTableName(tempName).createTable(id, fields);

		StringBuilder strColumns = new StringBuilder();

		for (int i = 0; i < id.length; i++){
			strColumns.append(id[i]).append(i < id.length-1?", ":"");
		}

		StringBuilder insertSelect = new StringBuilder();
			insertSelect.append("INSERT INTO ").append(tempName).append(" (")
						.append(strColumns).append(") ")
						.append("SELECT ").append(strColumns).append(" FROM ")
						.append(mainName);
		query(insertSelect.toString(), null).close();

		query("drop table " + mainName, null).close();

		StringBuilder newTable = new StringBuilder();
			newTable.append("ALTER TABLE ").append(tempName)
					.append(" RENAME TO ").append(mainName);
		query(newTable.toString(), null).close();

		this.setTableName(mainName);

		return this;
	}

	/**
	 * The DROP runs only when the select finds at least one row, so an empty table stays in place.
	 * A missing table is printed and ignored.
	 */
	public BaseModel dropTable(){
		Cursor cursor = null;
		try {
			cursor = query("select * from " + this.mTableName, null);
			cursor.moveToFirst();
			if (cursor.getCount() > 0){
				cursor.close();
				cursor = query("drop table " + this.mTableName, null);
			}
		} catch (SQLiteException e){
			e.printStackTrace();
		} finally {
			if (cursor != null && !cursor.isClosed()){
				cursor.close();
			}
		}
		return this;
	}

	/**
	 * Replaces any index with this name by a UNIQUE index over the given columns, in the given
	 * order. An empty column list just removes the index. SQL errors, such as existing duplicate
	 * values, are printed and swallowed.
	 */
	public BaseModel createIndex(String _sName, String[] _sFieldNames){
		Cursor cursor = null;
		try{

			cursor = query("drop index if exists " + _sName, null);
			cursor.close();

			if (_sFieldNames.length > 0){
				StringBuilder sql = new StringBuilder();
				sql.append("CREATE UNIQUE INDEX ").append(_sName)
				   .append(" ON ").append(this.mTableName).append(" (");
				for (int i = 0; i < _sFieldNames.length; i++) {
					sql.append(_sFieldNames[i]).append(i < _sFieldNames.length - 1 ? ", " : "");
				}
				sql.append(")");
				cursor = query(sql.toString(), null);

				cursor.close();
			}
		} catch (SQLiteException e){
			e.printStackTrace();
		} finally {
			if (cursor != null && !cursor.isClosed()){
				cursor.close();
			}
		}
		return this;
	}
}
