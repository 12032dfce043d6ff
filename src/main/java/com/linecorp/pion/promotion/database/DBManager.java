/*
 * Stores one row per trigger key and promotion id in a single SQLite table, holding the last-shown
 * timestamp and a hide flag. createInstance must run before getInstance returns anything other
 * than null. A select turns a row back into a PromotionTrigger whose Template carries only the
 * promotion id. Inserts fail on a pair already stored, updates touch only an existing row, and
 * each SQLite runtime failure is rethrown as a DBException.
 */
package com.linecorp.pion.promotion.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.linecorp.pion.promotion.exception.DBException;
import com.linecorp.pion.promotion.model.PromotionTrigger;
import com.linecorp.pion.promotion.model.Template;

/**
 * Keeps, per trigger and promotion, when the promotion was last shown and whether the user hid it.
 */
public class DBManager extends SQLiteOpenHelper {
    private static final String DATABASE = "pion_promotion.db";
    private static final String TABLE = "webview";
    private static final String WHERE = "trigger_key = ? AND promotion_id = ?";

    private static volatile DBManager instance;

    private DBManager(Context context) {
        // Schema version 1 with no cursor factory. onUpgrade does nothing, so raising this number
        // would leave the existing table as it is.
        super(context, DATABASE, null, 1);
    }

    /** Opens the database for the app of the context; later getInstance calls give it. */
    public static synchronized DBManager createInstance(Context context) {
        // Each call replaces the held instance. Using the application context keeps the helper
        // from holding on to an activity.
        instance = new DBManager(context.getApplicationContext());
        return instance;
    }

    public static DBManager getInstance() {
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The composite primary key makes each trigger and promotion pair unique; hide defaults to
        // 0, meaning not hidden.
        db.execSQL("CREATE TABLE " + TABLE + " (trigger_key TEXT NOT NULL, promotion_id TEXT NOT NULL,"
                + " last_access_timestamp INTEGER, hide INTEGER NOT NULL DEFAULT 0,"
                + " PRIMARY KEY (trigger_key, promotion_id))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public PromotionTrigger selectWebView(String trigger, String promotionId) throws DBException {
        try (Cursor cursor = getReadableDatabase().query(TABLE, new String[]{"last_access_timestamp", "hide"},
                WHERE, new String[]{trigger, promotionId}, null, null, null)) {
            // No row for the pair gives null rather than an exception.
            if (!cursor.moveToFirst()) {
                return null;
            }
            Template template = new Template();
            template.setPromotionId(promotionId);
            // A NULL timestamp stays null instead of becoming 0, and any nonzero hide value reads
            // as true.
            return new PromotionTrigger(trigger, template, cursor.isNull(0) ? null : cursor.getLong(0), cursor.getInt(1) != 0);
        } catch (RuntimeException e) {
            throw new DBException("selectWebView failed: " + e.getMessage(), e);
        }
    }

    public void insertWebView(PromotionTrigger promotion) throws DBException {
        try {
            ContentValues values = values(promotion);
            values.put("trigger_key", promotion.getTrigger());
            values.put("promotion_id", promotion.getTemplate().getPromotionId());
            // insertOrThrow raises on a pair already stored, which becomes a DBException, so
            // existing rows must go through updateWebView instead.
            getWritableDatabase().insertOrThrow(TABLE, null, values);
        } catch (RuntimeException e) {
            throw new DBException("insertWebView failed: " + e.getMessage(), e);
        }
    }

    public void updateWebView(PromotionTrigger promotion) throws DBException {
        update(values(promotion), promotion.getTrigger(), promotion.getTemplate().getPromotionId());
    }

    public void updateWebViewHide(String trigger, String promotionId, boolean hide) throws DBException {
        ContentValues values = new ContentValues();
        // The boolean is bound as 1 or 0 in SQLite.
        values.put("hide", hide);
        update(values, trigger, promotionId);
    }

    public void truncateWebViewTables() throws DBException {
        try {
            // Deletes every row but keeps the table.
            getWritableDatabase().delete(TABLE, null, null);
        } catch (RuntimeException e) {
            throw new DBException("truncateWebViewTables failed: " + e.getMessage(), e);
        }
    }

    private static ContentValues values(PromotionTrigger promotion) {
        ContentValues values = new ContentValues();
        values.put("last_access_timestamp", promotion.getLastAccessTimestamp());
        // A null timestamp is written as NULL, and a null hide is written as false.
        values.put("hide", Boolean.TRUE.equals(promotion.getHide()));
        return values;
    }

    private void update(ContentValues values, String trigger, String promotionId) throws DBException {
        try {
            // Updating a pair that has no row changes nothing and raises no error; the count of
            // changed rows is dropped.
            getWritableDatabase().update(TABLE, values, WHERE, new String[]{trigger, promotionId});
        } catch (RuntimeException e) {
            throw new DBException("update of " + trigger + "/" + promotionId + " failed: " + e.getMessage(), e);
        }
    }
}
