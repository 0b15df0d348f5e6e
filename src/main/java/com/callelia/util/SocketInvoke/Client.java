package com.callelia.util.SocketInvoke;

import com.callelia.util.SocketInvoke.protocol.CompressUtil;
import com.callelia.util.SocketInvoke.protocol.Constant;
import com.callelia.util.SocketInvoke.protocol.SecurityUtil;
import com.callelia.util.SocketInvoke.protocol.frame.EncryptedDataReplyFrame;
import com.callelia.util.SocketInvoke.protocol.frame.EncryptedDataRequestFrame;
import com.callelia.util.SocketInvoke.protocol.frame.ProtocolFrameException;
import com.callelia.util.SocketInvoke.protocol.frame.TokenAssignFrame;
import com.callelia.util.SocketInvoke.protocol.frame.TokenRetrieveFrame;
import com.callelia.util.SocketInvoke.transmit.SocketClient;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Arrays;

public class Client {
	/**
	 * The target server address
	 */
	private final String host;
	/**
	 * The target server port
	 */
	private final int port;
	/**
	 * The current logging client alias used for token retrieve
	 */
	private final String clientAlias;
	/**
	 * The current token assigned by the server
	 */
	private volatile byte[] token = null;
	/**
	 * The current encrypt key used for data encrypt
	 */
	private volatile byte[] encryptKey = null;
	/**
	 * The token expire time
	 */
	private volatile long tokenExpiretime = 0;
	/**
	 * synchronize object that used for token
	 */
	private final Object TokenLock = new Object();

	/**
	 * The thread-safe socket client
	 */
	private final ThreadLocal<SocketClient> socketClient = new ThreadLocal<SocketClient>() {
		protected SocketClient initialValue() {
			try {
				return new SocketClient(host, port);
			} catch (IOException e) {
				e.printStackTrace();
				throw new RuntimeException("Socket client create failed");
			}
		};
	};
	/**
	 * Whether the socket client keep alive
	 */
	private boolean keepAlive = false;
	/**
	 * Times limit that used to retry retrieve token
	 */
	private final static int TokenRetrieveRetryTimes = 5;

	public static class ClientException extends Exception {

		private static final long serialVersionUID = 6204227578262971505L;

		public ClientException(int errorCode, String errMessage) {
			super(String.format("[%d]%s", errorCode, errMessage));
			this.errorCode = errorCode;
		}

		public ClientException(int errorCode) {
			super(String.format("Server returned error code:[%d]", errorCode));
			this.errorCode = errorCode;
			localError = false;
		}

		public boolean isLocalError() {
			return localError;
		}

		private boolean localError = true;

		public int getErrorCode() {
			return errorCode;
		}

		private int errorCode;
	}

	/**
	 * Create a logging client
	 * 
	 * @param host
	 *            The target server address
	 * @param port
	 *            The target server port
	 * @param clientAlias
	 *            logging client alias used for token retrieve
	 */
	public Client(String host, int port, String clientAlias) {
		this.host = host;
		this.port = port;
		this.clientAlias = clientAlias;
	}

	/**
	 * Exchange binary data with registered service
	 * 
	 * @param param
	 *            Binary data
	 * @return Binary data that returned by the registered service
	 * @throws Exception
	 */
	public byte[] binaryExchange(byte[] param) throws Exception {
		try {
			byte[] _token = null;
			byte[] encryptedReturnedData = null;
			byte[] _encryptKey = null;
			byte[] _lastEncryptKey = null;
			EncryptedDataRequestFrame dataRequestFrame = null;
			int tokenRetrieveLimit = TokenRetrieveRetryTimes;
			for (int i = 0; i < TokenRetrieveRetryTimes; i++) {
				synchronized (TokenLock) {
					_token = getToken(TokenRetrieveRetryTimes);
					_encryptKey = encryptKey;
				}
				if (dataRequestFrame == null || !Arrays.equals(_encryptKey, _lastEncryptKey)) {
					_lastEncryptKey = _encryptKey;
					dataRequestFrame = new EncryptedDataRequestFrame(_token, _encryptKey,
							CompressUtil.CompressForProtocol(CompressUtil.CompressMethod.SNAPPY, param));
				}
				boolean succeed = false;
				boolean replyFetched = false;
				int errorCode = 0;

				try {
					checkAndConnect();
					socketClient.get().send(dataRequestFrame.toByteArray());
					encryptedReturnedData = socketClient.get().receive();
					succeed = (encryptedReturnedData[0] & 0xff) == 128;
					errorCode = encryptedReturnedData[0] & 0x7f;
					replyFetched = true;
				} catch (SocketTimeoutException e) {
					errorCode = Constant.ErrorCode_Socket_TimeOut;
					succeed = false;
				} catch (SocketException e) {
					LogUtil.l(LogUtil.LogLevel.Waring, "The Socket Undefined error is caused by:" + e.toString());
					errorCode = Constant.ErrorCode_Socket_Undefined;
					succeed = false;
				} catch (Exception e) {
					LogUtil.l(LogUtil.LogLevel.Waring, e.toString());
					if (Arrays.equals(socketClient.get().errMsg(), Constant.ErrorMsg_InvalidToken))
						errorCode = Constant.ErrorCode_DataReply_InvalidToken;
					else {
						if (socketClient.get().errMsg() != null)
							LogUtil.l(LogUtil.LogLevel.Error,
									"Server unrecognized errmsg:" + Arrays.toString(socketClient.get().errMsg()));
						errorCode = Constant.ErrorCode_Undefined;
					}
					succeed = false;
				} finally {
					completeSession();
				}
				if (succeed)
					break;
				else {
					switch (errorCode) {
					case Constant.ErrorCode_DataReply_InvalidToken:
						synchronized (TokenLock) {
							if (Arrays.equals(_token, token)) {
								LogUtil.l(LogUtil.LogLevel.Info, "Current token invalid, clear token");
								clearToken();
							}
						}
						try {
							socketClient.get().close();
						} catch (Exception ignore) {
						}

						if (tokenRetrieveLimit-- >= 0)
							i--;
						if (i == TokenRetrieveRetryTimes - 1)
							throw new ClientException(errorCode, "Token retrive can't complete");
						break;
					case Constant.ErrorCode_Socket_Undefined:
						if (i == TokenRetrieveRetryTimes - 1)
							throw new ClientException(errorCode, "Undefined SocketError");
						break;
					case Constant.ErrorCode_Socket_TimeOut:
						if (i == TokenRetrieveRetryTimes - 1)
							throw new ClientException(errorCode, "Connect to server timeout");
						break;
					default:
						if (i == TokenRetrieveRetryTimes - 1)
							if (replyFetched)
								throw new ClientException(errorCode);
							else
								throw new ClientException(errorCode, "Unknown local error");
						break;
					}
				}
			}
			EncryptedDataReplyFrame dataReplyFrame = new EncryptedDataReplyFrame(encryptedReturnedData);
			return CompressUtil.UncompressFromProtocol(dataReplyFrame.getDecryptedDataWithKey(_encryptKey));
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Set socket client keep alive
	 * 
	 * @param keepAlive
	 *            true if client keep alive, false otherwise
	 */
	public void setKeepAlive(boolean keepAlive) {
		this.keepAlive = keepAlive;
	}

	//
	// === Private method ===
	//
	/**
	 * Check whether the socket is connected and try to connect if it's not
	 * connected
	 * 
	 * @return true if socket connected, false otherwise
	 * @throws IOException
	 *             if the connection fails
	 */
	private boolean checkAndConnect() throws IOException {
		if (socketClient.get() == null)
			return false;
		else if (socketClient.get().isConnected())
			return true;
		socketClient.get().connect();
		return socketClient.get().isConnected();
	}

	/**
	 * Complete the socket session if keepLive set to false
	 */
	private void completeSession() {
		if (keepAlive)
			return;
		try {
			socketClient.get().close();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * @return Whether current token is valid
	 */
	private boolean tokenIsValid() {
		synchronized (TokenLock) {
			return token != null && tokenExpiretime > SecurityUtil.getSystemTime();
		}
	}

	/**
	 * Clear token, will cause the token retrieve if anyone access token
	 * associative resources
	 */
	private void clearToken() {
		synchronized (TokenLock) {
			token = null;
			tokenExpiretime = 0;
			encryptKey = null;
		}
	}

	/**
	 * @param retryTimes
	 *            Retry token retrieve times limit
	 * @return Current token that authority from server, the thread calls
	 *         getToken will be suspended if multi thread calls getToken and one
	 *         of them is doing the token retrieve job
	 * @throws IOException
	 */
	private byte[] getToken(int retryTimes) throws IOException {
		synchronized (TokenLock) {
			if (tokenIsValid())
				return token;
			if (retryTimes-- < 0)
				throw new RuntimeException("Retry limit exceeds");
			try {
				checkAndConnect();
				byte[] verifyCode = SecurityUtil.getRandomVerifyCode();
				TokenRetrieveFrame tokenRetrieveFrame = new TokenRetrieveFrame(verifyCode, token, clientAlias);
				socketClient.get().send(tokenRetrieveFrame.toByteArray());

				TokenAssignFrame tokenAssignFrame = new TokenAssignFrame(socketClient.get().receive(), clientAlias);
				if (!Arrays.equals(verifyCode, tokenAssignFrame.getVerifyCode()))
					throw new ProtocolFrameException("ERROR:Server replied verify code doesn't match");
				completeSession();
				encryptKey = tokenAssignFrame.get3DESKey();
				tokenExpiretime = tokenAssignFrame.getTokenExpireDate();
				token = tokenAssignFrame.getToken();
				return getToken(retryTimes);

			} catch (ProtocolFrameException e) {
				throw new IOException("Protocol error:" + e.getMessage() + "\n" + Arrays.toString(e.getStackTrace()));
			} catch (IOException e) {
				completeSession();
				LogUtil.l(LogUtil.LogLevel.Waring, String.format("%s, retry left:%d", e.toString(), retryTimes));
				return getToken(retryTimes);
			}
		}

	}
}
