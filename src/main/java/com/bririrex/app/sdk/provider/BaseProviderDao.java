/*
 * Base for DAOs that reach the app's tables through the stored Context's ContentResolver;
 * subclasses supply queryAll, insert and update, while the helpers here each run one query against
 * a given URI and return a fallback of 0 or -1 when the cursor is null or holds no row.
 */
package com.bririrex.app.sdk.provider;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import java.util.List;

public abstract class BaseProviderDao<T> implements BaseColumns {
	
	protected Context mContext;
	
	public BaseProviderDao(Context context){
		mContext = context;
	}
	
	
	public ContentResolver getResolver(){
		return mContext.getContentResolver();
	}
	
	
	public abstract List<T> queryAll();
	
	public abstract void insert(T bean);
	
	public abstract int update(T bean);
	
	/**
	 * 描述：查询表的总记录数 <br>
	 */
	public int queryCount(Uri uri) {
		// The alias lets the count be read by column name; the loop keeps the last row's value,
		// and a null or empty cursor leaves 0.
		String[] columns = new String[] { "count(*) as my_number" };
		Cursor c = mContext.getContentResolver().query(uri, columns, null, null, null);
		int result = 0;
		if (c != null) {
			while (c.moveToNext()) {
				result = c.getInt(c.getColumnIndex("my_number"));
			}
			c.close();
		}
		return result;
	}

	/**
	 * 获取最后插入行的rowid，查询失败时返回-1
	 */
	protected final long queryLastInsertRowid(Uri uri) {
		String[] columns = {"last_insert_rowid()"};
		Cursor cursor = mContext.getContentResolver().query(uri,columns, null,null,null);
		long id = -1;
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				id = cursor.getInt(0);
			}
			cursor.close();
		}
		return id;
	}
	
	/**
	 * 描述：获取最大RowId. <br>
	 * 
	 */
	public long queryMaxRowid(Uri uri) {
		String[] columns = new String[] { "_id" };
		// LIMIT rides in the sort-order argument and relies on being appended after ORDER BY, so
		// at most the single highest _id comes back; an empty result gives -1.
		String ORDER_BY = "_id desc limit 0, 1";
		Cursor c = mContext.getContentResolver().query(uri, columns, null, null, ORDER_BY);
		long retRowId = -1;
		if (c != null) {
			if (c.moveToFirst()) {
				retRowId = c.getLong(0);
			}
			c.close();
		}
		return retRowId;
	}
}
