/*
 * Exposes the app's SQLite tables to ContentResolver callers: a static UriMatcher turns each URI
 * path into an integer code, and that code picks the table name. query goes through buildIdQuery,
 * which accepts both whole-table and single-row URIs, while update and delete go through
 * buildTableQuery, which accepts only whole-table URIs; insert picks the table in its own switch.
 * insert, update and delete take the writable database from dbHelper, so onCreate must run first.
 * Writes that reach the database then notify observers of the caller's URI, and applyBatch wraps a
 * list of such writes in one transaction.
 */
package com.bririrex.app.sdk.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.bririrex.app.sdk.bz.album.dao.AlbumDao;
import com.bririrex.app.sdk.bz.album.dao.ImageDao;
import com.bririrex.app.sdk.bz.album.dao.VideoDao;
import com.bririrex.app.sdk.bz.bootscreen.dao.BootScreenDao;
import com.bririrex.app.sdk.bz.config.dao.ConfigDao;
import com.bririrex.app.sdk.bz.device.dao.DeviceRepository;
import com.bririrex.app.sdk.bz.devuuid.dao.DevUuidDao;
import com.bririrex.app.sdk.bz.feedback.dao.FeedbackDao;
import com.bririrex.app.sdk.bz.feedback.dao.FeedbackMsgDao;
import com.bririrex.app.sdk.bz.paiyouq.dao.StoryDao;
import com.bririrex.app.sdk.bz.paiyouq.dao.TrackDao;
import com.bririrex.app.sdk.bz.paiyouq.dao.TrackPointDao;
import com.bririrex.app.sdk.bz.statistic.dao.StatisticCountDao;
import com.bririrex.app.sdk.bz.statistic.dao.StatisticStatusDao;
import com.bririrex.app.sdk.bz.update.dao.UpdateInfoDao;
import com.bririrex.app.sdk.bz.usermgr.model.db.UserDao;
import com.bririrex.app.sdk.bz.vod.dao.BoughtRatePlanDao;
import com.bririrex.app.sdk.bz.vod.dao.DevUserAuthorityDao;
import com.bririrex.app.sdk.bz.vod.dao.LocalSaveUserOptDao;

import java.util.ArrayList;

public class VYProvider extends ContentProvider {

  /**
   * Built once when the class loads and shared by every instance; an unrecognised path gives
   * UriMatcher.NO_MATCH (-1), which every switch below sends to an UnsupportedOperationException.
   */
  private static final UriMatcher uriMatcher = buildUriMatcher();
  /**
   * Set in onCreate; until then it is null, so a database call would throw NullPointerException.
   */
  private DatabaseHelper dbHelper;

  /**
   * Adding a table means registering its two codes here and adding the same codes to
   * buildTableQuery, buildIdQuery, getType and insert, since each keeps its own switch. Path names
   * need not equal table names: path device maps to table vdev and devuuid to uuid.
   */
  private static UriMatcher buildUriMatcher() {
    // Each table gets two codes: the bare path for the whole table and the path plus one segment
    // ("*" matches any single segment) for one row, whose code is always the table code plus one.
    // For example vvideo matches 513 and vvideo/42 matches 514.
    UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
    matcher.addURI("com.example.apps.camera.c05", "device", 1);
    matcher.addURI("com.example.apps.camera.c05", "device/*", 2);
    matcher.addURI("com.example.apps.camera.c05", "valbum", 257);
    matcher.addURI("com.example.apps.camera.c05", "valbum/*", 258);
    matcher.addURI("com.example.apps.camera.c05", "vvideo", 513);
    matcher.addURI("com.example.apps.camera.c05", "vvideo/*", 514);
    matcher.addURI("com.example.apps.camera.c05", "vimage", 769);
    matcher.addURI("com.example.apps.camera.c05", "vimage/*", 770);
    matcher.addURI("com.example.apps.camera.c05", "vupdateinfo", 1025);
    matcher.addURI("com.example.apps.camera.c05", "vupdateinfo/*", 1026);
    matcher.addURI("com.example.apps.camera.c05", "vconfig", 1281);
    matcher.addURI("com.example.apps.camera.c05", "vconfig/*", 1282);
    matcher.addURI("com.example.apps.camera.c05", "user", 1537);
    matcher.addURI("com.example.apps.camera.c05", "user/*", 1538);
    matcher.addURI("com.example.apps.camera.c05", "story", 2305);
    matcher.addURI("com.example.apps.camera.c05", "story/*", 2306);
    matcher.addURI("com.example.apps.camera.c05", "track", 2049);
    matcher.addURI("com.example.apps.camera.c05", "track/*", 2050);
    matcher.addURI("com.example.apps.camera.c05", "trackpoint", 3585);
    matcher.addURI("com.example.apps.camera.c05", "trackpoint/*", 3586);
    matcher.addURI("com.example.apps.camera.c05", "devuuid", 1793);
    matcher.addURI("com.example.apps.camera.c05", "devuuid/*", 1794);
    matcher.addURI("com.example.apps.camera.c05", "feedback", 3073);
    matcher.addURI("com.example.apps.camera.c05", "feedback/*", 3074);
    matcher.addURI("com.example.apps.camera.c05", "feedbackmsg", 3329);
    matcher.addURI("com.example.apps.camera.c05", "feedbackmsg/*", 3330);
    // Path segments are matched by exact string, so this path must be requested as BoughtRatePlan
    // even though the table name is lowercase.
    matcher.addURI("com.example.apps.camera.c05", "BoughtRatePlan", 3841);
    matcher.addURI("com.example.apps.camera.c05", "BoughtRatePlan/*", 3842);
    matcher.addURI("com.example.apps.camera.c05", "appbootscreen", 4097);
    matcher.addURI("com.example.apps.camera.c05", "appbootscreen/*", 4098);
    matcher.addURI("com.example.apps.camera.c05", "LocalSaveUserOptBean", 4353);
    matcher.addURI("com.example.apps.camera.c05", "LocalSaveUserOptBean/*", 4354);
    matcher.addURI("com.example.apps.camera.c05", "DevUserAuthorityModel", 4609);
    matcher.addURI("com.example.apps.camera.c05", "DevUserAuthorityModel/*", 4610);
    matcher.addURI("com.example.apps.camera.c05", "statisticcount", 4865);
    matcher.addURI("com.example.apps.camera.c05", "statisticcount/*", 4866);
    matcher.addURI("com.example.apps.camera.c05", "statisticstatus", 5121);
    matcher.addURI("com.example.apps.camera.c05", "statisticstatus/*", 5122);
    return matcher;
  }

  /**
   * Resolves whole-table codes to a SelectionBuilder on that table with no row filter. A
   * single-row URI such as vvideo/42 (code 514) has no case here, so update and delete on it
   * throw; the caller's selection is added afterwards.
   */
  private SelectionBuilder buildTableQuery(Uri uri) {
    SelectionBuilder builder = new SelectionBuilder();
    int match = uriMatcher.match(uri);
    String table;
    switch (match) {
      case 1:
        table = "vdev";
        break;
      case 257:
        table = "valbum";
        break;
      case 513:
        table = "vvideo";
        break;
      case 769:
        table = "vimage";
        break;
      case 1025:
        table = "vupdate";
        break;
      case 1281:
        table = "vconfig";
        break;
      case 1537:
        table = "user";
        break;
      case 2049:
        table = "track";
        break;
      case 2305:
        table = "story";
        break;
      case 2561:
        table = "interact";
        break;
      case 2817:
        table = "push";
        break;
      case 3585:
        table = "trackpoint";
        break;
      case 1793:
        table = "uuid";
        break;
      case 3073:
        table = "feedback";
        break;
      case 3329:
        table = "feedbackmsg";
        break;
      case 3841:
        table = "boughtrateplan";
        break;
      case 4097:
        table = "appbootscreen";
        break;
      case 4353:
        table = "localsaveuseroptbean";
        break;
      case 4609:
        table = "devuserauthoritymodel";
        break;
      case 4865:
        table = "statisticcount";
        break;
      case 5121:
        table = "statisticstatus";
        break;
      default:
        // The code in the message helps tell the cases apart: -1 means the path was not recognised
        // at all, while a positive code is one of the single-row codes.
        throw new UnsupportedOperationException("Unknown uri for " + match + ": " + uri);
    }
    return builder.table(table);
  }

  /**
   * Receives the code already matched and, unlike buildTableQuery, also handles single-row codes,
   * so query can read one row by URI.
   */
  private SelectionBuilder buildIdQuery(Uri uri, int match) {
    SelectionBuilder builder = new SelectionBuilder();
    switch (match) {
      case 1:
        return builder.table("vdev");

      case 2:
        // Segment 0 is the table path and segment 1 the row id, bound to _id=?; for device/7 this
        // filters vdev with argument "7".
        return builder.table("vdev").where("_id=?", uri.getPathSegments().get(1));

      case 257:
        return builder.table("valbum");

      case 258:
        return builder.table("valbum").where("_id=?", uri.getPathSegments().get(1));

      case 513:
        return builder.table("vvideo");

      case 514:
        return builder.table("vvideo").where("_id=?", uri.getPathSegments().get(1));

      case 769:
        return builder.table("vimage");

      case 770:
        return builder.table("vimage").where("_id=?", uri.getPathSegments().get(1));

      case 1025:
        return builder.table("vupdate");

      case 1026:
        return builder.table("vupdate").where("_id=?", uri.getPathSegments().get(1));

      case 1281:
        return builder.table("vconfig");

      case 1282:
        return builder.table("vconfig").where("_id=?", uri.getPathSegments().get(1));

      case 1537:
        return builder.table("user");

      case 1538:
        return builder.table("user").where("_id=?", uri.getPathSegments().get(1));

      case 2049:
        return builder.table("track");

      case 2050:
        return builder.table("track").where("_id=?", uri.getPathSegments().get(1));

      case 2305:
        return builder.table("story");

      case 2306:
        return builder.table("story").where("_id=?", uri.getPathSegments().get(1));

      case 3585:
        return builder.table("trackpoint");

      case 3586:
        return builder.table("trackpoint").where("_id=?", uri.getPathSegments().get(1));

      case 1793:
        return builder.table("uuid");

      case 1794:
        return builder.table("uuid").where("_id=?", uri.getPathSegments().get(1));

      case 3073:
        return builder.table("feedback");

      case 3074:
        return builder.table("feedback").where("_id=?", uri.getPathSegments().get(1));

      case 3329:
        return builder.table("feedbackmsg");

      case 3330:
        return builder.table("feedbackmsg").where("_id=?", uri.getPathSegments().get(1));

      case 3841:
        return builder.table("boughtrateplan");

      case 3842:
        return builder.table("boughtrateplan").where("_id=?", uri.getPathSegments().get(1));

      case 4097:
        return builder.table("appbootscreen");

      case 4098:
        return builder.table("appbootscreen").where("_id=?", uri.getPathSegments().get(1));
      case  4353:
        return builder.table("localsaveuseroptbean");

      case 4354:
        return builder.table("localsaveuseroptbean").where("_id=?", uri.getPathSegments().get(1));
      case  4609:
        return builder.table("devuserauthoritymodel");

      case 4610:
        return builder.table("devuserauthoritymodel").where("_id=?", uri.getPathSegments().get(1));
        
      case  4865:
        return builder.table("statisticcount");

      case 4866:
        return builder.table("statisticcount").where("_id=?", uri.getPathSegments().get(1));

      case 5121:
        return builder.table("statisticstatus");

      case 5122:
        return builder.table("statisticstatus").where("_id=?", uri.getPathSegments().get(1));
    }
    // Reached only for URIs the matcher does not recognise, since every registered code has a case
    // above.
    throw new UnsupportedOperationException("Unknown uri: " + uri);
  }

  @Override
  public ContentProviderResult[] applyBatch(
      ArrayList<ContentProviderOperation> operations)
      throws OperationApplicationException {
    // The writes issued by each operation go through this provider's insert, update and delete,
    // which also take their database from dbHelper, inside this transaction.
    SQLiteDatabase db = dbHelper.getWritableDatabase();
    db.beginTransaction();
    ContentProviderResult[] results;
    try {
      int count = operations.size();
      results = new ContentProviderResult[count];
      for (int i = 0; i < count; i++) {
        // apply dispatches to insert, update or delete according to the operation type, and
        // receives the results filled so far so an operation can refer back to an earlier result
        // by index.
        results[i] = operations.get(i).apply(this, results, i);
      }
      // Reached only if every operation returned normally; any exception skips it, so
      // endTransaction rolls the writes back and the exception propagates with no results
      // returned.
      db.setTransactionSuccessful();
    } finally {
      // Change notifications were already sent by each write during the loop, before this commit
      // or rollback.
      db.endTransaction();
    }
    return results;
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    int rowsAffected = 0;
    // Compares object identity, not URI equality, so only the NoopUris.NOOP_URI instance itself
    // short-circuits: it reports one deleted row without touching the database or notifying
    // observers.
    if ((uri == NoopUris.NOOP_URI)) {
      return 1;
    }
    SQLiteDatabase db = dbHelper.getWritableDatabase();
    // An item URI throws in buildTableQuery, so deleting one row means the table URI plus a
    // selection on _id.
    rowsAffected = buildTableQuery(uri).where(selection,
      selectionArgs).delete(db);

    // Observers are notified even when no row was deleted.
    getContext().getContentResolver().notifyChange(uri, null);
    return rowsAffected;
  }

  @Override
  public String getType(Uri uri) {
    // Directory codes return a vnd.android.cursor.dir type and single-row codes the matching
    // vnd.android.cursor.item type.
    switch (uriMatcher.match(uri)) {
      case 1:
        return "vnd.android.cursor.dir/vnd.vy.app.device";
      case 2:
        return "vnd.android.cursor.item/vnd.vy.app.device";
      case 257:
        return "vnd.android.cursor.dir/vnd.vy.app.valbum";
      case 258:
        return "vnd.android.cursor.item/vnd.vy.app.valbum";
      case 513:
        return "vnd.android.cursor.dir/vnd.vy.app.vvideo";
      case 514:
        return "vnd.android.cursor.item/vnd.vy.app.vvideo";
      case 769:
        return "vnd.android.cursor.dir/vnd.vy.app.vimage";
      case 770:
        return "vnd.android.cursor.item/vnd.vy.app.vimage";
      case 1025:
        return "vnd.android.cursor.dir/vnd.vy.app.vupdateinfo";
      case 1026:
        return "vnd.android.cursor.item/vnd.vy.app.vupdateinfo";
      case 1281:
        return "vnd.android.cursor.dir/vnd.vy.app.vconfig";
      case 1282:
        return "vnd.android.cursor.item/vnd.vy.app.vconfig";
      case 1537:
        return "vnd.android.cursor.dir/vnd.vy.app.user";
      case 1538:
        return "vnd.android.cursor.item/vnd.vy.app.user";
      case 2049:
        return "vnd.android.cursor.dir/vnd.vy.app.track";
      case 2050:
        return "vnd.android.cursor.item/vnd.vy.app.track";
      case 2305:
        return "vnd.android.cursor.dir/vnd.vy.app.story";
      case 2306:
        return "vnd.android.cursor.item/vnd.vy.app.story";
      case 3585:
        return "vnd.android.cursor.dir/vnd.vy.app.trackpoint";
      case 3586:
        return "vnd.android.cursor.item/vnd.vy.app.trackpoint";
      case 1793:
        return "vnd.android.cursor.dir/vnd.vy.app.devuuid";
      case 1794:
        return "vnd.android.cursor.item/vnd.vy.app.devuuid";
      case 3073:
        return "vnd.android.cursor.dir/vnd.vy.app.feedback";
      case 3074:
        return "vnd.android.cursor.item/vnd.vy.app.feedback";
      case 3329:
        return "vnd.android.cursor.dir/vnd.vy.app.feedbackmsg";
      case 3330:
        return "vnd.android.cursor.item/vnd.vy.app.feedbackmsg";
      case 3841:
        return "vnd.android.cursor.dir/vnd.vy.app.BoughtRatePlan";
      case 3842:
        return "vnd.android.cursor.item/vnd.vy.app.BoughtRatePlan";
      case 4097:
        return "vnd.android.cursor.dir/vnd.vy.app.appbootscreen";
      case 4098:
        return "vnd.android.cursor.item/vnd.vy.app.appbootscreen";
      case 4353:
        return "vnd.android.cursor.dir/vnd.vy.app.LocalSaveUserOptBean";
      case 4354:
        return "vnd.android.cursor.item/vnd.vy.app.LocalSaveUserOptBean";
      case 4609:
        return "vnd.android.cursor.dir/vnd.vy.app.DevUserAuthorityModel";
      case 4610:
        return "vnd.android.cursor.item/vnd.vy.app.DevUserAuthorityModel";
      case 4865:
        return "vnd.android.cursor.dir/vnd.vy.app.statisticcount";
      case 4866:
        return "vnd.android.cursor.item/vnd.vy.app.statisticcount";
      case 5121:
        return "vnd.android.cursor.dir/vnd.vy.app.statisticstatus";
      case 5122:
        return "vnd.android.cursor.item/vnd.vy.app.statisticstatus";
    }
    throw new UnsupportedOperationException("Unknown uri: " + uri);
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    // Only whole-table codes insert; a single-row URI such as track/3 (code 2050) falls to the
    // default and throws before any write.
    SQLiteDatabase db = dbHelper.getWritableDatabase();
    Uri result;
    switch (uriMatcher.match(uri)) {
      case 1:
        // insertOrThrow raises SQLException on a constraint violation or other failure, so a
        // failed insert sends no notification and returns no URI; the row id it returns is
        // discarded.
        db.insertOrThrow("vdev", null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        // The returned URI is built on the DAO's CONTENT_URI, not on the caller's URI, though
        // notifyChange above used the caller's URI.
        result = DeviceRepository.CONTENT_URI;
        break;
      case 257:
        db.insertOrThrow("valbum", null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        result = AlbumDao.CONTENT_URI;
        break;
      case 513:
        db.insertOrThrow("vvideo", null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        result = VideoDao.CONTENT_URI;
        break;
      case 769:
        db.insertOrThrow("vimage", null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        result = ImageDao.CONTENT_URI;
        break;
      case 1025:
        db.insertOrThrow("vupdate", null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        result = UpdateInfoDao.CONTENT_URI;
        break;
      case 1281:
        db.insertOrThrow("vconfig", null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        result = ConfigDao.CONTENT_URI;
        break;
      case 1537:
        db.insertOrThrow("user", null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        result = UserDao.CONTENT_URI;
        break;
      case 2049:
        db.insertOrThrow("track", null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        result = TrackDao.CONTENT_URI;
        break;
      case 2305:
        db.insertOrThrow("story", null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        result = StoryDao.CONTENT_URI;
        break;
      case 3585:
        db.insertOrThrow("trackpoint", null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        result = TrackPointDao.CONTENT_URI;
        break;
      case 1793:
        db.insertOrThrow("uuid", null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        result = DevUuidDao.CONTENT_URI;
        break;
      case 3073:
        db.insertOrThrow("feedback", null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        result = FeedbackDao.CONTENT_URI;
        break;
      case 3329:
        db.insertOrThrow("feedbackmsg", null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        result = FeedbackMsgDao.CONTENT_URI;
        break;
      case 3841:
        db.insertOrThrow("boughtrateplan", null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        result = BoughtRatePlanDao.CONTENT_URI;
        break;
      case 4097:
        db.insertOrThrow("appbootscreen", null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        result = BootScreenDao.CONTENT_URI;
        break;
      case 4353:
        db.insertOrThrow("localsaveuseroptbean", null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        result =  LocalSaveUserOptDao.CONTENT_URI;
        break;
      case 4609:
        db.insertOrThrow("devuserauthoritymodel", null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        result =  DevUserAuthorityDao.CONTENT_URI;
        break;
      case 4865:
        db.insertOrThrow("statisticcount", null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        result =  StatisticCountDao.CONTENT_URI;
        break;
      case 5121:
        db.insertOrThrow("statisticstatus", null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        result =  StatisticStatusDao.CONTENT_URI;
        break;
      default:
        throw new UnsupportedOperationException("Unknown uri: " + uri);
    }
    // The id appended is the _id the caller put in values, not the one the database assigned; for
    // table valbum and values with _id "12" the result is AlbumDao.CONTENT_URI with segment 12
    // appended.
    return result.buildUpon().appendPath(values.getAsString("_id"))
      .build();
  }

  @Override
  public boolean onCreate() {
    // Created once per provider instance and shared by every later call; returning true reports
    // that the provider loaded.
    dbHelper = new DatabaseHelper(getContext());
    return true;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection,
      String[] selectionArgs, String sortOrder) {
    // Reads use the readable database and buildIdQuery, so this is the only data operation that
    // resolves single-row URIs; for story/5 with selection "title=?" both the _id filter and the
    // caller's selection are handed to SelectionBuilder.
    SQLiteDatabase db = dbHelper.getReadableDatabase();
    return buildIdQuery(uri, uriMatcher.match(uri)).where(
      selection, selectionArgs).query(db, projection, sortOrder);
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection,
      String[] selectionArgs) {
    SQLiteDatabase db = dbHelper.getWritableDatabase();
    // Like delete, this uses buildTableQuery, so an item URI throws; updating one row means the
    // table URI plus a selection on _id.
    int rowsAffected = buildTableQuery(uri).where(
      selection, selectionArgs).update(db, values);
    // Sent for the caller's URI even when no row changed.
    getContext().getContentResolver().notifyChange(uri, null);
    return rowsAffected;
  }
}
