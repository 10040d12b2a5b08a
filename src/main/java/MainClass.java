/*
 * Starts the server process. It reads an optional "-dir <folder>" argument into the settings,
 * registers a shutdown hook, then loads the settings and tokens and creates the servers. The
 * static fields hold the running servers and the shared device list, which the client classes
 * reach through this class.
 */
import java.io.IOException;

public class MainClass {
	
	final static String VERSION = "1.0.1";
	
	static RXYHttpServer httpServer = null;
	static RXYDeviceServer deviceServer = null;
	static RXYAppServer appServer = null;

	static RXYDeviceList deviceList = null; 
	static long startedTime = 0;

	/**
	 * Parser state meaning the next argument is the settings folder; 0 means no option is pending.
	 */
	static int PARAM_DIR = 1;

	/**************************************************************************************************************************/
	
	public static void main(final String[] args) {
	
		int param = 0;
		for (int i=0; i< args.length; i++) {
			String val = args[i];
			if (param == 0) {
				if (val.equals("-dir")) {
					param = PARAM_DIR;
				}
			} else {
				if (param == PARAM_DIR) {
					RXYSettings.setFolder(val);
				}
				// Any value after an option resets the state, so "-dir a b" sets the folder to a
				// and ignores b.
				param = 0;
			}
		}
		
		// The hook is registered before any server exists, and it checks each field for null, so
		// it works whether or not startup finished.
		registerShutdownHook();
		
		System.out.println("RemoteXY Cloud Server starting...");

		startServers();
		
		System.out.println("RemoteXY Cloud Server successfully started");
		
		// Standard input and output are closed after startup; an error here ends the process with
		// status 1.
		try {
			System.in.close();
			System.out.close();
		} catch (IOException ex) {
			System.err.println("Did not start as process. " + ex.getMessage());
			System.exit(1);
		}
	}
	
	/**************************************************************************************************************************/

	static void startServers() {
		// Settings must load first, because the device list reads the folder and the tokens file
		// name from them.
		RXYSettings.loadFromFile();
		
		deviceList = new RXYDeviceList();
		
		// The HTTP server is only created when the admin page or the API is enabled, so httpServer
		// can stay null.
		if (RXYSettings.Admin_Enable || RXYSettings.Api_Enable) {
			httpServer = new RXYHttpServer();
		}
		deviceServer = new RXYDeviceServer();
		appServer = new RXYAppServer();
		startedTime =  System.currentTimeMillis();
	}


	/**************************************************************************************************************************/
	
	private static void registerShutdownHook() {
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				
				if (httpServer != null) {
					httpServer.stop();
				}
				if (deviceServer != null) {
					deviceServer.stop();
				}
				if (appServer != null) {
					appServer.stop();
				}
			}
		});
	}


};
