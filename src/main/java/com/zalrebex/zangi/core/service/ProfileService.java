/*
 * Declares the profile operations: reading and saving profiles, the user's own among them,
 * fetching other users' names and images, and uploading, downloading and deleting profile images.
 */
package com.zalrebex.zangi.core.service;

import com.zalrebex.zangi.core.model.contact.Profile;

/**
 * The users' profiles: names and avatars, fetched from the service and S3, and the user's own, sent to
 * them.
 */
public interface ProfileService {

    /**
     * Started and stopped through these two calls of its own, since the interface does not extend
     * BaseService and so has no start or stop.
     */
    boolean startService();

    boolean stopService();

    Profile getProfile(String number);

    Profile getCurrentProfile();

    boolean saveCurrentProfile(Profile profile);

    void editOrAddProfile(String firstName, String lastName, String img, boolean avatar);

    void fetchUserProfile(String userNumber);

    void fetchUserImage(String userNumber);

    void createAvatarThumbnail(String picturePath);

    void downloadFacebookProfile(String facebookUserId, String firstName, String lastName);

    void downloadProfileImage(Profile profile, String userNumber, String fileName);

    boolean isLoading(String userNumber, boolean isAvatar);

    void cancelUploads(String userNumber);

    void uploadProfileImage(Profile profile, String filePath, String userNumber, String imageName);

    void deleteProfileImage(Profile profile, String userNumber, String fileName);

    boolean hasProfileImage(String userNumber, boolean isAvatar);
}
