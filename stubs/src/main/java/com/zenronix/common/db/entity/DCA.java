package com.zenronix.common.db.entity;

/**
 * Replacement of the maker's common library: the DCA settings (bean "dcaProperty"); the flag
 * prefixes the Redis keys of the reference objects.
 */
public class DCA {
	private String dcaFlag;

	public String getDcaFlag() {
		return dcaFlag;
	}

	public void setDcaFlag(String dcaFlag) {
		this.dcaFlag = dcaFlag;
	}
}
