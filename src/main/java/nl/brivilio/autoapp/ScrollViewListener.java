/*
 * Callback receiving an ObservableScrollView's new and previous x and y scroll offsets.
 */
package nl.brivilio.autoapp;

public interface ScrollViewListener {
    void onScrollChanged(ObservableScrollView observableScrollView, int x, int y, int oldx, int oldy);
}
