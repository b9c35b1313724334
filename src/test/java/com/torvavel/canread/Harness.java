/*
 * Shared base for the Robolectric tests. It starts one BackendServer per JVM from the
 * canread.server, canread.seed and canread.words system properties and talks to it over HTTP. post
 * sends JSON to /api/user/ with an X-AUTH-TOKEN header. logIn stores a token as the app would, and
 * waitUntil, pick and next drive screens whose work runs on network threads and the main looper.
 */
package com.torvavel.canread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.PopupMenu;

import org.robolectric.RuntimeEnvironment;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.torvavel.canread.backend.BackendServer;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/** Starts the backend stand-in once, and helps drive the app's screens against it. */
@RunWith(RobolectricTestRunner.class)
public abstract class Harness {
    static BackendServer server;
    private static final AtomicInteger phones = new AtomicInteger();

    @BeforeClass
    public static void startServer() throws Exception {
        // Later test classes skip this and reuse the running server.
        if (server == null) {
            server = BackendServer.start(System.getProperty("canread.server"),
                    new File(System.getProperty("canread.seed")), new File(System.getProperty("canread.words")));
        }
    }

    /** A phone number no test has used, so its user starts with the seed's items. */
    static String newPhone() {
        // The counter is shared across tests: the third call gives 13700000003, and past 9999 the
        // number grows a digit.
        return String.format("1370000%04d", phones.incrementAndGet());
    }

    static JSONObject post(String path, String token, String json) throws Exception {
        Request request = new Request.Builder().url(System.getProperty("canread.server") + "/api/user/" + path)
                .header("X-AUTH-TOKEN", token == null ? "" : token)
                .post(RequestBody.create(MediaType.parse("application/json"), json)).build();
        // The response is closed after its body is parsed as one JSON object.
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            return JSON.parseObject(response.body().string());
        }
    }

    /** Logs a new user in through the stand-in and stores its token as SendCodeActivity does. */
    static String logIn(String phone) throws Exception {
        // Asks for a code, reads it from the server, logs in with it, then writes phone and
        // userToken the way the app does.
        post("send_verifycode", null, "{\"verify_identifier\":\"" + phone + "\"}");
        String token = post("login", null, "{\"login_payload\":{\"mobile\":\"" + phone + "\",\"verify_code\":\""
                + server.code(phone) + "\"}}").getJSONObject("data").getString("token");
        context().getSharedPreferences("user", Context.MODE_PRIVATE).edit()
                .putString("phone", phone).putString("userToken", token).commit();
        return token;
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds, while the network threads work. */
    static void waitUntil(BooleanSupplier condition) {
        // 500 tries with 20 ms sleeps give about ten seconds before failing.
        for (int i = 0; i < 500; i++) {
            // Idling runs tasks posted to the main looper, so replies handed back from network
            // threads take effect before each check.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out");
    }

    /** Picks an entry of a popup menu. */
    static void pick(PopupMenu menu, String entry) {
        for (int i = 0; i < menu.getMenu().size(); i++) {
            MenuItem item = menu.getMenu().getItem(i);
            // MenuItem.toString returns the item's title.
            if (item.toString().equals(entry)) {
                // Calls the menu's listener directly with the item, as a tap would.
                shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(item);
                return;
            }
        }
        throw new AssertionError(entry);
    }

    /** Waits for the activity to start another one, checks its class, and starts it. */
    static <T extends Activity> T next(Activity from, Class<T> expected) {
        // peek leaves the intent in place; getNextStartedActivity below takes it off the queue.
        waitUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(intent.getComponent());
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        // Builds the expected activity from that intent and runs it up to resumed.
        return Robolectric.buildActivity(expected, intent).setup().get();
    }
}
