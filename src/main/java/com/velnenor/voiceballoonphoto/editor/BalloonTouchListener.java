/*
 * Lets the user drag a balloon FrameLayout and records where it ends up. Each touch event goes to
 * onTouch, which passes it to a GestureDetector. On scroll, the detector's listener moves the
 * frame by raw screen deltas; on down and tap it notifies the callback. On up or cancel, onTouch
 * saves the frame's x and y into the WordData and calls onMoved. The callback can block movement
 * on each scroll.
 */
package com.velnenor.voiceballoonphoto.editor;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.velnenor.voiceballoonphoto.common.Logger;

public class BalloonTouchListener implements View.OnTouchListener {
    private GestureDetector mGesture;
    private FrameLayout textItem;
    private BalloonTouchCallback mCallback;
    private WordData layoutData;

    private GestureDetector.SimpleOnGestureListener onBalloonListener = new GestureDetector.SimpleOnGestureListener() {
        // Raw screen coordinates of the last handled pointer, set on every down so each drag
        // measures from where the finger landed.
        private int oldx;
        private int oldy;

        @Override
        public boolean onDown(MotionEvent e) {
            Logger.d("onDown");
            mCallback.onDown(textItem);
            oldx = (int)e.getRawX();
            oldy = (int)e.getRawY();
            textItem.setPressed(true);
            // Returning true makes the detector report the down as consumed, so onTouch returns
            // true and the view keeps receiving the rest of the gesture.
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                float distanceY) {
            if (!mCallback.allowToMove(textItem)) return true;
            // Raw coordinates are used because the frame moves under the finger, so frame-relative
            // coordinates would shift. For example, oldx 100, newx 112 and left 40 give l 52, with
            // the width kept.
            int newx = (int)e2.getRawX();
            int newy = (int)e2.getRawY();
            int l = textItem.getLeft() + (newx - oldx);
            int r = l + textItem.getWidth();
            int t = textItem.getTop() + (newy - oldy);
            int b = t + textItem.getHeight();
            textItem.layout(l, t, r, b);
            oldx = newx;
            oldy = newy;
            return super.onScroll(e1, e2, distanceX, distanceY);
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            mCallback.onClick(textItem);
            textItem.setPressed(false);
            return super.onSingleTapUp(e);
        }
    };

    public BalloonTouchListener(Context context, BalloonTouchCallback cb,
            FrameLayout frame, WordData wordData) {
        textItem = frame;
        layoutData = wordData;
        mGesture = new GestureDetector(context, onBalloonListener);
        mCallback = cb;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                // getX includes any translation, and the value is truncated to int before storing.
                layoutData.setPosX((int) textItem.getX());
                layoutData.setPosY((int) textItem.getY());
                textItem.setPressed(false);
                mCallback.onMoved(textItem);
                }
        }
        // Up and cancel still reach the detector so tap detection works.
        return mGesture.onTouchEvent(event);
    }

    interface BalloonTouchCallback {
        void onDown(FrameLayout v);
        void onClick(FrameLayout v);
        boolean allowToMove(FrameLayout v);
        void onMoved(FrameLayout v);
    }
}
