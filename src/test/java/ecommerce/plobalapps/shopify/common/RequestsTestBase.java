package ecommerce.plobalapps.shopify.common;

import static org.junit.Assert.assertEquals;
import static shop127.android.app.AppHost.str;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;

import java.util.List;

import org.junit.Before;

import plobalapps.android.baselib.model.ProductModel;
import shop127.android.app.AppHost;
import shop127.android.app.R;

/** Sends service requests as the screens do and checks their replies. */
abstract class RequestsTestBase {
    protected Context context;

    @Before
    public void startApp() throws Exception {
        context = AppHost.start();
    }

    /** The data of the single reply, which must come under the given code. */
    protected Bundle ask(int what, Bundle data, int replyWhat) {
        List<Message> replies = AppHost.send(what, data);
        assertEquals("replies to " + what, 1, replies.size());
        assertEquals(replyWhat, replies.get(0).what);
        return replies.get(0).getData();
    }

    protected Bundle ask(int what, Bundle data) {
        return ask(what, data, what);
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
}
