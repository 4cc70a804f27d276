package androidx.databinding;

/**
 * The binding component the data-binding build makes for the app: no layout here asks for binding
 * adapters, so it holds none.
 */
public interface DataBindingComponent {
}
