/*
 * Robolectric tests that run MainActivity against a local Socket.IO server, which Start.launch
 * opens on a free port. They check what the app loads into its WebView, hands the page through its
 * bridge, plays, shows and starts. Each test launches with or without credentials, then speaks
 * through the shadow speech recognizer or calls SHE directly, and reads SHE's static fields.
 * Replies arrive on other threads, so checks go through waitFor, which runs queued main-thread
 * tasks until its condition holds or ten seconds pass.
 */
package com.welvirio.sheai;

import static com.welvirio.sheai.Start.bridge;
import static com.welvirio.sheai.Start.launch;
import static com.welvirio.sheai.Start.page;
import static com.welvirio.sheai.Start.playing;
import static com.welvirio.sheai.Start.say;
import static com.welvirio.sheai.Start.server;
import static com.welvirio.sheai.Start.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.webkit.WebView;

import assistant.StandInServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SHETest {
    /**
     * This is the page call after a successful login as sam, whose first name on the server is
     * Sam; waiting for it shows that login has finished.
     */
    private static final String WELCOME = "javascript:showWelcome(\"Sam\")";
    private ActivityController<MainActivity> app;

    @After
    public void tearDown() {
        if (app != null) app.destroy();
        // Frees the port; each launch opens a new server on a newly chosen free port.
        server.server.stop();
    }

    private void loggedIn() throws Exception {
        app = launch("sam", "sam123");
        assertTrue(waitFor(() -> WELCOME.equals(page())));
    }

    private Intent started() throws Exception {
        Intent[] intent = new Intent[1];
        // getNextStartedActivity removes each intent it returns, so the permission requests that
        // MainActivity records are skipped and lost. On timeout, the last value read is returned,
        // and it may be null.
        waitFor(() -> (intent[0] = shadowOf(app.get()).getNextStartedActivity()) != null
                && !intent[0].getAction().endsWith("REQUEST_PERMISSIONS"));
        return intent[0];
    }

    private static boolean logged(String tag, String msg) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.equals(msg));
    }

    // the search messages that the stand-in gets from now on
    private static List<Map<?, ?>> searches() {
        // Copy-on-write because the listener adds from the server's threads while the test thread
        // reads.
        List<Map<?, ?>> got = new CopyOnWriteArrayList<>();
        // Added alongside the server's own search handler, which still answers; messages sent
        // before this call are not recorded.
        server.server.addEventListener("search", Object.class, (client, data, ack) -> got.add((Map<?, ?>) data));
        return got;
    }

    @Test
    public void startLoadsThePageAndLogsIn() throws Exception {
        loggedIn();
        assertTrue(bridge().getUserData().contains("\"firstName\":\"Sam\""));
        assertEquals("sam", bridge().getUserID());
        assertEquals(1, server.server.getAllClients().size());
    }

    @Test
    public void startWithoutUserLoadsThePageOnly() throws Exception {
        app = launch(null, null);
        // Without extras the page still loads from the assets, but no socket is created.
        assertEquals("file:///android_asset/she.html", page());
        assertNull(SHE.socketIO);
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        app = launch("sam", "nope");
        // The refusal shows only in SHE's log, as a "clientauthnok" event; the page stays on the
        // asset file with no welcome call.
        assertTrue(waitFor(() -> logged("SHE::on", "clientauthnok")));
        assertEquals("file:///android_asset/she.html", page());
    }

    @Test
    public void logoutAndRelease() throws Exception {
        loggedIn();
        SHE.she.logout();
        // logout clears the user id at once, but the server notices the disconnect later, hence
        // the wait.
        assertEquals("", bridge().getUserID());
        assertTrue(waitFor(() -> server.server.getAllClients().isEmpty()));
        SHE.she.release();
        assertNull(SHE.mediaPlayer);
        assertNull(SHE.socketIO);
    }

    @Test
    public void searchBeforeLoginGoesOutAfterIt() throws Exception {
        loggedIn();
        List<Map<?, ?>> searches = searches();
        // This logs in again and then searches at once: by the time the result reaches the page,
        // the server has recorded exactly one search message.
        SHE.she.login("sam", "sam123");
        SHE.she.search("what is the time");
        assertTrue(waitFor(() -> "javascript:updateResult('')".equals(page())));
        assertEquals(1, searches.size());
    }

    @Test
    public void micButtonListensAndSearchesTheFirstResult() throws Exception {
        loggedIn();
        SHE.mFAB.performClick();
        assertEquals(Color.RED, SHE.mFAB.color);
        assertTrue(SHE.listening.isShowing());
        ShadowSpeechRecognizer recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, recognizer.getLastRecognizerIntent().getAction());
        Bundle partial = new Bundle();
        partial.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of("what", "is")));
        recognizer.triggerOnPartialResults(partial);
        // The dialog shows partial words each followed by a space, so "what" and "is" become "what
        // is ".
        assertEquals("what is ", shadowOf(SHE.listening).getMessage().toString());
        recognizer.triggerOnEndOfSpeech();
        assertFalse(SHE.listening.isShowing());
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of("weather", "whether")));
        // There are two candidates, scored 0.9 and 0.4. "weather", the first and higher one, is
        // toasted and searched, and the server's weather answer reaches the page.
        results.putFloatArray(SpeechRecognizer.CONFIDENCE_SCORES, new float[] {0.9f, 0.4f});
        recognizer.triggerOnResults(results);
        assertTrue(waitFor(() -> "javascript:updateWeather('')".equals(page())));
        assertEquals("weather", ShadowToast.getTextOfLatestToast());
        SHE.mFAB.performClick();
        results.remove(SpeechRecognizer.CONFIDENCE_SCORES);
        recognizer.triggerOnResults(results);
        assertEquals(Color.BLUE, SHE.mFAB.color);
    }

    @Test
    public void recognizerErrorsCloseTheDialogAndNoMatchAsksAgain() throws Exception {
        loggedIn();
        ShadowSpeechRecognizer recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        SHE.mFAB.performClick();
        recognizer.triggerOnError(SpeechRecognizer.ERROR_NETWORK);
        assertFalse(SHE.listening.isShowing());
        SHE.mFAB.performClick();
        recognizer.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        assertFalse(SHE.listening.isShowing());
        // No match also closes the dialog and has the server speak the retry phrase; the text
        // comes back URL-encoded, with the comma as %2C and spaces as +.
        assertTrue(waitFor(() -> playing().endsWith("speak?text=Sorry%2C+can+you+say+that+again.")));
    }

    @Test
    public void searchSendsTheQuestionAndHoldsUntilTheAnswer() throws Exception {
        loggedIn();
        List<Map<?, ?>> searches = searches();
        say("what is the time");
        assertEquals(Color.BLUE, SHE.mFAB.color);
        assertTrue(SHE.thinking.isShowing());
        // While the answer is awaited, the button is blue, the thinking dialog is shown and
        // moh.wav plays on a loop.
        assertTrue(SHE.mediaPlayer.isLooping());
        assertTrue(playing().endsWith("/moh.wav"));
        assertTrue(waitFor(() -> "javascript:updateResult('')".equals(page())));
        assertFalse(SHE.thinking.isShowing());
        assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(SHE.mediaPlayer).getState());
        // The server sends two chat lines, the question and then the reply; svrChat holds the
        // reply.
        assertEquals("You asked: what is the time", bridge().svrChat());
        assertTrue(bridge().svrResults().contains("\"q\":\"what is the time\""));
        Map<?, ?> sent = searches.get(0);
        // The search message carries exactly these eight keys.
        assertEquals(List.of("id", "latlong", "os", "pwd", "q", "speed", "time", "token"),
                sent.keySet().stream().map(Object::toString).sorted().toList());
        assertEquals("sam123", sent.get("pwd"));
    }

    @Test
    public void searchFromAKnownLocationSendsItsSpeedAndShowsItToThePage() throws Exception {
        // Under a German default locale, which writes decimals with a comma, the expected strings
        // below still use a dot and six decimals: speed 3.5 is sent as "3.500000".
        Locale.setDefault(Locale.GERMANY);
        loggedIn();
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(48.5);
        location.setLongitude(-2.25);
        location.setSpeed(3.5f);
        LocationManager manager = (LocationManager) app.get().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(location);
        List<Map<?, ?>> searches = searches();
        SHE.she.search("what is the time");
        assertTrue(waitFor(() -> !searches.isEmpty()));
        assertEquals("3.500000", searches.get(0).get("speed"));
        assertEquals("48.500000,-2.250000", bridge().getGeoLoc());
        assertEquals("48.500000", bridge().getGPSLat());
        assertEquals("-2.250000", bridge().getGPSLng());
        assertEquals("48.500000,-2.250000", searches.get(0).get("latlong"));
        // without the permission the location lookup throws: login and search go on without it
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ((ShadowContextImpl) Shadow.extract(app.get().getBaseContext())).setSystemService(Context.LOCATION_SERVICE,
                new LocationManager(app.get(), ReflectionHelpers.getField(manager, "mService")) {
                    @Override
                    public Location getLastKnownLocation(String provider) {
                        throw new SecurityException(provider);
                    }
                });
        // page() reports only the last URL loaded, so it is cleared here; the wait below then sees
        // a new welcome call, not the earlier one.
        SHE.webView.loadUrl("about:blank");
        SHE.she.login("sam", "sam123");
        assertTrue(waitFor(() -> WELCOME.equals(page())));
        SHE.she.search("what is the time");
        assertTrue(waitFor(() -> searches.size() == 2));
    }

    @Test
    public void answersStartIntents() throws Exception {
        loggedIn();
        say("play yellow submarine");
        assertTrue(started().getDataString().endsWith("/songs/yellow+submarine.mp3"));
        say("text 5551234 hello");
        Intent sms = started();
        // A number as the second word gives an smsto: URI for it, with the rest as the SMS body.
        assertEquals("smsto:5551234", sms.getDataString());
        assertEquals("hello", sms.getStringExtra("sms_body"));
        say("text hello there");
        sms = started();
        // With no number as the second word, the intent carries the MMS-SMS type and the whole
        // text as its body.
        assertEquals("vnd.android-dir/mms-sms", sms.getType());
        assertEquals("hello there", sms.getStringExtra("sms_body"));
        say("email bob@example.com see you");
        // The email intent comes wrapped in EXTRA_INTENT, as a chooser intent carries it.
        Intent email = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("bob@example.com", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("see you", email.getStringExtra(Intent.EXTRA_TEXT));
        say("navigate central park");
        assertEquals("geo:0,0?q=central+park", started().getDataString());
        say("call 5551234");
        assertTrue(waitFor(() -> !SHE.thinking.isShowing()));
        // From here on, Robolectric throws ActivityNotFoundException for intents that no activity
        // resolves. The unresolvable navigation must not stop the next query from working.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        say("navigate to nowhere");
        say("weather");
        assertTrue(waitFor(() -> "javascript:updateWeather('')".equals(page())));
    }

    @Test
    public void answersFillThePageAndPlayAudio() throws Exception {
        loggedIn();
        say("open https://example.org");
        assertTrue(waitFor(() -> "javascript:launchURL(\"https:\\/\\/example.org\")".equals(page())));
        say("weather");
        assertTrue(waitFor(() -> bridge().getWeatherData().contains("\"latlong\":\"") && !SHE.thinking.isShowing()));
        say("translate good morning");
        // The audio URL names the text URL-encoded, with "good morning" as good+morning, and the
        // player is started.
        assertTrue(waitFor(() -> playing().endsWith("translate?text=good+morning")
                && shadowOf(SHE.mediaPlayer).getState() == ShadowMediaPlayer.State.STARTED));
    }

    @Test
    public void speakAndLocationsReachTheServer() throws Exception {
        loggedIn();
        SHE.she.speak("hello");
        // speak has the server return an audio URL naming the text; the app plays it and
        // getAudioFile reports the same URL.
        assertTrue(waitFor(() -> playing().endsWith("speak?text=hello")));
        assertEquals(playing(), bridge().getAudioFile());
        SHE.she.setLocations(new JSONArray());
        SHE.she.search("cards");
        assertTrue(waitFor(() -> WELCOME.equals(page()) && !SHE.thinking.isShowing()));
        // The user record returned for cards has no locations key after an empty list, and holds
        // ["home"] after a one-item list.
        assertFalse(bridge().getUserData().contains("locations"));
        SHE.she.setLocations(new JSONArray().put("home"));
        SHE.she.search("cards");
        assertTrue(waitFor(() -> bridge().getUserData().contains("\"locations\":[\"home\"]")));
    }

    @Test
    public void connectionErrorDropsTheMessageAndReconnects() throws Exception {
        loggedIn();
        // Kept so that the new server listens where SHE.serverURL still points.
        int port = server.server.getConfiguration().getPort();
        server.server.stop();
        assertTrue(waitFor(() -> ShadowLog.getLogsForTag("SHE::onDisconnect").size() > 0));
        SHE.mFAB.performClick();
        assertTrue(waitFor(() -> SHE.mFAB.color == Color.BLUE));
        SHE.she.search("what is the time");
        // emitTag holds "search" while the send is pending and is emptied once it is given up; the
        // empty search list after reconnecting shows that it is not resent.
        assertEquals("search", SHE.emitTag);
        assertTrue(waitFor(() -> SHE.emitTag.isEmpty()));
        // Clears page() so that the welcome after reconnecting is a new one.
        SHE.webView.loadUrl("about:blank");
        // Assigned to Start.server so that tearDown stops this one.
        server = new StandInServer(port);
        // Attached before start, so a replayed search would be counted.
        List<Map<?, ?>> searches = searches();
        server.server.start();
        // The client reconnects on its own and the login is repeated, so a new welcome arrives.
        assertTrue(waitFor(() -> WELCOME.equals(page())));
        assertEquals(1, server.server.getAllClients().size());
        assertTrue(searches.isEmpty());
    }

    @Test
    public void pageBridge() throws Exception {
        loggedIn();
        // Cleared so that the assertion below sees the call made by onDocumentReady itself, with
        // no waiting needed.
        SHE.webView.loadUrl("about:blank");
        bridge().onDocumentReady();
        assertEquals(WELCOME, page());
        assertEquals("sam123", bridge().getUserPWD());
        // The bridge URL-decodes its argument, so %3A and %2F become : and /.
        bridge().playMusicFromUri("http%3A%2F%2F127.0.0.1%2Fsong.mp3");
        assertEquals("http://127.0.0.1/song.mp3", playing());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(SHE.mediaPlayer).getState());
        bridge().pauseMusic();
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(SHE.mediaPlayer).getState());
        bridge().playMusic();
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(SHE.mediaPlayer).getState());
        bridge().stopMusic();
        assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(SHE.mediaPlayer).getState());
    }

    @Test
    public void pageLinksInNewWindowsCallOrBrowse() throws Exception {
        app = launch(null, null);
        WebView view = SHE.webView;
        // A new window from a phone-number hit starts ACTION_CALL with a tel: URI.
        shadowOf(view).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.PHONE_TYPE, "5551234"));
        shadowOf(view).getWebChromeClient().onCreateWindow(view, false, true, null);
        Intent call = started();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:5551234", call.getDataString());
        // An anchor whose text is not a URL must start nothing; otherwise started() below would
        // return that intent instead of the browse one.
        shadowOf(view).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "not a link"));
        shadowOf(view).getWebChromeClient().onCreateWindow(view, false, true, null);
        shadowOf(view).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://example.org/a"));
        shadowOf(view).getWebChromeClient().onCreateWindow(view, false, true, null);
        Intent browse = started();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals("https://example.org/a", browse.getDataString());
    }
}
