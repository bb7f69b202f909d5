/*
 * Offers a spinner of seven playback speeds, from a quarter to double, and keeps the chosen
 * multiplier for callers to read through getSpeed. Each selection copies the matching value from
 * the speeds list and reports it through notifyAction with the spinner id. The process button is
 * handled by the panel itself.
 */
package com.elletor.videoeditor.screenrecorder.ffview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.elletor.videoeditor.screenrecorder.R;

import java.util.Arrays;
import java.util.List;

public class SlowMotionView extends BasePanel implements AdapterView.OnItemSelectedListener {

    private final List<Float> speeds;
    private float speed;
    private Spinner speedSpinner;

    public SlowMotionView(LayoutInflater inflater, ViewGroup parent, PanelListener listener) {
        super(inflater, parent, listener);
        // The speeds list and spinnerItems below share order and length, because a spinner
        // position is used directly as an index into speeds.
        this.speeds = Arrays.asList(0.25f, 0.5f, 0.75f, 1f, 1.25f, 1.75f, 2f);
        this.speed = 1f;
        this.speedSpinner = root.findViewById(R.id.spinner);
        root.findViewById(R.id.btn_process).setOnClickListener(this);

        Context context = root.getContext();
        List<String> spinnerItems = Arrays.asList("0.25x", "0.5x", "0.75x", context.getString( R.string.text_speed_up_normal), "1.25x", "1.75x", "2.0x");
        speedSpinner.setAdapter(new ArrayAdapter<String>(context, R.layout.simple_spinner_item_normal, spinnerItems));

        // Selects index 3, the 1x entry, before the listener is registered.
        resetSpeed();
        speedSpinner.setOnItemSelectedListener(this);
    }

    @Override
    int getLayoutId() {
        return R.layout.layout_video_slow_motion;
    }

    @Override
    int getPanelType() {
        return 6;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Positions outside the list leave speed unchanged. For example, position 5 gives 1.75f.
        if (position >= 0 && position < speeds.size()) {
            speed = speeds.get(position);
            notifyAction(R.id.spinner);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    public float getSpeed() {
        return speed;
    }

    public void resetSpeed() {
        speed = 1;
        // index 3 is the normal (1x) speed
        speedSpinner.setSelection(3);
    }
}
