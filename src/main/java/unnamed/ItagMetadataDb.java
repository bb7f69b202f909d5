/*
 * Keeps file metadata in two SQLite tables through one shared helper: tbl_sc rows built from
 * Segment and tbl_video rows from ScheduledSegment. Saves run as one transaction per batch with
 * replace-on-conflict, each row keyed by StringUtils.hash of the raw path. deleteByIds hashes the
 * raw paths it is given and removes matching rows from both tables. Loads read rows newest first
 * by last_modified, report rows whose file is gone through removedFiles and remove each match from
 * the caller's path filter. Per-table maps cache cursor column indexes across calls, and errors
 * inside the transactions and queries are swallowed, so calls return partial or empty results.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Singleton SQLite helper holding file metadata in tbl_sc and tbl_video. Each row is keyed by
 * StringUtils.hash of the raw value that is also written to file_path.
 */
public final class ItagMetadataDb extends SQLiteOpenHelper {

    /**
     * tbl_sc holds Segment rows and tbl_video holds ScheduledSegment rows; the drop statements,
     * inserts, deletes and queries refer to them through these fields.
     */
    private final String scTable = "tbl_sc";
    private final String videoTable = "tbl_video";

    /**
     * onCreate spells the column names out as literals, so renaming a field here without editing
     * the CREATE TABLE text makes inserts and queries miss the column.
     */
    private final String idColumn = "_id";
    private final String filePathColumn = "file_path";
    private final String fileNameColumn = "file_name";
    private final String fileSizeColumn = "file_size";
    private final String durationColumn = "duration";
    private final String resolutionColumn = "resolution";
    private final String lastModifiedColumn = "last_modified";

    /**
     * volatile makes the constructed helper visible to other threads once it is written, which the
     * unsynchronized first null check in getInstance relies on.
     */
    private static volatile ItagMetadataDb instance;

    /**
     * Double-checked locking: only the first caller creates the helper, and the Context passed on
     * later calls is ignored.
     */
    public static ItagMetadataDb getInstance(Context context) {
        if (instance == null) {
            synchronized (ItagMetadataDb.class) {
                if (instance == null) {
                    // The application context is kept so the long-lived singleton holds no
                    // reference to whichever activity first asked for it.
                    instance = new ItagMetadataDb(context.getApplicationContext());
                }
                ;
            }
            ;
        }
        ;
        return instance;
    }

    private ItagMetadataDb(Context context) {
        // Schema version 3; raising or lowering it makes the next open run onUpgrade or
        // onDowngrade, which both drop all stored rows.
        super(context, "itag_metadata.db", null, 3);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // tbl_sc has no duration or resolution column, so only the video table stores those two
        // values.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + scTable + "(_id TEXT PRIMARY KEY, file_path TEXT, file_name TEXT, file_size INTEGER DEFAULT 0, last_modified INTEGER DEFAULT 0 );");
        db.execSQL("CREATE TABLE IF NOT EXISTS " + videoTable + "(_id TEXT PRIMARY KEY, file_path TEXT, file_name TEXT, resolution TEXT, duration INTEGER DEFAULT 0, file_size INTEGER DEFAULT 0, last_modified INTEGER DEFAULT 0);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drops both tables and recreates them empty instead of migrating, so after a version
        // change both lists stay empty until callers save again.
        db.execSQL("DROP TABLE IF EXISTS " + scTable);
        db.execSQL("DROP TABLE IF EXISTS " + videoTable);
        onCreate(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Handled like an upgrade; without this override SQLiteOpenHelper throws on a lower
        // version and the database could not be opened.
        db.execSQL("DROP TABLE IF EXISTS " + scTable);
        db.execSQL("DROP TABLE IF EXISTS " + videoTable);
        onCreate(db);
    }

    // The names the screenshot tab calls the tbl_sc methods by.
    public ArrayList<Segment> loadSegments(List<String> paths, List<String> removedFiles) {
        return loadScFiles(paths, removedFiles);
    }

    public void saveSegments(List<Segment> segmentList) {
        saveScFiles(segmentList);
    }

    public void addSegment(Segment segment) {
        saveScFile(segment);
    }

    public boolean deleteSegments(List<String> paths) {
        // deleteByIds also removes matching ids from tbl_video, so a path saved in both tables
        // loses both rows.
        return deleteByIds(paths);
    }

    public void saveScFile(Segment segment) {
        // A one-element list runs the same transaction path; the list is only iterated, so its
        // immutability does not matter.
        saveScFiles(Collections.singletonList(segment));
    }

    public void saveScFiles(List<Segment> segmentList) {
        // An empty list returns without opening the database; a null list throws
        // NullPointerException here.
        if (segmentList.size() > 0) {
            SQLiteDatabase db = getWritableDatabase();
            if (db != null) {
                // One transaction per batch commits every insert together, and the inner catch
                // keeps a bad row from aborting the others.
                db.beginTransaction();
                try {
                    // Для каждого объекта
                    for (Segment segment : segmentList) {
                        // Проверка на null
                        if (segment != null) {
                            // Тело try-block
                            try {
                                // Создаём набор полей таблицы
                                ContentValues values = new ContentValues();
                                // The id hashes the raw title, which file_path also stores.
                                // deleteByIds hashes what it is given, so callers pass raw
                                // values. CONFLICT_REPLACE makes a second save of the same value
                                // overwrite the row.
                                values.put(idColumn, StringUtils.hash(segment.getTitle()));
                                values.put(filePathColumn, emptyToNull(segment.getTitle()));
                                values.put(fileNameColumn, emptyToNull(segment.getArtist()));
                                // getStart is stored in file_size and getEnd in last_modified.
                                // loadScFiles passes those columns back as the third and fourth
                                // Segment constructor arguments, so both sides must change
                                // together. The loaded list is therefore sorted by getEnd.
                                values.put(fileSizeColumn, segment.getStart());
                                values.put(lastModifiedColumn, segment.getEnd());
                                // Пишем в таблицу
                                db.insertWithOnConflict(scTable, null, values, SQLiteDatabase.CONFLICT_REPLACE);
                                // Ошибки отдельной записи игнорируются
                            } catch (Throwable ignored) {
                            }
                            ;
                        }
                        ;
                    }
                    // конец цикла for
                    ;
                    // Reached even when some rows failed inside the loop; only an exception
                    // outside the per-row catch skips it, and endTransaction then rolls the whole
                    // batch back.
                    db.setTransactionSuccessful();
                }
                // Конец try-block
                catch (Throwable ignored) {
                } finally {
                    // Завершаем транзакцию
                    try {
                        // Commits when the transaction was marked successful and otherwise rolls
                        // back; a failure here is swallowed, so the caller sees no exception.
                        db.endTransaction();
                    } catch (Throwable ignored) {
                    }
                    ;
                }
                ;
            }
            ;
        }
        ;
    }

    public void saveVideoFile(ScheduledSegment scheduledSegment) {
        saveVideoFiles(Collections.singletonList(scheduledSegment));
    }

    public void saveVideoFiles(List<ScheduledSegment> scheduledSegmentList) {
        if (scheduledSegmentList.size() > 0) {
            SQLiteDatabase db = getWritableDatabase();
            if (db != null) {
                db.beginTransaction();
                try {
                    // Для каждого объекта
                    for (ScheduledSegment scheduledSegment : scheduledSegmentList) {
                        // Проверка на null
                        if (scheduledSegment != null) {
                            // Тело try-block
                            try {
                                // Создаём набор полей таблицы
                                ContentValues values = new ContentValues();
                                // Keyed by the hash of getPath, the same raw value stored in
                                // file_path, so deleteByIds given that path finds the row.
                                values.put(idColumn, StringUtils.hash(scheduledSegment.getPath()));
                                values.put(filePathColumn, emptyToNull(scheduledSegment.getPath()));
                                values.put(fileNameColumn, emptyToNull(scheduledSegment.getName()));
                                values.put(fileSizeColumn, scheduledSegment.getSize());
                                // The description goes into the resolution column, and
                                // queryVideoFiles restores it with setDescription.
                                values.put(resolutionColumn, scheduledSegment.getDescription());
                                values.put(durationColumn, scheduledSegment.getDuration());
                                values.put(lastModifiedColumn, scheduledSegment.getLastModified());
                                // Пишем в таблицу
                                db.insertWithOnConflict(videoTable, null, values, SQLiteDatabase.CONFLICT_REPLACE);
                                // Ошибки отдельной записи игнорируются
                            } catch (Throwable ignored) {
                            }
                            ;
                        }
                        ;
                    }
                    // конец цикла for
                    ;
                    db.setTransactionSuccessful();
                }
                // Конец try-block
                catch (Throwable ignored) {
                } finally {
                    // Завершаем транзакцию
                    try {
                        db.endTransaction();
                    } catch (Throwable ignored) {
                    }
                    ;
                }
                ;
            }
            ;
        }
        ;
    }

    public boolean deleteByIds(List<String> deleteIdList) {
        int scDeleteCount = 0;
        int videoDeleteCount = 0;
        // An empty list returns false without touching the database; a null list throws
        // NullPointerException.
        if (!deleteIdList.isEmpty()) {
            SQLiteDatabase db = getWritableDatabase();
            if (db != null) {
                db.beginTransaction();
                try {
                    int size = deleteIdList.size();
                    // Соберём условие выборки по id
                    StringBuilder builder = new StringBuilder();
                    // Заранее создадим массив для подстановки вместо ? в запрос
                    String[] whereArgs = new String[size];
                    for (int i = 0; i < size; i++) {
                        // Adds one placeholder per id, joined by OR: three ids give "_id = ? OR
                        // _id = ? OR _id = ?" with three hashed whereArgs.
                        builder.append(idColumn).append(" = ?").append(((i + 1) != size) ? " OR " : "");
                        // также заодно закинем в массив все что нужно
                        whereArgs[i] = StringUtils.hash(deleteIdList.get(i));
                    }
                    ;// end for
                    // The same clause and arguments run against both tables, so a value counts as
                    // deleted if it matched a row in either one.
                    scDeleteCount = db.delete(scTable, builder.toString(), whereArgs);
                    videoDeleteCount = db.delete(videoTable, builder.toString(), whereArgs);
                    db.setTransactionSuccessful();
                } catch (Throwable ignored) {
                    // The transaction rolls back, so nothing was deleted.
                    scDeleteCount = 0;
                } finally {
                    try {
                        db.endTransaction();
                    } catch (Throwable ignored) {
                    }
                    ;

                }
                ;
            }
            ;
        }
        ;
        // Возвращаем факт удаления
        return ((scDeleteCount > 0) || (videoDeleteCount > 0));
    }

    /**
     * Reads every tbl_sc row newest first by last_modified and sorts each row into one of two
     * outcomes. A missing file goes to removedFiles. An existing file is returned when no filter
     * was given or its path is in pathFilter. Rows of missing files are only reported, not
     * deleted; passing removedFiles to deleteByIds removes them.
     */
    public ArrayList<Segment> loadScFiles(List<String> pathFilter, List<String> removedFiles) {
        ArrayList<Segment> segmentList = new ArrayList<>();
        boolean acceptAll = pathFilter == null || pathFilter.isEmpty();
        SQLiteDatabase db = getReadableDatabase();
        if (db != null) {

            Cursor cursor = null;

            // Тело try-block
            try {

                // Выполняем запрос
                cursor = db.query(scTable, null, null, null, null, null, lastModifiedColumn + " DESC");

                // Если не пустой курсор
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        // Column indexes come from scColumnIndexCache, which is filled on first
                        // use; a column the cursor lacks reads as "" or 0.
                        String filePath = getStringColumn(cursor, filePathColumn, scColumnIndexCache);
                        if (!TextUtils.isEmpty(filePath)) {
                            // A row whose file no longer exists is reported even when its path is
                            // not in pathFilter, because this check runs before the filter.
                            if (!new File(filePath).exists()) {
                                if (removedFiles != null) {
                                    removedFiles.add(filePath);
                                }
                                ;
                            } else if (acceptAll || pathFilter.contains(filePath)) {
                                // The arguments follow the column order that saveScFiles wrote:
                                // path, name, then the values saved from start and end.
                                segmentList.add(new Segment(
                                        filePath,
                                        getStringColumn(cursor, fileNameColumn, scColumnIndexCache),
                                        getLongColumn(cursor, fileSizeColumn, scColumnIndexCache),
                                        getLongColumn(cursor, lastModifiedColumn, scColumnIndexCache)
                                ));
                                // Each match is removed from the caller's list, so afterwards it
                                // holds the listed paths that were not found. Whether every row
                                // passes is decided before the first removal. A failed removal,
                                // such as from an unmodifiable list, is ignored.
                                if (pathFilter != null) {
                                    try {
                                        pathFilter.remove(filePath);
                                    } catch (Throwable ignored) {
                                    }
                                    ;
                                }
                                ;
                            }
                            ;
                        }
                        ;
                    } while (cursor.moveToNext());
                }
                ;

            }
            // Конец try-block
            catch (Throwable ignored) {
            } finally {
                // Закрываем курсор
                closeCursor(cursor);
            }
            ;

        }
        ;
        // On a query or read failure the exception is swallowed and the rows collected so far are
        // returned, possibly none.
        return segmentList;
    }

    public ArrayList<ScheduledSegment> loadVideoFiles(List<String> pathFilter, List<String> removedFiles) {
        // A null where selects every row.
        return queryVideoFiles(null, pathFilter, removedFiles);
    }

    /**
     * where is raw SQL passed with no selection arguments, so any value in it must be written as
     * SQL literal text. Results follow the same missing-file and path-filter rules as loadScFiles,
     * newest first.
     */
    public ArrayList<ScheduledSegment> queryVideoFiles(String where, List<String> pathFilter, List<String> removedFiles) {
        ArrayList<ScheduledSegment> segmentList = new ArrayList<>();
        boolean acceptAll = pathFilter == null || pathFilter.isEmpty();
        SQLiteDatabase db = getReadableDatabase();
        if (db != null) {

            Cursor cursor = null;

            // Тело try-block
            try {

                // Выполняем запрос
                cursor = db.query(videoTable, videoColumns, where, null, null, null, lastModifiedColumn + " DESC");

                // Если не пустой курсор
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        // Uses videoColumnIndexCache, whose indexes are positions in the
                        // videoColumns projection.
                        String filePath = getStringColumn(cursor, filePathColumn, videoColumnIndexCache);
                        if (!TextUtils.isEmpty(filePath)) {
                            if (!new File(filePath).exists()) {
                                if (removedFiles != null) {
                                    removedFiles.add(filePath);
                                }
                                ;
                            } else if (acceptAll || pathFilter.contains(filePath)) {
                                // Built from path, name, size and last_modified; duration and
                                // description are not constructor arguments, so they are set right
                                // after.
                                ScheduledSegment segment = new ScheduledSegment(
                                        filePath,
                                        getStringColumn(cursor, fileNameColumn, videoColumnIndexCache),
                                        getLongColumn(cursor, fileSizeColumn, videoColumnIndexCache),
                                        getLongColumn(cursor, lastModifiedColumn, videoColumnIndexCache)
                                );
                                segment.setDuration(getLongColumn(cursor, durationColumn, videoColumnIndexCache));
                                segment.setDescription(getStringColumn(cursor, resolutionColumn, videoColumnIndexCache));
                                segmentList.add(segment);
                                if (pathFilter != null) {
                                    try {
                                        pathFilter.remove(filePath);
                                    } catch (Throwable ignored) {
                                    }
                                    ;
                                }
                                ;
                            }
                            ;
                        }
                        ;
                    } while (cursor.moveToNext());
                }
                ;

            }
            // Конец try-block
            catch (Throwable ignored) {
            } finally {
                // Закрываем курсор
                closeCursor(cursor);
            }
            ;

        }
        ;
        // Holds the rows read before any failure, or is empty when nothing matched or the query
        // failed.
        return segmentList;
    }

    /**
     * Skips null or already closed cursors and prints a close failure instead of throwing it, so
     * the failure does not escape the finally blocks that call this.
     */
    private void closeCursor(Cursor cursor) {
        try {
            if ((cursor != null) && (!cursor.isClosed())) {
                cursor.close();
            }
            ;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Null or empty input becomes null. Quotes stay as they are: ContentValues binds the value as
     * a parameter, so it's is stored as it's.
     */
    private String emptyToNull(String value) {
        if (TextUtils.isEmpty(value)) {
            value = null;
        }
        return value;
    }

    private final String[] scColumns = new String[]{
            idColumn,
            filePathColumn,
            fileNameColumn,
            fileSizeColumn,
    };

    /**
     * Maps column names to indexes for tbl_sc cursors. loadScFiles asks for all columns, so the
     * table layout fixes each index, and a cached value stays valid for later queries.
     */
    private final Map<String, Integer> scColumnIndexCache = new ConcurrentHashMap<>(scColumns.length);

    /**
     * Projection for queryVideoFiles: duration sits at index 4 and last_modified at 6, the values
     * that videoColumnIndexCache ends up holding.
     */
    private final String[] videoColumns = new String[]{
            idColumn,
            filePathColumn,
            fileNameColumn,
            fileSizeColumn,
            durationColumn,
            resolutionColumn,
            lastModifiedColumn,
    };

    private final Map<String, Integer> videoColumnIndexCache = new ConcurrentHashMap<>(videoColumns.length);

    private final String orderByClause = lastModifiedColumn + " " + "DESC";

    /**
     * Resolves the index through the given cache; a column the cursor lacks yields 0 instead of an
     * exception.
     */
    private long getLongColumn(Cursor cursor, String columnName, Map<String, Integer> cacheNamesMap) {
        long value = 0;
        int columnIndex = getColumnIndex(cursor, columnName, cacheNamesMap);
        if (columnIndex > -1) {
            value = cursor.getLong(columnIndex);
        }
        ;
        return value;
    }

    /**
     * Same lookup as getLongColumn, but falls back to "" when the column is missing; a stored SQL
     * NULL is left to Cursor.getString.
     */
    private String getStringColumn(Cursor cursor, String columnName, Map<String, Integer> cacheNamesMap) {
        String value = "";
        int columnIndex = getColumnIndex(cursor, columnName, cacheNamesMap);
        if (columnIndex > -1) {
            value = cursor.getString(columnIndex);
        }
        ;
        return value;
    }

    // Индекс колонки берётся из кэша, иначе из курсора; -1, если колонки нет
    private int getColumnIndex(Cursor cursor, String columnName, Map<String, Integer> cacheNamesMap) {
        Integer index = (cacheNamesMap.containsKey(columnName)) ?
                (cacheNamesMap.get(columnName)) : (null);
        // An uncached name maps to -1, which sends the lookup on to the cursor below.
        int columnIndex = (index != null) ? (index) : (-1);
        if (columnIndex == -1) {
            try {
                // getColumnIndexOrThrow throws IllegalArgumentException for an unknown column. The
                // method then returns -1 without caching it, so a missing column is looked up
                // again on every call.
                index = cursor.getColumnIndexOrThrow(columnName);
                columnIndex = index;
            } catch (Throwable ignored) {
                return columnIndex;
            }
            ;
            try {
                // Only found indexes are cached; a failed put is ignored, because the index is
                // still returned.
                if (index > -1) {
                    cacheNamesMap.put(columnName, index);
                }
                ;
            } catch (Throwable ignored) {
            }
            ;
        }
        ;
        return columnIndex;
    }

}
