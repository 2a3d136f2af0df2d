/*
 * Tracks one touch gesture at a time on a ListView. A touch-down grabs the row under the finger,
 * drags past the touch slop slide it sideways, and the release either springs it back or also
 * calls onDismiss. Per-gesture state sits in the my* fields, and reset clears it on every down, up
 * and cancel. myPaused is shared with the listener from makeScrollListener, and only that listener
 * sets it.
 */
package com.valviria.mxpro.mobilexpressprolib;

import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * Lets a list row be dragged sideways. A row let go beyond half its width, or flung sideways,
 * springs back and is reported through DismissCallbacks.onDismiss, which decides what to do
 * with it. Any other release just springs back.
 */
public class SwipeDismissListViewTouchListener implements View.OnTouchListener {

    /**
     * canDismiss is asked on each touch-down with the position under the finger, and false leaves
     * the whole gesture to the list. onDismiss gets an array that holds only the swiped position.
     */
    public interface DismissCallbacks {
        boolean canDismiss(int position);

        void onDismiss(ListView listView, int[] reverseSortedPositions);
    }

    private final ListView myListView;
    private final DismissCallbacks myCallbacks;
    private final int myTouchSlop;
    private final int myMinFlingVelocity;
    private final long myAnimationTime;

    private boolean myPaused;
    private boolean mySwiping;
    private float myDownX;
    private float myDownY;
    private View myDownView;
    private int myDownPosition = ListView.INVALID_POSITION;
    /**
     * Non-null only between a touch-down that grabbed a row and the next reset; the move and up
     * branches treat null as no gesture.
     */
    private VelocityTracker myVelocityTracker;

    public SwipeDismissListViewTouchListener(ListView listView, DismissCallbacks callbacks) {
        ViewConfiguration viewConfiguration = ViewConfiguration.get(listView.getContext());
        myTouchSlop = viewConfiguration.getScaledTouchSlop();
        myMinFlingVelocity = viewConfiguration.getScaledMinimumFlingVelocity();
        myAnimationTime = listView.getResources().getInteger(android.R.integer.config_shortAnimTime);
        myListView = listView;
        myCallbacks = callbacks;
    }

    /**
     * Swipes are ignored from the moment the user starts scrolling the list until it is idle again.
     */
    public AbsListView.OnScrollListener makeScrollListener() {
        return new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // A fling state leaves the flag as it is, so swipes stay paused from a touch
                // scroll through its fling until the list is idle.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                    myPaused = true;
                } else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    myPaused = false;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
            }
        };
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                // Drops any gesture that ended without an up or cancel, and springs its row back,
                // before the new one starts.
                reset();
                if (myPaused) {
                    return false;
                }
                // pointToPosition takes coordinates local to the list, hence getX and getY here
                // and raw coordinates everywhere else.
                int position = myListView.pointToPosition((int) event.getX(), (int) event.getY());
                if (position == ListView.INVALID_POSITION || !myCallbacks.canDismiss(position)) {
                    return false;
                }
                // Child indexes count from the first visible row: position 7 with first visible
                // position 5 gives child 2.
                myDownView = myListView.getChildAt(position - myListView.getFirstVisiblePosition());
                if (myDownView != null) {
                    myDownPosition = position;
                    myDownX = event.getRawX();
                    myDownY = event.getRawY();
                    myVelocityTracker = VelocityTracker.obtain();
                    myVelocityTracker.addMovement(event);
                }
                // The down is never consumed, so the list still gets it and can turn it into a tap
                // or a scroll.
                return false;
            }

            case MotionEvent.ACTION_MOVE: {
                if (myVelocityTracker == null || myPaused) {
                    return false;
                }
                myVelocityTracker.addMovement(event);
                float deltaX = event.getRawX() - myDownX;
                float deltaY = event.getRawY() - myDownY;
                // With a slop of 16, a drag of 20 across and 10 down starts a swipe, while 20
                // across and 25 down does not and stays a list scroll.
                if (!mySwiping && Math.abs(deltaX) > myTouchSlop && Math.abs(deltaX) > Math.abs(deltaY)) {
                    mySwiping = true;
                    myListView.requestDisallowInterceptTouchEvent(true);
                    // The list must stop treating this gesture as a tap or a scroll.
                    MotionEvent cancelEvent = MotionEvent.obtain(event);
                    cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
                    myListView.onTouchEvent(cancelEvent);
                    cancelEvent.recycle();
                }
                if (mySwiping) {
                    // The row follows the finger either way, and consuming the move keeps the list
                    // from scrolling as well.
                    myDownView.setTranslationX(deltaX);
                    return true;
                }
                return false;
            }

            case MotionEvent.ACTION_UP: {
                if (myVelocityTracker == null) {
                    return false;
                }
                boolean wasSwiping = mySwiping;
                boolean dismiss = false;
                if (mySwiping) {
                    myVelocityTracker.addMovement(event);
                    myVelocityTracker.computeCurrentVelocity(1000);
                    float deltaX = event.getRawX() - myDownX;
                    float velocityX = myVelocityTracker.getXVelocity();
                    float velocityY = myVelocityTracker.getYVelocity();
                    // A fling needs speed above the minimum, more sideways than vertical, and the
                    // same direction as the drag: a row dragged 40 right but flicked left fast is
                    // no fling.
                    boolean flung = Math.abs(velocityX) > myMinFlingVelocity
                            && Math.abs(velocityX) > Math.abs(velocityY)
                            && (velocityX < 0) == (deltaX < 0);
                    // Integer half width: a 301-pixel row gives 150, so a drag past 150 either way
                    // dismisses.
                    dismiss = Math.abs(deltaX) > myDownView.getWidth() / 2 || flung;
                }
                int position = myDownPosition;
                // reset runs before the callback, so when onDismiss runs the row is already
                // animating back and the tracker is recycled.
                reset();
                if (dismiss) {
                    // The row comes back; the callback removes it if the user confirms.
                    myCallbacks.onDismiss(myListView, new int[]{position});
                }
                // Only a swipe consumes the up; otherwise the list sees it and can still complete
                // a click.
                return wasSwiping;
            }

            case MotionEvent.ACTION_CANCEL: {
                reset();
                return false;
            }
        }
        return false;
    }

    /**
     * Springs the touched row back and forgets the gesture.
     */
    private void reset() {
        // Only a swiped row has moved; setListener(null) drops any listener left on the view's
        // animator.
        if (myDownView != null && mySwiping) {
            myDownView.animate().translationX(0).setDuration(myAnimationTime).setListener(null);
        }
        if (myVelocityTracker != null) {
            myVelocityTracker.recycle();
        }
        myVelocityTracker = null;
        myDownView = null;
        myDownPosition = ListView.INVALID_POSITION;
        mySwiping = false;
        myDownX = 0;
        myDownY = 0;
    }
}
