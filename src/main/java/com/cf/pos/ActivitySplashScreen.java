/*
 * Shows the splash layout for three seconds, then opens LoginActivity, closes itself and plays a
 * fade transition. onCreate sets up the window and schedules the switch on a Handler, and ctx
 * holds the activity so the delayed Runnable can build its Intent.
 */
package com.cf.pos;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;

public class ActivitySplashScreen extends Activity {

	/**
	 * Delay in milliseconds passed to postDelayed, so 3000 gives three seconds before the switch.
	 */
	private final int SPLASH_DISPLAY_LENGTH = 3000;
	Context ctx; 
	
	
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ctx = this;
		Helper.setupActivity(this);
		
		View decorView = getWindow().getDecorView();
        int uiOptions = 16;
        decorView.setSystemUiVisibility(uiOptions);

		
		setContentView(R.layout.activity_splash_screen);
		
		/* New Handler to start the LoginActivity
         * and close this Splash-Screen after some seconds.*/
        new Handler().postDelayed(new Runnable(){
            @Override
            public void run() {
                /* Create an Intent that will start the LoginActivity. */
                Intent mainIntent = new Intent(ctx,LoginActivity.class);
                ActivitySplashScreen.this.startActivity(mainIntent);
                // Finishing after starting the login screen takes the splash off the back stack,
                // so going back from login does not land here.
                ActivitySplashScreen.this.finish();
                overridePendingTransition(R.drawable.splash_fade_in,R.drawable.splash_fade_out);                
            }
        }, SPLASH_DISPLAY_LENGTH);
	
    }
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Disable the back button

        return false;
    }
	
	
}
