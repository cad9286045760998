/*
 * Stores incoming-call records in the incomingCall SQLite table through Room. It supports
 * insert-or-replace by _id, a status update keyed by phone number, the newest row with status 1 or
 * 2 for a phone, all rows with status 0 or 2, and a row count. Writes run inside a transaction
 * that rolls back if the statement throws. Reads map each column, with null checks for the
 * strings, into InComingCall and always close the cursor and release the query in finally.
 */
package data.calldao;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.pelrofen.database.dao.InComingCallDao;
import com.pelrofen.database.entity.InComingCall;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class InComingCallDaoImpl implements InComingCallDao {

    private final RoomDatabase __db;

    /**
     * Holds the insert SQL and its binding; Room reuses the compiled statement across inserts.
     */
    private final EntityInsertionAdapter<InComingCall> __insertionAdapterOfInComingCall;

    /**
     * Shared compiled statement; every acquire must be paired with release, which updateState does
     * in an outer finally.
     */
    private final SharedSQLiteStatement __updateStateStatement;

    public InComingCallDaoImpl(@NonNull final RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfInComingCall = new EntityInsertionAdapter<InComingCall>(__db) {
            @Override
            @NonNull
            public String createQuery() {
                // nullif turns an id of 0 into NULL so SQLite assigns a new _id. A non-zero id
                // replaces the row with that _id. Example: id 0 adds a row, id 7 overwrites row 7.
                return "INSERT OR REPLACE INTO `incomingCall` (`_id`,`incoming_phone`,`name`,`company`,`title`,`img`,`status`) VALUES (nullif(?, 0),?,?,?,?,?,?)";
            }

            @Override
            public void bind(@NonNull final SupportSQLiteStatement stmt, final InComingCall value) {
                // Bind indexes 1 to 7 must follow the column order in the INSERT text.
                stmt.bindLong(1, value.getId());
                // Each nullable string is bound as NULL explicitly, since bindString is used only
                // for non-null values.
                if (value.getInComingPhone() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getInComingPhone());
                }
                if (value.getName() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getName());
                }
                if (value.getCompany() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.getCompany());
                }
                if (value.getTitle() == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.getTitle());
                }
                if (value.getImg() == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, value.getImg());
                }
                stmt.bindLong(7, value.getStatus());
            }
        };
        // Placeholder 1 is the new status, placeholder 2 the phone; every row with that phone is
        // updated.
        this.__updateStateStatement = new SharedSQLiteStatement(__db) {
            @Override
            @NonNull
            public String createQuery() {
                final String _query = "Update incomingCall set status = ? where incoming_phone = ?";
                return _query;
            }
        };
    }

    @Override
    public void insertOrUpdate(final InComingCall call) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            __insertionAdapterOfInComingCall.insert(call);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void updateState(final String incoming_phone, final int state) {
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __updateStateStatement.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, state);
        _argIndex = 2;
        if (incoming_phone == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindString(_argIndex, incoming_phone);
        }
        try {
            __db.beginTransaction();
            try {
                _stmt.executeUpdateDelete();
                __db.setTransactionSuccessful();
            } finally {
                __db.endTransaction();
            }
        } finally {
            __updateStateStatement.release(_stmt);
        }
    }

    @Override
    public InComingCall getValidInComingCall(final String phoneNumber) {
        final String _sql = "Select * from incomingCall where incoming_phone=? and status in (1,2) order by _id desc limit 1";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        if (phoneNumber == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, phoneNumber);
        }
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            // Throws if the result lacks a column, so table and query must keep these names.
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
            final int _cursorIndexOfInComingPhone = CursorUtil.getColumnIndexOrThrow(_cursor, "incoming_phone");
            final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
            final int _cursorIndexOfCompany = CursorUtil.getColumnIndexOrThrow(_cursor, "company");
            final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
            final int _cursorIndexOfImg = CursorUtil.getColumnIndexOrThrow(_cursor, "img");
            final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
            final InComingCall _result;
            if (_cursor.moveToFirst()) {
                final String _tmpInComingPhone;
                if (_cursor.isNull(_cursorIndexOfInComingPhone)) {
                    _tmpInComingPhone = null;
                } else {
                    _tmpInComingPhone = _cursor.getString(_cursorIndexOfInComingPhone);
                }
                final String _tmpName;
                if (_cursor.isNull(_cursorIndexOfName)) {
                    _tmpName = null;
                } else {
                    _tmpName = _cursor.getString(_cursorIndexOfName);
                }
                final String _tmpCompany;
                if (_cursor.isNull(_cursorIndexOfCompany)) {
                    _tmpCompany = null;
                } else {
                    _tmpCompany = _cursor.getString(_cursorIndexOfCompany);
                }
                final String _tmpTitle;
                if (_cursor.isNull(_cursorIndexOfTitle)) {
                    _tmpTitle = null;
                } else {
                    _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
                }
                final String _tmpImg;
                if (_cursor.isNull(_cursorIndexOfImg)) {
                    _tmpImg = null;
                } else {
                    _tmpImg = _cursor.getString(_cursorIndexOfImg);
                }
                final int _tmpStatus;
                _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
                _result = new InComingCall(_tmpInComingPhone,_tmpName,_tmpCompany,_tmpTitle,_tmpImg,_tmpStatus);
                // The id is not a constructor argument, so it is set after construction.
                _result.setId(_cursor.getInt(_cursorIndexOfId));
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public List<InComingCall> getInvalidCallList() {
        final String _sql = "Select * from incomingCall where status in (0,2) order by _id";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
            final int _cursorIndexOfInComingPhone = CursorUtil.getColumnIndexOrThrow(_cursor, "incoming_phone");
            final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
            final int _cursorIndexOfCompany = CursorUtil.getColumnIndexOrThrow(_cursor, "company");
            final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
            final int _cursorIndexOfImg = CursorUtil.getColumnIndexOrThrow(_cursor, "img");
            final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
            // Sized from the cursor count to avoid growing the list while reading.
            final List<InComingCall> _result = new ArrayList<InComingCall>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final InComingCall _item;
                final String _tmpInComingPhone;
                if (_cursor.isNull(_cursorIndexOfInComingPhone)) {
                    _tmpInComingPhone = null;
                } else {
                    _tmpInComingPhone = _cursor.getString(_cursorIndexOfInComingPhone);
                }
                final String _tmpName;
                if (_cursor.isNull(_cursorIndexOfName)) {
                    _tmpName = null;
                } else {
                    _tmpName = _cursor.getString(_cursorIndexOfName);
                }
                final String _tmpCompany;
                if (_cursor.isNull(_cursorIndexOfCompany)) {
                    _tmpCompany = null;
                } else {
                    _tmpCompany = _cursor.getString(_cursorIndexOfCompany);
                }
                final String _tmpTitle;
                if (_cursor.isNull(_cursorIndexOfTitle)) {
                    _tmpTitle = null;
                } else {
                    _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
                }
                final String _tmpImg;
                if (_cursor.isNull(_cursorIndexOfImg)) {
                    _tmpImg = null;
                } else {
                    _tmpImg = _cursor.getString(_cursorIndexOfImg);
                }
                final int _tmpStatus;
                _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
                _item = new InComingCall(_tmpInComingPhone,_tmpName,_tmpCompany,_tmpTitle,_tmpImg,_tmpStatus);
                final int _tmpId;
                _tmpId = _cursor.getInt(_cursorIndexOfId);
                _item.setId(_tmpId);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public int getCount() {
        final String _sql = "SELECT COUNT(*) FROM incomingCall";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _result;
            if (_cursor.moveToFirst()) {
                _result = _cursor.getInt(0);
            } else {
                _result = 0;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @NonNull
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
