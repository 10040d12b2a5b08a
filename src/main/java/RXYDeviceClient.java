/*
 * Handles one device connection. A registration packet binds the connection to a listed, enabled
 * token, replacing any earlier connection for that token, and sets the buffer sizes for device and
 * app traffic. Echo packets only refresh the timers, and all other packets are queued to the
 * linked app client. destroy breaks the links to the app and the device and flags the app for
 * closing.
 */
import java.nio.channels.SelectionKey;

public class RXYDeviceClient extends RXYClient{

	int version = 0;
	RXYDevice device = null;
	public RXYAppClient appClient = null;
	int appReadBufferLength = 0;
	
	static long TIMEOUT = 10000;
	/**
	 * After its first packet the device may stay silent for 20 s before timeOut passes, and an
	 * echo becomes due 10 s after its last packet.
	 */
	static long TIMEOUT_ECHO = 20000;
	
	long timeEcho = 0; 
	
	public static short COMMAND_DEVICE_REGISTRATION = 0x11;
	public static short COMMAND_DEVICE_ECHO = 0x10;
	
	RXYDeviceClient(SelectionKey selectionKey) {
		super(selectionKey);
		
		readBufferLength = 64;
		readBuffer = new byte[readBufferLength];
		timeOut = System.currentTimeMillis() + TIMEOUT;
		// Before any packet arrives, the deadline is 10 s away and the echo time is also 10 s
		// away.
		timeEcho = System.currentTimeMillis() + TIMEOUT_ECHO - TIMEOUT;
	}
	
	@Override
	void didReseivePacage (byte[] packageBuffer) {
		timeOut = System.currentTimeMillis() + TIMEOUT_ECHO;
		timeEcho = System.currentTimeMillis() + TIMEOUT_ECHO - TIMEOUT;
		
		int command = packageBuffer[3] & 0xFF;
		
		if (command == COMMAND_DEVICE_REGISTRATION) {
			// DEVICE REGISTRATION
			
			if (packageBuffer.length != 44) return; // bad registration pacage
			// Byte layout: 4-5 version, 6-37 token, 38-39 device buffer size, 40-41 app buffer
			// size, 42-43 CRC.
			int len = 0;
			for (int i = 0; i < 32; i++) {
				if (packageBuffer[i + 6] == 0) break;
				len ++;
			}
			String token = new String(packageBuffer, 6, len).trim();
			if (token.isEmpty()) return; // bad registration pacage
			
			version = (packageBuffer[4] & 0xFF) + ((packageBuffer[5] & 0xFF) << 8);
			int deviceBufferCount = (packageBuffer[38] & 0xFF) + ((packageBuffer[39] & 0xFF) << 8);
			int appBufferCount = (packageBuffer[40] & 0xFF) + ((packageBuffer[41] & 0xFF) << 8);
			if ((deviceBufferCount == 0) || (appBufferCount == 0)) return; // zero buffer count
			
			RXYDevice dev = MainClass.deviceList.getByToken(token);
			// An unknown or disabled token gets no answer.
			if (dev == null || dev.disabled) return;
			
			// The old connection is closed first because its destroy clears dev.deviceClient; the
			// new link is set afterwards, so it survives.
			if (dev.deviceClient != null) {
				dev.logDisconnected();
				dev.deviceClient.closeSocket();
			}
			dev.deviceClient = this;
			dev.logConnected();
			this.device = dev;
			
			// Later reads use the size the device asked for; appReadBufferLength is handed to the
			// app client when the app registers.
			readBufferLength = deviceBufferCount;
			appReadBufferLength = appBufferCount;
			readBuffer = new byte[readBufferLength];			
			readBufferCount = 0;
			
			transmitData(COMMAND_DEVICE_REGISTRATION,new byte[0]);
			return;
		}
		
		if (command == COMMAND_DEVICE_ECHO) {
			return;
		}
		
		if (appClient != null) {
			appClient.transmitPacage(packageBuffer);
		}
	}
	
	void sendEcho() {
		// Resets the echo deadline and queues an empty echo packet.
		timeEcho = System.currentTimeMillis() + TIMEOUT_ECHO - TIMEOUT;
		transmitData(COMMAND_DEVICE_ECHO,new byte[0]);
	}
	
	@Override
	void destroy() {
		
		RXYAppClient appClient = this.appClient; // the app server thread may let go of it meanwhile
		if (appClient != null) {
			appClient.deviceClient = null;
			// The app is only flagged; the app server closes it in its next once-per-second sweep.
			appClient.needClose = true;
			this.appClient = null;
		}
		
		if (this.device != null) {
			this.device.logDisconnected();
			this.device.deviceClient = null;
			this.device = null;
		}
		this.destroyed = true;
	}
};
