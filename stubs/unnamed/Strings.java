// Stand-in for the ad library's string resource ids (the texts are in res/values/strings.xml).
package unnamed;

import com.elletor.videoeditor.screenrecorder.R;

public class Strings {

    public static final int ap_label_app_update_title = R.string.ap_label_app_update_title;
    public static final int ap_label_app_update_msg = R.string.ap_label_app_update_msg;
    public static final int ap_label_app_update_later = R.string.ap_label_app_update_later;
    public static final int ap_label_app_update_apply = R.string.ap_label_app_update_apply;
}
