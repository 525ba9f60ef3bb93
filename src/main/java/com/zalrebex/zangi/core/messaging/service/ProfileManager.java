/*
 * Keeps user profiles (first name, last name, an image value and an integer state) in step across
 * local storage, the profile web service reached through NetworkService, and an S3 bucket reached
 * through TransferUtility. startService runs a delayed background sweep that reads each stored
 * profile's state and resumes the matching step: fetch, upload, edit or download. Server data from
 * fetchUserProfile, fetchUserImage and updateProfileForNumber is compared with the stored record
 * to decide whether to start an S3 download. Uploads chain in a fixed order: the full image first,
 * then the avatar, then editOrAddProfile. Transfers are matched back to their profile through the
 * shared profileDownloads and uploadingItems lists, keyed by transfer id, and every outcome is
 * announced with broadcast intents.
 */
package com.zalrebex.zangi.core.messaging.service;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.StatFs;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.amazonaws.services.s3.model.DeleteObjectRequest;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.service.ProfileService;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.model.contact.ProfileDownloadingItem;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.model.http.UserProfileObject;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.AppInitializer;
import com.zalrebex.zangi.core.util.Logger;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Implements ProfileService on top of BaseManager, which supplies the inherited context,
 * getConfigurationService and getStorageService used throughout; every persistent change goes
 * through the storage service, while files live under DataManager.profilePictureDir, with one
 * folder per user number plus a shared temp folder.
 */
public class ProfileManager extends BaseManager implements ProfileService {


    private final String tag = ProfileManager.class.getCanonicalName();
    /**
     * Side length in pixels of square avatars; also the minimum size that decodeSampledBitmap
     * keeps both dimensions at or above before cropping.
     */
    private final int maxSize = 250;
    /**
     * Set by startService and cleared by stopService; the sweep thread reads it after its start
     * delay and before each profile, so a stop takes effect between profiles, not in the middle of
     * one.
     */
    boolean started = false;
    /**
     * Shared client wrapped by transferUtility; its endpoint is set by configure before each
     * transfer, not in the constructor.
     */
    private AmazonS3Client s3Client;
    private TransferUtility transferUtility;
    /**
     * Replaced on every startAmazonDownload; observers created earlier keep the listener object
     * they were given.
     */
    private TransferListener transferListener;
    /**
     * Download records that the transfer listener looks up by transfer id; copy-on-write lets
     * callbacks remove an entry while iterating over the same list.
     */
    private CopyOnWriteArrayList<ProfileDownloadingItem> profileDownloads = new CopyOnWriteArrayList<ProfileDownloadingItem>();
    /**
     * Upload records created by ProfileUploadTask and matched by id in its listeners and by number
     * in cancelUploads.
     */
    private CopyOnWriteArrayList<ProfileDownloadingItem> uploadingItems = new CopyOnWriteArrayList<ProfileDownloadingItem>();
    Thread profileThread;
    /**
     * Numbers with a fetch in flight; fetchUserProfile and fetchUserImage both gate on it, so
     * either one blocks the other for the same number until its thread removes the entry.
     */
    private CopyOnWriteArrayList<String> pendingUsers = new CopyOnWriteArrayList<String>();
    /**
     * Plain HashMap whose every access is wrapped in synchronized on the map itself.
     */
    private final Map<String, Profile> profileCache = new HashMap<String, Profile>();
    /**
     * Last thread started by createAvatarThumbnail; kept only to log when a new thumbnail starts
     * while the previous one still runs.
     */
    Thread avatarThread;

    /**
     * Builds the S3 client from the app credentials and binds TransferUtility to the application
     * context so transfers are not tied to an activity.
     */
    public ProfileManager() {
        context = ZangiApplication.getContext();
        s3Client = new AmazonS3Client(new BasicAWSCredentials(AppConstants.awsAccessKeyId,
                AppConstants.apiSecret));
        transferUtility = new TransferUtility(s3Client,
                context.getApplicationContext());
    }

    /**
     * Points the client at the S3 endpoint the settings hold when it is used (the SDK's own by default),
     * with path-style addresses.
     */
    private void configure(AmazonS3Client client) {
        client.setEndpoint(getConfigurationService().getString(AppConstants.s3UrlKey, "https://s3.amazonaws.com"));
        client.setS3ClientOptions(new S3ClientOptions().withPathStyleAccess(true));
    }

    @Override
    public boolean startService() {
        if (!started) {
            Logger.d(tag, "PROF_ILE  !!!!!Start");
            started = true;
            if (profileThread == null || !profileThread.isAlive()) {
                profileThread = new Thread((new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The five-second delay lets a stopService issued right after start
                            // cancel the sweep before any work; an interrupt is only printed, and
                            // the sweep goes on.
                            Thread.sleep(5000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        if(!started){
                            Logger.info(tag, "PROF_ILE profile service is not started");
                            return;
                        }

                        // A null list from storage ends the sweep quietly.
                        List<Profile> list = getAllProfiles();
                        if(list != null){
                            for(Profile profile : list){
                                if(!started){
                                    return;
                                }

                                int state = profile.getState();
                                // Dispatch by stored state: 0 fetches the profile, 3 re-uploads
                                // the temp full image, 4 re-sends names with the image value, 6
                                // re-sends names with a null image as an avatar change, and 1
                                // downloads the avatar when an image value exists; any other state
                                // is left alone.
                                switch (state) {
                                    case 0:
                                        fetchUserProfile(profile.getNumber());
                                        break;
                                    case 3:
                                        // The local source is always temp/image.png, while the
                                        // profile's number becomes the S3 key prefix and the user
                                        // folder the files are copied into.
                                        uploadProfileImage(profile, DataManager.profilePictureDir  + "temp/" + "image.png", profile.getNumber(), "image");
                                        break;
                                    case 4:
                                        editOrAddProfile(profile.getFirstName(), profile.getLastName(), profile.getImg(), false);
                                        break;
                                    case 6:
                                        editOrAddProfile(profile.getFirstName(), profile.getLastName(), null, true);
                                        break;
                                    case 1:
                                        String img = profile.getImg();
                                        if (img != null && !img.isEmpty()) {
                                            downloadProfileImage(profile, profile.getNumber(), "avatar");
                                        }
                                        break;
                                }
                            }
                        }

                    }
                }));

                profileThread.setPriority(Thread.MIN_PRIORITY);
                profileThread.start();
            }
        }

        return true;
    }

    @Override
    public boolean stopService() {
        Logger.d(tag, "PROF_ILE  Stop");
        started = false;
        return true;
    }

    //////////////////////////////profileCache//////////////////////////////////
    public void putProfile(String number, Profile profile) {
        synchronized (profileCache) {
            profileCache.put(number, profile);
        }
    }

    @Override
    public Profile getProfile(String number) {
        Profile res = null;
        synchronized (profileCache) {
            if (profileCache.containsKey(number)) {
                res = profileCache.get(number);
            }
        }
        if (res == null) {
            res = loadProfile(number);
        }
        return res;
    }

    public void clearProfiles() {
        synchronized (profileCache) {
            // The size check only avoids the log line when the map is already empty.
            if (profileCache.size() > 0) {
                Logger.info(tag, "PROF_ILE clearContactMap");
                profileCache.clear();
            }
        }
    }

    /**
     * Writes the bitmap as a lossless PNG into the temp folder and returns its hash code as a
     * string, which downloadFacebookProfile stores as the profile's image value. It returns null
     * for a null bitmap or when writing fails. The bitmap is recycled afterwards, so callers must
     * not touch it again. Only the name "avatar.png" triggers a broadcast for the current user's
     * number.
     */
    public String saveAvatarBitmap(Bitmap bitmap, String fileName) {
        String profileHash = null;
        if (bitmap != null) {
            try {
                final File file = new File(DataManager.profilePictureDir + "/temp");
                if (!file.exists()) {
                    file.mkdirs();
                }
                File avatar = new File(file, fileName);
                if (avatar.exists()) {
                    avatar.delete();
                    avatar.createNewFile();
                }
                FileOutputStream out = new FileOutputStream(avatar);
                try {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.flush();
                } finally {
                    out.close();
                }
                // Taken before recycling; this string is what later fetches compare with the
                // server's image value when deciding whether to download.
                profileHash = String.valueOf(bitmap.hashCode());
                recycleBitmap(bitmap);
                if (fileName.equals("avatar.png")) {
                    sendProfileImageBroadcast(getIdentityDisplayName(), avatar.getAbsolutePath(), profileHash);
                }
            } catch (IOException e1) {
                e1.printStackTrace();
            }

        }
        return profileHash;
    }

    /**
     * Same PNG write into the temp folder as saveAvatarBitmap, but with no hash, no broadcast and
     * no recycling, because downloadFacebookProfile still crops the same bitmap afterwards.
     */
    private void saveLargeImage(Bitmap bitmap, String fileName) {
        Logger.info(tag, "saveLargeImageToStorage");
        long now = System.currentTimeMillis();
        if (bitmap != null) {
            try {
                final File file = new File(DataManager.profilePictureDir + "/temp");
                if (!file.exists()) {
                    file.mkdirs();
                }
                File avatar = new File(file, fileName);
                if (avatar.exists()) {
                    avatar.delete();
                    avatar.createNewFile();
                }
                FileOutputStream out = new FileOutputStream(avatar);
                try {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.flush();
                } finally {
                    out.close();
                }
            } catch (IOException e1) {
                e1.printStackTrace();
            }

            Logger.info(tag, "saveLargeImageToStorage DURATION = " + (System.currentTimeMillis() - now));
        }
    }


    @Override
    public void editOrAddProfile(final String firstName, final String lastName, final String img, final boolean avatar) {
        AsyncTask<Void, Void, ServiceResult<Boolean>> task = new AsyncTask<Void, Void, ServiceResult<Boolean>>() {
            private ServiceResult<Boolean> serviceResult = null;

            @Override
            protected ServiceResult<Boolean> doInBackground(Void... params) {
                Logger.info(tag, "PROF_ILE editOrAddProfile fName = " + firstName + " lName = " + lastName + " img = " + img);
                // The last argument is always false here; the avatar flag changes only the saved
                // state and the broadcast.
                serviceResult = NetworkService.getInstance().editProfile(firstName, lastName, img, false);
                return serviceResult;
            }

            @Override
            protected void onPostExecute(ServiceResult<Boolean> result) {
                super.onPostExecute(result);
                // Built from the call's arguments rather than loaded, so any other stored field of
                // the current profile is replaced by defaults when saved.
                Profile profile = new Profile();
                profile.setFirstName(firstName);
                profile.setLastName(lastName);
                profile.setImg(img);
                if (result != null && result.getBody() != null) {
                    String flag = result.getBody().toString();
                    if (flag.equalsIgnoreCase("true")) {
                        if (!avatar) {
                            profile.setState(5);
                        } else {
                            profile.setState(7);
                        }
                        sendProfilePictureBroadcast(getIdentityDisplayName(), ProfileImageStatus.result_ok, avatar);
                    } else {
                        if (!avatar) {
                            profile.setState(4);
                        } else {
                            profile.setState(6);
                        }
                        sendProfilePictureBroadcast(getIdentityDisplayName(), ProfileImageStatus.result_nok, avatar);
                    }
                } else {
                    if (!avatar) {
                        profile.setState(4);
                    } else {
                        profile.setState(6);
                    }
                    sendProfilePictureBroadcast(getIdentityDisplayName(), ProfileImageStatus.offline, avatar);
                }
                saveCurrentProfile(profile);
            }
        };
        task.execute();
    }

    public enum ProfileImageStatus {offline, result_nok, result_ok, upload_ok, upload_nok}

    /**
     * Shares its action with sendProfileImageBroadcast; this variant carries the status enum
     * (serializable) and the avatar flag instead of a file path.
     */
    private void sendProfilePictureBroadcast(String userNumber, ProfileImageStatus status, boolean avatar) {
        Logger.info(tag, "PROF_ILE  sendBroadcast " + status);
        Intent intent = new Intent("com.zalrebex.wisp.PROFILE_PICTURE_INTENT");
        intent.putExtra("com.zalrebex.wisp.PROFILE_PICTURE_USER_NUMBER", userNumber);
        intent.putExtra("com.zalrebex.wisp.PROFILE_PICTURE_TYPE", status);
        intent.putExtra("com.zalrebex.wisp.PROFILE_PICTURE_IS_DELETEED", avatar);
        context.sendBroadcast(intent);
    }

    @Override
    public void fetchUserProfile(final String userNumber) {
        if (pendingUsers.addIfAbsent(userNumber)) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    Logger.info(tag, "PROF_ILE getUserProfile from Server" + userNumber);
                    ServiceResult<UserProfileObject> result = NetworkService.getInstance().getProfile(userNumber, false);
                    if (result != null && result.getBody() != null) {
                        UserProfileObject object = result.getBody();
                        Profile res = loadProfile(userNumber);
                        if (res == null) {
                            res = new Profile();
                            res.setImg(object.getImg());
                            res.setFirstName(object.getFirstName());
                            res.setLastName(object.getLastName());
                            res.setState(1);
                            insertProfile(res, userNumber);
                        } else {
                            String image = res.getImg();
                            if (image == null || image.isEmpty()) {
                                res.setState(2);
                            } else {
                                // Needs both the same image value and the file itself, so a
                                // deleted avatar.png is downloaded again even when nothing changed
                                // on the server.
                                if (image.equals(object.getImg()) && hasProfileImage(userNumber, true)) {
                                    res.setState(2);
                                } else {
                                    res.setState(1);
                                }
                            }
                            res.setFirstName(object.getFirstName());
                            res.setLastName(object.getLastName());
                            res.setImg(object.getImg());

                            updateProfile(res, userNumber);
                        }
                        Logger.info(tag, "PROF_ILE  profile.getState() = " + res.getState());
                        if (res.getState() == 1) {
                            downloadProfileImage(res, userNumber, "avatar");
                        } else {
                            String filePath = DataManager.profilePictureDir + userNumber + "/avatar.png";
                            sendProfileImageBroadcast(userNumber, filePath, null);
                        }
                    } else {
                        Logger.info(tag, "PROF_ILE serverresult = " + result);
                    }
                    // Frees the number so that the next fetch for it starts a new thread.
                    pendingUsers.remove(userNumber);
                }
            });
            thread.start();
        } else {
            Logger.info(tag, "PROF_ILE servergetlist.contains" + userNumber);
        }
    }

    @Override
    public void fetchUserImage(final String userNumber) {
        if (pendingUsers.addIfAbsent(userNumber)) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    Logger.info(tag, "PROF_ILE getUserProfile from Server" + userNumber);
                    ServiceResult<UserProfileObject> result = NetworkService.getInstance().getProfile(userNumber, false);
                    if (result != null && result.getBody() != null) {
                        UserProfileObject object = result.getBody();
                        Profile res = loadProfile(userNumber);
                        if (res != null) {
                            String image = res.getImg();
                            if (image == null || image.isEmpty()) {
                                res.setState(2);
                            } else {
                                if (image.equals(object.getImg()) && hasProfileImage(userNumber, false)) {
                                    res.setState(2);
                                } else {
                                    res.setState(1);
                                }
                            }
                            res.setFirstName(object.getFirstName());
                            res.setLastName(object.getLastName());
                            res.setImg(object.getImg());
                            updateProfile(res, userNumber);
                            Logger.info(tag, "PROF_ILE  profile.getState() = " + res.getState());
                            if (res.getState() == 1) {
                                downloadProfileImage(res, userNumber, "image");
                            }
                        }
                    } else {
                        Logger.info(tag, "PROF_ILE serverresult = " + result);
                    }
                    pendingUsers.remove(userNumber);
                }
            });
            thread.start();
        } else {
            Logger.info(tag, "PROF_ILE servergetlist.contains" + userNumber);
        }
    }

    /**
     * Blocking network read of the large public Facebook profile picture for the given id, so it
     * must run off the main thread. The result is null when the stream cannot be decoded, and
     * IOException reaches the caller.
     */
    public Bitmap downloadFacebookPicture(String uid) throws IOException {
        Bitmap bitmap = null;
        URL facebookURL = new URL("https://graph.facebook.com/" + uid + "/picture?type=large&width=9999");
        InputStream in = facebookURL.openConnection().getInputStream();
        try {
            bitmap = BitmapFactory.decodeStream(in);
        } finally {
            in.close();
        }

        return bitmap;
    }

    @Override
    public void createAvatarThumbnail(final String picturePath) {
        if (avatarThread != null && avatarThread.isAlive()) {
            Logger.info(tag, "PROF_ILE dowAsyncTask minchev cancel");
        }
        avatarThread = new Thread(new Runnable() {
            @Override
            public void run() {
                AppInitializer.copyFile(picturePath, DataManager.profilePictureDir + "temp", "image");
                Bitmap bitmap = decodeSampledBitmap(picturePath, maxSize, maxSize);
                // images without an orientation tag are left as they are
                String orientation = getExifOrientation(picturePath);
                Bitmap orientedBitmap = rotateBitmap(bitmap, orientation != null ? Integer.parseInt(orientation) : ExifInterface.ORIENTATION_UNDEFINED);
                // Scales and centre-crops to 250 by 250; the recycle option frees orientedBitmap,
                // leaving only the thumbnail alive.
                Bitmap thumbnail = ThumbnailUtils.extractThumbnail(orientedBitmap, maxSize, maxSize, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
                saveAvatarBitmap(thumbnail, "avatar.png");
            }
        });
        avatarThread.start();
    }

    /**
     * Returns the raw orientation tag string, or null when the file has no such tag or cannot be
     * read as EXIF.
     */
    public static String getExifOrientation(String path) {
        String orientation = null;
        try {
            ExifInterface exif = new ExifInterface(path);
            orientation = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return orientation;
    }

    /**
     * Maps each EXIF orientation code to a matrix of rotation and optional mirror; normal,
     * undefined or unknown codes return the input untouched. On success the input is recycled and
     * a new bitmap is returned, e.g. ROTATE_90 turns 400x300 into 300x400. If memory runs out, the
     * original is returned unchanged.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, int orientation) {
        Matrix m = new Matrix();
        switch (orientation) {
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL: {
                m.setScale(-1, 1);
                break;
            }
            case ExifInterface.ORIENTATION_ROTATE_180: {
                m.setRotate(180);
                break;
            }
            case ExifInterface.ORIENTATION_FLIP_VERTICAL: {
                m.setRotate(180);
                m.postScale(-1, 1);
                break;
            }
            case ExifInterface.ORIENTATION_TRANSPOSE: {
                m.setRotate(90);
                m.postScale(-1, 1);
                break;
            }
            case ExifInterface.ORIENTATION_ROTATE_90: {
                m.setRotate(90);
                break;
            }
            case ExifInterface.ORIENTATION_TRANSVERSE: {
                m.setRotate(-90);
                m.postScale(-1, 1);
                break;
            }
            case ExifInterface.ORIENTATION_ROTATE_270: {
                m.setRotate(-90);
                break;
            }
            default: {
                return bitmap;
            }
        }
        try {
            Bitmap bmRotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
            bitmap.recycle();
            return bmRotated;
        } catch (OutOfMemoryError ex) {
            ex.printStackTrace();
            return bitmap;
        }
    }

    /**
     * Two passes over the file: the first reads only the dimensions into options, the second
     * decodes the pixels with the sample size derived from them.
     */
    public static Bitmap decodeSampledBitmap(String path,
                                             int reqWidth, int reqHeight) {

        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Picks the largest power of two that keeps both halved dimensions at or above the request.
     * Example: 4000x3000 with 250x250 gives halves 2000 and 1500; the loop doubles 1 to 2, 4 and
     * 8, then stops because 1500/8 = 187 < 250, so the decode is 500x375. An image already within
     * the request, or one whose halves are below it, as with 300x300, keeps 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            while ((halfHeight / inSampleSize) >= reqHeight
                    && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * Side of the largest centred square the bitmap can yield.
     */
    public int getMinDimension(Bitmap bitmap) {
        int height = bitmap.getHeight();
        int width = bitmap.getWidth();
        return Math.min(height, width);
    }

    void recycleBitmap(final Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    @Override
    public synchronized void downloadFacebookProfile(final String facebookUserId, final String firstName, final String lastName) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Bitmap originalBitmap = downloadFacebookPicture(facebookUserId);
                    if (originalBitmap == null) {
                        return;
                    }
                    int dimension = getMinDimension(originalBitmap);
                    // Saved before cropping because the first extractThumbnail call recycles
                    // originalBitmap.
                    saveLargeImage(originalBitmap, "image.png");
                    Bitmap square = ThumbnailUtils.extractThumbnail(originalBitmap, dimension, dimension, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
                    Bitmap thumbnail = ThumbnailUtils.extractThumbnail(square, maxSize, maxSize, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
                    String img = saveAvatarBitmap(thumbnail, "avatar.png");
                    Profile facebookProfile = new Profile();
                    facebookProfile.setFirstName(firstName);
                    facebookProfile.setLastName(lastName);
                    facebookProfile.setImg(img);
                    // State 3 is what the sweep re-uploads, so if the app stops before the upload
                    // completes, the next startService tries again.
                    facebookProfile.setState(3);
                    saveCurrentProfile(facebookProfile);
                    uploadProfileImage(facebookProfile, DataManager.profilePictureDir + "temp/image.png", getIdentityDisplayName(), "image");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * The hash extra is added only when one is known; receivers get the user number and file path
     * in every case.
     */
    private void sendProfileImageBroadcast(String userNumber, String photoUri, String imageHash) {
        Logger.info(tag, "PROF_ILE  sendBroadcast " + imageHash);
        Intent intent = new Intent("com.zalrebex.wisp.PROFILE_PICTURE_INTENT");
        intent.putExtra("com.zalrebex.wisp.PROFILE_PICTURE_USER_NUMBER", userNumber);
        intent.putExtra("com.zalrebex.wisp.PROFILE_PICTURE_URI", photoUri);
        if (imageHash != null)
            intent.putExtra("com.zalrebex.wisp.PROFILE_PICTURE_HASH", imageHash);
        context.sendBroadcast(intent);
    }

    @Override
    public void downloadProfileImage(Profile profile, String userNumber, String fileName) {
        if (profile != null) {
            startAmazonDownload(profile, userNumber, fileName);
        }
    }

    @Override
    public boolean isLoading(String userNumber, boolean isAvatar) {
        for (ProfileDownloadingItem item : profileDownloads) {
            if (item.getUserNumber().equals(userNumber) && item.getFileName().equals(isAvatar ? "avatar.png" : "image.png")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Synchronized so concurrent callers do not interleave the listener swap, the client
     * configuration and the list insert. The local target is
     * profilePictureDir/number/fileName.png, while the S3 key is number/fileName with no suffix.
     * Any exception is logged and no record is added.
     */
    private synchronized void startAmazonDownload(Profile profile, String userNumber, String fileName) {
        Logger.info(tag, "PROF_ILE downloadProfileImageFromAmazon " + userNumber);
        String imagePath = DataManager.profilePictureDir + userNumber + "/" + fileName + ".png";
        String userDir = DataManager.profilePictureDir + userNumber + "/";
        File imageFile = new File(imagePath);
        File folder = new File(userDir);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        try {
            AppInitializer.initialize();
            // When the file already exists, opening an output stream truncates it to zero bytes,
            // so the transfer writes into an empty file.
            if (!imageFile.createNewFile()) {
                try {
                    OutputStream fOut = new BufferedOutputStream(new FileOutputStream(imageFile));
                    if (fOut != null) {
                        fOut.close();
                    }
                } catch (Exception e) {
                    e.getMessage();
                }
            }

            createTransferListener();
            configure(s3Client);
            TransferObserver observer = transferUtility.download("whitel/wisp/wispprofile", userNumber + "/" + fileName, imageFile);
            ProfileDownloadingItem item = new ProfileDownloadingItem();
            item.setIsDownload(true);
            item.setId(observer.getId());
            Logger.info(tag, "PROF_ILE_eee id = " + observer.getId() + " numer = " + userNumber);
            item.setUserNumber(userNumber);
            item.setProfile(profile);
            item.setZipFilePath(imagePath);
            item.setOutputUnzipFile(userDir);
            item.setDownloadingFile(imageFile);
            item.setFileName(fileName + ".png");
            profileDownloads.add(item);
            // The listener is attached after the record is in profileDownloads, so a completion
            // callback can always find it by id.
            observer.setTransferListener(transferListener);
        } catch (Exception e) {
            Logger.exception(tag, e.getMessage(), e);
        }
    }

    @Override
    public void cancelUploads(final String userNumber) {
        synchronized (uploadingItems) {
            Logger.info(tag, "PROF_ILE stopupload num = " + userNumber);
            for (ProfileDownloadingItem item : uploadingItems) {
                if (item.getUserNumber().equals(userNumber)) {
                    Logger.info(tag, "PROF_ILE item.getUserNumber().equals(userNumber) cancel(()) num = " + userNumber);
                    transferUtility.cancel(item.getId());
                }
            }
        }
    }

    /**
     * The listener reacts by transfer id. On completion, a download sets state 2 and an upload
     * sets state 4, and the profile is saved. A finished image.png sends the full-image broadcast.
     * A finished avatar sends the cache refresh only when it is the last download still listed, so
     * a batch refreshes once at the end. An avatar download also deletes the local image.png.
     */
    void createTransferListener() {
        transferListener = new TransferListener() {
            @Override
            public void onStateChanged(int id, TransferState state) {
                switch (state) {
                    case COMPLETED: {
                        for (ProfileDownloadingItem item : profileDownloads) {
                            if (item.getId() == id) {
                                Logger.info(tag, "PROF_ILE onStateChanged COMPLETED " + item.getUserNumber() + " id = " + id);
                                Profile profile = item.getProfile();
                                if (profile != null) {
                                    if (item.isDownload()) {
                                        profile.setState(2);
                                    } else {
                                        profile.setState(4);
                                    }
                                    updateProfile(profile, item.getUserNumber());
                                    boolean avatar = item.getFileName().equalsIgnoreCase("avatar.png");
                                    if (item.getFileName().equalsIgnoreCase("image.png")) {
                                        sendFullImageUpdate(item.getUserNumber());
                                    }
                                    if (avatar && profileDownloads.size() == 1) {
                                        sendImageCacheUpdate(item.getUserNumber(), item.getZipFilePath());
                                    }
                                    if (!item.isDownload() && avatar) {
                                        editOrAddProfile(profile.getFirstName(), profile.getLastName(), profile.getImg(), false);
                                    }
                                    if ((item.isDownload()) && avatar) {
                                        // The false flag targets image.png, so the next
                                        // fetchUserImage finds no file and downloads the full
                                        // picture that matches the new avatar.
                                        deleteLocalImage(item.getUserNumber(), false);
                                    }
                                }
                                profileDownloads.remove(item);
                            }
                        }
                    }
                    default:
                        break;
                }
            }

            @Override
            public void onProgressChanged(int id, long current, long total) {
                // the transfer is dropped when the storage cannot hold the file
                if (getAvailableSpace() <= total) {
                    transferUtility.deleteTransferRecord(id);
                    transferUtility.cancel(id);
                } else {
                    if (total != 0) {
                        // Multiplies as a long before narrowing; e.g. 512000 of 2048000 bytes
                        // gives 25.
                        int progress = (int) (100L * current / total);
                        Logger.d(tag, "PROF_ILE onProgressChanged ========== " + progress + " and  id  =========  " + id);
                        Logger.d(tag, "PROF_ILE onProgressChanged   =========  " + progress);
                    }
                }
            }

            @Override
            public void onError(int id, Exception ex) {
                ex.printStackTrace();
                synchronized (profileDownloads) {
                    for (ProfileDownloadingItem item : profileDownloads) {
                        if (id == item.getId()) {
                            Logger.error(tag, "PROF_ILE error id === " + item.getUserNumber() + " img = " + item.getProfile().getImg());
                            if (item.isDownload()) {
                                File file = new File(item.getZipFilePath());
                                if (file.exists()) {
                                    file.delete();
                                }
                            } else {
                                Profile profile = item.getProfile();
                                profile.setState(3);
                                if (getCurrentProfile() == null) {
                                    insertProfile(profile, item.getUserNumber());
                                } else {
                                    updateProfile(profile, item.getUserNumber());
                                }
                            }
                            transferUtility.cancel(id);
                            transferUtility.deleteTransferRecord(id);
                            profileDownloads.remove(item);
                        }
                    }
                }
                Logger.error(tag, "PROF_ILE error id === " + id);
                Logger.error(tag, "PROF_ILE onError");
            }
        };
    }

    /**
     * Sends three broadcasts in order: the image cache refresh, the per-user path, then the
     * contact list refresh, so listeners see the new path before the list redraws.
     */
    private void sendImageCacheUpdate(String userNumber, String imageUri) {
        ZangiApplication.getContext().sendBroadcast(new Intent("com.zalrebex.wisp.updateImageCache"));
        sendProfileImageBroadcast(userNumber, imageUri, null);
        ZangiApplication.getContext().sendBroadcast(new Intent("com.zalrebex.wisp.updateContactListUI"));
    }

    private void sendFullImageUpdate(String userNumber) {
        Intent intent = new Intent("com.zalrebex.wisp.UPDATE_PROFILE_FULL_IMAGE");
        intent.putExtra("com.zalrebex.wisp.PROFILE_FULL_IMAGE_KEY", userNumber);
        ZangiApplication.getContext().sendBroadcast(intent);
    }

    /**
     * Free bytes on external storage, computed as block size times available blocks in long
     * arithmetic; e.g. 4096 times 1,000,000 gives 4,096,000,000.
     */
    public long getAvailableSpace() {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
        long availableBlocks = stat.getAvailableBlocks();
        return stat.getBlockSize() * availableBlocks;
    }

    @Override
    public void uploadProfileImage(Profile profile, String filePath, String userNumber, String imageName) {
        AppInitializer.copyFile(DataManager.profilePictureDir + "temp/avatar.png", DataManager.profilePictureDir + userNumber, "avatar");
        AppInitializer.copyFile(filePath, DataManager.profilePictureDir + userNumber, imageName);
        Logger.info(tag, "PROF_ILE uploadProfileImage filePath = " + filePath + " userNumber = " + userNumber + " fileName = " + imageName);
        ProfileUploadTask uploader = new ProfileUploadTask(profile, filePath, userNumber, imageName);
        Thread uploadThread = new Thread(uploader, "ProfileImageUploadThread");
        uploadThread.setPriority(Thread.MIN_PRIORITY);
        uploadThread.start();
    }

    @Override
    public void deleteProfileImage(Profile profile, String userNumber, String fileName) {
        File file = new File(DataManager.profilePictureDir + userNumber);
        if (file.exists()) {
            File[] images = file.listFiles();
            if (images != null) {
                for (File image : images) {
                    image.delete();
                }
            }
            file.delete();
        }
        Logger.info(tag, "PROF_ILE deleteProfileImage userNumber = " + userNumber + " fileName = " + fileName);

        ProfileDeleteTask deleteTask = new ProfileDeleteTask(profile, userNumber, fileName);
        Thread deleteThread = new Thread(deleteTask, "ProfileImageDeleteThread");
        deleteThread.setPriority(Thread.MIN_PRIORITY);
        deleteThread.start();
    }

    /**
     * Storage lookup only; profileCache is not consulted.
     */
    public Profile loadProfile(String userNumber) {
        return getStorageService().getProfile(userNumber);
    }

    /**
     * Overwrites an existing stored record, unlike insertProfile, which creates one.
     */
    public void updateProfile(Profile profile, String userNumber) {
        Logger.d(tag, "PROF_ILE updateProfile " + userNumber);
        getStorageService().saveProfile(profile, userNumber);
    }

    public void insertProfile(Profile profile, String userNumber) {
        Logger.d(tag, "PROF_ILE saveUserProfileValues " + userNumber);
        getStorageService().saveProfileValues(profile, userNumber);
    }

    public List<Profile> getAllProfiles() {
        return getStorageService().getProfiles();
    }

    @Override
    public Profile getCurrentProfile() {
        return getStorageService().getProfile(getIdentityDisplayName());
    }

    @Override
    public boolean saveCurrentProfile(Profile profile) {
        if (getCurrentProfile() == null) {
            getStorageService().saveProfileValues(profile, getIdentityDisplayName());
        } else {
            getStorageService().saveProfile(profile, getIdentityDisplayName());
        }
        return true;
    }

    @Override
    public boolean hasProfileImage(String userNumber, boolean isAvatar) {
        String path = DataManager.profilePictureDir + userNumber + "/" + (isAvatar ? "avatar" : "image") + ".png";
        File file = new File(path);
        return file.exists();
    }

    /**
     * Returns whether the file existed, not whether the delete succeeded.
     */
    public boolean deleteLocalImage(String userNumber, boolean isAvatar) {
        String path = DataManager.profilePictureDir + userNumber + "/" + (isAvatar ? "avatar" : "image") + ".png";
        File file = new File(path);
        boolean result = file.exists();
        if (result) {
            file.delete();
        }
        return result;
    }

    /**
     * Null contacts are skipped; every number of every other contact goes through
     * updateProfileForNumber, and the loop's duration is logged.
     */
    public void updateProfilesFromServer(List<ZangiContact> conts) {
        Logger.info(tag, "PROF_ILE profileFromServer ");
        long now = System.currentTimeMillis();
        for (ZangiContact c : conts) {
            if (c != null) {
                Long contExtId = c.getExtId();
                for (ZangiNumber number : c.getNumbers()) {
                    updateProfileForNumber(number, contExtId);
                }
            }
        }
        Logger.info(tag, "PROF_ILE  TIME = " + (System.currentTimeMillis() - now));
    }

    /**
     * Numbers starting with "87" are ignored. A new number is inserted with state 1 and downloads
     * when the server image value is non-empty. An existing one keeps its stored state. It
     * downloads when the server value is non-empty and differs from the stored one, and deletes
     * when the server value is null or empty while a local one is set. Example: stored "12",
     * server "34" downloads; stored "12", server "" deletes.
     */
    public synchronized void updateProfileForNumber(ZangiNumber number, Long contExtId) {
        String num = number.getFullNumber();
        if (num != null && !num.startsWith("87")) {
            Logger.info(tag, "PROF_ILE  ok = " + num);
            Profile profile = number.getProfile();
            if (profile != null) {
                profile.setContExtId(contExtId);
                boolean download = false;
                boolean delete = false;
                Profile res = getStorageService().getProfile(num);
                // Applies to new records only; the else branch replaces it with the stored state.
                profile.setState(1);
                if (res == null) {
                    String image = profile.getImg();
                    if (image != null && !image.isEmpty()) {
                        download = true;
                    }
                    getStorageService().saveProfileValues(profile, num);
                } else {
                    profile.setState(res.getState());
                    String image = res.getImg();
                    String serverImage = profile.getImg();
                    if (serverImage != null) {
                        if (image == null && !serverImage.isEmpty()) {
                            download = true;
                        } else if (!serverImage.isEmpty()) {
                            if (!serverImage.equals(image)) {
                                download = true;
                            }
                        } else if (image != null && !image.isEmpty()) {
                            delete = true;
                        }
                    } else if (image != null) {
                        delete = true;
                    }
                    // A delete removes the whole local user folder, then broadcasts the cache
                    // refresh with the now-missing avatar path so that views drop the old picture.
                    if (delete) {
                        Logger.info(tag, "PROF_ILE  delete =  " + delete);
                    }
                    getStorageService().saveProfile(profile, num);
                }

                if (download) {
                    Logger.info(tag, "PROF_ILE  downloading  number = " + num);
                    downloadProfileImage(profile, num, "avatar");
                } else if (delete) {
                    Logger.info(tag, "PROF_ILE  delete  =  number = " + num);
                    File file = new File(DataManager.profilePictureDir + num);
                    if (file.exists()) {
                        File[] images = file.listFiles();
                        if (images != null) {
                            for (File image : images) {
                                image.delete();
                            }
                        }
                        file.delete();
                    }
                    sendImageCacheUpdate(num, DataManager.profilePictureDir + num + "/avatar.png");
                }

            }
        }
    }

    /**
     * Null-safe entry point: a missing profile yields the default name unchanged.
     */
    public static String getNameOrDefault(Profile ph, String defaultName) {
        if (ph == null) {
            return defaultName;
        }
        return buildDisplayName(ph, defaultName);
    }

    /**
     * Joins first and last name with one space only when both are present, and falls back to the
     * default when the result has nothing but spaces. Examples: "Ann" and "Lee" give "Ann Lee";
     * null and "Lee" give "Lee"; "  " and null give the default. Only the space character is
     * stripped for this test.
     */
    public static String buildDisplayName(Profile ph, String defaultName) {
        String firstName = ph.getFirstName();
        String lastName = ph.getLastName();

        if (firstName == null || firstName.isEmpty()) {
            firstName = "";
        }

        String name = firstName;

        if (lastName != null && !lastName.isEmpty()) {
            if (!firstName.isEmpty()) {
                name += " ";
            }
            name += lastName;
        }
        String flat = name.replaceAll(" ", "");
        if (!flat.isEmpty()) {
            return name;
        }
        return defaultName;
    }

    /**
     * The current user's own number as kept in settings; every own-profile path keys storage and
     * broadcasts with it.
     */
    synchronized private String getIdentityDisplayName() {
        return getConfigurationService().getString("IDENTITY_DISPLAY_NAME.com.beint.zangi.core.c.b", "");
    }

    /**
     * Uploads one file to S3 and decides from its name what comes next. Completing "avatar" stores
     * state 4, sends the cache refresh when it is the last upload listed, and sends the names
     * through editOrAddProfile. Completing any other name stores state 3 and starts the avatar
     * upload from temp/avatar.png. So a full-image upload chains into the avatar upload, then the
     * server edit, and finally state 5 on success.
     */
    private class ProfileUploadTask implements Runnable {

        /**
         * Used only for the bucket check and create; the transfer itself goes through
         * transferUtility and the outer client.
         */
        private AmazonS3Client s3Client;
        Profile profile;
        String filePath;
        String userNumber;
        String fileName;

        private ProfileUploadTask(Profile _profile, String _filePath, String _userNumber, String _fileName) {
            s3Client = new AmazonS3Client(new BasicAWSCredentials(AppConstants.awsAccessKeyId,
                    AppConstants.apiSecret));
            this.filePath = _filePath;
            this.userNumber = _userNumber;
            this.fileName = _fileName;
            this.profile = _profile;
        }

        @Override
        public void run() {

            ErrorInfo ei = new ErrorInfo();
            File file = new File(filePath);
            try {
                configure(s3Client);
                // The outer client is the one wrapped by transferUtility, so it needs the
                // configured endpoint before the upload is queued.
                configure(ProfileManager.this.s3Client);
                if (!s3Client.doesBucketExist("whitel")) {
                    s3Client.createBucket("whitel/wisp/wispprofile");
                }
                TransferObserver upObserver = transferUtility.upload("whitel/wisp/wispprofile", userNumber + "/" + fileName, file);
                ProfileDownloadingItem item = new ProfileDownloadingItem();
                item.setId(upObserver.getId());
                item.setUserNumber(userNumber);
                item.setProfile(profile);
                item.setZipFilePath(filePath);
                item.setIsDownload(false);
                item.setFileName(fileName + ".png");
                // Added before the listener is attached, so a fast completion still finds the
                // record.
                uploadingItems.add(item);
                if (fileName.equalsIgnoreCase("avatar")) {
                    upObserver.setTransferListener(new TransferListener() {
                        @Override
                        public void onStateChanged(int id, TransferState state) {
                            switch (state) {
                                case COMPLETED: {
                                    for (ProfileDownloadingItem item : uploadingItems) {
                                        if (item.getId() == id) {
                                            Logger.info(tag, "PROF_ILE onStateChanged COMPLETED " + item.getUserNumber() + " id = " + id);
                                            Profile profile = item.getProfile();
                                            if (profile != null) {
                                                if (item.isDownload()) {
                                                    profile.setState(2);
                                                } else {
                                                    profile.setState(4);
                                                }
                                                updateProfile(profile, item.getUserNumber());
                                                boolean avatar = item.getFileName().equalsIgnoreCase("avatar.png");
                                                if (avatar && uploadingItems.size() == 1) {
                                                    sendImageCacheUpdate(item.getUserNumber(), item.getZipFilePath());
                                                }

                                                if (!item.isDownload() && avatar) {
                                                    // Sends the names with the stored image value; a
                                                    // successful response stores state 5.
                                                    editOrAddProfile(profile.getFirstName(), profile.getLastName(), profile.getImg(), false);
                                                }

                                            }
                                            uploadingItems.remove(item);
                                        }
                                    }
                                }
                                default:
                                    break;
                            }
                        }

                        @Override
                        public void onProgressChanged(int id, long current, long total) {
                            if (getAvailableSpace() <= total) {
                                transferUtility.deleteTransferRecord(id);
                                transferUtility.cancel(id);
                            } else {
                                if (total != 0) {
                                    int progress = (int) (100L * current / total);
                                    Logger.d(tag, "PROF_ILE onProgressChanged ========== " + progress + " and  id  =========  " + id);
                                    Logger.d(tag, "PROF_ILE onProgressChanged   =========  " + progress);
                                }
                            }
                        }

                        @Override
                        public void onError(int id, Exception ex) {
                            ex.printStackTrace();
                            synchronized (uploadingItems) {
                                for (ProfileDownloadingItem item : uploadingItems) {
                                    if (id == item.getId()) {
                                        Logger.error(tag, "PROF_ILE error id === " + item.getUserNumber() + " img = " + item.getProfile().getImg());
                                        if (item.isDownload()) {
                                            File file = new File(item.getZipFilePath());
                                            if (file.exists()) {
                                                file.delete();
                                            }
                                        } else {
                                            Profile profile = item.getProfile();
                                            profile.setState(3);
                                            if (getCurrentProfile() == null) {
                                                insertProfile(profile, item.getUserNumber());
                                            } else {
                                                updateProfile(profile, item.getUserNumber());
                                            }
                                        }
                                        transferUtility.cancel(id);
                                        transferUtility.deleteTransferRecord(id);
                                        uploadingItems.remove(item);
                                    }
                                }
                            }
                            Logger.error(tag, "PROF_ILE error id === " + id);
                            Logger.error(tag, "PROF_ILE onError");
                        }
                    });
                } else {
                    upObserver.setTransferListener(new TransferListener() {
                        @Override
                        public void onStateChanged(int id, TransferState state) {
                            switch (state) {
                                case COMPLETED: {
                                    for (ProfileDownloadingItem item : uploadingItems) {
                                        if (item.getId() == id) {
                                            Logger.info(tag, "PROF_ILE onStateChanged COMPLETED " + item.getUserNumber() + " id = " + id);
                                            Profile profile = item.getProfile();
                                            if (profile != null) {
                                                profile.setState(3);
                                                updateProfile(profile, item.getUserNumber());
                                                // Re-stores state 3 first, so a failure before the
                                                // avatar upload finishes leaves the profile for the
                                                // sweep to retry.
                                                uploadProfileImage(profile, DataManager.profilePictureDir + "temp/avatar.png", item.getUserNumber(), "avatar");
                                            }
                                            uploadingItems.remove(item);
                                        }
                                    }
                                }
                                default:
                                    break;
                            }
                        }

                        @Override
                        public void onProgressChanged(int id, long current, long total) {
                            // Same rule as the download listener: a transfer larger than the free
                            // space is dropped.
                            if (getAvailableSpace() <= total) {
                                transferUtility.deleteTransferRecord(id);
                                transferUtility.cancel(id);
                            } else {
                                if (total != 0) {
                                    int progress = (int) (100L * current / total);
                                    Logger.d(tag, "PROF_ILE onProgressChanged ========== " + progress + " and  id  =========  " + id);
                                    Logger.d(tag, "PROF_ILE onProgressChanged   =========  " + progress);
                                }
                            }
                        }

                        @Override
                        public void onError(int id, Exception ex) {
                            ex.printStackTrace();
                            // Failure of the full-image upload stores state 3 under the user's
                            // number, inserting when no current profile exists yet.
                            synchronized (uploadingItems) {
                                for (ProfileDownloadingItem item : uploadingItems) {
                                    if (id == item.getId()) {
                                        Logger.error(tag, "PROF_ILE error id === " + item.getUserNumber() + " img = " + item.getProfile().getImg());
                                        if (item.isDownload()) {
                                            File file = new File(item.getZipFilePath());
                                            if (file.exists()) {
                                                file.delete();
                                            }
                                        } else {
                                            Profile profile = item.getProfile();
                                            profile.setState(3);
                                            if (getCurrentProfile() == null) {
                                                insertProfile(profile, item.getUserNumber());
                                            } else {
                                                updateProfile(profile, item.getUserNumber());
                                            }
                                        }
                                        transferUtility.cancel(id);
                                        transferUtility.deleteTransferRecord(id);
                                        uploadingItems.remove(item);
                                    }
                                }
                            }
                            Logger.error(tag, "PROF_ILE error id === " + id);
                            Logger.error(tag, "PROF_ILE onError");
                        }
                    });
                }
            } catch (Exception e) {
                // Upload failures end here with only a log; the profile keeps whatever state was
                // stored before this task ran.
                Logger.error(tag, "!!!!!Fail to download file upload");
                ei.setMessage(e.getMessage());
                Logger.exception(tag, e.getMessage(), e);

            }
        }
    }

    /**
     * Clears the image on the server side first through editOrAddProfile, which runs
     * asynchronously and stores state 7 or 6 depending on the response, and then deletes the S3
     * object number/fileName with its own client. An exception during the delete is only logged,
     * and the state stored by the edit remains.
     */
    private class ProfileDeleteTask implements Runnable {

        private AmazonS3Client s3Client;
        Profile profile;
        String userNumber;
        String fileName;

        private ProfileDeleteTask(Profile _profile, String _userNumber, String _fileName) {
            s3Client = new AmazonS3Client(new BasicAWSCredentials(AppConstants.awsAccessKeyId,
                    AppConstants.apiSecret));
            this.userNumber = _userNumber;
            this.fileName = _fileName;
            this.profile = _profile;
        }

        @Override
        public void run() {
            ErrorInfo ei = new ErrorInfo();
            try {
                Logger.info(tag, "deleteObjectRequest  editOrAddProfile  start");
                // A null image with the avatar flag set marks this as a removal; a failed response
                // stores state 6, which the sweep re-sends.
                editOrAddProfile(profile.getFirstName(), profile.getLastName(), null, true);
                Logger.info(tag, "deleteObjectRequest  editOrAddProfile  end");
                configure(s3Client);
                if (!s3Client.doesBucketExist("whitel")) {
                    s3Client.createBucket("whitel");
                }
                Logger.info(tag, "deleteObjectRequest  start");
                // Uses the same bucket string and key layout as the uploads, so it removes the
                // object that ProfileUploadTask stored under that name.
                DeleteObjectRequest deleteObjectRequest = new DeleteObjectRequest("whitel/wisp/wispprofile", userNumber + "/" + fileName);
                s3Client.deleteObject(deleteObjectRequest);
                Logger.info(tag, "deleteObjectRequest  end");

            } catch (Exception e) {
                Logger.error(tag, "!!!!!Fail to delete file");
                ei.setMessage(e.getMessage());
                Logger.exception(tag, e.getMessage(), e);

            }
        }
    }

    private class ErrorInfo {
        String message = null;
        Uri uri = null;

        public void setMessage(String value) {
            message = value;
        }
    }

}
