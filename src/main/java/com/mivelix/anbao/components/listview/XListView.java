/*
 * Drives both pull gestures from onTouchEvent using the raw finger movement between events,
 * divided by DRAG_RATE. Pulling down at the top grows the header container's layout height, and
 * pulling up at the end grows bottom padding under the footer. On release, a header beyond its
 * content height calls onRefresh and stays open until stopRefresh; a footer pull beyond
 * mLoadMoreDelta calls onLoadMore and shows loading until stopLoadMore. ValueAnimators return both
 * to rest, and a new touch cancels them so the gesture continues from the current height.
 */
package com.mivelix.anbao.components.listview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.mivelix.anbao.R;

/**
 * ListView with pull-down refresh and pull-up (or tap) load-more. The header and footer are real
 * list header/footer views, so adapter positions are shifted by one: use getItemAtPosition.
 * Pull-to-refresh starts enabled, load-more disabled.
 */
public class XListView extends ListView {

    /**
     * Shared by header and footer: STATE_READY means a release now would start the refresh or the
     * load.
     */
    private static final int STATE_NORMAL = 0;
    private static final int STATE_READY = 1;
    private static final int STATE_LOADING = 2;
    /**
     * Finger travel per pixel of pull; e.g. a 90 px drag moves the header or footer by 50 px.
     */
    private static final float DRAG_RATE = 1.8f;
    private static final int SCROLL_DURATION = 400;

    private IXListViewListener mListener;
    /** Animates the header (or the footer's pull) back after a gesture. */
    private ValueAnimator mHeaderAnimator;
    private ValueAnimator mFooterAnimator;
    /**
     * Raw screen Y of the previous event, so each move applies only the change since the last one.
     */
    private float mLastY;
    /** true while the current gesture drags the header instead of scrolling the list. */
    private boolean mPullingHeader;

    /** Holds the header content; its height is the visible part of the header. */
    private final View mHeaderContainer;
    private final View mHeaderContent;
    private final ImageView mHeaderArrow;
    private final View mHeaderProgress;
    private final TextView mHeaderHint;
    private final TextView mHeaderTime;
    /**
     * Layout height of the header content from XML; it must be a fixed size. Pulling past it arms
     * a refresh, and a running refresh holds the header at this height.
     */
    private final int mHeaderContentHeight;
    /**
     * The last state set, so setHeaderState skips repeats.
     */
    private int mHeaderState = STATE_NORMAL;
    private boolean mEnablePullRefresh = true;
    /**
     * true from a release past the threshold until stopRefresh; new header pulls are ignored
     * meanwhile.
     */
    private boolean mPullRefreshing;

    private final View mFooterView;
    private final View mFooterContent;
    private final View mFooterProgress;
    private final TextView mFooterHint;
    private boolean mFooterAdded;
    /**
     * false until setPullLoadEnable(true); while it is false the footer content stays gone and
     * pulls and taps are ignored.
     */
    private boolean mEnablePullLoad;
    /**
     * true from startLoadMore until stopLoadMore or re-enabling, which blocks a second load.
     */
    private boolean mPullLoading;
    /**
     * Current pull-up distance in pixels, which is also the footer's bottom padding.
     */
    private int mFooterPullHeight;
    /**
     * 50 dp in pixels: a footer pull beyond this starts a load on release.
     */
    private final int mLoadMoreDelta;

    public XListView(Context context) {
        this(context, null);
    }

    public XListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mLoadMoreDelta = (int) (50 * context.getResources().getDisplayMetrics().density);
        LayoutInflater inflater = LayoutInflater.from(context);

        View headerView = inflater.inflate(R.layout.xlistview_header, this, false);
        mHeaderContent = headerView.findViewById(R.id.xlistview_header_content);
        // The container is the content's parent in the header layout; its height decides how much
        // of the header shows.
        mHeaderContainer = (View) mHeaderContent.getParent();
        mHeaderArrow = headerView.findViewById(R.id.xlistview_header_arrow);
        mHeaderArrow.setImageResource(R.mipmap.xlistview_arrow);
        mHeaderProgress = headerView.findViewById(R.id.xlistview_header_progressbar);
        mHeaderHint = headerView.findViewById(R.id.xlistview_header_hint_textview);
        mHeaderTime = headerView.findViewById(R.id.xlistview_header_time);
        mHeaderContentHeight = mHeaderContent.getLayoutParams().height;
        // Added before any adapter as a non-selectable row, so it never takes clicks or selection.
        addHeaderView(headerView, null, false);

        mFooterView = inflater.inflate(R.layout.xlistview_footer, this, false);
        mFooterContent = mFooterView.findViewById(R.id.xlistview_footer_content);
        mFooterProgress = mFooterView.findViewById(R.id.xlistview_footer_progressbar);
        mFooterHint = mFooterView.findViewById(R.id.xlistview_footer_hint_textview);
        // Hidden until load-more is enabled; the footer view itself stays in the list.
        mFooterContent.setVisibility(View.GONE);
        // A tap on the footer loads more, subject to the same checks as a pull.
        mFooterContent.setOnClickListener(v -> startLoadMore());
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // The footer is added once, before the first adapter, so it always ends the list.
        if (!mFooterAdded) {
            mFooterAdded = true;
            addFooterView(mFooterView, null, false);
        }
        super.setAdapter(adapter);
    }

    public void setPullRefreshEnable(boolean enable) {
        mEnablePullRefresh = enable;
        mHeaderContent.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
    }

    public void setPullLoadEnable(boolean enable) {
        mEnablePullLoad = enable;
        if (enable) {
            // Enabling clears any pending load, so a stopLoadMore that never arrived cannot keep
            // the footer blocked.
            mPullLoading = false;
            setFooterState(STATE_NORMAL);
            mFooterContent.setVisibility(View.VISIBLE);
        } else {
            mFooterContent.setVisibility(View.GONE);
        }
    }

    public void stopRefresh() {
        if (mPullRefreshing) {
            // Has no effect unless a refresh is running.
            mPullRefreshing = false;
            setHeaderState(STATE_NORMAL);
            // mPullRefreshing is cleared first, so resetHeaderHeight animates the header fully
            // away rather than to the content height.
            resetHeaderHeight();
        }
    }

    public void stopLoadMore() {
        if (mPullLoading) {
            mPullLoading = false;
            // Only the footer look changes; its pull padding was already animated back after the
            // release.
            setFooterState(STATE_NORMAL);
        }
    }

    public void setRefreshTime(String time) {
        mHeaderTime.setText(time);
    }

    public void setXListViewListener(IXListViewListener listener) {
        mListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastY = ev.getRawY();
                // Every gesture starts as a list scroll until a move qualifies as a header pull.
                mPullingHeader = false;
                // A new touch takes the header and footer where they are.
                cancel(mHeaderAnimator);
                cancel(mFooterAnimator);
                break;
            case MotionEvent.ACTION_MOVE:
                float deltaY = ev.getRawY() - mLastY;
                mLastY = ev.getRawY();
                // A move pulls the header when it is already open, or when the finger moves down
                // while the first row touches the top; e.g. after scrolling back to the top, the
                // next downward move starts the pull.
                if (mEnablePullRefresh && !mPullRefreshing && (getHeaderHeight() > 0
                        || (deltaY > 0 && getFirstVisiblePosition() == 0 && getChildCount() > 0
                        && getChildAt(0).getTop() >= 0))) {
                    if (!mPullingHeader) {
                        // The list stops scrolling (and will not take the gesture as a tap)
                        // while the header follows the finger.
                        mPullingHeader = true;
                        // A copy of the event with ACTION_CANCEL ends ListView's own gesture
                        // handling; it is recycled afterwards because MotionEvent.obtain takes
                        // events from a pool.
                        MotionEvent cancel = MotionEvent.obtain(ev);
                        cancel.setAction(MotionEvent.ACTION_CANCEL);
                        super.onTouchEvent(cancel);
                        cancel.recycle();
                    }
                    // e.g. a header at 40 px and a 27 px move down gives 40 + 15 = 55; moves up
                    // shrink it, never below 0.
                    setHeaderHeight((int) (getHeaderHeight() + deltaY / DRAG_RATE));
                    // Ready only past the content height, so a partly shown header snaps back
                    // without refreshing.
                    setHeaderState(getHeaderHeight() > mHeaderContentHeight ? STATE_READY : STATE_NORMAL);
                    // Returns without calling super, so the list does not scroll while the header
                    // moves.
                    return true;
                } else if (mEnablePullLoad && !mPullLoading && getLastVisiblePosition() == getCount() - 1
                        && (mFooterPullHeight > 0 || deltaY < 0)) {
                    // deltaY is negative for an upward pull, so subtracting it grows the padding;
                    // e.g. -18 px adds 10 px. The event still goes to super below, so the list
                    // scrolls along.
                    setFooterPullHeight((int) (mFooterPullHeight - deltaY / DRAG_RATE));
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mPullingHeader = false;
                // The state is set before resetHeaderHeight, so a header released past the content
                // height settles at that height instead of closing.
                if (mEnablePullRefresh && !mPullRefreshing && getHeaderHeight() > mHeaderContentHeight) {
                    mPullRefreshing = true;
                    setHeaderState(STATE_LOADING);
                    if (mListener != null) {
                        mListener.onRefresh();
                    }
                }
                // Called on every release; it returns early when the header is closed or already
                // at refresh height.
                resetHeaderHeight();
                if (mFooterPullHeight > 0) {
                    // A pull past mLoadMoreDelta starts a load; either way the padding animates
                    // back to 0.
                    if (mFooterPullHeight > mLoadMoreDelta) {
                        startLoadMore();
                    }
                    mFooterAnimator = ValueAnimator.ofInt(mFooterPullHeight, 0).setDuration(SCROLL_DURATION);
                    // Each frame goes through setFooterPullHeight, which also updates the hint
                    // unless a load is running.
                    mFooterAnimator.addUpdateListener(a -> setFooterPullHeight((Integer) a.getAnimatedValue()));
                    mFooterAnimator.start();
                }
                break;
            default:
                break;
        }
        return super.onTouchEvent(ev);
    }

    /**
     * Animators are created on first use, so they can still be null.
     */
    private static void cancel(ValueAnimator animator) {
        if (animator != null) {
            animator.cancel();
        }
    }

    private void startLoadMore() {
        // Stops a second load, and taps while load-more is off.
        if (!mEnablePullLoad || mPullLoading) {
            return;
        }
        mPullLoading = true;
        setFooterState(STATE_LOADING);
        if (mListener != null) {
            mListener.onLoadMore();
        }
    }

    /**
     * Animates the header back: to the content height while refreshing, else out of sight.
     */
    private void resetHeaderHeight() {
        int height = getHeaderHeight();
        // Nothing to animate when the header is closed, or while refreshing at or below the
        // content height, so a refresh header pushed smaller stays where it is.
        if (height == 0 || (mPullRefreshing && height <= mHeaderContentHeight)) {
            return;
        }
        // e.g. while refreshing, a 200 px pull animates down to the content height; otherwise any
        // height animates to 0.
        int finalHeight = mPullRefreshing ? mHeaderContentHeight : 0;
        mHeaderAnimator = ValueAnimator.ofInt(height, finalHeight).setDuration(SCROLL_DURATION);
        mHeaderAnimator.addUpdateListener(a -> setHeaderHeight((Integer) a.getAnimatedValue()));
        mHeaderAnimator.start();
    }

    private int getHeaderHeight() {
        // The container's layout height is the one place the header size is stored; it is read and
        // written through its params.
        return mHeaderContainer.getLayoutParams().height;
    }

    private void setHeaderHeight(int height) {
        ViewGroup.LayoutParams lp = mHeaderContainer.getLayoutParams();
        // Clamped at 0 so an upward drag cannot give a negative height.
        lp.height = Math.max(height, 0);
        mHeaderContainer.setLayoutParams(lp);
    }

    private void setHeaderState(int state) {
        // A repeated state does nothing, so the arrow animation is not restarted on every move.
        if (state == mHeaderState) {
            return;
        }
        mHeaderArrow.setVisibility(state == STATE_LOADING ? View.INVISIBLE : View.VISIBLE);
        mHeaderProgress.setVisibility(state == STATE_LOADING ? View.VISIBLE : View.INVISIBLE);
        if (state == STATE_READY) {
            mHeaderArrow.animate().rotation(180).setDuration(180);
            mHeaderHint.setText(R.string.xlistview_header_hint_ready);
        } else if (state == STATE_LOADING) {
            // The arrow is hidden while loading; its rotation is reset without animation so it
            // starts from 0 on the next pull.
            mHeaderArrow.setRotation(0);
            mHeaderHint.setText(R.string.xlistview_header_hint_loading);
        } else {
            mHeaderArrow.animate().rotation(0).setDuration(180);
            mHeaderHint.setText(R.string.xlistview_header_hint_normal);
        }
        mHeaderState = state;
    }

    /**
     * The pull-up distance is shown as bottom padding under the footer.
     */
    private void setFooterPullHeight(int height) {
        mFooterPullHeight = Math.max(height, 0);
        // Bottom padding under the footer lengthens the list's end, so the pulled-up gap shows
        // below it.
        mFooterView.setPadding(0, 0, 0, mFooterPullHeight);
        if (!mPullLoading) {
            // While a load runs, the footer keeps its loading look whatever the pull.
            setFooterState(mFooterPullHeight > mLoadMoreDelta ? STATE_READY : STATE_NORMAL);
        }
    }

    private void setFooterState(int state) {
        // STATE_LOADING shows the spinner in place of the hint; READY and NORMAL differ only in
        // the hint text.
        mFooterProgress.setVisibility(state == STATE_LOADING ? View.VISIBLE : View.GONE);
        mFooterHint.setVisibility(state == STATE_LOADING ? View.INVISIBLE : View.VISIBLE);
        mFooterHint.setText(state == STATE_READY ? R.string.xlistview_footer_hint_ready
                : R.string.xlistview_footer_hint_normal);
    }

    /**
     * Callbacks for the two gestures; both run on the UI thread.
     */
    public interface IXListViewListener {
        /**
         * Called once per refresh; the listener ends it with stopRefresh.
         */
        void onRefresh();

        /**
         * Called once per load; the listener ends it with stopLoadMore.
         */
        void onLoadMore();
    }
}
