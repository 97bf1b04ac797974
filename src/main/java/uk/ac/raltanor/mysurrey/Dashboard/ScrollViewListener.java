/*
 * Callback given a scroll view and its new and previous x, y scroll offsets.
 */
package uk.ac.raltanor.mysurrey.Dashboard;

public interface ScrollViewListener {
    void onScrollChanged(ObservableScrollView scrollView,int x, int y, int oldx, int oldy);
}
