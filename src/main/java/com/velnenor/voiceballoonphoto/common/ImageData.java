package com.velnenor.voiceballoonphoto.common;

/**
 * A class storing basic photo information, such as id, path and date and time at which a photo was taken.
 */
public class ImageData {

    /**
     * All fields are set only in the constructor and have no setters.
     */
    private long mId;
    private String mPath;
    /**
     * ImageRetrieveTask fills this from MediaStore DATE_TAKEN, which is in milliseconds since the
     * epoch.
     */
    private long mTakenDate;

    /**
     * A constructor.
     *
     * @param id content id
     * @param path image path
     * @param takenDate the data and time when a image was taken
     */
    public ImageData(long id, String path, long takenDate) {
        mId = id;
        mPath = path;
        mTakenDate = takenDate;
    }

    /**
     * Get photo id.
     *
     * @return id of photo.
     */
    public long getId() {
        return mId;
    }

    /**
     * Get a content path of a image.
     *
     * @return path of photo.
     */
    public String getPath() {
        return mPath;
    }

    /**
     * Get date and time at which the photo was taken.
     *
     * @return date and time at which the photo was taken.
     */
    public long getTakenDate() {
        return mTakenDate;
    }
}
