/*
 * Runs page SQL against an on-device SQLite database and answers three helper calls, with each
 * instance fixed to one bridge name at construction. The dialog and sync-time names are answered
 * on the calling thread. Every other name needs non-empty sql and runs execute on an io thread
 * against the database opened through the static helper, with the result delivered on the main
 * thread. execute turns params into bind arguments, picks query, scalar, command, insert or
 * update/delete by name, and fills only the output fields that name uses.
 */
package cn.com.garrolix.oneapps.jsbridge;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteProgram;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;

import cn.com.garrolix.oneapps.R;
import cn.com.garrolix.oneapps.common.sharedpreferences.AppSP;
import cn.com.garrolix.oneapps.webview.callback.Callback;
import cn.com.garrolix.oneapps.webview.handler.AbstractBridgeHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;

/**
 * 离线数据库：executeCommand、executeQuery、executeNonQuery、executeInsert、executeScalar 在离线 SQLite 库上执行页面的
 * SQL（参数绑定）；confirmSyncOfflineDataDialog 询问是否同步；get/setLastSyncOfflineDataTime 读写最后同步时间
 */
public class OfflineHandler extends AbstractBridgeHandler<OfflineHandler.InputParameter, OfflineHandler.OutputParameter> {
    /**
     * Created lazily by getDatabase and shared by all instances, so every name works on the same
     * database.
     */
    private static OfflineDbHelper sDbHelper;
    private final Context mContext;
    private final String mHandlerName;

    public OfflineHandler(Context context, String handlerName) {
        this.mContext = context;
        this.mHandlerName = handlerName;
    }

    @Override
    public Class<InputParameter> getInputParameterType() {
        return InputParameter.class;
    }

    @Override
    public void handle(InputParameter inputParameter, Callback<OutputParameter> callback) {
        // A null input becomes an empty object, so SQL names then fail the sql check rather than
        // throw.
        InputParameter input = inputParameter == null ? new InputParameter() : inputParameter;
        OutputParameter out = new OutputParameter();
        switch (mHandlerName) {
            case "confirmSyncOfflineDataDialog":
                // 取消或关闭对话框都算作不同步
                out.confirm = false;
                // The callback runs from the dismiss listener, which fires after the positive
                // button's click, so confirm is already true when sent; cancel, back or an outside
                // tap leave it false.
                new AlertDialog.Builder(mContext)
                        .setTitle(R.string.tip)
                        .setMessage(TextUtils.isEmpty(input.message) ? mContext.getString(R.string.tips_confirm_sync_offline_data) : input.message)
                        .setPositiveButton(R.string.confirm, (dialog, which) -> out.confirm = true)
                        .setNegativeButton(R.string.cancel, null)
                        .setOnDismissListener(dialog -> callback.onSuccess(out))
                        .show();
                return;
            case "getLastSyncOfflineDataTime":
                out.time = AppSP.getSyncOfflineDataLastTime();
                callback.onSuccess(out);
                return;
            case "setLastSyncOfflineDataTime":
                if (TextUtils.isEmpty(input.time)) {
                    callback.onError(-1, "time参数不能为空");
                    return;
                }
                AppSP.setSyncOfflineTime(input.time);
                out.time = input.time;
                callback.onSuccess(out);
                return;
        }
        // Every other name lands here, including unknown ones, which reach execute's update/delete
        // branch.
        if (TextUtils.isEmpty(input.sql)) {
            callback.onError(-1, "sql参数不能为空");
            return;
        }
        Single.fromCallable(() -> execute(getDatabase(mContext), input, out))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(callback::onSuccess, e -> callback.onError(-1, e.getMessage()));
    }

    private OutputParameter execute(SQLiteDatabase db, InputParameter input, OutputParameter out) {
        Object[] args = toBindArgs(input.params);
        if ("executeQuery".equals(mHandlerName) || "executeScalar".equals(mHandlerName)) {
            // A cursor factory is used because rawQuery takes only String arguments; binding here
            // keeps numbers and nulls typed.
            try (Cursor cursor = db.rawQueryWithFactory((database, driver, table, query) -> {
                bind(query, args);
                return new SQLiteCursor(driver, table, query);
            }, input.sql, null, null)) {
                out.rows = new ArrayList<>();
                // For executeScalar the condition fails once one row is stored, so only the first
                // row is read.
                while (cursor.moveToNext() && ("executeQuery".equals(mHandlerName) || out.rows.isEmpty())) {
                    // LinkedHashMap keeps column order, which executeScalar needs to pick the
                    // first column; a repeated column name keeps its first position but holds the
                    // later value.
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (int i = 0; i < cursor.getColumnCount(); i++) {
                        row.put(cursor.getColumnName(i), getValue(cursor, i));
                    }
                    out.rows.add(row);
                }
                if ("executeScalar".equals(mHandlerName)) {
                    // Example: SELECT COUNT(*) FROM t gives one row with one column, so value is
                    // that Long; no rows gives null.
                    out.value = out.rows.isEmpty() || out.rows.get(0).isEmpty() ? null : out.rows.get(0).values().iterator().next();
                    out.rows = null;
                }
            }
            return out;
        }
        if ("executeCommand".equals(mHandlerName)) {
            db.execSQL(input.sql, args);
            return out;
        }
        // Reached by executeInsert, executeNonQuery and any unknown name; only executeInsert gets
        // insertId, and the rest get rowsAffected.
        try (SQLiteStatement statement = db.compileStatement(input.sql)) {
            bind(statement, args);
            if ("executeInsert".equals(mHandlerName)) {
                out.insertId = statement.executeInsert();
            } else {
                out.rowsAffected = statement.executeUpdateDelete();
            }
        }
        return out;
    }

    /**
     * JSON 数字解析为 Double，整数值按整数绑定
     */
    private static Object[] toBindArgs(List<Object> params) {
        if (params == null) {
            return new Object[0];
        }
        Object[] args = params.toArray();
        for (int i = 0; i < args.length; i++) {
            // Example: 42.0 binds as 42L and true as 1L, while 2.5 and values of magnitude 1e15 or
            // more stay Double.
            if (args[i] instanceof Double && (Double) args[i] == Math.rint((Double) args[i]) && Math.abs((Double) args[i]) < 1e15) {
                args[i] = ((Double) args[i]).longValue();
            } else if (args[i] instanceof Boolean) {
                args[i] = (Boolean) args[i] ? 1L : 0L;
            }
        }
        return args;
    }

    /**
     * Placeholders are 1-based, so element i goes to index i + 1; anything not null, Long or
     * Double, such as a String, binds as toString().
     */
    private static void bind(SQLiteProgram program, Object[] args) {
        for (int i = 0; i < args.length; i++) {
            Object arg = args[i];
            if (arg == null) {
                program.bindNull(i + 1);
            } else if (arg instanceof Long) {
                program.bindLong(i + 1, (Long) arg);
            } else if (arg instanceof Double) {
                program.bindDouble(i + 1, (Double) arg);
            } else {
                program.bindString(i + 1, arg.toString());
            }
        }
    }

    /**
     * Integers come back as Long and reals as Double, matching the types toBindArgs binds.
     */
    private static Object getValue(Cursor cursor, int index) {
        switch (cursor.getType(index)) {
            case Cursor.FIELD_TYPE_INTEGER:
                return cursor.getLong(index);
            case Cursor.FIELD_TYPE_FLOAT:
                return cursor.getDouble(index);
            case Cursor.FIELD_TYPE_NULL:
                return null;
            default:
                return cursor.getString(index);
        }
    }

    /**
     * synchronized covers the lazy creation when io-thread calls overlap; the application context
     * keeps the static helper from holding an Activity.
     */
    static synchronized SQLiteDatabase getDatabase(Context context) {
        if (sDbHelper == null) {
            sDbHelper = new OfflineDbHelper(context.getApplicationContext());
        }
        return sDbHelper.getWritableDatabase();
    }

    /**
     * 离线数据库，文件在应用 files 目录下，表结构由页面建立
     */
    static class OfflineDbHelper extends SQLiteOpenHelper {
        OfflineDbHelper(Context context) {
            super(context, new File(context.getFilesDir(), "offline/offline.db").getAbsolutePath(), null, 1);
            // Making the directory after super is enough because the file is opened only later, in
            // getWritableDatabase; version 1 with empty callbacks means no tables are created
            // here.
            new File(context.getFilesDir(), "offline").mkdirs();
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    static class InputParameter {
        public String sql;
        public List<Object> params;
        public String message;
        public String time;
    }

    static class OutputParameter {
        public List<Map<String, Object>> rows;
        public Object value;
        public Long insertId;
        public Integer rowsAffected;
        public Boolean confirm;
        public String time;
    }
}
