/*
 * Stand-in for PullToRefreshBase of the pull-to-refresh library, which no registry serves. A
 * vertical layout: a header above the refreshable view. Pulling the view down from its top further
 * than the header's threshold and letting go shows the refreshing header and calls the listener;
 * onRefreshComplete() hides the header again.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    /**
     * Only two modes exist here, while the library's Mode also offers PULL_FROM_END, BOTH and
     * MANUAL_REFRESH_ONLY.
     */
    public enum Mode {
        DISABLED, PULL_FROM_START
    }

    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    private static final int PULL_THRESHOLD_DP = 64;

    private final TextView headerLayout;
    private final T refreshableView;
    private final int pullThreshold;
    private final int touchSlop;
    private Mode mode = Mode.PULL_FROM_START;
    private OnRefreshListener<T> onRefreshListener;
    private boolean refreshing;
    private float pullStartY = Float.NaN;

    public PullToRefreshBase(Context context) {
        this(context, null);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // The release point is a fixed 64 dp here, whereas the library compares the pull distance
        // against the header's measured size.
        pullThreshold = (int) (PULL_THRESHOLD_DP * getResources().getDisplayMetrics().density);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        headerLayout = new TextView(context);
        headerLayout.setGravity(Gravity.CENTER);
        headerLayout.setMinHeight(pullThreshold);
        headerLayout.setVisibility(View.GONE);
        addView(headerLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        refreshableView = createRefreshableView(context, attrs);
        addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /**
     * True when the refreshable view shows its top, so that a pull down means a refresh.
     */
    protected abstract boolean isReadyForPull();

    public final T getRefreshableView() {
        return refreshableView;
    }

    protected final View getHeaderLayout() {
        return headerLayout;
    }

    public final void setMode(Mode mode) {
        this.mode = mode;
    }

    public final void setOnRefreshListener(OnRefreshListener<T> listener) {
        this.onRefreshListener = listener;
    }

    /**
     * Shows the refreshing header without calling the listener.
     */
    public final void setRefreshing() {
        refreshing = true;
        showHeader("Refreshing\u2026");
    }

    public final void onRefreshComplete() {
        refreshing = false;
        pullStartY = Float.NaN;
        headerLayout.setVisibility(View.GONE);
    }

    private void showHeader(String text) {
        headerLayout.setText(text);
        headerLayout.setVisibility(View.VISIBLE);
    }

    private boolean canPull() {
        return mode != Mode.DISABLED && !refreshing;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (!canPull()) {
            return false;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            pullStartY = isReadyForPull() ? event.getY() : Float.NaN;
            return false;
        }
        return event.getActionMasked() == MotionEvent.ACTION_MOVE && event.getY() - pullStartY > touchSlop;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!canPull() || Float.isNaN(pullStartY)) {
            return super.onTouchEvent(event);
        }
        float distance = event.getY() - pullStartY;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // The header appears at full height with a fixed English label, rather than
                // sliding in with the finger and using string resources as in the library.
                showHeader(distance > pullThreshold ? "Release to refresh" : "Pull to refresh");
                break;
            case MotionEvent.ACTION_UP:
                pullStartY = Float.NaN;
                if (distance > pullThreshold) {
                    setRefreshing();
                    if (onRefreshListener != null) {
                        onRefreshListener.onRefresh(this);
                    }
                } else {
                    headerLayout.setVisibility(View.GONE);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                onRefreshComplete();
                break;
            default:
                break;
        }
        return true;
    }
}
