/*
 * Forwards the launch straight to MainActivity with no transition animation, then finishes, so
 * back from the game never returns to this page.
 */
package com.galnelio.supercube.toutiao.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.galnelio.supercube.MainActivity;

// The splash ad page. No ad network is wired here: it goes straight on to the game.
public class AdSplashActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, MainActivity.class));
        overridePendingTransition(0, 0);
        finish();
    }
}
