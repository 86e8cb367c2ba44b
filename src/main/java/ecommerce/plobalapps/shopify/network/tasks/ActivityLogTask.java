package ecommerce.plobalapps.shopify.network.tasks;

import android.content.Context;
import android.os.Bundle;

import io.reactivex.Observable;

import plobalapps.android.baselib.utils.DebugLog;

/**
 * Sends an activity log (a product view, share, ...) to the maker's analytics service. The service
 * can't be had: the log is written to the device log and nothing else. Emits the logged Bundle.
 */
public class ActivityLogTask {
    private final Bundle log;

    public ActivityLogTask(Context context, Bundle log) {
        this.log = log;
    }

    public Observable<Bundle> getObservable() {
        return Observable.fromCallable(() -> {
            DebugLog.log("ActivityLogTask", String.valueOf(log));
            return log;
        });
    }
}
