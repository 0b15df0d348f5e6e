/*
 * Unchecked exception that frame constructors throw when raw bytes break the expected layout.
 */
package com.callelia.util.SocketInvoke.protocol.frame;

public class ProtocolFrameException extends RuntimeException {

	public ProtocolFrameException(String string) {
		super(string);
	}
	
	private static final long serialVersionUID = -5275949128996948057L;

}
