package gian.volontariato.VolontariaMente;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import gian.volontariato.stubs.AssociationServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.Function;

/** Starts the server stand-in and drives the app as the launcher and a user would. */
class AppHarness {
    static final String SERVER = "http://www.volunteer-server.example/volontariamente/";
    final AssociationServer server;
    final int port;
    HttpServer other;

    AppHarness() throws Exception {
        server = new AssociationServer();
        port = server.start(0);
        AssociationServer.useAsProxy(port);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
    }

    void stop() {
        server.stop();
        if (other != null) other.stop(0);
    }

    /**
     * Sends the app's requests to a server that answers each path and query with the given reply, as
     * another association's server might; standIn() sends them back to the stand-in.
     */
    void answerWith(Function<String, String> reply) throws IOException {
        other = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        other.createContext("/", exchange -> {
            byte[] body = reply.apply(exchange.getRequestURI().getRawPath() + "?" + exchange.getRequestURI().getRawQuery())
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        other.start();
        AssociationServer.useAsProxy(other.getAddress().getPort());
    }

    void standIn() {
        other.stop(0);
        other = null;
        AssociationServer.useAsProxy(port);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The launcher's intent, resolved from the manifest. */
    static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
    }

    static <T extends Activity> ActivityController<T> start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup().visible();
        idle();
        return controller;
    }

    /** Starts the activity that the given one started last. */
    static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started", next);
        assertEquals(type.getName(), next.getComponent().getClassName());
        return start(type, next);
    }

    /**
     * The launcher start, then the login screen it opens, filled and signed in; the menu then gets
     * the result and comes back to the front.
     */
    static MenuActivity logIn(String nickname, String password) {
        ActivityController<MenuActivity> controller = start(MenuActivity.class, launcherIntent());
        MenuActivity menu = controller.get();
        LoginActivity login = follow(menu, LoginActivity.class).get();
        controller.pause().stop();
        ((EditText) login.findViewById(R.id.nickname)).setText(nickname);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.sign_in).performClick();
        idle();
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        shadowOf(menu).receiveResult(shadowOf(menu).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, shadowOf(login).getResultIntent());
        controller.restart().resume();
        idle();
        return menu;
    }

    /** A page of the association's server, asked the way the app asks, for the state a test checks. */
    static String get(String pageAndQuery) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(SERVER + pageAndQuery.replace(" ", "%20")).openConnection();
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
    }
}
