package com.zalrebex.zangi.core.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.zalrebex.wisp.R;
import com.zalrebex.zangi.core.util.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * The countries database, read by CountriesDao: one "countries" table filled when the database is
 * created from res/raw/countries.csv, whose lines are "iso,title,code" (e.g. "AM,Armenia,374").
 */
public class CountriesDatabaseHelper extends SQLiteOpenHelper {
    private static final String TAG = CountriesDatabaseHelper.class.getSimpleName();
    private static final String DATABASE_NAME = "countries.db";
    // the table is a copy of res/raw/countries.csv: raise the version when that file changes
    private static final int DATABASE_VERSION = 1;

    private static CountriesDatabaseHelper instance;

    private final Context context;

    public static synchronized CountriesDatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new CountriesDatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    private CountriesDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    /**
     * SQLiteOpenHelper runs this inside a transaction, so the inserts are committed together, and
     * not at all if reading the data file fails (the next open then tries again).
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // CountriesDao reads the columns by position: keep the order id, iso, title, code
        db.execSQL("CREATE TABLE countries (id INTEGER PRIMARY KEY, iso TEXT, title TEXT, code INTEGER)");
        int rows = 0;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                context.getResources().openRawResource(R.raw.countries), StandardCharsets.UTF_8));
             SQLiteStatement insert = db.compileStatement(
                     "INSERT INTO countries (iso, title, code) VALUES (?, ?, ?)")) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.isEmpty()) {
                    continue;
                }
                String[] fields = line.split(",", -1);
                if (fields.length != 3 || !fields[2].matches("\\d+")) {
                    Logger.error(TAG, "skipping malformed line: " + line);
                    continue;
                }
                insert.bindString(1, fields[0]);
                insert.bindString(2, fields[1]);
                insert.bindLong(3, Integer.parseInt(fields[2]));
                insert.executeInsert();
                rows++;
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read the countries data file", e);
        }
        Logger.info(TAG, "countries table created with " + rows + " rows");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS countries");
        onCreate(db);
    }
}
