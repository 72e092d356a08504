/*
 * Registry of the picture table's columns. defineColumns creates each definition once; the
 * constructor files it in a static map by name and records the highest version. Lookups trigger
 * that setup lazily, and PictureDatabase uses the versions to add newer columns to an existing
 * table.
 */
package app.telrovo;

import com.cyvifen.android.netsvpn.Preferences;
import com.cyvifen.android.utils.Utils;

import java.util.HashMap;

public class ColumnDef 
{
	
	/**
	 * Because registration happens here, a second definition with the same name replaces the first
	 * in columns.
	 */
	private ColumnDef( String name, String type, int version )
	{
		this.name = name;
		this.type = type;
		this.version = version;
		if( version > this.maxVersion )
			this.maxVersion = version;
		columns.put( name, this );
	}
	
	private final String name;		
	private final String type; 
	final int version;
	/**
	 * Highest version among the defined columns; it is 3467 once defineColumns has run.
	 */
	static int maxVersion = 0;
	
	
	
	public String getName()
	{
		return name;
	}

	/**
	 * Maps name to definition; the HashMap's iteration order decides column order in a newly
	 * created table.
	 */
	static HashMap columns = new HashMap();

	String toSqlDefinition()
	{
		return name + " " + type;
	}

	@Override
	public String toString()
	{
		return "{" + name + ","+ version + "}";
	}

	private static ColumnDef findColumn( String columnName )
	{
	  // Null or empty names give null. An unknown name calls defineColumns, which does nothing
	  // once created is set, so it still gives null.
	  if( Utils.isNullOrEmpty( columnName ) )
	    return null;
	  
		if( !columns.containsKey( columnName ) || columns.get( columnName ) == null  )
			ColumnDef.defineColumns();
		
		return (ColumnDef) columns.get( columnName );		
	}
	
	public static ColumnDef getDeviceId()
	{
		return findColumn( "device_id" );
	}
	
	public static ColumnDef getDisplayName()
	{
		return findColumn( "display_name" );
	}
	
	public static ColumnDef getHwidPerPic()
  {
    return findColumn( "hwid_per_pic" );
  }
	
	public static ColumnDef getId()
	{
		return findColumn( "id" );
	}
	
	public static ColumnDef getImgOrigPath()
	{
		return findColumn( "img_orig_path" );
	}
	
	public static ColumnDef getImgVal()
	{
		return findColumn( "img_val" );
	}
	
	public static ColumnDef getPluginStatus()
  {
    return findColumn( "plugin_status" );
  }
	
	public static ColumnDef getSupervisorEmail()
  {
    return findColumn( "supervisor_email" );
  }

	public static ColumnDef getThresholdVal()
	{
		return findColumn( "threshold_val" );
	}
	
	public static ColumnDef getTime()
	{
		return findColumn( "time" );
	}
	
	/**
	 * Version up to which columns are known to be in the table, read once from preferences when
	 * the class loads; the default is 0.
	 */
	static int lastAddedVersion = Preferences.getInt( "LastColumnsAddedVersion", 0 );
	
  private static boolean created = false;

  public static void defineColumns()
  {
  	if( created )
  		return;
  	
  	final int v0 = 0;
  	// Columns with this later version are the ones an older table receives through ALTER TABLE.
  	final int v1 = 3467;

  	new ColumnDef( "id", "integer PRIMARY KEY", v0 );
  	new ColumnDef( "status", "integer", v0 );
  	new ColumnDef( "time", "integer", v0 );
  	new ColumnDef( "img_orig_path", "TEXT", v0 );
  	new ColumnDef( "img_val", "integer", v0 );
  	new ColumnDef( "threshold_val", "integer", v0 );
  	new ColumnDef( "hwid_per_pic", "TEXT", v0 );
  	new ColumnDef( "device_id", "integer", v0 );
  new ColumnDef("display_name", "TEXT", v0);
  	new ColumnDef( "supervisor_email", "TEXT", v1 );
  	new ColumnDef( "plugin_status", "TEXT", v1 );
  	
  	created = true;
  }
  
}
