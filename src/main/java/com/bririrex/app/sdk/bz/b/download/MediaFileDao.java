/*
 * Maps DownloadFile2 objects to and from rows of one provider table through the ContentResolver.
 * toValues and query use the same columns: ext_info only for images, and the gps and
 * special_record columns only for videos. A row written by insert therefore reads back with the
 * same fields. Writes other than insert find their row by name. Reads build a new object of the
 * given class per row, which needs an accessible no-argument constructor.
 */
package com.bririrex.app.sdk.bz.b.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;

import com.bririrex.app.sdk.bz.filemgr.model.CropParam;
import com.bririrex.app.sdk.bz.filemgr.model.DownloadFile2;
import com.bririrex.app.sdk.bz.filemgr.model.ImageFile;
import com.bririrex.app.sdk.provider.BaseProviderDao;

import java.util.ArrayList;
import java.util.List;

/**
 * The known files of one kind in VYProvider's table (vimage for ImageFile, vvideo for CropParam),
 * one row per name: those still on the camera and those downloaded. devId selects one camera's
 * files. Each query gives new objects.
 */
public class MediaFileDao<T extends DownloadFile2> extends BaseProviderDao<T> {
    private final Uri uri;
    /**
     * query instantiates this for every row, so it must be the concrete class that matches the
     * table.
     */
    private final Class<T> kind;

    public MediaFileDao(Context context, Uri uri, Class<T> kind) {
        super(context);
        this.uri = uri;
        this.kind = kind;
    }

    @Override
    public List<T> queryAll() {
        // With no selection, every row is returned, including rows marked deleted.
        return query(null, null);
    }

    @Override
    public void insert(T file) {
        // There is no check for an existing row with this name; update is the way to change a row.
        getResolver().insert(uri, toValues(file));
    }

    @Override
    public int update(T file) {
        // Returns the number of rows changed; 0 means no row has this name.
        return getResolver().update(uri, toValues(file), "name=?", new String[]{file.name});
    }

    /**
     * Only file_size is written, so the other columns keep their stored values.
     */
    public void updateSize(T file) {
        ContentValues values = new ContentValues();
        values.put("file_size", file.fileSize);
        getResolver().update(uri, values, "name=?", new String[]{file.name});
    }

    public void deleteByName(String name) {
        getResolver().delete(uri, "name=?", new String[]{name});
    }

    public T queryByName(String name, boolean ignoreCase) {
        // COLLATE NOCASE ignores ASCII letter case, as SQLite defines it. When several rows match,
        // first takes the first one the provider returns.
        return first(query(ignoreCase ? "name=? COLLATE NOCASE" : "name=?", new String[]{name}));
    }

    public T queryByPath(String localPath, boolean ignoreCase) {
        return first(query(ignoreCase ? "local_path=? COLLATE NOCASE" : "local_path=?", new String[]{localPath}));
    }

    public T queryByPath(String localPath) {
        return queryByPath(localPath, false);
    }

    /** The camera's files that are downloaded. */
    public List<T> queryLocalFiles(long devId) {
        // devId is passed as a string argument. This query and the two below leave out deleted
        // rows.
        return query("dev_id=? AND downloaded=1 AND deleted=0", new String[]{String.valueOf(devId)});
    }

    /** The camera's files that are not downloaded yet. */
    public List<T> queryDeviceFiles(long devId) {
        return query("dev_id=? AND downloaded=0 AND deleted=0", new String[]{String.valueOf(devId)});
    }

    public int countFiles(long devId) {
        // Counts every non-deleted row, downloaded or not, by building them all and taking the
        // list size.
        return query("dev_id=? AND deleted=0", new String[]{String.valueOf(devId)}).size();
    }

    /** Has the phone's media store scan the files, so its gallery shows them. */
    public void refreshPaths(String[] paths) {
        // With no MIME types and no callback, the scanner works out the types itself and nothing
        // waits for its result.
        MediaScannerConnection.scanFile(mContext, paths, null, null);
    }

    private T first(List<T> files) {
        return files.isEmpty() ? null : files.get(0);
    }

    private List<T> query(String selection, String[] args) {
        List<T> files = new ArrayList<T>();
        Cursor c = getResolver().query(uri, null, selection, args, null);
        // A null cursor gives an empty list, never null.
        if (c == null) {
            return files;
        }
        // getColumnIndexOrThrow throws IllegalArgumentException when the table lacks a column,
        // which ends the read; finally still closes the cursor.
        try {
            while (c.moveToNext()) {
                T f = kind.newInstance();
                f.name = c.getString(c.getColumnIndexOrThrow("name"));
                f.devId = c.getInt(c.getColumnIndexOrThrow("dev_id"));
                f.localPath = c.getString(c.getColumnIndexOrThrow("local_path"));
                f.remotePath = c.getString(c.getColumnIndexOrThrow("remote_path"));
                f.devicePath = c.getString(c.getColumnIndexOrThrow("device_path"));
                f.fileSize = c.getLong(c.getColumnIndexOrThrow("file_size"));
                f.type = c.getInt(c.getColumnIndexOrThrow("type"));
                f.cropState = c.getInt(c.getColumnIndexOrThrow("crop_state"));
                // Flags are stored as 0 or 1, and any value other than 1 reads as false.
                f.isDownloaded = c.getInt(c.getColumnIndexOrThrow("downloaded")) == 1;
                f.isDeleted = c.getInt(c.getColumnIndexOrThrow("deleted")) == 1;
                if (f instanceof ImageFile) {
                    ((ImageFile) f).extInfo = c.getString(c.getColumnIndexOrThrow("ext_info"));
                } else if (f instanceof CropParam) {
                    CropParam v = (CropParam) f;
                    v.gpsPrimary = c.getString(c.getColumnIndexOrThrow("gps_primary"));
                    v.gpsSecondary = c.getString(c.getColumnIndexOrThrow("gps_secondary"));
                    v.specialRecord = c.getInt(c.getColumnIndexOrThrow("special_record")) == 1;
                }
                files.add(f);
            }
        } catch (InstantiationException | IllegalAccessException e) {
            // Reflection failures become unchecked, so callers see no checked exception.
            throw new IllegalStateException(e);
        } finally {
            c.close();
        }
        return files;
    }

    private static ContentValues toValues(DownloadFile2 f) {
        // Every common column is written, so an insert or update also stores nulls: a null
        // localPath clears the stored one.
        ContentValues values = new ContentValues();
        values.put("name", f.name);
        values.put("dev_id", f.devId);
        values.put("local_path", f.localPath);
        values.put("remote_path", f.remotePath);
        values.put("device_path", f.devicePath);
        values.put("file_size", f.fileSize);
        values.put("type", f.type);
        values.put("crop_state", f.cropState);
        values.put("downloaded", f.isDownloaded ? 1 : 0);
        values.put("deleted", f.isDeleted ? 1 : 0);
        // Subclass columns are chosen by runtime type, matching the columns query reads back.
        if (f instanceof ImageFile) {
            values.put("ext_info", ((ImageFile) f).extInfo);
        } else if (f instanceof CropParam) {
            CropParam v = (CropParam) f;
            values.put("gps_primary", v.gpsPrimary);
            values.put("gps_secondary", v.gpsSecondary);
            values.put("special_record", v.specialRecord ? 1 : 0);
        }
        return values;
    }
}
