/*
 * Saves and reads one listening position per podcast number in the SQLite table
 * podcastTimeListeningProgress through Room. The constructor builds one insertion adapter, which
 * insert reuses inside a transaction. getTimeListeningProgress runs a one-parameter SELECT and
 * reads the first column of the first row. Both methods must be called outside a suspending
 * transaction.
 */
package ru.welsavia.aerostat.storage.podcast_save_progress;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.Collections;
import java.util.List;

@SuppressWarnings("unchecked")
public final class PodcastTimeListeningProgressDao_Impl extends PodcastTimeListeningProgressDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<PodcastTimeListeningProgress> __insertionAdapterOfPodcastTimeListeningProgress;

  public PodcastTimeListeningProgressDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // On a uniqueness conflict, INSERT OR REPLACE replaces the existing row instead of making the
    // insert fail.
    this.__insertionAdapterOfPodcastTimeListeningProgress = new EntityInsertionAdapter<PodcastTimeListeningProgress>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `podcastTimeListeningProgress` (`podcastNumber`,`timeListeningProgress`) VALUES (?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PodcastTimeListeningProgress value) {
        // Bind indices are 1-based and follow the column order in the query above.
        stmt.bindLong(1, value.getPodcastNumber());
        stmt.bindLong(2, value.getTimeListeningProgress());
      }
    };
  }

  @Override
  public void insert(final PodcastTimeListeningProgress podcastTimeListeningProgress) {
    __db.assertNotSuspendingTransaction();
    // The write commits only if setTransactionSuccessful is reached; if insert throws,
    // endTransaction rolls it back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfPodcastTimeListeningProgress.insert(podcastTimeListeningProgress);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int getTimeListeningProgress(final int podcastNumber) {
    final String _sql = "SELECT timeListeningProgress FROM podcastTimeListeningProgress WHERE podcastNumber = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, podcastNumber);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      // With no row for the podcast the result is 0, so an unsaved podcast reads the same as one
      // saved at position 0.
      if(_cursor.moveToFirst()) {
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

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
