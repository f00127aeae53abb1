package com.velnenor.voiceballoonphoto.camera;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;

import com.velnenor.voiceballoonphoto.R;
import com.velnenor.voiceballoonphoto.common.Utils;

/**
 * Computes pixel positions for the recognition status icon once, at construction. The landscape
 * position uses the display size Utils.getDisplaySize returns for true, and the portrait position
 * uses the size it returns for false. The getters only return the stored values.
 */
public class RecognizeStatusLayout {

    private int mRecognizeStatusLandX;
    private int mRecognizeStatusLandY;
    private int mRecognizeStatusPortX;
    private int mRecognizeStatusPortY;

    public RecognizeStatusLayout(Context context) {
        Resources res = context.getResources();
        int icon = res.getDimensionPixelSize(R.dimen.camera_recognize_icon_size);
        int leftMargin = res.getDimensionPixelSize(R.dimen.camera_recognize_icon_margin);
        Point point = Utils.getDisplaySize(context, true);
        // Landscape: centred horizontally and flush with the bottom edge. With width 1920 and a
        // 120 px icon, x = (1920-120)/2 = 900.
        mRecognizeStatusLandX = (point.x - icon) / 2;
        mRecognizeStatusLandY = point.y - icon;
        point = Utils.getDisplaySize(context, false);
        // Portrait: the icon's right edge is inset by the margin, and the icon is centred
        // vertically.
        mRecognizeStatusPortX = point.x - leftMargin - icon;
        mRecognizeStatusPortY = (point.y - icon) / 2;
    }

    public int getLandX() {
        return mRecognizeStatusLandX;
    }

    public int getLandY() {
        return mRecognizeStatusLandY;
    }
    
    public int getPortX() {
        return mRecognizeStatusPortX;
    }

    public int getPortY() {
        return mRecognizeStatusPortY;
    }
}
