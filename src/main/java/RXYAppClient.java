/*
 * Handles one app connection. Its first useful packet must register against a device token, and
 * after that every other packet is queued to that device's connection. A successful registration
 * links the app client and the device client to each other, and destroy undoes that link. An
 * answer-code packet tells the app how registration went.
 */
import java.nio.channels.SelectionKey;

public class RXYAppClient extends RXYClient{

	int version = 0;
	
	RXYDeviceClient deviceClient = null;
	public boolean needClose = false;
	
	public static short COMMAND_APP_REGISTRATION = 0x12;
	
	public static byte ANSWERCODE_OK = 0;
	public static byte ANSWERCODE_ERROR_NODEVICE = 1;
	public static byte ANSWERCODE_ERROR_NOREGISTRED = 2;
	public static byte ANSWERCODE_ERROR_ALREADYUSE = 3;
	
	/**
	 * Idle limit in milliseconds; each received packet pushes the deadline forward, and the app
	 * server closes the client once the deadline passes.
	 */
	static long TIMEOUT = 10000;
	
	RXYAppClient(SelectionKey selectionKey) {
		super(selectionKey);
		
		readBufferLength = 64;
		readBuffer = new byte[readBufferLength];
		timeOut = System.currentTimeMillis() + TIMEOUT;
	}
	
	@Override
	void didReseivePacage (byte[] packageBuffer) {
		
		timeOut = System.currentTimeMillis() + TIMEOUT;
		
		int command = packageBuffer[3] & 0xFF;
		
		if (command == COMMAND_APP_REGISTRATION) {
			// APP REGISTRATION
			
			if (packageBuffer.length != 40) return;// bad registration pacage
			// The token is read from bytes 6 to 37 and stops at the first zero byte, so it is at
			// most 32 characters.
			int len = 0;
			for (int i = 0; i < 32; i++) {
				if (packageBuffer[i + 6] == 0) break;
				len ++;
			}
			String token = new String(packageBuffer, 6, len).trim();
			if (token.isEmpty()) return;
			
			// Little-endian: bytes 4 and 5 holding 0x02 and 0x01 give version 258.
			version = (packageBuffer[4] & 0xFF) + ((packageBuffer[5] & 0xFF) << 8);
			int bufferCount = (packageBuffer[38] & 0xFF) + ((packageBuffer[39] & 0xFF) << 8);
			// A zero value drops the packet without any answer.
			if (bufferCount == 0) return; // zero buffer count
			
			byte[] answerBuf = new byte[1];
			RXYDevice dev = MainClass.deviceList.getByToken(token);
			
			// Checks run in order: missing or disabled token, then device not connected, then
			// device already held by another app, otherwise OK.
			if (dev == null || dev.disabled) { // device not found or disabled
				answerBuf[0] = ANSWERCODE_ERROR_NODEVICE; 
			} else {
				if (dev.deviceClient == null) { // device not registred
					answerBuf[0] = ANSWERCODE_ERROR_NOREGISTRED; 
				} else {
					if (dev.deviceClient.appClient != null) { // device already in use by an app
						answerBuf[0] = ANSWERCODE_ERROR_ALREADYUSE; 
					} else {
						answerBuf[0] = ANSWERCODE_OK; 				
						
						dev.deviceClient.appClient = this;
						this.deviceClient = dev.deviceClient;
						
						// The read buffer is resized to the app buffer size the device gave when
						// it registered, and any bytes still pending are dropped.
						readBufferLength = this.deviceClient.appReadBufferLength;			
						readBuffer = new byte[readBufferLength];			
						readBufferCount = 0;
						
						dev.logStartUsed();
					}
				}
			}
			
			transmitData(COMMAND_APP_REGISTRATION,answerBuf);
			
			return;
		}
		
		// Until registration succeeds, non-registration packets are dropped.
		if (deviceClient != null) {
			deviceClient.transmitPacage(packageBuffer);
		}
	}
	
	@Override
	void destroy() {
		RXYDeviceClient deviceClient = this.deviceClient; // the device server thread may let go of it meanwhile
		if (deviceClient != null) {
			RXYDevice device = deviceClient.device;
			if (device != null) {
				device.logStopUsed();
			}
			// Clearing appClient frees the device for the next app to register.
			deviceClient.appClient = null;
			this.deviceClient = null;
		}
		this.destroyed = true;
	}
};
