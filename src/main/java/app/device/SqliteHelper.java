/*
 * Keeps a SQLite database, opened through the application context, in step with column definitions
 * declared in code. The constructor opens the database, and for each table entry it builds a Table
 * that registers itself and runs ensureSchema. ensureSchema creates a missing table, or adds
 * columns whose version is above the version recorded in SharedDataStore. Each Column constructor
 * records the highest version for its database-and-table key in a static map, so all of a table's
 * Columns must exist before that table's schema is checked. delete2, insert and query3 look a
 * table up by name and throw for names that were never defined.
 */
package app.device;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import app.log2.LogWorker;
import app.schema.IdColumn;
import app.settings.DbUtils;
import com.cyvifen.android.netsvpn.CyviFenApplication;
import com.cyvifen.android.netsvpn.SharedDataStore;
import com.cyvifen.android.utils.Utils;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class SqliteHelper {
    /**
     * dbPath is either empty or ends with a separator, so dbPath + name + ".db" forms the file
     * name.
     */
    private final String dbPath, name;
    /**
     * Opened lazily by getDatabase and then kept; it stays null while opening fails.
     */
    private SQLiteDatabase db;
    private final boolean autoId;
    /**
     * Table definitions keyed by table name; entries are added by the Table constructor itself.
     */
    private final HashMap<String, Table> tables;

    /**
     * One table definition bound to its helper: its column map, whether ids are assigned
     * automatically, and the schema and row operations against the helper's database.
     */
    private static class Table {
        final String name;
        SqliteHelper parent;
        HashMap<String, Column> columns;
        final boolean idAuto;

        private void addColumn(Column newColumn) {
            // The statement passes null in place of the Column's type string.
            parent.getDatabase(name).execSQL("ALTER TABLE " + name + " ADD COLUMN " + newColumn.getName() + " null;");
        }

        private boolean columnExists(Column nc) {
            try {
                // Any failure during the lookup counts as a missing column, so ensureSchema then
                // tries to add it.
                return DbUtils.hasColumn(parent.getDatabase(name), this.name, nc.getName());
            } catch (Exception ignored){
                return false;
            }
        }

        /**
         * Returns the cached version for key, or 0 when nothing is cached or the cached value is
         * null.
         */
        private int getStoredVersion(String key) {
            int lastMaxVersion = 0;
            Integer storedVersion = null;
            if (Column.savedVersions.containsKey(key))
                storedVersion = Column.savedVersions.get(key);
            else
                // the value loaded from the store is only cached here; this call still yields 0
                Column.savedVersions.put(key, SharedDataStore.getInt("LastColumnsAddedVersion_" + key, 0));
            if (storedVersion != null)
                lastMaxVersion = storedVersion;
            return lastMaxVersion;
        }

        private void saveVersion(String key, int curVersion) {
            // The recorded version never goes down: with 5 stored and curVersion 3, it saves 5 to
            // both the static cache and SharedDataStore.
            curVersion = Math.max(getStoredVersion(key), curVersion);
            Column.savedVersions.put(key, curVersion);
            SharedDataStore.getInstance().putInt("LastColumnsAddedVersion_" + key, curVersion);
        }

        /**
         * Creates the table from all columns when it is absent. Otherwise, when the highest
         * declared version is above the recorded one, it walks the newer columns, adds the missing
         * ones and saves the version it reached.
         */
        void ensureSchema() {
            Collection<Column> tblColumns = columns.values();
            // Uses the same dbName_tableName form as the Column constructor, so the maxVersions
            // lookups match.
            String colVersionKey = parent.name + "_" + name;
            Integer maxVersion = Column.maxVersions.get(colVersionKey);
            if (maxVersion == null)
                maxVersion = Integer.MAX_VALUE;
            int storedVersion = getStoredVersion(colVersionKey);
            if (!parent.tableExists(name))
                parent.getDatabase().execSQL("CREATE TABLE if not exists " + name + Column.buildColumnsSql(tblColumns) + ";");
            else {
                if (maxVersion > storedVersion) {
                    int lastMaxVersion = storedVersion;
                    for (Column nc : tblColumns) {
                        // The threshold moves as the loop runs, in HashMap order. With 3 stored
                        // and versions visited as 2, 4, 5: 2 is skipped, 4 exists so the threshold
                        // becomes 4, and 5 is missing so it is added. The saved version is 4, and
                        // the next run finds 5 present and saves 5.
                        if (nc.version <= lastMaxVersion)
                            continue;
                        if (columnExists(nc))
                            lastMaxVersion = nc.version;
                        else
                            addColumn(nc);
                    }
                    saveVersion(colVersionKey, lastMaxVersion);
                }
            }
        }

        public int deleteRows(String where, String[] args) {
            return parent.getDatabase(name).delete(name, where, args);
        }

        int insertRow(long id, ContentValues cv) {
            try {
                int res;
                // Fetching the database first makes sure db is set, because tableExists reads the
                // field directly.
                SQLiteDatabase db = parent.getDatabase(name);
                if (!parent.tableExists(name))
                    ensureSchema();
                // With automatic ids and id <= 0, the id is left out so SQLite assigns one.
                // Otherwise the caller's id is written into the passed ContentValues.
                if (!idAuto || id > 0) {
                    cv.put(IdColumn.getColumn().getName(), id);
                }
                // SQLiteDatabase.insert returns the new row id or -1, and the cast keeps only its
                // low 32 bits.
                res = (int) db.insert(name, null, cv);
                return res;
            } catch (Throwable e) {
                // Any throwable is reported and becomes -1, the same value a failed insert
                // returns.
                Utils.reportCrash(e);
            }
            return -1;
        }

        Cursor queryRows(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return parent.getDatabase(name).query(name, projection, selection, selectionArgs, null, null, null, sortOrder);
        }

        void setParent(SqliteHelper parent1) {
            this.parent = parent1;
        }

        @Override
        public String toString() {
            return "MyTable{" +
                    "tableName='" + this.name + '\'' +
                    ", parentSqlite='" + this.parent.name +
                    ", columnsMap=" + this.columns + "'," +
                    " idAuto=" + this.idAuto +
                    '}';
        }

        /**
         * Adds an id column when the map has none, writing into the caller's map. It also
         * registers the table in the parent before any ensureSchema runs.
         */
        private Table(SqliteHelper parent, String name, HashMap<String, Column> tblColumns, boolean isSqlManagedTable, boolean idAuto) {
            this.parent = parent;
            this.name = name;
            if (!tblColumns.containsKey("id")) {
                String idDef = "integer PRIMARY KEY" + (idAuto ? " AUTOINCREMENT" : "");
                // Building this Column also raises maxVersions for this key to at least its
                // version.
                tblColumns.put("id", new Column("id", idDef, 0x0D6B,parent.name,name));
            }
            columns = tblColumns;
            parent.tables.put(name, this);
            this.idAuto = idAuto;
        }

    }

    public static class Column {
        /**
         * maxVersions holds the highest declared version for each dbName_tableName key, and
         * savedVersions caches the versions read from or written to SharedDataStore. Both maps are
         * static and shared by every helper.
         */
        static HashMap<String, Integer> maxVersions = new HashMap<>(), savedVersions = new HashMap<>();
        private final String name, type;
        final int version;
        private final boolean unique;

        public Column(String name, String type, int version, String dbName, String tableName) {
            this(name, type, version, false, dbName, tableName);
        }

        /**
         * Example: a unique column a of type text plus a column b of type int gives " ('a' text,
         * 'b' int, UNIQUE(a) ON CONFLICT REPLACE)". The order follows the collection's iteration.
         */
        static String buildColumnsSql(Collection<Column> columns) {
            StringBuilder sbCols = new StringBuilder(), sbUniques = new StringBuilder();
            for (Column c : columns) {
                sbCols.append(c.toSqlDefinition()).append(", ");
                if (c.unique) {
                    if (sbUniques.length() == 0) {
                        // The group opens with its own comma, so it follows the column list
                        // directly.
                        sbUniques = new StringBuilder(", ");
                        sbUniques.append("UNIQUE").append("(");
                    }
                    sbUniques.append(c.name).append(", ");
                }
            }
            String sbUniquesStr = sbUniques.toString();
            if (sbUniquesStr.length() > 0) {
                // Removes the separator after the last unique name before the group is closed.
                sbUniques = new StringBuilder(Utils.trimTrailingCommas(sbUniquesStr));
                sbUniques.append(") ON CONFLICT REPLACE");
            }
            return " (" + Utils.trimTrailingCommas(sbCols.toString()) + sbUniques + ")";
        }

        public String getName() {
            return name;
        }

        String toSqlDefinition() {
            // Only the name is quoted; the type string goes in as written, so it can carry
            // constraints such as PRIMARY KEY.
            return "'" + name + "' " + type;
        }

        @Override
        public String toString() {
            return "{" + name + "," + version + "}";
        }

        public Column(String name, String type, int version, boolean unique, String dbName, String tableName) {
            this.name = name;
            this.type = type;
            this.version = version;
            String key = dbName + "_" + tableName;
            // Each key starts at 0, so negative versions never raise it.
            if (!maxVersions.containsKey(key))
                maxVersions.put(key, 0);
            if (version > maxVersions.get(key))
                maxVersions.put(key, version);
            this.unique = unique;
        }

    }

    public SqliteHelper(String dbPath, String dbName, HashMap<String, HashMap<String, Column>> tables, boolean idAuto) {
        this(dbPath, dbName, idAuto);
        // A table whose schema setup fails stays registered and is only logged.
        for (Map.Entry<String, HashMap<String, Column>> tblEntry : tables.entrySet())
            addTable(tblEntry.getKey(), tblEntry.getValue());
    }

    private SqliteHelper(String dbPath, String dbName, boolean idAuto) {
        name = dbName;
        // A null path gives a bare file name.
        this.dbPath = (dbPath == null) ? "" : dbPath + File.separatorChar;
        this.autoId = idAuto;
        tables = new HashMap<>();
        // Errors while opening are swallowed, so the constructor does not throw; db stays null and
        // later getDatabase calls try again.
        try {
            getDatabase();
        } catch (Throwable ignored) {
        }
    }

    private void addTable(String tableName, HashMap<String, Column> tblColumns) {
        try {
            // The Table constructor registers the table before ensureSchema runs, so a failed
            // schema step still leaves the definition in tables.
            new Table(this, tableName, tblColumns, true, autoId).ensureSchema();
        } catch (Exception e) {
            LogWorker.logImportant("MySqlite","addTablesParams called - tableName: "+tableName+", tblColumns: "+tblColumns);
        }
    }

    private void ensureTable(String tableName) throws Exception {
        if (tables.containsKey(tableName)) {
            Table t = tables.get(tableName);
            if (t != null) {
                // Reattaches the helper if the table has lost its parent, since every schema and
                // row operation goes through it.
                if (t.parent == null)
                    t.setParent(this);
                t.ensureSchema();
                return;
            }
        }
        // Reached for names that were never declared or that map to null.
        throw new Exception("no defined table columns");
    }

    private Table getTable(String tableName) throws Exception {
        if (Utils.isNullOrEmpty(tableName))
            throw new Exception("MySqlite-getTable: invalid table name");
        if (!tables.containsKey(tableName) || tables.get(tableName) == null)
            throw new Exception("MySqlite-getTable: unknown table named '" + tableName + "'");
        return tables.get(tableName);
    }

    public int delete2(String tableName, String where, String[] args) throws Exception {
        return getTable(tableName).deleteRows(where, args);
    }

    /**
     * Only the call that opens the database looks at interestedTables; once db is set, the
     * arguments are ignored and the open instance is returned.
     */
    public SQLiteDatabase getDatabase(String... interestedTables) {
        if (db == null) {
            try {
                db = CyviFenApplication.instance.openOrCreateDatabase(dbPath + name + ".db", Context.MODE_PRIVATE, null);
                if (interestedTables != null) {
                    for (String tblName : interestedTables)
                        try {
                            if (!Utils.isNullOrEmpty(tblName))
                                ensureTable(tblName);
                        } catch (Exception ex) {
                            // A failure for one table is logged, and the loop goes on with the
                            // remaining names.
                            LogWorker.logNormal("MySqlite", "getDB called - interestedTables: " + Arrays.toString(interestedTables));
                        }
                }
            } catch (SQLiteCantOpenDatabaseException e) {
                // This open failure propagates to the caller; other throwables are reported, and
                // db may stay null.
                throw e;
            } catch (Throwable e) {
                Utils.logAndReport(e,"MySqlite","getDB ("+name+") got Error: "+e, Log.DEBUG);
            }
            // Also runs after a swallowed error, so this message alone does not show success.
            Utils.logWithLevel("MySqlite", "getDB: create db and table success", Log.DEBUG);
        }
        return db;
    }

    public int insert(String tableName, long id, ContentValues cv) throws Exception {
        return getTable(tableName).insertRow(id, cv);
    }

    public Cursor query3(String tableName, String[] projection, String selection, String[] selectionArgs, String sortOrder) throws Exception {
        return getTable(tableName).queryRows(projection, selection, selectionArgs, sortOrder);
    }

    public boolean tableExists( String tableName) {
        Cursor cursor = null;
        try {
            // Probes by querying the whole table. Any throwable, including one from a null db,
            // gives false, and the cursor is closed either way.
            cursor = db.query(tableName, null, null, null,  null, null, null);
            return true;
        } catch (Throwable t) {
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return false;
    }

    @Override
    public String toString() {
        return "MySqlite{" +
                "dbPath='" + this.dbPath + '\'' +
                "dbName='" + this.name + '\'' +
                ", tables=" + this.tables.keySet() +
                ", autoId=" + this.autoId +
                '}';
    }


}
