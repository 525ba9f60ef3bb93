package com.zalrebex.wisp;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

import com.zalrebex.zangi.TestServer;
import com.zalrebex.zangi.core.database.TestDatabase;
import com.zalrebex.zangi.core.messaging.service.NetworkService;
import com.zalrebex.zangi.core.messaging.service.RegistrationServiceImpl;
import com.zalrebex.zangi.core.model.account.Credentials;
import com.zalrebex.zangi.core.signal.SignalManager;
import com.zalrebex.zangi.core.util.Logger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.LinkedHashMap;
import java.util.Map;

import stubs.server.ReplacementServer;

/**
 * The start command (README, "Start"): starts the replacement server, lets Robolectric create the
 * Application and the launcher activity from the manifest as Android would, runs the services they
 * start and the activities they open in turn, and saves a PNG of the screen reached. start() is the
 * first run (MainZangiActivity starts the engine and opens the registration, target/start.png);
 * startAfterRegistration() stores a registered account first, so the start takes the continue path
 * to the home screen (target/start-continue.png). Not a test: its name keeps it out of surefire's
 * default run; mvn -B test -Dtest=Start runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    private static final String TAG = Start.class.getCanonicalName();
    private static final String USERNAME = "37499000111";
    private static final String PASSWORD = "secret";

    private ReplacementServer server;
    private final Map<String, Service> services = new LinkedHashMap<String, Service>();
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<ActivityController<? extends Activity>>();
    private int startId;

    @Before
    public void startServer() throws Exception {
        server = TestServer.start();
    }

    public ReplacementServer getServer() {
        return server;
    }

    @After
    public void stopServer() throws Exception {
        closeScreens();
        // the engine's threads end before the server goes
        MainApp.getInstance().stop();
        for (Service service : services.values()) {
            service.onDestroy();
        }
        server.stop();
        TestDatabase.reset();
    }

    @Test
    public void start() throws Exception {
        save(launch(), new File("target/start.png"));
    }

    @Test
    public void startAfterRegistration() throws Exception {
        server.registerUser(USERNAME, PASSWORD);
        // as the registration stores a verified account
        new RegistrationServiceImpl().saveCredentials(new Credentials(USERNAME, PASSWORD), "99000111", "374", "Armenia", true);
        save(launch(), new File("target/start-continue.png"));
    }

    /**
     * Starts the launcher activity as the launcher would, then each activity the last one opens,
     * running the started services and the main thread's work between them; returns the screen
     * reached.
     */
    /**
     * The screens close, newest first, as when the user leaves the app, so their statics (sInstance) do not
     * reach the next start.
     */
    public void closeScreens() {
        for (int i = screens.size() - 1; i >= 0; i--) {
            screens.get(i).pause().stop().destroy();
        }
        screens.clear();
    }

    public Activity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull("no launcher activity in the manifest", intent);
        return follow(intent);
    }

    /**
     * Goes on from the activity the last screen opened (after a user's action on it); returns the screen reached.
     */
    public Activity followNext() throws Exception {
        settle();
        return follow(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    private Activity follow(Intent intent) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Activity screen = null;
        for (int i = 0; intent != null && i < 10; i++) {
            Logger.i(TAG, "screen " + intent.getComponent().getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass(intent), intent).setup();
            screens.add(controller);
            screen = controller.get();
            settle();
            intent = shadowOf(app).getNextStartedActivity();
        }
        return screen;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) throws ClassNotFoundException {
        return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
    }

    /**
     * For two seconds of the app's clock: the main thread's work runs, and each started service is
     * created (once) and given its start.
     */
    @SuppressWarnings("unchecked")
    public void settle() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (int i = 0; i < 20; i++) {
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                String name = started.getComponent().getClassName();
                Service service = services.get(name);
                if (service == null) {
                    Logger.i(TAG, "service " + name);
                    service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), started).create().get();
                    services.put(name, service);
                }
                service.onStartCommand(started, 0, ++startId);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
    }

    private static void save(Activity screen, File file) throws Exception {
        View root = screen.getWindow().getDecorView();
        DisplayMetrics metrics = screen.getResources().getDisplayMetrics();
        if (root.getWidth() == 0 || root.getHeight() == 0) {
            root.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, metrics.widthPixels, metrics.heightPixels);
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Logger.i(TAG, screen.getClass().getName() + " saved to " + file);
        System.out.println("Start: " + screen.getClass().getSimpleName() + " -> " + file);
    }

    /**
     * The started service of this class that the start runs, or null.
     */
    public <T extends Service> T getService(Class<T> type) {
        return type.cast(services.get(type.getName()));
    }

    /**
     * Starts with the user registered (on the server and as the registration stores it, country 374) and waits
     * until the engine is signed in; returns the screen reached, the home screen.
     */
    public Activity launchSignedIn(String number, String password) throws Exception {
        server.registerUser(number, password);
        new RegistrationServiceImpl().saveCredentials(new Credentials(number, password), number.substring(3), "374", "Armenia", true);
        Activity home = launch();
        TestServer.await(() -> MainApp.getInstance().getSignallingService().isConnected());
        return home;
    }

    /**
     * Drops the call the app placed or took last, if it still lasts, so the registry of calls (static) is empty for
     * the next test.
     */
    public void endCall() {
        SignalManager.removeSession(SignalManager.getSession(MainZangiActivity.getArguments().getString("com.zalrebex.wisp.AV_SESSION_ID")));
    }


    /**
     * The start with the user's account registered on the server and stored as the registration stores it: the
     * launcher goes straight to the home screen, which is returned.
     */
    public Activity launchRegistered(String user, String password) throws Exception {
        server.registerUser(user, password);
        new RegistrationServiceImpl().saveCredentials(new Credentials(user, password), user.substring(3), user.substring(0, 3), "Armenia", true);
        return launch();
    }
}
