package shop127.android.app.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import plobalapps.android.baselib.model.ProductModel;
import plobalapps.android.baselib.model.ShoppingCartItem;
import plobalapps.android.baselib.utils.AppConfig;
import plobalapps.android.baselib.utils.EventTracker;
import shop127.android.app.AppHost;
import shop127.android.app.R;
import shop127.android.app.activities.ShippingChargesActivity;
import shop127.android.app.config.AppController;
import shop127.android.app.services.AppService;
import shopbackend.ShopBackend;

/** Shared start of the checkout tests: the sample app stored, the sample customer logged in, a cart checked out by req 31. */
abstract class CheckoutFlow {

    protected Application app;
    private NetworkInfo network;
    private Messenger service;
    private final ArrayList<Message> replies = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        AppHost.start();
        app = RuntimeEnvironment.getApplication();
        // as ReviewActivity stores the reply of request 1
        JSONObject details = ShopBackend.get().appDetails("plobalsampleapp");
        app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit()
                .putString(str(R.string.review_client_details), details.toString()).commit();
        EventTracker.getInstance(app).initAppData();
        JSONObject ecomm = details.getJSONObject("app").getJSONObject("dependency_json").getJSONObject("ecomm");
        AppConfig.settings.setPlatform(ecomm.getString("platform"));
        AppController.getInstance(app).storeEcomData(ecomm);
        app.bindService(new Intent(app, AppService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = new Messenger(binder);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        AppHost.idle(100);
    }

    /** Sends a request to the service as a screen does and returns the reply with that code. */
    protected Bundle request(int what, Bundle data) throws RemoteException {
        replies.clear();
        Message msg = Message.obtain(null, what);
        msg.setData(data);
        msg.replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message reply) {
                replies.add(Message.obtain(reply));
            }
        });
        service.send(msg);
        AppHost.idle(200);
        for (Message reply : replies) {
            if (reply.what == what) {
                return reply.getData();
            }
        }
        throw new AssertionError("no reply " + what);
    }

    /** The sample customer logs in (req 8, as LoginActivity sends it). */
    protected void logIn() throws Exception {
        Bundle login = new Bundle();
        login.putString(str(R.string.email), "jane.doe@example.com");
        login.putString(str(R.string.password), "secret123");
        assertEquals(true, request(8, login).getBoolean("REQUEST_STATUS"));
    }

    /** A line of a product's first variant (the product as req 6 gives it). */
    private ShoppingCartItem line(String productId, int quantity) throws Exception {
        ProductModel wanted = new ProductModel();
        wanted.setProduct_id(productId);
        Bundle ask = new Bundle();
        ask.putSerializable(str(R.string.list), wanted);
        ShoppingCartItem item = new ShoppingCartItem();
        item.setProduct((ProductModel) request(6, ask).getSerializable(str(R.string.list)));
        item.setVariantIndex(0);
        item.setQuantity(quantity);
        return item;
    }

    /** Adds a product's first variant to the cart (req 9 add, as the product page sends it). */
    protected void addToCart(String productId, int quantity) throws Exception {
        Bundle add = new Bundle();
        add.putString("TAG", str(R.string.add));
        add.putSerializable(str(R.string.cart_item), line(productId, quantity));
        assertEquals(true, request(9, add).getBoolean("REQUEST_STATUS"));
    }

    /** Buy now of one of a product's first variant (req 31 tag_buy_now, as the product page sends it). */
    protected void buyNow(String productId) throws Exception {
        Bundle buy = new Bundle();
        buy.putString("TAG", str(R.string.tag_buy_now));
        buy.putSerializable(str(R.string.tag_buy_now_model), line(productId, 1));
        buy.putBoolean("send_order_details", true);
        assertEquals("true", request(31, buy).getString(str(R.string.cartValid)));
    }

    /** The cart's checkout, as the cart's Checkout button makes it (req 31 validate). */
    protected void validateCart() throws Exception {
        Bundle validate = new Bundle();
        validate.putString("TAG", str(R.string.validate));
        validate.putBoolean("send_order_details", true);
        assertEquals("true", request(31, validate).getString(str(R.string.cartValid)));
    }

    /** Logged in, with a Classic White Tee (15.00) x2 checked out. */
    protected void customerWithCart() throws Exception {
        logIn();
        addToCart("1", 2);
        validateCart();
    }

    /** Takes the network down (false) or brings it back (true). */
    protected void online(boolean up) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (network == null) {
            network = cm.getActiveNetworkInfo();
        }
        shadowOf(cm).setActiveNetworkInfo(up ? network : null);
    }

    /** Opens the shipping step as the address step does. */
    protected ShippingChargesActivity openShipping(boolean buyNow) {
        ShippingChargesActivity shipping = Robolectric.buildActivity(ShippingChargesActivity.class,
                new Intent(app, ShippingChargesActivity.class).putExtra(str(R.string.tag_is_from_buy_now), buyNow)).setup().get();
        AppHost.idle(1000);
        return shipping;
    }

    /** Builds the activity the Intent names, as the system does for startActivity. */
    protected <T extends Activity> T open(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        AppHost.idle(1000);
        return activity;
    }

    /** The dialog shown last. */
    protected static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** The visible texts under a view, one a line. */
    protected static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            out.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }

    /** Taps the positive button of the alert shown last. */
    protected static void confirm() {
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle(500);
    }

    /** Types a code into the offers dialog shown last and taps its button; returns the error shown, or null. */
    protected static String offer(String code) {
        Dialog offers = dialog();
        ((TextView) offers.findViewById(R.id.editTxt_offer)).setText(code);
        offers.findViewById(R.id.btn_offer).performClick();
        AppHost.idle(500);
        CharSequence error = ((TextInputLayout) offers.findViewById(R.id.offer_TextInputLayout)).getError();
        return error == null || error.length() == 0 ? null : error.toString();
    }

    protected Intent nextStarted(Activity activity, Class<?> expected) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull("nothing started", next);
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected String str(int id) {
        return app.getString(id);
    }
}
