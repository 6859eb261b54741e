/*
 * Callback that BusyIndicatorDialog consults before its default back handling.
 */
package w.dialogs;

/** Back key hook; returns true when the back press was consumed. */
public interface OnBackPressedListener {
    boolean onBackPressed();
}
