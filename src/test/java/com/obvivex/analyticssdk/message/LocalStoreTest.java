/*
 * Exercises the SQLite store behind the SDK with a fresh SdkEntry for each test. Sessions, with
 * their page and event rows, and saved crash logs are loaded back into batches and marked reported
 * by kind and id list. Row counts across the sessions, pages and events tables show that reported
 * rows are kept until deletion is turned on. Further tests pin GroupRecord's byte layout and
 * DataRecord's extras encoding, including the inputs it rejects.
 */
package com.obvivex.analyticssdk.message;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.obvivex.analyticssdk.report.SdkEntry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class LocalStoreTest {
    private Activity activity;
    private SdkEntry entry;

    @Before
    public void startSdk() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        entry = new SdkEntry();
        entry.init(activity, null, null, null);
    }

    private ReportBatch loadSessions() {
        // Writes are queued, so they are flushed before every load.
        LocalStore.flushPending();
        return LocalStore.loadSessions(SdkEntry.getAppInfo(activity), new DeviceInfo(activity));
    }

    private long rows() {
        SQLiteDatabase db = LocalStore.open(activity.getApplicationContext());
        // Counts rows in all three tables, reported or not.
        return DatabaseUtils.queryNumEntries(db, "sessions") + DatabaseUtils.queryNumEntries(db, "pages")
                + DatabaseUtils.queryNumEntries(db, "events");
    }

    @Test
    public void sessionLoadsWithItsPageAndEventUntilReported() throws Exception {
        entry.onActivityResume(activity);
        Map<String, Object> extras = new HashMap<String, Object>();
        extras.put("level", 3);
        entry.trackEvent(activity, "win", "game", extras);

        ReportBatch batch = loadSessions();
        assertEquals(1, batch.getEntries().size());
        GroupRecord session = (GroupRecord) batch.getEntries().get(0).record;
        PageRecord page = (PageRecord) session.primaryRecords.get(0);
        DataRecord event = (DataRecord) session.secondaryRecords.get(0);
        assertEquals(activity.getLocalClassName(), page.pageName);
        // The page carries its session's title as its session id.
        assertEquals(session.title, page.sessionId);
        assertEquals("win", event.name);
        // The extras held an Integer 3, which comes back widened to a Long.
        assertEquals(3L, event.extras.get("level"));
        // With one page and one event, each id list is a single id.
        assertEquals(String.valueOf(page.recordId), session.primaryIds);
        assertEquals(String.valueOf(event.recordId), session.secondaryIds);
        PayloadOutput out = new PayloadOutput();
        session.write(out);
        // computeSize must equal the number of bytes write emits.
        assertEquals(out.toByteArray().length, session.computeSize());

        // Kinds 0, 1 and 2 mark sessions, pages and events by comma-separated id lists; the
        // trailing comma on the events list is accepted.
        LocalStore.markReported(0, String.valueOf(session.recordId));
        LocalStore.markReported(1, session.primaryIds);
        LocalStore.markReported(2, session.secondaryIds + ",");
        // Once everything is marked, loading finds nothing and returns null.
        assertNull(loadSessions());
        // Marking keeps the rows: the session, page and event are all still stored.
        assertEquals(3, rows());

        // Turning flushOnSet on deletes the reported rows and leaves the tables empty.
        entry.setFlushOnSet(true);
        assertEquals(0, rows());
    }

    @Test
    public void crashLogLoadsUntilReported() {
        BlobRecord crash = new BlobRecord();
        crash.name = "1";
        crash.payload = new byte[]{1, 2, 3};
        // Saving assigns the crash its recordId, which the loaded copy keeps.
        new CrashStore(activity).save(crash);

        ReportBatch batch = LocalStore.loadExceptions(SdkEntry.getAppInfo(activity), new DeviceInfo(activity));
        BlobRecord loaded = (BlobRecord) batch.getEntries().get(0).record;
        assertEquals(crash.recordId, loaded.recordId);
        assertArrayEquals(crash.payload, loaded.payload);

        // Kind 3 marks crash logs, and after the flush none loads.
        LocalStore.markReported(3, String.valueOf(loaded.recordId));
        LocalStore.flushPending();
        assertNull(LocalStore.loadExceptions(SdkEntry.getAppInfo(activity), new DeviceInfo(activity)));
    }

    @Test
    public void groupRecordWritesItsFieldsInOrder() throws Exception {
        GroupRecord session = new GroupRecord();
        session.recordId = 9;
        session.title = "t";
        session.startTime = 11;
        session.level = 2;
        session.endTime = 33;
        session.code = -1;
        int size = session.computeSize();
        PayloadOutput out = new PayloadOutput();
        session.write(out);
        assertEquals(size, out.toByteArray().length);

        DataInputStream in = new DataInputStream(new ByteArrayInputStream(out.toByteArray()));
        // The bytes start with tag 7, then the title as length 1 and its one byte, then startTime,
        // level and endTime.
        assertEquals(7, in.readInt());
        assertEquals(1, in.readInt());
        assertEquals('t', in.readByte());
        assertEquals(11, in.readLong());
        assertEquals(2, in.readInt());
        assertEquals(33, in.readLong());
        // Two zero ints follow for a session with nothing else set, then code; recordId 9 appears
        // nowhere in the bytes.
        assertEquals(0, in.readInt());
        assertEquals(0, in.readInt());
        assertEquals(-1, in.readInt());
        // Nothing follows code, which matches the size computeSize predicted.
        assertEquals(0, in.available());
    }

    @Test
    public void extrasRoundTripAndRejects() {
        Map<String, Object> extras = new HashMap<String, Object>();
        extras.put("n", 5);
        extras.put("d", 1.5);
        extras.put("s", "x");
        extras.put("z", null);
        byte[] bytes = DataRecord.toBytes(extras);
        Map<String, Object> back = DataRecord.fromBytes(bytes);
        // Ints come back as Long, a double as Double, and a null value as the empty string.
        assertEquals(5L, back.get("n"));
        assertEquals(1.5, back.get("d"));
        assertEquals("x", back.get("s"));
        assertEquals("", back.get("z"));

        // A buffer one byte short decodes to null rather than to a partial map.
        assertNull(DataRecord.fromBytes(Arrays.copyOf(bytes, bytes.length - 1)));
        extras.put("o", new Object());
        // One value of an unsupported type makes encoding return null for the whole map.
        assertNull(DataRecord.toBytes(extras));
    }
}
