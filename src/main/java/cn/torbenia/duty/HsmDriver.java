package cn.torbenia.duty;

import cn.torbenia.exceptions.TAException;

/**
 * Base of the device drivers (cn.torbenia.duty.drivers.&lt;model&gt;): a driver frames a request,
 * checks and unframes a reply, and knows the device's serial and heartbeat commands. The message
 * head and tail come from the configuration.
 */
public abstract class HsmDriver {
	protected Logger log = new Logger();
	/**
	 * Without a configuration the head and tail stay empty, so frames carry no text around the
	 * body.
	 */
	protected byte[] msgHead = new byte[0];
	protected int msgHeadLength = 0;
	protected byte[] msgTail = new byte[0];
	protected int msgTailLength = 0;
	/** The device model, the driver's class name. */
	protected final String model;
	/** The number of bytes of the length that starts every frame. */
	protected final short lengthHeadSize;

	protected HsmDriver(String model, Configuration conf, short lengthHeadSize) {
		this.model = model;
		this.lengthHeadSize = lengthHeadSize;
		if (conf != null) {
			setFrame(conf, null);
		}
	}

	/** Takes the message head and tail of the named settings (or the plain ones). */
	void setFrame(Configuration conf, String name) {
		// String.getBytes() uses the platform's default charset. The head and tail lengths are set
		// together with their arrays so they always match.
		msgHead = conf.get(name, "msgHead", "").getBytes();
		msgHeadLength = msgHead.length;
		msgTail = conf.get(name, "msgTail", "").getBytes();
		msgTailLength = msgTail.length;
	}

	/** Loads the driver of a model, cn.torbenia.duty.drivers.&lt;model&gt;. */
	static HsmDriver forModel(String model) throws TAException {
		try {
			// The driver class needs a no-argument constructor. A driver loaded this way has no
			// configuration, so it keeps an empty head and tail until setFrame is called.
			return (HsmDriver) Class.forName("cn.torbenia.duty.drivers." + model).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException | ClassCastException e) {
			throw new TAException("Driver of model <" + model + "> not found.", e);
		}
	}

	protected abstract int parseRspLength(byte[] lengthHead) throws TAException;

	protected abstract byte[] calcLengthHead(int msgLength);

	protected abstract byte[] packageSendMsg(byte[] msg);

	/** Checks a whole reply frame, length head included, and returns its body. */
	protected abstract byte[] parseRspMsg(byte[] frame) throws TAException;

	protected abstract byte[] packageGetSerial();

	protected abstract String parseGetSerial(byte[] body);

	protected abstract byte[] packageHeartbeat();

	protected abstract boolean parseHeartbeat(byte[] body);

	/** The commands a driver knows. */
	public interface Commands {
	}

	/** The status codes a device answers. */
	public interface ErrorCodes {
	}
}
