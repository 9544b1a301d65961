package cn.torbenia.duty;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import cn.torbenia.exceptions.TAException;

/**
 * One connection to one device. A request is framed by the driver on the way out, and a reply
 * is read by its length head and unframed by the driver on the way in, so the caller deals in
 * message bodies only.
 */
public class Session {
	private final String name;
	private final HsmDriver driver;
	private final Socket socket;

	Session(String name, HsmDriver driver, int timeout) throws TAException {
		this.name = name;
		this.driver = driver;
		// The port is taken after the last colon, so the host part may itself contain colons.
		int colon = name.lastIndexOf(':');
		try {
			socket = new Socket();
			// A name with no colon or with a non-numeric port fails here as a RuntimeException. It
			// is reported with FRMERR_SOCKET, just like a refused connection.
			socket.connect(new InetSocketAddress(name.substring(0, colon), Integer.parseInt(name.substring(colon + 1))), timeout);
			// The same timeout limits each read. A device that stays silent ends in
			// SocketTimeoutException, which is reported as FRMERR_SOCKET.
			socket.setSoTimeout(timeout);
		} catch (IOException | RuntimeException e) {
			throw new TAException(ErrorCodes.FRMERR_SOCKET, "Connect to <%s> Failed: %s", name, e);
		}
	}

	public void bufferWrite(byte[] msg) throws TAException {
		try {
			OutputStream out = socket.getOutputStream();
			out.write(driver.packageSendMsg(msg));
			out.flush();
		} catch (IOException e) {
			throw new TAException(ErrorCodes.FRMERR_SOCKET, "Send to <%s> Failed: %s", name, e);
		}
	}

	public byte[] bufferRead() throws TAException {
		byte[] frame;
		try {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			byte[] head = new byte[driver.lengthHeadSize];
			// readFully blocks until all the bytes arrive or the stream ends. An early end raises
			// EOFException, which is reported as a socket failure.
			in.readFully(head);
			int length = driver.parseRspLength(head);
			// The head is kept in front of the body because parseRspMsg checks the whole frame.
			// With a 2-byte head announcing 10, the frame is 12 bytes.
			frame = new byte[head.length + length];
			System.arraycopy(head, 0, frame, 0, head.length);
			in.readFully(frame, head.length, length);
		} catch (IOException e) {
			throw new TAException(ErrorCodes.FRMERR_SOCKET, "Receive from <%s> Failed: %s", name, e);
		}
		// Errors from parseRspMsg pass through as the driver raises them, without FRMERR_SOCKET.
		return driver.parseRspMsg(frame);
	}

	public byte[] bufferSwap(byte[] msg) throws TAException {
		bufferWrite(msg);
		return bufferRead();
	}

	void close() {
		try {
			socket.close();
		} catch (IOException e) {
			// already gone
		}
	}
}
