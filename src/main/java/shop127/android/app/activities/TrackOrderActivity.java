/*
 * Sends one order-list request from onCreate and fills a plain string ArrayAdapter from the reply,
 * which is handled on the main looper. The orders field and the adapter rows are filled in the
 * same order, so a tapped row position indexes straight into orders to find its tracking URL. The
 * message view doubles as the list's empty view: it gets an error text when the request fails, or
 * the no-orders text otherwise, and is visible only while the list has no rows.
 */
package shop127.android.app.activities;

import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.support.customtabs.CustomTabsIntent;
import android.text.TextUtils;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import ecommerce.plobalapps.shopify.buy3.model.Customer;

import shop127.android.app.R;

/**
 * The signed-in customer's orders (req 48 [order_list]), newest first, a row each with the order
 * number, date and total. A tap on an order that has a tracking url opens that page in a Custom
 * Tab. No orders show [no_orders]; an expired session ([tag_access_denied]) its message.
 */
public class TrackOrderActivity extends BaseActivity {

    /**
     * The reply's order history replaces this list as a whole, and row positions index into it.
     */
    private ArrayList<Customer.Order> orders = new ArrayList<>();
    private ArrayAdapter<String> rows;
    private TextView message;

    /**
     * Replies are handled on the main looper, so the handler can update views directly.
     */
    private final Messenger replies = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Replies with any other code are ignored.
            if (msg.what != 48) {
                return;
            }
            Bundle reply = msg.getData();
            if (!reply.getBoolean("REQUEST_STATUS")) {
                // Only an access-denied message, compared without case, shows the session-expired
                // text; any other failure shows the sync-failure text.
                message.setText(getString(R.string.tag_access_denied).equalsIgnoreCase(reply.getString(getString(R.string.message)))
                        ? R.string.session_expire : R.string.order_sync_fail);
                return;
            }
            orders = (ArrayList<Customer.Order>) reply.getSerializable(getString(R.string.order_history));
            // The date is formatted as day, full month name and four-digit year, separated by
            // hyphens.
            SimpleDateFormat date = new SimpleDateFormat("dd-MMMM-yyyy");
            for (Customer.Order order : orders) {
                // Each row has three lines: the order number with a leading '#', the order date,
                // and the total passed through the app's price formatting.
                rows.add(String.format(getString(R.string.myorders_tab_order_no), "#" + order.orderId) + "\n"
                        + getString(R.string.ordered_on) + " " + date.format(order.orderDate) + "\n"
                        + getString(R.string.order_total) + " " + appHelper.formatPrice(String.valueOf(order.totalAmount)));
            }
            // This is set even when orders arrive, but as the empty view it only shows when no
            // rows were added.
            message.setText(R.string.no_orders);
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_track_order);
        setToolbarTitle(getString(R.string.my_orders));
        rows = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView list = (ListView) findViewById(R.id.track_order_list);
        message = (TextView) findViewById(R.id.track_order_message);
        list.setEmptyView(message);
        list.setAdapter(rows);
        list.setOnItemClickListener((parent, view, position, id) -> {
            String url = orders.get(position).getTrackUrl();
            // Tapping an order without a tracking URL does nothing.
            if (!TextUtils.isEmpty(url)) {
                CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                builder.setToolbarColor(appHelper.getThemeColor());
                builder.setShowTitle(true);
                builder.setCloseButtonIcon(BitmapFactory.decodeResource(getResources(), R.drawable.back_arrow));
                builder.addDefaultShareMenuItem();
                builder.build().launchUrl(this, Uri.parse(url));
                overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out);
            }
        });
        Bundle request = new Bundle();
        request.putString("TAG", getString(R.string.order_list));
        // The reply comes back to the replies messenger with what 48, the only code the handler
        // accepts.
        sendRequest(48, request, replies);
    }
}
