// Stand-in for the native hook NativeLoader.native_setup: its native library is not in the
// project, so the call does nothing.
package com.elletor.videoeditor.screenrecorder.activity;

import android.app.Activity;

class NativeLoader {

    static void native_setup(Activity activity) {
    }
}
