package shop127.android.app.services;

import android.content.Context;
import android.os.Messenger;

import org.json.JSONObject;

/**
 * The preview status sync: looks the app up again as AppDetailsWithIdTask does and replies what 41
 * with the same keys.
 */
public class AppDetailsSyncTask extends AppDetailsWithIdTask {

    public AppDetailsSyncTask(Messenger replyTo, Context context, JSONObject appInfo) {
        this(replyTo, context, appInfo, appInfo.optString("app_id"));
    }

    public AppDetailsSyncTask(Messenger replyTo, Context context, JSONObject appInfo, String id) {
        super(41, replyTo, context, id);
    }
}
