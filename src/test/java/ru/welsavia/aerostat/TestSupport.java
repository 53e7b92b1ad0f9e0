package ru.welsavia.aerostat;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowLooper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import loopback.LoopbackServer;
import ru.welsavia.aerostat.api.model.ShowRelease;
import ru.welsavia.aerostat.player.PodcastPlayerService;
import ru.welsavia.aerostat.storage.provider.ContentHelper;
import ru.welsavia.aerostat.storage.provider.Contract;
import ru.welsavia.aerostat.ui.main.MainActivity;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** What the tests share: the loopback server, the host's binding of the player service, waiting. */
public final class TestSupport {

    private static final List<ActivityController<MainActivity>> LAUNCHED = new ArrayList<>();

    private TestSupport() {
    }

    public static LoopbackServer startServer() throws IOException {
        LoopbackServer server = new LoopbackServer(new File("stubs/server/data"));
        System.setProperty("firebase.database.url", server.getBaseUrl());
        return server;
    }

    /** Takes one request on loopback and answers it with what answer writes, as a slow or broken server would. */
    public static String answerOnce(Answer answer) throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        ServerSocket socket = new ServerSocket(0, 1, loopback);
        Thread thread = new Thread(() -> {
            try (ServerSocket server = socket; Socket client = server.accept()) {
                BufferedReader request = new BufferedReader(new InputStreamReader(client.getInputStream()));
                for (String line = request.readLine(); line != null && !line.isEmpty(); line = request.readLine()) {
                }
                answer.write(client.getOutputStream());
            } catch (Exception ignored) {
            }
        });
        thread.setDaemon(true);
        thread.start();
        String host = loopback.getHostAddress();
        return "http://" + (loopback instanceof Inet6Address ? "[" + host + "]" : host) + ":" + socket.getLocalPort();
    }

    public interface Answer {
        void write(OutputStream out) throws Exception;
    }

    /** The system's part: the service MainActivity binds to. */
    public static PodcastPlayerService bindPlayerService() {
        Application app = RuntimeEnvironment.getApplication();
        PodcastPlayerService service = Robolectric.buildService(PodcastPlayerService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, PodcastPlayerService.class), service.onBind(new Intent()));
        return service;
    }

    public static ActivityController<MainActivity> launch() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        LAUNCHED.add(controller);
        return controller;
    }

    /** Ends the activities the test launched, so that none of them outlives it (LocalBroadcastManager is static). */
    public static void closeActivities() {
        LAUNCHED.forEach(ActivityController::close);
        LAUNCHED.clear();
    }

    /** Runs the main looper (and its clock) in small steps until the condition holds. */
    public static void waitUntil(BooleanSupplier condition) {
        for (int i = 0; i < 1000; i++) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("condition not reached");
    }

    public static ShowRelease insertShow(int number, String name, String description) {
        return insertShow(number, name, description, "file:///nonexistent/" + number + ".cue");
    }

    public static ShowRelease insertShow(int number, String name, String description, String cueUrl) {
        ShowRelease show = new ShowRelease(number, name, "0" + number + ".01.2010", description,
                "file:///nonexistent/" + number + ".mp3", cueUrl, false, 0, 0, null, 0f);
        RuntimeEnvironment.getApplication().getContentResolver()
                .insert(Contract.ShowReleaseTable.CONTENT_URI, ContentHelper.createShowReleaseContentValues(show));
        return show;
    }

    /** The first view under root showing exactly this text, or null. */
    public static TextView findText(View root, CharSequence text) {
        if (root instanceof TextView && text.toString().equals(((TextView) root).getText().toString())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Robolectric grants any Uri permission; this grants only the Uris in GRANTED, as the system would. */
    @Implements(className = "android.app.ContextImpl")
    public static class UriGrants extends ShadowContextImpl {
        public static final Set<Uri> GRANTED = ConcurrentHashMap.newKeySet();

        @Implementation
        protected int checkCallingOrSelfUriPermission(Uri uri, int modeFlags) {
            return GRANTED.contains(uri) ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
    }
}
