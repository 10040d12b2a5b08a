public class RXYDevice {

	String token = null;
	boolean disabled = false;
	RXYDeviceClient deviceClient = null;
	long lastConnectedTime = 0;
	long lastUsedTime = 0;
	
	RXYDevice(String token) {
		this.token = token;
	}
	
	void logConnected() {
		lastConnectedTime = System.currentTimeMillis();
	}
	void logDisconnected() {
	}
	void logStartUsed() {
		lastUsedTime = System.currentTimeMillis();
	}
	
	void logStopUsed() {
	}
}
