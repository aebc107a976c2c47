/*
 * Wraps a version-1 SQLite database whose schema is built at run time rather than in onCreate.
 * createTable makes a table with an ID primary key, the caller's columns and two date columns, and
 * addTableColumn extends an existing table. Rows are written through ContentValues and addressed
 * by the ID column, while reads return a raw Cursor that the caller must close. Table names,
 * column names and query strings are joined straight into the SQL text; only the ID arguments are
 * bound as parameters.
 */
package my.com.jallevo.pkopitiam.elite.classes

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class HandlerDatabase(context: Context, dbName: String) : SQLiteOpenHelper(context, dbName, null, 1) {
    private var db: SQLiteDatabase

    init {
        // Opening the writable database in the constructor creates the file if needed; onCreate
        // and onUpgrade are empty, so tables exist only through createTable.
        db = this.writableDatabase
    }

    override fun onCreate(db: SQLiteDatabase) {

    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {

    }

    /**
     * For example, {NAME: VARCHAR} on table T builds CREATE TABLE IF NOT EXISTS T ( ID INTEGER
     * PRIMARY KEY ASC, NAME VARCHAR default '', CREATED_DATE ..., MODIFIED_DATE ... ). HashMap key
     * order sets the column order, and an existing table is left unchanged even if its columns
     * differ.
     */
    fun createTable(tableName: String, columnNames: HashMap<String, String>) {

        var queryString: String = "CREATE TABLE IF NOT EXISTS " + tableName + " "
        queryString += " ( "
        queryString += " ID INTEGER  PRIMARY KEY ASC, "
        for (column in columnNames.keys) {
            var type = columnNames[column]
            queryString += " " + column + " " + type + " default '', "
        }
        queryString += " CREATED_DATE VARCHAR default '', "
        queryString += " MODIFIED_DATE VARCHAR default '' "
        queryString += " ); "

        db.execSQL(queryString)
    }

    fun dropTable(tableName: String) {
        val db = this.writableDatabase
        db.execSQL("DROP TABLE IF EXISTS " + tableName + "; ")
    }


    fun addTableColumn(tableName: String, columnName: String, columnType: String) {
        val db = this.writableDatabase

        // Runs a SELECT only to read the column list; getColumnIndex returns -1 when the column is
        // absent, which triggers the ALTER below.
        val sCursor: Cursor = db.rawQuery("SELECT * FROM " + tableName, null)
        var columnIndex: Int = sCursor.getColumnIndex(columnName)
        sCursor.close()

        if (columnIndex < 0) {
            db.execSQL("ALTER TABLE " + tableName + " ADD COLUMN " + columnName + " " + columnType + " default ''; ")
        }
    }

    fun insertData(tableName: String, dataValue: ContentValues) {
        val db = this.writableDatabase
        db.insert(tableName, null, dataValue)
    }

    /**
     * Returns an open cursor that the caller owns and must close.
     */
    fun getData(queryString: String): Cursor {
        val db = this.writableDatabase
        val cursor: Cursor = db.rawQuery(queryString, null)
        return cursor
    }

    fun updateData(tableName: String, dataValue: ContentValues, id: String): Boolean {
        val db = this.writableDatabase
        // Returns true no matter how many rows matched, because the update count is discarded.
        db.update(tableName, dataValue, "ID = ?",
                arrayOf(id))
        return true
    }

    fun updateData(queryStr: String) {
        val db = this.writableDatabase
        db.execSQL(queryStr + " ");
    }

    fun deleteData(tableName: String, id: String): Int {
        val db = this.writableDatabase
        // Returns the number of rows removed, which is 0 when no row has that ID.
        return db.delete(tableName,
                "ID = ?",
                arrayOf(id))
    }

    fun deleteAll(tableName: String) {
        val db = this.writableDatabase
        db.execSQL("DELETE FROM " + tableName + " ");
    }

}
