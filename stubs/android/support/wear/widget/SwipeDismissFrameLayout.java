// Stand-in for the Wear support library's SwipeDismissFrameLayout (android.support.wear.widget,
// com.android.support:wear), which is not served from Maven Central: a FrameLayout that is
// dismissed by a swipe to the right. A drag to the right past half the width, or a fling to the
// right, calls each callback's onDismissed. Rightward drags are taken from the children, so the
// swipe works over them.
package android.support.wear.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class SwipeDismissFrameLayout extends FrameLayout {

    private static final float DISMISS_WIDTH_FRACTION = 0.5f;

    private final List<Callback> callbacks = new ArrayList<>();
    private final int touchSlop;
    private final int minimumFlingVelocity;
    private VelocityTracker velocityTracker;
    private float downX;
    private float downY;
    private boolean swiping;

    public SwipeDismissFrameLayout(Context context) {
        this(context, null);
    }

    public SwipeDismissFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minimumFlingVelocity = configuration.getScaledMinimumFlingVelocity();
    }

    public void addCallback(Callback callback) {
        callbacks.add(callback);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        track(event);
        return swiping;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        track(event);
        return true;
    }

    /**
     * Follows one gesture. A down can arrive twice (intercept, then touch when no child takes
     * it); starting over is the same both times.
     */
    private void track(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                swiping = false;
                if (velocityTracker == null) {
                    velocityTracker = VelocityTracker.obtain();
                } else {
                    velocityTracker.clear();
                }
                velocityTracker.addMovement(event);
                break;
            case MotionEvent.ACTION_MOVE:
                if (velocityTracker != null) {
                    velocityTracker.addMovement(event);
                }
                if (!swiping) {
                    float dx = event.getX() - downX;
                    float dy = event.getY() - downY;
                    swiping = dx > touchSlop && dx > Math.abs(dy);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (swiping && velocityTracker != null) {
                    velocityTracker.addMovement(event);
                    velocityTracker.computeCurrentVelocity(1000);
                    float velocityX = velocityTracker.getXVelocity();
                    float velocityY = velocityTracker.getYVelocity();
                    boolean farEnough = event.getX() - downX > getWidth() * DISMISS_WIDTH_FRACTION;
                    boolean fling = velocityX > minimumFlingVelocity && velocityX > Math.abs(velocityY);
                    endGesture();
                    if (farEnough || fling) {
                        for (Callback callback : new ArrayList<>(callbacks)) {
                            callback.onDismissed(this);
                        }
                    }
                } else {
                    endGesture();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                endGesture();
                break;
            default:
                break;
        }
    }

    private void endGesture() {
        swiping = false;
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    public abstract static class Callback {
        /** The layout was swiped away. */
        public void onDismissed(SwipeDismissFrameLayout layout) {
        }
    }
}
