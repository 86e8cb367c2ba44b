/*
 * Binds the barcode scanning screen's layout to typed view fields. A static table maps each view
 * id to a slot in the binding array. The constructor lets mapBindings fill that array from the
 * root view, casts each slot into its field, attaches itself to the root and marks itself dirty.
 * The layout has no variables, so executeBindings only clears the flags. inflate checks the root's
 * layout tag before it builds a binding.
 */
package shop127.android.app.barcode;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import shop127.android.app.R;
import shop127.android.app.view.camera.CameraSourcePreview;
import shop127.android.app.view.camera.GraphicOverlay;

public class ActivityBarcodeMainBinding extends ViewDataBinding {
    /**
     * No included layouts, so null is passed to mapBindings for them.
     */
    private static final IncludedLayouts includes = null;
    /**
     * Maps a view resource id to its slot in the bindings array; slot 0 has no entry and is read
     * as the root layout.
     */
    private static final SparseIntArray viewIdsByIndex;
    public final ImageView backArrowImageView;
    public final GraphicOverlay graphicOverlay;
    public final TextView orTextView;
    public final ImageView overlayImageView;
    public final CameraSourcePreview cameraPreview;
    public final TextView scanTextView;
    public final TextView searchEditText;
    public final ImageView searchImageView;
    public final TextView searchTextView;
    public final RelativeLayout searchBoxRelativeLayout;
    public final RelativeLayout textSearchRelativeLayout;
    public final RelativeLayout rootRelativeLayout;
    /**
     * Starts with every bit set, so the binding counts as dirty before invalidateAll() runs.
     * invalidateAll() later narrows the flags to 1.
     */
    private long pendingFlags = -1;

    public ActivityBarcodeMainBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        // The 12 slots are the root at 0 plus the eleven ids in the static table at 1 to 11; a
        // cast fails if the view at a slot has another type.
        final Object[] bindings = mapBindings(bindingComponent, root, 12, includes, viewIdsByIndex);
        this.backArrowImageView = (ImageView) bindings[2];
        this.graphicOverlay = (GraphicOverlay) bindings[11];
        this.orTextView = (TextView) bindings[7];
        this.overlayImageView = (ImageView) bindings[8];
        this.cameraPreview = (CameraSourcePreview) bindings[10];
        this.scanTextView = (TextView) bindings[9];
        this.searchEditText = (TextView) bindings[5];
        this.searchImageView = (ImageView) bindings[6];
        this.searchTextView = (TextView) bindings[3];
        this.searchBoxRelativeLayout = (RelativeLayout) bindings[4];
        this.textSearchRelativeLayout = (RelativeLayout) bindings[1];
        this.rootRelativeLayout = (RelativeLayout) bindings[0];
        // Clears the layout tag that inflate checks; setRootTag then stores this binding on the
        // root.
        this.rootRelativeLayout.setTag(null);
        setRootTag(root);
        // Sets the flags to 1 and requests a rebind, so executeBindings runs once after
        // construction.
        invalidateAll();
    }

    // Marks all bindings dirty and schedules a rebind
    public void invalidateAll() {
        synchronized (this) {
            pendingFlags = 1;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return pendingFlags != 0;
        }
    }

    // The layout has no variables, so binding only clears the dirty flags
    @Override
    protected void executeBindings() {
        long dataFlags = 0;
        // The read and the clear happen under one lock, so a concurrent invalidateAll() is not lost
        // between them.
        synchronized (this) {
            dataFlags = pendingFlags;
            pendingFlags = 0;
        }
    }
    static {
        // Slot numbers must match the indices the constructor casts; changing one without the
        // other puts the wrong view in a field.
        viewIdsByIndex = new SparseIntArray();
        viewIdsByIndex.put(R.id.barcode_textsearch_relativeLayout, 1);
        viewIdsByIndex.put(R.id.barcode_backarrow_imageview, 2);
        viewIdsByIndex.put(R.id.barcode_search_textView, 3);
        viewIdsByIndex.put(R.id.barcode_searchbox_relativeLayout, 4);
        viewIdsByIndex.put(R.id.barcode_search_editText, 5);
        viewIdsByIndex.put(R.id.barcode_search_imageView, 6);
        viewIdsByIndex.put(R.id.barcode_or_textView, 7);
        viewIdsByIndex.put(R.id.barcode_overlay_imageView, 8);
        viewIdsByIndex.put(R.id.barcode_scan_textView, 9);
        viewIdsByIndex.put(R.id.barcode_preview, 10);
        viewIdsByIndex.put(R.id.barcode_graphicOverlay, 11);
    }
    public static ActivityBarcodeMainBinding inflate(View view,
                                                    DataBindingComponent bindingComponent) {
        // Wraps an already inflated view rather than inflating one; a root with a null or
        // different tag fails the equals check and throws.
        if (!"layout/activity_barcode_main_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new ActivityBarcodeMainBinding(bindingComponent, view);
    }
}
