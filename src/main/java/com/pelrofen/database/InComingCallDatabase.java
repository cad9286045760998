package com.pelrofen.database;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;

import com.pelrofen.database.dao.InComingCallDao;

/**
 * The incoming-call lookups, schema version 1 with the table incomingCall. Its Room
 * implementation is InComingCallDatabase_Impl (with data.calldao.InComingCallDaoImpl), kept as
 * written, so the class carries no @Database that would make room-compiler write a second one.
 */
public abstract class InComingCallDatabase extends RoomDatabase {

    private static volatile InComingCallDatabase instance;

    public abstract InComingCallDao getInComingCallDao();

    public static InComingCallDatabase getInstance(Context context) {
        if (instance == null) {
            synchronized (InComingCallDatabase.class) {
                if (instance == null) {
                    instance = Room.databaseBuilder(context.getApplicationContext(),
                            InComingCallDatabase.class, "incoming_call.db").allowMainThreadQueries().build();
                }
            }
        }
        return instance;
    }
}
