/*
 * Holds protocol field sizes in bytes, reply and error codes, and the charset shared by the
 * protocol classes.
 */
package com.callelia.util.SocketInvoke.protocol;

import java.nio.charset.Charset;

public final class Constant {

	public static final int AccessCodeLength = 8;
	public static final int VerifyCodeLength = 8;

	public static final int TokenLength = 8;

	public static final int VersionLength = 4;

	public static final int RSAEncryptShortMessageLengthLength = 2;

	public static final int TokenExpireDateLength = Long.BYTES;

	public static final int ConfirmCodeLength = Short.BYTES;

	/**
	 * Size of the method-code header that CompressUtil puts in front of the payload.
	 */
	public static final int CompressMethodLength = 1;

	public static final int ErrorCode_DataReply_InvalidToken = 1;
	public static final int ErrorCode_DataReply_InvalidFunction = 16;

	public static final int ErrorCode_Socket_Undefined = 256;
	public static final int ErrorCode_Socket_TimeOut = 257;

	public static final int ErrorCode_Undefined = 65536;

	/**
	 * These codes are the first byte of an invocation reply, which ProxyClient.invoke switches on.
	 */
	public static final int Invoke_Reply_NoImplFound = 0;
	public static final int Invoke_Reply_Exception = 1;
	public static final int Invoke_Reply_ReturnValue = 16;

	/**
	 * Every string-to-byte conversion in these classes uses this UTF-8 charset, so both sides must
	 * agree on it.
	 */
	public static final Charset StringEncoding = Charset.forName("UTF-8");

	/**
	 * Two-byte error messages whose first byte is an error code.
	 */
	public static final byte[] ErrorMsg_InvalidToken = { ErrorCode_DataReply_InvalidToken, 0, };
	public static final byte[] ErrorMsg_MalformedData = { 2, 0, };

}
