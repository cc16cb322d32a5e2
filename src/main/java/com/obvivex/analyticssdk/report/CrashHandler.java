/*
 * Replaces the process's default uncaught-exception handler with a singleton that saves a crash
 * report and then ends the process. On a crash it shows a toast from a helper thread, gathers
 * Build fields into extraInfo, and writes them with the stack traces as a BlobRecord through
 * CrashStore. It then waits three seconds and kills the process. setAppInfo must be called before
 * a crash, since the record is named after the app's version code.
 */
package com.obvivex.analyticssdk.report;

import android.content.Context;
import android.os.Build;
import android.os.Looper;
import android.widget.Toast;

import com.obvivex.analyticssdk.message.BlobRecord;
import com.obvivex.analyticssdk.message.CrashStore;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public final class CrashHandler implements Runnable,Thread.UncaughtExceptionHandler {

	/**
	 * The handler installed before this one, used only when handleException returns false.
	 */
	private Thread.UncaughtExceptionHandler defaultHandler;
	private static CrashHandler instance;
	private Context context;
	private Map<String, String> extraInfo;
	private AppInfo appInfo;

	/**
	 * Constructing installs the handler, so the first getInstance call has that side effect; later
	 * calls return the same object and ignore their context.
	 */
	private CrashHandler(Context context) {
		this.context = context;
		extraInfo = new HashMap<String, String>();
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	public static CrashHandler getInstance(Context context) {
		if (instance == null) {
			instance = new CrashHandler(context);
		}
		return instance;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		ex.printStackTrace();
		// Only a null throwable is passed on; otherwise the three-second pause gives the toast
		// time to show before the process is killed.
		if (!handleException(ex) && defaultHandler != null) {
			defaultHandler.uncaughtException(thread, ex);
		} else {
			try {
				Thread.sleep(3000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(1);
		}
	}

	private boolean handleException(Throwable ex) {
		if (ex == null)
			return false;

		// The toast runs on its own thread so this path can go on collecting and saving meanwhile.
		new Thread(this).start();
		collectDeviceInfo(context, extraInfo);
		saveCrashLog(ex);
		return true;
	}

	private void saveCrashLog(Throwable ex) {
		try {
			StringBuffer sb = new StringBuffer();
			for (Map.Entry<String, String> entry : extraInfo.entrySet()) {
				String key = entry.getKey();
				String value = entry.getValue();
				sb.append(key).append("=").append(value).append("\n");
			}
			StringWriter writer = new StringWriter();
			PrintWriter printWriter = new PrintWriter(writer);
			ex.printStackTrace(printWriter);

			Throwable cause = ex.getCause();
			while (cause != null) {
				cause.printStackTrace(printWriter);
				cause = cause.getCause();
			}
			printWriter.close();
			sb.append(writer.toString());

			BlobRecord record = new BlobRecord();
			// Any failure here, including a null appInfo, is caught and printed, and the crash is
			// then not stored.
			record.name = appInfo.getVersionCode();
			record.timestamp = System.currentTimeMillis();
			record.payload = sb.toString().getBytes("UTF-8");
			CrashStore cs = new CrashStore(context);
			cs.save(record);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void collectDeviceInfo(Context ctx, Map<String, String> infos) {
		try {
			Field[] fields = Build.class.getDeclaredFields();
			for (Field field : fields) {
				field.setAccessible(true);
				// Reads every static field of Build through reflection; arrays are listed by their
				// elements and a null field is kept as "null".
				Object value = field.get(null);
				infos.put(field.getName(), value instanceof Object[]
						? Arrays.toString((Object[]) value) : String.valueOf(value));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	public void setAppInfo(AppInfo appInfo) {
		this.appInfo = appInfo;
	}

	@Override
	public void run()
	{
		try
		{
			if (context != null)
			{
				// Toast needs a Looper on this new thread; Looper.loop then blocks here until the
				// process is killed.
				Looper.prepare();
				Toast.makeText(context, "出问题啦！程序即将退出。", Toast.LENGTH_LONG)
						.show();
				Looper.loop();
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
