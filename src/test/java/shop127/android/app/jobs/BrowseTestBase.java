package shop127.android.app.jobs;

import android.app.Application;
import android.support.v7.widget.RecyclerView;

import org.junit.Before;

import shop127.android.app.AppHost;

/** Shared start for the browsing jobs: the sample app's details stored as ReviewActivity stores them. */
public abstract class BrowseTestBase {

    protected Application app;

    @Before
    public void storeSampleApp() throws Exception {
        app = AppHost.start();
        AppHost.storeSampleApp();
    }

    /** Taps row [position] of a list, scrolling to it first. */
    protected static void tapRow(RecyclerView list, int position) {
        list.scrollToPosition(position);
        AppHost.idle(100);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        AppHost.idle(300);
    }

    /** Scrolls to the list's last row (its footer) and lets the next page come; twice, so a footer that grew is laid out. */
    protected static void scrollToEnd(RecyclerView list) {
        for (int i = 0; i < 2; i++) {
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            AppHost.idle(500);
        }
    }
}
