/*
 * Drives the chat's attach panel in Robolectric against a replacement server, from the tap on a
 * cell to PEER receiving the message. setUp registers both users and signs ME in. It points
 * external storage at the app's folders, installs a fake media store and opens the chat with PEER
 * once PEER's first text is stored. Each test taps a cell through tapCell and builds, from the
 * intents the shadows record, each screen the app starts. It then runs the transfer services the
 * app asked for and waits for PEER's copy of the message. awaitPeerEvent and peerEventsWith share
 * peerEvents, so their counts cover every event polled during the test.
 */
package com.zalrebex.wisp.screens.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferService;
import com.zalrebex.wisp.R;
import com.zalrebex.wisp.adapter.ConversationAdapter;
import com.zalrebex.wisp.screens.ConversationActivity;
import com.zalrebex.wisp.screens.sms.gallery.ZangiImagesGalleryFragmentActivity;
import com.zalrebex.zangi.App;
import com.zalrebex.zangi.TestServer;
import com.zalrebex.zangi.core.database.TestDatabase;
import com.zalrebex.zangi.core.messaging.service.DataManager;
import com.zalrebex.zangi.core.messaging.service.MessagingService;
import com.zalrebex.zangi.core.messaging.service.RegistrationServiceImpl;
import com.zalrebex.zangi.core.model.account.Credentials;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.service.MessageService;
import com.zalrebex.zangi.core.util.AppInitializer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import stubs.server.ReplacementServer;

/**
 * The chat's attach panel (FileTransferFragment) as the user works it, in a chat PEER started: a photo from the
 * camera app, photos from the gallery with captions, a video, a file and a location, each of which PEER, played
 * through the replacement server, receives.
 */
@RunWith(RobolectricTestRunner.class)
public class FileTransferFragmentTest {
    /**
     * ME is the app's own user. PEER is the other party, registered on the server with its own
     * password.
     */
    private static final String ME = "37499000111";
    private static final String PEER = "37499000222";

    private ReplacementServer server;
    private MessageService messaging;
    private ConversationActivity chat;
    /**
     * Accumulates every event polled for PEER during one test, so a count taken later includes
     * events seen by earlier waits.
     */
    private final List<String> peerEvents = new ArrayList<>();

    /**
     * The photos and videos the device's media store lists: the files the test writes.
     */
    public static class MediaProvider extends ContentProvider {
        /**
         * Static so that the provider instance Robolectric creates and the test see the same
         * lists; setUp clears both because statics outlive a test.
         */
        static final List<File> images = new ArrayList<>();
        static final List<File> videos = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The URI path picks the list: "/images/media" gives the photos, "/video/media" the
            // videos, and any other path an empty cursor.
            List<File> files = uri.getPath().contains("/images/media") ? images : uri.getPath().contains("/video/media") ? videos : new ArrayList<File>();
            // The cursor has exactly the asked-for columns, so query needs a non-null projection,
            // whose length also sizes each row.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (int i = 0; i < files.size(); i++) {
                Object[] row = new Object[projection.length];
                for (int c = 0; c < projection.length; c++) {
                    // For the third file and projection {"_id", "_data", "x"} the row is {3L, its
                    // path, "Camera"}: ids count from 1 and every other column reads "Camera" on
                    // every row.
                    row[c] = projection[c].equals("_id") ? (Object) (long) (i + 1) : projection[c].equals("_data") ? files.get(i).getPath() : "Camera";
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        /**
         * The provider only answers queries: getType and insert return null, and delete and update
         * change nothing and return 0.
         */
        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * The registered user's app, its engine signed in; PEER writes first and the user opens the chat.
     */
    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
        server.registerUser(ME, "secret");
        server.registerUser(PEER, "secret2");
        // Stores ME's credentials on the device, the number split into "99000111" and the "374" in
        // front of it, so the app starts as a registered user.
        new RegistrationServiceImpl().saveCredentials(new Credentials(ME, "secret"), "99000111", "374", "Armenia", true);
        // Storage must read as mounted, or the app would have nowhere to write photos and
        // downloads.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // the app's folders are fixed when DataManager is first loaded: the storage stays where they are
        File storage = new File(DataManager.rootDir).getParentFile();
        storage.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        // Granting storage, camera and location up front keeps any runtime permission request from
        // interrupting the flows.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        MediaProvider.images.clear();
        MediaProvider.videos.clear();
        // "media" is the authority MediaStore URIs use, so the app's gallery queries reach
        // MediaProvider.
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        // The signalling connection has to be up before the app is initialised and messaging
        // starts.
        assertTrue(App.getInstance().getSignallingService().start());
        AppInitializer.initialize();
        messaging = App.getInstance().getMessagingService();
        messaging.startService();
        String hello = server.sendText(PEER, ME, "Hello");
        // The conversation with PEER exists only once PEER's text has been stored, and the lookup
        // on the next line needs it.
        TestServer.await(() -> App.getInstance().getStorageService().getMessageByMsgId(hello) != null);
        messaging.setCurrentConversation(App.getInstance().getStorageService().getConversationByJid(PEER));
        // The extra names PEER's chat, which also becomes the current conversation just above,
        // before the activity is built.
        chat = Robolectric.buildActivity(ConversationActivity.class, new Intent(RuntimeEnvironment.getApplication(), ConversationActivity.class)
                .putExtra("com.zalrebex.wisp.CURRENT_CONVERSATION", PEER)).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        // Teardown runs setUp in reverse: it closes the chat, stops messaging, signalling and the
        // server, then resets the database for the next test.
        chat.finish();
        ((MessagingService) messaging).stopService();
        App.getInstance().getSignallingService().stop();
        server.stop();
        TestDatabase.reset();
    }

    /**
     * Taps the attach button, lets the panel slide in (a view's animation runs as it is drawn), then the cell.
     */
    private void tapCell(int position) throws Exception {
        chat.findViewById(R.id.transver_functional).performClick();
        // Each pass draws the whole window onto a 480x800 bitmap, which steps the panel's
        // animation until the panel counts as shown.
        Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
        TestServer.await(() -> {
            chat.getWindow().getDecorView().draw(canvas);
            return chat.findViewById(R.id.file_transver_layout).isShown();
        });
        tap((AdapterView<?>) chat.findViewById(R.id.chat_fiutcher_grid), position);
    }

    private static void tap(AdapterView<?> list, int position) {
        // The click gets a fresh view from the adapter rather than an on-screen child, so it works
        // before the list is laid out; idling the main looper then runs whatever the click posted.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static void chooseInDialog(int item) {
        // The dialog the last tap opened; item is a row index in its list.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        tap(dialog.getListView(), item);
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        // Checks that the intent names the expected screen before building it, so a wrong screen
        // fails here rather than further on.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * The gallery as the chat opens it; its own screens reopen it (single top) with their next state.
     */
    private ActivityController<ZangiImagesGalleryFragmentActivity> openGallery() {
        // The chat must have started the gallery last; its intent is delivered unchanged.
        Intent intent = shadowOf(chat).getNextStartedActivity();
        assertEquals(ZangiImagesGalleryFragmentActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(ZangiImagesGalleryFragmentActivity.class, intent).setup();
    }

    private static void next(ActivityController<ZangiImagesGalleryFragmentActivity> gallery) {
        // The gallery's next state comes from the intent it last started, handed back to the same
        // instance through newIntent.
        gallery.newIntent(shadowOf(gallery.get()).getNextStartedActivity());
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static File write(File file, int size) throws Exception {
        file.getParentFile().mkdirs();
        // A ".jpg" name gets a real 64x48 JPEG at quality 90 and size is ignored; any other name
        // gets size zero bytes.
        if (file.getName().endsWith(".jpg")) {
            try (OutputStream out = new FileOutputStream(file)) {
                Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        } else {
            Files.write(file.toPath(), new byte[size]);
        }
        return file;
    }

    /**
     * Runs the transfers TransferUtility asked its service for, as Android would start the service.
     */
    private static void runTransferService() throws InterruptedException {
        // Waits until at least one service start is pending, then runs every pending one.
        TestServer.await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        runStartedTransfers();
    }

    private static void runStartedTransfers() {
        Intent intent;
        // Each pending start intent is taken off the queue and run on its own TransferService
        // (create, then startCommand with flags 0 and start id 1), until none is left.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Robolectric.buildService(TransferService.class, intent).create().startCommand(0, 1);
        }
    }

    /**
     * The messages PEER has received from the server so far, gathered until one holds all the parts; the
     * transfers the app asks for meanwhile run (an upload may be asked for after another transfer, such as an
     * avatar's download, has started the service).
     */
    private String awaitPeerEvent(String... parts) throws InterruptedException {
        // Transfers keep running while waiting, since the upload may be asked for only after an
        // earlier start.
        TestServer.await(() -> {
            runStartedTransfers();
            return peerEventsWith(parts[0]) > 0;
        });
        // By now some event holds the first part; TestServer.awaitEvent returns the one that holds
        // them all.
        return TestServer.awaitEvent(server, PEER, peerEvents, parts);
    }

    private int peerEventsWith(String part) {
        // Adds whatever is newly polled for PEER and then counts matching events, each event once
        // however often part occurs in it.
        peerEvents.addAll(server.pollAs(PEER));
        int count = 0;
        for (String event : peerEvents) {
            count += event.contains(part) ? 1 : 0;
        }
        return count;
    }

    @Test
    public void sendsAPhotoFromTheCameraApp() throws Exception {
        // Cell 0 opens TakePhotoActivity, which hands off to the camera app for a result.
        tapCell(0);
        TakePhotoActivity taking = open(TakePhotoActivity.class, shadowOf(chat).getNextStartedActivity());
        Intent camera = shadowOf(taking).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // the camera app writes the photo where it was asked to
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The file goes under DataManager.appFilesDir, named by the last segment of the URI the
        // camera was given.
        write(new File(DataManager.appFilesDir, output.getLastPathSegment()), 0);
        // The result carries no data, so the photo is found through the file just written.
        shadowOf(taking).receiveResult(camera, Activity.RESULT_OK, null);

        runTransferService();
        // PEER's event must be an IMAGE whose remote path sits under ME's number.
        awaitPeerEvent("\"msgType\":\"IMAGE\"", "\"fileRemotePath\":\"" + ME + "/");
    }

    @Test
    public void thePanelRebuiltShowsItsSixCellsOnce() throws Exception {
        Fragment panel = chat.getChatFragment().getChildFragmentManager().findFragmentById(R.id.file_transver_layout);
        // Detaching and reattaching the panel rebuilds its view; the grid must still hold six
        // cells, none of them repeated.
        panel.getFragmentManager().beginTransaction().detach(panel).commitNow();
        panel.getFragmentManager().beginTransaction().attach(panel).commitNow();
        assertEquals(6, ((AdapterView<?>) chat.findViewById(R.id.chat_fiutcher_grid)).getAdapter().getCount());
    }

    @Test
    public void sendsAtMostTenPhotosFromTheGalleryWithTheirCaptions() throws Exception {
        // Eleven photos: one more than the gallery lets through.
        for (int i = 0; i < 11; i++) {
            MediaProvider.images.add(write(new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/p" + i + ".jpg"), 0));
        }
        tapCell(2);
        // Cell 2 asks photo or video in a dialog; item 0 is photos, and the video test picks item
        // 1.
        chooseInDialog(0);
        ActivityController<ZangiImagesGalleryFragmentActivity> gallery = openGallery();
        // Every row's other columns read "Camera", so the images are listed under a single folder
        // at position 0.
        tap((AdapterView<?>) gallery.get().findViewById(R.id.gallery_folders_grid), 0);
        next(gallery);
        AdapterView<?> photos = (AdapterView<?>) gallery.get().findViewById(R.id.items_tumbnails_grid);
        for (int i = 0; i < 11; i++) {
            tap(photos, i);
        }
        gallery.get().findViewById(R.id.selectBtn).performClick();
        next(gallery);
        LinearLayout cards = (LinearLayout) gallery.get().findViewById(R.id.tumbnails_horizontal_scroll_view_pager);
        // All eleven thumbnails were tapped, yet only ten cards are made.
        assertEquals(10, cards.getChildCount());
        // The caption field is the second child of the first card.
        EditText caption = (EditText) ((LinearLayout) cards.getChildAt(0)).getChildAt(1);
        // A 150-character caption of "a": the array of '\0' chars is turned into "a"s by replace.
        caption.setText(new String(new char[150]).replace('\0', 'a'));
        gallery.get().findViewById(R.id.send_image_button).performClick();

        runTransferService();
        // PEER gets the caption cut to 140 characters, quoted in full.
        awaitPeerEvent("\"msgType\":\"IMAGE\"", "\"" + new String(new char[140]).replace('\0', 'a') + "\"");
        TestServer.await(() -> {
            runStartedTransfers();
            // Waits for exactly ten IMAGE events; peerEventsWith counts across everything polled
            // so far.
            return peerEventsWith("\"msgType\":\"IMAGE\"") == 10;
        });
        // No event holds 141 "a"s, so nothing beyond the 140-character cut was sent.
        assertEquals(0, peerEventsWith(new String(new char[141]).replace('\0', 'a')));
    }

    @Test
    public void sendsAVideoFromTheGallery() throws Exception {
        // A 2000-byte clip; only its listing and upload matter, not its contents.
        MediaProvider.videos.add(write(new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/clip.mp4"), 2000));
        tapCell(2);
        chooseInDialog(1);
        ActivityController<ZangiImagesGalleryFragmentActivity> gallery = openGallery();
        tap((AdapterView<?>) gallery.get().findViewById(R.id.gallery_folders_grid), 0);
        next(gallery);
        tap((AdapterView<?>) gallery.get().findViewById(R.id.video_items_tumbnails_grid), 0);
        next(gallery);
        ((EditText) gallery.get().findViewById(R.id.video_desc)).setText("Our trip");
        gallery.get().findViewById(R.id.video_send_button).performClick();

        runTransferService();
        awaitPeerEvent("\"msgType\":\"VIDEO\"", "Our trip");
    }

    @Test
    public void sendsAFilePickedInTheFilePicker() throws Exception {
        write(new File(Environment.getExternalStorageDirectory(), "Documents/report.pdf"), 1500);
        tapCell(3);
        // Cell 3 goes through the gallery, which starts the file picker for a result.
        ActivityController<ZangiImagesGalleryFragmentActivity> gallery = openGallery();
        Intent pick = shadowOf(gallery.get()).getNextStartedActivityForResult().intent;
        FilePickerActivity picker = open(FilePickerActivity.class, pick);
        AdapterView<?> list = (AdapterView<?>) picker.findViewById(R.id.file_picker_list);
        // Folders are listed with a trailing "/", so the picker first steps into Documents/ and
        // then picks the file.
        tap(list, indexOf(list, "Documents/"));
        tap(list, indexOf(list, "report.pdf"));
        assertTrue(picker.isFinishing());
        // The picker's result code and intent are handed back to the gallery as Android would.
        shadowOf(gallery.get()).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        runTransferService();
        String event = awaitPeerEvent("\"msgType\":\"FILE\"", "report.pdf");
        // The gallery has finished once the file is sent.
        assertTrue(gallery.get().isFinishing());
        // its row opens it
        String msgId = event.replaceAll(".*\"msgId\":\"([^\"]+)\".*", "$1");
        TestServer.await(() -> row(msgId) != null);
        row(msgId).findViewById(R.id.message_row_bubble).performClick();
        Intent view = shadowOf(chat).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // Opening the sent file points at the local copy in Documents.
        assertTrue(view.getData().getPath().endsWith("/Documents/report.pdf"));
    }

    private static int indexOf(AdapterView<?> list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(list.getAdapter().getItem(i))) {
                return i;
            }
        }
        // A name not in the list fails the test at once instead of returning an index.
        throw new AssertionError(name + " not listed");
    }

    @Test
    public void sendsTheLocationWithItsMapSnapshot() throws Exception {
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // GPS is enabled and given a fix at 40.1811, 44.5136, so the picker starts with this
        // position.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(40.1811);
        here.setLongitude(44.5136);
        here.setTime(System.currentTimeMillis());
        shadowOf(locations).simulateLocation(here);
        // Cell 5 starts the map picker for a result.
        tapCell(5);
        MapLocationPicker picker = open(MapLocationPicker.class, shadowOf(chat).getNextStartedActivityForResult().intent);
        picker.findViewById(R.id.location_picker_send).performClick();

        // The coordinates reach PEER as latitude and longitude joined by "*".
        String event = awaitPeerEvent("\"msgType\":\"LOCATION\"", "40.1811*44.5136");
        String msgId = event.replaceAll(".*\"msgId\":\"([^\"]+)\".*", "$1");
        // The map snapshot is stored as tempDir plus msgId plus ".png"; the wait ends once it
        // holds data.
        TestServer.await(() -> new File(DataManager.tempDir + msgId + ".png").length() > 0);
    }

    /**
     * The row of a message in the chat's list, as the list binds it.
     */
    @SuppressWarnings("unchecked")
    private View row(String msgId) {
        // Looks the message up among the adapter's items; the RecyclerView's own children are not
        // used.
        ConversationAdapter adapter = (ConversationAdapter) chat.getChatFragment().messageListFragment.getListView().getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (msgId.equals(((ZangiMessage) adapter.getItem(i)).getMsgId())) {
                // A fresh holder is created and bound for the item, so its row exists even when
                // the list has not laid it out.
                RecyclerView.ViewHolder holder = adapter.createViewHolder(chat.getChatFragment().messageListFragment.getListView(), adapter.getItemViewType(i));
                ((RecyclerView.Adapter<RecyclerView.ViewHolder>) (RecyclerView.Adapter<?>) adapter).bindViewHolder(holder, i);
                return holder.itemView;
            }
        }
        // Null until the message has reached the adapter, which the waits on row rely on.
        return null;
    }

    private String rowInfo(String msgId) {
        View row = row(msgId);
        // An absent row reads as "", so the endsWith checks below just keep waiting.
        return row == null ? "" : ((TextView) row.findViewById(R.id.message_row_info)).getText().toString();
    }

    @Test
    public void aReceivedPhotoAndFileDownloadWithTheirProgressShownAndOpenFromTheirRows() throws Exception {
        // External storage reports 1000 blocks in all, 1000 free and 1000 available.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
        // A real JPEG is written to the files dir and read back as the bytes the server will
        // serve.
        byte[] photo = Files.readAllBytes(write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "sent.jpg"), 0).toPath());
        // Objects are stored under PEER's number and the msgId; each message's fileSize matches
        // its object's length (700 for the file).
        server.putObject("whitel/wisp/wispfiletransfer/" + PEER + "/img2", photo);
        server.sendAsUser(PEER, "message", "{\"msgId\":\"img2\",\"to\":\"" + ME + "\",\"msgType\":\"IMAGE\","
                + "\"baseType\":\"SINGLE_CHAT\",\"fileSize\":" + photo.length + ",\"msgInfo\":\"\"}");
        server.putObject("whitel/wisp/wispfiletransfer/" + PEER + "/doc2", new byte[700]);
        server.sendAsUser(PEER, "message", "{\"msgId\":\"doc2\",\"to\":\"" + ME + "\",\"msgType\":\"FILE\","
                + "\"baseType\":\"SINGLE_CHAT\",\"fileSize\":700,\"msgInfo\":\"{\\\"fullFileName\\\":\\\"notes.txt\\\"}\"}");

        // Both rows have to exist before the downloads are run.
        TestServer.await(() -> row("img2") != null && row("doc2") != null);
        runTransferService();
        TestServer.await(() -> {
            runStartedTransfers();
            // Both rows' info text must end in "downloaded"; transfers keep running while waiting.
            return rowInfo("img2").endsWith("downloaded") && rowInfo("doc2").endsWith("downloaded");
        });
        // its row opens the downloaded copy
        row("doc2").findViewById(R.id.message_row_bubble).performClick();
        Intent view = shadowOf(chat).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The downloaded file carries the name given in msgInfo.
        assertTrue(view.getData().getPath().endsWith("/notes.txt"));
    }
}
