/*
 * Runs a non-blocking socket server for app connections on one thread. The thread polls the
 * selector every 10 ms, accepts sockets into RXYAppClient objects attached to their keys, feeds
 * read bytes to them and lets them flush their queued packets. After each poll it asks every
 * client to request write readiness if it has queued data. Once per second it closes clients that
 * timed out or were flagged, then drops destroyed clients from the list. stop only sets a flag;
 * the thread closes the selector and ends on its next pass.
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

public class RXYAppServer {

	Selector selector = null;
	ServerThread serverThread = null;
	/**
	 * Holds every accepted client until the once-per-second sweep sees its destroyed flag.
	 */
	ArrayList<RXYAppClient> appClientList = null;
	
	RXYAppServer() {
		appClientList = new ArrayList<RXYAppClient>();
		
		int port = RXYSettings.AppServer_Port;
		try {
			ServerSocketChannel ssc = ServerSocketChannel.open();
			ssc.configureBlocking(false);
			ssc.socket().bind(new InetSocketAddress(port));
			selector = Selector.open();
			ssc.register(selector, SelectionKey.OP_ACCEPT);
		} catch (IOException e) {
			System.out.println(" ERROR. App server did not started on port " + port + ": " + e.getMessage() );
			// A port that cannot be bound ends the whole process.
			System.exit(-1);
		}
		System.out.println(" App Server started on port " + port );
		serverThread = new ServerThread();
		serverThread.start();
	}

	public void stop() {
		serverThread.stopServer();
	}

	private class ServerThread extends Thread {

		/**
		 * One receive buffer is shared by all clients; each client copies its bytes into its own
		 * buffer before the next read reuses this one.
		 */
		ByteBuffer readBuffer = ByteBuffer.allocate(10240);
		
		Boolean needStop = false;
		
		public void stopServer() {
			synchronized(needStop) {
				needStop = true;
			}
		}
		
		@Override
		public void run() {
			// Time of the next once-per-second sweep; 0 makes the first pass run it at once.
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
					Thread.sleep(10);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				if (! selector.isOpen()) return;
				
				try {
					// selectNow does not block; the 10 ms sleep above paces the loop instead.
					int keyCount = selector.selectNow();
					
					if (keyCount > 0) {
						Set<SelectionKey> keys =  selector.selectedKeys();
						
						for (SelectionKey sk : keys) {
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
						// Selected keys must be cleared by hand, or the same keys would be handled
						// again on the next pass.
						keys.clear();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				Iterator<RXYAppClient> it = appClientList.iterator();
				while (it.hasNext()) {
					RXYAppClient appClient = it.next();
					// Packets queued through transmitPacage only become write interest here, once
					// per pass.
					appClient.setNeedTransmit();
				}
				
				long time = System.currentTimeMillis();
				if (time > timeHandler) {
					timeHandler = time + 1000;
					
					it = appClientList.iterator();
					while (it.hasNext()) {
						RXYAppClient appClient = it.next();
						// A client is closed when no packet arrived within its timeout, or when
						// needClose was set, for example by the device side on disconnect.
						if (appClient.timeOut < time || appClient.needClose) {
							appClient.closeSocket();
						}
					}

					// Removal is a separate pass, so clients closed just above leave the list in
					// the same sweep.
					it = appClientList.iterator();
					while (it.hasNext()) {
						RXYAppClient appClient = it.next();
						if (appClient.destroyed) {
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
			
			// The client starts with read interest only; write interest is set once it has queued
			// data.
			SelectionKey skr = socketChannel.register(selector, SelectionKey.OP_READ);
			RXYAppClient appClient = new RXYAppClient(skr);
			appClientList.add(appClient);
			skr.attach(appClient);
		}

		
		private void read(SelectionKey sk) {
			
			SocketChannel socketChannel = (SocketChannel) sk.channel();
			RXYAppClient appClient = (RXYAppClient)sk.attachment();
			
			int res = 0;
			readBuffer.clear();

			try {
				res = socketChannel.read(readBuffer);
				// A result of -1 means the peer closed the connection; that, or a read error,
				// closes and destroys the client.
				if (res == -1) {
					closeChannel(sk);
					return;
				}
			} catch (IOException e) {
				closeChannel(sk);
				return;
			}
			
			if (res == 0) return;
			
			appClient.read(readBuffer.array(), res);
		}
		
		private void write(SelectionKey sk) {
			RXYAppClient appClient = (RXYAppClient)sk.attachment();
			appClient.writeSocket();
		}
		
		private void closeChannel(SelectionKey sk) {
			RXYAppClient appClient = (RXYAppClient)sk.attachment();
			appClient.closeSocket();
		}
		
	}
	
}
