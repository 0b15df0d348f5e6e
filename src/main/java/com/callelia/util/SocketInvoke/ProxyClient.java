/*
 * Acts as a dynamic-proxy handler that turns each call on a proxied interface into a binary
 * request, sends it through a Client socket connection and maps the host's reply to a return value
 * or exception. The proxy factories create a handler and wrap it with Proxy.newProxyInstance. The
 * no-argument constructor copies the shared host, port and keep-alive settings at construction
 * time, so setConnection and setKeepAlive only affect proxies created after they are called. Each
 * request holds two length-prefixed groups, the method descriptor followed by the encoded
 * arguments. The first byte of the reply selects the outcome.
 */
package com.callelia.util.SocketInvoke;

import com.callelia.util.SocketInvoke.protocol.ByteArrayGrouper;
import com.callelia.util.SocketInvoke.protocol.Constant;
import com.callelia.util.SocketInvoke.protocol.FlexibleMethod;
import com.callelia.util.SocketInvoke.protocol.VersionControl;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;

public class ProxyClient implements InvocationHandler {

	public static class HostInvokeException extends Exception {

		private static final long serialVersionUID = -8146268479574671446L;

		public HostInvokeException(String message) {
			super(message);
		}

	}

	private Client socketClient;
	private static String hostname = "localhost";
	private static int port = 1984;
	private static final Object connectionConfigLock = new Object();
	private static volatile boolean keepAlive = false;

	public ProxyClient() {
		String mHostname;
		int mPort;
		// Host and port are read together under the same lock setConnection writes under, so a
		// constructor never sees a new host with an old port.
		synchronized (connectionConfigLock) {
			mHostname = ProxyClient.hostname;
			mPort = ProxyClient.port;
		}
		// Without an explicit key this connection uses the default public key alias registered in
		// VersionControl.
		socketClient = new Client(mHostname, mPort, VersionControl.defaultPublicKeyAlias);
		socketClient.setKeepAlive(keepAlive);
	}

	public ProxyClient(String hostname, int port, boolean keepAlive, String clientAlias) {
		socketClient = new Client(hostname, port, clientAlias);
		socketClient.setKeepAlive(keepAlive);
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {

		try {
			FlexibleMethod flexibleMethod = new FlexibleMethod(method);
			byte[] methodBuffer = flexibleMethod.toByteArray();
			byte[] argsBuffer = flexibleMethod.argsToByteArray(args);
			// Both buffers are written through the grouper so each gets a 4-byte length prefix
			// that ByteArrayGrouper.parse can split on the host side.
			ByteArrayGrouper grouper = new ByteArrayGrouper();
			grouper.write(methodBuffer);
			grouper.write(argsBuffer);
			byte[] data = grouper.toByteArray();
			grouper.close();
			byte[] result = socketClient.binaryExchange(data);

			Object retValue;
			// The first reply byte is one of the Constant.Invoke_Reply codes; any other code makes
			// the call return null.
			switch (result[0]) {
			case Constant.Invoke_Reply_NoImplFound:
				throw new RuntimeException("No implementation found on host for " + method);
			case Constant.Invoke_Reply_Exception:
				// The host's exception text is carried as UTF-8 after the code byte and surfaces
				// here as a checked HostInvokeException.
				throw new HostInvokeException(new String(result, 1, result.length - 1, Constant.StringEncoding));
			case Constant.Invoke_Reply_ReturnValue:
				if (result.length == 1) {
					// no return value
					return null;
				} else {
					// The code byte is stripped before decoding, e.g. reply {16, a, b} becomes {a,
					// b} and is decoded by the method's return element.
					byte[] pureData = new byte[result.length - 1];
					System.arraycopy(result, 1, pureData, 0, result.length - 1);
					retValue = flexibleMethod.deserializeElement(pureData);
				}
				break;
			default:
				return null;
			}

			return retValue;
		} catch (HostInvokeException hostException) {
			throw hostException;
		} catch (NotSocketInvokeMethodException notInvokeException) {
			throw notInvokeException;
		} catch (Exception ex) {
			throw ex;
		}
	}

	public static void setConnection(String hostname, int port) {
		synchronized (connectionConfigLock) {
			ProxyClient.hostname = hostname;
			ProxyClient.port = port;
		}
	}

	public static void setKeepAlive(boolean keep) {
		keepAlive = keep;
	}

	public static class NotSocketInvokeMethodException extends RuntimeException {

		private static final long serialVersionUID = 3447353271336713096L;

		public NotSocketInvokeMethodException() {
			super();
		}

		public NotSocketInvokeMethodException(Method method) {
			super(method.toString());
		}

	}

	@SuppressWarnings("unchecked")
	public static <E> E proxy(Class<E> type) {
		ProxyClient impl = new ProxyClient();
		return (E) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, impl);
	}

	public static Object proxy(Class<?>... type) {
		ProxyClient impl = new ProxyClient();
		return Proxy.newProxyInstance(type[0].getClassLoader(), type, impl);
	}

	public static Object proxy(String hostname, int port, boolean keepAlive, RSAPublicKey remotePubkey,
			Class<?>... types) {

		// A supplied key gets a per-endpoint alias, e.g. host "localhost" and port 1984 give
		// "localhost:1984"; without a key the default alias is used.
		String alias = remotePubkey == null ? VersionControl.defaultPublicKeyAlias
				: String.format("%s:%d", hostname, port);

		if (remotePubkey != null) {

			// The alias is global in VersionControl, so a second proxy for the same endpoint
			// replaces the key; the warning logs the caller's stack to trace who did it.
			if (VersionControl.getPublicKeyForAlias(alias) != null) {
				LogUtil.l(LogUtil.LogLevel.Waring,
						"alias " + alias + " will be over written," + " current stack trace:"
								+ Arrays.toString(Thread.currentThread().getStackTrace()));
			}

			// The key is registered before the Client is built with the same alias.
			VersionControl.setAliasForPublicKey(alias, remotePubkey);
		}

		ProxyClient impl = new ProxyClient(hostname, port, keepAlive, alias);
		return Proxy.newProxyInstance(types[0].getClassLoader(), types, impl);
	}
}
