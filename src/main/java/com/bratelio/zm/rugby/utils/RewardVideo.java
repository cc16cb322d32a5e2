/*
 * Preloads rewarded video ads and shows them on request from page script, reporting the outcome
 * through GameActivity.executeJsCallback. init must run first: it stores the activity and context,
 * asks the ad manager for permissions, creates the loader and preloads one ad. showAd plays the
 * cached ad and immediately preloads the next one. When no ad is cached and forceShow is set, it
 * starts a load whose success handler calls showAd again. All state is static and shared by these
 * calls, including the single pending callbackId that the close and error handlers report to.
 */
package com.bratelio.zm.rugby.utils;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.bratelio.zm.rugby.GameActivity;

import org.json.JSONObject;

public class RewardVideo {
    private static TTAdNative mTTAdNative;
    /**
     * Limits the downloading toast to once per active download; reset when the download goes idle.
     */
    private static boolean mHasShowDownloadActive = false;
    private static Activity gameActivity;
    /**
     * Most recently loaded ad not yet shown; null when none is ready, which decides the branch
     * taken in showAd.
     */
    private static TTRewardVideoAd mttRewardVideoAd;
    private static Context gameContext;
    /**
     * Callback id of the latest showAd call; a newer call overwrites it, and doCallback resets it
     * to 0 after reporting.
     */
    private static int callbackId;
    /**
     * Code id sent in every ad request built by loadAd.
     */
    private static String AdCode = "YOUR_AD_CODE_ID";

    public static void init(Activity activity) {
        gameActivity = activity;
        gameContext = activity.getApplicationContext();
        TTAdManager ttAdManager = TTAdManagerHolder.get();
        //必须调用以下代码,用来请求android权限
        TTAdManagerHolder.get().requestPermissionIfNecessary(gameContext);
        //创建TTAdNative对象,用于调用广告请求接口
        mTTAdNative = ttAdManager.createAdNative(gameContext);
        // Preloads without showing, so the first showAd can play at once.
        loadNextAd(false);
    }

    private static void loadNextAd(boolean autoShowAd) {
        //加载广告，竖屏方向
        loadAd(AdCode, 1, autoShowAd);
    }

    public static void showAd(int callbackid, String jsonStr) {
        // Stored before branching so the close or error handler of whichever ad plays later
        // reports to this id.
        RewardVideo.callbackId = callbackid;
        JSONObject data = new JSONObject();
        // A null or malformed jsonStr is logged and data stays an empty object, so forceShow falls
        // back to false.
        try {
            data = new JSONObject(jsonStr);
        } catch (Exception e) {
            Log.d("webview", e.toString());
        }
        boolean forceShow = data.optBoolean("forceShow", false);
        if (mttRewardVideoAd != null) {
            //在获取到广告后展示
            mttRewardVideoAd.showRewardVideoAd(gameActivity);
            // An ad object is shown at most once, so it is cleared and the next one preloaded.
            mttRewardVideoAd = null;
            // Passing false only caches the next ad; it does not play until showAd is called
            // again.
            loadNextAd(false);
        } else {
            TToast.show(0, gameContext, "请先加载广告", Toast.LENGTH_SHORT);
            // With forceShow, a load is started that plays the ad once it arrives; without it,
            // only a failure toast appears and no result is sent to the page.
            if (forceShow) {
                loadNextAd(true);
            } else {
                TToast.show(1, gameContext, "广告加载失败！", Toast.LENGTH_SHORT);
            }
        }
    }

    /**
     * Sends {"isSuc": flag} for the stored callbackId; for example, doCallback(true) with id 5
     * calls executeJsCallback(5, {"isSuc":true}).
     */
    private static void doCallback(boolean isSuc) {
        JSONObject json = new JSONObject();
        try {
            json.put("isSuc", isSuc);
        } catch (Exception e) {
        }
        GameActivity.executeJsCallback(callbackId, json);
        // Cleared after sending so a later report does not reuse this id.
        callbackId = 0;
    }


    /**
     * Builds a request for up to two ads with the given code id and orientation, then loads
     * asynchronously; the success listener caches the ad and, when autoShowAd is true, plays it
     * immediately.
     */
    private static void loadAd(String codeId, int orientation, boolean autoShowAd) {
        //创建广告请求参数AdSlot
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(codeId)
                .setSupportDeepLink(true)
                .setAdCount(2)
                .setImageAcceptedSize(1080, 1920)
                .setUserID("")//用户id
                .setMediaExtra("")//附加参数
                .setOrientation(orientation)//期望视频的播放方向
                .build();

        mTTAdNative.loadRewardVideoAd(adSlot, new TTAdNative.RewardVideoAdListener() {
            @Override
            public void onError(int code, String message) {
                // Load failure only shows a toast; the cached ad is left as it was, and a pending
                // forceShow request gets no result.
                TToast.show(1, gameContext, message, Toast.LENGTH_SHORT);
            }

            //视频广告加载后，视频资源缓存到本地的回调
            @Override
            public void onRewardVideoCached() {
                TToast.show(0, gameContext, "rewardVideoAd video cached", Toast.LENGTH_SHORT);
            }

            //视频广告素材加载到，如title,视频url等，不包括视频文件；
            @Override
            public void onRewardVideoAdLoad(TTRewardVideoAd ad) {
                TToast.show(0, gameContext, "rewardVideoAd loaded", Toast.LENGTH_SHORT);

                // Replaces any earlier cached ad, and the listeners below are attached to this
                // one.
                mttRewardVideoAd = ad;
                mttRewardVideoAd.setRewardAdInteractionListener(new TTRewardVideoAd.RewardAdInteractionListener() {

                    @Override
                    public void onAdShow() {
                        TToast.show(0, gameContext, "rewardVideoAd show", Toast.LENGTH_SHORT);
                    }

                    @Override
                    public void onAdVideoBarClick() {
                        TToast.show(0, gameContext, "rewardVideoAd bar click", Toast.LENGTH_SHORT);
                    }

                    @Override
                    public void onAdClose() {
                        TToast.show(0, gameContext, "rewardVideoAd close", Toast.LENGTH_SHORT);
                        // Closing reports success whether or not the reward was verified or the
                        // video skipped, since onRewardVerify and onSkippedVideo only show toasts.
                        doCallback(true);
                        // Hides the system bars again once the ad's full-screen view has closed.
                        HideBarHandler.hideSystemBar(gameActivity);
                    }

                    //视频播放完成回调
                    @Override
                    public void onVideoComplete() {
                        TToast.show(0, gameContext, "rewardVideoAd complete", Toast.LENGTH_SHORT);
                    }

                    @Override
                    public void onVideoError() {
                        TToast.show(0, gameContext, "rewardVideoAd error", Toast.LENGTH_SHORT);
                        // A playback error reports failure to the page.
                        doCallback(false);
                    }

                    //奖励验证回调，rewardVerify：是否有效，rewardAmount：奖励数量，rewardName：奖励名称
                    @Override
                    public void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName) {
                        TToast.show(0, gameContext, "verify:" + rewardVerify + " amount:" + rewardAmount +
                                " name:" + rewardName, Toast.LENGTH_SHORT);
                    }

                    @Override
                    public void onSkippedVideo() {
                        TToast.show(0, gameContext, "rewardVideoAd has onSkippedVideo", Toast.LENGTH_SHORT);
                    }
                });
                mttRewardVideoAd.setDownloadListener(new TTAppDownloadListener() {
                    @Override
                    public void onIdle() {
                        mHasShowDownloadActive = false;
                    }

                    @Override
                    public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {
                        // Only the first active-download event after idle shows a toast.
                        if (!mHasShowDownloadActive) {
                            mHasShowDownloadActive = true;
                            TToast.show(0, gameContext, "下载中，点击下载区域暂停", Toast.LENGTH_LONG);
                        }
                    }

                    @Override
                    public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {
                        TToast.show(0, gameContext, "下载暂停，点击下载区域继续", Toast.LENGTH_LONG);
                    }

                    @Override
                    public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {
                        TToast.show(0, gameContext, "下载失败，点击下载区域重新下载", Toast.LENGTH_LONG);
                    }

                    @Override
                    public void onDownloadFinished(long totalBytes, String fileName, String appName) {
                        TToast.show(0, gameContext, "下载完成，点击下载区域重新下载", Toast.LENGTH_LONG);
                    }

                    @Override
                    public void onInstalled(String fileName, String appName) {
                        TToast.show(0, gameContext, "安装完成，点击下载区域打开", Toast.LENGTH_LONG);
                    }
                });
                // Android's org.json accepts the unquoted key, so this parses to forceShow false;
                // because mttRewardVideoAd was just set, showAd takes its play branch and reuses
                // the stored callbackId.
                if (autoShowAd)
                    showAd(callbackId, "{forceShow:false}");
            }

        });
    }
}
