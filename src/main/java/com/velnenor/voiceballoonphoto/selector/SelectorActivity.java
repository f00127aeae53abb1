/*
 * Shows the device's photos in a grid and opens the editor for the tapped photo. Each onResume
 * starts an AllImageRetrieveTask whose listener installs a fresh SelectorGridViewAdapter, so the
 * grid reloads every time the screen returns. onPause cancels that adapter's thumbnail tasks. A
 * tap reads the cell's ViewHolder, records an analytics event that buckets how long ago the photo
 * was taken, then starts PhotoEditorActivity with the photo's path. Music sound stays muted
 * between onResume and onPause.
 */
package com.velnenor.voiceballoonphoto.selector;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.velnenor.voiceballoonphoto.R;
import com.velnenor.voiceballoonphoto.common.Constants;
import com.velnenor.voiceballoonphoto.common.EasyTrackerWrapper;
import com.velnenor.voiceballoonphoto.common.ImageData;
import com.velnenor.voiceballoonphoto.common.Utils;
import com.velnenor.voiceballoonphoto.editor.PhotoEditorActivity;

import java.util.ArrayList;

public class SelectorActivity extends Activity {

    private GridView mGridView;

    /**
     * Age buckets for the analytics label; the thresholds are compared against the elapsed value
     * computed in onItemClick.
     */
    private enum Delta {
        SOON(5, R.string.ga_key_event_label_delta_between_taken_and_edit_soon),
        SHORT(60, R.string.ga_key_event_label_delta_between_taken_and_edit_short),
        /**
         * LONG is the fallback label; its threshold is never compared.
         */
        LONG(-1, R.string.ga_key_event_label_delta_between_taken_and_edit_long);

        private int mThreshold;
        private int mLabel;

        Delta(int threshold, int label) {
            mThreshold = threshold;
            mLabel = label;
        }

        private int getThreshold() {
            return mThreshold;
        }

        private String getLabel(Context context) {
            return context.getString(mLabel);
        }
    }

    private class OnGridViewItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The adapter's getItem returns null, so the clicked photo comes from the tag set in
            // getView; a view without a holder is ignored.
            SelectorGridViewAdapter.ViewHolder holder = (SelectorGridViewAdapter.ViewHolder)view.getTag();
            if (holder != null) {
                // Elapsed time since the photo was taken, in units of Constants.MINUTE, truncated
                // by integer division.
                long minutes = (System.currentTimeMillis() - holder.imageData.getTakenDate())
                        / Constants.MINUTE;
                String label = Delta.LONG.getLabel(parent.getContext());

                // Checked in ascending order so the first bucket that fits wins: 3 gives SOON, 30
                // gives SHORT, 61 stays LONG. A taken date in the future gives a negative value,
                // which lands in SOON.
                if (minutes <= Delta.SOON.getThreshold()) {
                    label = Delta.SOON.getLabel(parent.getContext());
                } else if (minutes <= Delta.SHORT.getThreshold()) {
                    label = Delta.SHORT.getLabel(parent.getContext());
                }
                EasyTrackerWrapper.getInstance().trackEvent(
                        getString(R.string.ga_key_category_selector),
                        getString(R.string.ga_key_event_delta_between_taken_and_edit),
                        label,
                        minutes);
                goEditor(holder.imageData);
            }
        }
    }

    private class GetAllImageListener implements AllImageRetrieveTask.AllImageRetrieveTaskListener {

        @Override
        public void onAllImageRetrieveComplete(ArrayList<ImageData> images) {
            // Replaces any previous adapter; the old adapter's tasks were already cancelled in the
            // onPause that preceded this onResume.
            mGridView.setAdapter(new SelectorGridViewAdapter(
                    SelectorActivity.this.getApplicationContext(), images));
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.selector_gridview);

        mGridView = (GridView)findViewById(R.id.selector_gridview);
        mGridView.setOnItemClickListener(new OnGridViewItemClickListener());
        // The empty view shows while the adapter is null or has no photos, which includes the time
        // before the first load finishes.
        mGridView.setEmptyView(findViewById(R.id.selector_no_photo));

        getActionBar().setTitle(
                getResources().getString(R.string.voice_photo_selector_actionbar_title_txt));
    }

    @Override
    protected void onResume() {
        super.onResume();
        EasyTrackerWrapper.getInstance().trackPageView(
                getString(R.string.ga_key_category_selector));
        Utils.muteMusicSound(getApplicationContext());
        // Reloading here picks up photos added while the activity was in the background.
        getImageList();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Utils.unmuteMusicSound(getApplicationContext());
        // The adapter stays null until the first query completes, so both checks are needed.
        if (mGridView != null) {
            SelectorGridViewAdapter adapter = (SelectorGridViewAdapter)mGridView.getAdapter();
            if (adapter != null) {
                adapter.cancel();
            }
        }
    }

    private void getImageList() {
        AllImageRetrieveTask getImageListTask = new AllImageRetrieveTask(
                getApplicationContext(), new GetAllImageListener());
        getImageListTask.execute();
    }

    private void goEditor(ImageData imageData) {
        Intent intent = new Intent(getApplicationContext(), PhotoEditorActivity.class);
        // Only a single path is passed, under the EXTRA_IMAGE_LIST key.
        intent.putExtra(Constants.EXTRA_IMAGE_LIST, imageData.getPath());
        startActivity(intent);
    }

}
