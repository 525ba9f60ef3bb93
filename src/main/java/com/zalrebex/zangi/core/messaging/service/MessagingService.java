/*
 * Runs chat messaging on top of the wrapper that MessageCallback is registered with. Incoming
 * wrapper events become stored messages, status changes and local broadcasts. Text, location,
 * sticker, seen, typing, online-status and group commands go back out through the same wrapper.
 * Media files travel through Amazon S3 with the AWS TransferUtility: each transfer gets a
 * TransferRecord in a shared list, and the transfer listener matches it by id to finish the
 * message once the file is complete. Three low-priority resender threads retry unsent messages,
 * seen receipts and stuck file transfers on a growing back-off, and a group check thread replays
 * group changes the server has not confirmed yet. startService sets the running flag, which every
 * resender loop and startGroupCheck need.
 */
package com.zalrebex.zangi.core.messaging.service;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import com.amazonaws.AmazonClientException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.zalrebex.wisp.R;
import com.zalrebex.zangi.App;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.InstMessageType;
import com.zalrebex.zangi.core.MessageEvent;
import com.zalrebex.zangi.core.MessageEventType;
import com.zalrebex.zangi.core.model.attachment.Attachment;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.GroupAvatarTransfer;
import com.zalrebex.zangi.core.model.sms.GroupInfo;
import com.zalrebex.zangi.core.model.sms.GroupMember;
import com.zalrebex.zangi.core.model.sms.InstMessageRequestStatus;
import com.zalrebex.zangi.core.model.sms.InstantMessage;
import com.zalrebex.zangi.core.model.sms.MessageSeen;
import com.zalrebex.zangi.core.model.sms.MsgNotification;
import com.zalrebex.zangi.core.model.sms.OnlineStatus;
import com.zalrebex.zangi.core.model.sms.TransferRecord;
import com.zalrebex.zangi.core.model.sms.ZangiFileInfo;
import com.zalrebex.zangi.core.model.sms.ZangiGroupChatJson;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.service.SignallingService;
import com.zalrebex.zangi.core.service.StorageService;
import com.zalrebex.zangi.core.service.ContactService;
import com.zalrebex.zangi.core.service.MessageService;
import com.zalrebex.zangi.core.signal.SignalManager;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.AppInitializer;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.NamedTimer;
import com.zalrebex.zangi.core.util.PhoneNumbers;
import com.zalrebex.zangi.core.util.PhoneUtils;
import com.zalrebex.zangi.core.util.video.Media;
import com.zalrebex.zangi.core.util.video.VideoCompressor;
import com.zalrebex.zangi.core.wrapper.MessageEventListener;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Besides getStorageService(), the class keeps its own storage reference in conversationStore,
 * taken from App at construction; the two are used side by side for messages, conversations and
 * groups.
 */
public class MessagingService extends BaseManager implements MessageService {

    private static final String TAG = MessagingService.class.getCanonicalName();
    /**
     * Each resender thread is also its own monitor. The thread waits on itself, and
     * notifyResenders locks the same object to end that wait before the back-off runs out. A null
     * field means no resender of that kind has been started yet.
     */
    private Thread resendThread = null;
    private Thread seenResendThread = null;
    private Thread fileResendThread = null;
    private ObjectMapper jsonMapper = null;
    /**
     * Group avatar and image transfers, matched by transfer id in groupAvatarListener. They are
     * kept apart from transferRecords because they run on groupTransferUtility, and a
     * copy-on-write list is used because the upload thread and the listener callbacks touch it
     * separately.
     */
    private List<GroupAvatarTransfer> groupAvatarTransfers;
    private TransferListener transferListener;
    private TransferListener groupAvatarListener;
    /**
     * Last typing state sent. It lets sendTypingStatus drop a "stopped typing" call when no
     * "typing" notice went out before it.
     */
    private boolean typingSent = false;
    /**
     * Wait in milliseconds that a resender uses once its back-off has reached its last step while
     * the app is in the background: 60,000 ms instead of that step's 10,000 ms.
     */
    private int backgroundWaitMs = 60000;
    private Conversation currentConversation;

    /**
     * Scratch counter for uniqueFileName. It is reset to 0 after each free name is found, so one
     * lookup does not start from where the last one ended.
     */
    int fileNameCounter = 0;
    private Context context;
    private SignallingService signallingService;
    private ContactService contactService;
    private StorageService conversationStore;
    private AmazonS3Client s3Client;
    private TransferUtility transferUtility;
    TransferUtility groupTransferUtility;
    private GroupCheckThread groupCheckThread;
    /**
     * Set by startService and cleared by stopService. Every resender loop tests it on each pass,
     * and startGroupCheck starts nothing while it is false.
     */
    private boolean running = false;
    /**
     * Loop flags for the three resenders. A start method starts a thread only while its flag is
     * false, and the loop clears the flag once it finds nothing left to do. notifyResenders also
     * clears the message and file flags before restarting a resender that was never created.
     */
    private boolean seenResending = false;
    private boolean messageResending = false;
    private boolean fileResending = false;
    /**
     * Set from outside through setInBackground. While true, every new incoming message raises a
     * notification, and markMessagesSeen calls that pass whenBackground do nothing.
     */
    private boolean inBackground = false;
    /**
     * currentJid is the chat the user has open. It decides which typing notices are forwarded,
     * whether a new message counts as notifying, and where typing and status requests go.
     * previousJid keeps the value that setCurrentConversation replaced.
     */
    private String previousJid;
    private String currentJid;

    /**
     * Serializes decoding and re-saving downloaded images. Completion callbacks for several
     * transfers could otherwise write into tempDir at the same time.
     */
    private final Object fileLock = new Object();

    /**
     * Stage of a media file, sent with each progress broadcast. broadcastMediaProgress picks the
     * download, upload or convert action from it.
     */
    public static enum MediaFileState {COMPRESSING, COMPRESSED, UPLOADING, DOWNLOADING, UPLOADED, DOWNLOADED, COMPRESS_FAILED, DOWNLOAD_FAILED, UPLOAD_FAILED}

    ;
    /**
     * Uploads and downloads in flight, one record per started transfer. Upload threads add to it,
     * and the transfer listener removes from it. hasPendingUpload and the file resender read it
     * from their own threads, which is why a copy-on-write list is used.
     */
    private final List<TransferRecord> transferRecords = new CopyOnWriteArrayList<TransferRecord>();

    /**
     * Takes the storage, signalling and contact services from App. It registers a MessageCallback
     * so that wrapper events reach onMessageEvent. It then builds one S3 client shared by two
     * TransferUtility instances: one for chat files with transferListener, and one for group
     * avatars with groupAvatarListener.
     */
    public MessagingService() {
        context = ZangiApplication.getContext();
        jsonMapper = new ObjectMapper();
        // Lets the Jackson parser accept a backslash before any character. Incoming JSON with
        // nonstandard escapes then still parses, instead of falling into the raw-string fallback
        // in onMessageEvent.
        jsonMapper.configure(JsonParser.Feature.ALLOW_BACKSLASH_ESCAPING_ANY_CHARACTER, true);
        conversationStore = App.getInstance().getStorageService();
        signallingService = App.getInstance().getSignallingService();
        contactService = App.getInstance().getContactService();
        ZangiWrapper.setMsgCallBack(new MessageCallback(this));

        ClientConfiguration clientConfiguration = new ClientConfiguration();
        // Caps parallel S3 connections at one below API 18 and at three from API 18 up.
        if (android.os.Build.VERSION.SDK_INT < 18) {
            clientConfiguration.setMaxConnections(1);
        } else {
            clientConfiguration.setMaxConnections(3);
        }

        s3Client = new AmazonS3Client(new BasicAWSCredentials(AppConstants.awsAccessKeyId, AppConstants.apiSecret), clientConfiguration);
        // Buckets are named in the path, as the app's bucket names hold slashes.
        s3Client.setS3ClientOptions(new S3ClientOptions().withPathStyleAccess(true));
        // The listener is built right after the utility, so transferListener already exists when
        // UploadTask or downloadMedia attaches it to an observer.
        transferUtility = new TransferUtility(s3Client, context.getApplicationContext());
        initTransferListener();

        groupTransferUtility = new TransferUtility(s3Client, context.getApplicationContext());
        groupAvatarTransfers = new CopyOnWriteArrayList<>();
        initGroupAvatarListener();
    }

    /**
     * Builds the listener for chat file transfers. Each callback looks up the TransferRecord by
     * transfer id in transferRecords, and events for ids not in the list do nothing except the
     * low-space check. downloadMedia calls this again before each download and replaces the field.
     * Every instance still shares the same record list, so older observers keep working through
     * their own instance.
     */
    private void initTransferListener() {
        transferListener = new TransferListener() {
            // Called whenever the transfer state changes
            @Override
            public void onStateChanged(int id, TransferState state) {
                // Only COMPLETED is handled here; errors come through onError. A finished download
                // completes the local file and the message, while a finished upload is checked
                // against S3 before its chat message is sent.
                if (state == TransferState.COMPLETED) {
                    for (int i = 0; i < transferRecords.size(); i++) {
                        if (id == transferRecords.get(i).getTransferId()) {
                            final TransferRecord record = transferRecords.get(i);
                            if (record.isDownload()) {
                                // The download wrote into record.getFile(), so that path becomes
                                // the message's file path before any of the type-specific work
                                // below reads it.
                                record.getMessage().setFilePath(record.getFile().getPath());

                                if (record.getMessage().getMsgType() == ZangiMessage.MessageType.IMAGE) {

                                    try {
                                        // Decodes the downloaded image, limited by IMAGE_MAX_SIZE,
                                        // and saves that copy under tempDir with the message's
                                        // file name. An IOException only prints its stack trace,
                                        // and the download still counts as received.
                                        synchronized (fileLock) {
                                            Bitmap bitmapImage = AppInitializer.decodeBitmap(record.getMessage().getFilePath(), AppInitializer.IMAGE_MAX_SIZE);
                                            AppInitializer.saveBitmap(DataManager.tempDir + record.getMessage().getFileName(), bitmapImage);
                                        }
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }

                                    record.getMessage().setFileDuration(0);
                                } else if (record.getMessage().getMsgType() == ZangiMessage.MessageType.VIDEO) {
                                    // Video gets its thumbnails built and its duration read
                                    // through MediaPlayer. MediaPlayer.create returns null when
                                    // the file cannot be opened, which leaves the duration at 0.
                                    record.getMessage().createThumbnails(context);

                                    MediaPlayer mp = MediaPlayer.create(context, Uri.parse(record.getMessage().getFilePath()));
                                    int duration = 0;
                                    if (mp != null) {
                                        duration = mp.getDuration();
                                        // The player is released at once, since it was only needed
                                        // to read the duration.
                                        mp.release();
                                    }
                                    record.getMessage().setFileDuration(duration);

                                } else {
                                    record.getMessage().setFileDuration(0);

                                }

                                // Marks the message as received, stores it and broadcasts the
                                // update before the slower clean-up and S3 work below.
                                record.getMessage().setStatus(ZangiMessage.STATUS_USER_RECEIVED);
                                getStorageService().updateMessage(record.getMessage());
                                broadcastMessageUpdate(record.getMessage());

                                final String s3Key = record.getKey();

                                Logger.debug(TAG, "DELIVERED_ITEM ==== " + getStorageService().getMessageByMsgId(record.getMsgId()).getMsg());

                                // Tell the media scanner about the new file so that it is immediately available to the user.
                                Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                                Uri contentUri = Uri.fromFile(record.getFile());
                                mediaScanIntent.setData(contentUri);
                                context.sendBroadcast(mediaScanIntent);

                                ZangiMessage.MessageType type = record.getMessage().getMsgType();
                                switch (type) {
                                    case IMAGE:
                                    case VIDEO:

                                        // Image and video keep a preview file at getThumbPath
                                        // until the full file arrives; that file is deleted here
                                        // once the download is complete.
                                        String tmpFilePath = record.getMessage().getThumbPath();
                                        File tmpFile = new File(tmpFilePath);

                                        if (tmpFile.exists())
                                            tmpFile.delete();
                                        break;
                                    default:
                                        break;
                                }

                                // The record is removed before the delete thread starts. Later
                                // progress or error callbacks for this id then find nothing to act
                                // on, and hasPendingUpload stops counting the message.
                                transferRecords.remove(record);

                                // S3 calls are network work, so they run on their own thread
                                // rather than inside the listener callback.
                                new Thread("AmazonDeleteThread") {
                                    @Override
                                    public void run() {
                                        try {

                                            broadcastMediaProgress(100, MediaFileState.DOWNLOADED, record.getMsgId(), record.getMessage().getMsgTypeOrdinal());

                                            // isValidFile gates the delete. When the local file is
                                            // not usable, the message is marked failed and the S3
                                            // object is left where it is.
                                            if (!record.getMessage().isValidFile()) {
                                                Logger.error(TAG, "FILE NOT YET DOWNLOADED, CANT DELETE");
                                                record.getMessage().setStatus(ZangiMessage.STATUS_FAILED);
                                                getStorageService().updateMessage(record.getMessage());
                                                broadcastMessageUpdate(record.getMessage());

                                            } else {
                                                Logger.debug(TAG, "DELETED_ITEM ==== " + getStorageService().getMessageByMsgId(record.getMsgId()).getMsg());
                                                Logger.debug(TAG, "!!!!!S3Delete" + s3Key);
                                                // Only one-to-one files are deleted from S3 after
                                                // download; for group transfers the object is left
                                                // in place.
                                                if (!record.isGroup()) {
                                                    s3Client.deleteObject("whitel/wisp/wispfiletransfer", s3Key);
                                                }

                                                broadcastMediaProgress(100, MediaFileState.DOWNLOADED, record.getMsgId(), record.getMessage().getMsgTypeOrdinal());
                                            }
                                        } catch (Exception ex) {
                                            // Any exception from S3 or storage here marks the
                                            // message failed, even though the local file has
                                            // already been written.
                                            markFileFailed(record.getMessage());
                                            Logger.exception(TAG, "Can't delete file from amazon " + s3Key + ex.getMessage(), ex);
                                        }

                                    }
                                }.start();
                            } else {
                                // Upload branch. The message gets its remote path as sender, slash
                                // and message id, for example "alice/msgId123". It is stored as
                                // STATUS_NOT_SENT and broadcast before the S3 check, so the UI
                                // already shows the upload as finished but not yet sent.
                                long currentTime = System.currentTimeMillis();

                                Logger.debug("UPDATE_MESSAGE_DUR", "START_UPDATE  =========  " + currentTime);

                                record.getMessage().setFileRemotePath(record.getMessage().getFrom() + "/" + record.getMessage().getMsgId());

                                record.getMessage().setStatus(ZangiMessage.STATUS_NOT_SENT);
                                getStorageService().updateMessage(record.getMessage());
                                broadcastMessageUpdate(record.getMessage());
                                long updatedTime = System.currentTimeMillis();

                                Logger.debug("UPDATE_MESSAGE_DUR", "END_UPDATE  =========  " + (updatedTime - currentTime));

                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            String bucket;
                                            // Group files are checked in the group transfer bucket
                                            // path extended by the conversation jid; one-to-one
                                            // files are checked in the shared transfer bucket.
                                            if (record.isGroup()) {
                                                bucket = "whitel/wisp/wispgroupfiletransfer/" + record.getConversationJid();
                                            } else {
                                                bucket = "whitel/wisp/wispfiletransfer";
                                            }

                                            // getObjectMetadata throws for a key that does not
                                            // exist, and the catch below then marks the message
                                            // failed. Checking the size guards against a partial
                                            // object: a 2,048,000-byte file whose object reports
                                            // 2,048,000 bytes is sent, while an object of
                                            // 1,900,000 bytes marks it failed.
                                            long size = s3Client.getObjectMetadata(bucket, record.getKey()).getContentLength();
                                            long realSize = record.getMessage().getFileSize();

                                            // the uploaded object must be complete before the message is sent
                                            if (s3Client.doesObjectExist(bucket, record.getKey()) && size == realSize) {
                                                // sendMessage sends at once when registered and
                                                // starts the message resender. The resender keeps
                                                // checking this message's status until the server
                                                // reports it.
                                                sendMessage(record.getMessage());
                                                broadcastMediaProgress(100, MediaFileState.UPLOADED, record.getMsgId(), record.getMessage().getMsgTypeOrdinal());

                                                ZangiMessage.MessageType type = record.getMessage().getMsgType();
                                                switch (type) {
                                                    case IMAGE:
                                                    case VIDEO:

                                                        // After a successful send, the temporary copy of an
                                                        // image or video is deleted. The original file stays
                                                        // at the path that the send methods kept in extra.
                                                        String tmpFilePath = record.getMessage().getTmpFilePath();
                                                        File tmpFile = new File(tmpFilePath);

                                                        if (tmpFile.exists())
                                                            tmpFile.delete();
                                                        break;
                                                    default:
                                                        break;
                                                }
                                            } else {
                                                markFileFailed(record.getMessage());
                                            }
                                        } catch (Exception ex) {
                                            Logger.error(TAG, ex.getMessage());
                                            markFileFailed(record.getMessage());
                                        }
                                        // The record is removed whether the check passed or not,
                                        // so hasPendingUpload no longer counts this message.
                                        transferRecords.remove(record);
                                    }
                                }).start();

                            }
                        }
                    }

                }

            }


            // Runs on every progress step. It first compares the free space on external storage
            // with the transfer's total size, and when space is not larger it broadcasts
            // FULL_MEMORY and cancels, for uploads as well as downloads. For example, 40,000,000
            // free bytes against a 50,000,000-byte total cancels the transfer, while a
            // 30,000,000-byte total goes on.
            @Override
            public void onProgressChanged(int id, long current, long total) {
                if (getAvailableSpace() <= total) {
                    broadcastFullMemory();
                    transferUtility.deleteTransferRecord(id);
                    transferUtility.cancel(id);
                } else {
                    int percentage = 0;
                    // The product is taken in long before the cast, then integer-divided: 512 of
                    // 2,048 bytes gives 51,200 / 2,048 = 25. A total of 0 leaves the percentage at
                    // 0 instead of dividing by zero.
                    if (total > 0) {
                        percentage = (int) (current * 100 / total);
                    }

                    for (int i = 0; i < transferRecords.size(); i++) {
                        if (id == transferRecords.get(i).getTransferId()) {

                            TransferRecord record = transferRecords.get(i);

                            // Direction picks the state sent with the same percentage: DOWNLOADING
                            // for downloads, UPLOADING for uploads.
                            if (record.isDownload()) {
                                broadcastMediaProgress(percentage, MediaFileState.DOWNLOADING, record.getMsgId(), record.getMessage().getMsgTypeOrdinal());

                            } else {
                                broadcastMediaProgress(percentage, MediaFileState.UPLOADING, record.getMsgId(), record.getMessage().getMsgTypeOrdinal());
                            }
                        }
                    }
                }
            }

            // For a failed transfer, the message is marked failed, the transfer is cancelled and
            // the utility's stored record deleted, and the TransferRecord is removed. The file
            // resender and hasPendingUpload then treat the message as no longer in flight.
            @Override
            public void onError(int id, Exception ex) {
                ex.printStackTrace();
                for (int i = 0; i < transferRecords.size(); i++) {

                    if (id == transferRecords.get(i).getTransferId()) {
                        markFileFailed(transferRecords.get(i).getMessage());
                        transferUtility.cancel(id);
                        transferUtility.deleteTransferRecord(id);
                        transferRecords.remove(transferRecords.get(i));
                    }
                }

            }

        };
    }

    /**
     * Free bytes on the external storage root: available blocks times block size, for example
     * 1,000 blocks of 4,096 bytes give 4,096,000. Both values are held in long before they are
     * multiplied, so the product does not overflow int on large volumes.
     */
    public long getAvailableSpace() {
        File path = Environment.getExternalStorageDirectory();
        StatFs stat = new StatFs(path.getAbsolutePath());
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        return availableBlocks * blockSize;
    }


    /**
     * When isConnected is true, the resenders are woken or restarted; false does nothing.
     */
    public void onConnectionChanged(boolean isConnected) {
        if (isConnected) {
            notifyResenders();
        }
    }


    /**
     * Wakes the resenders and starts a new group check pass. startGroupCheck does nothing unless
     * running is set.
     */
    @Override
    public void resumeResending() {
        notifyResenders();
        startGroupCheck();
    }

    /**
     * Cuts short the current back-off wait of each resender. The seen resender is only woken,
     * never started here, because starting it needs a jid and a message id. For the message and
     * file resenders, a null thread means none was ever created, so the flag is cleared and the
     * start method is called; that method starts a thread only when storage holds work for it.
     */
    private void notifyResenders() {
        if (seenResendThread != null) {
            synchronized (seenResendThread) {
                seenResendThread.notify();
            }
            Logger.debug(TAG, "resend threads notified");
        }

        if (resendThread != null) {
            synchronized (resendThread) {
                resendThread.notify();
            }
            Logger.debug(TAG, "resend threads notified");
        } else {
            messageResending = false;
            startMessageResender();
        }

        if (fileResendThread != null) {
            synchronized (fileResendThread) {
                fileResendThread.notify();
            }
            Logger.debug(TAG, "file rework threads notified");
        } else {
            fileResending = false;
            startFileResender();
        }
    }

    /**
     * Entry point for every wrapper event, reached through MessageCallback. Null events, events
     * without a type, and roster, presence and end events are dropped. Instant messages carry
     * seen, online, typing and group notices, and result messages confirm seen receipts and group
     * commands. Every other type is parsed as a chat message and handled by a switch on the event
     * type, after looking up the stored copy by message id.
     */
    public void onMessageEvent(MessageEvent event) {
        if (event == null || event.getEventType() == null ||
                event.getEventType().equals(MessageEventType.RTMP_CHAT_EVENT_TYPE_ROSTER)
                || event.getEventType().equals(MessageEventType.RTMP_CHAT_EVENT_TYPE_PRESENCE)
                || event.getEventType().equals(MessageEventType.RTMP_CHAT_EVENT_END)) {
            return;
        }

        MessageEventType type = event.getEventType();
        Logger.debug(TAG, "!!!!!Message type = " + type);
        Logger.debug(TAG, "!!!!!MessageEvent from server " + event.getMessage());

        if (type.equals(MessageEventType.RTMP_CHAT_EVENT_TYPE_INST_MESSAGE)) {

            try {
                // Group create and info events arrive as instant messages, so they are applied
                // first. If the body then fails to parse as an InstantMessage, the catch only logs
                // it, and the group change has already been made.
                handleGroupEvent(event);

                InstantMessage inst = jsonMapper.readValue(event.getMessage(), new TypeReference<InstantMessage>() {
                });
                if (event.getInstMessageType().equals(InstMessageType.ZLMessage_SEEN)) {
                    handleSeen(inst);
                } else if (event.getInstMessageType().equals(InstMessageType.ZLUser_ONLINESTATUS)) {
                    // Online status goes out unchanged as the parsed instant message object in the
                    // broadcast.
                    Intent intent = new Intent("com.zalrebex.wisp.INST_MESSAGES_RECEIVED");
                    intent.putExtra("com.zalrebex.wisp.INST_MESSAGE_OBJECT", inst);
                    context.sendBroadcast(intent);
                } else if (!PhoneUtils.isNullOrEmpty(getCurrentJid()) && inst != null && !PhoneUtils.isNullOrEmpty(inst.getFrom())
                        && (getCurrentJid().startsWith(inst.getFrom()) || !PhoneUtils.isNullOrEmpty(inst.getAlias()) && getCurrentJid().startsWith(inst.getAlias()))) {
                    // Typing notices are forwarded only for the open chat. The current jid must
                    // start with the sender or, when an alias is set, with the alias: a current
                    // jid "abc-room" matches sender "abc", and sender "xyz" is ignored.
                    Intent intent2 = new Intent("com.zalrebex.wisp.INST_MESSAGES_RECEIVED");
                    // Composing sends typing 1 and paused sends typing 0. Any other instant type
                    // for the open chat is still broadcast, with no typing extra.
                    if (event.getInstMessageType().equals(InstMessageType.ZLMessage_COMPOSING)) {
                        intent2.putExtra("com.zalrebex.wisp.typing", 1);
                    } else if (event.getInstMessageType().equals(InstMessageType.ZLMessage_PAUSED)) {
                        intent2.putExtra("com.zalrebex.wisp.typing", 0);
                    }
                    context.sendBroadcast(intent2);
                }
            } catch (Exception e) {
                Logger.exception(TAG, e.getMessage(), e);
            }

        } else if (type.equals(MessageEventType.RTMP_CHAT_EVENT_TYPE_INST_RESULT_MESSAGE)) {

            try {

                // A seen result goes to processSeenRequest. It sets the seen-delivered flag that
                // the seen resender checks before it stops.
                if (event.getInstMessageType().equals(InstMessageType.ZLMessage_SEEN)) {
                    InstantMessage inst = jsonMapper.readValue(event.getMessage(), new TypeReference<InstantMessage>() {
                    });
                    processSeenRequest(inst);
                }

                // Every result event is also offered to handleGroupCommand, whatever its type;
                // that method ignores types it does not handle.
                handleGroupCommand(event);

            } catch (Exception ex) {
                Logger.exception(TAG, ex.getMessage(), ex);
            }

        } else {

            ZangiMessage messageObj;
            String from;

            try {
                // Chat payloads are parsed as the message model. On failure, the catch falls back
                // to the constructor that takes the raw string and our user name.
                messageObj = jsonMapper.readValue(event.getMessage(), new TypeReference<ZangiMessage>() {
                });

                from = messageObj.getFrom();
                if (type.equals(MessageEventType.RTMP_CHAT_EVENT_TYPE_TXT_MESSAGE)) {
                    // An incoming text is addressed to us, and its chat key is set by base type.
                    // One-to-one chats use the sender. Groups split the sender at the slash:
                    // "alice/room7" becomes sender "alice" and chat "room7". Any other base type
                    // returns from the whole method.
                    messageObj.setTo(getIdentityUsername());
                    switch (messageObj.getBaseType()) {
                        case SINGLE_CHAT:
                            messageObj.setChat(messageObj.getFrom());
                            break;
                        case GROUP_CHAT:
                            // A group sender without a slash keeps the chat value it was parsed
                            // with.
                            if (messageObj.getFrom() != null && messageObj.getFrom().contains("/")) {
                                String[] names = messageObj.getFrom().split("/");
                                messageObj.setChat(names[1]);
                                messageObj.setFrom(names[0]);
                            }
                            break;
                        default:
                            return;
                    }
                }
            } catch (Exception ex) {
                Logger.exception(TAG, ex.getMessage(), ex);

                messageObj = new ZangiMessage(event.getMessage(), getIdentityUsername());
                from = messageObj.getFrom();

            }

            // Stored copy of the same message id. It is null for ids not yet in storage, such as a
            // new incoming message.
            final ZangiMessage msgObj = getStorageService().getMessageByMsgId(messageObj.getMsgId());

            switch (type) {
                case RTMP_CHAT_EVENT_TYPE_TXT_MSG_SERVER_RECIEVED:
                    if (msgObj != null) {
                        // When the payload has both its block flag and its user flag false, the
                        // payload is broadcast as a non-user notice before the status update.
                        if (!messageObj.isBlock() && !messageObj.isZangi()) {
                            Intent intent = new Intent("com.zalrebex.wisp.NOT_ZANGI_USER");
                            intent.putExtra("com.zalrebex.wisp.SERIALIZABLE_OBJECT", messageObj);
                            context.sendBroadcast(intent);
                        }
                        // Only a status below SERVER_DELIVERED is raised, so a message already at
                        // or above it keeps its status. File messages have msgInfo cleared, which
                        // drops the thumbnail info that sendImage put there.
                        if (msgObj.getMsgStatus() < ZangiMessage.STATUS_SERVER_DELIVERED) {
                            msgObj.setStatus(ZangiMessage.STATUS_SERVER_DELIVERED);
                            msgObj.setDelivered(true);
                            if (msgObj.isFileMessage()) {
                                msgObj.setMsgInfo("");
                            }
                            getStorageService().updateMessage(msgObj);
                            broadcastMessageUpdate(msgObj);
                        }
                    }
                    break;
                // Delivery to the recipient sets USER_DELIVERED without comparing statuses. The
                // wrapper is told processing ended for the id even when no stored copy exists.
                case RTMP_CHAT_EVENT_TYPE_TXT_MSG_DELIVERED:

                    if (msgObj != null) {
                        msgObj.setStatus(ZangiMessage.STATUS_USER_DELIVERED);
                        msgObj.setUnread(false);
                        msgObj.setDelivered(true);

                        if (msgObj.isFileMessage()) {
                            msgObj.setMsgInfo("");
                        }

                        getStorageService().updateMessage(msgObj);
                        broadcastMessageUpdate(msgObj);
                    }
                    ZangiWrapper.messageProcessEnd(messageObj.getMsgId());
                    break;
                case RTMP_CHAT_EVENT_TYPE_TXT_MSG_CHECK_DELIVERY_RESPONSE:
                    // A delivery check response does not touch incoming messages. For outgoing
                    // messages, or ids not in storage, the wrapper is told processing ended, and a
                    // stored copy is marked delivered.
                    if (msgObj != null && msgObj.isIncoming()) {
                        break;
                    }

                    ZangiWrapper.messageProcessEnd(messageObj.getMsgId());
                    if (msgObj != null) {
                        msgObj.setUnread(false);
                        msgObj.setDelivered(true);
                        msgObj.setStatus(ZangiMessage.STATUS_USER_DELIVERED);
                        getStorageService().updateMessage(msgObj);
                        broadcastMessageUpdate(msgObj);
                    }
                    break;
                case RTMP_CHAT_EVENT_TYPE_TXT_MESSAGE: {
                    final String fromFinal = from;
                    final ZangiMessage finalMessageObj = messageObj;

                    // The delivered reply is sent for every incoming text event, repeats included.
                    // It is built from a bare message holding only the id, the sender and, when
                    // the original had it, the FAKE type.
                    ZangiMessage messageTemp = new ZangiMessage();
                    messageTemp.setMsgId(messageObj.getMsgId());
                    if (messageObj.getMsgType().equals(ZangiMessage.MessageType.FAKE)) {
                        messageTemp.setMsgType("FAKE");
                    }
                    messageTemp.setFrom(fromFinal);
                    sendDeliveredReply(messageTemp);

                    // FAKE messages stop after the reply: nothing is stored, broadcast or notified
                    // for them.
                    if (!messageObj.getMsgType().equals(ZangiMessage.MessageType.FAKE)) {
                        boolean isNotification = false;
                        String fromJid = finalMessageObj.getFrom();
                        String userName = PhoneNumbers.stripMsgDomain(fromJid);

                        // An id already in storage marks a repeat. The switch breaks before
                        // storing, broadcasting or notifying again, so every code below runs only
                        // for new messages.
                        ZangiMessage msg = getStorageService().getMessageByMsgId(finalMessageObj.getMsgId());
                        boolean isExist = false;
                        if (msg != null) {
                            isExist = true;
                        }

                        if (!isExist) {
                            finalMessageObj.setIncoming(true);
                            // A notification is due when the screen is off or locked, the app is
                            // in the background or a call is active. Otherwise it is due only when
                            // the message belongs to a chat other than the open one.
                            isNotification = !(ZangiApplication.isDeviceScreenOn() && !App.getInstance().isScreenLocked() && !inBackground && !SignalManager.isInCall());
                            if (!isNotification) {
                                if (!finalMessageObj.getChat().equals(getCurrentJid())) {
                                    isNotification = true;
                                }
                            }
                            // For file messages, extra holds the stripped sender and the message
                            // id joined by a slash, matching the remote path the sender uploaded
                            // to.
                            if (finalMessageObj.isFileMessage()) {
                                finalMessageObj.setExtra(userName + "/" + finalMessageObj.getMsgId());
                            }

                            Logger.debug(TAG, "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!isNotification=" + isNotification);

                            // Unread follows the notification decision. The conversation is saved
                            // before the mute check, so a muted chat still stores the message and
                            // only the notification is dropped.
                            finalMessageObj.setUnread(isNotification);
                            Conversation cn = saveIncomingToConversation(finalMessageObj);
                            Attachment attachment = App.getInstance().getNotificationService().getAttachment(cn);
                            if (attachment != null && attachment.isMuted())
                                isNotification = false;
                        } else {
                            break;
                        }

                        // processGroupMessage may rewrite the text of group event messages and
                        // update the stored group; one-to-one messages come back unchanged.
                        final ZangiMessage processed = processGroupMessage(finalMessageObj);
                        final MsgNotification mn = new MsgNotification();
                        ZangiContact zc = null;
                        String uName;

                        // A sender equal, ignoring case, to the fixed service name keeps that
                        // name; any other sender has its domain stripped by PhoneNumbers.
                        if (processed.getFrom().equalsIgnoreCase("wisp")) {
                            uName = "wisp";
                        } else {
                            uName = PhoneNumbers.stripMsgDomain(processed.getFrom());
                        }

                        if (getStorageService() != null) {
                            zc = getStorageService().getContact(uName);
                        }
                        Conversation chat = null;
                        // Group notifications use the conversation's display name, jid and number.
                        // When no conversation is returned, all three are empty strings.
                        if (processed.getBaseType() == ZangiMessage.MessageBaseType.GROUP_CHAT) {
                            chat = getStorageService().getOrCreateConversation(processed.getChat());
                            mn.setGroup(true);

                            if (chat != null) {
                                mn.setName(chat.getDisplayName());
                                mn.setJid(chat.getJid());
                                mn.setUsername(chat.getNumber());

                            } else {
                                mn.setName("");
                                mn.setJid("");
                                mn.setUsername("");
                            }

                        } else {

                            mn.setGroup(false);

                            mn.setJid(processed.getFrom());
                            // parseLong returns -1 for a name that is not a number, so a
                            // non-numeric name such as "abc" is shown as it is. A numeric name
                            // such as "12345" shows the stored contact's name when a contact
                            // exists, and the number otherwise.
                            if (PhoneUtils.parseLong(uName, -1L) == -1L) {
                                mn.setName(uName);
                            } else {
                                mn.setName(zc == null ? uName : zc.getName());
                            }
                            mn.setUsername(uName);
                        }

                        // Set again for both branches, so a group notification carries the
                        // sender's name here rather than the chat number set above.
                        mn.setUsername(uName);
                        mn.setText(processed.getMsg());

                        // Media types replace the notification text with a fixed string resource:
                        // ordinal 3 location, 1 image, 2 video, 4 audio, 5 sticker. Any other
                        // ordinal keeps the message text.
                        if (processed.getMsgTypeOrdinal() == 3) {
                            mn.setText(context.getString(R.string.send_location_message));
                        } else if (processed.getMsgTypeOrdinal() == 1) {
                            mn.setText(context.getString(R.string.send_image_message));
                        } else if (processed.getMsgTypeOrdinal() == 2) {
                            mn.setText(context.getString(R.string.send_video_message));
                        } else if (processed.getMsgTypeOrdinal() == 4) {
                            mn.setText(context.getString(R.string.send_audio_message));
                        } else if (processed.getMsgTypeOrdinal() == 5) {
                            mn.setText(context.getString(R.string.send_sticker));
                        } else {
                            mn.setText(processed.getMsg());
                        }

                        // A location message first downloads its map snapshot in the background
                        // and broadcasts only after that finishes, so receivers are told once the
                        // snapshot has been stored.
                        if (processed.getMsgTypeOrdinal() == 3) {
                            new AsyncTask<Void, Void, Void>() {
                                @Override
                                protected Void doInBackground(Void... params) {
                                    getStorageService().downloadMapSnapshot(processed);
                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void result) {
                                    Intent intent2 = new Intent("com.zalrebex.wisp.XMPP_MESSAGES_RECEIVED");
                                    intent2.putExtra("message", processed);
                                    intent2.putExtra("jid", processed.getFrom());
                                    intent2.putExtra("username", PhoneNumbers.stripMsgDomain(processed.getFrom()));
                                    intent2.putExtra("time", processed.getTime());
                                    context.sendBroadcast(intent2);
                                }
                            }.execute();
                        } else if (processed.isFileMessage()) {
                            // An incoming file message is stored as a fresh copy with
                            // STATUS_NOT_DOWNLOADED, carrying only the fields copied here. Storage
                            // then shows the message without its file until the download
                            // completes.
                            ZangiMessage incomingMessage = new ZangiMessage();
                            incomingMessage.setFrom(processed.getFrom());
                            incomingMessage.setTo(processed.getTo());
                            incomingMessage.setMsgId(processed.getMsgId());
                            incomingMessage.setChat(processed.getChat());
                            incomingMessage.setIncoming(processed.isIncoming());
                            incomingMessage.setTime(processed.getTime());
                            incomingMessage.setMsg(processed.getMsg());
                            incomingMessage.setMsgTypeByInt(processed.getMsgTypeOrdinal());
                            incomingMessage.setMsgInfo(processed.getMsgInfo());
                            incomingMessage.setFileSize(processed.getFileSize());
                            incomingMessage.setStatus(ZangiMessage.STATUS_NOT_DOWNLOADED);
                            incomingMessage.setUnread(processed.isUnread());
                            incomingMessage.setExtra(processed.getExtra());

                            ZangiMessage.MessageType msgType = incomingMessage.getMsgType();
                            switch (msgType) {
                                case IMAGE:
                                case VIDEO:
                                    // Image and video previews are built from the base64 thumbnail
                                    // that arrives in msgInfo.
                                    incomingMessage.createThumbnailFromBase64(processed.getMsgInfo());
                                    break;
                                default:
                                    break;
                            }
                            getStorageService().updateMessage(incomingMessage);
                            Intent intent2 = new Intent("com.zalrebex.wisp.XMPP_MESSAGES_RECEIVED");
                            intent2.putExtra("message", incomingMessage);
                            intent2.putExtra("jid", incomingMessage.getFrom());
                            intent2.putExtra("username", PhoneNumbers.stripMsgDomain(incomingMessage.getFrom()));
                            intent2.putExtra("time", incomingMessage.getTime());
                            context.sendBroadcast(intent2);

                            Logger.debug(TAG, "!!!!!Network type" + App.getInstance().getSignallingService().getNetworkType());
                            // Automatic download is skipped for video when the signalling service
                            // reports network type 0 or the file exceeds 20,000,000 bytes; such a
                            // message is marked failed instead. Every other file message starts
                            // downloading at once.
                            if (incomingMessage.getMsgType().equals(ZangiMessage.MessageType.VIDEO) && (App.getInstance().getSignallingService().getNetworkType() == 0 || incomingMessage.getFileSize() > 20000000L)) {

                                markFileFailed(incomingMessage);
                                Logger.error(TAG, "!!!!!Fail to download file");
                            } else {
                                downloadFile(incomingMessage);

                            }
                        } else {
                            Intent intent2 = new Intent("com.zalrebex.wisp.XMPP_MESSAGES_RECEIVED");
                            intent2.putExtra("message", processed);
                            intent2.putExtra("jid", processed.getFrom());
                            intent2.putExtra("username", PhoneNumbers.stripMsgDomain(processed.getFrom()));
                            intent2.putExtra("time", processed.getTime());
                            context.sendBroadcast(intent2);
                        }

                        // Notifications and the badge broadcast go out only for new messages;
                        // repeats have already left the switch.
                        if (isNotification && !isExist) {
                            final Intent intent = new Intent("com.zalrebex.wisp.XMPP_NOTIFICATION_UNREAD_MSG");
                            intent.putExtra(AppConstants.unreadMsgAction, mn);
                            intent.putExtra("com.zalrebex.wisp.QUICK_SMS_VALUE_SERIALIZABLE", processed.getMsgId());
                            context.sendBroadcast(intent);
                            context.sendBroadcast(new Intent("com.zalrebex.wisp.ScreenTabSms.badge"));
                        }
                    }

                    break;
                }
                case RTMP_CHAT_EVENT_TYPE_TXT_MSG_CHECK_STATUS:
                    if (msgObj != null) {
                        // Reply to the message resender's status check. Status 1 raises the stored
                        // status to SERVER_DELIVERED, as a server acknowledgement does. Status 0
                        // resends the message, except for a file message whose stored status is
                        // below -1, which is left alone. Other values do nothing.
                        int status = messageObj.getMsgStatus();
                        Logger.debug(TAG, "!!!!!Status from server " + status);
                        if (status == 1) {
                            if (msgObj.getMsgStatus() < ZangiMessage.STATUS_SERVER_DELIVERED) {
                                msgObj.setStatus(ZangiMessage.STATUS_SERVER_DELIVERED);
                                msgObj.setDelivered(true);
                                if (msgObj.isFileMessage()) {
                                    msgObj.setMsgInfo("");
                                }
                                getStorageService().updateMessage(msgObj);
                                broadcastMessageUpdate(msgObj);
                            }
                        } else if (status == 0 && msgObj.isFileMessage() && msgObj.getMsgStatus() < -1) {
                            break;
                        } else if (status == 0) {
                            // A file message resent after status 0 first gets its remote path
                            // reset to sender, slash and message id.
                            if (msgObj.isFileMessage()) {
                                msgObj.setFileRemotePath(msgObj.getFrom() + "/" + msgObj.getMsgId());
                            }
                            resendMessage(msgObj);
                            Logger.debug(TAG, "!!!!!Send again " + msgObj.toJson());
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Sends a message on a new thread, both for the first send and for every resend. The base type
     * and recipient come from the stored conversation, not from the message, and the JSON goes to
     * the wrapper as UTF-8 bytes. A missing conversation throws inside the thread, which is only
     * logged, so nothing is sent for that message.
     */
    @Override
    public void resendMessage(final ZangiMessage message) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    Long conversationId = message.getConvId();
                    Conversation conversation = conversationStore.getConversationById(conversationId);
                    if (conversation == null) {
                        throw new Exception("NO SUCH CONVERSATION id=" + conversationId);
                    }

                    if (conversation.isGroup()) {
                        message.setBaseType(ZangiMessage.MessageBaseType.GROUP_CHAT);
                    } else {
                        message.setBaseType(ZangiMessage.MessageBaseType.SINGLE_CHAT);
                    }

                    // Recipient is the conversation jid with its domain stripped by
                    // PhoneNumbers.stripMsgDomain.
                    message.setTo(PhoneNumbers.stripMsgDomain(conversation.getJid()));
                    byte[] sendMessage = message.toJson().getBytes(Charset.forName("UTF-8"));
                    ZangiWrapper.sendMessage(sendMessage);

                    Logger.debug(TAG, "!!!!!Send again " + message.toJson());
                } catch (Exception ex) {
                    Logger.error(TAG, "CANT SENT MESSAGE" + ex.getMessage() + "  " + ex.toString());
                }
            }
        }, "sendMessageBytes Thread").start();

    }

    /**
     * Applies a seen notice from the other side. When SHOW_SEEN is on (it defaults to true) and
     * the id is stored, the message is marked seen and the INST_SEEN broadcast carries its chat
     * and id. Unknown ids are dropped without a broadcast.
     */
    private void handleSeen(InstantMessage message) {
        boolean showSeen = getStorageService().getBoolSetting("SHOW_SEEN", true);
        if (!showSeen)
            return;
        ZangiMessage messageObj = getStorageService().getMessageByMsgId(message.getMsgId());
        if (messageObj != null) {
            getStorageService().markMessageSeen(messageObj.getFrom(), messageObj.getMsgId());
            Intent intent = new Intent("com.zalrebex.wisp.INST_SEEN");
            intent.putExtra("jid", messageObj.getChat());
            intent.putExtra("msgId", messageObj.getMsgId());
            context.sendBroadcast(intent);
        }

    }

    /**
     * Records that the server took our seen receipt, using the sender and id from the result. It
     * is gated by SHOW_SEEN and skipped for ids not in storage, or when the sender or id is null.
     */
    private void processSeenRequest(InstantMessage message) {
        boolean showSeen = getStorageService().getBoolSetting("SHOW_SEEN", true);
        if (!showSeen)
            return;

        if (getStorageService().getMessageByMsgId(message.getMsgId()) == null)
            return;

        String jid = message.getFrom();
        String msgId = message.getMsgId();

        if (jid != null && msgId != null) {

            // a bare number gets the message server domain appended
            if (!jid.contains("@")) {
                jid = jid + "@msg.messenger.example";
            }
            getStorageService().markMessageSeenDelivered(jid, msgId);
        }

    }

    /**
     * Public start of a download. Without storage permission the message is marked failed at once.
     * Otherwise it is stored as NOT_DOWNLOADED, and downloadMedia starts the transfer.
     */
    public void downloadFile(ZangiMessage message) {

        if (!ZangiApplication.haveStoragePermission(App.getInstance().getCurrentActivity(), true)) {
            markFileFailed(message);
            return;
        }


        // do request to amazon with appropriate message id

        Logger.debug(TAG, "Start downloading " + message.getMsgId());

        // The file resender treats NOT_DOWNLOADED as in progress only while a TransferRecord
        // exists for the id; without one, it marks the message failed.
        message.setStatus(ZangiMessage.STATUS_NOT_DOWNLOADED);
        getStorageService().updateMessage(message);
        downloadMedia(message);
    }

    /**
     * Tells listeners a stored message changed, carrying only the chat jid and the message id.
     */
    private void broadcastMessageUpdate(ZangiMessage msg) {
        final Intent intent = new Intent("com.zalrebex.wisp.XMPP_MESSAGES_UPDATE");
        intent.putExtra("jid", msg.getChat());
        intent.putExtra("msgId", msg.getMsgId());
        context.sendBroadcast(intent);
    }

    /**
     * Announces a newly created outgoing message under the SEND action, with the same two extras
     * as broadcastMessageUpdate.
     */
    private void broadcastMessageSend(ZangiMessage msg) {
        Intent intent = new Intent("com.zalrebex.wisp.XMPP_MESSAGES_SEND");
        intent.putExtra("jid", msg.getChat());
        intent.putExtra("msgId", msg.getMsgId());
        context.sendBroadcast(intent);
    }

    /**
     * Shared failure path for files and transfers: it sets STATUS_FAILED, stores it and broadcasts
     * the update. It does not touch transferRecords, so callers remove records themselves.
     */
    private void markFileFailed(ZangiMessage message) {
        Logger.error(TAG, "File loading fail " + message.getMsgId());
        message.setStatus(ZangiMessage.STATUS_FAILED);
        getStorageService().updateMessage(message);
        broadcastMessageUpdate(message);
    }

    /**
     * Creates a location message for the open conversation. Returns null when no conversation is
     * open or it has no jid.
     */
    public ZangiMessage createMessageForCurrent(String msgInfo, boolean ischat, String status) {
        String to;
        if (currentConversation == null || currentConversation.getJid() == null) {
            return null;
        }
        to = currentConversation.getJid();
        return createLocationMessage(to, msgInfo, ischat, status);
    }

    /**
     * Builds an outgoing location message of type ordinal 3, with the status text as body and
     * msgInfo as given. It is saved before sending because the message resender finds unsent
     * messages in storage. The map snapshot is fetched in the background only while registered,
     * and the send broadcast goes out after that task ends.
     */
    @Override
    public ZangiMessage createLocationMessage(final String to, String msgInfo, boolean ischat, String status) {
        final ZangiMessage message = new ZangiMessage();
        message.setTo(to);
        message.setChat(to);
        message.setFrom(getIdentityUsername());
        message.setIncoming(false);
        message.setGroup(ischat);
        message.setMsg(status);
        message.setMsgInfo(msgInfo);
        message.setMsgTypeByInt(3);
        final long time = System.currentTimeMillis();
        message.setTime(time);
        // Ids come from the millisecond clock: a time of 123 gives "msgId123".
        final String msgId = "msgId" + String.valueOf(time);
        message.setMsgId(msgId);
        saveMessageLocally(message);
        sendMessage(message);

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                boolean isConnected = getSignallingService().isRegistered();
                if (isConnected) {
                    getStorageService().downloadMapSnapshot(message);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                broadcastMessageSend(message);
            }
        }.execute();

        return message;
    }

    /**
     * Sends typing on or off for the open chat from a background task. A "stopped" call is dropped
     * when no "typing" went out since the last stop. Nothing is sent while unregistered, without a
     * current jid, or when the SHOW_TYPING setting is off.
     */
    @Override
    public void sendTypingStatus(final boolean typing) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Skips a repeated stop, so only one "paused" follows each "typing".
                if (!typing && !typingSent) {
                    return null;
                }
                boolean isConnected = getSignallingService().isRegistered();
                if (!isConnected) {
                    Logger.debug(TAG, "!!!!!send typing Thread engine is NOT CONNECTED skipping");
                } else {
                    Logger.debug(TAG, "Send typing to " + getCurrentJid() + typing);
                    if (getCurrentJid() != null && getStorageService().getBoolSetting("SHOW_TYPING", true)) {
                        // Remembers the state that is about to go out, for the check at the top of
                        // the next call.
                        typingSent = typing;
                        String jsonMsg = null;
                        try {
                            jsonMsg = jsonMapper.writeValueAsString(new InstMessageRequestStatus(getCurrentJid()));
                        } catch (Exception ex) {
                            Logger.exception(TAG, ex.getMessage(), ex);
                        }
                        ZangiWrapper.sendTyping(jsonMsg, typing);
                    }
                }
                return null;
            }
        }.execute();
    }

    /**
     * Asks for the online status of the open one-to-one chat. Groups, an empty jid and an
     * unregistered engine send nothing.
     */
    @Override
    public void requestCurrentUserStatus() {

        if (getCurrentJid() == null || getCurrentJid().length() == 0 || getCurrentConversation().isGroup()) {
            return;
        }

        boolean isConnected = getSignallingService().isRegistered();
        if (isConnected) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    // The jid is read again inside the task, because the open chat may change or
                    // close before the task runs.
                    if (getCurrentJid() != null && getCurrentJid().length() != 0) {
                        String jsonMsg = null;
                        try {
                            jsonMsg = jsonMapper.writeValueAsString(new InstMessageRequestStatus(getCurrentJid()));
                            ZangiWrapper.requestUserStatus(jsonMsg);
                        } catch (Exception ex) {
                            Logger.exception(TAG, ex.getMessage(), ex);
                        }

                    }
                    return null;
                }
            }.execute();
        }
    }

    /**
     * Same status request for any jid; skipped for a null or empty jid or when not registered.
     * JSON errors are logged only.
     */
    @Override
    public void requestUserStatus(final String jid) {
        if (!TextUtils.isEmpty(jid) && getSignallingService().isRegistered()) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    String jsonMsg = null;
                    try {
                        jsonMsg = jsonMapper.writeValueAsString(new InstMessageRequestStatus(jid));
                        ZangiWrapper.requestUserStatus(jsonMsg);
                    } catch (Exception ex) {
                        Logger.exception(TAG, ex.getMessage(), ex);
                    }
                    return null;
                }
            }.execute();
        }
    }

    /**
     * Publishes whether others may see our online state, only while registered.
     */
    public void sendOnlineStatus() {
        boolean isConnected = getSignallingService().isRegistered();
        if (isConnected) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    String jsonMsg = null;
                    try {
                        // Uses the SHOW_ONLINE_STATUS user setting, falling back to the
                        // configuration value for the same key, which in turn defaults to true.
                        boolean onlineStatus = getStorageService().getBoolSetting("SHOW_ONLINE_STATUS", getConfigurationService().getBoolean("SHOW_ONLINE_STATUS", true));
                        jsonMsg = jsonMapper.writeValueAsString(new OnlineStatus(onlineStatus));
                    } catch (Exception ex) {
                        Logger.exception(TAG, ex.getMessage(), ex);
                    }
                    ZangiWrapper.sendUserStatus(jsonMsg);
                    return null;
                }
            }.execute();
        }
    }

    /**
     * Sends seen receipts for a chat's delivered but unseen messages from a background task. It is
     * skipped when SHOW_SEEN is off, when jid is null, or when whenBackground is set and the app
     * is in the background.
     */
    @Override
    public void markMessagesSeen(final String jid, boolean whenBackground, final boolean lastOne) {
        boolean showSeen = getStorageService().getBoolSetting("SHOW_SEEN", true);
        if (!showSeen)
            return;

        // Either our own flag or the application's background check is enough to skip.
        if (whenBackground && (inBackground || ZangiApplication.isAppInBackground())) {
            return;
        }
        if (jid == null) {
            return;
        }

        new AsyncTask<String, Void, Void>() {
            @Override
            protected Void doInBackground(String... params) {
                String jid = params[0];
                List<ZangiMessage> messages = getStorageService().getUnseenDeliveredMessages(jid);
                // With lastOne, only the last message of the list gets a receipt; otherwise every
                // message in it does, one wrapper call each.
                if (lastOne) {
                    if (messages.size() > 0) {
                        ZangiMessage msg = messages.get(messages.size() - 1);
                        sendMessageSeen(msg.getFrom(), msg.getMsgId());
                    }
                } else {
                    for (ZangiMessage msg : messages) {
                        sendMessageSeen(msg.getFrom(), msg.getMsgId());
                    }
                }
                return null;
            }
        }.execute(jid);
    }

    /**
     * Sends one seen receipt. It returns false when unregistered or when the JSON cannot be built,
     * and otherwise true only for a positive wrapper result.
     */
    public boolean sendMessageSeen(String jid, String msgId) {
        boolean isConnected = getSignallingService().isRegistered();
        if (!isConnected) {
            Logger.debug(TAG, "!!!!!send message seen skipping engine NOT CONNECTED");
            return false;
        }

        MessageSeen mseen = new com.zalrebex.zangi.core.model.sms.MessageSeen();
        mseen.setFrom(jid);
        mseen.setMsgId(msgId);

        String jsonMseen = null;
        try {
            jsonMseen = jsonMapper.writeValueAsString(mseen);
        } catch (Exception ex) {
            Logger.exception(TAG, ex.getMessage(), ex);
            return false;
        }
        // Sent first, then handed to startSeenResender, which retries the receipt until storage
        // marks it seen-delivered.
        int result = ZangiWrapper.sendMessageSeen(jsonMseen);
        startSeenResender(jid, msgId);
        return result > 0 ? true : false;

    }

    /**
     * Starts the seen retry thread when the chat has unseen delivered messages and no seen
     * resender is running. The thread is bound to this jid and msgId, so calls made while it runs
     * are ignored and only the receipt it started with is retried.
     */
    public void startSeenResender(final String jid, final String msgId) {
        List<ZangiMessage> messages = getStorageService().getUnseenDeliveredMessages(jid);
        if (!messages.isEmpty() && !seenResending) {
            seenResending = true;
            // Back-off steps in milliseconds. The index starts at 0 and rises after each wait, up
            // to 3, so the waits are 1,000, 3,000, 5,000 and then 10,000 ms repeated, or
            // backgroundWaitMs at the last step while the app is in the background.
            final List<Integer> timeList = new ArrayList<Integer>();

            timeList.add(1000);
            timeList.add(3000);
            timeList.add(5000);
            timeList.add(10000);

            seenResendThread = new Thread("Seen Resender Thread") {
                public void run() {

                    setPriority(MIN_PRIORITY);

                    int ti = 0;
                    Logger.debug(TAG, "!!!!!Seen resending " + seenResending);
                    while (seenResending && running) {
                        try {
                            // Waits on the thread object itself, the monitor that notifyResenders
                            // locks, so a reconnect or resume ends the wait early.
                            synchronized (this) {
                                if (ZangiApplication.isAppInBackground() && ti == 3) {
                                    wait(backgroundWaitMs);
                                } else {
                                    wait(timeList.get(ti));
                                }
                            }
                            // The index stops at 3, the last slot of the four-step list, so later
                            // passes keep the longest wait.
                            if (seenResending && ti < 3) {
                                ti++;
                            }

                            // While unregistered the loop keeps cycling on its back-off without
                            // sending. It ends only through the checks below, or when running is
                            // cleared.
                            boolean isConnected = getSignallingService().isRegistered();
                            if (!isConnected) {
                                Logger.debug(TAG, "!!!!!resending SEENS engine NOT CONNECTED skipping");
                                continue;
                            }

                            List<ZangiMessage> messages = getStorageService().getUnseenDeliveredMessages(jid);
                            ZangiMessage notDelivered = null;
                            for (ZangiMessage msg : messages) {
                                if (msg.getMsgId().equals(msgId)) {
                                    notDelivered = msg;
                                }
                            }

                            // Stops once the message has left the unseen delivered list, or once
                            // processSeenRequest has marked its receipt seen-delivered.
                            if (notDelivered == null) {
                                seenResending = false;
                                continue;
                            }

                            if (notDelivered.isSeenDelivered()) {
                                seenResending = false;
                                continue;
                            }

                            com.zalrebex.zangi.core.model.sms.MessageSeen mseen = new com.zalrebex.zangi.core.model.sms.MessageSeen();
                            mseen.setFrom(jid);
                            mseen.setMsgId(notDelivered.getMsgId());

                            String jsonMseen = null;
                            try {
                                jsonMseen = jsonMapper.writeValueAsString(mseen);
                            } catch (Exception ex) {
                                Logger.exception(TAG, ex.getMessage(), ex);
                                return;
                            }
                            Logger.debug(TAG, "!!!!!Seen resending time" + timeList.get(ti));
                            ZangiWrapper.sendMessageSeen(jsonMseen);
                        } catch (Exception ex) {
                            Logger.exception(TAG, ex.getMessage(), ex);
                        }
                    }
                }
            };
            seenResendThread.start();
        }
    }

    /**
     * Starts the message retry thread when storage has unsent messages for our user name and none
     * is running. Each pass asks the wrapper for the status of every unsent message. The replies
     * arrive as CHECK_STATUS events in onMessageEvent, where status 0 resends and status 1 marks
     * server delivery.
     */
    public void startMessageResender() {
        final String jid = getIdentityUsername();
        // Our own user name selects the unsent messages, so only outgoing messages are checked.
        List<ZangiMessage> undeliveredMessages = getStorageService().getUnsentMessages(jid);
        Logger.debug(TAG, "!!!!!Is resending check count " + undeliveredMessages.size());
        if (!undeliveredMessages.isEmpty() && !messageResending) {
            messageResending = true;
            final List<Integer> timeList = new ArrayList<Integer>();

            timeList.add(1000);
            timeList.add(3000);
            timeList.add(5000);
            timeList.add(10000);

            resendThread = new Thread("Message Resender Thread") {
                public void run() {
                    setPriority(MIN_PRIORITY);

                    int ti = 0;
                    Logger.debug(TAG, "!!!!!Is resending " + messageResending);
                    while (messageResending && running) {
                        try {
                            Logger.debug(TAG, "!!!!!resending time" + timeList.get(ti));
                            synchronized (this) {
                                if (ZangiApplication.isAppInBackground() && ti == 3) {
                                    wait(backgroundWaitMs);
                                } else {
                                    wait(timeList.get(ti));
                                }
                            }
                            if (messageResending && ti < 3) {
                                ti++;
                            }

                            boolean isConnected = getSignallingService().isRegistered();
                            if (!isConnected) {
                                Logger.debug(TAG, "!!!!!resending Thread engine is NOT CONNECTED skipping");
                                continue;
                            }

                            List<ZangiMessage> undeliveredMessages = getStorageService().getUnsentMessages(jid);

                            for (ZangiMessage msg : undeliveredMessages) {
                                Logger.debug(TAG, "!!!!!Check status for message " + msg.toJson());
                                // Only a status check is sent here; any actual resend happens in
                                // the reply handler.
                                ZangiWrapper.checkMessageStatus(msg.getMsgId());
                            }
                            // The loop stops on the first pass that finds nothing unsent. Replies
                            // that arrive during a pass are seen on the next fetch.
                            messageResending = !undeliveredMessages.isEmpty();
                            if (!messageResending) {
                                Logger.debug(TAG, "!!!!!resending no undelivered items");
                            }
                        } catch (Exception ex) {
                            Logger.exception(TAG, ex.getMessage(), ex);
                        }
                    }
                }
            };
            resendThread.start();
        }
    }

    /**
     * Starts the file watchdog when storage has failed messages and none is running. It resends
     * nothing. A file message still in STATUS_COMPRESS is marked failed. One in NOT_DOWNLOADED or
     * NOT_UPLOADED is marked failed unless a TransferRecord for its id is still live.
     */
    private void startFileResender() {
        List<ZangiMessage> messages = getStorageService().getFailedMessages();
        if (!messages.isEmpty() && !fileResending) {
            fileResending = true;
            final List<Integer> timeList = new ArrayList<Integer>();

            timeList.add(1000);
            timeList.add(3000);
            timeList.add(5000);
            timeList.add(10000);

            fileResendThread = new Thread("Message Resender Thread") {
                public void run() {
                    setPriority(MIN_PRIORITY);

                    int ti = 0;
                    Logger.debug(TAG, "!!!!!Is resending " + fileResending);
                    while (fileResending && running) {
                        try {
                            Logger.debug(TAG, "!!!!!resending time" + timeList.get(ti));
                            synchronized (this) {
                                if (ZangiApplication.isAppInBackground() && ti == 3) {
                                    wait(backgroundWaitMs);
                                } else {
                                    wait(timeList.get(ti));
                                }
                            }
                            if (fileResending && ti < 3) {
                                ti++;
                            }

                            boolean isConnected = getSignallingService().isRegistered();
                            if (!isConnected) {
                                Logger.debug(TAG, "!!!!!resending Thread engine is NOT CONNECTED skipping");
                                continue;
                            }

                            List<ZangiMessage> undeliveredMessages = getStorageService().getFailedMessages();

                            for (ZangiMessage msg : undeliveredMessages) {
                                if (msg.isFileMessage()) {
                                    if (msg.getMsgStatus() == ZangiMessage.STATUS_COMPRESS) {
                                        Logger.error(TAG, "!!!!!Fail to download file start");
                                        markFileFailed(msg);
                                    } else if (msg.getMsgStatus() == ZangiMessage.STATUS_NOT_DOWNLOADED || msg.getMsgStatus() == ZangiMessage.STATUS_NOT_UPLOADED) {
                                        // hasPendingUpload checks every TransferRecord by message
                                        // id, so a running download counts as pending too.
                                        if (!hasPendingUpload(msg.getMsgId())) {

                                            Logger.error(TAG, " _TAG_AWS_TAG_ AwsContainsProcess = false  msgId = " + msg.getMsgId() + " status = " + msg.getMsgStatus());

                                            markFileFailed(msg);
                                        } else {
                                            Logger.info(TAG, " _TAG_AWS_TAG_ AwsContainsProcess = true  msgId = " + msg.getMsgId() + " status = " + msg.getMsgStatus());
                                        }
                                    }
                                }
                            }

                            // The loop ends on a pass where getFailedMessages returns nothing;
                            // otherwise it keeps its back-off.
                            fileResending = !undeliveredMessages.isEmpty();
                            if (!fileResending) {
                                Logger.debug(TAG, "!!!!!resending no undelivered items");
                            }
                        } catch (InterruptedException e) {
                            Logger.exception(TAG, e.getMessage(), e);
                        }
                    }
                }
            };
            fileResendThread.start();
        }
    }


    /**
     * Stores an incoming message addressed to us and returns the conversation it was saved into. A
     * missing or non-positive time is replaced by the current time.
     */
    private Conversation saveIncomingToConversation(ZangiMessage message) {
        message.setTo(getIdentityUsername());
        if (message.getTime() == null || message.getTime() <= 0) {
            message.setTime(System.currentTimeMillis());
        }
        return getStorageService().saveMessage(message);
    }

    /**
     * Stores an outgoing message as unread; a message without a recipient is skipped. A
     * NullPointerException from storage is logged and swallowed.
     */
    @Override
    public void saveMessageLocally(ZangiMessage message) {
        if (message.getTo() == null || message.getTo().length() == 0)
            return;
        try {
            message.setUnread(true);
            getStorageService().saveMessage(message);
        } catch (NullPointerException ex) {
            Logger.exception(TAG, ex.getMessage(), ex);
        }
    }

    /**
     * Always returns -1. A message without a recipient is only logged. Otherwise it is sent at
     * once when registered, and the message resender is started either way, so an unsent message
     * keeps being checked until the server reports it.
     */
    @Override
    public int sendMessage(final ZangiMessage msg) {

        if (msg.getTo() == null || msg.getTo().length() == 0) {
            Logger.error(TAG, "Jid not specified!!!!!" + msg.toJson());
            return -1;
        }
        Logger.debug(TAG, "!!!!!Sending message " + msg.toJson());

        boolean isConnected = getSignallingService().isRegistered();
        if (isConnected) {
            resendMessage(msg);
        }
        startMessageResender();
        return -1;

    }

    /**
     * Outgoing text message of type ordinal 0, with the same id scheme as createLocationMessage.
     * It is saved, sent and then announced with the send broadcast.
     */
    public ZangiMessage createTextMessage(String jid, String messageText, boolean ischat) {

        final ZangiMessage message = new ZangiMessage();
        message.setTo(jid);
        message.setChat(jid);
        message.setFrom(getIdentityUsername());
        message.setMsg(messageText);
        message.setIncoming(false);
        message.setGroup(ischat);
        message.setMsgTypeByInt(0);
        final long time = System.currentTimeMillis();
        message.setTime(time);
        final String msgId = "msgId" + String.valueOf(time);
        message.setMsgId(msgId);
        saveMessageLocally(message);
        sendMessage(message);
        broadcastMessageSend(message);
        return message;
    }

    /**
     * Sticker message of type ordinal 5: the image reference goes in msgInfo and there is no body
     * text. It is saved, sent and announced like a text message.
     */
    public ZangiMessage createStickerMessage(String jid, String image, boolean ischat) {

        final ZangiMessage message = new ZangiMessage();
        message.setTo(jid);
        message.setChat(jid);
        message.setFrom(getIdentityUsername());
        message.setMsgInfo(image);
        message.setIncoming(false);
        message.setGroup(ischat);
        message.setMsgTypeByInt(5);
        final long time = System.currentTimeMillis();
        message.setTime(time);
        final String msgId = "msgId" + String.valueOf(time);
        message.setMsgId(msgId);
        saveMessageLocally(message);
        sendMessage(message);
        broadcastMessageSend(message);
        return message;
    }

    /**
     * Prepares an image or video message for upload and starts it. The stored size is that of
     * getTmpFilePath, the original path goes to extra, and the remote path is sender, slash and
     * message id. Without thumbnail info the method throws, and every exception marks the message
     * failed.
     */
    public void sendImage(ZangiMessage outmsg) {
        outmsg.setFrom(getIdentityUsername());

        try {
            String filePath = outmsg.getFilePath();

            // Type 1 is compressed to a file named by message id plus file name; type 2 gets its
            // thumbnails built instead.
            if (outmsg.getMsgTypeOrdinal() == 1) {

                String name = outmsg.getMsgId() + outmsg.getFileName();

                AppInitializer.compressImage(context, filePath, name).booleanValue();

            }

            if (outmsg.getMsgTypeOrdinal() == 2) {
                outmsg.createThumbnails(context);
            }

            // Measured after compression, so an image's size is that of the compressed copy that
            // will be uploaded.
            outmsg.setFileSize(new File(outmsg.getTmpFilePath()).length());
            outmsg.setExtra(filePath);
            outmsg.setFileRemotePath(outmsg.getFrom() + "/" + outmsg.getMsgId());

            String filethumbMsgInfo = AppInitializer.createThumbInfo(outmsg);

            if (filethumbMsgInfo != null) {
                outmsg.setMsgInfo(filethumbMsgInfo);
                outmsg.setMsg(outmsg.getFileDescription());
            } else {
                throw new FileNotFoundException("Couldnt find message file to make thumb");
            }

            outmsg.setStatus(ZangiMessage.STATUS_NOT_UPLOADED);
            // A message already in storage is a retry and is updated in place; a new one gets the
            // current time and is saved.
            ZangiMessage stored = getStorageService().getMessageByMsgId(outmsg.getMsgId());
            if (stored == null) {
                outmsg.setTime(System.currentTimeMillis());
                saveMessageLocally(outmsg);
            } else {
                getStorageService().updateMessage(outmsg);
            }
            broadcastMessageSend(outmsg);

            startUpload(outmsg);
        } catch (Exception ex) {
            markFileFailed(outmsg);
            Logger.error(TAG, "!!!!!Fail to send file" + ex.getMessage());
        }
    }

    /**
     * Audio counterpart of sendImage, with no compression or thumbnail. The recording path itself
     * is measured, kept in extra and uploaded; any exception marks the message failed.
     */
    @Override
    public void sendAudioFile(ZangiMessage outmsg) {
        outmsg.setFrom(getIdentityUsername());

        try {
            String recordPath = outmsg.getFilePath();

            // For type 4, a media file named by message id plus file name is created through
            // AppInitializer first.
            if (outmsg.getMsgTypeOrdinal() == 4) {
                String name = outmsg.getMsgId() + outmsg.getFileName();
                AppInitializer.createMediaFile(name, true);
            }

            outmsg.setFileSize(new File(recordPath).length());
            outmsg.setExtra(recordPath);
            outmsg.setFileRemotePath(outmsg.getFrom() + "/" + outmsg.getMsgId());
            outmsg.setStatus(ZangiMessage.STATUS_NOT_UPLOADED);

            ZangiMessage stored = getStorageService().getMessageByMsgId(outmsg.getMsgId());
            if (stored == null) {
                outmsg.setTime(System.currentTimeMillis());
                saveMessageLocally(outmsg);
            } else {
                getStorageService().updateMessage(outmsg);
            }
            broadcastMessageSend(outmsg);

            startUpload(outmsg);
        } catch (Exception ex) {
            markFileFailed(outmsg);
            Logger.error(TAG, "!!!!!Fail to send file" + ex.getMessage());
        }
    }

    /**
     * Records the original file's size and queues the upload. Compression happens later in
     * UploadTask, when the temporary copy does not exist yet, and the size is updated there.
     */
    public void sendVideoFile(ZangiMessage outmsg) {
        outmsg.setFrom(getIdentityUsername());

        try {
            String recordPath = outmsg.getFilePath();

            outmsg.setFileSize(new File(outmsg.getFilePath()).length());
            outmsg.setExtra(recordPath);
            outmsg.setFileRemotePath(outmsg.getFrom() + "/" + outmsg.getMsgId());
            outmsg.setStatus(ZangiMessage.STATUS_NOT_UPLOADED);

            ZangiMessage stored = getStorageService().getMessageByMsgId(outmsg.getMsgId());
            if (stored == null) {
                outmsg.setTime(System.currentTimeMillis());
                saveMessageLocally(outmsg);
            } else {
                getStorageService().updateMessage(outmsg);
            }
            broadcastMessageSend(outmsg);

            startUpload(outmsg);
        } catch (Exception ex) {
            markFileFailed(outmsg);
            Logger.error(TAG, "!!!!!Fail to send file" + ex.getMessage());
        }
    }


    /**
     * Marks the message NOT_UPLOADED and runs UploadTask on its own thread at normal priority. The
     * task only registers the transfer; transferListener finishes the message later.
     */
    public void startUpload(ZangiMessage message) {
        Logger.debug(TAG, "Start uploading " + message.getMsgId());

        message.setStatus(ZangiMessage.STATUS_NOT_UPLOADED);
        getStorageService().updateMessage(message);
        Runnable uploadTask = new UploadTask(message, this, s3Client);
        Thread uploadThread = new Thread(uploadTask, "FileUploadThread");
        uploadThread.setPriority(Thread.NORM_PRIORITY);
        uploadThread.start();
    }

    /**
     * One upload per message. It picks the bucket and remote key by chat kind, compresses video
     * when needed, starts the S3 upload and adds a TransferRecord. Any exception marks the message
     * failed.
     */
    private class UploadTask implements Runnable {
        private ZangiMessage message;
        private Conversation conversation;
        private MessagingService service;
        boolean isGroup;
        private AmazonS3Client s3Client;
        NamedTimer timer;

        private UploadTask(ZangiMessage message, MessagingService service, AmazonS3Client s3Client) {
            this.message = message;
            this.service = service;
            this.s3Client = s3Client;
        }

        @Override
        public void run() {
            File file = null;
            boolean isCompress = false;
            // A null conversation counts as one-to-one.
            conversation = getStorageService().getOrCreateConversation(message.getChat());

            if (conversation != null) {
                isGroup = conversation.isGroup();
            } else {
                isGroup = false;
            }

            final MediaHolder holder = new MediaHolder();

            // The file to send depends on the type ordinal: 1 and 2 use the temporary copy, while
            // 4 and 6 use the original path. Any other ordinal leaves file null, which throws at
            // the existence check and ends in the catch.
            switch (message.getMsgTypeOrdinal()) {
                case 1:
                    file = new File(message.getTmpFilePath());
                    break;
                case 2:
                    file = new File(message.getTmpFilePath());
                    break;
                case 4:
                    file = new File(message.getFilePath());
                    break;
                case 6:
                    file = new File(message.getFilePath());
                    break;
                default:
            }

            try {
                String bucket = message.getPictureBucket(false);
                String remotePath = message.getFrom() + "/" + message.getMsgId();

                // Group files go to the group bucket under room uid, sender and message id;
                // one-to-one files under sender and message id only.
                if (isGroup) {
                    bucket = message.getPictureBucket(true);
                    remotePath = conversation.getGroupInfo().getRoomUid() + "/" + message.getFrom() + "/" + message.getMsgId();
                }

                // A video whose temporary copy does not exist yet is converted here, on the upload
                // thread.
                if (message.getMsgTypeOrdinal() == 2 && !file.exists()) {

                    // With external storage disabled, the message is stored as failed and the task
                    // returns without a broadcast.
                    boolean disabledExternalStorage = VideoCompressor.getInstance().isExternalStorageDisabled();

                    if (disabledExternalStorage) {
                        message.setStatus(ZangiMessage.STATUS_FAILED);
                        getStorageService().updateMessage(message);
                        return;
                    }

                    // STATUS_COMPRESS is stored while converting, and the file resender checks for
                    // it.
                    message.setStatus(ZangiMessage.STATUS_COMPRESS);
                    getStorageService().updateMessage(message);

                    Media media = new Media();
                    media.tmpFilePath = message.getTmpFilePath();
                    media.filePath = message.getFilePath();
                    media.message = message;

                    VideoCompressor.getInstance().readMediaInfo(media, message.getFilePath());

                    int res;

                    // compress only when the quality changes and the platform supports it
                    if (media.resultQuality != media.originalQuality && Build.VERSION.SDK_INT >= 18) {
                        // Converts only when the target quality differs from the original and the
                        // platform is API 18 or newer.
                        media.encoderConfig = VideoCompressor.getInstance().createEncoderConfig(media);
                        res = VideoCompressor.getInstance().convert(media) ? 0 : -1;
                    } else {
                        // Without conversion, the original file is uploaded unchanged.
                        file = new File(message.getFilePath());
                        res = 0;
                    }

                    // On success, the stored size is set to the file actually sent. The completion
                    // check later compares that size against the S3 object length.
                    if (res == 0) {
                        if (timer != null) {
                            timer.cancel();
                            timer.purge();
                            timer = null;
                        }
                        message.setFileSize(file.length());
                        getStorageService().updateMessage(message);
                        service.broadcastMediaProgress(0, MediaFileState.COMPRESSED, message.getMsgId(), message.getMsgTypeOrdinal());
                        isCompress = true;
                    } else if (res < 0) {
                        if (res == -4) {
                            file.delete();
                            message.setStatus(ZangiMessage.STATUS_FAILED);
                            getStorageService().updateMessage(message);
                        } else {
                            message.setStatus(ZangiMessage.STATUS_FAILED);
                            getStorageService().updateMessage(message);
                        }
                        service.broadcastMediaProgress(0, MediaFileState.COMPRESS_FAILED, message.getMsgId(), message.getMsgTypeOrdinal());
                        return;
                    }
                }

                // A missing bucket is only logged; the upload is still attempted.
                if (!s3Client.doesBucketExist(bucket)) {
                    Logger.error(TAG, "Upload Group chat amazon folder does not exist!!");
                }

                message.setStatus(ZangiMessage.STATUS_NOT_UPLOADED);
                getStorageService().updateMessage(message);

                if (!file.exists()) {
                    throw new Exception("FILE TO SEND DOES NOT EXIST");
                }

                // The record is added before the listener is attached, so the first callback
                // already finds it. Its key is sender, slash and message id for both chat kinds.
                TransferObserver observer = transferUtility.upload(bucket, remotePath, file);

                TransferRecord tf = new TransferRecord();
                tf.setTransferId(observer.getId());
                tf.setMsgId(message.getMsgId());
                tf.setDownload(false);
                tf.setGroup(isGroup);
                tf.setKey(message.getFrom() + "/" + message.getMsgId());
                tf.setMessage(message);
                tf.setConversationJid(conversation.getJid());
                tf.setCompressed(isCompress);

                // Added only after the upload has started; until then hasPendingUpload does not
                // see this message.
                transferRecords.add(tf);
                observer.getId();
                observer.setTransferListener(transferListener);
            } catch (Exception ex) {
                Logger.error(TAG, "!!!!!Fail file upload");
                holder.setFilePath(ex.getMessage());

                markFileFailed(message);
                Logger.exception(TAG, ex.getMessage(), ex);
            }
        }

    }

    /**
     * Tells the sender we have the message, using the message's confirm JSON. Errors are logged
     * only.
     */
    public void sendDeliveredReply(ZangiMessage msg) {
        try {
            String json = msg.toConfirmJson();

            Logger.debug(TAG, "!!!!!DeliveredReply" + json);
            ZangiWrapper.sendDeliveryMessage(json);
        } catch (Exception ex) {
            Logger.exception(TAG, ex.getMessage(), ex);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean startService() {
        // running is set first, because the resender threads started below loop only while it is
        // true.
        running = true;
        // The S3 address is a setting, read at each start.
        s3Client.setEndpoint(getConfigurationService().getString(AppConstants.s3UrlKey, "https://s3.amazonaws.com"));
        context.sendBroadcast(new Intent("com.zalrebex.wisp.Login"));
        startMessageResender();
        startFileResender();
        Logger.debug(TAG, "Messaging Service started");
        return true;
    }

    /**
     * {@inheritDoc}
     */
    public synchronized boolean stopService() {
        // Clearing running ends each resender loop after its current wait and makes
        // startGroupCheck do nothing. Transfers and the current group check pass are not stopped.
        if (running) {
            Logger.debug(TAG, "MessagingService stopping");
            running = false;
        }
        return true;
    }

    public void setCurrentJid(String jid) {
        Logger.debug(TAG, "!!!!!Set Current JID=" + jid);
        currentJid = jid;
    }

    public void setInBackground(boolean in) {
        inBackground = in;
    }

    @Override
    public String getCurrentJid() {
        return currentJid;
    }

    /**
     * The old jid goes to previousJid before currentJid is replaced. A null conversation clears
     * the current jid, so no chat counts as open for typing and notifications.
     */
    @Override
    public void setCurrentConversation(Conversation conversation) {
        currentConversation = conversation;
        setPreviousJid(getCurrentJid());
        if (conversation == null) {
            setCurrentJid(null);
        } else {
            setCurrentJid(conversation.getJid());
        }
    }

    @Override
    public Conversation getCurrentConversation() {
        return currentConversation;
    }

    public void setPreviousJid(String previousJid) {
        this.previousJid = previousJid;
    }

    /**
     * Our own user name from the configuration service, or null when it is not set.
     */
    private String getIdentityUsername() {
        return getConfigurationService().getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", null);
    }

    /**
     * Cancels every tracked transfer for the message id, whether upload or download.
     */
    public void cancelTransfersFor(String msgId) {
        for (int i = 0; i < transferRecords.size(); i++) {
            if (transferRecords.get(i).getMsgId().equals(msgId)) {
                transferUtility.cancel(transferRecords.get(i).getTransferId());
            }
        }
    }

    /**
     * True when any TransferRecord, download or upload, carries the message id; false for an empty
     * list.
     */
    public boolean hasPendingUpload(String msgId) {
        if (!transferRecords.isEmpty()) {
            for (int i = 0; i < transferRecords.size(); i++) {
                if (transferRecords.get(i).getMsgId().equals(msgId)) {
                    return true;
                }
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * Finds a free name in appFilesDir by adding " (n)" before the extension: with "a.pdf" and "a
     * (1).pdf" taken, it returns "a (2).pdf". The split is at the last dot, so a name without a
     * dot throws StringIndexOutOfBoundsException, which downloadMedia's catch turns into a failed
     * message.
     */
    private String uniqueFileName(String originalName) {
        String name = originalName.substring(0, originalName.lastIndexOf("."));
        String extension = originalName.substring(originalName.lastIndexOf("."));
        File f = new File(DataManager.appFilesDir + originalName);
        while (f.exists()) {
            fileNameCounter++;
            originalName = name + " (" + fileNameCounter + ")" + extension;
            f = new File(DataManager.appFilesDir + originalName);
        }
        fileNameCounter = 0;
        return originalName;
    }

    /**
     * Starts the S3 download for an incoming file. The local name is the message id plus an
     * extension by type, or for generic files a free copy of the sender's file name. Any failure
     * marks the message failed and deletes the local file.
     */
    private void downloadMedia(ZangiMessage message) {
        Conversation conversation = getStorageService().getOrCreateConversation(message.getChat());
        boolean isGroup = false;
        if (conversation != null) {
            isGroup = conversation.isGroup();
        }
        String bucket = message.getPictureBucket(false);
        String remotePath = message.getFileRemotePath();

        // Group downloads read room uid, sender and message id from the group bucket.
        if (isGroup) {
            bucket = message.getPictureBucket(isGroup);
            remotePath = conversation.getGroupInfo().getRoomUid() + "/" + message.getFrom() + "/" + message.getMsgId();
        }

        // The key stays the message's remote path. The completion handler deletes that key for
        // one-to-one files.
        String key = message.getFileRemotePath();
        Logger.debug(TAG, "!!!!! start download key=" + key);

        String fileNameLocal = message.getMsgId();

        File localFile = null;
        try {
            switch (message.getMsgType()) {
                case IMAGE:
                    fileNameLocal += ".jpg";
                    break;
                case VIDEO:
                    fileNameLocal += ".mp4";
                    break;
                case VOICE:
                    fileNameLocal += ".m4a";
                    break;
                case FILE:
                    ObjectMapper mapper = new ObjectMapper();
                    // The sender's file name comes from the file info JSON in msgInfo.
                    ZangiFileInfo fileInfo = mapper.readValue(message.getMsgInfo(), new TypeReference<ZangiFileInfo>() {
                    });
                    fileNameLocal = uniqueFileName(new File(fileInfo.getFullFileName()).getName());
                    break;
                default:
                    break;
            }

            // Only the last path segment is kept, so the file is created directly in appFilesDir.
            fileNameLocal = new File(fileNameLocal).getName();

            // Without writable external storage, only an error is logged. No transfer starts, and
            // the message stays NOT_DOWNLOADED until the file resender finds no record and marks
            // it failed.
            if (!AppInitializer.canWriteExternalStorage()) {
                Logger.error(TAG, "CANT CREATE FILE NO PERMISSION");
            } else {
                localFile = new File(DataManager.appFilesDir, fileNameLocal);
                message.setFilePath(DataManager.appFilesDir + fileNameLocal);

                // An older file with the same name is removed before the new one is created.
                if (localFile.exists())
                    localFile.delete();
                boolean res = localFile.createNewFile();

                // When createNewFile returns false, opening and closing a stream on the path
                // creates or empties the file before the transfer writes to it.
                if (!res) {
                    try {
                        OutputStream fOut = new BufferedOutputStream(new FileOutputStream(localFile));
                        if (fOut != null) fOut.close();

                    } catch (Exception e) {
                        e.getMessage();
                    }
                }

                // A fresh listener is built before each download. It shares transferRecords, so
                // earlier transfers keep working through the instance they were given.
                initTransferListener();
                TransferObserver observer = transferUtility.download(bucket, remotePath, localFile);

                TransferRecord rec = new TransferRecord();
                rec.setTransferId(observer.getId());
                rec.setMsgId(message.getMsgId());
                rec.setFile(localFile);
                rec.setMessage(message);
                rec.setDownload(true);
                rec.setGroup(isGroup);
                rec.setConversationJid(conversation.getJid());
                rec.setKey(key);
                // Added before the listener is attached, so the first callback already finds the
                // record.
                transferRecords.add(rec);
                observer.setTransferListener(transferListener);
            }
        } catch (Exception ex) {
            markFileFailed(message);
            Logger.error(TAG, ex.getMessage());
            Logger.error(TAG, "!!!!!Fail to download file down" + key);
            if (localFile != null) localFile.delete();
        }
    }

    /**
     * Maps the state to the download, upload or convert action, and sends percentage, state,
     * message id and type ordinal as extras.
     */
    public void broadcastMediaProgress(int percentage, MediaFileState state, String msgId, int msgTypeOrdinal) {
        final Intent intent;
        switch (state) {
            case DOWNLOADING:
                intent = new Intent("com.zalrebex.wisp.MEDIA_FILE_DOWNLOAD");
                break;
            case DOWNLOADED:
                intent = new Intent("com.zalrebex.wisp.MEDIA_FILE_DOWNLOAD");
                break;
            case UPLOADED:
                intent = new Intent("com.zalrebex.wisp.MEDIA_FILE_UPLOAD");
                break;
            case UPLOADING:
                intent = new Intent("com.zalrebex.wisp.MEDIA_FILE_UPLOAD");
                break;
            case COMPRESSED:
                intent = new Intent("com.zalrebex.wisp.MEDIA_FILE_CONVERT");
                break;
            case COMPRESSING:
                intent = new Intent("com.zalrebex.wisp.MEDIA_FILE_CONVERT");
                break;
            case UPLOAD_FAILED:
                intent = new Intent("com.zalrebex.wisp.MEDIA_FILE_UPLOAD");
                break;
            case DOWNLOAD_FAILED:
                intent = new Intent("com.zalrebex.wisp.MEDIA_FILE_DOWNLOAD");
                break;
            case COMPRESS_FAILED:
                intent = new Intent("com.zalrebex.wisp.MEDIA_FILE_CONVERT");
                break;

            default:
                intent = null;
        }
        intent.putExtra("com.zalrebex.wisp.MEDIA_FILE_PROGRESS", percentage);
        intent.putExtra("com.zalrebex.wisp.MEDIA_FILE_STATE", state);
        intent.putExtra("com.zalrebex.wisp.MESSAGE_ID", msgId);
        intent.putExtra("com.zalrebex.wisp.MESSAGE_TYPE", msgTypeOrdinal);
        context.sendBroadcast(intent);
    }

    /**
     * Sent when a transfer is cancelled because free space is not larger than the file.
     */
    private void broadcastFullMemory() {
        final Intent intent = new Intent("com.zalrebex.wisp.FULL_MEMORY");
        context.sendBroadcast(intent);
    }

    /**
     * Registered with the wrapper in the constructor. It forwards each event to onMessageEvent on
     * whatever thread calls it.
     */
    static class MessageCallback implements MessageEventListener {
        private final MessagingService service;

        private MessageCallback(MessagingService service) {
            this.service = service;
        }

        @Override
        public void onMessageEvent(MessageEvent event) {
            service.onMessageEvent(event);
        }
    }

    /**
     * Starts a new GroupCheckThread on each call while running. Overlapping threads wait for
     * groupCheckLock, so their passes run one after another.
     */
    public void startGroupCheck() {

        if (running) {
            groupCheckThread = new GroupCheckThread();
            groupCheckThread.start();
        }
    }

    private Object groupCheckLock = new Object();

    /**
     * One pass that resends every group change the server has not confirmed. For each group
     * conversation, each pending change type maps to its send method, and members marked kicked
     * are sent again. The confirmations handled in handleGroupEvent and handleGroupCommand clear
     * the pending changes, which ends their retries.
     */
    class GroupCheckThread extends Thread {
        @Override
        public void run() {

            // Skips the whole pass when unregistered or without network, leaving every pending
            // change for the next call.
            final boolean regState = getSignallingService().isRegistered();
            if (!regState || !ZangiApplication.isNetworkConnected()) {
                Logger.debug(TAG, "GroupCheckThread NOT REGISTERED, SKIPPING");
                return;
            }

            Logger.info(TAG, "GroupCheckThread check start");
            // The lock keeps two passes from sending the same pending changes at once.
            synchronized (groupCheckLock) {
                Logger.info(TAG, "GroupCheckThread locked state");
                List<Conversation> groups = conversationStore.getActiveConversations();
                if (groups != null) {
                    for (Conversation g : groups) {
                        // the stored conversations include one-to-one chats
                        if (!g.isGroup()) {
                            continue;
                        }
                        // A group can hold several pending changes, and each is resent in list
                        // order.
                        for (GroupInfo.ChangeType ch : g.getGroupInfo().getPendingChanges()) {
                            switch (ch) {
                                case INFO_NEEDED:
                                    Logger.info(TAG, "GroupCheckThread group INFO needed g_name=" + g.getGroupInfo().getTitle());
                                    sendGroupInfo(g);
                                    break;
                                case GROUP_CREATED:
                                    Logger.info(TAG, "GroupCheckThread group CREATE needed g_name=" + g.getGroupInfo().getTitle());
                                    sendCreateGroup(g);
                                    break;
                                case MEMBER_ADDED:
                                    Logger.info(TAG, "GroupCheckThread group JOIN needed g_name=" + g.getGroupInfo().getTitle());
                                    sendInviteMembers(g.getGroupInfo());
                                    break;
                                case MEMBER_REMOVED:
                                    Logger.info(TAG, "GroupCheckThread group LEAVE needed g_name=" + g.getGroupInfo().getTitle());
                                    sendLeaveGroup(g);
                                    break;
                                case NAME_CHANGED:
                                    Logger.info(TAG, "GroupCheckThread group NAME_CHANGED needed g_name=" + g.getGroupInfo().getTitle());
                                    sendGroupNameChange(g);
                                    break;
                                case AVATAR_CHANGED:
                                    Logger.info(TAG, "GroupCheckThread group AVATAR_CHANGED needed g_name=" + g.getGroupInfo().getTitle());
                                    uploadGroupAvatar(g, false);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    // Kicked members are resent until the kick result deletes them in
                    // handleGroupCommand.
                    for (GroupMember kickedMember : conversationStore.getKickedMembers()) {
                        sendKickMember(kickedMember);
                    }
                }
            }
        }

    }

    /**
     * Sends the whole group as JSON to ask for its info; a null JSON string sends nothing.
     */
    private void sendGroupInfo(Conversation conv) {
        String jsonMsg = ZangiGroupChatJson.toJsonString(GroupInfo.toChatJson(conv.getGroupInfo()));
        if (jsonMsg != null) {
            ZangiWrapper.sendChatGroupINFO(jsonMsg);
        }
    }

    /**
     * Marks GROUP_CREATED pending before sending. The group check then resends the create until
     * handleGroupEvent sees the create event and clears it. Afterwards the conversation is stored
     * and the room id broadcast.
     */
    @Override
    public void createGroup(Conversation conv) {
        if (conv != null) {
            GroupInfo gr = conv.getGroupInfo();
            if (gr != null) {
                gr.addPendingChange(GroupInfo.ChangeType.GROUP_CREATED);
                conv.setGroupInfo(gr);
                sendCreateGroup(conv);
                Logger.debug("GOUP_CREATE", "     MESSAGING_SERVICE_CREATE_JID ==== " + conv.getJid());
                conversationStore.updateConversation(conv);
                broadcastGroupRoom(gr.getRoomUid(), "com.zalrebex.wisp.GROUP_CHAT_CREATED");
            }
        }
    }

    private void sendCreateGroup(Conversation conv) {
        ZangiWrapper.sendCreateGroup(ZangiGroupChatJson.toJsonString(GroupInfo.toChatJson(conv.getGroupInfo())));
    }

    /**
     * Marks MEMBER_REMOVED pending and removes our own entry, built once with the user role and
     * once with the owner role. It then stores, broadcasts and sends the leave; the server's leave
     * result clears the pending change.
     */
    @Override
    public void leaveGroup(Conversation conv) {
        if (conv != null) {
            GroupInfo gr = conv.getGroupInfo();
            if (gr != null) {
                gr.addPendingChange(GroupInfo.ChangeType.MEMBER_REMOVED);
                gr.removeMember(new GroupMember(getIdentityUsername(), GroupMember.Role.GROUP_USER));
                gr.removeMember(new GroupMember(getIdentityUsername(), GroupMember.Role.GROUP_OWNER));
                conversationStore.updateGroup(gr);

                broadcastGroupEvent(conv, "com.zalrebex.wisp.GROUP_CHAT_LEAVE_ROOM");
                sendLeaveGroup(conv);
            }
        }
    }

    private void sendLeaveGroup(Conversation conv) {
        ZangiGroupChatJson chat = new ZangiGroupChatJson();
        chat.setRoomUid(conv.getGroupInfo().getRoomUid());
        String jsonMsg = ZangiGroupChatJson.toJsonString(chat);
        ZangiWrapper.sendLeaveFromGroup(jsonMsg);
    }

    /**
     * Marks the member KICKED_USER and stores it. That lists the member for the group check's
     * retry, and for deletion when the kick result arrives.
     */
    @Override
    public void kickMember(Conversation conv, GroupMember member) {
        if (conv != null && member != null) {
            member.setRole(GroupMember.Role.KICKED_USER.ordinal());
            conversationStore.updateGroupMember(member);

            broadcastGroupEvent(conv, "com.zalrebex.wisp.GROUP_CHAT_KICK_USER");
            sendKickMember(member);
        }
    }

    /**
     * Sends a one-member group JSON: the room uid is the member's chat jid, and the member is
     * listed with the user role.
     */
    private void sendKickMember(GroupMember member) {
        GroupInfo gr = new GroupInfo();
        gr.setRoomUid(member.getChatJid());
        gr.addMember(new GroupMember(member.getMemberJid(), GroupMember.Role.GROUP_USER));
        String jsonMsg = ZangiGroupChatJson.toJsonString(GroupInfo.toChatJson(gr));
        ZangiWrapper.sendKickMemberFromGroup(jsonMsg);
    }

    /**
     * Reloads the conversation by id, so the member is added to the stored group rather than the
     * caller's copy, and marks MEMBER_ADDED pending.
     */
    @Override
    public void addMember(Conversation conv, GroupMember member) {
        if (conv != null) {
            Conversation c = conversationStore.getConversationById(conv.getId());
            GroupInfo gr = c.getGroupInfo();
            gr.addMember(member);
            gr.addPendingChange(GroupInfo.ChangeType.MEMBER_ADDED);
            conversationStore.updateGroup(gr);
            broadcastGroupEvent(conv, "com.zalrebex.wisp.GROUP_CHAT_JOIN_ROOM");
            // The invite carries a new GroupInfo holding only the room uid and the full member
            // list.
            GroupInfo gr2 = new GroupInfo();
            gr2.setRoomUid(gr.getRoomUid());
            for (GroupMember gm : gr.getMembers()) {
                gr2.addMember(gm);
            }
            sendInviteMembers(gr2);
        }
    }

    private void sendInviteMembers(GroupInfo gr) {
        String jsonMsg = ZangiGroupChatJson.toJsonString(GroupInfo.toChatJson(gr));
        ZangiWrapper.sendInviteMembersToJoinGroup(jsonMsg);
    }

    /**
     * Sets the title, marks NAME_CHANGED pending, stores and broadcasts, then sends. A null
     * conversation or group info does nothing.
     */
    @Override
    public void changeGroupName(Conversation conv, String groupName) {
        if (conv != null) {
            GroupInfo gr = conv.getGroupInfo();
            if (gr != null) {
                gr.setTitle(groupName);
                gr.addPendingChange(GroupInfo.ChangeType.NAME_CHANGED);
                Logger.debug(TAG, "Group GROUP_CHANGE grid=" + gr.getRoomUid());
                conversationStore.updateGroup(gr);
                broadcastGroupEvent(conv, "com.zalrebex.wisp.GROUP_CHAT_CHANGE_ROOM");
                sendGroupNameChange(conv);
            }
        }
    }

    /**
     * Sends only the room uid and the new title; a retry from the group check sends whatever title
     * is stored then.
     */
    private void sendGroupNameChange(Conversation conv) {
        ZangiGroupChatJson chat = new ZangiGroupChatJson();
        chat.setRoomUid(conv.getGroupInfo().getRoomUid());
        chat.setTitle(conv.getGroupInfo().getTitle());
        String jsonMsg = ZangiGroupChatJson.toJsonString(chat);
        ZangiWrapper.sendChangeGroupName(jsonMsg);
    }

    /**
     * Announces the avatar with room uid, avatar size and title. It is sent from the avatar
     * listener after an upload completes.
     */
    private void sendGroupAvatarChange(Conversation conv) {
        ZangiGroupChatJson chat = new ZangiGroupChatJson();
        chat.setRoomUid(conv.getGroupInfo().getRoomUid());
        chat.setAvatarSize(conv.getGroupInfo().getAvatarSize());
        chat.setTitle(conv.getGroupInfo().getTitle());
        String jsonMsg = ZangiGroupChatJson.toJsonString(chat);
        ZangiWrapper.sendChangeGroupAvatar(jsonMsg);
    }

    /**
     * Listener for groupTransferUtility. Completed downloads broadcast the avatar change for the
     * room. A completed upload that came from a group change only sets the in-memory avatar size
     * to 100; any other marks AVATAR_CHANGED pending, stores it and announces the change. Errors
     * cancel and forget the transfer without touching the group.
     */
    private void initGroupAvatarListener() {
        groupAvatarListener = new TransferListener() {
            // Called whenever the transfer state changes
            @Override
            public void onStateChanged(int id, TransferState state) {
                if (state == TransferState.COMPLETED) {

                    for (int i = 0; i < groupAvatarTransfers.size(); i++) {
                        if (id == groupAvatarTransfers.get(i).getTransferId()) {
                            final GroupAvatarTransfer record = groupAvatarTransfers.get(i);
                            if (record.isDownload()) {
                                broadcastGroupEvent(record.getConversation(), "com.zalrebex.wisp.GROUP_CHAT_CHANGE_ROOM_AVA");
                            } else {

                                // The avatar and the image upload complete separately, so a
                                // non-group-change upload of both sends the change notice twice.
                                if (record.isFromGroupChange()) {
                                    record.getConversation().getGroupInfo().setAvatarSize(100L);
                                } else {
                                    Logger.debug(TAG, "uploading group avatars SUCCESSFUL grid=" + record.getConversation().getGroupInfo().getRoomUid());
                                    record.getConversation().getGroupInfo().addPendingChange(GroupInfo.ChangeType.AVATAR_CHANGED);
                                    conversationStore.updateGroup(record.getConversation().getGroupInfo());
                                    sendGroupAvatarChange(record.getConversation());
                                }
                            }

                            groupAvatarTransfers.remove(groupAvatarTransfers.get(i));
                        }
                    }

                    // The utility's record is deleted for any completed id, even one not in
                    // groupAvatarTransfers.
                    groupTransferUtility.deleteTransferRecord(id);
                }
            }

            @Override
            public void onProgressChanged(int id, long current, long total) {

            }

            @Override
            public void onError(int id, Exception ex) {
                ex.printStackTrace();
                for (int i = 0; i < groupAvatarTransfers.size(); i++) {

                    if (id == groupAvatarTransfers.get(i).getTransferId()) {
                        groupTransferUtility.cancel(id);
                        groupTransferUtility.deleteTransferRecord(id);
                        groupAvatarTransfers.remove(groupAvatarTransfers.get(i));
                    }
                }

            }
        };
    }

    /**
     * Marks AVATAR_CHANGED pending first, so the group check calls this again until the change is
     * confirmed. Then, on a new thread, it uploads avatar.png and image.png from the group folder,
     * each as its own transfer. A missing local file is only logged.
     */
    @Override
    public void uploadGroupAvatar(final Conversation conv, final boolean fromGroupChange) {
        GroupInfo gr = conv.getGroupInfo();
        gr.addPendingChange(GroupInfo.ChangeType.AVATAR_CHANGED);
        conversationStore.updateGroup(gr);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Logger.debug(TAG, "uploading group avatars");
                    if (!s3Client.doesBucketExist("whitel/wisp/wispgroupfiletransfer")) {
                        Logger.error(TAG, "Upload Group chat amazon folder does not exist!!");
                    }

                    // Both files live under the room uid's profile folder in the group bucket, one
                    // as avatar and one as image.
                    String avatarRemoteKey = conv.getGroupInfo().getRoomUid() + "/profile/avatar";
                    String imageRemoteKey = conv.getGroupInfo().getRoomUid() + "/profile/image";

                    String avatarPath = getGroupAvatarPath(conv);

                    if (avatarPath != null) {
                        TransferObserver observer = groupTransferUtility.upload("whitel/wisp/wispgroupfiletransfer", avatarRemoteKey, new File(avatarPath));
                        GroupAvatarTransfer tf = new GroupAvatarTransfer();
                        tf.setTransferId(observer.getId());
                        tf.setAvatar(true);
                        tf.setDownload(false);
                        tf.setFromGroupChange(fromGroupChange);
                        tf.setConversation(conv);
                        groupAvatarTransfers.add(tf);
                        observer.setTransferListener(groupAvatarListener);
                    } else {
                        Logger.error(TAG, "NO GROUP AVATAR FOUND TO UPLOAD");
                    }

                    String imagePath = getGroupImagePath(conv);

                    if (imagePath != null) {
                        TransferObserver observer2 = groupTransferUtility.upload("whitel/wisp/wispgroupfiletransfer", imageRemoteKey, new File(imagePath));
                        GroupAvatarTransfer tf2 = new GroupAvatarTransfer();
                        tf2.setTransferId(observer2.getId());
                        tf2.setAvatar(false);
                        tf2.setDownload(false);
                        tf2.setFromGroupChange(fromGroupChange);
                        tf2.setConversation(conv);
                        groupAvatarTransfers.add(tf2);
                        observer2.setTransferListener(groupAvatarListener);
                    } else {
                        Logger.error(TAG, "NO GROUP IMAGE FOUND TO UPLOAD");
                    }

                } catch (AmazonClientException ex) {
                    Logger.error(TAG, ex.getMessage());
                    ex.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Downloads only the avatar, not the image, into the group folder as avatar.png on a new
     * thread. Completion broadcasts the room change.
     */
    public void downloadGroupAvatar(final Conversation conv) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (!s3Client.doesBucketExist("whitel/wisp/wispgroupfiletransfer")) {
                    Logger.error(TAG, "Download Group chat amazon folder does not exist!!");
                }

                String avatarRemoteKey = conv.getGroupInfo().getRoomUid() + "/profile/avatar";

                String localPath = DataManager.groupChatDir + conv.getGroupInfo().getRoomUid() + "/avatar.png";
                File f = new File(localPath);
                TransferObserver observer = groupTransferUtility.download("whitel/wisp/wispgroupfiletransfer", avatarRemoteKey, f);
                GroupAvatarTransfer tf = new GroupAvatarTransfer();
                tf.setTransferId(observer.getId());
                tf.setAvatar(true);
                tf.setDownload(true);
                tf.setConversation(conv);
                groupAvatarTransfers.add(tf);
                observer.setTransferListener(groupAvatarListener);
            }
        }).start();
    }

    /**
     * Local avatar path for the group, or null when the file does not exist; uploadGroupAvatar
     * reads null as nothing to upload.
     */
    private String getGroupAvatarPath(Conversation conv) {
        String localPath = DataManager.groupChatDir + conv.getGroupInfo().getRoomUid() + "/avatar.png";
        if (!new File(localPath).exists()) {
            return null;
        } else {
            return localPath;
        }
    }

    private String getGroupImagePath(Conversation conv) {
        String localPath = DataManager.groupChatDir + conv.getGroupInfo().getRoomUid() + "/image.png";
        if (!new File(localPath).exists()) {
            return null;
        } else {
            return localPath;
        }
    }

    /**
     * Same broadcast as broadcastGroupRoom, taking the room uid from the conversation's group
     * info.
     */
    private void broadcastGroupEvent(Conversation conv, String action) {
        final Intent intent = new Intent(action);
        intent.putExtra("com.zalrebex.wisp.GROUP_CHAT_ROOMID", conv.getGroupInfo().getRoomUid());
        context.sendBroadcast(intent);
    }

    private void broadcastGroupRoom(String roomId, String action) {
        final Intent intent = new Intent(action);
        intent.putExtra("com.zalrebex.wisp.GROUP_CHAT_ROOMID", roomId);
        context.sendBroadcast(intent);
    }

    /**
     * Turns group event messages into readable text and applies their effect to the stored group.
     * Non-group messages return unchanged. Our own leave may delete the conversation, and our own
     * plain text returns early. Other ordinals rewrite the body: 9 leave, 8 member added, 12 name
     * change, 11 avatar change, 13 kick. Changes made by us are only described, not applied again.
     */
    private ZangiMessage processGroupMessage(ZangiMessage msg) {

        if (!msg.getBaseType().equals(ZangiMessage.MessageBaseType.GROUP_CHAT)) return msg;

        msg.getFrom();
        final String chatId = msg.getChat();
        // fromMe is a substring test of the sender against our user name.
        final boolean fromMe = msg.getFrom().contains(getIdentityUsername());

        Conversation grchat = conversationStore.getOrCreateConversation(chatId);

        String grName = grchat.getGroupInfo().getTitle();
        // A group without a title has no info yet, so INFO_NEEDED is stored and the info requested
        // at once, with the group check as retry.
        if (grName == null || grName.equals("")) {
            GroupInfo gr = grchat.getGroupInfo();
            Logger.debug(TAG, "Group INFO needed gr_name=" + gr.getRoomUid());
            gr.addPendingChange(GroupInfo.ChangeType.INFO_NEEDED);
            conversationStore.updateGroup(gr);
            sendGroupInfo(grchat);
        }

        // After our own leave, a group still holding more than one member goes on to get the "you
        // left" text below.
        if (fromMe && msg.getMsgTypeOrdinal() == 9) {
            // delete group from db when no other member is left
            broadcastGroupRoom(chatId, "com.zalrebex.wisp.GROUP_CHAT_LEAVE_ROOM");
            Conversation gch = conversationStore.getOrCreateConversation(chatId);
            if (gch.getGroupInfo().getMembers().size() <= 1) {
                conversationStore.deleteConversation(gch);
                return msg;
            }
        } else if (fromMe && msg.getMsgTypeOrdinal() == 0) {
            return msg;
        }

        // Sender display name: the contact name, else the profile's first and last name, else the
        // first name alone, else "+" plus the raw sender. A profile with only a last name falls
        // back to "+" plus the sender.
        String addedUser = "";
        ZangiContact fromZC = App.getInstance().getStorageService().getContact(msg.getFrom());
        String fromZCName;
        if (fromZC != null) {
            fromZCName = fromZC.getName();
        } else {
            Profile zp = App.getInstance().getStorageService().getProfile(msg.getFrom());
            if (zp != null) {
                if (!PhoneUtils.isNullOrEmpty(zp.getFirstName()) && !PhoneUtils.isNullOrEmpty(zp.getLastName())) {
                    fromZCName = zp.getFirstName() + " " + zp.getLastName();
                } else if (!PhoneUtils.isNullOrEmpty(zp.getFirstName())) {
                    fromZCName = zp.getFirstName();
                } else {
                    fromZCName = "+" + msg.getFrom();
                }
            } else {
                fromZCName = "+" + msg.getFrom();
            }
        }

        // For an added member, msgInfo names the new member; the name resolves to a contact name
        // or "+" plus the id.
        if (msg.getMsgTypeOrdinal() == 8) {

            ZangiContact addedContact = App.getInstance().getStorageService().getContact(msg.getMsgInfo());
            if (addedContact != null) {
                addedUser = addedContact.getName();
            } else {
                addedUser = "+" + msg.getMsgInfo();
            }
        }

        // addedMe can only be true when no contact was found for the added user. addedUser is then
        // "+" plus their id, so it contains our username. A contact's display name normally won't.
        final boolean addedMe = addedUser.contains(getIdentityUsername());
        if (msg.getMsgTypeOrdinal() == 9) {

            if (!fromMe) {
                // Someone else left, so the member named in msgInfo is removed from the stored
                // group.
                grchat.getGroupInfo().removeMember(new GroupMember(msg.getMsgInfo(), GroupMember.Role.GROUP_USER));
                conversationStore.updateGroup(grchat.getGroupInfo());
            }

            Logger.debug(TAG, "Group LEAVE room needed gr_name=" + grchat.getGroupInfo().getTitle());

            String leaveText;
            if (fromMe) {
                leaveText = context.getString(R.string.member_you_left);
            } else {
                leaveText = String.format(context.getString(R.string.member_left), fromZCName);
            }

            msg.setMsg(leaveText);
            conversationStore.updateMessage(msg);
            broadcastGroupEvent(grchat, "com.zalrebex.wisp.GROUP_CHAT_LEAVE_ROOM");
        } else if (msg.getMsgTypeOrdinal() == 8) {
            // Only additions made by others change the stored group; our own were stored when
            // addMember ran.
            if (!fromMe) {
                grchat.getGroupInfo().addMember(new GroupMember(msg.getMsgInfo(), GroupMember.Role.GROUP_USER));
                conversationStore.updateGroup(grchat.getGroupInfo());
                broadcastGroupEvent(grchat, "com.zalrebex.wisp.GROUP_CHAT_JOIN_ROOM");
            }

            Logger.debug(TAG, "Group JOIN room needed gr_name=" + grchat.getGroupInfo().getTitle());

            String showMessage;
            if (fromMe) {
                showMessage = String.format(context.getString(R.string.member_you_added), addedUser);
            } else if (addedMe) {
                showMessage = String.format(context.getString(R.string.member_added_you), fromZCName);
                sendGroupInfo(grchat);
            } else {
                showMessage = String.format(context.getString(R.string.member_added), fromZCName, addedUser);
            }

            msg.setMsg(showMessage);
            conversationStore.updateMessage(msg);
        } else if (msg.getMsgTypeOrdinal() == 12) {
            if (!fromMe) {
                // msgInfo carries the new title, which is stored only when another member changed
                // it.
                grchat.getGroupInfo().setTitle(msg.getMsgInfo());
                conversationStore.updateGroup(grchat.getGroupInfo());
            }

            Logger.debug(TAG, "Group GROUP_CHANGE grid=" + grchat.getGroupInfo().getRoomUid());

            String nameChangedMsg;
            if (fromMe) {
                nameChangedMsg = context.getString(R.string.you_changed_name);
            } else {
                nameChangedMsg = String.format(context.getString(R.string.member_changed_name), fromZCName);
            }

            msg.setMsg(nameChangedMsg);
            conversationStore.updateMessage(msg);
            broadcastGroupEvent(grchat, "com.zalrebex.wisp.GROUP_CHAT_CHANGE_ROOM");
        } else if (msg.getMsgTypeOrdinal() == 11) {
            // Another member's avatar change fetches the new avatar; the text is rewritten either
            // way.
            if (!fromMe) {
                downloadGroupAvatar(grchat);
            }

            Logger.debug(TAG, "Group GROUP_CHANGE_AVATAR gr_name=" + grchat.getGroupInfo().getTitle());

            String nameChangedMsg;
            if (fromMe) {
                nameChangedMsg = context.getString(R.string.you_changed_avatar);
            } else {
                nameChangedMsg = String.format(context.getString(R.string.member_changed_avatar), fromZCName);
            }

            msg.setMsg(nameChangedMsg);
            conversationStore.updateMessage(msg);
        } else if (msg.getMsgTypeOrdinal() == 13) {
            if (!fromMe) {
                // msgInfo names the removed member.
                grchat.getGroupInfo().removeMember(new GroupMember(msg.getMsgInfo(), GroupMember.Role.GROUP_USER));
                conversationStore.updateGroup(grchat.getGroupInfo());
                broadcastGroupEvent(grchat, "com.zalrebex.wisp.GROUP_CHAT_KICK_USER");
            }
            Logger.debug(TAG, "Group LEAVE room needed gr_name=" + grchat.getGroupInfo().getTitle());
            String leaveText;

            ZangiContact zc = App.getInstance().getStorageService().getContact(msg.getMsgInfo());
            String kickedName;
            if (zc != null) {
                kickedName = zc.getName();
            } else {
                kickedName = "+" + msg.getMsgInfo();
            }

            // As with addedMe, a match is only likely on the "+" fallback name. Either test marks
            // the removed user as us.
            boolean kickedMe = kickedName.contains(getIdentityUsername()) || addedMe;

            if (fromMe) {
                leaveText = String.format(context.getString(R.string.member_you_kicked), kickedName);
            } else if (kickedMe) {
                leaveText = String.format(context.getString(R.string.member_kicked_you), fromZCName);
            } else {
                leaveText = String.format(context.getString(R.string.member_kicked), fromZCName, kickedName);
            }

            msg.setMsg(leaveText);
            conversationStore.updateMessage(msg);
        }
        return msg;
    }

    /**
     * Applies group events that arrive as instant messages. A create event clears GROUP_CREATED on
     * the stored group. An info event replaces the stored group with the server's version,
     * clearing INFO_NEEDED, and when the save succeeds it broadcasts the update and fetches the
     * avatar. Other instant types pass through untouched.
     */
    private void handleGroupEvent(final MessageEvent event) throws IOException {
        if (event.getInstMessageType().equals(InstMessageType.ZLChatGroup_CREATE)) {
            ZangiGroupChatJson inst = jsonMapper.readValue(event.getMessage(), new TypeReference<ZangiGroupChatJson>() {
            });
            Conversation ch = conversationStore.getOrCreateConversation(inst.getRoomUid());
            Logger.debug("GOUP_CREATE", "     MESSAGING_SERVICE_GROUP_CREATE_INST_JID ==== " + ch.getJid());
            GroupInfo gr = ch.getGroupInfo();
            gr.removePendingChange(GroupInfo.ChangeType.GROUP_CREATED);

            Logger.debug(TAG, "Group CREATE RECEIVED needed gr_name=" + gr.getTitle());

            ch.setGroupInfo(gr);
            boolean isSaved = conversationStore.updateConversation(ch);

            if (isSaved) {
            }
        } else if (event.getInstMessageType().equals(InstMessageType.ZLChatGroup_INFO)) {
            ZangiGroupChatJson inst = jsonMapper.readValue(event.getMessage(), new TypeReference<ZangiGroupChatJson>() {
            });
            Conversation ch = conversationStore.getOrCreateConversation(inst.getRoomUid());
            Logger.debug("GOUP_CREATE", "     MESSAGING_SERVICE_GROUP_INFO_INST_JID ==== " + ch.getJid());
            GroupInfo gr = new GroupInfo(inst);
            gr.removePendingChange(GroupInfo.ChangeType.INFO_NEEDED);
            // The stored group id is copied so that updateGroup targets the existing group.
            gr.setId(ch.getGroupId());

            Logger.debug(TAG, "Group INFO RECEIVED needed gr_name=" + gr.getTitle());

            boolean isSaved = conversationStore.updateGroup(gr);
            if (isSaved) {
                broadcastGroupRoom(gr.getRoomUid(), "com.zalrebex.wisp.GROUP_CHAT_UPDATED");
                downloadGroupAvatar(ch);
            }
        }
    }

    // Server confirmations of group changes clear the matching pending change
    private void handleGroupCommand(MessageEvent event) throws IOException {
        // Invite and join results both clear MEMBER_ADDED. Leave clears MEMBER_REMOVED, avatar
        // clears AVATAR_CHANGED and name clears NAME_CHANGED; a null group info skips the update.
        switch (event.getInstMessageType()) {
            case ZLChatGroup_INVITE: {
                ZangiGroupChatJson json = jsonMapper.readValue(event.getMessage(), new TypeReference<ZangiGroupChatJson>() {
                });
                GroupInfo gr = conversationStore.getOrCreateConversation(json.getRoomUid()).getGroupInfo();
                if (gr != null) {
                    gr.removePendingChange(GroupInfo.ChangeType.MEMBER_ADDED);
                    conversationStore.updateGroup(gr);
                }
                break;
            }
            case ZLChatGroup_JOIN: {
                ZangiGroupChatJson json = jsonMapper.readValue(event.getMessage(), new TypeReference<ZangiGroupChatJson>() {
                });
                GroupInfo gr = conversationStore.getOrCreateConversation(json.getRoomUid()).getGroupInfo();
                if (gr != null) {
                    gr.removePendingChange(GroupInfo.ChangeType.MEMBER_ADDED);
                    conversationStore.updateGroup(gr);
                }
                break;
            }
            case ZLChatGroup_LEAVE: {
                ZangiGroupChatJson json = jsonMapper.readValue(event.getMessage(), new TypeReference<ZangiGroupChatJson>() {
                });
                GroupInfo gr = conversationStore.getOrCreateConversation(json.getRoomUid()).getGroupInfo();
                if (gr != null) {
                    gr.removePendingChange(GroupInfo.ChangeType.MEMBER_REMOVED);
                    conversationStore.updateGroup(gr);
                }
                break;
            }
            case ZLChatGroup_CHANGE_GROUP_AVATAR: {
                ZangiGroupChatJson json = jsonMapper.readValue(event.getMessage(), new TypeReference<ZangiGroupChatJson>() {
                });
                GroupInfo gr = conversationStore.getOrCreateConversation(json.getRoomUid()).getGroupInfo();
                if (gr != null) {
                    gr.removePendingChange(GroupInfo.ChangeType.AVATAR_CHANGED);
                    conversationStore.updateGroup(gr);
                }
                break;
            }
            case ZLChatGroup_CHANGENAME: {
                ZangiGroupChatJson json = jsonMapper.readValue(event.getMessage(), new TypeReference<ZangiGroupChatJson>() {
                });
                GroupInfo gr = conversationStore.getOrCreateConversation(json.getRoomUid()).getGroupInfo();
                if (gr != null) {
                    gr.removePendingChange(GroupInfo.ChangeType.NAME_CHANGED);
                    conversationStore.updateGroup(gr);
                }
                break;
            }
            case ZLChatGroup_KICK: {
                ZangiGroupChatJson json = jsonMapper.readValue(event.getMessage(), new TypeReference<ZangiGroupChatJson>() {
                });
                // The kick result deletes every member of that group marked KICKED_USER, not just
                // the one named in the result.
                for (GroupMember member : conversationStore.getOrCreateConversation(json.getRoomUid()).getGroupInfo().getMembers()) {
                    if (member.getRole() == GroupMember.Role.KICKED_USER.ordinal()) {
                        conversationStore.deleteGroupMember(member);
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Holds a path and a uri; UploadTask stores only the exception message in it.
     */
    private class MediaHolder {
        String filePath = null;
        Uri fileUri = null;

        public void setFilePath(String filePath) {
            this.filePath = filePath;
        }
    }

}
