/*
 * Builds the screen and hands SHE the mic button and web view. It then asks for microphone,
 * location and call permissions and logs in with the "user" and "pwd" extras; destroying the
 * activity releases SHE.
 */
package com.welvirio.sheai;

import android.Manifest;
import android.app.Activity;
import android.os.Bundle;

public class MainActivity extends Activity {
    private SHE she;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        SHE.mFAB = findViewById(R.id.fab);
        she = new SHE(this);
        she.setWebView(findViewById(R.id.webView));

        // The request returns at once, so login runs before the user answers.
        requestPermissions(new String[] {
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.CALL_PHONE }, 0);

        she.login(getIntent().getStringExtra("user"), getIntent().getStringExtra("pwd"));
    }

    @Override
    protected void onDestroy() {
        she.release();
        super.onDestroy();
    }
}
