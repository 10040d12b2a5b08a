/*
 * Accepts device TCP connections on the configured port and serves them from one background thread
 * through a non-blocking selector. The constructor binds the listening channel, registers it for
 * accepts and starts the thread. Each pass of the thread dispatches ready keys to accept, read and
 * write, then flags every client with setNeedTransmit. Once a second the pass also closes
 * timed-out clients, sends echoes that are due and drops destroyed clients. Each client is
 * attached to its selection key, so the handlers reach it through the key.
 */
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

public class RXYDeviceServer {

	Selector selector = null;
	ServerThread serverThread = null;
	/**
	 * Filled by accept and pruned by the once-a-second pass, both on the server thread once it
	 * runs.
	 */
	ArrayList<RXYDeviceClient> deviceClientList = null;
	
	RXYDeviceServer() {
		deviceClientList = new ArrayList<RXYDeviceClient>();
		
		int port = RXYSettings.DeviceServer_Port;
		try {
			ServerSocketChannel ssc = ServerSocketChannel.open();
			ssc.configureBlocking(false);
			// An address built from the port alone binds the wildcard address, so devices can
			// connect on any local interface.
			ssc.socket().bind(new InetSocketAddress(port));
			selector = Selector.open();
			ssc.register(selector, SelectionKey.OP_ACCEPT);
		} catch (IOException e) {
			System.out.println(" ERROR. Device server did not started on port " + port + ": " + e.getMessage() );
			// The process ends here, so the thread below never starts without a bound channel.
			System.exit(-1);
		}
		System.out.println(" Device Server started on port " + port );
		serverThread = new ServerThread();
		serverThread.start();
	}

	public void stop() {
		serverThread.stopServer();
	}

	private class ServerThread extends Thread {

		/**
		 * One buffer serves every client, so each read call takes at most 10240 bytes and the next
		 * read overwrites the same array.
		 */
		ByteBuffer readBuffer = ByteBuffer.allocate(10240);
		
		/**
		 * Checked at the start of every pass, so a stop request closes the selector and ends the
		 * thread within one pass.
		 */
		Boolean needStop = false;
		
		public void stopServer() {
			synchronized(needStop) {
				needStop = true;
			}
		}
		
		@Override
		public void run() {
			// Starting at zero makes the first pass run the timed checks at once.
			long timeHandler = 0;
			
			while (true) {
				synchronized(needStop) {
					if (needStop == true) {
						 try {
							selector.close();
						} catch (IOException e) {
						}			
						return;
					}
				}
				try {
					// selectNow does not block, so this pause keeps the loop from spinning at full
					// speed.
					Thread.sleep(10);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				if (! selector.isOpen()) return;
				
				try {
					int keyCount = selector.selectNow();
					
					if (keyCount > 0) {
						Set<SelectionKey> keys =  selector.selectedKeys();
						
						for (SelectionKey sk : keys) {
							// A handler can cancel the key, for example read closing the channel,
							// so validity is tested again before each later handler.
							if (! sk.isValid()) continue;
							
							if (sk.isValid() && sk.isAcceptable()) {
								accept(sk);
							} 
							if (sk.isValid() && sk.isReadable()) {
								read(sk);
							}
							if (sk.isValid() && sk.isWritable()) {
								write(sk);
							}
						}
						// The selector never removes handled keys from this set itself; without
						// clearing, they would be handled again next pass.
						keys.clear();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				Iterator<RXYDeviceClient> it = deviceClientList.iterator();
				while (it.hasNext()) {
					RXYDeviceClient deviceClient = it.next();
					deviceClient.setNeedTransmit();
				}
				
				long time = System.currentTimeMillis();
				// For example, a pass at time 5000 sets the next check to 6000, so passes before
				// 6000 skip this block.
				if (time > timeHandler) {
					timeHandler = time + 1000;
					
					it = deviceClientList.iterator();
					while (it.hasNext()) {
						RXYDeviceClient deviceClient = it.next();
						// timeOut and timeEcho are absolute millisecond times; a client due for
						// closing is not also sent an echo.
						if (deviceClient.timeOut < time || deviceClient.needClose) {
							deviceClient.closeSocket();
						} else if (deviceClient.timeEcho < time) {
							deviceClient.sendEcho();
						}
					}

					// Removal goes through the iterator, as removing from the list directly while
					// iterating it would throw ConcurrentModificationException.
					it = deviceClientList.iterator();
					while (it.hasNext()) {
						RXYDeviceClient deviceClient = it.next();
						if (deviceClient.destroyed) {
							it.remove();
						}
					}
					
				}
			}
		}
		
		private void accept(SelectionKey sk) throws IOException {
			ServerSocketChannel serverChannel = (ServerSocketChannel) sk.channel();
			SocketChannel socketChannel = serverChannel.accept();
			socketChannel.configureBlocking(false);
			
			// The client is attached on the same thread before the next select, so read always
			// finds it on the key.
			SelectionKey skr = socketChannel.register(selector, SelectionKey.OP_READ);
			RXYDeviceClient deviceClient = new RXYDeviceClient(skr);
			deviceClientList.add(deviceClient);
			skr.attach(deviceClient);
		}

		
		private void read(SelectionKey sk) {
			
			SocketChannel socketChannel = (SocketChannel) sk.channel();
			RXYDeviceClient deviceClient = (RXYDeviceClient)sk.attachment();
			
			int res = 0;
			readBuffer.clear();

			try {
				res = socketChannel.read(readBuffer);
				// -1 means the peer ended the stream, so the client is closed.
				if (res == -1) {
					closeChannel(sk);
					return;
				}
			} catch (IOException e) {
				closeChannel(sk);
				return;
			}
			
			if (res == 0) return;
			
			// clear set the position to zero, so the received bytes sit at indexes 0 to res - 1 of
			// the array.
			deviceClient.read(readBuffer.array(), res);
		}
		
		private void write(SelectionKey sk) {
			RXYDeviceClient deviceClient = (RXYDeviceClient)sk.attachment();
			deviceClient.writeSocket();
		}
		
		private void closeChannel(SelectionKey sk) {
			RXYDeviceClient deviceClient = (RXYDeviceClient)sk.attachment();
			deviceClient.closeSocket();
		}
		
	}
	
}
