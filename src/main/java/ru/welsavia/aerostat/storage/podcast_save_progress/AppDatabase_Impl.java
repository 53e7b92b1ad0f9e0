/*
 * Implements AppDatabase for Room. It builds the open helper that creates, validates and drops the
 * single progress table, sets up change tracking for that table, empties the table on request, and
 * hands out one DAO instance. When the database opens, the delegate stores the database and starts
 * the invalidation tracker before any registered callbacks run. The DAO field is read by many
 * threads, so it is volatile and filled under the instance lock.
 */
package ru.welsavia.aerostat.storage.podcast_save_progress;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDatabase_Impl extends AppDatabase {
  private volatile PodcastTimeListeningProgressDao _podcastTimeListeningProgressDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // This version goes to the SQLite open helper, which compares it with the file's stored
    // version to choose between creating and migrating, so it has to agree with version = 1 on
    // AppDatabase.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // podcastNumber is the primary key, so each podcast has at most one progress row; both
        // columns are NOT NULL because they map Java ints.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `podcastTimeListeningProgress` (`podcastNumber` INTEGER NOT NULL, `timeListeningProgress` INTEGER NOT NULL, PRIMARY KEY(`podcastNumber`))");
        // room_master_table keeps the schema's identity hash; on later opens RoomOpenHelper
        // compares it with the hash passed to its constructor and refuses to open a file whose
        // hash differs.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '5d2c6fbd2f1d3d5e2e6b1e8d9c0a4f31')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Reached only when the schema is dropped and rebuilt; each registered callback is told
        // after the table is gone.
        _db.execSQL("DROP TABLE IF EXISTS `podcastTimeListeningProgress`");
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The database is stored and the tracker is set up before the callbacks run, so a callback
        // that queries or observes the table finds both ready.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Drops any of Room's FTS content-sync triggers before a migration; this schema declares
        // no FTS table.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Builds the table the entity expects and compares it with what TableInfo.read finds in
        // the file, so any difference in a column's name, type, nullability or key position fails
        // validation.
        final HashMap<String, TableInfo.Column> _columnsPodcastTimeListeningProgress = new HashMap<String, TableInfo.Column>(2);
        // Key position 1 makes podcastNumber the first and only key column; the 0 on the next line
        // means the column is not part of the key.
        _columnsPodcastTimeListeningProgress.put("podcastNumber", new TableInfo.Column("podcastNumber", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPodcastTimeListeningProgress.put("timeListeningProgress", new TableInfo.Column("timeListeningProgress", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPodcastTimeListeningProgress = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPodcastTimeListeningProgress = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPodcastTimeListeningProgress = new TableInfo("podcastTimeListeningProgress", _columnsPodcastTimeListeningProgress, _foreignKeysPodcastTimeListeningProgress, _indicesPodcastTimeListeningProgress);
        final TableInfo _existingPodcastTimeListeningProgress = TableInfo.read(_db, "podcastTimeListeningProgress");
        // On a mismatch, RoomOpenHelper reports an error built from this message, which shows the
        // expected table and the table found.
        if (! _infoPodcastTimeListeningProgress.equals(_existingPodcastTimeListeningProgress)) {
          return new RoomOpenHelper.ValidationResult(false, "podcastTimeListeningProgress(ru.welsavia.aerostat.storage.podcast_save_progress.PodcastTimeListeningProgress).\n"
                  + " Expected:\n" + _infoPodcastTimeListeningProgress + "\n"
                  + " Found:\n" + _existingPodcastTimeListeningProgress);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "5d2c6fbd2f1d3d5e2e6b1e8d9c0a4f31", "8a6f0c3e1b7d2e4f9c5a0b6d3e8f1a27");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The configuration's factory creates the real open helper for the file name given when the
    // database was built.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // There are no shadow tables and no views, so only podcastTimeListeningProgress is watched for
    // changes.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "podcastTimeListeningProgress");
  }

  @Override
  public void clearAllTables() {
    // Throws on the main thread unless main-thread queries were allowed when the database was
    // built.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `podcastTimeListeningProgress`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // After the delete commits, a full WAL checkpoint moves it into the main file, and then
      // VACUUM shrinks the file. VACUUM cannot run inside a transaction, and a caller may still
      // hold an outer one, hence the check.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(PodcastTimeListeningProgressDao.class, PodcastTimeListeningProgressDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public PodcastTimeListeningProgressDao podcastTimeListeningProgressDao() {
    // Double-checked locking: the volatile read skips the lock once the DAO exists, and the second
    // check under the lock makes concurrent first callers all get the same DAO.
    if (_podcastTimeListeningProgressDao != null) {
      return _podcastTimeListeningProgressDao;
    } else {
      synchronized(this) {
        if(_podcastTimeListeningProgressDao == null) {
          _podcastTimeListeningProgressDao = new PodcastTimeListeningProgressDao_Impl(this);
        }
        return _podcastTimeListeningProgressDao;
      }
    }
  }
}
