package com.talnomex.util;

/** Told by an ObservableScrollView each time it scrolls. */
public interface ScrollViewListener {

	void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx, int oldy);
}
