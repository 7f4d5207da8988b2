package androidx.databinding;

/**
 * The interface the data-binding compiler generates in each app (databinding-runtime refers to it).
 * It is empty: the app's binding adapters (HelperDatabindingAdapter) are all static.
 */
public interface DataBindingComponent {
}
