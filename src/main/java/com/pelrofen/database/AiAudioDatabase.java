/*
 * Hands out one shared Room database, file ai_audio.db, whose Record rows are reached through
 * getRecordDao.
 */
package com.pelrofen.database;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import com.pelrofen.database.dao.RecordDao;
import com.pelrofen.database.entity.Record;

/**
 * The AI audio recordings (table record).
 */
@Database(entities = {Record.class}, version = 1, exportSchema = false)
public abstract class AiAudioDatabase extends RoomDatabase {

    private static volatile AiAudioDatabase instance;

    public abstract RecordDao getRecordDao();

    public static AiAudioDatabase getInstance(Context context) {
        // Double-checked locking: the volatile field lets the first test skip the lock once the
        // database is built, and the second test inside the lock stops two threads from each
        // building one.
        if (instance == null) {
            synchronized (AiAudioDatabase.class) {
                if (instance == null) {
                    // The application context is used, so the singleton does not keep the caller's
                    // context. Main-thread queries are allowed.
                    instance = Room.databaseBuilder(context.getApplicationContext(),
                            AiAudioDatabase.class, "ai_audio.db").allowMainThreadQueries().build();
                }
            }
        }
        return instance;
    }
}
