/*
 * Ad callback that finishes the given activity when the ad closes. Through its parent class, it
 * logs the result when the ad is dismissed.
 */
package androidx.appcompat.app;

import unnamed.AdNetwork;

class FinishListener extends AdActivity.LoggingAdListener {

    final AdActivity activity;

    FinishListener(AdActivity activity) {
        // activity.super() binds the inner-class parent to the same activity that this listener
        // finishes.
        activity.super();
        this.activity = activity;
    }

    @Override
    public void onAdClosed(AdNetwork adNetwork) {
        activity.finish();
    }
}
