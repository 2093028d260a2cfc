/*
 * Application entry point; its onCreate hands startup to the base class.
 */
package nl.brivilio.autoapp;

import android.app.Application;

public class App extends Application{

	@Override
	public void onCreate() {
		if(!ObjectContainer.devModeEnabled)
		{
		}
		super.onCreate();
	}
	
}
