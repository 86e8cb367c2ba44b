package android.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for the data-binding library's ViewDataBinding, the base of a generated binding class:
 * it finds the layout's views by id for the subclass and runs its bindings after a rebind request.
 */
public abstract class ViewDataBinding {
    /** The included layouts of a binding; none are used here. */
    public static class IncludedLayouts {
    }

    private final View root;

    protected ViewDataBinding(DataBindingComponent component, View root, int localFieldCount) {
        this.root = root;
    }

    /**
     * Maps the views under root to their binding indexes: root at 0, every other view at the index
     * viewIds gives its id.
     */
    protected static Object[] mapBindings(DataBindingComponent component, View root, int numBindings,
                                          IncludedLayouts includes, SparseIntArray viewIds) {
        Object[] bindings = new Object[numBindings];
        bindings[0] = root;
        mapViews(root, bindings, viewIds);
        return bindings;
    }

    private static void mapViews(View view, Object[] bindings, SparseIntArray viewIds) {
        int index = viewIds == null ? -1 : viewIds.get(view.getId(), -1);
        if (index > 0 && bindings[index] == null) {
            bindings[index] = view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                mapViews(group.getChildAt(i), bindings, viewIds);
            }
        }
    }

    /** Tags the root view with this binding. */
    protected void setRootTag(View root) {
        root.setTag(this);
    }

    /** Requests a rebind: the bindings run on the root view's next UI-thread turn. */
    protected void requestRebind() {
        root.post(this::executeBindings);
    }

    /** Whether bindings are pending. */
    public abstract boolean hasPendingBindings();

    /** Runs the bindings. */
    protected abstract void executeBindings();
}
