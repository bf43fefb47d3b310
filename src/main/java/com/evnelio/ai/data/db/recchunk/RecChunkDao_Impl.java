/*
 * Runs a reactive Room query that joins chunks to records, keeps only rows whose record has
 * rec_length 0, and turns each cursor row into a RecChunck. getRecZeroRecords returns a Flowable
 * that RxRoom reruns whenever the chunks or records table changes. Each rerun reuses one prepared
 * statement, which is released only when the callable is finalized.
 */
package com.evnelio.ai.data.db.recchunk;

import android.database.Cursor;

import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.RxRoom;
import androidx.room.util.DBUtil;

import io.reactivex.Flowable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings({"unchecked", "deprecation"})
public final class RecChunkDao_Impl implements RecChunkDao {
  private final RoomDatabase db;

  public RecChunkDao_Impl(RoomDatabase db) {
    this.db = db;
  }

  @Override
  public Flowable<List<RecChunck>> getRecZeroRecords() {
    // chunk_num is one of the GROUP BY columns, so max(chunk_num) in each group equals that row's
    // own chunk_num. The WHERE test on records.rec_length also drops chunks with no matching
    // record, because NULL=0 is not true.
    final String _sql = "SELECT max(chunk_num) as lastChunk, c.chunk_id, c.file_name, c.status, c.isLast, records.rec_id,records.rec_length,records.slot,c.chunk_num FROM chunks c LEFT JOIN records ON (c.record_id=records.rec_id) WHERE records.rec_length=0 GROUP by c.status, c.chunk_id,c.file_name,records.slot,c.chunk_num";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The table names tell RxRoom which invalidations re-run the callable, and false means the
    // query is not wrapped in a transaction.
    return RxRoom.createFlowable(db, false, new String[]{"chunks","records"}, new Callable<List<RecChunck>>() {
      @Override
      public List<RecChunck> call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          // These indexes are fixed by the order of the SELECT list, so reordering that list means
          // changing them too.
          final int _cursorIndexOfLastchunk = 0;
          final int _cursorIndexOfChunkId = 1;
          final int _cursorIndexOfFileName = 2;
          final int _cursorIndexOfStatus = 3;
          final int _cursorIndexOfIsLast = 4;
          final int _cursorIndexOfRecId = 5;
          final int _cursorIndexOfRecLength = 6;
          final int _cursorIndexOfSlot = 7;
          final int _cursorIndexOfChunkNum = 8;
          final List<RecChunck> _result = new ArrayList<RecChunck>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final RecChunck _item;
            final int _tmpLastchunk;
            _tmpLastchunk = _cursor.getInt(_cursorIndexOfLastchunk);
            final long _tmpChunkId;
            _tmpChunkId = _cursor.getLong(_cursorIndexOfChunkId);
            final String _tmpFileName;
            _tmpFileName = _cursor.isNull(_cursorIndexOfFileName) ? null : _cursor.getString(_cursorIndexOfFileName);
            final String _tmpStatus;
            _tmpStatus = _cursor.isNull(_cursorIndexOfStatus) ? null : _cursor.getString(_cursorIndexOfStatus);
            final int _tmpIsLast;
            _tmpIsLast = _cursor.getInt(_cursorIndexOfIsLast);
            final long _tmpRec_id;
            _tmpRec_id = _cursor.getLong(_cursorIndexOfRecId);
            final int _tmpRec_length;
            _tmpRec_length = _cursor.getInt(_cursorIndexOfRecLength);
            final String _tmpSlot;
            _tmpSlot = _cursor.isNull(_cursorIndexOfSlot) ? null : _cursor.getString(_cursorIndexOfSlot);
            final String _tmpChunk_num;
            // chunk_num is read as text, not as a number, to match the RecChunck field.
            _tmpChunk_num = _cursor.isNull(_cursorIndexOfChunkNum) ? null : _cursor.getString(_cursorIndexOfChunkNum);
            // The constructor order differs from the column order, with rec_id first and chunkId
            // sixth.
            _item = new RecChunck(_tmpRec_id,_tmpStatus,_tmpIsLast,_tmpLastchunk,_tmpRec_length,_tmpChunkId,_tmpFileName,_tmpSlot,_tmpChunk_num);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Closing in finally frees the cursor even if mapping throws, while the statement stays
          // open for later emissions.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // Returns the statement to Room once the Flowable's callable is collected.
        _statement.release();
      }
    });
  }

  // Every column maps to a primitive or a String, so no type converters are needed.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
