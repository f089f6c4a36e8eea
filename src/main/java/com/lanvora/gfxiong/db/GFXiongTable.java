/*
 * Holds one table's name, its column definition string and its optional index column lists, which
 * GFXiongDbHelper joins into CREATE TABLE and CREATE INDEX statements; a null index array creates
 * no indexes.
 */
package com.lanvora.gfxiong.db;

public class GFXiongTable{
    private String mTableName;
    private String mColumnsDescription;
    private String[] mTableIndexs;
    
    public GFXiongTable(String tableName, String columsDescription,String[] tableIndexs){
        mTableName = tableName;
        mColumnsDescription = columsDescription;
        mTableIndexs = tableIndexs;
    }
    
    public String getTableName() {
        return mTableName;
    }
    
    public String getColumnsDescription() {
        return mColumnsDescription;
    }
    
    public String[] getTableIndexs() {
        return mTableIndexs;
    }
}
