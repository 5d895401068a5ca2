package com.cm.base.infoc.example;

import android.app.Application;

import com.cm.base.infoc.base.SessionManager;

/** The example host app: it starts the library with its common-fields table's name. */
public class ExampleApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		SessionManager.init(this, "example_public");
	}
}
