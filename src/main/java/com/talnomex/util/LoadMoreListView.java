package com.talnomex.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.talnomex.vr.R;

/**
 * ListView that asks its OnLoadMoreListener for the next page when the user scrolls to its end.
 * A footer shows a spinner while a page loads, or the offline notice. One request at a time: the
 * next one waits for onLoadMoreComplete (or DisplayOfflineInfo), and none follows allLoaded.
 */
public class LoadMoreListView extends ListView implements AbsListView.OnScrollListener {

	public interface OnLoadMoreListener {
		void onLoadMore();
	}

	private OnLoadMoreListener onLoadMoreListener;
	private final View progress;
	private final View offlineInfo;
	private boolean loadingMore;
	private boolean allLoaded;
	private int scrollState = SCROLL_STATE_IDLE;

	public LoadMoreListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		View footer = LayoutInflater.from(context).inflate(R.layout.load_more_list_footer, this, false);
		progress = footer.findViewById(R.id.load_more_progress);
		offlineInfo = footer.findViewById(R.id.load_more_offline);
		addFooterView(footer, null, false);
		super.setOnScrollListener(this);
	}

	public void setOnLoadMoreListener(OnLoadMoreListener listener) {
		onLoadMoreListener = listener;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		this.scrollState = scrollState;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (onLoadMoreListener == null || loadingMore || allLoaded || scrollState == SCROLL_STATE_IDLE) {
			return;
		}
		boolean hasItems = totalItemCount > getHeaderViewsCount() + getFooterViewsCount();
		if (hasItems && firstVisibleItem + visibleItemCount >= totalItemCount) {
			loadingMore = true;
			displayOnlineInfo();
			onLoadMoreListener.onLoadMore();
		}
	}

	/** The requested page has arrived (or failed); the next scroll to the end may ask again. */
	public void onLoadMoreComplete() {
		loadingMore = false;
		progress.setVisibility(View.GONE);
	}

	/** No page is left: load-more stops until setAllLoaded(false). */
	public void allLoaded() {
		setAllLoaded(true);
	}

	public void setAllLoaded(boolean allLoaded) {
		this.allLoaded = allLoaded;
		if (allLoaded) {
			loadingMore = false;
			progress.setVisibility(View.GONE);
			offlineInfo.setVisibility(View.GONE);
		}
	}

	/** Shows the spinner while a page loads. */
	public void displayOnlineInfo() {
		offlineInfo.setVisibility(View.GONE);
		progress.setVisibility(View.VISIBLE);
	}

	/** Shows the offline notice instead of the spinner; scrolling to the end again retries. */
	public void DisplayOfflineInfo() {
		loadingMore = false;
		progress.setVisibility(View.GONE);
		offlineInfo.setVisibility(View.VISIBLE);
	}
}
