// Stand-in for the media picker library's entry point (library not served): the request builders of the
// video (Builder), photo (PhotoBuilder) and audio (Request) pickers, and close(). A picker started with a
// request code returns the picked paths as the "output" extra (ArrayList<String>); one started with a
// target activity hands them to that activity in the same extra and stays open under it.
package androidx.appsupport.mediapicker.activity;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;

public final class MediaPicker {
    static final String EXTRA_OUTPUT = "output";
    static final String EXTRA_TYPE = "mp_type";
    static final String EXTRA_LIMIT = "mp_limit";
    static final String EXTRA_MULTI_SELECT = "mp_multi_select";
    static final String EXTRA_EXCLUDE_GIF = "mp_exclude_gif";
    static final String EXTRA_PICKER = "mp_picker";
    static final String EXTRA_TARGET = "mp_target";
    static final String EXTRA_FOLDER = "mp_folder";
    static final int TYPE_VIDEO = 0;
    static final int TYPE_PHOTO = 1;
    static final int TYPE_AUDIO = 2;

    /** Picker screens that are open now; close() finishes them. */
    static final ArrayList<Activity> openScreens = new ArrayList<>();

    private MediaPicker() {
    }

    /** Finishes the activity that got the pick and every picker screen still open under it. */
    public static void close(Activity activity) {
        for (Activity screen : new ArrayList<>(openScreens)) {
            screen.finish();
        }
        activity.finish();
    }

    public abstract static class Options<T extends Options<T>> {
        private final int type;
        private int limit = 1;
        private boolean multiSelect;
        boolean excludeGif;
        private Class<? extends OptionPickerActivity> optionActivity = OptionPickerActivity.class;
        private Class<? extends MediaPickerActivity> pickerActivity = MediaPickerActivity.class;

        Options(int type) {
            this.type = type;
        }

        /** Most items that can be picked at once. */
        public T setLimit(int limit) {
            this.limit = Math.max(1, limit);
            return self();
        }

        /** false: a tap picks the item; true: taps tick items (up to the limit) and "Done" picks them. */
        public T setMultiSelect(boolean multiSelect) {
            this.multiSelect = multiSelect;
            return self();
        }

        /** The folder list shown first. */
        public T setOptionActivity(Class<? extends OptionPickerActivity> optionActivity) {
            this.optionActivity = optionActivity;
            return self();
        }

        /** The grid of one folder's items. */
        public T setPickerActivity(Class<? extends MediaPickerActivity> pickerActivity) {
            this.pickerActivity = pickerActivity;
            return self();
        }

        public void start(Activity activity, int requestCode) {
            activity.startActivityForResult(intent(activity), requestCode);
        }

        public void start(Activity activity, Class<? extends Activity> target) {
            activity.startActivity(intent(activity).putExtra(EXTRA_TARGET, target.getName()));
        }

        private Intent intent(Activity activity) {
            return new Intent(activity, optionActivity)
                    .putExtra(EXTRA_TYPE, type)
                    .putExtra(EXTRA_LIMIT, limit)
                    .putExtra(EXTRA_MULTI_SELECT, multiSelect)
                    .putExtra(EXTRA_EXCLUDE_GIF, excludeGif)
                    .putExtra(EXTRA_PICKER, pickerActivity.getName());
        }

        @SuppressWarnings("unchecked")
        private T self() {
            return (T) this;
        }
    }

    /** Video picker. */
    public static class Builder extends Options<Builder> {
        public Builder() {
            super(TYPE_VIDEO);
        }
    }

    /** Photo picker. */
    public static class PhotoBuilder extends Options<PhotoBuilder> {
        public PhotoBuilder() {
            super(TYPE_PHOTO);
        }

        /** true: GIF images are not listed. */
        public PhotoBuilder setExcludeGif(boolean excludeGif) {
            this.excludeGif = excludeGif;
            return this;
        }
    }

    /** Audio picker. */
    public static class Request extends Options<Request> {
        public Request() {
            super(TYPE_AUDIO);
        }
    }
}
