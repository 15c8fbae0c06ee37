/*
 * Three callbacks for avatar downloads; two of them receive a path string.
 */
package com.dalromex.iconnect.features.avatar;

public interface IAvatarListener {

    void onNewAvatarDownloaded(String path);

    void onNewAvatarThumbnailDownloaded(String path);

    void onMyProfileAvatarDownloaded();

}
