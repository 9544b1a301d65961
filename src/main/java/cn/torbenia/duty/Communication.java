package cn.torbenia.duty;

import java.util.ArrayList;

import cn.torbenia.exceptions.TAException;

/**
 * Talks to the configured devices through the driver of a model. Each device keeps one
 * connection, checked by the driver's heartbeat when it is opened; a request goes to the first
 * device that answers, and a connection that fails is dropped and opened anew on the next request.
 */
public class Communication {
	private final Logger log = new Logger();
	private final HsmDriver driver;
	private final String[] hosts;
	private final int timeout;
	private final Session[] sessions;

	public Communication(Configuration conf, String name, String driverModel) throws TAException {
		driver = HsmDriver.forModel(driverModel);
		driver.setFrame(conf, name);
		// Hosts are split on commas, with spaces around each comma dropped; sessions is indexed in
		// parallel with hosts.
		hosts = conf.get(name, "hosts", "").split("\\s*,\\s*");
		// A timeout that is not a whole number makes Integer.parseInt throw here.
		timeout = Integer.parseInt(conf.get(name, "timeout", "10000"));
		sessions = new Session[hosts.length];
	}

	/** Sends one request to the first device that answers and returns the reply's body. */
	public byte[] buffSwap(byte[] msg) throws TAException {
		TAException failure = null;
		for (int i = 0; i < hosts.length; i++) {
			try {
				return swap(i, msg);
			} catch (TAException e) {
				failure = e;
			}
		}
		// Only the last device's failure is thrown; failures of earlier devices are dropped.
		throw failure;
	}

	/** The serial of every device, null for a device that does not answer. */
	public String[] getDeviceSerial() {
		String[] serials = new String[hosts.length];
		for (int i = 0; i < hosts.length; i++) {
			try {
				serials[i] = driver.parseGetSerial(swap(i, driver.packageGetSerial()));
			} catch (TAException e) {
				log.error(e, "Get serial of <%s> Failed.", hosts[i]);
			}
		}
		return serials;
	}

	/** Sends the request to every device; a device that does not answer fails the call. */
	public ArrayList<Ret> bufferSwapAll(byte[] msg) throws TAException {
		ArrayList<Ret> rets = new ArrayList<Ret>();
		for (int i = 0; i < hosts.length; i++) {
			// Replies follow the order of hosts; one failing device ends the call and the replies
			// already collected are lost.
			rets.add(new Ret(hosts[i], swap(i, msg)));
		}
		return rets;
	}

	/** Sends the request to every device; a device that does not answer gives null. */
	public ArrayList<byte[]> bufferSwap2All(byte[] msg) {
		ArrayList<byte[]> rets = new ArrayList<byte[]>();
		for (int i = 0; i < hosts.length; i++) {
			try {
				rets.add(swap(i, msg));
			} catch (TAException e) {
				log.error(e, "Exchange with <%s> Failed.", hosts[i]);
				rets.add(null);
			}
		}
		return rets;
	}

	/** A dedicated connection to the first device that answers, for a caller's own exchanges. */
	public Session openSession() throws TAException {
		TAException failure = null;
		for (int i = 0; i < hosts.length; i++) {
			try {
				// The new session is not kept in sessions, so swap never shares it; the caller
				// closes it with closeSession.
				return open(i);
			} catch (TAException e) {
				failure = e;
			}
		}
		throw failure;
	}

	public void closeSession(Session session) {
		session.close();
	}

	/**
	 * One lock serializes exchanges with all devices, because sessions and each shared session are
	 * touched here.
	 */
	private synchronized byte[] swap(int i, byte[] msg) throws TAException {
		if (sessions[i] == null) {
			sessions[i] = open(i);
		}
		try {
			return sessions[i].bufferSwap(msg);
		} catch (TAException e) {
			// The failed connection is closed and cleared, so the next request to this device
			// opens a new one and repeats the heartbeat.
			sessions[i].close();
			sessions[i] = null;
			throw e;
		}
	}

	private Session open(int i) throws TAException {
		Session session = new Session(hosts[i], driver, timeout);
		boolean alive = false;
		try {
			// alive stays false if the exchange or parseHeartbeat throws, so the finally block
			// closes the session before the exception leaves.
			alive = driver.parseHeartbeat(session.bufferSwap(driver.packageHeartbeat()));
		} finally {
			if (!alive) {
				session.close();
			}
		}
		if (!alive) {
			throw new TAException(ErrorCodes.FRMERR_SOCKET, "Heartbeat of <%s> Failed.", hosts[i]);
		}
		return session;
	}

	/** One device's reply. */
	public static class Ret {
		private final String name;
		private final byte[] hsmReturn;

		Ret(String name, byte[] hsmReturn) {
			this.name = name;
			this.hsmReturn = hsmReturn;
		}

		public String getName() {
			return name;
		}

		public byte[] getHsmReturn() {
			return hsmReturn;
		}

		@Override
		public String toString() {
			return name + ":" + Logger.format("%s", hsmReturn);
		}
	}
}
