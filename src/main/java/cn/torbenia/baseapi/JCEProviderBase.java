package cn.torbenia.baseapi;

import cn.torbenia.duty.Logger;

/**
 * Base of the JCE-style providers: a subclass names its driver model and takes the log of the
 * device library it initializes.
 */
public abstract class JCEProviderBase {
	protected Logger log;
	protected String driverModel;

	protected JCEProviderBase() {
		setDriverModel();
	}

	/** Sets driverModel, the simple name of the driver class in cn.torbenia.duty.drivers. */
	protected abstract void setDriverModel();

	/** Takes the log of the device library. */
	public abstract void setLogInstance();
}
