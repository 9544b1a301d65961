package cn.torbenia.baseapi;

import cn.torbenia.duty.Communication;
import cn.torbenia.duty.Configuration;
import cn.torbenia.duty.Logger;
import cn.torbenia.exceptions.TAException;

/**
 * Base of the device definitions; like HardLib, built from a configuration file path. The
 * no-argument form has no communication.
 */
public abstract class HardDefine {
	protected Logger log = new Logger();
	protected Communication comm;
	protected String driverModel;

	protected HardDefine() {
	}

	protected HardDefine(String confPath) throws TAException {
		setDriverModel();
		comm = new Communication(new Configuration(confPath), null, driverModel);
	}

	/** Sets driverModel, the simple name of the driver class in cn.torbenia.duty.drivers. */
	protected abstract void setDriverModel();
}
