package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in of the ad SDK's rewarded video for this project, not the vendor's code: showing it plays
 * straight through to a verified reward and a close.
 */
public class TTRewardVideoAd {
    public static final int REWARD_AMOUNT = 1;
    public static final String REWARD_NAME = "reward";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private RewardAdInteractionListener interactionListener;

    TTRewardVideoAd() {
    }

    public void setRewardAdInteractionListener(RewardAdInteractionListener listener) {
        interactionListener = listener;
    }

    /** Ignored: a stand-in ad has no app to download. */
    public void setDownloadListener(TTAppDownloadListener listener) {
    }

    /**
     * Plays later on the main thread, to the listener set at the time of this call: onVideoError
     * if the activity is null or finishing by then, otherwise onAdShow, onVideoComplete,
     * onRewardVerify and onAdClose.
     */
    public void showRewardVideoAd(final Activity activity) {
        final RewardAdInteractionListener listener = interactionListener;
        if (listener == null) {
            return;
        }
        handler.post(() -> {
            if (activity == null || activity.isFinishing()) {
                listener.onVideoError();
                return;
            }
            listener.onAdShow();
            listener.onVideoComplete();
            // Always a verified reward with a fixed amount and name here, unlike the vendor SDK,
            // whose ad setup decides them.
            listener.onRewardVerify(true, REWARD_AMOUNT, REWARD_NAME);
            listener.onAdClose();
        });
    }

    public interface RewardAdInteractionListener {
        void onAdShow();

        void onAdVideoBarClick();

        void onAdClose();

        void onVideoComplete();

        void onVideoError();

        void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName);

        void onSkippedVideo();
    }
}
