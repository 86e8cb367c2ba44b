package shop127.android.app.config;

public interface ActionCallback {
    void onAction(String baseURL, String clientId);
    /**
     * Signals completion only; unlike onAction it carries no data.
     */
    void onDone();
    /**
     * The cart changed; a host showing the cart count refreshes it. Other hosts ignore it.
     */
    default void updateCartCount() {
    }
}
