/*
 * Drives the analytics session model: activity resume and pause calls create sessions and page
 * records, trackEvent adds event records, and all of them are saved through LocalStore. init
 * prepares the shared static AppInfo and a DeviceInfo, then starts uploads of stored sessions and
 * crash blobs and binds the crash handler; it must run before the flushes or getDeviceParams,
 * which read those fields. Session uploads are guarded by the reporting flag so only one runs at a
 * time, and a successful upload marks the sent records through LocalStore.
 */
package com.obvivex.analyticssdk.report;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.obvivex.analyticssdk.AnalyticsEvent;
import com.obvivex.analyticssdk.BaseSdk;
import com.obvivex.analyticssdk.ObtainDeviceidCallback;
import com.obvivex.analyticssdk.ParamMap;
import com.obvivex.analyticssdk.action.ActionObserver;
import com.obvivex.analyticssdk.action.BaseAction;
import com.obvivex.analyticssdk.action.HttpHelper;
import com.obvivex.analyticssdk.action.TaskFactory;
import com.obvivex.analyticssdk.message.BlobRecord;
import com.obvivex.analyticssdk.message.DataRecord;
import com.obvivex.analyticssdk.message.DeviceIdProvider;
import com.obvivex.analyticssdk.message.DeviceInfo;
import com.obvivex.analyticssdk.message.GroupRecord;
import com.obvivex.analyticssdk.message.LocalStore;
import com.obvivex.analyticssdk.message.PageRecord;
import com.obvivex.analyticssdk.message.ReportBatch;
import com.obvivex.analyticssdk.prefs.Hasher;
import com.obvivex.analyticssdk.prefs.NetworkUtil;
import com.obvivex.analyticssdk.prefs.PrefsHelper;

import java.util.List;
import java.util.Map;
import java.util.UUID;

public class SdkEntry {

	/**
	 * The page opened by the latest onActivityResume; onActivityPause only updates it when the
	 * activity name matches.
	 */
	PageRecord currentPage;
	GroupRecord currentSession;
	DeviceInfo deviceInfo;
	/**
	 * Static so getAppInfo can serve callers without an instance; init replaces it with a freshly
	 * configured object.
	 */
	static AppInfo appInfo;
	ParamMap deviceParams;

	/**
	 * Time of the last pause or session start, in milliseconds; resume compares it with now to
	 * decide whether the session has expired.
	 */
	long lastActiveTime;
    boolean initialized;
    /**
     * True while a session upload is in flight; set before execute and cleared by both observer
     * callbacks.
     */
    boolean reporting;
    
	/**
	 * When true, report markers are cleared and pending data is flushed, both in setFlushOnSet and
	 * after each successful session upload.
	 */
	private boolean flushOnSet;


	/**
	 * Creates the shared AppInfo lazily; with a null context and no instance yet it returns null.
	 */
	public static AppInfo getAppInfo(Context context) {
		if (appInfo == null && context != null) {
			appInfo = new AppInfo(context);
		}
		return appInfo;
	}
	
	/**
	 * Signs the app id, a fixed tag and a timestamp two hours ahead in seconds, joined by hyphens,
	 * and sends them as a verify action; at a current time of 1,000 s the timestamp sent is 8,200.
	 */
	public static void reportVerification(Context context, String appid) {
        long now = System.currentTimeMillis() / 1000 + (2 * 60 * 60);
        String tag = "YOUR_SIGN_SECRET";
        String sig = appid + "-" + tag + "-" + now;
        BaseAction action = TaskFactory.create(context, BaseAction.TYPE_VERIFY);
        action.send(appid, String.valueOf(now), Hasher.sign(sig));
        action.execute();
    }

	/**
	 * Stores the day number since the epoch; when it differs from the stored one, including the
	 * first run with none stored, ReportBatch.resetDaily is called. For example 1,728,000,000,000
	 * ms is day 20,000.
	 */
	private void checkDailyActive(Context context) {
        try {
            final long now = System.currentTimeMillis() / 86400000L;
            String activeAppTime = PrefsHelper.getString(context,
                    "activeAppsTime");
            long lastTime = 0;
            if (!TextUtils.isEmpty(activeAppTime)) {
                lastTime = Long.parseLong(activeAppTime);
            }
            if (lastTime != now) {
                ReportBatch.resetDaily(context);
                Log.i("BaseSdkEntry",
                        "the interval more than one day for launch");
            }
            PrefsHelper.putString(context, "activeAppsTime",
                    String.valueOf(now));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
	
	/**
	 * Loads stored sessions into one batch tagged with the device id and uploads it; returns at
	 * once while another upload is running.
	 */
	private void flushSessions(final Context context)
    {
        if(reporting) return;

        final ReportBatch batch = LocalStore.loadSessions(appInfo,
                deviceInfo);
        // With nothing stored the report markers are cleared and no request is made.
        if (batch == null) {
            Log.w("BaseSdkEntry",
                    "session in db is empty, cancel remote task");
            LocalStore.clearReported();
            return;
        }
        batch.addAttribute(1, deviceInfo.getDeviceId());
        reporting = true;
        // The entry list is captured so the success callback marks exactly the records that were
        // sent.
        final List<ReportBatch.ReportEntry> entries = batch.getEntries();
        final BaseAction action = TaskFactory.create(context, BaseAction.TYPE_REPORT);
        action.setBatch(batch);
        action.addObserver(new ActionObserver(action) {

            @Override
            public void onResult(int code, String error) {
            	Log.i("BaseSdkEntry", "report sessions failure, cancel remote task");
                LocalStore.clearReported();
                reporting = false;
            }

            @Override
            public void onComplete(Object result) {
            	Log.i("BaseSdkEntry", "report sessions success");
            	for (ReportBatch.ReportEntry entry : entries) {
                    if (entry.record instanceof GroupRecord) {
                        GroupRecord session = (GroupRecord) entry.record;
                        // The session record itself is marked only when it is not the one still
                        // open; its kind 1 and kind 2 ids are marked either way.
                        if (currentSession == null
                                || !currentSession.title
                                .equals(session.title)) {
                            LocalStore.markReported(0,
                                    String.valueOf(session.recordId));
                        }

                        LocalStore.markReported(1,
                                session.primaryIds);
                        LocalStore.markReported(2,
                                session.secondaryIds);
                    }
                }

                reporting = false;

                if (flushOnSet) {
                    LocalStore.clearReported();
                    LocalStore.flushPending();
                }
            }
        });
        action.execute();
    }
	
	/**
	 * Uploads stored crash blobs; unlike flushSessions it has no in-flight guard, and a failure
	 * only logs, leaving the blobs unmarked.
	 */
	private void flushExceptions(Context context) {
        final ReportBatch batch = LocalStore.loadExceptions(appInfo,
                deviceInfo);
        if (batch == null) {
            Log.w("BaseSdkEntry", "exception in db is empty");
            return;
        }
        batch.addAttribute(1, deviceInfo.getDeviceId());
        final BaseAction action = TaskFactory.create(context, BaseAction.TYPE_REPORT);
        action.setBatch(batch);
        action.addObserver(new ActionObserver(action) {

            @Override
            public void onResult(int code, String error) {
                Log.i("BaseSdkEntry",
                        "report exceptions failure");
            }

            @Override
            public void onComplete(Object result) {
            	Log.i("BaseSdkEntry", "report exceptions success");
                List<ReportBatch.ReportEntry> entries = batch.getEntries();
                for (ReportBatch.ReportEntry entry : entries) {
                    if (entry.record instanceof BlobRecord) {
                        LocalStore.markReported(3,
                                String.valueOf(((BlobRecord) entry.record).recordId));
                    }
                }
            }
        });
        action.execute();
    }

	/**
	 * Each session gets a random UUID title, which page and event records use as sessionId; code
	 * is 1 on Wi-Fi and -1 otherwise.
	 */
	private GroupRecord newSession(Context context) {
        GroupRecord session = new GroupRecord();
        session.startTime = System.currentTimeMillis();
        session.title = UUID.randomUUID().toString();
        session.code = (NetworkUtil.isWifi(context) ? 1 : -1);
        session.level = 0;
        session.duration = 0;
        return session;
    }

	public void onActivityResume(Activity activity)
	{
		AnalyticsEvent.setLoginTimeRecord();
		// if no session, create first
        if (currentSession == null)
        {
        	currentSession = newSession(activity);
            LocalStore.saveSession(currentSession);
        }

        // check interval
        long now = System.currentTimeMillis();
        // Before any pause in this session lastActiveTime trails startTime, so it is pulled up to
        // the start.
        if (lastActiveTime < currentSession.startTime) {
            // set lastActive
            lastActiveTime = currentSession.startTime;
        }

        // elapsed is the active span of the session; under 500 ms it becomes -1000 so endTime is
        // stored as -1, while a last activity 12,400 ms after the start gives endTime 12.
        long elapsed = lastActiveTime - currentSession.startTime;
        if(elapsed < 500)
        {
            elapsed = -1000;
        }
        
        // A new session starts when more than 30 s passed since the last recorded activity.
        if ((now-lastActiveTime) > 30000) {
            // force to close last session
        	currentSession.endTime = elapsed/1000;
            LocalStore.updateSession(currentSession);

            // create new session
            long duration = now - currentSession.startTime;
            // The new session's duration holds the time from the old session's start to now, e.g.
            // 95,000 ms for a session started 95 s ago.
            currentSession = newSession(activity);
            
            currentSession.duration = duration;
            LocalStore.saveSession(currentSession);
           
            lastActiveTime = now;
        }
        
        // The previous page name links this page to the one before it; it is empty on the first
        // resume.
        String prevPageName = (currentPage!=null)?currentPage.pageName:"";
		//创建并保存 currentPage
    	currentPage = new PageRecord();
    	currentPage.pageName = activity.getLocalClassName();
    	currentPage.sessionId = currentSession.title;
    	currentPage.startTime = now;
    	currentPage.duration = 0;
    	currentPage.prevPage = prevPageName; // from previous
    	currentPage.elapsedRealtime = SystemClock.elapsedRealtime();
    	LocalStore.savePage(currentPage);
	}

	/**
	 * The callback runs directly on the caller's thread and only when the id lookup succeeds; a
	 * failure is printed and the callback is skipped.
	 */
	public void obtainDeviceId(Context context, ObtainDeviceidCallback cb)
	{
		try
        {
		    String deviceId = DeviceIdProvider.getDeviceId(context);
			if (cb != null)
			{
				cb.onReceived(deviceId);
			}
        } catch (Exception e)
        {
	        e.printStackTrace();
        }		
	}

	public void init(final Context context, String appId, String channelId,
			String groupId) {
		// Later calls on the same instance return without effect.
		if (initialized)
			return;

		HttpHelper.setServerLocale(BaseSdk.getServiceLocale());
		// The application context is used for everything kept beyond this call, so no activity is
		// held.
		final Context appContext = context.getApplicationContext();

		checkDailyActive(appContext);
		// The verification request is sent only while the preference read here is missing or
		// empty.
		String url = PrefsHelper.getString(context, "ykdc.hzyoka.com");
		if (url == null || "".equals(url)) {
			reportVerification(context, "ykdc.hzyoka.com");
		}

		appInfo = new AppInfo(appContext);
		// A negative end version drops the third part of the data name, giving version 2.1.
		appInfo.setLibVersion(2);
		appInfo.setLibSubVersion(1);
		appInfo.setLibEndVersion(-1);

		// Null or empty arguments leave the values read from manifest meta-data in place.
		if (appId != null && !"".equals(appId)) {
			appInfo.setAppId(appId);
		}
		if (channelId != null && !"".equals(channelId)) {
			appInfo.setChannelId(channelId);
		}
		if (groupId != null && !"".equals(groupId)) {
			appInfo.setGroupId(groupId);
		}
		appInfo.logInfo();

		deviceInfo = new DeviceInfo(appContext);
		DeviceIdProvider.fillDeviceInfo(appContext, deviceInfo);
		// The device id is set through the callback before the uploads below read it, provided the
		// lookup succeeds.
		obtainDeviceId(appContext, new ObtainDeviceidCallback() {

			@Override
			public void onReceived(String deviceId) {
				deviceInfo.deviceId = deviceId;
			}
		});

		// The session upload is handed to LocalStore.runAsync, while the crash upload is started
		// from this thread.
		LocalStore.runAsync(appContext, new Runnable() {
			@Override
			public void run() {
				flushSessions(appContext);
			}
		});

		// check exceptions
		flushExceptions(appContext);

		// bind crash handler
		CrashHandler handler = CrashHandler.getInstance(appContext);
		// The crash handler gets this same AppInfo, so crash records carry its version code.
		handler.setAppInfo(appInfo);

		initialized = true;
	}

	/**
	 * Opens a session when none exists yet, so events sent before any resume still carry a session
	 * id.
	 */
	public void trackEvent(Context context, String name, String category, Map<String,Object> extras) {

		if(currentSession==null)
		{
			currentSession = newSession(context);
            LocalStore.saveSession(currentSession);
		}

		DataRecord record = new DataRecord();
		record.name = name;
		record.category = category;
		record.extras = extras;
		record.timestamp = System.currentTimeMillis();
		record.sessionId = currentSession.title;
		LocalStore.saveData(record);
	}

	/**
	 * Passing null unboxes and throws NullPointerException.
	 */
	public void setFlushOnSet(Boolean flushOnSet) {
        this.flushOnSet = flushOnSet;
        if(this.flushOnSet)
        {
            LocalStore.clearReported();
            LocalStore.flushPending();
        }
    }

	/**
	 * Reads appInfo and deviceInfo set by init; before init deviceInfo is null, so the call
	 * returns null.
	 */
	public ParamMap getDeviceParams(Context context)
	{
		try
        {
			// Computed once and cached; a failure returns null and drops the partly filled map.
			if(deviceParams!=null) return deviceParams;
			
			deviceParams = new ParamMap();
			deviceParams.put("deviceId", DeviceIdProvider.getDeviceId(context));
			deviceParams.put("deviceType", appInfo.getOsType());
			deviceParams.put("deviceVersionCode",
					deviceInfo.versionCode);
			deviceParams.put("deviceOS", "android");
			
			deviceParams.put("deviceMobile", deviceInfo.mobile);
			deviceParams.put("deviceOsVer", deviceInfo.osVersion);
			
			deviceParams.put("devicePixel", deviceInfo.pixel);
			// networkType 0 is reported as "wifi"; any other value reports networkName.
			deviceParams.put("deviceNetwork", deviceInfo.networkType == 0 ? "wifi"
					: deviceInfo.networkName);
			deviceParams.put("deviceCarrier", deviceInfo.carrier);
			
			deviceParams.put("appVersionName",
					appInfo.getVersionName());
			deviceParams.put("appVersionCode",
					appInfo.getVersionCode());


	        return deviceParams;
        }
        catch (Exception e)
        {
	        e.printStackTrace();
	        deviceParams = null;
        }
		return null;
	}
	

	/**
	 * The pause must match the activity of the last resume; otherwise it only logs and leaves
	 * lastActiveTime unchanged.
	 */
	public void onActivityPause(Activity activity)
	{
		AnalyticsEvent.logout(activity,new AnalyticsEvent.LoginInfo());
		if (currentPage == null || !activity.getLocalClassName().equals(currentPage.pageName)) {
        	Log.e("BaseSdkEntry", "did you forget to call onResume or onPause? " + activity.getLocalClassName());
            return;
        }

        long now = System.currentTimeMillis();
        // Duration in milliseconds cast to int, e.g. 4,250 for a page shown 4.25 s.
        currentPage.duration = (int)(now - currentPage.startTime);
        LocalStore.updatePage(currentPage);
        // The next resume measures its 30 s gap from this time.
        lastActiveTime = now;
	}
	
	/**
	 * Uses the same string for both name and code, on the shared AppInfo that getAppInfo may
	 * create here.
	 */
	public void setAppVersion(Context context, String versionName)
    {
	  getAppInfo(context).setVersionName(versionName);
	  getAppInfo(context).setVersionCode(versionName);
    }
	
}
