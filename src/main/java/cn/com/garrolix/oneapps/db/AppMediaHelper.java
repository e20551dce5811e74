/*
 * Static access to the app_media table through the shared AppDatabase helper. Inserts replace any
 * row with the same id, and queries map the five columns back into an AppMedia.
 * getFileStreamByMediaId combines a lookup with opening the stored path. Each call gets the
 * database from AppDatabase.get(), so no separate setup call is needed first.
 */
package cn.com.garrolix.oneapps.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.List;

public class AppMediaHelper {

    public static void insertAll(List<AppMedia> medias) {
        SQLiteDatabase db = AppDatabase.get().getWritableDatabase();
        // The batch runs in one transaction: either all rows are committed, or, if any insert
        // throws, endTransaction runs without setTransactionSuccessful and rolls every row back.
        db.beginTransaction();
        try {
            for (AppMedia media : medias) {
                insert(db, media);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public static void insert(AppMedia media) {
        insert(AppDatabase.get().getWritableDatabase(), media);
    }

    private static void insert(SQLiteDatabase db, AppMedia media) {
        ContentValues values = new ContentValues();
        values.put("id", media.getId());
        values.put("type", media.getType());
        values.put("path", media.getPath());
        values.put("name", media.getName());
        values.put("server_id", media.getServerId());
        // CONFLICT_REPLACE turns this into an upsert: an existing row with the same id is deleted
        // and the new values are written.
        db.insertWithOnConflict(AppDatabase.TABLE_MEDIA, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * 没有记录时返回 null
     */
    public static AppMedia queryByMediaId(String mediaId) {
        try (Cursor c = AppDatabase.get().getReadableDatabase().query(AppDatabase.TABLE_MEDIA,
                new String[]{"id", "type", "path", "name", "server_id"}, "id = ?", new String[]{mediaId},
                null, null, null)) {
            // id is the primary key, so at most one row matches, and moveToFirst returning false
            // means none did. try-with-resources closes the cursor on every path.
            if (!c.moveToFirst()) {
                return null;
            }
            AppMedia media = new AppMedia();
            // Column indexes follow the order of the projection above.
            media.setId(c.getString(0));
            media.setType(c.getString(1));
            media.setPath(c.getString(2));
            media.setName(c.getString(3));
            media.setServerId(c.getString(4));
            return media;
        }
    }

    /**
     * 媒体文件的输入流，没有记录或文件已被清除时返回 null
     */
    public static InputStream getFileStreamByMediaId(String mediaId) {
        AppMedia media = queryByMediaId(mediaId);
        if (media == null || media.getPath() == null) {
            return null;
        }
        try {
            // The caller owns the open stream and must close it. A file deleted from disk gives
            // FileNotFoundException and therefore null.
            return new FileInputStream(new File(media.getPath()));
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    public static void delete(String mediaId) {
        AppDatabase.get().getWritableDatabase().delete(AppDatabase.TABLE_MEDIA, "id = ?", new String[]{mediaId});
    }

    public static void deleteAll() {
        // Only rows are removed; files on disk are left in place.
        AppDatabase.get().getWritableDatabase().delete(AppDatabase.TABLE_MEDIA, null, null);
    }
}
