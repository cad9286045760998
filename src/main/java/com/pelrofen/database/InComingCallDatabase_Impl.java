/*
 * Room database implementation with one table, incomingCall, at schema version 1, which has a
 * unique index on incoming_phone. createOpenHelper builds a RoomOpenHelper whose delegate creates,
 * drops, validates and opens the schema, and it passes each of these lifecycle events on to any
 * registered callbacks. onOpen stores the connection and starts invalidation tracking. The DAO is
 * created on first request and shared afterwards, and clearAllTables empties the table inside a
 * transaction. No auto-migrations or specs are declared, and the required type converters are
 * whatever the DAO implementation reports.
 */
package com.pelrofen.database;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.pelrofen.database.dao.InComingCallDao;

import data.calldao.InComingCallDaoImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class InComingCallDatabase_Impl extends InComingCallDatabase {
  /**
   * Cached DAO, volatile so that the unlocked first check in getInComingCallDao sees a fully built
   * object written by another thread.
   */
  private volatile InComingCallDao _inComingCallDao;

  @Override
  public void clearAllTables() {
    // Throws when called on the main thread, unless the configuration allows main-thread queries,
    // because the delete, checkpoint and VACUUM below block on disk work.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `incomingCall`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // Runs whether the transaction succeeded or not: a full WAL checkpoint copies logged pages
      // back into the main file before VACUUM rebuilds it.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite cannot VACUUM inside a transaction, so this step is skipped while an outer
      // transaction is still open on this connection.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @NonNull
  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // There are no shadow tables or views, so only incomingCall is tracked, and observers of that
    // table are notified after writes to it.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "incomingCall");
  }

  @NonNull
  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
    // The delegate's 1 is the schema version. The two hashes passed after the delegate are the
    // identity hash, which is written to room_master_table, and the legacy hash; Room compares
    // them on open to detect a schema change.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase _db) {
        _db.execSQL("CREATE TABLE IF NOT EXISTS `incomingCall` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `incoming_phone` TEXT, `name` TEXT, `company` TEXT, `title` TEXT, `img` TEXT, `status` INTEGER NOT NULL)");
        // With the unique index, a second row with the same incoming_phone conflicts, and the
        // DAO's REPLACE insert resolves that by deleting the old row. SQLite still allows several
        // rows whose phone is NULL.
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_incomingCall_incoming_phone` ON `incomingCall` (`incoming_phone`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The fixed row id keeps exactly one identity row, and OR REPLACE overwrites it on each
        // create.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '787fe2d4730d5928feaea1004138d787')");
      }

      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase _db) {
        // Used for destructive migration: the table is dropped and each registered callback is
        // told, after which Room recreates the tables.
        _db.execSQL("DROP TABLE IF EXISTS `incomingCall`");
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      public void onCreate(@NonNull final SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(@NonNull final SupportSQLiteDatabase _db) {
        // Stored first so that the invalidation tracker set up next and the user callbacks both
        // work against this open connection.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(@NonNull final SupportSQLiteDatabase _db) {
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(@NonNull final SupportSQLiteDatabase _db) {
      }

      @Override
      @NonNull
      public RoomOpenHelper.ValidationResult onValidateSchema(
          @NonNull final SupportSQLiteDatabase _db) {
        // Expected schema built from the entity: seven columns, where the boolean marks NOT NULL
        // and the integer is the primary-key position (1 for _id, 0 for every other column).
        final HashMap<String, TableInfo.Column> _columnsIncomingCall = new HashMap<String, TableInfo.Column>(7);
        _columnsIncomingCall.put("_id", new TableInfo.Column("_id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsIncomingCall.put("incoming_phone", new TableInfo.Column("incoming_phone", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsIncomingCall.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsIncomingCall.put("company", new TableInfo.Column("company", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsIncomingCall.put("title", new TableInfo.Column("title", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsIncomingCall.put("img", new TableInfo.Column("img", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsIncomingCall.put("status", new TableInfo.Column("status", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysIncomingCall = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesIncomingCall = new HashSet<TableInfo.Index>(1);
        _indicesIncomingCall.add(new TableInfo.Index("index_incomingCall_incoming_phone", true, Arrays.asList("incoming_phone"), Arrays.asList("ASC")));
        final TableInfo _infoIncomingCall = new TableInfo("incomingCall", _columnsIncomingCall, _foreignKeysIncomingCall, _indicesIncomingCall);
        // Reads the real schema from the file. Any difference in columns, foreign keys or indices
        // fails validation, for example a missing unique index on incoming_phone, and the message
        // shows both descriptions.
        final TableInfo _existingIncomingCall = TableInfo.read(_db, "incomingCall");
        if (!_infoIncomingCall.equals(_existingIncomingCall)) {
          return new RoomOpenHelper.ValidationResult(false, "incomingCall(com.pelrofen.database.entity.InComingCall).\n"
                  + " Expected:\n" + _infoIncomingCall + "\n"
                  + " Found:\n" + _existingIncomingCall);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "787fe2d4730d5928feaea1004138d787", "d85da7df14f9f45159727ddaae1ba83d");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @NonNull
  @Override
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    // No auto-migrations are declared, so this list is always empty.
    return new ArrayList<Migration>();
  }

  @Override
  public InComingCallDao getInComingCallDao() {
    // Double-checked locking: the outer check avoids taking the lock once the DAO exists, and the
    // inner check stops two threads that both found null from each creating one.
    if (_inComingCallDao != null) {
      return _inComingCallDao;
    } else {
      synchronized(this) {
        if(_inComingCallDao == null) {
          _inComingCallDao = new InComingCallDaoImpl(this);
        }
        return _inComingCallDao;
      }
    }
  }

  @NonNull
  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @NonNull
  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // The DAO implementation reports the type converters it needs, and Room checks that they were
    // supplied when the database was built.
    _typeConvertersMap.put(InComingCallDao.class, InComingCallDaoImpl.getRequiredConverters());
    return _typeConvertersMap;
  }
}
