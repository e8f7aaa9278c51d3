package androidx.databinding;

/**
 * Normally generated into the app by the data-binding compiler. The app's layouts use no binding
 * adapters that need an instance, so it has no members.
 */
public interface DataBindingComponent {
}
