// Stand-in for the MarsDaemon library's DaemonClient: starts no watchdog; tells the listener when running in one of the configured processes.
package com.marswin89.marsdaemon;

import android.app.Application;
import android.content.Context;

public class DaemonClient {
	private final DaemonConfigurations configurations;

	public DaemonClient(DaemonConfigurations configurations) {
		this.configurations = configurations;
	}

	public void onAttachBaseContext(Context base) {
		String process = Application.getProcessName();
		if (configurations.persistentConfig.processName.equals(process)) {
			configurations.listener.onPersistentStart(base);
		} else if (configurations.assistantConfig.processName.equals(process)) {
			configurations.listener.onDaemonAssistantStart(base);
		}
	}
}
