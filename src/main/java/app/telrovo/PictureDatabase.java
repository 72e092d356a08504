/*
 * Stores picture-analysis rows in a private SQLite table whose columns come from ColumnDef. getDb
 * opens the database file in the analysis directory on first use. It then creates the table, or
 * adds columns newer than the recorded version. Every insert, update, delete and query goes
 * through getDb, and row lookups match the id column with a limit of 1.
 */
package app.telrovo;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import app.imagefilter.PictureProcessor;
import app.settings.DbUtils;

import com.cyvifen.android.apps.ReliableTime;
import com.cyvifen.android.netsvpn.DeviceInfo;
import com.cyvifen.android.netsvpn.CyviFenApplication;
import com.cyvifen.android.netsvpn.Preferences;
import com.cyvifen.android.utils.Utils;

import java.io.File;
import java.util.Iterator;

public abstract class PictureDatabase
{
	/**
	 * Opened once by getDb and kept for the process. tableExists and addColumn use it directly, so
	 * getDb must have opened it first.
	 */
	private static SQLiteDatabase db;

	private static void addColumn( ColumnDef s )
	{
		// Used only on an existing table, for columns above the recorded version.
		db.execSQL( "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + s.getName() + " null;" );
	}

	private static void createTable()
	{
		if( !tableExists( TABLE_NAME ) )
		{
			StringBuilder sql = new StringBuilder();

			Iterator it = ColumnDef.columns.values().iterator();

			while( it.hasNext() )
				sql.append( ((ColumnDef) it.next()).toSqlDefinition() ).append( ", " );

			// Cuts the trailing ", ": "id integer PRIMARY KEY, time integer, " becomes "id integer
			// PRIMARY KEY, time integer".
			int comma = sql.lastIndexOf( "," );

			if( comma > 0 )
				sql = new StringBuilder( sql.substring( 0, comma ) );

			db.execSQL( "CREATE TABLE if not exists " + TABLE_NAME + " (" + sql + ");" );
		}
		else
		{
			// Upgrade path, which acts only when some column is newer than the version stored in
			// preferences.
			int max = ColumnDef.maxVersion;
			int lst = ColumnDef.lastAddedVersion;

			if( max > lst )
			{
				for( Iterator i = ColumnDef.columns.values().iterator(); i.hasNext(); )
				{
					ColumnDef d = (ColumnDef) i.next();

					if( d.version <= lst )
						continue;

					// A column already present raises lst to its version instead of being added.
					if( columnExists( d ) )
					{
						lst = d.version;
						continue;
					}

					addColumn( d );
				}

				// Stores the larger of the old and the reached version. A fresh table records
				// nothing here, so its next open walks this path and finds the columns present.
				Preferences.getInstance().putInt( "LastColumnsAddedVersion", Math.max( ColumnDef.lastAddedVersion, lst ) );
			}
		}
	}

	private static boolean columnExists( ColumnDef d )
	{
		return DbUtils.hasColumn( db, TABLE_NAME, d.getName() );
	}

	public static SQLiteDatabase getDb()
	{
		// Fills the column registry before the table is created or upgraded.
		ColumnDef.defineColumns();

		if( db == null )
		{
			String fp = PictureProcessor.getAnalysisDir().getAbsolutePath() + File.separatorChar + DB_NAME;

			try
			{
				// Opens by full path, so the file lives in the analysis directory rather than the
				// default database folder.
				db = CyviFenApplication.instance.openOrCreateDatabase( fp, Context.MODE_PRIVATE, null );
				createTable();
			}
			catch( SQLiteCantOpenDatabaseException e )
			{
				// Open failures propagate to the caller. Any other error is logged, and db is
				// returned as it stands, possibly null.
				throw e;
			}
			catch( Throwable t )
			{
				Utils.logAndReport( t, "TelroVo", "getDB (" + fp + ") got Error: " + t, Log.DEBUG );
			}

			Utils.logWithLevel( "TelroVo", "getDB: create db and table success", Log.DEBUG );
		}

		return db;
	}

	private static final String TABLE_NAME = "PICTURES_TABLE";

	private static final String DB_NAME = ".picAnalysis.db";

	public static void insertPicture( long id, String sImgOrigPath, int imgVal, int thresholdVal, int device_id, String displayName, String supervisor_email )
	{
		try
		{
			SQLiteDatabase dbase = getDb();

			ContentValues initialValues = new ContentValues();

			initialValues.put( ColumnDef.getId().getName(), id );
			initialValues.put( ColumnDef.getImgOrigPath().getName(), sImgOrigPath );
			initialValues.put( ColumnDef.getDisplayName().getName(), displayName );
			initialValues.put( ColumnDef.getThresholdVal().getName(), thresholdVal );
			initialValues.put( ColumnDef.getImgVal().getName(), imgVal );

			// The time column holds getReliableTime() divided by 1000; plugin_status is always 1,
			// and status is not set.
			initialValues.put( ColumnDef.getTime().getName(), ReliableTime.getReliableTime() / 1000L );
			initialValues.put( ColumnDef.getHwidPerPic().getName(), DeviceInfo.getHardwareId() );
			initialValues.put( ColumnDef.getDeviceId().getName(), device_id );

			initialValues.put( ColumnDef.getSupervisorEmail().getName(), supervisor_email );
			initialValues.put( ColumnDef.getPluginStatus().getName(), 1 );

			// insert signals failure by returning -1, which is not checked here; only thrown
			// errors reach reportCrash.
			dbase.insert( TABLE_NAME, null, initialValues );
		}
		catch( Throwable throwable10 )
		{
			Utils.reportCrash( throwable10 );
		}
	}

	public static boolean deletePicture( long id )
	{
		boolean rc = false;
		try
		{
			SQLiteDatabase dbase = getDb();
			// The id is a long and is concatenated into the condition. The method returns true
			// when at least one row was removed, and any error gives false.
			String whereCondition = ColumnDef.getId().getName() + "=" + id;
			if( dbase.delete( TABLE_NAME, whereCondition, null ) > 0 )
				rc = true;
		}
		catch( Throwable throwable )
		{
		}
		return rc;
	}

	public static Integer getIntValue( long id, ColumnDef colDef )
	{
		final String LIMIT = "1";
		Cursor cursor = null;
		Integer value = null;
		try
		{
			String selection = ColumnDef.getId().getName() + "=?";
			String selectionArg = String.valueOf( id );
			cursor = queryColumn( colDef, selection, selectionArg, LIMIT );
			// Gives null when no row matches or the query fails; the cursor is closed on both
			// paths.
			if( cursor != null && cursor.moveToFirst() )
			{
				value = cursor.getInt( 0 );
			}
		}
		catch( Throwable ex1 )
		{
			if( cursor != null )
				cursor.close();
			return null;
		}

		if( cursor != null )
			cursor.close();

		return value;
	}

	public static Cursor queryColumn( ColumnDef colDef, String selection, String selectionArg, String LIMIT )
	{

		String[] columns = new String[]
		{ colDef.getName() };
		return query2( columns, selection, new String[]
		{ selectionArg }, LIMIT );
	}

	public static Cursor query2( String[] columns, String selection, String[] selectionArgs, String LIMIT )
	{
		SQLiteDatabase dbase = getDb();
		return dbase.query( TABLE_NAME, columns, selection, selectionArgs, null, null, null, LIMIT );
	}

	public static Cursor queryById( String[] s, long id )
	{
		// SQLite column names ignore case, so ID matches the id column.
		String selection = "ID=?";
		String[] selectionArgs = new String[]
		{ id + "" };
		final String LIMIT = "1";
		return query2( s, selection, selectionArgs, LIMIT );
	}

	public static String getStringValue( long id, ColumnDef colDef )
	{
		final String LIMIT = "1";
		Cursor cursor = null;
		String value = null;
		try
		{
			String selection = ColumnDef.getId().getName() + "=?";
			String selectionArg = String.valueOf( id );
			cursor = queryColumn( colDef, selection, selectionArg, LIMIT );
			if( cursor != null && cursor.moveToFirst() )
			{
				value = cursor.getString( 0 );
			}
		}
		catch( Throwable ex1 )
		{
			if( cursor != null )
				cursor.close();
			// An error gives an empty string, while a missing row gives null.
			return "";
		}

		if( cursor != null )
			cursor.close();

		return value;
	}

	public static boolean tableExists( String tableName )
	{
		Cursor c = null;
		try
		{
			// Querying a missing table throws, which is taken as false; a null db also ends here
			// with false.
			c = db.query( tableName, null, null, null, null, null, null );
		}
		catch( Throwable t )
		{
			return false;
		}
		if( c != null )
			c.close();
		return true;
	}

	public static void updateValue( long id, ColumnDef columnDef, int value )
	{
		try
		{
			SQLiteDatabase dbase = getDb();
			ContentValues updatedValues = new ContentValues();

			// The id is written back unchanged, and time is refreshed with getReliableTime()
			// divided by 1000, as in insertPicture.
			updatedValues.put( ColumnDef.getId().getName(), id );

			String column_name = columnDef.getName();
			updatedValues.put( column_name, value );

			updatedValues.put( ColumnDef.getTime().getName(), ReliableTime.getReliableTime() / 1000L );

			// Errors are reported rather than thrown; an unmatched id changes nothing.
			dbase.update( TABLE_NAME, updatedValues, ColumnDef.getId().getName() + "=" + id, null );
		}
		catch( Exception e )
		{
			Utils.reportCrash( e );
		}
	}
}
