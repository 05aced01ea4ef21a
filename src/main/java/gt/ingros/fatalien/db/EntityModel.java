/*
 * Maps annotated entity classes onto SQLite tables through reflection, with one EntityModel per
 * table held in a static registry that init fills. The constructor turns MapTable and MapField
 * annotations into EntityField descriptors, then resolves each column's InsertHelper index and
 * cursor index once, so later reads and writes go by position. Reads pass through queryEntity,
 * which hides rows marked deleted, and createEntity, which calls setters; writes go through
 * bindEntity, which calls getters. Changes are tracked in a status column using the ROW_ codes,
 * and selectChangedEntities returns the rows still pending. Each database operation runs between
 * lock and unlock calls.
 */
package gt.ingros.fatalien.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import gt.ingros.fatalien.services.H;
import gt.ingros.fatalien.services.Session;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class EntityModel<T extends BaseEntity> extends BaseModel {

	/**
	 * Keyed by the MapTable name and filled by init, so get returns null for a class that was not
	 * listed in Config.CLASSES or before init has run.
	 */
	private static Map<String, EntityModel<?>> mTables = new HashMap<String, EntityModel<?>>();
	
	// Type of fields
	public static final int TYPE_INTEGER = 1;
	public static final int TYPE_LONG    = 2;
	public static final int TYPE_FLOAT   = 3;
	public static final int TYPE_DOUBLE  = 4;
	public static final int TYPE_BOOLEAN = 5;
	public static final int TYPE_VARCHAR = 6;
	/**
	 * Dates are bound and read as Long, exactly like TYPE_LONG; TYPE_VARCHAR and any unknown code
	 * fall into the String default branch.
	 */
	public static final int TYPE_DATE    = 7;
	
	// Change status
	public static final int ROW_UNCHANGED = 0;
	public static final int ROW_INSERT    = 1;
	public static final int ROW_UPDATE    = 2;
	/**
	 * A row at ROW_DELETE stays in the table but queryEntity filters it out; a row still at
	 * ROW_INSERT is removed outright instead, in updateStatus.
	 */
	public static final int ROW_DELETE    = 3;
	
	// Categories
	public static final int TABLE_CLASSIC = 1;
	public static final int TABLE_FTS3    = 2;
	/**
	 * All three categories currently take the same path through queryEntity.
	 */
	public static final int TABLE_VIEW    = 3;
	
	private Class<T> mEntityClass = null;
	/**
	 * Filled by the constructor in a fixed order: primary key, status, then each mapped field in
	 * mFields iteration order; the cursor indexes in Index_S follow this order.
	 */
	private String[] mColumns = {""};
	/**
	 * Keyed by column name, so two Java fields mapped to the same column leave only the last one
	 * read.
	 */
	private Map<String, EntityField> mFields = new HashMap<String, EntityField>();
	/**
	 * Key and status descriptors are built from MapTable and are kept out of mFields, so each
	 * binder handles them separately.
	 */
	private EntityField mPrimaryKey;
	private EntityField mStatusField;
	/**
	 * The position of the class in Config.CLASSES, given by init.
	 */
	private Integer mSyncOrder;
	private int mTableType = TABLE_CLASSIC;
	
	
	/**
	 * The class must carry MapTable, because its name is the registry key.
	 */
	public static EntityModel get(Class<? extends BaseEntity> entity){
		String table_name = entity.getAnnotation(MapTable.class).name();
		return mTables.get(table_name);
	}
	
	/**
	 * Runs in three steps: the before-hook on a version change, building the models, then the
	 * after-hook that also stores the version. Any exception is printed and swallowed, so a class
	 * that fails to load leaves it and every later class unregistered.
	 */
	@SuppressWarnings("unchecked")
	public static void init(Context context) {
		try {
			updateDatabase(context);
			if (mTables == null || mTables.size() <= 0) {// Build the table models only once
				new BaseModel(context).updateEntityID();
				int iCount = Config.CLASSES.length;
				for (int i = 0; i < iCount; i++) {
					// The loop index becomes the sync order, so reordering Config.CLASSES changes
					// getSyncOrder for each model.
					Class<? extends BaseEntity> cEntityClass = (Class<? extends BaseEntity>) Class.forName(Config.ENTITY_PACKAGE + "." + Config.CLASSES[i]);
					String table_name = cEntityClass.getAnnotation(MapTable.class).name();
					EntityModel<?> cEntity = new EntityModel(context, cEntityClass, i);
					mTables.put(table_name, cEntity);
				}
			}
			postUpdateDatabase(context);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public Integer getSyncOrder(){
		return mSyncOrder;
	}
	
	/**
	 * Each entry of Config.CLASSES is used directly as the table name of a delete statement; rows
	 * are removed physically, with no status marking.
	 */
	public static void clearDatabase(Context context) {
		BaseModel model = new BaseModel(context, "");
		String sDeleteTables = "delete from %1$s;";
		String sSQL;
		for (String table:Config.CLASSES) {
			sSQL = String.format(sDeleteTables, table);
			model.query(sSQL, null).close();
		}
	}
	
	/**
	 * Config.before runs only when the installed versionCode differs from the stored one. The
	 * version is not saved here, so postUpdateDatabase sees the same mismatch. If the package
	 * lookup fails, nothing runs.
	 */
	@SuppressWarnings("deprecation")
	private static void updateDatabase(Context context) {

		int iPreviousVersionCode = Session.getInt(context, "app_version_code");
		PackageInfo pInfo = null;
		try {
			pInfo = context.getPackageManager().getPackageInfo(H.getPackageName(context), 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (pInfo != null) {
			if (pInfo.versionCode != iPreviousVersionCode) {
				Config.before(context);
			}
		}
	}
	
	/**
	 * Stores the new version after Config.after. Example: stored 5, installed 6 gives before,
	 * build, after, then stores 6; on the next start 6 equals 6 and neither hook runs.
	 */
	private static void postUpdateDatabase(Context context) {

		int iPreviousVersionCode = Session.getInt(context, "app_version_code");
		PackageInfo pInfo = null;
		try {
			pInfo = context.getPackageManager().getPackageInfo(H.getPackageName(context), 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if (pInfo != null) {
			if (pInfo.versionCode != iPreviousVersionCode) {
				Config.after(context);
				Session.setInt(context, "app_version_code", pInfo.versionCode);
			}
		}
	}
	
	/**
	 * Only a class carrying MapTable gets a table name, descriptors and indexes; otherwise
	 * mPrimaryKey and mStatusField stay null.
	 */
	public EntityModel(Context context, Class<T> entity, Integer iSyncOrder) {
		super(context, "");
		mSyncOrder = iSyncOrder;
		mEntityClass = entity;
		if (mEntityClass.isAnnotationPresent(MapTable.class)) {
			this.setTableName(mEntityClass.getAnnotation(MapTable.class).name());
			mTableType = mEntityClass.getAnnotation(MapTable.class).table();
			mPrimaryKey = new EntityField();
			mPrimaryKey.FieldType = TYPE_INTEGER;
			mPrimaryKey.EntityField = "_id";
			mPrimaryKey.TableField = mEntityClass.getAnnotation(MapTable.class).primary();
			
			mStatusField = new EntityField();
			mStatusField.FieldType = TYPE_INTEGER;
			mStatusField.EntityField = "_status";
			mStatusField.TableField = mEntityClass.getAnnotation(MapTable.class).status();
			
			initFieldsByEntity(mEntityClass);
			// With sync set, the direct superclass's MapField fields are mapped too, one level up
			// only.
			if(entity.getAnnotation(MapTable.class).sync()){
				initFieldsByEntity((Class<T>)mEntityClass.getSuperclass());
			}
			
			// The two extra slots hold the primary key and status columns.
			int iFieldSize = mFields.size() + 2;
			if (iFieldSize > 0) {
				try {
					lock();
					DatabaseUtils.InsertHelper ih = getIH();
					int iCursor = 0;
					mColumns = new String[iFieldSize];
					mColumns[iCursor] = mPrimaryKey.TableField;
					iCursor++;
					mColumns[iCursor] = mStatusField.TableField;
					iCursor++;
					for (EntityField field : mFields.values()) {
						// Index_I is the InsertHelper column position that
						// bindEntity(InsertHelper, T) uses.
						field.Index_I = ih.getColumnIndex(field.TableField);
						mColumns[iCursor] = field.TableField;
						iCursor++;
					}
					mPrimaryKey.Index_I = ih.getColumnIndex(mPrimaryKey.TableField);
					mStatusField.Index_I = ih.getColumnIndex(mStatusField.TableField);
					
					// "0 = 1" matches no rows but still yields a cursor with the mColumns layout,
					// which gives the Index_S positions that createEntity reads.
					Cursor c = this.query(mColumns, "0 = 1", null, null, null, null);
					for (EntityField field : mFields.values()) {
						field.Index_S = c.getColumnIndex(field.TableField);
					}
					mPrimaryKey.Index_S = c.getColumnIndex(mPrimaryKey.TableField);
					mStatusField.Index_S = c.getColumnIndex(mStatusField.TableField);
					c.close();
				}catch(Exception e){
					e.printStackTrace();
				} finally {
					unlock();
				}
			}
		}
	}
	
	/**
	 * Each MapField field becomes an EntityField whose accessor suffix is the Java name minus its
	 * first character, e.g. field mName gives Name, hence getName and setName. The parent class is
	 * kept only if it carries MapTable.
	 */
	private void initFieldsByEntity(Class<T> entity) {
		Field[] f = entity.getDeclaredFields();
		int j = f.length;
		for (int i = 0; i < j; i++) {
			if (f[i].isAnnotationPresent(MapField.class)) {
				MapField mapField = f[i].getAnnotation(MapField.class);
				EntityField field = new EntityField();
				field.FieldType = mapField.type();
				field.TableField = mapField.name();
				field.ParentClass = null;
				if (mapField.parent().isAnnotationPresent(MapTable.class)) {
					field.ParentClass = mapField.parent();
				}
				String s = f[i].getName();
				field.EntityField = s.substring(1, s.length());

				mFields.put(field.TableField, field);
			}
		}
	}
	public Map<String, EntityField> getFields() {
		return mFields;
	}

	/**
	 * Searches the entity class, then its direct superclass only, and returns null if neither
	 * declares the method; invoking that null lands in the caller's catch block.
	 */
	private Method getMethod(String methodName, Class<?>... methodTypes){
		Method m = null;
		
		try {
			m = mEntityClass.getDeclaredMethod(methodName, methodTypes);
		} catch (NoSuchMethodException e) {
			try{
			m = mEntityClass.getSuperclass().getDeclaredMethod(methodName, methodTypes);
			}catch(NoSuchMethodException ex){
				m = null;
			}
		}
		return m;
	}
	
	/**
	 * Adds the not-deleted filter. Example: "name = ?" becomes "(name = ?) AND _status != 3". SQL
	 * never treats a comparison with NULL as true, so rows whose status is NULL are left out as
	 * well. An unknown table type returns a null cursor.
	 */
	public Cursor queryEntity(String selection, String[] selectionArgs, String groupBy,
			String having, String orderBy) {
		Cursor c = null;
		switch(mTableType){
		case TABLE_CLASSIC:
		case TABLE_FTS3:
		case TABLE_VIEW:{
			String defaultSelection = mStatusField.TableField+" != "+String.valueOf(ROW_DELETE);
			if(selection != null && selection.trim().length() > 0){
				selection = "("+selection+") AND "+defaultSelection;
			} else {
				selection = defaultSelection;
			}
			c = query(mColumns, selection, selectionArgs, groupBy, having, orderBy);
		}
		}
		return c;
	}
	
	/**
	 * Returns an empty list when nothing matches or an error is printed.
	 */
	public ArrayList<T> selectEntities(String where, String[] params, String order) {
		ArrayList<T> l = new ArrayList<T>();
		try {
			lock("selectEntities : " + getTableName());
			Cursor c =  queryEntity(where, params, null, null, order);
			if (c.getCount() > 0) {
				c.moveToFirst();
				do {
					T e = createEntity(c);
					l.add(e);
				} while (c.moveToNext());
			}
			c.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			unlock("selectEntities : " + getTableName());
		}
		return l;
	}

	/**
	 * Returns the first matching row only, or null.
	 */
	public T selectEntity(String where, String[] params) {
		T e = null;
		try {
			lock("selectEntity : " + getTableName());
			Cursor c = queryEntity(where, params, null, null, null);
			if (c.getCount() > 0) {
				c.moveToFirst();
				e = createEntity(c);
			}
			c.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			unlock("selectEntity : " + getTableName());
		}
		return e;
	}

	/**
	 * Raw SQL skips the deleted filter, and createEntity reads by Index_S, so the query must
	 * return columns in mColumns order; columnsForSql builds that list.
	 */
	public ArrayList<T> selectEntitiesBySql(String sql, String[] params) {
		ArrayList<T> l = new ArrayList<T>();
		try {
			lock("selectEntitiesBySql : " + getTableName());
			Cursor c = query(sql, params);
			if (c.getCount() > 0) {
				c.moveToFirst();
				do {
					T e = createEntity(c);
					l.add(e);
				} while (c.moveToNext());
			}
			c.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			unlock("selectEntitiesBySql : " + getTableName());
		}
		return l;
	}

	public T selectEntityBySQL(String SQL, String[] selectArgs){
		T e = null;
		try {
			lock("selectEntityBySQL : " + getTableName());
			Cursor c = query(SQL, selectArgs);
			if (c.getCount() > 0) {
				c.moveToFirst();
				e = createEntity(c);
			}
			c.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			unlock("selectEntityBySQL : " + getTableName());
		}
		return e;
	}

	/**
	 * Opens its own transaction only when none is active, so it can nest inside a caller's
	 * transaction. Exceptions are not caught: the transaction ends without being marked
	 * successful, unlock runs, and the exception propagates. A null entity returns false.
	 */
	public boolean insertEntity(T entity) {
		boolean b = false;
		if (entity != null) {
			lock("insertEntity : " + getTableName());
			SQLiteDatabase db = openDataBase();
			boolean bTransactionActived = isTransactionActive();
			if (!bTransactionActived) {
				db.beginTransaction();
			}
			try {
				DatabaseUtils.InsertHelper ih = getIH();
				ih.prepareForInsert();
				bindEntity(ih, entity);
				long i = ih.execute();
				System.out.println("newId");
				// The status becomes ROW_INSERT only when the new row id equals the entity id.
				// Example: id 12 returned for entity 12 marks it; a failed insert returns -1 and
				// does not.
				if (i == entity.get_id()) {
					updateEntityID();
					setStatus(entity, ROW_INSERT);
				}
				if (!bTransactionActived) {
					db.setTransactionSuccessful();
				}
				b = true;
			} finally {
				if (!bTransactionActived) {
					db.endTransaction();
				}
				unlock("insertEntity : " + getTableName());
			}
		}
		return b;
	}

	/**
	 * ContentValues carries only the mapped fields, never the key or status, so the update leaves
	 * them alone; ROW_UPDATE is requested only when at least one row changed.
	 */
	public boolean updateEntity(T entity, String whereClause, String[] whereArgs) {
		boolean b = false;
		try {
			lock("updateEntity : " + getTableName());
			ContentValues cv = new ContentValues();
			bindEntity(cv, entity);
			if (update(cv, whereClause, whereArgs) > 0) {
				b = true;
				setStatus(entity, ROW_UPDATE);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			unlock("updateEntity : " + getTableName());
		}
		return b;
	}
	
	/**
	 * The row is not removed here; setStatus marks it deleted, or removes it if it is still
	 * pending insert.
	 */
	public void deleteEntity(T entity) {
		try {
			lock("deleteEntity : " + getTableName());
			ContentValues cv = new ContentValues();
			bindEntity(cv, entity);
			setStatus(entity, ROW_DELETE);
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			unlock("deleteEntity : " + getTableName());
		}
	}
	
	public T findById(Integer ID){
		return selectEntity(mPrimaryKey.TableField+" = ?", new String[]{String.valueOf(ID)});
	}
	/**
	 * Removes the row physically, bypassing status tracking.
	 */
	public void clearById(Integer ID){
		delete(mPrimaryKey.TableField+" = ?", new String[]{String.valueOf(ID)});
	}
	
	
	/**
	 * Selects the matching non-deleted rows before taking the lock, then marks each one. Returns
	 * true even when nothing matched.
	 */
	public boolean deleteEntities(String whereClause, String[] whereArgs) {
		ArrayList<T> l = selectEntities(whereClause, whereArgs,null);
		boolean b = false;
		try {
			lock("deleteEntities : " + getTableName());
			for (T e : l) {
				setStatus(e, ROW_DELETE);
			}
			b = true;
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			unlock("deleteEntities : " + getTableName());
		}
		return b;
	}

	/**
	 * A null status is treated as never stored, so it inserts; otherwise it updates by primary
	 * key.
	 */
	public boolean saveEntity(T entity) {
		boolean b = false;
		try {
			if (entity.get_status() != null) {
				String[] whereArgs = { String.valueOf(entity.get_id()) };
				b = updateEntity(entity, mPrimaryKey.TableField + " = ?", whereArgs);
			} else {
				b = insertEntity(entity);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return b;
	}

	/**
	 * Binds the key, the status, then each field through its getter, by Index_I position; any
	 * failure aborts the whole insert.
	 */
	protected void bindEntity(DatabaseUtils.InsertHelper ih, T entity) {
		try {
			ih.bind(mPrimaryKey.Index_I, entity.get_id());
			Integer iStatus = entity.get_status();
			if(iStatus == null){
				ih.bindNull(mStatusField.Index_I);
			} else{
				ih.bind(mStatusField.Index_I, iStatus);
			}
			for (EntityField field : mFields.values()) {
				Method m = getMethod("get" + field.EntityField);
				switch (field.FieldType) {
				case TYPE_INTEGER:
					Integer i = (Integer) m.invoke(entity);
					if (i == null) {
						ih.bindNull(field.Index_I);
					} else {
						ih.bind(field.Index_I, i);
					}
					break;
				case TYPE_LONG:
				case TYPE_DATE:
					Long l = (Long) m.invoke(entity);
					if (l == null) {
						ih.bindNull(field.Index_I);
					} else {
						ih.bind(field.Index_I, l);
					}
					break;
				case TYPE_FLOAT:
					Float f = (Float) m.invoke(entity);
					if (f == null) {
						ih.bindNull(field.Index_I);
					} else {
						ih.bind(field.Index_I, f);
					}
					break;
				case TYPE_DOUBLE:
					Double d = (Double) m.invoke(entity);
					if (d == null) {
						ih.bindNull(field.Index_I);
					} else {
						ih.bind(field.Index_I, d);
					}
					break;
				case TYPE_BOOLEAN:
					Boolean bln = (Boolean) m.invoke(entity);
					if (bln == null) {
						ih.bindNull(field.Index_I);
					} else {
						// Booleans are stored as 1 or 0; createEntity reads any value above 0 as
						// true.
						ih.bind(field.Index_I, bln ? 1 : 0);
					}
					break;
				default:
					String str = (String) m.invoke(entity);
					if (str == null) {
						ih.bindNull(field.Index_I);
					} else {
						ih.bind(field.Index_I, str);
					}
				}
			}
		} catch (Exception e) {
			// A field that cannot be bound fails the insert rather than storing a partial row.
			throw new RuntimeException(e);
		}
	}

	protected void bindEntity(ContentValues cv,T entity) {
		try {
			for (EntityField field : mFields.values()) {
				Method m = getMethod("get" + field.EntityField);

				switch (field.FieldType) {
				case TYPE_INTEGER:
					Integer i = (Integer) m.invoke(entity);
					if(i == null){
						cv.putNull(field.TableField);
					}else{
						cv.put(field.TableField, i);
					}
					break;
				case TYPE_LONG:
				case TYPE_DATE:
					Long l = (Long) m.invoke(entity);
					if(l == null){
						cv.putNull(field.TableField);
					}else{
						cv.put(field.TableField, l);
					}
					break;
				case TYPE_FLOAT:
					Float f = (Float) m.invoke(entity);
					if(f == null){
						cv.putNull(field.TableField);
					}else{
						cv.put(field.TableField, f);
					}
					break;
				case TYPE_DOUBLE:
					Double d = (Double) m.invoke(entity);
					if(d == null){
						cv.putNull(field.TableField);
					}else{
						cv.put(field.TableField, d);
					}
					break;
				case TYPE_BOOLEAN:
					Boolean bln = (Boolean) m.invoke(entity);
					if(bln == null){
						cv.putNull(field.TableField);
					}else{
						cv.put(field.TableField, bln);
					}
					break;
				default:
					String str = (String) m.invoke(entity);
					if(str == null){
						cv.putNull(field.TableField);
					}else{
						cv.put(field.TableField, str);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The entity class needs a public constructor taking Context. Fills the entity from the
	 * cursor's current row; a null or closed cursor gives null, and an error may leave a partly
	 * filled entity.
	 */
	protected T createEntity(Cursor c) {
		T entity = null;
		if (c != null && !c.isClosed()) {
			try {
				Constructor<T> cons = mEntityClass.getConstructor(Context.class);
				entity = cons.newInstance(getContext());
				entity.set_id(c.isNull(mPrimaryKey.Index_S)? null : c.getInt(mPrimaryKey.Index_S));
				entity.set_status(c.isNull(mStatusField.Index_S)? null : c.getInt(mStatusField.Index_S));
				for (EntityField field : mFields.values()) {
					
					switch (field.FieldType) {
					case TYPE_INTEGER:
						Method mBind = getMethod("set" + field.EntityField, Integer.class);
						// getDeclaredMethod matches exact parameter types, so setters must take
						// Integer, Long, Float, Double, Boolean or String, not primitives.
						mBind.invoke(entity, c.isNull(field.Index_S)? null : c.getInt(field.Index_S));
						break;
					case TYPE_LONG:
					case TYPE_DATE:
						mBind = getMethod("set" + field.EntityField, Long.class);
						mBind.invoke(entity, c.isNull(field.Index_S)? null : c.getLong(field.Index_S));
						break;
					case TYPE_FLOAT:
						mBind = getMethod("set" + field.EntityField, Float.class);
						mBind.invoke(entity, c.isNull(field.Index_S)? null : c.getFloat(field.Index_S));
						break;
					case TYPE_DOUBLE:
						mBind = getMethod("set" + field.EntityField, Double.class);
						mBind.invoke(entity, c.isNull(field.Index_S)? null : c.getDouble(field.Index_S));
						break;
					case TYPE_BOOLEAN:
						mBind = getMethod("set" + field.EntityField, Boolean.class);
						mBind.invoke(entity, c.isNull(field.Index_S)? null : c.getInt(field.Index_S) > 0);
						break;
					default:
						mBind = getMethod("set" + field.EntityField, String.class);
						mBind.invoke(entity, c.isNull(field.Index_S)? null : c.getString(field.Index_S));
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return entity;
	}
	
	/**
	 * ROW_UPDATE is ignored for a row that is still pending insert or already deleted. Example:
	 * status 1 plus an update request stays 1. Every other code is applied unconditionally.
	 */
	public void setStatus(T e, int iRowState) {
		if(e == null || mStatusField == null || mPrimaryKey == null){
			return;
		}
		try {
			Integer iDBRowState = e.get_status();
			switch(iRowState){
			case ROW_UPDATE:{
				// && binds tighter than ||: null status, or a status that is neither insert nor
				// delete.
				if(iDBRowState == null || iDBRowState != ROW_INSERT && iDBRowState != ROW_DELETE){
					updateStatus(e, iRowState, iDBRowState);
				}
			}break;default:{
				updateStatus(e, iRowState, iDBRowState);
			}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
		/**
		 * Deleting a row still at ROW_INSERT removes it, and the entity keeps status 1. Otherwise
		 * the status column is written, and the in-memory status changes only when a row matched.
		 */
		private void updateStatus(T e,int iRowState, Integer iDBRowState) throws Exception {
			String[] whereArgs = { String.valueOf(e.get_id()) };
			if(iRowState == ROW_DELETE && iDBRowState != null && iDBRowState == ROW_INSERT){
				delete(mPrimaryKey.TableField + " = ?", whereArgs);
			}else{
				ContentValues cv = new ContentValues();
				cv.put(mStatusField.TableField, iRowState);
				if (update(cv, mPrimaryKey.TableField + " = ?", whereArgs) > 0) {
					e.set_status(iRowState);
				}
			}
	}
	
	/**
	 * Reads without the deleted filter, so pending deletes are included; exceptions propagate,
	 * though the lock is still released.
	 */
	public ArrayList<T> selectChangedEntities(){
		ArrayList<T> l = new ArrayList<T>();
		try{
			String[] params = {String.valueOf(ROW_INSERT),String.valueOf(ROW_UPDATE),String.valueOf(ROW_DELETE)};
			lock("selectChangedEntities : " + getTableName());
			Cursor c = query(mColumns, mStatusField.TableField + " in (?, ?, ?)", params, null, null, null);
			if (c.getCount() > 0) {
				c.moveToFirst();
				do{
					T e = createEntity(c);
					l.add(e);
				}while(c.moveToNext());
			}
			c.close();
		}finally{
			unlock("selectChangedEntities : " + getTableName());
		}
		return l;
	}
	
	/**
	 * Example: alias "t" with columns _id, _status, name gives "t._id, t._status, t.name"; a blank
	 * alias drops the prefix. The order matches Index_S.
	 */
	public String columnsForSql(String alias){
		StringBuilder sb = new StringBuilder();
		int j = mColumns.length;
		for(int i=0;i<j;i++){
			if (i != 0) {
				sb.append(", ");
			}
			if(alias != null && alias.trim().length() > 0){
				sb.append(alias).append(".");
			}
			sb.append(mColumns[i]);
		}
		return sb.toString();
	}
}
