/*
 * Receives the earlier selected index, the tapped position, and its icon id.
 */
package com.elletor.videoeditor.screenrecorder.ffview;

public interface NavigationListener {
    void onNavigationItemClick(NavigationLayout navigation, int oldItem, int newItem, int viewId);
}
