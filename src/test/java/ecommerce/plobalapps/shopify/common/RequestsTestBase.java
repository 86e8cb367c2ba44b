package ecommerce.plobalapps.shopify.common;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import plobalapps.android.baselib.model.ProductModel;
import plobalapps.android.baselib.utils.AppConfig;
import shop127.android.app.AppHost;
import shop127.android.app.R;
import shop127.android.app.config.AppController;
import shopbackend.ShopBackend;

/** Sends service requests the way AppService does (AppController.handleMessage) and records the replies. */
abstract class RequestsTestBase {
    protected Context context;

    @Before
    public void startApp() throws Exception {
        AppHost.start();
        context = RuntimeEnvironment.getApplication();
    }

    /** All replies to one request, after the service had time to answer. */
    protected List<Message> send(int what, Bundle data) {
        List<Message> replies = new ArrayList<>();
        Handler screen = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                replies.add(Message.obtain(msg));
            }
        };
        Message msg = Message.obtain(null, what);
        msg.setData(data == null ? new Bundle() : data);
        msg.replyTo = new Messenger(screen);
        AppController.getInstance(context).handleMessage(msg);
        AppHost.idle(300);
        return replies;
    }

    /** The data of the single reply, which must come under the given code. */
    protected Bundle ask(int what, Bundle data, int replyWhat) {
        List<Message> replies = send(what, data);
        assertEquals("replies to " + what, 1, replies.size());
        assertEquals(replyWhat, replies.get(0).what);
        return replies.get(0).getData();
    }

    protected Bundle ask(int what, Bundle data) {
        return ask(what, data, what);
    }

    /** The sample app as ReviewActivity keeps it after a successful request 1. */
    protected void openSampleApp() throws Exception {
        String response = ShopBackend.get().appDetails("plobalsampleapp").toString();
        context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit()
                .putString(str(R.string.review_client_details), response)
                .putString(str(R.string.preview_activity_preview_code), "plobalsampleapp").commit();
        JSONObject ecomm = new JSONObject(response).getJSONObject("app").getJSONObject("dependency_json").getJSONObject("ecomm");
        AppConfig.settings.setPlatform(ecomm.getString("platform"));
        AppController.getInstance(context).storeEcomData(ecomm);
    }

    /** The product as request 6 completes it from its id. */
    protected ProductModel product(String id) {
        ProductModel partial = new ProductModel();
        partial.setProduct_id(id);
        partial.setIsAllDetailsAvailable(false);
        return (ProductModel) ask(6, bundle(str(R.string.list), partial)).getSerializable(str(R.string.list));
    }

    /** A Bundle of key-value pairs (String, Boolean, Integer or Serializable values). */
    protected static Bundle bundle(Object... pairs) {
        Bundle b = new Bundle();
        for (int i = 0; i < pairs.length; i += 2) {
            String key = (String) pairs[i];
            Object value = pairs[i + 1];
            if (value instanceof String) {
                b.putString(key, (String) value);
            } else if (value instanceof Boolean) {
                b.putBoolean(key, (Boolean) value);
            } else if (value instanceof Integer) {
                b.putInt(key, (Integer) value);
            } else {
                b.putSerializable(key, (java.io.Serializable) value);
            }
        }
        return b;
    }

    protected String str(int id) {
        return context.getString(id);
    }
}
