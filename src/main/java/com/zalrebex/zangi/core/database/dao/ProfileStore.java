package com.zalrebex.zangi.core.database.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalrebex.zangi.core.database.DatabaseHelper;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Profiles in "profiles", one row per number; the number is taken from the caller, not from the
 * Profile. ProfileManager calls saveProfileValues for a number with no stored profile yet and
 * saveProfile for one that has it; each also covers the other case, so a race between the check
 * and the write loses nothing.
 */
public class ProfileStore {
    private static final String TAG = ProfileStore.class.getSimpleName();
    private static final String[] COLUMNS = {
            "profile_number",
            "profile_first_name",
            "profile_last_name",
            "profile_img",
            "profile_state",
            "profile_cont_ext_id"
    };
    private Context context;

    public ProfileStore(Context context) {
        this.context = context;
    }

    private Profile toProfile(Cursor cursor) {
        Profile profile = new Profile();
        profile.setNumber(cursor.getString(cursor.getColumnIndex("profile_number")));
        profile.setFirstName(cursor.getString(cursor.getColumnIndex("profile_first_name")));
        profile.setLastName(cursor.getString(cursor.getColumnIndex("profile_last_name")));
        profile.setImg(cursor.getString(cursor.getColumnIndex("profile_img")));
        profile.setState(cursor.getInt(cursor.getColumnIndex("profile_state")));
        int extIdIndex = cursor.getColumnIndex("profile_cont_ext_id");
        profile.setContExtId(cursor.isNull(extIdIndex) ? null : cursor.getLong(extIdIndex));
        return profile;
    }

    private ContentValues toContentValues(Profile profile, String number) {
        ContentValues values = new ContentValues();
        values.put("profile_number", number);
        values.put("profile_first_name", profile.getFirstName());
        values.put("profile_last_name", profile.getLastName());
        values.put("profile_img", profile.getImg());
        values.put("profile_state", profile.getState());
        values.put("profile_cont_ext_id", profile.getContExtId());
        return values;
    }

    /**
     * Returns null when the number has no profile.
     */
    public Profile getProfile(String number) {
        if (number == null) {
            return null;
        }
        List<Profile> list = query("profile_number = ?", new String[]{number});
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Overwrites the stored profile of the number; stores a new one when it has none.
     */
    public void saveProfile(Profile profile, String number) {
        if (profile == null || number == null) {
            return;
        }
        try {
            SQLiteDatabase db = DatabaseHelper.getInstance(context).getWritableDatabase();
            ContentValues values = toContentValues(profile, number);
            if (db.update("profiles", values, "profile_number = ?", new String[]{number}) == 0) {
                db.insert("profiles", null, values);
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
    }

    /**
     * Stores the profile as a new row for the number, replacing any row it already had.
     */
    public void saveProfileValues(Profile profile, String number) {
        if (profile == null || number == null) {
            return;
        }
        try {
            SQLiteDatabase db = DatabaseHelper.getInstance(context).getWritableDatabase();
            db.insertWithOnConflict("profiles", null, toContentValues(profile, number), SQLiteDatabase.CONFLICT_REPLACE);
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
    }

    public List<Profile> getProfiles() {
        return query(null, null);
    }

    /**
     * The profiles whose number contains the given digits (all of them for null), keyed by their
     * contact's ext id. Profiles with no ext id are left out.
     */
    public Map<Long, Profile> getProfilesMap(String number) {
        Map<Long, Profile> map = new HashMap<>();
        String pattern = "%" + (number == null ? "" : number) + "%";
        for (Profile profile : query("profile_number LIKE ? AND profile_cont_ext_id IS NOT NULL", new String[]{pattern})) {
            map.put(profile.getContExtId(), profile);
        }
        return map;
    }

    private List<Profile> query(String where, String[] args) {
        List<Profile> list = new ArrayList<>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = DatabaseHelper.getInstance(context).getReadableDatabase();
            cursor = db.query("profiles", COLUMNS, where, args, null, null, "profile_id");
            while (cursor.moveToNext()) {
                list.add(toProfile(cursor));
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }
}
