package com.elletor.videoeditor.screenrecorder.activity;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ad;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.t;
import com.google.android.exoplayer2.trackselection.g;
import com.google.android.exoplayer2.v;

/**
 * Every callback is empty, so a subclass only needs to override the ones it handles.
 */
public class PlayerEventListener implements v.a {
    @Override
    public void a() {

    }

    @Override
    public void a(t playbackParameters) {

    }

    @Override
    public void a(TrackGroupArray trackGroupArray, g g) {

    }

    @Override
    public void a(ExoPlaybackException error) {

    }

    @Override
    public void a(ad timeline, Object manifest, int reason) {

    }

    @Override
    public void a(boolean playWhenReady, int playbackState) {

    }

    @Override
    public void a(int s) {

    }

    @Override
    public void b(int reason) {

    }

    @Override
    public void b(boolean repeatMode) {

    }

    @Override
    public void a(boolean shuffleModeEnabled) {

    }
}
