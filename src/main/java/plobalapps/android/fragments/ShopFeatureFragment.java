package plobalapps.android.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

/** Shows a feature's web page: elements_json.webview_url of the feature JSON in the argument "feature_details". */
public class ShopFeatureFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WebView webView = new WebView(getActivity());
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        String url = url();
        if (!url.isEmpty()) {
            webView.loadUrl(url);
        }
        return webView;
    }

    /** The page to show: elements_json.webview_url of the feature JSON, "" when there is none. */
    protected String url() {
        try {
            return new JSONObject(getArguments().getString("feature_details")).getJSONObject("elements_json").optString("webview_url");
        } catch (Exception e) {
            // no arguments or no feature JSON: the page stays blank
            return "";
        }
    }
}
