/*
 * On process start, begins initialising the QbSdk X5 web environment with a callback that only
 * logs whether view setup finished, then sets up the ad manager holder.
 */
package com.bratelio.zm.rugby;

import android.app.Application;
import android.util.Log;

import com.bratelio.zm.rugby.utils.TTAdManagerHolder;
import com.tencent.smtt.sdk.QbSdk;

public class APPAplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        initX5();
    }

    private void initX5() {
        QbSdk.PreInitCallback cb = new QbSdk.PreInitCallback() {
            @Override
            public void onViewInitFinished(boolean b) {
                Log.d("app", " onViewInitFinished is " + b);
            }

            @Override
            public void onCoreInitFinished() {

            }
        };
        QbSdk.initX5Environment(this.getApplicationContext(), cb);
        // Application.onCreate runs before any activity, so TTAdManagerHolder is ready by the time
        // RewardVideo.init calls TTAdManagerHolder.get().
        TTAdManagerHolder.init(this);
    }
}
