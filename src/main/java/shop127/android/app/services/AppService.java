package shop127.android.app.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import shop127.android.app.config.AppController;

/**
 * The bound service the screens send their requests to. Each request goes to AppController.
 */
public class AppService extends Service {

    private Messenger messenger;

    @Override
    public void onCreate() {
        super.onCreate();
        messenger = new Messenger(new RequestHandler(getApplicationContext()));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    private static class RequestHandler extends Handler {
        private final Context context;

        RequestHandler(Context context) {
            super(Looper.getMainLooper());
            this.context = context;
        }

        @Override
        public void handleMessage(Message msg) {
            // A copy, because the looper recycles msg on return while tasks may still read it.
            AppController.getInstance(context).handleMessage(Message.obtain(msg));
        }
    }
}
