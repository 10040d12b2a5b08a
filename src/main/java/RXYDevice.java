/*
 * Holds one known device token with its enabled state, its current device connection, and the
 * times it last connected and was last used by an app. When logging is enabled, each event appends
 * a timestamped line to a log file for that token.
 */
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class RXYDevice {

	String token = null;
	boolean disabled = false;
	RXYDeviceClient deviceClient = null;
	long lastConnectedTime = 0;
	long lastUsedTime = 0;
	
	RXYDevice(String token) {
		this.token = token;
	}
	
	boolean isUsed() {
		RXYDeviceClient client = deviceClient;
		// The field is copied to a local first, so a concurrent clear of deviceClient cannot turn
		// into a null dereference between the check and the read.
		return client != null && client.appClient != null;
	}
	
	void logConnected() {
		lastConnectedTime = System.currentTimeMillis();
		log("device connected");
	}
	void logDisconnected() {
		log("device disconnected");
	}
	void logStartUsed() {
		lastUsedTime = System.currentTimeMillis();
		log("app started");
	}
	
	void logStopUsed() {
		log("app stopped");
	}
	
	/**
	 * Synchronized per device, so that rotation and appending for one token do not interleave.
	 */
	synchronized void log(String event) {
		if (!RXYSettings.Logs_Enable) return;
		File folder = new File(RXYSettings.Folder + RXYSettings.Logs_Folder);
		folder.mkdirs();
		File file = new File(folder, token + ".log");
		// With a maximum of 100, the log is moved to token.log.old once it reaches 102400 bytes,
		// replacing any earlier old file.
		if (file.length() >= RXYSettings.Logs_MaxFileSize * 1024L) {
			File old = new File(folder, token + ".log.old");
			old.delete();
			file.renameTo(old);
		}
		try (FileWriter writer = new FileWriter(file, true)) {
			writer.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " " + event + "\r\n");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
