package shop127.android.app;

/**
 * Main screen of menu type 7: the same screen as menu type 3.
 */
public class MainMenuTypeSeven extends MainMenuTypeThree {
}
