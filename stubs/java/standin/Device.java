package standin;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * STAND-IN for the hardware security module (HSM). The real device is not here; this small TCP
 * server speaks its frames so that the library can run and be tested: 2-byte big-endian length,
 * message head, body, message tail. A reply's code is the request's code with its second
 * character raised by one, followed by two status digits. It routes by the request's command
 * code only. Some commands are computed for real, the others only answer the layout the client
 * parses (see README). It is no HSM: keys are held in clear, under no LMK.
 */
public class Device {
	/** A command's handler: reads the request, writes status and payload into it. */
	public interface Command {
		void run(Request request) throws Exception;
	}

	/** Thrown by a handler to refuse a request with a status. */
	public static class Refused extends Exception {
		private static final long serialVersionUID = 1L;
		final String status;

		public Refused(String status) {
			super(status);
			this.status = status;
		}
	}

	final Map<String, Command> commands = new HashMap<String, Command>();
	final Map<Integer, Keys.Key> keys = new HashMap<Integer, Keys.Key>();
	/** RSA and SM2/ECC key pairs held at an index. */
	final Map<Integer, KeyPair> rsaKeys = new ConcurrentHashMap<Integer, KeyPair>();
	final Map<Integer, Sm2Commands.Pair> eccKeys = new ConcurrentHashMap<Integer, Sm2Commands.Pair>();
	/** Running digests of H1/H2/H3, by the number their context names. */
	final Map<Integer, MessageDigest> digests = new ConcurrentHashMap<Integer, MessageDigest>();
	final AtomicInteger nextDigest = new AtomicInteger();
	final String model;
	private final byte[] head;
	private final byte[] tail;
	private final ServerSocket server;

	public Device(int port, String model, String head, String tail) throws IOException {
		this.model = model;
		this.head = head.getBytes();
		this.tail = tail.getBytes();
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		DeviceCommands.register(this);
		HashCommands.register(this);
		SymmetricCommands.register(this);
		MacCommands.register(this);
		KeyCommands.register(this);
		FileCommands.register(this);
		RsaCommands.register(this);
		Sm2Commands.register(this);
		ExchangeCommands.register(this);
		PinCommands.register(this);
		CardCommands.register(this);
		OtpCommands.register(this);
		PrintCommands.register(this);
	}

	/** Serves in the background until stop(). */
	public Device start() {
		Thread accept = new Thread(() -> {
			while (!server.isClosed()) {
				try {
					Socket socket = server.accept();
					Thread connection = new Thread(() -> serve(socket));
					connection.setDaemon(true);
					connection.start();
				} catch (IOException e) {
					// closed
				}
			}
		});
		accept.setDaemon(true);
		accept.start();
		return this;
	}

	public void stop() throws IOException {
		server.close();
	}

	private void serve(Socket socket) {
		try (Socket s = socket) {
			DataInputStream in = new DataInputStream(s.getInputStream());
			OutputStream out = s.getOutputStream();
			int served = 0;
			while (true) {
				int length = in.readUnsignedShort();
				byte[] message = new byte[length];
				in.readFully(message);
				if (length < head.length + tail.length + 2
						|| !Arrays.equals(Arrays.copyOf(message, head.length), head)
						|| !Arrays.equals(Arrays.copyOfRange(message, length - tail.length, length), tail)) {
					return;
				}
				Request request = new Request(this, Arrays.copyOfRange(message, head.length, length - tail.length));
				request.before = served++;
				answer(request);
				out.write(frame(request.reply()));
				for (byte[] more : request.frames) {
					out.write(frame(more));
				}
				out.flush();
			}
		} catch (IOException e) {
			// connection closed
		}
	}

	private void answer(Request request) {
		Command command = commands.get(request.code);
		try {
			if (command == null) {
				throw new Refused("67");
			}
			command.run(request);
		} catch (Refused e) {
			request.refuse(e.status);
		} catch (Exception e) {
			request.refuse("15");
		}
	}

	private byte[] frame(byte[] body) {
		int length = head.length + body.length + tail.length;
		byte[] frame = new byte[2 + length];
		frame[0] = (byte) (length >> 8);
		frame[1] = (byte) length;
		System.arraycopy(head, 0, frame, 2, head.length);
		System.arraycopy(body, 0, frame, 2 + head.length, body.length);
		System.arraycopy(tail, 0, frame, 2 + head.length + body.length, tail.length);
		return frame;
	}

	/**
	 * A stand-in on the port, message head and tail of a configuration's first host.
	 */
	public static Device fromConfiguration(String path, String model) throws IOException {
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(path)) {
			p.load(in);
		}
		String host = p.getProperty("hosts").split(",")[0].trim();
		return new Device(Integer.parseInt(host.substring(host.lastIndexOf(':') + 1)), model,
				p.getProperty("msgHead", "").trim(), p.getProperty("msgTail", "").trim());
	}

	/**
	 * Starts the stand-in: java standin.Device [configuration file | port] [model], by default
	 * on the configuration src/main/resources/hsm.properties, as model SJJ1310.
	 */
	public static void main(String[] args) throws IOException {
		String conf = args.length > 0 ? args[0] : "src/main/resources/hsm.properties";
		String model = args.length > 1 ? args[1] : "SJJ1310";
		Device device = conf.matches("[0-9]+") ? new Device(Integer.parseInt(conf), model, "", "")
				: fromConfiguration(conf, model);
		device.start();
		System.out.println("Stand-in HSM " + model + " listening on port " + device.server.getLocalPort());
		while (true) {
			try {
				Thread.sleep(Long.MAX_VALUE);
			} catch (InterruptedException e) {
				return;
			}
		}
	}
}
