/*
 * Collects the app's package name, version, install and launch times and manifest channel values
 * from the Android package manager, then serializes them as a Payload. The constructor runs init,
 * which reads the system and manifest values, and then fillDefaults, which replaces any string
 * field still null so write never gets a null string. The library version setters feed
 * getDataName, whose result is written as one of the payload strings. Creating an instance also
 * records in shared preferences that the app has launched, so only the first instance of an
 * installation reports firstLaunch as true.
 */
package com.obvivex.analyticssdk.report;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import com.obvivex.analyticssdk.SdkConfig;
import com.obvivex.analyticssdk.message.Payload;
import com.obvivex.analyticssdk.message.PayloadOutput;
import com.obvivex.analyticssdk.prefs.PrefsHelper;

import java.io.IOException;

/**
 * Payload describing the app build and SDK library version; write and computeSize must list the
 * same fields in the same order.
 */
public class AppInfo implements Payload
{
	private String protocolVersion = "1";
	private String appId;
	private String channelId;
	@Deprecated
	private String groupId;
	private String osType;

	private int libVersion;
	private int libSubVersion;
	private int libEndVersion;
	
    private String packageName;
	private String versionName;
	private String versionCode;

	/**
	 * Wall-clock time in milliseconds when init ran; uptimeMillis is the time since boot at the
	 * same moment, not counting deep sleep.
	 */
	private long launchTime;
	private long uptimeMillis;
	/**
	 * firstInstallTime is -1 when getFirstInstallTime cannot read it; lastUpdateTime comes
	 * straight from PackageInfo.
	 */
	private long firstInstallTime;
	private long lastUpdateTime;
	private boolean firstLaunch;

	public AppInfo(Context context)
	{
		init(context);
		fillDefaults();
	}

	/**
	 * Accepts any object and stores its integer value; text that does not parse, such as "2.1" or
	 * null, stores 0.
	 */
	public void setLibVersion(Object objLibVer)
	{
		this.libVersion = parseIntSafe(objLibVer);
	}

	public void setLibSubVersion(Object objLibSubVer)
	{
		this.libSubVersion = parseIntSafe(objLibSubVer);
	}
	
	public void setAppId(String appId)
	{
		this.appId = appId;
	}

	public void setLibEndVersion(Object objLibEndVer)
	{
		this.libEndVersion = parseIntSafe(objLibEndVer);
	}
	
	public void setGroupId(String groupId)
	{
		this.groupId = groupId;
	}
	
	/**
	 * Returns the meta-data value as text, so an integer entry 5 becomes "5"; a missing bundle or
	 * key gives null, which fillDefaults later turns into a default.
	 */
	private String readMetaString(Bundle meta, String key)
	{
		if(meta!=null)
		{
			if (meta.containsKey(key))
			{
				return String.valueOf(meta.get(key));
			}
		}		
		return null;
	}
	
	/**
	 * Parses the string form of o; any failure is printed and yields 0, so callers never see an
	 * exception.
	 */
	private int parseIntSafe(Object o)
	{
		int ret = 0;
		try
		{
			ret =  Integer.parseInt(String.valueOf(o));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return ret;
	}
	
	/**
	 * Runs after init in the constructor, and also covers the case where init stopped early and
	 * left fields null.
	 */
	public void fillDefaults()
	{
		if(packageName==null) packageName = "";
		if(versionName==null) versionName = "";
		if(versionCode==null) versionCode = "";
		if(channelId==null) channelId = "";
		if(groupId==null) groupId = "0";
		if(osType==null) osType = "1";
	}
	
	public void init(Context context)
	{
		// A missing package ends this block at once, leaving the later fields null for
		// fillDefaults.
		try
		{
			firstInstallTime = getFirstInstallTime(context);
			launchTime = System.currentTimeMillis();
			uptimeMillis = SystemClock.uptimeMillis();
			// The first AppInfo of an installation marks the launch as its first.
			firstLaunch = PrefsHelper.getString(context, "appLaunched") == null;
			PrefsHelper.putString(context, "appLaunched", "1");
			
			packageName = context.getPackageName();
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(packageName, 0);
			versionName = pi.versionName;
			versionCode = String.valueOf(pi.versionCode);
			lastUpdateTime = pi.lastUpdateTime;
            
            // A non-empty version name in SdkConfig replaces both the name and the code read from
            // PackageInfo.
            if(SdkConfig.getInstance().getVersionName()!=null &&
                    !SdkConfig.getInstance().getVersionName().equals(""))
            {
                versionName = SdkConfig.getInstance().getVersionName();
                versionCode = SdkConfig.getInstance().getVersionName();
            }
            
			ApplicationInfo info = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
			Bundle meta = info.metaData;
			
			appId = readMetaString(meta, "OBVIVEX_APP_ID");
			channelId = readMetaString(meta, "OBVIVEX_CHANNEL_ID");
			// Absent keys give null here, so groupId then falls back to "0" and channelId to "" in
			// fillDefaults.
			groupId = readMetaString(meta, "OBVIVEX_GROUP_ID");
			osType = "1";
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
	}
	
	
	@Override
	public void write(PayloadOutput output) throws IOException
	{
		// The leading 12 is the number of fields written after it; adding or removing a field
		// means changing it here and in computeSize.
		output.writeInt(12);
		output.writeString(packageName);
		output.writeString(versionName);
		output.writeString(versionCode);
		output.writeLong(launchTime);
		// The data name built from the three library version parts takes the fifth slot after the
		// count.
		output.writeString(getDataName());
		output.writeString(channelId);
		output.writeBoolean(firstLaunch);
		output.writeLong(firstInstallTime);
		output.writeLong(lastUpdateTime);
		output.writeLong(uptimeMillis);
		output.writeString(groupId);
		output.writeString(osType);
	}

	@Override
	public int computeSize() {
		// Each term must mirror the matching call in write, otherwise the declared size and the
		// written bytes differ.
		int n = PayloadOutput.sizeOfInt(12);
		n += PayloadOutput.sizeOfString(packageName);
		n += PayloadOutput.sizeOfString(versionName);
		n += PayloadOutput.sizeOfString(versionCode);
		n += PayloadOutput.sizeOfLong(launchTime);
		n += PayloadOutput.sizeOfString(getDataName());
		n += PayloadOutput.sizeOfString(channelId);
		n += PayloadOutput.sizeOfBoolean(firstLaunch);
		n += PayloadOutput.sizeOfLong(firstInstallTime);
		n += PayloadOutput.sizeOfLong(lastUpdateTime);
		n += PayloadOutput.sizeOfLong(uptimeMillis);
		n += PayloadOutput.sizeOfString(groupId);
		n += PayloadOutput.sizeOfString(osType);
		return n;
	}

	public String getDataName()
	{
		// With libVersion 2, libSubVersion 1 and libEndVersion -1 this gives
		// "Android_ObviVexAnalyticsData_V2.1"; the third part appears only when libEndVersion is
		// zero or more.
		String name = "Android_ObviVexAnalyticsData_V" + this.libVersion + "." + this.libSubVersion;
		if (this.libEndVersion >= 0)
		{
			name += "." + this.libEndVersion;
		}		
		return name;
	}

	public void setVersionName(String versionName)
	{
		this.versionName = versionName;
	}

	public void setVersionCode(String versionCode)
	{
		this.versionCode = versionCode;
	}

	public void setChannelId(String channelId)
	{
		this.channelId = channelId;
	}
	
	/**
	 * appId comes from meta-data or setAppId and is read here, but write does not put it in the
	 * payload.
	 */
	public String getAppId()
	{
		return appId;
	}
	
	public String getOsType() {
		return osType;
	}
	
	public String getVersionName()
    {
        return versionName;
    }
	
	public String getVersionCode()
    {
        return versionCode;
    }

	/**
	 * Prints the identifiers only while DebugSwitch is enabled; libEndVer is left out when
	 * negative, matching getDataName.
	 */
	public void logInfo()
	{
		if (DebugSwitch.isEnabled())
		{
			Log.i("AppContext", "libVer is " + this.libVersion);
			Log.i("AppContext", "libSubVer is " + this.libSubVersion);
			if (this.libEndVersion >= 0)
			{
				Log.i("AppContext", "libEndVer is " + this.libEndVersion);
			}	
			Log.i("AppContext", "appid is " + this.appId);
			Log.i("AppContext", "channelId is " + this.channelId);
			Log.i("AppContext", "groupId is " + this.groupId);
			Log.i("AppContext", "osType is " + this.osType);
		}
	}
    
    /**
     * Returns the install time from PackageInfo, or -1 below Gingerbread, where that field does
     * not exist, or when any exception is thrown.
     */
    @SuppressLint("NewApi")
	public long getFirstInstallTime(Context context)
	{
		long t = -1;
		try
		{
			if(Build.VERSION.SDK_INT<Build.VERSION_CODES.GINGERBREAD)
			{
				return t;
			}

			PackageManager pm = context.getPackageManager();
			PackageInfo p = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
			t = p.firstInstallTime;
		} catch (Exception e)
		{
		}

        return t;
	}
}
