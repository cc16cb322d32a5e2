/*
 * Checks SdkEntry's session timing and its device and app-version reporting. The session test
 * resumes and pauses the entry directly and moves its stored times back instead of waiting. It
 * shows that a long session is not ended by its own length, while more than 30 seconds away opens
 * a new session with a new page. The other test reads the device params and parses AppInfo's bytes
 * with readString, which follows PayloadOutput's length-prefixed UTF-8 strings.
 */
package com.obvivex.analyticssdk.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.obvivex.analyticssdk.ParamMap;
import com.obvivex.analyticssdk.message.DeviceIdProvider;
import com.obvivex.analyticssdk.message.GroupRecord;
import com.obvivex.analyticssdk.message.PayloadOutput;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

@RunWith(RobolectricTestRunner.class)
public class SdkEntryTest {
    private Activity activity;
    private SdkEntry entry;

    @Before
    public void startSdk() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        entry = new SdkEntry();
        entry.init(activity, null, null, null);
    }

    @Test
    public void newSessionOnlyAfterMoreThan30sAway() {
        entry.onActivityResume(activity);
        GroupRecord first = entry.currentSession;
        // A session 40 s long, left a moment ago, goes on.
        first.startTime -= 40000;
        entry.onActivityPause(activity);
        entry.onActivityResume(activity);
        assertSame(first, entry.currentSession);

        entry.onActivityPause(activity);
        // Moving lastActiveTime back 31 s makes the gap since the pause exceed 30 s, so resume
        // opens a new session.
        entry.lastActiveTime -= 31000;
        entry.onActivityResume(activity);
        assertNotSame(first, entry.currentSession);
        // The new page belongs to the new session and names the page that was left as its previous
        // page.
        assertEquals(entry.currentSession.title, entry.currentPage.sessionId);
        assertEquals(activity.getLocalClassName(), entry.currentPage.prevPage);
    }

    @Test
    public void deviceParamsAndAppVersion() throws Exception {
        ParamMap params = entry.getDeviceParams(activity);
        assertEquals(DeviceIdProvider.getDeviceId(activity), params.get("deviceId"));
        // Version name and code come from the package info, which reports 1.0 and 1 here.
        assertEquals("1.0", params.get("appVersionName"));
        assertEquals("1", params.get("appVersionCode"));

        // setAppVersion replaces the version name that AppInfo writes.
        entry.setAppVersion(activity, "2.5");
        PayloadOutput out = new PayloadOutput();
        SdkEntry.getAppInfo(activity).write(out);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(out.toByteArray()));
        // AppInfo writes tag 12, the package name, the new version twice, a positive long, two
        // more strings and a true boolean.
        assertEquals(12, in.readInt());
        assertEquals(activity.getPackageName(), readString(in));
        assertEquals("2.5", readString(in));
        assertEquals("2.5", readString(in));
        assertTrue(in.readLong() > 0);
        readString(in);
        readString(in);
        assertTrue(in.readBoolean());
    }

    private static String readString(DataInputStream in) throws Exception {
        // A null string, written as the length -1, would make this array size negative and throw.
        byte[] text = new byte[in.readInt()];
        in.readFully(text);
        return new String(text, "UTF-8");
    }
}
