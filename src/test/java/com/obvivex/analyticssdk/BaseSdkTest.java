/*
 * Checks that the app's login calls and a pause become events in the stored session. storedSession
 * flushes pending writes and loads the first session batch, and eventNames lists that session's
 * secondary records by name. Pausing appends a logout and fills in the durations.
 */
package com.obvivex.analyticssdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bratelio.zm.common.BaseSdkUtil;
import com.bratelio.zm.rugby.GameActivity;
import com.obvivex.analyticssdk.message.DataRecord;
import com.obvivex.analyticssdk.message.DeviceIdProvider;
import com.obvivex.analyticssdk.message.DeviceInfo;
import com.obvivex.analyticssdk.message.GroupRecord;
import com.obvivex.analyticssdk.message.LocalStore;
import com.obvivex.analyticssdk.message.Payload;
import com.obvivex.analyticssdk.message.PageRecord;
import com.obvivex.analyticssdk.message.ReportBatch;
import com.obvivex.analyticssdk.report.SdkEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BaseSdkTest {

    private static GroupRecord storedSession(GameActivity activity) {
        // Writes may still be queued, so they are flushed first; without the flush, the newest
        // events would be missing from the load.
        LocalStore.flushPending();
        ReportBatch batch = LocalStore.loadSessions(SdkEntry.getAppInfo(activity), new DeviceInfo(activity));
        // The session under test is the batch's first entry.
        return (GroupRecord) batch.getEntries().get(0).record;
    }

    private static List<String> eventNames(GroupRecord session) {
        List<String> names = new ArrayList<String>();
        for (Payload event : session.secondaryRecords) {
            names.add(((DataRecord) event).name);
        }
        return names;
    }

    // BaseSdk's SdkEntry lives for the whole test JVM, as for the app's process: one start.
    @Test
    public void loginRegisterAndPauseAreTracked() throws Exception {
        ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).setup();
        GameActivity activity = controller.get();

        BaseSdkUtil.onLogin(1, "{\"first\":true}");
        BaseSdkUtil.onLogin(1, "{\"first\":false}");
        BaseSdkUtil.onLogin(1, "not json");
        GroupRecord session = storedSession(activity);
        // A first:true login records register, first:false records login, and text that is not
        // JSON is still taken as a login.
        assertEquals(List.of("register", "login", "login"), eventNames(session));
        DataRecord register = (DataRecord) session.secondaryRecords.get(0);
        // The register event gives the device id as the user name and rugby as the area.
        assertEquals(DeviceIdProvider.getDeviceId(activity), register.extras.get("userName"));
        assertEquals("rugby", register.extras.get("areaName"));

        // Sleeping 20 ms gives the session a measurable length, so the logout and page durations
        // can be checked as at least 20.
        Thread.sleep(20);
        controller.pause();
        session = storedSession(activity);
        // Pausing appends logout as the fourth event.
        assertEquals("logout", eventNames(session).get(3));
        assertTrue((Long) ((DataRecord) session.secondaryRecords.get(3)).extras.get("duration") >= 20);
        assertTrue(((PageRecord) session.primaryRecords.get(0)).duration >= 20);
    }
}
