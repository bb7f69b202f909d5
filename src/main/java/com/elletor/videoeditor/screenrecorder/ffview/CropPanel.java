/*
 * Crop panel: clicks on the crop_square icon become onAction with its view id, and the process
 * button becomes onProcess, both tagged as panel type 3. The host pushes the current crop size
 * into the title and toggles the icon's tint to show whether the crop is active.
 */
package com.elletor.videoeditor.screenrecorder.ffview;

import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elletor.videoeditor.screenrecorder.R;

public class CropPanel extends BasePanel {
    private TextView titleView;
    private ImageView cropIcon;

    public CropPanel(LayoutInflater inflater, ViewGroup parent, PanelListener panelListener) {
        super(inflater, parent, panelListener);
        titleView = root.findViewById(R.id.text_title);
        cropIcon = root.findViewById(R.id.crop_square);
        cropIcon.setOnClickListener(this);
        root.findViewById(R.id.btn_process).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Only crop_square is handled here; every other view goes to BasePanel's routing.
        if(id == R.id.crop_square) {
            notifyAction(id);
        } else {
            super.onClick(v);
        }
    }

    public void setCropSize(int width, int height) {
        if(titleView != null) {
            // Example: 1280 and 720 give "1280x720", which fills the text_crop_video format
            // string.
            String size = width + "x" + height;
            titleView.setText(titleView.getContext().getString(R.string.text_crop_video, size));
        }
    }

    public void setCropHighlight(boolean highlight) {
        if(cropIcon != null) {
            // ARGB values: translucent black when not highlighted, opaque accent when highlighted.
            final int unselectedColor = 0x8A000000;
            final int primaryColor = 0xFFFF7F2A;
            int highlightColor = highlight ? primaryColor : unselectedColor;
            cropIcon.setImageTintList(ColorStateList.valueOf(highlightColor));
        }
    }

    @Override
    int getPanelType() {
        return 3;
    }

    @Override
    int getLayoutId() {
        return R.layout.layout_crop_video;
    }
}
