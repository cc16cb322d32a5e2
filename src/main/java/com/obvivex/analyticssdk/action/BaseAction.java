/*
 * Carries one upload to the analytics server. A caller sets the batch or the verify fields, adds
 * observers, and then calls execute. Execute POSTs through HttpHelper on a new thread and reports
 * the outcome to each observer. A successful verify also stores the server's answer in the prefs
 * under the app id.
 */
package com.obvivex.analyticssdk.action;

import android.content.Context;
import android.util.Log;

import com.obvivex.analyticssdk.message.PayloadOutput;
import com.obvivex.analyticssdk.message.ReportBatch;
import com.obvivex.analyticssdk.prefs.PrefsHelper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * One request to the analytics server: type 1 uploads a ReportBatch to /report, type 4 sends the
 * verification form to /verify.
 */
public class BaseAction {
    public static final int TYPE_REPORT = 1;
    public static final int TYPE_VERIFY = 4;

    private final Context context;
    private final int type;
    /**
     * This list is read on the request thread, so observers must be added before execute.
     */
    private final List<ActionObserver> observers = new ArrayList<>();

    private ReportBatch batch;
    private String appid;
    private String time;
    private String sign;

    public BaseAction(Context context, int type) {
        this.context = context;
        this.type = type;
    }

    public void setBatch(ReportBatch batch) {
        this.batch = batch;
    }

    /**
     * Only stores the verify fields; nothing is sent until execute runs. All three must be
     * non-null for a verify action.
     */
    public void send(String appid, String time, String sign) {
        this.appid = appid;
        this.time = time;
        this.sign = sign;
    }

    public void addObserver(ActionObserver observer) {
        observers.add(observer);
    }

    /**
     * Runs the request on a new background thread, since callers may be on the UI thread; the
     * observers are called on that thread.
     */
    public void execute() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                perform();
            }
        }, "analytics-action-" + type).start();
    }

    private void perform() {
        HttpHelper.Response response;
        try {
            if (type == TYPE_REPORT) {
                // A report action needs setBatch to have been called first. Its body is the
                // batch's binary encoding.
                response = HttpHelper.post("/report", batchBytes(), "application/octet-stream");
            } else {
                response = HttpHelper.post("/verify", form(),
                        "application/x-www-form-urlencoded");
            }
        } catch (IOException e) {
            Log.w("BaseAction", "request failed: " + e);
            for (ActionObserver observer : observers) {
                observer.onResult(-1, String.valueOf(e.getMessage()));
            }
            return;
        }

        // A non-200 answer passes the server's error body to onResult. In that case nothing is
        // stored and onComplete is not called.
        if (response.code != HttpURLConnection.HTTP_OK) {
            for (ActionObserver observer : observers) {
                observer.onResult(response.code, response.text);
            }
            return;
        }
        // SdkEntry.init verifies again only while this value is empty.
        if (type == TYPE_VERIFY) {
            PrefsHelper.putString(context, appid, response.text);
        }
        for (ActionObserver observer : observers) {
            observer.onComplete(response.text);
        }
    }

    private byte[] batchBytes() throws IOException {
        PayloadOutput out = new PayloadOutput();
        batch.write(out);
        return out.toByteArray();
    }

    /**
     * Each field is URL-encoded, so characters such as '&' or '=' cannot split the form. For
     * example, "a b&c" is sent as "a+b%26c".
     */
    private byte[] form() throws IOException {
        String form = "appid=" + URLEncoder.encode(appid, "UTF-8")
                + "&time=" + URLEncoder.encode(time, "UTF-8")
                + "&sign=" + URLEncoder.encode(sign, "UTF-8");
        return form.getBytes(StandardCharsets.UTF_8);
    }
}
