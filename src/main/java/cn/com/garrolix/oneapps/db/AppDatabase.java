/*
 * A SQLiteOpenHelper for oneapps.db, version 1, with a single app_media table keyed by a text id.
 * One helper is kept for the application Context. get() calls init with Utils.getApp() each time,
 * so the database can be opened even when init has never been called.
 */
package cn.com.garrolix.oneapps.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.com.garrolix.oneapps.common.util.Utils;

/**
 * App 本地数据库：保存页面使用的本地媒体（appimg://、appvideo://、appvoice://）
 */
public class AppDatabase extends SQLiteOpenHelper {
    static final String TABLE_MEDIA = "app_media";
    private static final String NAME = "oneapps.db";
    private static final int VERSION = 1;
    private static AppDatabase sInstance;
    private final Context mContext;

    private AppDatabase(Context context) {
        super(context, NAME, null, VERSION);
        mContext = context;
    }

    public static synchronized void init(Context context) {
        Context app = context.getApplicationContext();
        // A new helper is created only when none exists or the application Context differs, so
        // repeated init calls reuse the same helper.
        if (sInstance == null || sInstance.mContext != app) {
            sInstance = new AppDatabase(app);
        }
    }

    static synchronized AppDatabase get() {
        // 未经 SDKInitializer 初始化时（如隐私协议同意之前）按需打开
        init(Utils.getApp());
        return sInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The table is created the first time the database file is opened. The primary key on id
        // is what lets CONFLICT_REPLACE inserts overwrite a row with the same id.
        db.execSQL("CREATE TABLE " + TABLE_MEDIA + " (id TEXT PRIMARY KEY, type TEXT, path TEXT, name TEXT, server_id TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
