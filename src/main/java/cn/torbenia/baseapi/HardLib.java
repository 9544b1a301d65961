package cn.torbenia.baseapi;

import cn.torbenia.duty.Communication;
import cn.torbenia.duty.Configuration;
import cn.torbenia.duty.Logger;
import cn.torbenia.exceptions.TAException;

/**
 * Base of the device libraries: a subclass names its driver model in setDriverModel(), and the
 * constructors open the communication with the configured devices through that driver. A
 * comType picks a named set of settings of the configuration; without it the plain ones apply.
 */
public abstract class HardLib {
	protected Logger log = new Logger();
	protected Communication comm;
	protected String driverModel;

	protected HardLib(Configuration conf) throws TAException {
		this(conf, null);
	}

	protected HardLib(Configuration conf, String comType) throws TAException {
		setDriverModel();
		comm = new Communication(conf, comType, driverModel);
	}

	/** @param confPath path of the configuration file */
	protected HardLib(String confPath) throws TAException {
		this(new Configuration(confPath), null);
	}

	protected HardLib(String confPath, String comType) throws TAException {
		this(new Configuration(confPath), comType);
	}

	/** Sets driverModel, the simple name of the driver class in cn.torbenia.duty.drivers. */
	protected abstract void setDriverModel();

	public Logger getLogInstance() {
		return log;
	}

	/** The communication, for callers that need a dedicated session (openSession/closeSession). */
	public Communication getCommunication() {
		return comm;
	}
}
