/*
 * Provides one shared SQLiteOpenHelper that finds the app's database file, copies a bundled asset
 * database into place on first use and keeps a single read-write handle. Instance creates the
 * helper once; the constructor resolves DB_PATH through initDatabasePath, then createDataBase
 * prepares the file. BaseModel afterwards reaches the database through openDataBase and close.
 * onCreate and onUpgrade are empty, since the schema comes from the copied file.
 */
package gt.ingros.fatalien.db;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import gt.ingros.fatalien.services.H;
import gt.ingros.fatalien.services.Session;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DataBaseHelper extends SQLiteOpenHelper {
	/**
	 * A directory ending in a slash; the database file is DB_PATH + Config.DB_NAME. The string
	 * also serves as the monitor for openDataBase and close.
	 */
	public static String DB_PATH = "";
	
	private static DataBaseHelper mDataHelper = null;
	
	private SQLiteDatabase mDataBase; 

	/**
	 * Creates the singleton on first call; an IOException while preparing the file is rethrown as
	 * an Error.
	 */
	public static DataBaseHelper Instance(Context ctx){
		if (mDataHelper == null){
			mDataHelper = new DataBaseHelper(ctx);
			try { 
				mDataHelper.createDataBase();
			} catch (IOException ioe) {
				throw new Error(ioe);
			}
		}
		return mDataHelper;
	}
	
	protected DataBaseHelper(Context ctx) {
		super(ctx, Config.DB_NAME, null, 1);
		mContext = ctx;

		initDatabasePath(ctx);
	}

	/**
	 * The chosen directory is stored in Session under "database_file", so later runs reuse it even
	 * if IS_DEBUG changes. With no stored value, release builds use
	 * /data/data/<package>/databases/ and debug builds use <external
	 * storage>/Android/data/<package>/. mkdir creates only the last directory level.
	 */
	public static void initDatabasePath(Context ctx){
		String path = Session.getString(ctx, "database_file", null);
		if ((path == null || path.trim().length() <= 0)){
			if (!Config.IS_DEBUG) path = "/data/data/" + H.getPackageName(ctx) + "/databases/";
			else {
				File appDir = Environment.getExternalStorageDirectory();
				path = appDir.getAbsolutePath() 
						+ "/Android/data/"
						+ H.getPackageName(ctx) + "/";
			}

			if (path != null){
				File dir = new File(path);
				if (!dir.exists())
					dir.mkdir();
				Session.setString(ctx, "database_file", path);
			}
		}
		DB_PATH = path;	
	}

	private final Context mContext;

	/**
	 * Creates a empty database on the system and rewrites it with your own
	 * database.
	 * */
	private void createDataBase() throws IOException {
		// A file that opens read-only is kept; otherwise getReadableDatabase runs first, and then
		// the bundled asset is written to DB_PATH + DB_NAME.
		boolean isCreated = checkDataBase(); 

		if (!isCreated) {
			this.getReadableDatabase();
			try {
				copyDataBase();
			} catch (IOException e) {
				e.printStackTrace();
				throw new Error(e);
			}
		}

	}


	/**
	 * Opening and closing the file read-only is the existence test; any SQLiteException counts as
	 * no usable database.
	 */
	private boolean checkDataBase() {
		SQLiteDatabase checkDB = null;
		try {
			checkDB = SQLiteDatabase.openDatabase(
					DB_PATH+Config.DB_NAME,
					null, SQLiteDatabase.OPEN_READONLY);
		} catch (SQLiteException e) {}
		if (checkDB != null)
			checkDB.close();
		return checkDB == null ? false : true;
	}


	/**
	 * Copies the asset named DB_NAME byte for byte in chunks of up to 1024 bytes.
	 */
	private void copyDataBase() throws IOException {

		AssetManager am = mContext.getAssets();

		InputStream myInput = am.open(Config.DB_NAME);

		String outFileName = DB_PATH+Config.DB_NAME;
		OutputStream myOutput = null;
		// Both streams are closed even when the copy fails.
		try {
			myOutput = new FileOutputStream(outFileName);
			byte[] buffer = new byte[1024];
			int length;
			while ((length = myInput.read(buffer)) > 0) {
				myOutput.write(buffer, 0, length);
			}
			myOutput.flush();
		} finally {
			if (myOutput != null) myOutput.close();
			myInput.close();
		}
	}

	/**
	 * Reopens whenever the handle is missing or has been closed; callers share one handle until
	 * close().
	 */
	public SQLiteDatabase openDataBase() throws SQLException {
		synchronized (DB_PATH) {
			if (this.mDataBase == null || !this.mDataBase.isOpen()) {
				mDataBase = SQLiteDatabase.openDatabase(DB_PATH+Config.DB_NAME,
						null, SQLiteDatabase.OPEN_READWRITE);
			}
		}
		return mDataBase;
	}

	@Override
	public void close() {
		synchronized (DB_PATH) {
			if (mDataBase != null) {
				mDataBase.close();
			}
			mDataBase = null;

			super.close();
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}
}
