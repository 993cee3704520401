/*
 * Activity that reads the "message" extra from its launching intent, logs it at info level and
 * closes at once.
 */
package com.zalvaria.wnotify;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.zalvaria.wnotify.log.LogConfig;

import org.apache.log4j.Logger;

public class NotificationView extends Activity {
	private static final Logger log = LogConfig.getLogger(NotificationView.class);
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		
		LinearLayout LL = new LinearLayout(this);
        LinearLayout.LayoutParams LLParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        LL.setLayoutParams(LLParams);
        
    	
        String msg = getIntent().getStringExtra("message");
        log.info("Incoming msg..."+msg);

		// Because finish runs inside onCreate, no content view is ever shown.
		finish();
	}
}
