package shop127.android.app.vision.barcode;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import java.util.ArrayList;

import plobalapps.android.baselib.model.ProductModel;

import shop127.android.app.R;
import shop127.android.app.activities.BaseActivity;
import shop127.android.app.activities.ProductActivity;
import shop127.android.app.barcode.ActivityBarcodeMainBinding;

/**
 * Barcode scanner (extras "AutoFocus", "UseFlash") with a search by name: the typed text, with
 * the search icon or the keyboard's search action, is searched (req 7) and the results open in
 * the product list's search view; no results shows the search screen's [no_search_result]. This
 * host has no camera and no barcode library, so the preview stays empty.
 */
public class BarcodeCaptureActivity extends BaseActivity {

    private ActivityBarcodeMainBinding binding;

    private final Messenger replies = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            Bundle reply = msg.getData();
            String text = reply.getString(getString(R.string.keywords));
            ArrayList<ProductModel> products = (ArrayList<ProductModel>) reply.getSerializable(getString(R.string.product_list));
            if (products == null || products.isEmpty()) {
                showMessage(getString(R.string.no_search_result) + " \"" + text + "\"");
                return;
            }
            startActivity(new Intent(BarcodeCaptureActivity.this, ProductActivity.class).setAction(Intent.ACTION_SEARCH)
                    .putExtra(getString(R.string.title), text).putExtra(getString(R.string.product_list), products));
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View root = getLayoutInflater().inflate(R.layout.activity_barcode_main, null);
        setContentView(root);
        binding = ActivityBarcodeMainBinding.inflate(root, null);
        binding.backArrowImageView.setOnClickListener(v -> finish());
        binding.searchImageView.setOnClickListener(v -> search());
        binding.searchEditText.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId != EditorInfo.IME_ACTION_SEARCH) {
                return false;
            }
            search();
            return true;
        });
    }

    private void search() {
        String text = binding.searchEditText.getText().toString().trim();
        if (!text.isEmpty()) {
            Bundle request = new Bundle();
            request.putString(getString(R.string.keywords), text);
            sendRequest(7, request, replies);
        }
    }
}
