/*
 * Provides one lazily created SQLiteOpenHelper for the database named "ad_point", built from the
 * application context at schema version 1. onCreate creates the ad_point table that
 * AdPointRepository reads and writes.
 */
package com.pelvonia.ad.adpoint;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pelvonia.ad.tools.AdLogger;
import com.pelvonia.ad.tools.AppContext;

public class DbHelper extends SQLiteOpenHelper {
    private static volatile DbHelper instance;

    private DbHelper(Context context, String name) {
        super(context, name, null, 1);
    }

    /**
     * Double-checked locking. The volatile field makes sure other threads see a fully built
     * instance once it is set.
     */
    public static DbHelper getInstance() {
        if (instance == null) {
            synchronized (DbHelper.class) {
                if (instance == null) {
                    instance = new DbHelper(AppContext.getContext().getApplicationContext(), "ad_point");
                }
            }
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        AdLogger.log("---DbHelper---", "onCreate");
        try {
            // status has no default value. The repository always sets it to 0 on insert.
            database.execSQL("create table ad_point (id integer primary key autoincrement, ad_page varchar(16), ad_source varchar(16), ad_type varchar(16), ad_id varchar(32), ad_action varchar(16), message varchar(512), log_day varchar(16), full_time varchar(32),status integer)");
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
    }
}
