package com.bytedance.sdk.openadsdk;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in of the ad SDK's ad loader for this project, not the vendor's code: every load with a
 * code id answers with one ad.
 */
public class TTAdNative {
    public static final int ERROR_EMPTY_CODE_ID = -1;

    private final Handler handler = new Handler(Looper.getMainLooper());

    TTAdNative() {
    }

    /**
     * Answers later on the main thread: onError for an empty code id, otherwise
     * onRewardVideoAdLoad followed by onRewardVideoCached.
     */
    public void loadRewardVideoAd(final AdSlot adSlot, final RewardVideoAdListener listener) {
        // Any non-empty code id succeeds here; the ad SDK can report no ad.
        handler.post(() -> {
            String codeId = adSlot == null ? null : adSlot.getCodeId();
            if (codeId == null || codeId.isEmpty()) {
                listener.onError(ERROR_EMPTY_CODE_ID, "empty ad code id");
                return;
            }
            listener.onRewardVideoAdLoad(new TTRewardVideoAd());
            listener.onRewardVideoCached();
        });
    }

    public interface RewardVideoAdListener {
        void onError(int code, String message);

        void onRewardVideoAdLoad(TTRewardVideoAd ad);

        void onRewardVideoCached();
    }
}
