package shop127.android.app.cart;

/**
 * The "More" feature ([config_shop_more]), as a tab or opened from a notification: the app's
 * features beyond the first four tabs, as TabsTopMoreFragment lists them.
 */
public class MoreLayout extends TabsTopMoreFragment {
}
