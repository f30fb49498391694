/*
 * Background thread that starts the native monitor, then reads one event at a time into a new
 * FileOperation, converts its time and enqueues it in the service until readEvent returns nonzero.
 * stopMonitoring runs on the caller's thread and calls the native stop.
 */
package com.gmail.heagoo.filemon;

import com.gmail.heagoo.filemon.logging.DebugLog;
import com.gmail.heagoo.filemon.logging.DeviceIdProvider;
import com.gmail.heagoo.filemon.types.FileOperation;

/** File monitor thread */
class MonitorThread extends Thread {

	final FilemonService service;

	MonitorThread(FilemonService service) {
		this.service = service;
	}

	public void stopMonitoring() {
		service.stopFilemon();
		DebugLog.log("stopFilemon called!");
	}

	@Override
	public void run() {
		// Prepare device id
		String deviceId = DeviceIdProvider.getDeviceId();

		DebugLog.log(System.currentTimeMillis() + ", before startmon");
		int ret = service.startFilemon(deviceId);
		DebugLog.log(System.currentTimeMillis() + ", startmon()=" + ret);

		service.monitoring = true;
		while (true) {
			FileOperation operation = new FileOperation();
			ret = service.readEvent(operation);
			// The time is taken as seconds into the day; adding one day before the modulo keeps it
			// non-negative, so 3600 with an offset of -18000 gives 72000.
			if (ret == 0) {
				// Replace UTC time to local time
				operation.time = (operation.time + service.timezoneOffset + (3600 * 24)) % (3600 * 24);
				service.enqueue(operation);
			} else {
				DebugLog.log("Monitor thread ended, ret = " + ret);
				break;
			}
		}
	}
}
