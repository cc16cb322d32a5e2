/*
 * Keeps analytics records in a four-table SQLite database. Saves, updates, marks and clears are
 * queued on one daemon thread, so they apply in call order. loadSessions and loadExceptions read
 * on the caller's thread and build a ReportBatch: each unreported session with its unreported
 * pages and events, or each unreported crash log. Rows stay unreported until markReported flags
 * them, and clearReported deletes flagged rows. runAsync must run first, because it supplies the
 * context that queued tasks and loads need.
 */
package com.obvivex.analyticssdk.message;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.obvivex.analyticssdk.report.AppInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The SQLite store. Writes are queued, in order, on one background thread; loads run on the
 * calling thread. Table numbers are markReported's kind: 0 sessions, 1 pages, 2 events, 3 crash
 * logs.
 */
public class LocalStore {
    /**
     * The array index is the kind number used across the class, so reordering these entries
     * changes which table each kind writes to.
     */
    static final String[] TABLES = {"sessions", "pages", "events", "crashes"};
    /**
     * The column order here matches the cursor indexes read by the load methods.
     */
    private static final String[] SESSION_COLS = {"_id", "title", "start_time", "end_time", "duration", "level", "code"};
    private static final String[] PAGE_COLS = {"_id", "page_name", "session_id", "start_time", "duration", "prev_page", "elapsed"};
    private static final String[] EVENT_COLS = {"_id", "name", "category", "session_id", "timestamp", "extras"};
    private static final String[] CRASH_COLS = {"_id", "timestamp", "version", "name", "category", "payload"};

    private static class DbHelper extends SQLiteOpenHelper {
        DbHelper(Context context) {
            // Version 1 with an empty onUpgrade, so existing installs keep their tables as first
            // created.
            super(context, "obvivex_analytics.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Every table gets an auto-increment _id and a reported flag that defaults to 0.
            String key = "_id INTEGER PRIMARY KEY AUTOINCREMENT, ";
            String reported = ", reported INTEGER NOT NULL DEFAULT 0)";
            db.execSQL("CREATE TABLE sessions (" + key
                    + "title TEXT, start_time INTEGER, end_time INTEGER, duration INTEGER, level INTEGER, code INTEGER" + reported);
            db.execSQL("CREATE TABLE pages (" + key
                    + "page_name TEXT, session_id TEXT, start_time INTEGER, duration INTEGER, prev_page TEXT, elapsed INTEGER" + reported);
            db.execSQL("CREATE TABLE events (" + key
                    + "name TEXT, category TEXT, session_id TEXT, timestamp INTEGER, extras BLOB" + reported);
            db.execSQL("CREATE TABLE crashes (" + key
                    + "timestamp INTEGER, version INTEGER, name TEXT, category TEXT, payload BLOB" + reported);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    /**
     * Stays null until runAsync. Until then, queued tasks are skipped and loads return null.
     */
    private static volatile Context context;
    /**
     * Recorded by the thread factory so that flushPending can tell when it is called from inside
     * the queue.
     */
    private static volatile Thread storeThread;
    private static DbHelper helper;
    private static Context helperContext;

    /**
     * A single thread runs tasks one at a time in submission order. It is a daemon, so it does not
     * keep the process alive.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "LocalStore");
            t.setDaemon(true);
            storeThread = t;
            return t;
        }
    });

    /** One helper for LocalStore and CrashStore, made again only when the context changes. */
    static synchronized SQLiteDatabase open(Context c) {
        // Compares by reference, so passing the same application context each time reuses one
        // helper.
        if (helper == null || helperContext != c) {
            helper = new DbHelper(c);
            helperContext = c;
        }
        // The first call creates the database and runs onCreate.
        return helper.getWritableDatabase();
    }

    private static void queue(final Runnable task) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // A failing task (or a save before runAsync gave a context) must not stop the queue.
                try {
                    if (context != null) {
                        task.run();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public static void runAsync(Context ctx, Runnable r) {
        // The application context is kept rather than the activity, so no activity is retained.
        context = ctx.getApplicationContext();
        queue(r);
    }

    /** Returns once every write queued before it is done; returns at once on the store thread. */
    public static void flushPending() {
        // Waiting here would deadlock, because the latch task could only run after the current
        // task ends.
        if (Thread.currentThread() == storeThread) {
            return;
        }
        final CountDownLatch done = new CountDownLatch(1);
        // The queue is first in, first out, so this task runs only after every write submitted
        // before it.
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                done.countDown();
            }
        });
        try {
            done.await();
        } catch (InterruptedException e) {
            // On interrupt, the flag is restored and the method returns without waiting for the
            // remaining writes.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Neither _id nor reported is set, so an insert gets a new id with reported 0, and an update
     * leaves the flag unchanged.
     */
    static ContentValues values(GroupRecord s) {
        ContentValues v = new ContentValues();
        v.put("title", s.title);
        v.put("start_time", s.startTime);
        v.put("end_time", s.endTime);
        v.put("duration", s.duration);
        v.put("level", s.level);
        v.put("code", s.code);
        return v;
    }

    static ContentValues values(PageRecord p) {
        ContentValues v = new ContentValues();
        v.put("page_name", p.pageName);
        v.put("session_id", p.sessionId);
        v.put("start_time", p.startTime);
        v.put("duration", p.duration);
        v.put("prev_page", p.prevPage);
        v.put("elapsed", p.elapsedRealtime);
        return v;
    }

    static ContentValues values(DataRecord d) {
        ContentValues v = new ContentValues();
        v.put("name", d.name);
        v.put("category", d.category);
        v.put("session_id", d.sessionId);
        v.put("timestamp", d.timestamp);
        // Extras are stored as bytes, and loadEvents restores them with DataRecord.fromBytes.
        v.put("extras", d.serializeExtras());
        return v;
    }

    static ContentValues values(BlobRecord b) {
        ContentValues v = new ContentValues();
        v.put("timestamp", b.timestamp);
        v.put("version", b.version);
        v.put("name", b.name);
        v.put("category", b.category);
        v.put("payload", b.payload);
        return v;
    }

    // The values are taken on the calling thread, so later changes to the record do not leak
    // into a write still waiting in the queue.

    public static void saveSession(final GroupRecord s) {
        final ContentValues v = values(s);
        queue(new Runnable() {
            @Override
            public void run() {
                // insert returns the new row id, or -1 on failure. The id is written back to the
                // record for later updates.
                s.recordId = open(context).insert(TABLES[0], null, v);
            }
        });
    }

    public static void updateSession(GroupRecord s) {
        // The values are taken here on the caller's thread, like those of the saves.
        update(0, s, values(s));
    }

    public static void savePage(final PageRecord p) {
        final ContentValues v = values(p);
        queue(new Runnable() {
            @Override
            public void run() {
                p.recordId = open(context).insert(TABLES[1], null, v);
            }
        });
    }

    public static void updatePage(PageRecord p) {
        update(1, p, values(p));
    }

    public static void saveData(final DataRecord d) {
        final ContentValues v = values(d);
        queue(new Runnable() {
            @Override
            public void run() {
                d.recordId = open(context).insert(TABLES[2], null, v);
            }
        });
    }

    /**
     * Only kinds 0 and 1 are handled. Any kind other than 0 is cast as a PageRecord.
     */
    private static void update(final int kind, final Payload record, final ContentValues v) {
        queue(new Runnable() {
            @Override
            public void run() {
                // The id is read here: the record's save, queued earlier, has set it by now.
                long id = kind == 0 ? ((GroupRecord) record).recordId : ((PageRecord) record).recordId;
                open(context).update(TABLES[kind], v, "_id=?", new String[]{String.valueOf(id)});
            }
        });
    }

    /** ids is one id or a comma list such as "4,9"; empty or null marks nothing. */
    public static void markReported(final int kind, String ids) {
        if (ids == null || ids.length() == 0) {
            return;
        }
        // For example, "4, 9" splits into "4" and " 9", and the trim turns the second into "9".
        final String[] list = ids.split(",");
        queue(new Runnable() {
            @Override
            public void run() {
                SQLiteDatabase db = open(context);
                ContentValues v = new ContentValues();
                v.put("reported", 1);
                // One update per id. An unknown id matches no row and is passed over.
                for (String id : list) {
                    db.update(TABLES[kind], v, "_id=?", new String[]{id.trim()});
                }
            }
        });
    }

    /**
     * Deletes flagged rows from all four tables in one queued task.
     */
    public static void clearReported() {
        queue(new Runnable() {
            @Override
            public void run() {
                SQLiteDatabase db = open(context);
                for (String table : TABLES) {
                    db.delete(table, "reported=?", new String[]{"1"});
                }
            }
        });
    }

    private static Cursor unreported(SQLiteDatabase db, int kind, String[] cols, String link, String value) {
        if (link == null) {
            // Rows are ordered by _id, so the oldest come first.
            return db.query(TABLES[kind], cols, "reported=?", new String[]{"0"}, null, null, "_id");
        }
        // The link column name is joined into the SQL, while its value is bound as an argument.
        return db.query(TABLES[kind], cols, "reported=? AND " + link + "=?", new String[]{"0", value}, null, null, "_id");
    }

    public static ReportBatch loadSessions(AppInfo appInfo, DeviceInfo deviceInfo) {
        Context c = context;
        if (c == null) {
            return null;
        }
        // Loads are not queued, so writes still waiting in the queue are not seen unless
        // flushPending runs first.
        SQLiteDatabase db = open(c);
        ReportBatch batch = new ReportBatch(appInfo, deviceInfo);
        Cursor cs = unreported(db, 0, SESSION_COLS, null, null);
        try {
            while (cs.moveToNext()) {
                GroupRecord s = new GroupRecord();
                s.recordId = cs.getLong(0);
                s.title = cs.getString(1);
                s.startTime = cs.getLong(2);
                s.endTime = cs.getLong(3);
                s.duration = cs.getLong(4);
                s.level = cs.getInt(5);
                s.code = cs.getInt(6);
                // Pages and events are attached when their session_id equals this session's title.
                s.primaryRecords = loadPages(db, s.title);
                s.secondaryRecords = loadEvents(db, s.title);
                s.buildPrimaryIds();
                s.buildSecondaryIds();
                ReportBatch.ReportEntry entry = new ReportBatch.ReportEntry();
                entry.record = s;
                batch.getEntries().add(entry);
            }
        } finally {
            cs.close();
        }
        return finish(c, batch);
    }

    private static List<Payload> loadPages(SQLiteDatabase db, String session) {
        List<Payload> pages = new ArrayList<Payload>();
        Cursor c = unreported(db, 1, PAGE_COLS, "session_id", session);
        try {
            while (c.moveToNext()) {
                PageRecord p = new PageRecord();
                p.recordId = c.getLong(0);
                p.pageName = c.getString(1);
                p.sessionId = c.getString(2);
                p.startTime = c.getLong(3);
                // Duration is read as an int, although the column is INTEGER.
                p.duration = c.getInt(4);
                p.prevPage = c.getString(5);
                p.elapsedRealtime = c.getLong(6);
                pages.add(p);
            }
        } finally {
            c.close();
        }
        return pages;
    }

    private static List<Payload> loadEvents(SQLiteDatabase db, String session) {
        List<Payload> events = new ArrayList<Payload>();
        Cursor c = unreported(db, 2, EVENT_COLS, "session_id", session);
        try {
            while (c.moveToNext()) {
                DataRecord d = new DataRecord();
                d.recordId = c.getLong(0);
                d.name = c.getString(1);
                d.category = c.getString(2);
                d.sessionId = c.getString(3);
                d.timestamp = c.getLong(4);
                d.extras = DataRecord.fromBytes(c.getBlob(5));
                events.add(d);
            }
        } finally {
            c.close();
        }
        return events;
    }

    public static ReportBatch loadExceptions(AppInfo appInfo, DeviceInfo deviceInfo) {
        Context c = context;
        if (c == null) {
            return null;
        }
        ReportBatch batch = new ReportBatch(appInfo, deviceInfo);
        // Crash logs have no parent row, so no link column is given.
        Cursor cs = unreported(open(c), 3, CRASH_COLS, null, null);
        try {
            while (cs.moveToNext()) {
                BlobRecord b = new BlobRecord();
                b.recordId = cs.getLong(0);
                b.timestamp = cs.getLong(1);
                b.version = cs.getInt(2);
                b.name = cs.getString(3);
                b.category = cs.getString(4);
                b.payload = cs.getBlob(5);
                ReportBatch.ReportEntry entry = new ReportBatch.ReportEntry();
                entry.record = b;
                batch.getEntries().add(entry);
            }
        } finally {
            cs.close();
        }
        return finish(c, batch);
    }

    private static ReportBatch finish(Context c, ReportBatch batch) {
        // A batch with no entries gives null, the same result as calling before runAsync.
        if (batch.getEntries().isEmpty()) {
            return null;
        }
        // Only non-empty batches receive a daily number.
        ReportBatch.takeDailyNumber(c, batch);
        return batch;
    }
}
