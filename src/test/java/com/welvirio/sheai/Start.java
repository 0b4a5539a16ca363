package com.welvirio.sheai;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.speech.SpeechRecognizer;

import assistant.StandInServer;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

// The host's part, under Robolectric: starts the stand-in server on this machine and the app from
// its launcher Activity, says each query of -Dqueries (split at ';') and prints what the app shows and does.
@RunWith(RobolectricTestRunner.class)
public class Start {
    static StandInServer server;

    // starts the stand-in and the launcher Activity with user and pwd as its extras (none when null)
    static ActivityController<MainActivity> launch(String user, String pwd) throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            server = new StandInServer(s.getLocalPort());
            SHE.serverURL = "http://127.0.0.1:" + s.getLocalPort();
        }
        server.server.start();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CALL_PHONE);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        if (user != null) intent.putExtra("user", user).putExtra("pwd", pwd);
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    // taps the mic button and says the query
    static void say(String query) {
        SHE.mFAB.performClick();
        hear(query);
    }

    // the recognizer hears the query: speech ends, and it is the result, with a confidence score
    static void hear(String query) {
        ShadowSpeechRecognizer recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        recognizer.triggerOnEndOfSpeech();
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of(query)));
        results.putFloatArray(SpeechRecognizer.CONFIDENCE_SCORES, new float[] {0.92f});
        recognizer.triggerOnResults(results);
    }

    // runs the main thread a task at a time until done holds, for 10 seconds at most
    static boolean waitFor(BooleanSupplier done) throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            for (; !looper.isIdle(); looper.runOneTask()) {
                if (done.getAsBoolean()) return true;
            }
            if (done.getAsBoolean()) return true;
        }
        return false;
    }

    // the URL or javascript: call that the page got last
    static String page() {
        return shadowOf(SHE.webView).getLastLoadedUrl();
    }

    // the page's bridge, as the page reaches it
    static SHE.webConnector bridge() {
        return (SHE.webConnector) shadowOf(SHE.webView).getJavascriptInterface("webConnector");
    }

    // the audio that the player holds, or ""
    static String playing() {
        if (SHE.mediaPlayer == null || shadowOf(SHE.mediaPlayer).getDataSource() == null) return "";
        return ReflectionHelpers.getField(shadowOf(SHE.mediaPlayer).getDataSource(), "dataSource");
    }

    private ActivityController<MainActivity> app;
    private String pageSeen;
    private final List<String> shown = new ArrayList<>();

    @Test
    public void run() throws Exception {
        app = launch(System.getProperty("user", "sam"), System.getProperty("pwd", "sam123"));
        settle();
        for (String query : System.getProperty("queries", "what is the time").split(";")) {
            System.out.println("\n> taps the mic button and says: " + query.trim());
            SHE.mFAB.performClick();
            report();
            hear(query.trim());
            settle();
        }
        app.destroy();
        server.server.stop();
    }

    private void settle() throws InterruptedException {
        long end = System.currentTimeMillis() + 1000;
        waitFor(() -> { report(); return System.currentTimeMillis() > end; });
    }

    private void report() {
        String url = page();
        if (!url.equals(pageSeen)) {
            pageSeen = url;
            if (url.startsWith("javascript:updateChat")) url += "  -> svrChat() = " + bridge().svrChat();
            if (url.startsWith("javascript:updateResult")) url += "  -> svrResults() = " + bridge().svrResults();
            if (url.startsWith("javascript:updateWeather")) url += "  -> getWeatherData() = " + bridge().getWeatherData();
            System.out.println("page: " + url);
        }
        show("button: " + (SHE.mFAB.color == Color.RED ? "red" : "blue"));
        show(dialog(SHE.listening) + ", " + dialog(SHE.thinking));
        if (ShadowToast.getTextOfLatestToast() != null) show("toast: " + ShadowToast.getTextOfLatestToast());
        if (!playing().isEmpty()) show("audio: " + playing() + " " + shadowOf(SHE.mediaPlayer).getState());
        for (Intent started; (started = shadowOf(app.get()).getNextStartedActivity()) != null; ) {
            System.out.println("starts: " + started + (started.getExtras() != null ? " " + started.getExtras() : ""));
        }
    }

    private static String dialog(ProgressDialog d) {
        return "dialog " + shadowOf(d).getMessage() + (d.isShowing() ? " shown" : " hidden");
    }

    // prints a line when what it tells has changed
    private void show(String line) {
        String kind = line.substring(0, 5);
        if (shown.contains(line)) return;
        shown.removeIf(l -> l.startsWith(kind));
        shown.add(line);
        System.out.println(line);
    }
}
