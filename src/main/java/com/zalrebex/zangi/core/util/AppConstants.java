package com.zalrebex.zangi.core.util;

/**
 * Setting keys, intent extras and broadcast actions shared by the core and the screens.
 */
public class AppConstants {
    public static final String missedCallsTitle = "com.zalrebex.wisp.MISSED_CALLS_COUNT";
    public static final String syncDoneKey = "com.zalrebex.wisp.CONTACTS_SYNC_DONE";
    public static final String syncingKey = "com.zalrebex.wisp.CONTACTS_SYNCING";
    public static final String lastSyncTimeKey = "lastSyncTime";
    public static final String serviceUrlKey = "com.zalrebex.wisp.SERVICE_URL";
    public static final String ratesUrlKey = "com.zalrebex.wisp.RATES_URL";
    public static final String mapUrlKey = "com.zalrebex.wisp.MAP_URL";
    public static final String stickerGroupsKey = "com.zalrebex.wisp.STICKER_GROUPS";
    public static final String stickerBucketReadyAction = "com.zalrebex.wisp.STICKER_BUCKET_READY";
    public static final String stickerBucketReadyKey = "com.zalrebex.wisp.STICKER_BUCKET_READY_SUCCESS";
    public static final String s3UrlKey = "com.zalrebex.wisp.S3_URL";
    public static final String unreadMsgAction = "com.zalrebex.wisp.UNREAD_MSG";
    public static final String pinCodeFromSmsAction = "com.zalrebex.wisp.PIN_CODE_FROM_SMS";
    public static final String firstLoginSuccessKey = "com.zalrebex.wisp.FIRST_LOGIN_SUCCESS";
    public static final String languageCodeKey = "com.zalrebex.wisp.LANGUAGE_CODE";
    public static final String PREFS_REFERRAL_CODE_KEY = "com.zalrebex.wisp.REFERRAL_CODE";
    public static final String passwordStatusKey = "com.zalrebex.wisp.PASSWORD_STATUS.";
    public static final boolean WEB_RECENT_CALLS_ENABLED = true;
    /**
     * The app's S3 keys: placeholders, as the replacement server takes any signature.
     */
    public static final String awsAccessKeyId = "AKIAWISPPLACEHOLDER0";
    public static final String apiSecret = "wispPlaceholderSecretKey0000000000000000";

    public static final boolean resellerMode = false;
}
