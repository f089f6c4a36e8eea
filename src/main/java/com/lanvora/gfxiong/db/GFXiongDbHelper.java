/*
 * Opens a private SQLite database by file name and builds its tables from GFXiongTable
 * descriptions, using the database's stored version as the schema version. getWriteTableDatabase
 * caches the open handle. When it has to reopen, version 0 triggers table creation. Any other
 * mismatch drops every listed table and recreates it, which loses its rows.
 */
package com.lanvora.gfxiong.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

public class GFXiongDbHelper {
	
    private static final String SQLCREATE = "CREATE TABLE IF NOT EXISTS ";
    private SQLiteDatabase mDB;
    private String mDbName;
    private int mDbVersion;
	private Context mContext;

    private List<GFXiongTable> mTableList;


    public GFXiongDbHelper(String dbName, int dbVersion, List<GFXiongTable> tabsList, Context context){
        mDbName = dbName;
        mDbVersion = dbVersion;
        mTableList = tabsList;
        mContext = context;
    }
    
    public SQLiteDatabase getWriteTableDatabase(){
        // The cached handle is reused only while it is open and writable; otherwise it is closed
        // and reopened.
        if(mDB != null && mDB.isOpen() && !mDB.isReadOnly()){
            return mDB;
        }
        dbClose();
        mDB =mContext.openOrCreateDatabase(mDbName, Context.MODE_PRIVATE, null);
        // A new database file has version 0; createTables uses IF NOT EXISTS, so running it again
        // on an existing database keeps the data.
        if(mDB.getVersion() == 0){
            createTables();
        }else if(mDB.getVersion() != mDbVersion){
            updateTables();
        }
        return mDB;
    }

    


    private void updateTables(){
        if(mTableList != null && !mTableList.isEmpty()){
            for(GFXiongTable table : mTableList){
                // Only tables in the current list are dropped; tables that are no longer listed
                // stay in the file.
                mDB.execSQL("DROP TABLE IF EXISTS " + table.getTableName());
            }
        }
    	createTables();
    }
    
    private void createTables(){
        if(mTableList != null && !mTableList.isEmpty()){
            for(GFXiongTable table : mTableList){
                mDB.execSQL(SQLCREATE + table.getTableName() + table.getColumnsDescription());
                if(table.getTableIndexs() != null){
                    StringBuffer strBuffer = new StringBuffer();
                    for(int i = 0;i < table.getTableIndexs().length;i++){
                        strBuffer.setLength(0);
                        // Index names are index_ plus the table name plus the position, e.g.
                        // index_Orders0; each index entry is appended right after the table name,
                        // so it must hold the parenthesised column list.
                        strBuffer.append("CREATE INDEX IF NOT EXISTS ").append("index_").append(table.getTableName()).append(i).
                        append(" on ").append(table.getTableName()).append(table.getTableIndexs()[i]);
                        mDB.execSQL(new String(strBuffer));
                    }
                }
            }
        }
        // Stored after creation so the next open matches the target version and skips both
        // branches, unless the target is 0.
        mDB.setVersion(mDbVersion);
    }

    public void dbClose(){
        if(mDB != null && mDB.isOpen()){
            mDB.close();
        }
        // Cleared even when the handle was already closed, so the next getWriteTableDatabase
        // always reopens the database.
        mDB = null;
    }
}
