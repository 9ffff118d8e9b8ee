/*
 * Application subclass that adds nothing beyond the platform's default start-up.
 */
package telrivia.suninpocket.android;

import android.app.Application;

public class SunApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
	}
}
