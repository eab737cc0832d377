package com.fenlaro.aa12steptoolkit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.CacheDispatcher;
import com.android.volley.NetworkDispatcher;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import backend.BackendServer;
import network.AppConfig;

/**
 * Runs each test against the backend stand-in on loopback, with the app pointed at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    static BackendServer server;
    protected Context context;

    @Before
    public void pointAtBackend() {
        if (server == null) server = BackendServer.start(0);
        AppConfig.getInstance().baseUrl = "http://127.0.0.1:" + server.port() + "/11/";
        context = RuntimeEnvironment.getApplication();
    }

    /**
     * Screens of an earlier test stay registered on the one EventBus; they are let go here, once the
     * replies to the test's requests have come in and run, so that none reaches a later test.
     */
    @After
    public void releaseEventBus() throws Exception {
        waitFor(() -> Thread.getAllStackTraces().entrySet().stream().allMatch(AppTestBase::waitsForRequests)
                && shadowOf(Looper.getMainLooper()).isIdle());
        Field field = EventBus.class.getDeclaredField("typesBySubscriber");
        field.setAccessible(true);
        for (Object subscriber : new ArrayList<>(((Map<?, ?>) field.get(EventBus.getDefault())).keySet())) {
            EventBus.getDefault().unregister(subscriber);
        }
    }

    /** Whether the thread is no Volley dispatcher, or one that waits on its empty queue. */
    private static boolean waitsForRequests(Map.Entry<Thread, StackTraceElement[]> thread) {
        try {
            Field queue = thread.getKey() instanceof NetworkDispatcher ? NetworkDispatcher.class.getDeclaredField("mQueue")
                    : thread.getKey() instanceof CacheDispatcher ? CacheDispatcher.class.getDeclaredField("mCacheQueue") : null;
            if (queue == null || !thread.getKey().isAlive()) return true;
            queue.setAccessible(true);
            return ((Collection<?>) queue.get(thread.getKey())).isEmpty()
                    && Arrays.stream(thread.getValue()).anyMatch(frame -> frame.getMethodName().equals("take"));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A fixture account made on the stand-in as the sign-up screen makes it; returns its id. */
    protected static int signUpOnServer(String email, String password) throws Exception {
        return new JSONArray(post("login.php", "mode", 1, "accounttype", 1, "email", email, "password", password)).getJSONObject(0).getInt("id");
    }

    /** A form POST to the stand-in, as the app's requests send it. */
    protected static String post(String php, Object... keyValues) {
        try {
            StringBuilder form = new StringBuilder("serversecret=x");
            for (int i = 0; i < keyValues.length; i += 2) {
                form.append('&').append(keyValues[i]).append('=')
                        .append(URLEncoder.encode(String.valueOf(keyValues[i + 1]), "UTF-8"));
            }
            HttpURLConnection http = (HttpURLConnection) new URL(AppConfig.getInstance().baseUrl + php).openConnection();
            http.setDoOutput(true);
            try (OutputStream out = http.getOutputStream()) {
                out.write(form.toString().getBytes(StandardCharsets.UTF_8));
            }
            return new String(http.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Points the app at a server that answers every request with this body; returns the old address. */
    protected static String answerEveryRequestWith(String body) throws Exception {
        HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        other.createContext("/", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        other.start();
        return pointAt("http://127.0.0.1:" + other.getAddress().getPort() + "/11/");
    }

    /** Points the app at a loopback port where nothing listens, so each request fails; returns the old address. */
    protected static String cutNetwork() throws Exception {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return pointAt("http://127.0.0.1:" + socket.getLocalPort() + "/11/");
        }
    }

    protected static String pointAt(String baseUrl) {
        String old = AppConfig.getInstance().baseUrl;
        AppConfig.getInstance().baseUrl = baseUrl;
        return old;
    }

    /** Runs the main looper until the condition holds, as server replies arrive on other threads. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Volley's network threads still running, of every queue. */
    protected static long dispatchers() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher && t.isAlive()).count();
    }

    /** The date picker shown last (a one-off notice may come up over it). */
    protected static DatePickerDialog datePicker() {
        DatePickerDialog found = null;
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) if (d instanceof DatePickerDialog) found = (DatePickerDialog) d;
        return found;
    }

    protected static String lastToast() {
        CharSequence text = ShadowToast.getTextOfLatestToast();
        return text == null ? "" : text.toString();
    }

    /** Every text shown under the view, in order. */
    protected static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) return out;
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }

    protected static List<String> texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    /** Clicks the first visible view under root that shows this text. */
    protected static void clickText(View root, String text) {
        View view = findText(root, text);
        if (view == null) throw new AssertionError("no view shows " + text);
        view.performClick();
    }

    protected static View findText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
