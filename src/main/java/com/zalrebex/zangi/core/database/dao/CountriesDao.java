/*
 * Looks up countries with id, iso, title and calling code in a separate countries database
 * provided by CountriesDatabaseHelper. Each public method opens that database into the db field,
 * queries through findBy or fillList, maps rows with toCountry and closes the database before
 * returning. findBy reads the db field that its caller has just set, so it only works inside one
 * of these open-query-close sequences.
 */
package com.zalrebex.zangi.core.database.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalrebex.zangi.core.database.CountriesDatabaseHelper;
import com.zalrebex.zangi.core.model.country.Country;

import java.util.ArrayList;
import java.util.List;

public class CountriesDao {
    private static final String TAG = CountriesDao.class.getSimpleName();
    private Context context;
    private SQLiteDatabase db;

    public CountriesDao(Context context) {
        this.context = context;
    }

    /**
     * Synchronized, so two calls to this method cannot overlap between opening and closing the
     * database; returns null when no country has this iso.
     */
    public synchronized Country getByIso(String iso) {
        db = CountriesDatabaseHelper.getInstance(context).getReadableDatabase();
        Country country = findBy("iso", iso);
        db.close();
        return country;
    }

    /**
     * Matches the title exactly through a bound argument and returns null when nothing matches.
     */
    @Deprecated
    public Country getByTitle(String title) {
        db = CountriesDatabaseHelper.getInstance(context).getReadableDatabase();
        title.replaceAll("'", "''");
        Country country = findBy("title", title);
        db.close();
        return country;
    }

    /**
     * toCountry reads columns by position, so this order must stay id, iso, title, code.
     */
    public final static String[] columns = {
            "id",
            "iso",
            "title",
            "code"
    };


    /**
     * Several countries can share one calling code, so every match is returned; the int is written
     * straight into the condition.
     */
    public List<Country> getByCode(int code) {
        List<Country> list = new ArrayList<>();
        db = CountriesDatabaseHelper.getInstance(context).getReadableDatabase();
        Cursor cursor = db.query("countries", columns, "code" + "=" + code, null, null, null, null);
        fillList(list, cursor);
        db.close();
        return list;
    }

    /**
     * All countries sorted by title in ascending order.
     */
    public List<Country> getAll() {
        List<Country> list = new ArrayList<>();
        db = CountriesDatabaseHelper.getInstance(context).getReadableDatabase();
        Cursor cursor = db.query("countries", columns, null, null, null, null, "title" + " ASC");
        fillList(list, cursor);
        db.close();
        return list;
    }

    /**
     * Prefix match on either title or code. When the input holds % or _, those are escaped with
     * '!' so they match literally; for example "ab_" becomes "ab!_" and then "ab!_%". Existing '!'
     * characters are doubled first so they are not read as escapes.
     */
    public List<Country> search(String searchString) {
        List<Country> list = new ArrayList<>();
        db = CountriesDatabaseHelper.getInstance(context).getReadableDatabase();
        String likeClause = " like ? ";
        String key = searchString;
        // escape LIKE wildcards so they match literally
        if (searchString.contains("%") || searchString.contains("_")) {
            likeClause = " like ? " + " escape '!' ";
            key = key.replaceAll("!", "!!").replaceAll("%", "!%").replaceAll("_", "!_");
        }
        key = key + "%";
        String selectQuery =
                "select c.* from countries c " +
                        " where (c.title" + likeClause + " OR c.code" + likeClause + ")" +
                        " ORDER BY c.title ASC ;";
        Cursor cursor = db.rawQuery(selectQuery, new String[]{key, key});
        fillList(list, cursor);
        db.close();
        return list;
    }

    /**
     * Adds each row from first to last, then closes the cursor even when it is empty.
     */
    private List<Country> fillList(List<Country> list, Cursor cursor) {
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                list.add(toCountry(cursor));
                cursor.moveToNext();
            }
        }
        cursor.close();
        return list;
    }

    /**
     * Returns the first row where the given column equals the value, or null when none does.
     */
    private Country findBy(String field, String value) {
        String where = field + "=?";
        Cursor cursor = db.query("countries", columns, where, new String[]{String.valueOf(value)}, null, null, null);
        Country country = null;
        if (cursor.moveToFirst()) {
            country = toCountry(cursor);
        }
        cursor.close();
        return country;
    }

    /**
     * Reads by position; search selects c.*, so the table's own column order must also begin id,
     * iso, title, code.
     */
    private Country toCountry(Cursor cursor) {
        Country country = new Country();
        country.setId(cursor.getInt(0));
        country.setIso(cursor.getString(1));
        country.setTitle(cursor.getString(2));
        country.setCode(cursor.getInt(3));
        return country;
    }
}
