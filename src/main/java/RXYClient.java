/*
 * Base class for one framed socket connection. Incoming bytes are gathered in a bounded buffer and
 * scanned for packets. A packet starts with 0x55, carries its little-endian total length and ends
 * in a CRC-16, and each valid one is passed to didReseivePacage. Outgoing packets are queued by
 * transmitPacage or transmitData; setNeedTransmit switches the key to write interest, and
 * writeSocket drains the queue and returns the key to read interest. closeSocket cancels the key,
 * closes the channel and calls the subclass destroy.
 */
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.ListIterator;

public abstract class RXYClient {
	
	SelectionKey selectionKey = null;
	
	/**
	 * Holds at most readBufferLength bytes; readBufferCount is how many of them are filled.
	 */
	public byte[] readBuffer = null;
	public int readBufferCount = 0;
	public int readBufferLength = 0;

	
	public boolean needClose = false;
	public boolean destroyed = false;
	public long timeOut = 0;
	
	/**
	 * Packets waiting to be sent; the synchronized methods guard it with this object's lock.
	 */
	LinkedList<byte[]> writeBufferList  = new LinkedList<byte[]>();
	
	public static short PACKAGE_START_BYTE = 0x55;
	
	RXYClient(SelectionKey selectionKey) {
		this.selectionKey = selectionKey;
	}
	
	void read(byte[] buffer, int count) {
		int n, k;
		
		// When new bytes would not fit, only the newest are kept: with length 64, 60 bytes held
		// and 10 arriving, the last 54 held bytes move to the front and the 10 are appended,
		// giving 64.
		if (count < readBufferLength) {
			

			if ((readBufferLength - readBufferCount) < count) {
				k = readBufferLength-count;
				n = readBufferCount - k;
				for (int i = 0 ; i < k; i++) {
					readBuffer[i] = readBuffer[n++];
				}
				readBufferCount = k;
			}
			for (int i=0; i < count; i++) {
				readBuffer[readBufferCount++] = buffer[i];
			}
		} else {
			// A chunk at least as big as the buffer replaces it with its own last readBufferLength
			// bytes.
			n = count-readBufferLength;
			for (int i=0; i < readBufferLength; i++) {
				readBuffer[i] = buffer[n++];
			}
			readBufferCount = readBufferLength;
		}

		// Bytes before the first start byte cannot begin a packet, so they are dropped.
		k = 0;
		while ((readBufferCount > k) && (readBuffer[k] != PACKAGE_START_BYTE)) k++;
		if (k > 0) {
			for (int i=0; i < readBufferCount - k; i++) {
				readBuffer[i] = readBuffer[i + k];
			}
			readBufferCount -= k;
		}
		
		// Six bytes is the smallest packet: the start byte, two length bytes, the command and two
		// CRC bytes.
		for (int pi = 0; pi <= readBufferCount - 6; pi++) {
			if (readBuffer[pi] == PACKAGE_START_BYTE) {
				int blockCount = (readBuffer[pi+1] & 0xFF) + ((readBuffer[pi+2] & 0xFF) << 8);
				if (blockCount<6  || (pi + blockCount  > readBufferCount)) continue;
				
				long crc = initCRC();
				for (int i = pi; i < pi + blockCount; i++) crc = updateCRC(crc, readBuffer[i] & 0xFF);
				// Running the CRC over a block that ends with its own CRC, low byte first, leaves
				// 0; any other value means a damaged packet or a false start byte.
				if (crc != 0) continue;
				
				byte[] packageBuffer = new byte[blockCount];
				
				k = pi;
				for (int i = 0; i < blockCount; i++) packageBuffer[i] = readBuffer[k++];
				
				// Everything up to the packet's end is dropped, including any bytes skipped before
				// pi.
				k = pi + blockCount;
				for (int i=0; i < readBufferCount - k; i++) {
					readBuffer[i] = readBuffer[i + k];
				}
				readBufferCount -= k;
				
				didReseivePacage(packageBuffer);
				// Set to -1 so that the loop increment restarts the scan at 0 on the shifted
				// buffer.
				pi = -1;
			}
		}
	}
	
	abstract void didReseivePacage (byte[] packageBuffer);
	abstract void destroy();
	 
	public synchronized void transmitPacage (byte[] packageBuffer) {
		writeBufferList.add(packageBuffer);
	}
	
	public synchronized void setNeedTransmit() {
		if ((writeBufferList.size() > 0) && selectionKey.isValid()) {
			// Interest becomes write only; writeSocket sets read interest again once the queue is
			// empty.
			selectionKey.interestOps(SelectionKey.OP_WRITE);
		}
	}
	
	public void transmitData (int command, byte[] dataBuffer) {
		// Example: command 0x11 with no data gives 6 bytes: 0x55, 6, 0, 0x11, CRC low, CRC high.
		int len = dataBuffer.length + 6;
		int i = 0, k, c;
		byte[] buf = new byte[len];
		
		long crc = initCRC();
		
		c = PACKAGE_START_BYTE; crc = updateCRC(crc,c); buf[i++] = (byte)c;
		c = len & 0xFF; crc = updateCRC(crc,c); buf[i++] = (byte)c;
		c = (len>>8) & 0xFF; crc = updateCRC(crc,c); buf[i++] = (byte)c;
		c = command; crc = updateCRC(crc,c); buf[i++] = (byte)c;
		for (k=0; k<dataBuffer.length; k++) {
			c = dataBuffer[k]; crc = updateCRC(crc,c); buf[i++] = (byte)c;
		}
		c = (int)(crc & 0xFF); buf[i++] = (byte)c;
		c = (int)((crc >> 8) & 0xFF); buf[i++] = (byte)c;

		transmitPacage(buf);
	}
	
	/**
	 * Reflected CRC-16 with polynomial 0xA001 and start value 0xFFFF, processing each byte from
	 * the low bit up.
	 */
	private long updateCRC(long crc, int b) {
		crc = crc ^ (b & 0xFF);
		for(int i = 0; i < 8 ;i++) { 
			if ((crc & 0x0001) != 0) {
				crc = (crc>>1) ^ 0xA001;
			} else {
				crc = crc >> 1;
			}
		}
		return crc; 
	}

	private long initCRC() {
		return 0xFFFF;
	}
	
	public synchronized void writeSocket() {
		
		SocketChannel socketChannel = (SocketChannel) selectionKey.channel();
		
		byte[] buffer;
		int written = 0;
		ByteBuffer writeBuffer;

		ListIterator<byte[]> it = writeBufferList.listIterator();
		while (it.hasNext()) {
			buffer = it.next();
			if (buffer.length <= 0) continue;
			
			writeBuffer = ByteBuffer.allocate(buffer.length);
			
			writeBuffer.put(buffer);
			writeBuffer.flip();
			
			try {
				written = socketChannel.write(writeBuffer);
			} catch (IOException ex) {
				closeSocket();
				break;
			}
			if (written == -1) {
				closeSocket();
				break;
			}

			// The socket is full, so the remaining packets stay queued for the next write
			// readiness.
			if (written == 0) {
				break;
			}
			
			if (written <= 0) continue;
				
			if (writeBuffer.remaining() == 0) {
				it.remove();
			} else {
				// A partial write keeps only the unsent tail at the head of the queue, which
				// preserves packet order.
				it.set(Arrays.copyOfRange(buffer, written, buffer.length));	// the rest goes next time
				break;
			}
			
		}
		if (writeBufferList.size() == 0) {
			selectionKey.interestOps(SelectionKey.OP_READ);
		}
	}

	public void closeSocket() {
		
	    SocketChannel sc = (SocketChannel) selectionKey.channel();
		selectionKey.cancel();
		try {
			if (sc.isConnected()) sc.close();
		} catch (IOException e) {
		}
		// destroy runs even if the channel was already disconnected, so subclasses unlink on every
		// close.
		destroy();
		destroyed = true;
	}

};
