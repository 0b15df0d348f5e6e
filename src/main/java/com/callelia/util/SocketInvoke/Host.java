/*
 * Runs one socket server per bound address and serves each accepted connection on its own thread,
 * which loops receive, process, send and post-process until the connection is flagged to close.
 * The high bit of a request's first byte selects one of two frame kinds. A token-retrieve frame is
 * a handshake: the verify code, decrypted with the private key for the client's version, must
 * equal the plain copy, and the reply carries a new token, a 3DES key and an expiry time. Any
 * other frame is an encrypted invoke that HostInvokeProcessor executes. preprocess checks partial
 * input during receive, and a per-request context map carries results from process to postProcess.
 */
package com.callelia.util.SocketInvoke;

import com.callelia.util.SocketInvoke.protocol.CompressUtil;
import com.callelia.util.SocketInvoke.protocol.Constant;
import com.callelia.util.SocketInvoke.protocol.SecurityUtil;
import com.callelia.util.SocketInvoke.protocol.frame.EncryptedDataReplyFrame;
import com.callelia.util.SocketInvoke.protocol.frame.EncryptedDataRequestFrame;
import com.callelia.util.SocketInvoke.protocol.frame.ProtocolFrameException;
import com.callelia.util.SocketInvoke.protocol.frame.TokenAssignFrame;
import com.callelia.util.SocketInvoke.protocol.frame.TokenRetrieveFrame;
import com.callelia.util.SocketInvoke.transmit.SocketAccess;
import com.callelia.util.SocketInvoke.transmit.SocketServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

public class Host {

	/**
	 * One Host per bound address; shutdownOnPort removes the entry so a later getInstanceOnPort
	 * builds a fresh server.
	 */
	private static Map<InetSocketAddress, Host> hostInstanceMap = new ConcurrentHashMap<InetSocketAddress, Host>();

	/**
	 * Returns the existing Host for the address or constructs one, which binds the server and
	 * starts its threads; if construction throws IOException, nothing is stored.
	 */
	public static Host getInstanceOnPort(int port, InetAddress addr) throws IOException {
		InetSocketAddress socketAddress = new InetSocketAddress(addr, port);
		Host instance = hostInstanceMap.get(socketAddress);
		if (instance == null) {
			instance = new Host(socketAddress);
			hostInstanceMap.put(socketAddress, instance);
		}
		return instance;
	}

	/**
	 * Does nothing when no Host is registered; the map entry is removed before the server is
	 * closed.
	 */
	public static void shutdownOnPort(int port, InetAddress addr) throws IOException {
		InetSocketAddress socketAddress = new InetSocketAddress(addr, port);
		Host instance = hostInstanceMap.get(socketAddress);
		if (instance != null) {
			hostInstanceMap.remove(socketAddress);
			instance.shutdown();
		}
	}

	/**
	 * Mutable holder that lets process hand back the close flag and the context alongside its
	 * byte[] return value.
	 */
	private static class Reference<E> {
		public E value;

		public Reference(E value) {
			this.value = value;
		}
	}

	/**
	 * Serves a single accepted connection until a request sets the close flag or the socket
	 * disconnects.
	 */
	private class ServerProcessThread extends Thread {

		private SocketAccess access;

		public ServerProcessThread(SocketAccess access) {
			this.access = access;
			setName("ServerProcessThread_" + this.access.getPort() + "_" + this.access.getAddress());
		}

		@Override
		public void run() {
			String remoteAddress = String.format("[%s:%d]", access.getAddress() == null ? "--" : access.getAddress().toString(),
					access.getPort());
			try {
				Reference<Boolean> shouldClose;
				do {
					if (!access.isConnected()) {
						// socket closed
						return;
					}
					// The validator is called while data arrives, so preprocess can reject a frame
					// before it is fully read.
					byte[] rcv = access.receive(new SocketAccess.DynamicDataValidator() {
						@Override
						public byte[] validateDynamicData(byte[] data, int checked, int length, int estimateLength) {
							return preprocess(data, checked, length, estimateLength);
						}
					});
					// Fresh holders on each pass, so one request's close flag or context never
					// carries into the next.
					shouldClose = new Reference<Boolean>(false);
					Reference<Object> context = new Reference<Object>(null);
					byte[] send;
					// When process throws, nothing is sent and postProcess is skipped; a
					// ProtocolFrameException has already set shouldClose, so the loop ends. A
					// failed send is only printed, and the loop continues.
					try {
						send = process(rcv, shouldClose, context);
						boolean sendComplete = false;
						try {
							access.send(send);
							sendComplete = true;
						} catch (IOException e) {
							e.printStackTrace();
						}
						postProcess(context, sendComplete);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} while (shouldClose.value == false);
				// Reached only after a request set shouldClose to true.
				access.close();
			} catch (SocketAccess.SocketClosedByRemoteException e) {
				// ignore
			} catch (IOException e) {
				// Any other I/O failure is logged at Waring and the socket is closed; an exception
				// from that close is ignored.
				LogUtil.l(LogUtil.LogLevel.Waring, remoteAddress + e.toString());
				try {
					access.close();
				} catch (IOException ignore) {
				}
			}
		}

	}

	private final SocketServer socketServer;

	private final SecurityUtil securityUtil;

	/**
	 * Runs securityUtil.validateAllTokens once per second, starting after one second.
	 */
	private final Timer tokenValidateTimer;

	boolean blockMode = true;

	/**
	 * Closing the server makes the accept loop's isClosed check end it; cancelling the timer stops
	 * the token sweep.
	 */
	private void shutdown() {
		socketServer.close();
		tokenValidateTimer.cancel();
	}

	@Override
	protected void finalize() throws Throwable {
		shutdown();
		super.finalize();
	}

	/**
	 * Static counter used only to number the accept threads' names.
	 */
	private static int threadCounter = 0;

	private Host(InetSocketAddress socketAddress) throws IOException {
		// Each Host has its own SecurityUtil, so tokens issued by one Host are checked only by
		// that Host.
		securityUtil = new SecurityUtil();
		socketServer = new SocketServer(socketAddress.getPort(), socketAddress.getAddress());
		tokenValidateTimer = new Timer();
		tokenValidateTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				securityUtil.validateAllTokens();
			}
		}, 1000, 1000);

		// Accept loop: every accepted socket gets its own ServerProcessThread, and an accept
		// failure is printed and retried while the server stays open.
		Thread serverThread = new Thread() {
			@Override
			public void run() {
				while (!socketServer.isClosed()) {
					try {
						new ServerProcessThread(socketServer.accept()).start();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		};

		try {
			serverThread.setName("SoketInvoke_Host" + threadCounter++);

		} catch (Exception e) {
			e.printStackTrace();
		}
		serverThread.start();

	}

	/**
	 * Keys of the per-request context map: the first four are filled by a handshake, the last two
	 * by an invoke.
	 */
	private enum ContextMapKey {
		DESEDE_KEY, ASSIGNED_TOKEN, TOKEN_GEN_TIME, CLIENT_VERSION, INVOKE_DATA, INVOKE_REPLY
	}

	/**
	 * checked is how many bytes earlier calls already validated, length is how many bytes have
	 * arrived, and estimateLength is the expected total. Returning null means keep reading;
	 * returning an error message rejects the frame.
	 */
	public byte[] preprocess(byte[] input, int checked, int length, int estimateLength) {
		if (estimateLength < Constant.AccessCodeLength) {
			LogUtil.l(LogUtil.LogLevel.Info, String.format("%d/%d", length, Constant.AccessCodeLength));
			return Constant.ErrorMsg_MalformedData;
		}
		if (length < Constant.AccessCodeLength) {// length of data < 8
			return null;
		}
		boolean isTokenRetrieve = ((input[0] & 0xFF) >>> 7) == 1;// highest bit set
		if (isTokenRetrieve) {
			// A handshake frame's expected size must lie between TokenRetrieveFrame.MIN_SIZE and
			// MAX_SIZE.
			if (estimateLength < TokenRetrieveFrame.MIN_SIZE || estimateLength > TokenRetrieveFrame.MAX_SIZE) {
				LogUtil.l(LogUtil.LogLevel.Info, String.format("%d", estimateLength));
				return Constant.ErrorMsg_MalformedData;
			}
			if (length < TokenRetrieveFrame.MIN_SIZE) {// length of data < 26
				return null;
			}
			int limit = 12;
			// Runs once, on the call where at least 12 bytes are present but fewer than 12 were
			// checked. A trial decrypt with null data probes the version, and a RuntimeException
			// from it counts as an unsupported version.
			if (checked < limit && length >= limit) {
				try {
					int version = TokenRetrieveFrame.getVersion(input, 0, estimateLength);
					try {
						SecurityUtil.decryptWithPrivateKeyForVersion(null, version);// test
																					// for
																					// version
					} catch (RuntimeException e) {
						// bad version
						LogUtil.l(LogUtil.LogLevel.Info, "version check failed:" + version);
						return Constant.ErrorMsg_MalformedData;
					}
				} catch (NullPointerException e) {
					// frame may changed, ignore validation
				}
			}
			limit = 18;
			// Once more than 18 bytes are present, the total may not exceed 26 plus the encrypted
			// verify-code length read from the frame; with a length of 128, an estimate of 154
			// passes and 160 is rejected.
			if (checked < limit && length > limit) {
				int maxlength = 26 + TokenRetrieveFrame.getEVLength(input, 0, estimateLength);
				if (estimateLength > maxlength) {
					LogUtil.l(LogUtil.LogLevel.Info, String.format("%d", estimateLength));
					return Constant.ErrorMsg_MalformedData;
				}
			}
			return null;
		} else {
			// Invoke frames have their token checked only while fewer than Constant.TokenLength
			// bytes have been checked.
			if (checked < Constant.TokenLength) {
				byte[] token = EncryptedDataRequestFrame.getToken(input, 0, estimateLength);
				if (!securityUtil.validateToken(token)) {
					LogUtil.l(LogUtil.LogLevel.Info, "token validate failed:" + Arrays.toString(token));
					return Constant.ErrorMsg_InvalidToken;
				}
				return null;
			}
			return null;
		}
	}

	/**
	 * Returns the reply bytes. Null input sets close and replies {0x01, 0x00}; a
	 * ProtocolFrameException sets close and is rethrown; any other exception gives two zero bytes
	 * and leaves the connection open.
	 */
	private byte[] process(byte[] input, Reference<Boolean> close, Reference<Object> context) {
		try {
			if (input == null) {
				close.value = true;
				return new byte[] { 0x01, 0x00 };
			}
			boolean isTokenRetrieve = ((input[0] & 0xFF) >>> 7) == 1;// highest bit set
			if (isTokenRetrieve) {
				TokenRetrieveFrame frame = new TokenRetrieveFrame(input);
				frame.getCurrentToken();
				byte[] rawVCode = frame.getVerifyCode();
				byte[] eVCode = frame.getEncryptedVerifyCode();
				// validate verify code
				byte[] vcode = null;
				// A decrypt failure, a null result or a mismatch with the plain code all become
				// ProtocolFrameException, which closes the connection.
				try {
					vcode = SecurityUtil.decryptWithPrivateKeyForVersion(eVCode, frame.getVersion());
				} catch (RuntimeException e) {
					throw new ProtocolFrameException("bad decrypt");
				}
				if (vcode == null) {
					throw new ProtocolFrameException("bad decrypt");
				}
				if (!Arrays.equals(vcode, rawVCode)) {
					throw new ProtocolFrameException("VerifyCode not match!");
				}

				// assign new token
				HashMap<ContextMapKey, Object> cmap = new HashMap<ContextMapKey, Object>();
				context.value = cmap;
				byte[] token = securityUtil.getRandomUniqueToken();
				Long genTime = SecurityUtil.getSystemTime();
				byte[] desKey = SecurityUtil.getRandom3DESKey();

				cmap.put(ContextMapKey.DESEDE_KEY, desKey);
				cmap.put(ContextMapKey.ASSIGNED_TOKEN, token);
				cmap.put(ContextMapKey.TOKEN_GEN_TIME, genTime);
				cmap.put(ContextMapKey.CLIENT_VERSION, frame.getVersion());

				// The plain verify code followed by the 3DES key; with an n-byte code, the key
				// starts at offset n.
				byte[] buffer = new byte[rawVCode.length + desKey.length];
				System.arraycopy(rawVCode, 0, buffer, 0, rawVCode.length);
				System.arraycopy(desKey, 0, buffer, rawVCode.length, desKey.length);

				// token expires one hour after generation
				TokenAssignFrame rFrame = new TokenAssignFrame(token, genTime + SecurityUtil.TokenTTL,
						SecurityUtil.encryptWithPrivateKeyForVersion(buffer, frame.getVersion()));
				return rFrame.toByteArray();
			} else {
				EncryptedDataRequestFrame frame = new EncryptedDataRequestFrame(input);
				byte[] token = frame.getToken();
				// The token is checked again on the complete frame; on failure the error reply is
				// sent and the connection stays open.
				if (!securityUtil.validateToken(token)) {
					return Constant.ErrorMsg_InvalidToken;
				}
				byte[] desKey = securityUtil.get3DESKeyByToken(token);
				byte[] decrypted = frame.getDecryptedDataWithKey(desKey);
				byte[] data = CompressUtil.UncompressFromProtocol(decrypted);
				byte[] result = null;

				byte[] confirmCode = new byte[Constant.ConfirmCodeLength];

				// invoke process
				byte[] reply = HostInvokeProcessor.process(data);
				// The reply is compressed with the same method the request used.
				result = CompressUtil.CompressForProtocol(CompressUtil.GetCompressMethodFromProtocol(decrypted), reply);
				// The uncompressed request and reply are kept so HostInvokeProcessor.postProcess
				// can decode the arguments again after the send.
				HashMap<ContextMapKey, Object> cmap = new HashMap<ContextMapKey, Object>();
				cmap.put(ContextMapKey.INVOKE_DATA, data);
				cmap.put(ContextMapKey.INVOKE_REPLY, reply);

				context.value = cmap;
				confirmCode[0] = (byte) 0x80;
				result = new EncryptedDataReplyFrame(confirmCode, desKey, result).toByteArray();
				return result;
			}
		} catch (ProtocolFrameException e) {
			close.value = true;
			throw e;
		} catch (Exception e) {
			return new byte[2];
		}
	}

	/**
	 * After a successful send, a handshake context saves the token together with its time, key and
	 * version, and an invoke context is passed to HostInvokeProcessor.postProcess. After a failed
	 * send, only invoke contexts are passed on, and handshake tokens are dropped. Exceptions are
	 * printed.
	 */
	private void postProcess(Reference<Object> context, boolean sendComplete) {
		try {
			if (sendComplete) {
				if (context.value instanceof Map<?, ?>) {
					Map<ContextMapKey, Object> map = (Map<ContextMapKey, Object>) context.value;
					if (map.containsKey(ContextMapKey.DESEDE_KEY) && map.containsKey(ContextMapKey.ASSIGNED_TOKEN)
							&& map.containsKey(ContextMapKey.TOKEN_GEN_TIME)) {
						securityUtil.saveTokenWithGenerationTimeAndKeyForVersion((byte[]) map.get(ContextMapKey.ASSIGNED_TOKEN),
								(Long) map.get(ContextMapKey.TOKEN_GEN_TIME), (byte[]) map.get(ContextMapKey.DESEDE_KEY),
								(Integer) map.get(ContextMapKey.CLIENT_VERSION));
					} else if (map.containsKey(ContextMapKey.INVOKE_DATA) && map.containsKey(ContextMapKey.INVOKE_REPLY)) {
						HostInvokeProcessor.postProcess((byte[]) map.get(ContextMapKey.INVOKE_DATA),
								(byte[]) map.get(ContextMapKey.INVOKE_REPLY), sendComplete);
					}
				}
			} else {
				if (context.value instanceof Map<?, ?>) {
					Map<ContextMapKey, Object> map = (Map<ContextMapKey, Object>) context.value;
					if (map.containsKey(ContextMapKey.INVOKE_DATA) && map.containsKey(ContextMapKey.INVOKE_REPLY)) {
						HostInvokeProcessor.postProcess((byte[]) map.get(ContextMapKey.INVOKE_DATA),
								(byte[]) map.get(ContextMapKey.INVOKE_REPLY), sendComplete);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
