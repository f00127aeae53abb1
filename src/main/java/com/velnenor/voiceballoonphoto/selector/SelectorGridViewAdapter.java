/*
 * Supplies grid cells that show a placeholder icon and then a thumbnail loaded by one
 * SetSelectorItemViewTask per cell. Each task is tracked in a map keyed by image path: getView
 * adds it, its completion callback removes it, and recycling a cell cancels that cell's previous
 * task and drops its entry. cancel() stops every tracked task, and SelectorActivity calls it from
 * onPause. The ViewHolder kept in each cell's tag also carries the ImageData that the click
 * listener reads.
 */
package com.velnenor.voiceballoonphoto.selector;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.velnenor.voiceballoonphoto.R;
import com.velnenor.voiceballoonphoto.common.ImageData;

import java.util.ArrayList;
import java.util.HashMap;

public class SelectorGridViewAdapter extends BaseAdapter {

    private Context mContext;
    private LayoutInflater mLayoutInflater;
    private ArrayList<ImageData> mImageDataList;
    /**
     * Running thumbnail tasks keyed by image path; two items with the same path share one key, so
     * the later task replaces the earlier entry.
     */
    private HashMap<String, SetSelectorItemViewTask> mSetViewTaskList;

    protected static class ViewHolder {
        private ImageView imageView;
        protected ImageData imageData;
        /**
         * Task currently loading into this holder's ImageView; it is set on every getView, so it
         * is non-null whenever the cell is recycled.
         */
        private SetSelectorItemViewTask mSetViewTask;
    }

    /**
     * SelectorGridViewAdapter constructor.
     *
     * @param context
     *            Context.
     * @param imageList
     *            ArrayList. List of photos to display on grid view.
     */
    public SelectorGridViewAdapter(Context context, ArrayList<ImageData> imageList) {
        mContext = context;
        mLayoutInflater = (LayoutInflater)context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mImageDataList = imageList;
        mSetViewTaskList = new HashMap<String, SetSelectorItemViewTask>();
    }

    @Override
    public int getCount() {
        return mImageDataList.size();
    }

    @Override
    public Object getItem(int position) {
        // Callers get the photo from the cell's ViewHolder instead.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        final ImageData imageData = mImageDataList.get(position);
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.selector_gridview_item, parent, false);
            holder = new ViewHolder();
            holder.imageView = (ImageView)convertView.findViewById(R.id.selector_gridview_item_image);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
            // Cancelling the old task saves its thumbnail work. The image view's tag still holds
            // the previous path, which is the map key to drop.
            holder.mSetViewTask.cancel(true);
            mSetViewTaskList.remove(holder.imageView.getTag());
        }
        // The placeholder shows until the new thumbnail arrives.
        holder.imageView.setImageResource(R.drawable.voice_cam_photo_default_icn);
        // The tag must be set before the task is built, because the task captures it as the path
        // it belongs to.
        holder.imageView.setTag(imageData.getPath());
        holder.imageData = imageData;

        final SetSelectorItemViewTask task = new SetSelectorItemViewTask(
                mContext, holder.imageView, new SetSelectorItemViewTask.SetSelectorItemViewTaskListener(){

                    @Override
                    public void onCompleted() {
                        // Reached only when the task finishes normally, because AsyncTask skips
                        // onPostExecute for cancelled tasks.
                        mSetViewTaskList.remove(imageData.getPath());
                    }
                });
        holder.mSetViewTask = task;
        mSetViewTaskList.put(imageData.getPath(), task);
        task.execute(holder.imageData);

        return convertView;
    }

    /**
     * Cancels all running tasks.
     */
    public void cancel() {
        // Clearing after the loop avoids changing the map while iterating over it.
        for (SetSelectorItemViewTask task : mSetViewTaskList.values()) {
            task.cancel(true);
        }
        mSetViewTaskList.clear();
    }

}
