package android.databinding;

/**
 * Stand-in for the data-binding library's DataBindingComponent: the component handed to a binding
 * class. The bindings here use no binding adapters, so it declares nothing.
 */
public interface DataBindingComponent {
}
