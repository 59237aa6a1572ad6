/*
 * Extends ListView with a pull-to-refresh header and a load-more footer, both driven from
 * onTouchEvent. Dragging down at the top grows the header row's inner container; releasing past
 * the content's full height calls onRefresh and holds the header open until stopRefresh. Dragging
 * up at the end grows the footer content's bottom margin; releasing past PULL_LOAD_MORE_DELTA, or
 * tapping the footer, calls onLoadMore and shows progress until stopLoadMore. Every event is still
 * passed on to the ListView, so it scrolls as usual.
 */
package com.lanmero.yhzx.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lanmero.yhzx.R;

/**
 * A ListView with a pull-down header that refreshes and a footer that loads more, by a tap or
 * by pulling up at the end of the list. The header is row 0.
 */
public class XListView extends ListView {

	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}

	// 拖动阻力
	private static final float OFFSET_RADIO = 1.8f;
	// pull-up distance (px) past which a release loads more
	private static final int PULL_LOAD_MORE_DELTA = 50;

	/**
	 * -1 means no move has been seen since the last release; the first event then sets the start
	 * point, even if ACTION_DOWN did not reach here.
	 */
	private float mLastY = -1;
	private IXListViewListener mListViewListener;

	private View mHeaderView;
	private View mHeaderContainer;
	private TextView mHeaderHint;
	private TextView mHeaderTv;
	private TextView mHeaderTime;
	private View mHeaderProgress;
	private int mHeaderHeight;
	private boolean mPullRefreshing;

	private View mFooterContent;
	private TextView mFooterHint;
	private View mFooterProgress;
	private boolean mEnablePullLoad;
	private boolean mPullLoading;

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = LayoutInflater.from(context);

		mHeaderView = inflater.inflate(R.layout.xlistview_header, null);
		mHeaderHint = (TextView) mHeaderView.findViewById(R.id.xlistview_header_hint_textview);
		mHeaderTv = (TextView) mHeaderView.findViewById(R.id.xlistview_header_tv);
		mHeaderTime = (TextView) mHeaderView.findViewById(R.id.xlistview_header_time);
		mHeaderProgress = mHeaderView.findViewById(R.id.xlistview_header_progressbar);
		// the content keeps its full height; the header row around it is cut to the pulled height
		mHeaderHeight = mHeaderView.findViewById(R.id.xlistview_header_content).getLayoutParams().height;
		// a list measures a row of height 0 at its full height, so the row's inner container is cut
		mHeaderContainer = ((ViewGroup) mHeaderView).getChildAt(0);
		// Added as a non-selectable header, so it is row 0, which the pull check in onTouchEvent
		// tests for.
		addHeaderView(mHeaderView, null, false);

		View footer = inflater.inflate(R.layout.xlistview_footer, null);
		mFooterContent = footer.findViewById(R.id.xlistview_footer_content);
		mFooterHint = (TextView) footer.findViewById(R.id.xlistview_footer_hint_textview);
		mFooterProgress = footer.findViewById(R.id.xlistview_footer_progressbar);
		mFooterContent.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		// The footer stays hidden until setPullLoadEnable(true).
		mFooterContent.setVisibility(View.GONE);
		addFooterView(footer, null, false);
	}

	public void setXListViewListener(IXListViewListener l) {
		mListViewListener = l;
	}

	public void setPullLoadEnable(boolean enable) {
		mEnablePullLoad = enable;
		mFooterContent.setVisibility(enable ? View.VISIBLE : View.GONE);
	}

	public void setRefreshTime(String time) {
		mHeaderTime.setText(time);
	}

	public void setHeaderTv(String text) {
		mHeaderTv.setText(text);
	}

	public void stopRefresh() {
		if (mPullRefreshing) {
			mPullRefreshing = false;
			mHeaderProgress.setVisibility(View.GONE);
			mHeaderHint.setText(R.string.xlistview_header_hint_normal);
			// Collapses the header only if a refresh was running.
			setHeaderHeight(0);
		}
	}

	public void stopLoadMore() {
		mPullLoading = false;
		mFooterProgress.setVisibility(View.GONE);
		mFooterHint.setVisibility(View.VISIBLE);
		mFooterHint.setText(R.string.xlistview_footer_hint_normal);
	}

	private int getHeaderHeight() {
		return mHeaderContainer.getLayoutParams().height;
	}

	private void setHeaderHeight(int height) {
		// Clamps at 0, so an upward drag can close the header but not give it a negative height.
		mHeaderContainer.getLayoutParams().height = Math.max(height, 0);
		mHeaderContainer.requestLayout();
	}

	private int getFooterPull() {
		return ((LinearLayout.LayoutParams) mFooterContent.getLayoutParams()).bottomMargin;
	}

	private void setFooterPull(int pull) {
		((LinearLayout.LayoutParams) mFooterContent.getLayoutParams()).bottomMargin = Math.max(pull, 0);
		mFooterContent.requestLayout();
	}

	// a tap starts one even while one is loading, so a page still shown as loading can be
	// retried by tapping
	private void startLoadMore() {
		if (!mEnablePullLoad) {
			return;
		}
		mPullLoading = true;
		mFooterHint.setVisibility(View.GONE);
		mFooterProgress.setVisibility(View.VISIBLE);
		if (mListViewListener != null) {
			mListViewListener.onLoadMore();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mLastY == -1) {
			mLastY = ev.getRawY();
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			float deltaY = ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			// Only while row 0 (the header) is visible, and either the header is already open or
			// the finger moves down. A 90 px drag adds 50 px (90 / 1.8), and an open header also
			// shrinks on upward moves.
			if (getFirstVisiblePosition() == 0 && (getHeaderHeight() > 0 || deltaY > 0)) {
				setHeaderHeight(getHeaderHeight() + (int) (deltaY / OFFSET_RADIO));
				if (!mPullRefreshing) {
					// While refreshing, the hint keeps its loading text.
					mHeaderHint.setText(getHeaderHeight() > mHeaderHeight ? R.string.xlistview_header_hint_ready
							: R.string.xlistview_header_hint_normal);
				}
				// A move used by the header is not also used by the footer.
				break;
			}
			// Only at the last row, which is the footer itself, and not while loading. An upward
			// move has a negative deltaY, so subtracting it grows the margin.
			if (mEnablePullLoad && !mPullLoading && getLastVisiblePosition() == getCount() - 1
					&& (getFooterPull() > 0 || deltaY < 0)) {
				setFooterPull(getFooterPull() - (int) (deltaY / OFFSET_RADIO));
				mFooterHint.setText(getFooterPull() > PULL_LOAD_MORE_DELTA ? R.string.xlistview_footer_hint_ready
						: R.string.xlistview_footer_hint_normal);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mLastY = -1;
			// Past the content height, a release starts a refresh once; further pulls while
			// refreshing only resize the header.
			if (getHeaderHeight() > mHeaderHeight && !mPullRefreshing) {
				mPullRefreshing = true;
				mHeaderHint.setText(R.string.xlistview_header_hint_loading);
				mHeaderProgress.setVisibility(View.VISIBLE);
				if (mListViewListener != null) {
					mListViewListener.onRefresh();
				}
			}
			// 刷新中停在头部高度，否则收起
			setHeaderHeight(mPullRefreshing ? Math.min(getHeaderHeight(), mHeaderHeight) : 0);
			// The pull is checked before it is reset to 0; startLoadMore returns at once when pull
			// load is disabled.
			if (getFooterPull() > PULL_LOAD_MORE_DELTA) {
				startLoadMore();
			}
			setFooterPull(0);
			break;
		}
		return super.onTouchEvent(ev);
	}
}
