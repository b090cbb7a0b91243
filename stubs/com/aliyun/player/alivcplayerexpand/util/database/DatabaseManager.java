// Stand-in for the demo's download database: one SQLite table of download items.
package com.aliyun.player.alivcplayerexpand.util.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.aliyun.player.alivcplayerexpand.util.download.AliyunDownloadMediaInfo;

import java.util.ArrayList;
import java.util.List;

public class DatabaseManager {
    private static final DatabaseManager INSTANCE = new DatabaseManager();
    private static final String TABLE = "download_info";
    private static final String KEY = "vid = ? AND quality = ? AND format = ?";
    private SQLiteOpenHelper helper;

    public static DatabaseManager getInstance() { return INSTANCE; }

    public synchronized void createDataBase(Context context) {
        if (helper != null) return;
        helper = new SQLiteOpenHelper(context.getApplicationContext(), "aliyun_download.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE + " (vid TEXT, quality TEXT, format TEXT, title TEXT, savePath TEXT,"
                        + " size INTEGER, progress INTEGER, qualityIndex INTEGER, status TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { }
        };
    }

    private static String[] key(AliyunDownloadMediaInfo info) {
        return new String[]{String.valueOf(info.getVid()), String.valueOf(info.getQuality()), String.valueOf(info.getFormat())};
    }

    public synchronized void save(AliyunDownloadMediaInfo info) {
        ContentValues v = new ContentValues();
        v.put("vid", String.valueOf(info.getVid()));
        v.put("quality", String.valueOf(info.getQuality()));
        v.put("format", String.valueOf(info.getFormat()));
        v.put("title", info.getTitle());
        v.put("savePath", info.getSavePath());
        v.put("size", info.getSize());
        v.put("progress", info.getProgress());
        v.put("qualityIndex", info.getQualityIndex());
        v.put("status", info.getStatus().name());
        SQLiteDatabase db = helper.getWritableDatabase();
        if (db.update(TABLE, v, KEY, key(info)) == 0) db.insert(TABLE, null, v);
    }

    public synchronized void delete(AliyunDownloadMediaInfo info) { helper.getWritableDatabase().delete(TABLE, KEY, key(info)); }

    public synchronized void deleteAll() { helper.getWritableDatabase().delete(TABLE, null, null); }

    public synchronized List<AliyunDownloadMediaInfo> selectAll() {
        List<AliyunDownloadMediaInfo> list = new ArrayList<>();
        try (Cursor c = helper.getReadableDatabase().query(TABLE, null, null, null, null, null, "rowid DESC")) {
            while (c.moveToNext()) {
                AliyunDownloadMediaInfo info = new AliyunDownloadMediaInfo();
                info.setVid(c.getString(c.getColumnIndexOrThrow("vid")));
                info.setQuality(c.getString(c.getColumnIndexOrThrow("quality")));
                info.setFormat(c.getString(c.getColumnIndexOrThrow("format")));
                info.setTitle(c.getString(c.getColumnIndexOrThrow("title")));
                info.setSavePath(c.getString(c.getColumnIndexOrThrow("savePath")));
                info.setSize(c.getLong(c.getColumnIndexOrThrow("size")));
                info.setProgress(c.getInt(c.getColumnIndexOrThrow("progress")));
                info.setQualityIndex(c.getInt(c.getColumnIndexOrThrow("qualityIndex")));
                info.setStatus(AliyunDownloadMediaInfo.Status.valueOf(c.getString(c.getColumnIndexOrThrow("status"))));
                list.add(info);
            }
        }
        return list;
    }
}
