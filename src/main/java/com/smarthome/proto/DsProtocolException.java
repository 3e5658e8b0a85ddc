package com.smarthome.proto;

/**
 * Raised by the packet classes when a reply breaks the protocol. The status carries a code for
 * the caller: 3 means a wrong password (camera digest), 0 means none was set.
 */
public class DsProtocolException extends Exception {

	private static final long serialVersionUID = 1L;

	private int status = 0;

	public DsProtocolException(String message) {
		super(message);
	}

	public DsProtocolException(Exception cause) {
		super(cause);
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}
}
