package shop127.android.app.activities;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * A web page ("url") under a title ("title"), shown as the web page features show theirs.
 */
public class WebViewTitleActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView page = new WebView(this);
        page.setWebViewClient(new WebViewClient());
        page.getSettings().setJavaScriptEnabled(true);
        page.loadUrl(getIntent().getStringExtra("url"));
        setContentView(page);
        setToolbarTitle(getIntent().getStringExtra("title"));
    }
}
