/*
 * Room DAO for incomingCall. Inserts replace any existing row that has the same incoming_phone,
 * and reads filter by status: 0 and 2 count as invalid, while 1 and 2 count as valid.
 */
package com.pelrofen.database.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.pelrofen.database.entity.InComingCall;

import java.util.List;

@Dao
public interface InComingCallDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertOrUpdate(final InComingCall inComingCall);

    @Query("Update incomingCall set status = :state where incoming_phone = :phone")
    void updateState(final String phone, final int state);

    @Query("Select * from incomingCall where status in (0,2) order by _id")
    List<InComingCall> getInvalidCallList();

    /**
     * Status 2 matches both this query and the invalid list. Ordering by _id descending with limit
     * 1 returns the newest match, or null when no row matches.
     */
    @Query("Select * from incomingCall where incoming_phone=:phone and status in (1,2) order by _id desc limit 1")
    InComingCall getValidInComingCall(final String phone);

    @Query("SELECT COUNT(*) FROM incomingCall")
    int getCount();
}
