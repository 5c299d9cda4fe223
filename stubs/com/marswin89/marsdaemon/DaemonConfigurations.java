// Stand-in for the MarsDaemon library's DaemonConfigurations: the two keep-alive processes and the listener.
package com.marswin89.marsdaemon;

import android.content.Context;

public class DaemonConfigurations {
	public final DaemonConfiguration persistentConfig;
	public final DaemonConfiguration assistantConfig;
	public final DaemonListener listener;

	public DaemonConfigurations(DaemonConfiguration persistentConfig, DaemonConfiguration assistantConfig, DaemonListener listener) {
		this.persistentConfig = persistentConfig;
		this.assistantConfig = assistantConfig;
		this.listener = listener;
	}

	public static class DaemonConfiguration {
		public final String processName;
		/**
		 * Read only by the library, which starts this service and receiver; the stub DaemonClient
		 * ignores both.
		 */
		public final String serviceName;
		public final String receiverName;

		public DaemonConfiguration(String processName, String serviceName, String receiverName) {
			this.processName = processName;
			this.serviceName = serviceName;
			this.receiverName = receiverName;
		}
	}

	public interface DaemonListener {
		void onPersistentStart(Context context);

		void onDaemonAssistantStart(Context context);

		void onWatchDaemonDaed();
	}
}
