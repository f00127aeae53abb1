/*
 * Holds one word's text, an id, an x/y position, the FrameLayout balloon that shows it and one
 * balloon type per BalloonLayout.BalloonDesign. setAutoLayout must run before the balloon-type,
 * balloon and child-view accessors and setWord, since it creates the type list and attaches the
 * balloon. setWord keeps the balloon's content description in step with the text. The edited flag
 * only goes from false to true.
 */
package com.velnenor.voiceballoonphoto.editor;

import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnenor.voiceballoonphoto.R;

import java.util.ArrayList;

public class WordData {
    /**
     * Marker stored for designs that have no assigned balloon type.
     */
    protected final static int BALLOON_TYPE_NA = -1;
    private final long mId;
    private String mWord;
    /**
     * Indexed by BalloonDesign ordinal; once setAutoLayout runs, its size equals the number of
     * designs.
     */
    private ArrayList<Integer> mBalloonType;
    private int mPosX;
    private int mPosY;
    private FrameLayout mBalloon;
    private boolean mAlreadyEdited;

    public WordData(long id, String word) {
        mId = id;
        mWord = word;
    }

    void setAutoLayout(BalloonLayout.BalloonDesign balloonDesign, int balloonType, int posX, int posY,
            FrameLayout balloon) {
        // Rebuilds the list on each call, so types set earlier for other designs are reset.
        // Example: with three designs and balloonDesign at ordinal 1, the list becomes [NA,
        // balloonType, NA].
        mBalloonType = new ArrayList<Integer>();
        for (int i = 0; i < BalloonLayout.BalloonDesign.values().length; i++) {
            if (i == balloonDesign.ordinal()) {
                mBalloonType.add(balloonType);
            } else {
                mBalloonType.add(BALLOON_TYPE_NA);
            }
        }
        mPosX = posX;
        mPosY = posY;
        mBalloon = balloon;
        mBalloon.setContentDescription(mWord);
    }

    public String getWord() {
        return mWord;
    }

    public int getBalloonType(BalloonLayout.BalloonDesign balloonDesign) {
        return mBalloonType.get(balloonDesign.ordinal());
    }

    public int getPosX() {
        return mPosX;
    }

    public int getPosY() {
        return mPosY;
    }

    public FrameLayout getBalloon() {
        return mBalloon;
    }

    /**
     * Looks the child view up in the balloon on each call; returns null if the balloon has no view
     * with that id.
     */
    public TextView getTextView() {
        return (TextView)mBalloon.findViewById(R.id.editable_balloon_text);
    }

    public ImageView getDeleteButton() {
        return (ImageView)mBalloon.findViewById(R.id.editable_balloon_delete);
    }

    public ImageView getEditButton() {
        return (ImageView)mBalloon.findViewById(R.id.editable_balloon_edit);
    }

    public long getId() {
        return mId;
    }

    public void setWord(String word) {
        mWord = word;
        mBalloon.setContentDescription(mWord);
    }

    public void setBalloonType(BalloonLayout.BalloonDesign balloonDesign, int balloonType) {
        // Removing and then inserting at the same index replaces one slot, so the list size and
        // the other designs' entries stay unchanged.
        mBalloonType.remove(balloonDesign.ordinal());
        mBalloonType.add(balloonDesign.ordinal(), balloonType);
    }

    public void setPosX(int posX) {
        mPosX = posX;
    }

    public void setPosY(int posY) {
        mPosY = posY;
    }

    public boolean isEdited() {
        return mAlreadyEdited;
    }

    public void setEditDone() {
        mAlreadyEdited = true;
    }
}
