// Stand-in for the Unity Ads SDK, an ad service that is not served here. It shows no ad: a load
// reports the ad loaded and a show reports its start and then its completion, each posted to the
// main thread. With no ad to give (set only by a test's own call) a load fails and so does a show.
package com.unity3d.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class UnityAds {
    public enum UnityAdsLoadError { NO_FILL }

    public enum UnityAdsShowError { NOT_READY }

    public enum UnityAdsShowCompletionState { COMPLETED, SKIPPED }

    private static boolean adAvailable = true;

    public static void setAdAvailable(boolean available) {
        adAvailable = available;
    }

    public static void load(String placementId, IUnityAdsLoadListener listener) {
        if (adAvailable) {
            post(() -> listener.onUnityAdsAdLoaded(placementId));
        } else {
            post(() -> listener.onUnityAdsFailedToLoad(placementId, UnityAdsLoadError.NO_FILL, "no ad to give"));
        }
    }

    /**
     * Succeeds here without a prior load; Unity's show fails as not ready without one.
     */
    public static void show(Activity activity, String placementId, UnityAdsShowOptions options, IUnityAdsShowListener listener) {
        if (adAvailable) {
            post(() -> listener.onUnityAdsShowStart(placementId));
            post(() -> listener.onUnityAdsShowComplete(placementId, UnityAdsShowCompletionState.COMPLETED));
        } else {
            post(() -> listener.onUnityAdsShowFailure(placementId, UnityAdsShowError.NOT_READY, "no ad to give"));
        }
    }

    private static void post(Runnable event) {
        new Handler(Looper.getMainLooper()).post(event);
    }
}
