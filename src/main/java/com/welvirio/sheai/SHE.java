/*
 * Runs a voice-assistant session for one Android activity. It captures speech with
 * SpeechRecognizer and sends the recognized text, the credentials, the last GPS fix and a
 * timestamp to a Socket.IO server. Server replies are shown in a WebView page by calling
 * JavaScript functions in it, and the page reads data back through a JavaScript bridge. Nearly all
 * state is static, so the recognizer callbacks, the socket handler and the bridge all share it.
 * Build the object with an activity first, then call setWebView and login. Server events drive the
 * progress dialogs, MediaPlayer playback and intents for calls, SMS, email, music and navigation.
 */
package com.welvirio.sheai;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.Toast;

import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements TextToSpeech.OnInitListener so the constructor can pass itself to TextToSpeech;
 * onInit ignores the status it receives.
 */
public class SHE implements TextToSpeech.OnInitListener {
    private static final String TAG = "SHE";

    /**
     * Credentials stored by login and cleared by logout. They are copied into every outgoing
     * payload and into the clientAuth handshake, and the page can read them through the bridge.
     */
    static String userID = "";
    static String userPWD = "";

    static SpeechRecognizer asr = null;
    static TextToSpeech tts = null;
    static WebView webView = null;
    /**
     * Read once, in the constructor, when asrIntent is built. Changing it later has no effect on
     * recognition unless the intent is rebuilt.
     */
    static String mAsrLang = "en-US";
    static Intent asrIntent;
    static MediaPlayer mediaPlayer = null;
    static SocketIOClient socketIO = null;
    /**
     * Endpoint that socketConnect opens. The hold-music URL in search is a separate literal and
     * does not follow this field.
     */
    static String serverURL = "https://media.assistant.example";

    /**
     * Holds the top recognition hypothesis so the runnable posted from onResults can read it on
     * the UI thread.
     */
    static String asrResult = "";

    /**
     * Created only by the constructor; they stay null if the constructor got a null activity.
     */
    static ProgressDialog listening = null;
    static ProgressDialog thinking = null;
    static ProgressDialog pleaseWait = null;

    /**
     * Last known GPS fix, refreshed by search and onConnect. It stays 0.0 while fine-location
     * permission or a cached GPS fix is missing, so payloads then carry "0.000000,0.000000".
     */
    static double gpsLat = 0.0;
    static double gpsLng = 0.0;
    static double speed = 0.0;

    /**
     * The single pending outgoing message. An empty emitTag means nothing is waiting; each new
     * emit overwrites the previous one.
     */
    static String emitTag = "";
    static JSONArray emitData = null;

    /**
     * Raw JSON from clientauthok or updatecards. The bridge returns it as is, and onDocumentReady
     * treats the empty string as "not logged in yet".
     */
    static String userDataString = "";
    static JSONObject userData;

    /**
     * Weather JSON from the updateweather event; the page fetches the string through
     * getWeatherData after updateWeather('') is called.
     */
    static String weatherDataString = "";
    static JSONObject weatherData;

    /**
     * Event arguments are copied into these statics so the runnables posted to the UI thread can
     * read them after the handler returns.
     */
    static String svrResults = "";
    static String phoneNumber = "";
    static String musicSong = "";
    static String musicFile = "";
    static String smsDest = "";
    static String smsMsg = "";
    static String emailFromName = "";
    static String emailFromAddr = "";
    static String emailTo = "";
    static String emailSubject = "";
    static String emailMessage = "";
    static Uri launchURL = null;

    static ImageView micBtn = null;

    static Activity activity;
    private Context _ctx;
    protected String _sessionId;
    static String ttsOutput = "";
    /**
     * Points at the most recent instance built with a non-null activity.
     */
    static SHE she;

    /**
     * Server payloads kept for the page to pull through svrChat and svrResults after the matching
     * JavaScript call is made.
     */
    private static String mSvrChat = "";
    private static String mSvrResults = "";

    static double mGPSLat = 0.0;
    static double mGPSLong = 0.0;
    static double mSpeed = 0.0;
    static double mAltitude = 0.0;
    static double mBearing = 0.0;
    static long mGPSLastUpdate = -1;
    static String mProvider = "";
    /**
     * URL of the last audioout or translation clip, returned to the page by getAudioFile.
     */
    static String mAudioFile = "";

    /**
     * Must be assigned before the constructor runs, because only then does the constructor attach
     * the click listener that starts listening.
     */
    static FloatingActionButton mFAB = null;

    /**
     * A null activity returns at once, leaving the dialogs, recognizer and player unset. Otherwise
     * it builds three indeterminate horizontal dialogs with the number and percent labels hidden.
     * It also creates a recognizer intent for free-form speech in mAsrLang with partial results
     * on, and a TextToSpeech engine that reports to onInit.
     */
    public SHE(Activity app) {
        Log.d("SHE::Create", "");

        if (app == null) return;

        she = this;

        activity = app;
        _ctx = app.getApplicationContext();

        listening = new ProgressDialog(activity);
        listening.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        listening.setMessage("Listening");
        listening.setIndeterminate(true);
        listening.setProgressNumberFormat(null);
        listening.setProgressPercentFormat(null);

        thinking = new ProgressDialog(activity);
        thinking.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        thinking.setMessage("Thinking");
        thinking.setIndeterminate(true);
        thinking.setProgressNumberFormat(null);
        thinking.setProgressPercentFormat(null);

        pleaseWait = new ProgressDialog(activity);
        pleaseWait.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pleaseWait.setMessage("Please Wait");
        pleaseWait.setIndeterminate(true);
        pleaseWait.setProgressNumberFormat(null);
        pleaseWait.setProgressPercentFormat(null);

        asr = SpeechRecognizer.createSpeechRecognizer(activity);
        asr.setRecognitionListener(new SpeechListener());
        asrIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        asrIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        asrIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, activity.getPackageName());
        asrIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, mAsrLang);
        asrIntent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);

        // A tap turns the button red and starts listening; search turns it blue again once a query
        // arrives.
        if (mFAB != null) {
            mFAB.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mFAB.setFloatingActionButtonColor(Color.RED);
                    startAsr();
                }
            });
        }

        tts = new TextToSpeech(activity, this);

        // If construction fails the player stays null; the playback paths create one on demand.
        try {
            mediaPlayer = new MediaPlayer();
        } catch(Exception e) {
        }
    }

    /**
     * Everything is released inside one try, so an exception from one release skips the ones after
     * it. Only socketIO and mediaPlayer are nulled afterwards; asr and tts keep their references.
     */
    public void release() {
        try {
            if (socketIO != null) socketIO.disconnect();
            if (mediaPlayer != null) mediaPlayer.release();
            if (asr != null) asr.destroy();
            if (tts != null) tts.shutdown();
        } catch (Exception e) {
            e.printStackTrace();
        }
        socketIO = null;
        mediaPlayer = null;
    }

    /**
     * Null arguments are ignored. Any existing socket is dropped before the new credentials are
     * stored, so the fresh socket's onConnect sends the new pair in clientAuth.
     */
    public void login(String user, String pwd) {
        if (user == null || pwd == null) return;
        if (socketIO != null) {
            try {
                socketIO.disconnect();
                socketIO = null;
            } catch (Exception e) {}
        }
        userID = user;
        userPWD = pwd;

        socketConnect();
    }
    /**
     * Clears the credentials and disconnects, but keeps the socketIO reference.
     */
    public void logout() {
        userID = "";
        userPWD = "";
        if (socketIO != null) {
            try {
                socketIO.disconnect();
            } catch (Exception e) {}
        }
    }
    /**
     * Returns false only for a null view. Enabling multiple windows makes link targets go through
     * onCreateWindow below. The bridge is exposed to page scripts as window.webConnector before
     * the bundled asset page loads, so the page can call it from its first script.
     */
    public boolean setWebView(WebView view) {
        if (view == null) return false;
        webView = view;

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDefaultTextEncodingName("utf-8");
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setSupportMultipleWindows(true);
        // Opens no new window. It reads the hit test of the tapped element instead: a phone link
        // starts ACTION_CALL, and an anchor starts ACTION_VIEW. Any exception, such as a refused
        // call, is swallowed. Returning false tells WebView no window was created.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog,
                                          boolean isUserGesture, Message resultMsg) {
                try {
                    WebView.HitTestResult result = view.getHitTestResult();
                    String data = result.getExtra();
                    Context context = view.getContext();
                    switch(result.getType()) {
                        case WebView.HitTestResult.PHONE_TYPE:
                            Intent callIntent = new Intent(Intent.ACTION_CALL);
                            callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            callIntent.setData(Uri.parse("tel:" + data));
                            context.startActivity(callIntent);
                            break;
                        case WebView.HitTestResult.SRC_ANCHOR_TYPE:
                            // Only anchors matching Patterns.WEB_URL go to an external viewer;
                            // other anchor targets are dropped.
                            if (Patterns.WEB_URL.matcher(data).matches()) {
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(data));
                                context.startActivity(browserIntent);
                            }
                            break;
                        default:
                            break;
                    }
                } catch(Exception e) {}
                return false;
            }
        });
        webView.addJavascriptInterface(new webConnector(activity), "webConnector");
        loadUrl("file:///android_asset/she.html");
        return true;
    }

    /**
     * Does nothing here; the flag is ignored.
     */
    public void setTTS(boolean bIsLocal) {
    }

    /**
     * Stops any playback and any running recognition session before starting a new one with the
     * shared intent. Needs the constructor to have run with an activity.
     */
    public void startAsr() {
        mediaPlayer.stop();
        asr.stopListening();
        asr.startListening(asrIntent);
        listeningStart();
    }
    /**
     * Resets the message, because onPartialResults overwrites it with the text heard so far.
     */
    public void listeningStart() {
        listening.setMessage("Listening");
        listening.show();
    }
    public void listeningStop() {
        listening.dismiss();
    }
    public void thinkingStart() {
        thinking.show();
    }
    public void thinkingStop() {
        thinking.dismiss();
        // the answer has come: the looping hold audio ends
        if (mediaPlayer != null && mediaPlayer.isLooping()) mediaPlayer.reset();
    }
    /**
     * Hook that the socket handler calls with true after clientauthok and false after
     * clientauthnok; empty here.
     */
    public void loginAuth(boolean loginOK) {}

    /**
     * Null or empty lists are ignored. Like every payload, the object is wrapped as the only
     * element of a JSONArray and goes through emit, so it is replayed after authentication if the
     * send fails.
     */
    public void setLocations(JSONArray locs) {
        try {
            if (locs == null || locs.length() == 0) return;

            JSONObject jsonObj = new JSONObject();
            jsonObj.put("token", userID);
            jsonObj.put("id", userID);
            jsonObj.put("pwd", userPWD);
            jsonObj.put("locs", locs);
            jsonObj.put("os", "switchbot");
            JSONArray jsonArray = new JSONArray();
            jsonArray.put(jsonObj);
            emit("locations", jsonArray);
        } catch(Exception e) {}
    }

    /**
     * Hook called when the server sends locationConfig; empty here.
     */
    public void showLocationConfig() {}

    /**
     * Called on the UI thread from onResults. It shows the query as a toast, opens the thinking
     * dialog and refreshes the GPS fix. Then it sends the query and starts looping hold audio,
     * which thinkingStop ends when a reply event arrives. Any exception, including JSON or
     * data-source errors, is swallowed.
     */
    public void search(String q) {
        try {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mFAB != null) mFAB.setFloatingActionButtonColor(Color.BLUE);
                }
            });


            Toast.makeText(activity, q, Toast.LENGTH_SHORT).show();
            // isLocalCommand returns false for every input, so each query continues to the server.
            if (isLocalCommand(q) == true) return;

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    thinkingStart();
                }
            });
            LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
            // The fix is refreshed only with fine-location permission and a cached GPS fix.
            // Otherwise the previous values, or 0.0, are sent.
            if (lm != null && activity.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                Location location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (location != null) {
                    gpsLat = location.getLatitude();
                    gpsLng = location.getLongitude();
                    speed = location.getSpeed();
                }
            }
            JSONArray jsonArray = new JSONArray();
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("token", userID);
            jsonObj.put("id", userID);
            jsonObj.put("pwd", userPWD);
            jsonObj.put("q", q);
            // Locale.US keeps a dot as the decimal separator, and %f gives six decimals, so
            // 48.8566 and 2.3522 become "48.856600,2.352200".
            jsonObj.put("latlong", String.format(Locale.US, "%f,%f", gpsLat, gpsLng));
            jsonObj.put("speed", String.format(Locale.US, "%f", speed));
            jsonObj.put("os", "switchbot");
            Calendar c = Calendar.getInstance();
            // The pattern yields fourteen digits from year down to second followed by the
            // time-zone name, formatted with the device's default locale.
            SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmssz");
            jsonObj.put("time", df.format(c.getTime()));
            jsonArray.put(jsonObj);
            emit("search", jsonArray);

            // loop hold audio while waiting for the server's answer
            if (mediaPlayer == null) {
                mediaPlayer  = new MediaPlayer();
            } else {
                mediaPlayer.reset();
            }
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                }
            });
            mediaPlayer.setLooping(true);
            mediaPlayer.setDataSource("https://media.assistant.example/audio/moh.wav");
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // Preparation is asynchronous, so playback starts from onPrepared; with looping on it
            // runs until thinkingStop resets the player.
            mediaPlayer.prepareAsync();
        } catch(Exception e) {
        }
    }
    /**
     * Lower-cases the query, then always reports it as not local.
     */
    private boolean isLocalCommand(String q) {
        q = q.toLowerCase();
        return false;
    }
    /**
     * Speech output is requested from the server under the speakIt tag; the local TextToSpeech
     * engine is not used here. The recognizer's no-match branch uses this for its prompt.
     */
    public void speak(String txt) {
        try {
            JSONArray jsonArray = new JSONArray();
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("token", userID);
            jsonObj.put("id", userID);
            jsonObj.put("pwd", userPWD);
            jsonObj.put("tts", txt);
            jsonArray.put(jsonObj);
            emit("speakIt", jsonArray);
        } catch(Exception e) {}
    }

    // keeps the pending message so it can be resent after (re)authentication
    private void emit(String tag, JSONArray data) {
        emitTag = tag;
        emitData = data;
        try {
            if (socketIO != null) {
                // When the send reports false, the client reconnects and the message stays
                // pending. The clientauthok handler then resends it. With no socket at all, it
                // waits until login opens one and authentication succeeds.
                if (socketIO.emit(emitTag, emitData) == false) {
                    socketIO.connect();
                } else {
                    emitTag = "";
                }
            }
        } catch(JSONException e) {
            e.printStackTrace();
        }

    }
    /**
     * Creates the client with its event handler and connects at the end. Every later emit and
     * reconnect goes through the static socketIO reference this sets.
     */
    private void socketConnect() {
        socketIO = new SocketIOClient(URI.create(serverURL), new SocketIOClient.Handler() {
            // Authenticates each new connection with id, pwd, the current GPS fix and the same
            // timestamp format as search. Unlike other payloads, it carries no token or os fields.
            @Override
            public void onConnect() {
                try {
                    Log.d("SHE::onConnect", userID);
                    JSONArray jsonArray = new JSONArray();
                    JSONObject jsonObj = new JSONObject();
                    jsonObj.put("id", userID);
                    jsonObj.put("pwd", userPWD);
                    LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
                    if (lm != null && activity.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        Location location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                        if (location != null) {
                            gpsLat = location.getLatitude();
                            gpsLng = location.getLongitude();
                        }
                    }
                    jsonObj.put("latlong", String.format(Locale.US, "%f,%f", gpsLat, gpsLng));
                    Calendar c = Calendar.getInstance();
                    SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmssz");
                    jsonObj.put("time", df.format(c.getTime()));
                    jsonArray.put(jsonObj);
                    if (socketIO != null) socketIO.emit("clientAuth", jsonArray);
                } catch (JSONException e) {
                    Log.d("SHE::Socket", "Exception");
                }
            }
            @Override
            public void on(String event, JSONArray arguments) {
                try {
                    Log.d("SHE::on", event);
                    if (event.equalsIgnoreCase("clientauthok")) {
                        // The first argument is a JSON string that must contain firstName.
                        // JSONObject.quote turns the name into a valid JavaScript string literal.
                        // The pending message is replayed before loginAuth(true) runs.
                        userDataString = arguments.getString(0);
                        userData = new JSONObject(arguments.getString(0));
                        loadUrl("javascript:showWelcome(" + JSONObject.quote(userData.getString("firstName")) + ")");
                        if (socketIO != null && emitTag.equals("") == false) {
                            socketIO.emit(emitTag, emitData);
                            emitTag = "";
                        }
                        loginAuth(true);
                        return;
                    }
                    if (event.equalsIgnoreCase("clientauthnok")) {

                        loginAuth(false);
                        return;
                    }
                    if (event.equalsIgnoreCase("updatecards")) {

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                thinkingStop();
                            }
                        });
                        // Same user refresh as clientauthok, but it also closes the thinking
                        // dialog and does not replay or call loginAuth.
                        userDataString = arguments.getString(0);
                        userData = new JSONObject(arguments.getString(0));
                        loadUrl("javascript:showWelcome(" + JSONObject.quote(userData.getString("firstName")) + ")");
                        return;
                    }
                    if (event.equalsIgnoreCase("updatechat")) {
                        // Argument 0 is stored for the page to pull with svrChat, and argument 1
                        // is passed to updateChat. The thinking dialog closes only when argument 1
                        // equals "out".
                        mSvrChat = arguments.getString(0);
                        loadUrl("javascript:updateChat(" + JSONObject.quote(arguments.getString(1)) + ")");
                        if (arguments.getString(1).equals("out")) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    thinkingStop();
                                }
                            });
                        }
                        return;
                    }
                    if (event.equalsIgnoreCase("updateresult")) {
                        // The payload is stored rather than inlined; the page calls
                        // updateResult('') and then fetches it through svrResults.
                        mSvrResults = arguments.getString(0);
                        loadUrl("javascript:updateResult('')");
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                thinkingStop();
                            }
                        });
                        return;
                    }
                    if (event.equalsIgnoreCase("audioout")) {
                        // reset discards the hold-audio loop, and the URL in argument 0 is played
                        // once prepared. The thinking dialog is not closed on this path.
                        if (mediaPlayer == null) {
                            mediaPlayer  = new MediaPlayer();
                        } else {
                            mediaPlayer.reset();
                        }
                        mAudioFile = arguments.getString(0);
                        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        mediaPlayer.setDataSource(arguments.getString(0));
                        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                            @Override
                            public void onPrepared(MediaPlayer mp) {
                                mp.start();
                            }
                        });
                        mediaPlayer.prepareAsync();
                        return;
                    }
                    if (event.equalsIgnoreCase("updateweather")) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                thinkingStop();
                            }
                        });
                        weatherData = new JSONObject(arguments.getString(0));
                        weatherDataString = arguments.getString(0);
                        loadUrl("javascript:updateWeather('')");
                        return;
                    }
                    // Same playback as audioout, with the data source set before the stream type.
                    if (event.equalsIgnoreCase("translation")) {
                        if (mediaPlayer == null) {
                            mediaPlayer  = new MediaPlayer();
                        } else {
                            mediaPlayer.reset();
                        }
                        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                            @Override
                            public void onPrepared(MediaPlayer mp) {
                                mp.start();
                            }
                        });
                        mAudioFile = arguments.getString(0);
                        mediaPlayer.setDataSource(arguments.getString(0));
                        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        mediaPlayer.prepareAsync();
                        return;
                    }
                    // Only closes the thinking dialog; no call is placed from here.
                    if (event.equalsIgnoreCase("call")) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                thinkingStop();
                            }
                        });
                        return;
                    }
                    if (event.equalsIgnoreCase("playSong")) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                thinkingStop();
                            }
                        });
                        // Argument 0 is the song title, kept in musicSong; argument 1 is the URI
                        // handed to ACTION_VIEW on the UI thread.
                        musicSong = arguments.getString(0);
                        musicFile = arguments.getString(1);
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Intent it = new Intent(Intent.ACTION_VIEW);
                                    Uri uri = Uri.parse(musicFile);
                                    it.setData(uri);
                                    activity.startActivity(it);
                                } catch(Exception e) {}
                            }
                        });
                        return;
                    }
                    if (event.equalsIgnoreCase("sendSMS")) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                thinkingStop();
                            }
                        });
                        smsDest = arguments.getString(0);
                        smsMsg = arguments.getString(1);
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // An empty destination opens a compose screen holding only the
                                    // body; otherwise smsto: addresses the message to the given
                                    // number.
                                    if (smsDest.equals("")) {
                                        Intent sendIntent = new Intent(Intent.ACTION_VIEW);
                                        sendIntent.putExtra("sms_body", smsMsg);
                                        sendIntent.setType("vnd.android-dir/mms-sms");
                                        activity.startActivity(sendIntent);
                                    } else {
                                        Uri uri = Uri.parse("smsto:" + smsDest);
                                        Intent sendIntent = new Intent(Intent.ACTION_SENDTO, uri);
                                        sendIntent.putExtra("sms_body", smsMsg);
                                        activity.startActivity(sendIntent);
                                    }
                                } catch(Exception e) {}
                            }
                        });
                        return;
                    }
                    if (event.equalsIgnoreCase("sendEmail")) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                thinkingStop();
                            }
                        });
                        // Five string arguments are expected. The sender name and address are
                        // stored but not placed in the intent; only recipient, subject and body
                        // are.
                        emailFromName = arguments.getString(0);
                        emailFromAddr = arguments.getString(1);
                        emailTo = arguments.getString(2);
                        emailSubject = arguments.getString(3);
                        emailMessage = arguments.getString(4);
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Intent emailActivity = new Intent(Intent.ACTION_SEND);
                                    emailActivity.putExtra(Intent.EXTRA_EMAIL,new String[] {emailTo});
                                    emailActivity.putExtra(Intent.EXTRA_SUBJECT,emailSubject);
                                    emailActivity.putExtra(Intent.EXTRA_TEXT,emailMessage);
                                    emailActivity.setType("message/rfc822");
                                    activity.startActivity(Intent.createChooser(emailActivity, "Select your Email Provider :"));
                                } catch(Exception e) {}
                            }
                        });
                        return;
                    }
                    if (event.equalsIgnoreCase("launchurl")) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                thinkingStop();
                            }
                        });
                        // The URL is handed to the page's launchURL function rather than opened
                        // natively.
                        String url = arguments.getString(0);
                        loadUrl("javascript:launchURL(" + JSONObject.quote(url) + ")");
                        return;
                    }
                    if (event.equalsIgnoreCase("launchnav")) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                thinkingStop();
                            }
                        });
                        // Argument 0 is parsed as a URI and opened with ACTION_VIEW in a new task;
                        // a failure to start is swallowed.
                        launchURL = Uri.parse(arguments.getString(0));
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Intent intent = new Intent(Intent.ACTION_VIEW).setData(launchURL);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    activity.startActivity(intent);
                                } catch(Exception e) {}
                            }
                        });
                        return;
                    }
                    if (event.equalsIgnoreCase("control")) {
                        // The command is upper-cased before forwarding, so "on" becomes
                        // {"type":"control","mode":"ON"} for WelviRioListener.
                        String cmd = arguments.getString(0);
                        cmd = cmd.toUpperCase();
                        JSONObject data = new JSONObject();
                        data.put("type", "control");
                        data.put("mode", cmd);
                        WelviRioListener(data);
                    }
                    if (event.equalsIgnoreCase("location")) {
                        // Argument 0 must be an integer; it is forwarded as
                        // {"type":"location","id":n}.
                        int id = arguments.getInt(0);
                        JSONObject data = new JSONObject();
                        data.put("type", "location");
                        data.put("id", id);
                        WelviRioListener(data);
                    }
                    if (event.equalsIgnoreCase("locationConfig")) {
                        showLocationConfig();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onJSON(JSONObject json) {
            }

            @Override
            public void onMessage(String message) {
            }

            @Override
            public void onDisconnect(int code, String reason) {
                Log.d("SHE::onDisconnect", reason);
            }

            // Drops the pending message, turns the button blue and reconnects straight away.
            @Override
            public void onError(Exception error) {
                Log.d("SHE::onError", String.valueOf(error.getMessage()));
                if (mFAB != null) mFAB.setFloatingActionButtonColor(Color.BLUE);
                emitTag = "";
                emitData = null;
                if (socketIO != null) socketIO.connect();
            }


        });
        if (socketIO != null) socketIO.connect();
    }

    /**
     * Hook that receives the control and location events as small JSON objects; empty here.
     */
    public void WelviRioListener(JSONObject data) {}

    /**
     * Recognition callbacks bound to the shared dialog and player. The final result is passed to
     * search.
     */
    class SpeechListener implements RecognitionListener {
        SpeechListener() {}
        public void onBeginningOfSpeech() {}
        public void onBufferReceived(byte[] buffer) {}
        public void onEndOfSpeech() {
            listeningStop();
        }
        /**
         * The listed audio, timeout, busy, network and server codes only close the dialog.
         * No-match also asks the server to speak a prompt. Codes not listed leave the dialog as it
         * is.
         */
        public void onError(int error) {
            switch(error) {
                case SpeechRecognizer.ERROR_AUDIO:
                case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
                case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
                case SpeechRecognizer.ERROR_SERVER:
                case SpeechRecognizer.ERROR_NETWORK:
                    listeningStop();
                    break;
                case SpeechRecognizer.ERROR_NO_MATCH:
                    speak("Sorry, can you say that again.");
                    listeningStop();
                    break;
            }
        }
        public void onEvent(int eventType, Bundle params) {}
        /**
         * Pauses playback once speech is being recognized, then shows the hypotheses joined with
         * trailing spaces. For example, ["turn on", "turn"] shows "turn on turn ".
         */
        public void onPartialResults(Bundle partialResults) {
            String text;
            if (partialResults == null) return;

            try {
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                }
            } catch(IllegalArgumentException e1) {
                e1.printStackTrace();
            } catch (SecurityException e1) {
                e1.printStackTrace();
            } catch (IllegalStateException e1) {
                e1.printStackTrace();
            }

            text = "";

            ArrayList<String> sData = partialResults.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);

            if (sData == null) return;
            for (int i = 0; i < sData.size(); i++) {
                text = text + sData.get(i) + " ";
                listening.setMessage(text);
            }
        }

        public void onReadyForSpeech(Bundle params) {}
        public void onRmsChanged(float rmsdB) {}
        /**
         * Only the first hypothesis is used; search is posted to the UI thread because it shows
         * dialogs and a toast.
         */
        public void onResults(Bundle results) {
            String text = "";
            ArrayList<String> sData = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            float[] fData = results.getFloatArray(SpeechRecognizer.CONFIDENCE_SCORES);

            for (int i = 0; i < sData.size(); i++) {
                if (i == 0) {
                    asrResult = sData.get(0);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listening.setMessage(asrResult);
                            search(asrResult);
                        }
                    });
                }
                if (fData != null) text = text + sData.get(i) + " (" + Float.toString(fData[i]) +") ";
            }
        }
    }
    public void onInit(int status) {}

    /**
     * Socket callbacks run off the UI thread, so every WebView call is posted through
     * runOnUiThread.
     */
    private void loadUrl(String url) {
        activity.runOnUiThread(new urlRunnable(url));
    }
    /**
     * Does nothing while no WebView is set, so events that arrive before setWebView are not shown.
     */
    public class urlRunnable implements Runnable {
        private String uri;
        public urlRunnable(String uri) {
            this.uri = uri;
        }
        public void run() {
            if (webView !=  null) webView.loadUrl(uri);
        }
    }
    /**
     * Methods exposed to page scripts. WebView calls them on its bridge thread, not the UI thread.
     */
    public class webConnector {
        Context context;
        webConnector(Context ctx) {
            context = ctx;
        }
        @JavascriptInterface
        public void onDocumentReady() {
            if (webView == null) return;     // not init'd
            if (userDataString.equals("")) return;
            try {
                loadUrl("javascript:showWelcome(" + JSONObject.quote(userData.getString("firstName")) + ")");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        @JavascriptInterface
        public String svrResults() {
            return mSvrResults;
        }
        @JavascriptInterface
        public String svrChat() {
            return mSvrChat;
        }
        @JavascriptInterface
        public String getUserID() {
            return userID;
        }
        @JavascriptInterface
        public String getUserPWD() {
            return userPWD;
        }
        /**
         * Six decimals with a dot separator, matching the latlong format sent to the server.
         */
        @JavascriptInterface
        public String getGPSLat() {
            return String.format(Locale.US, "%f", gpsLat);
        }
        @JavascriptInterface
        public String getGPSLng() {
            return String.format(Locale.US, "%f", gpsLng );
        }
        @JavascriptInterface
        public String getUserData() {
            return userDataString;
        }
        @JavascriptInterface
        public String getWeatherData() {
            return weatherDataString;
        }
        @JavascriptInterface
        public String getAudioFile() { return mAudioFile; }
        @JavascriptInterface
        public void upgradePremium() {
        }
        @JavascriptInterface
        public void upgradePremiumSub() {
        }
        /**
         * Same "lat,lng" format as the latlong field in search payloads.
         */
        @JavascriptInterface
        public String getGeoLoc() {
            return String.format(Locale.US, "%f", gpsLat) + "," + String.format(Locale.US, "%f", gpsLng);
        }
        @JavascriptInterface
        public void playMusicFromUri(String uri) {
            try {
                if (mediaPlayer == null) {
                    mediaPlayer = new MediaPlayer();
                } else {
                    mediaPlayer.reset();
                }
                mediaPlayer.setDataSource(Uri.decode(uri));
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mediaPlayer.prepare();
                mediaPlayer.start();
            } catch(Exception e) {
               e.printStackTrace();
            }
        }
        @JavascriptInterface
        public void playMusic() {
           if (mediaPlayer == null) {
               mediaPlayer = new MediaPlayer();
           }
           mediaPlayer.start();
        }
        @JavascriptInterface
        public void pauseMusic() {
            if (mediaPlayer == null) {
                mediaPlayer = new MediaPlayer();
            }
            mediaPlayer.pause();
        }
        @JavascriptInterface
        public void stopMusic() {
            if (mediaPlayer == null) {
                mediaPlayer = new MediaPlayer();
            }
            mediaPlayer.stop();
        }
    }
}
