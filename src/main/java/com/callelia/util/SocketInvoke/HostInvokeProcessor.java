/*
 * Dispatches remote calls by reflection to registered interface implementations.
 * registerImplementation pairs each interface method with the implementation's public method of
 * the same signature and keeps one instance per class. process splits the request into a method
 * descriptor and parameters, lets the first compatible implementation run it, and returns a reply
 * led by a status byte. postProcess later resolves the same method again and passes the decoded
 * arguments to objects registered for it. Both static registries are guarded by synchronizing on
 * them and are copied before iteration.
 */
package com.callelia.util.SocketInvoke;

import com.callelia.util.SocketInvoke.protocol.ByteArrayGrouper;
import com.callelia.util.SocketInvoke.protocol.Constant;
import com.callelia.util.SocketInvoke.protocol.FlexibleMethod;
import com.callelia.util.SocketInvoke.protocol.frame.ProtocolFrameException;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class HostInvokeProcessor {

	/**
	 * process catches this to move on to the next registered implementation.
	 */
	public static class FlexibleMethodNotFoundException extends RuntimeException {
		private static final long serialVersionUID = -226186463953082407L;

	}

	private static class FlexibleImpl {
		public Class<?> type;
		public Object instance;
		public ArrayList<FlexibleMethod> methods = new ArrayList<FlexibleMethod>();

		/**
		 * Instantiates the class through its public no-argument constructor; if that fails the
		 * error is printed, and when no instance results, instance becomes a bare Object.
		 */
		public FlexibleImpl(Class<?> Interface, Class<?> impl) {
			type = impl;
			Constructor<?>[] constructors = type.getConstructors();

			for (Constructor<?> constructor : constructors) {
				if (constructor.getParameterTypes().length == 0) {
					try {
						instance = constructor.newInstance();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			if (instance == null) {
				instance = new Object();
			}

			// Interface methods without a public same-signature method in impl are skipped; if
			// none pair up, construction throws, so registration fails.
			Method[] Imethods = Interface.getMethods();
			for (Method method : Imethods) {
				Method implMethod = null;
				try {
					implMethod = impl.getMethod(method.getName(), method.getParameterTypes());
				} catch (Exception e) {
					// ignore
				}
				if (implMethod != null) {
					try {
						methods.add(new FlexibleMethod(method, implMethod));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			if (methods.isEmpty()) {
				throw new FlexibleMethodNotFoundException();
			}
		}

		/**
		 * Returns the first compatible method in list order, or null.
		 */
		public FlexibleMethod findCompatible(FlexibleMethod clientMethod) {
			for (FlexibleMethod impl : methods) {
				if (impl.isCompatible(clientMethod)) {
					return impl;
				}
			}
			return null;
		}

		/**
		 * Arguments are decoded against the client's descriptor. A reflection exception is
		 * rethrown with its cause unwrapped, so the target method's own exception is what process
		 * reports.
		 */
		public byte[] invoke(FlexibleMethod clientMethod, byte[] parameters) throws FlexibleMethodNotFoundException {
			FlexibleMethod method = null;
			for (FlexibleMethod impl : methods) {
				if (impl.isCompatible(clientMethod)) {
					method = impl;
					break;
				}
			}
			if (method == null) {
				throw new FlexibleMethodNotFoundException();
			}
			Object[] params = method.byteArrayToArgs(clientMethod, parameters);

			Object result = null;
			try {
				result = method.getMethod().invoke(instance, params);
			} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
				throw new RuntimeException(e.getCause() == null ? e : e.getCause());
			}
			return method.serializeElement(result);
		}

		/**
		 * The registration set relies on these: equal class and equal method lists count as one
		 * entry.
		 */
		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof FlexibleImpl)) {
				return false;
			}
			FlexibleImpl rImpl = (FlexibleImpl) obj;
			return type.equals(rImpl.type) && methods.equals(rImpl.methods);
		}

		@Override
		public int hashCode() {
			return type.hashCode() + methods.hashCode();
		}

	}

	/**
	 * A HashSet guarded by synchronized blocks; readers copy it first.
	 */
	private static Set<FlexibleImpl> implementedInterfaces = new HashSet<FlexibleImpl>();
	/**
	 * Keyed by the Method given at registration; postProcess looks entries up with the matched
	 * FlexibleMethod's getMethod().
	 */
	private static Map<Method, List<Object>> postProcessors = new ConcurrentHashMap<Method, List<Object>>();

	/**
	 * The input must parse into exactly two groups, descriptor then parameters, or a
	 * ProtocolFrameException is thrown. The first implementation in the copy's iteration order
	 * that has a compatible method handles the call. A 5-byte result gives a 6-byte reply whose
	 * first byte is Invoke_Reply_ReturnValue. When nothing matches, the reply is the single byte
	 * Invoke_Reply_NoImplFound. A thrown error makes the payload its message plus stack lines,
	 * under Invoke_Reply_Exception.
	 */
	public static byte[] process(byte[] input) {
		byte[][] byteArrays = ByteArrayGrouper.parse(input);
		if (byteArrays.length != 2) {
			throw new ProtocolFrameException("Bad invoke data format");
		}

		FlexibleMethod clientMethod = null;
		try {
			clientMethod = new FlexibleMethod(byteArrays[0]);
		} catch (Exception e) {
			throw new ProtocolFrameException("Bad method data format");
		}

		byte[] params = byteArrays[1];

		boolean foundMethod = false;
		boolean exception = false;
		byte[] result = new byte[0];

		Set<FlexibleImpl> impls;
		synchronized (implementedInterfaces) {
			// The copy lets registrations proceed while implementations are being invoked.
			impls = new HashSet<FlexibleImpl>(implementedInterfaces);
		}

		for (FlexibleImpl impl : impls) {
			try {
				result = impl.invoke(clientMethod, params);
			} catch (FlexibleMethodNotFoundException e) {
				// ignore
				continue;
			} catch (Throwable e) {
				e.printStackTrace();
				exception = true;
				StringBuilder sb = new StringBuilder(String.valueOf(e.getMessage()));
				for (StackTraceElement st : e.getStackTrace()) {
					sb.append("\n");
					sb.append(st.toString());
				}
				result = sb.toString().getBytes(Constant.StringEncoding);
			}
			foundMethod = true;
			break;
		}
		byte[] reply = new byte[(result == null ? 0 : result.length) + 1];
		reply[0] = Constant.Invoke_Reply_ReturnValue;
		if (!foundMethod)
			reply[0] = Constant.Invoke_Reply_NoImplFound;
		if (exception)
			reply[0] = Constant.Invoke_Reply_Exception;

		if (result != null) {
			System.arraycopy(result, 0, reply, 1, result.length);
		}
		return reply;
	}

	/**
	 * Runs only for replies marked Invoke_Reply_ReturnValue. Each registered processor's method
	 * with the matched method's name and parameter types receives the arguments decoded again.
	 * Processors lacking that method, or throwing, are skipped silently.
	 */
	public static void postProcess(byte[] input, byte[] reply, boolean sendComplete) {
		try {
			if (reply[0] != Constant.Invoke_Reply_ReturnValue)
				return;
			byte[][] byteArrays = ByteArrayGrouper.parse(input);
			FlexibleMethod clientMethod = new FlexibleMethod(byteArrays[0]);
			Set<FlexibleImpl> impls;
			synchronized (implementedInterfaces) {
				impls = new HashSet<FlexibleImpl>(implementedInterfaces);
			}
			FlexibleMethod fimplMethod = null;
			for (FlexibleImpl impl : impls) {
				fimplMethod = impl.findCompatible(clientMethod);
				if (fimplMethod != null) {
					break;
				}
			}

			Method implMethod = fimplMethod.getMethod();
			List<Object> processors;
			// Copied under the lock so registrations during the loop do not affect it.
			synchronized (postProcessors) {
				List<Object> items = postProcessors.get(implMethod);
				processors = (items == null ? null : new ArrayList<Object>(items));
			}

			if (processors == null || processors.isEmpty()) {
				return;
			}

			Object[] args = fimplMethod.byteArrayToArgs(clientMethod, byteArrays[1]);

			for (Object instance : processors) {
				Method processorMethod = null;
				try {
					processorMethod = instance.getClass().getMethod(implMethod.getName(), implMethod.getParameterTypes());
				} catch (Exception e) {
					// ignore
					continue;
				}
				try {
					processorMethod.invoke(instance, args);
				} catch (Throwable e) {
					// ignore
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 
	 * @param postProcessor
	 *            can receive all args of the target method <br>
	 *            usage: <br>
	 *            HostInvokeProcessor.registerPostProcessorForMethod(this, <br>
	 *            ISomeInterface.class.getMethod("target_method", Type1.class));<br>
	 *            <br>
	 *            use "public void target_method_name(Type1 var1)" <br>
	 *            the var1 will be the argument 1 which passed to the
	 *            target_method_method <br>
	 * 
	 * @param method
	 *            should implemented in host
	 * @throws NoSuchMethodException
	 */
	public static void registerPostProcessorForMethod(Object postProcessor, Method method) throws NoSuchMethodException {
		// The processor needs a public method with the same name and parameter types; otherwise
		// the exception is printed and rethrown before anything is registered.
		try {
			postProcessor.getClass().getMethod(method.getName(), method.getParameterTypes());
		} catch (NoSuchMethodException | SecurityException e) {
			e.printStackTrace();
			throw e;
		}
		// The list is created on first use, and an equal processor is not added twice.
		synchronized (postProcessors) {
			List<Object> processors = null;
			if ((processors = postProcessors.get(method)) == null) {
				processors = new ArrayList<Object>();
				postProcessors.put(method, processors);
			}
			if (!processors.contains(postProcessor)) {
				processors.add(postProcessor);
			}
		}
	}

	/**
	 * The class must be an interface that impl implements. Building FlexibleImpl creates the
	 * instance and may throw before the set is changed.
	 */
	public static void registerImplementation(Class<?> Interface, Class<?> impl) throws FlexibleMethodNotFoundException {
		if (!Interface.isInterface()) {
			throw new RuntimeException(Interface + " is not an interface");
		}
		if (!Interface.isAssignableFrom(impl)) {
			throw new RuntimeException(impl + " is not an implementation of " + Interface);
		}
		FlexibleImpl fimpl = new FlexibleImpl(Interface, impl);
		synchronized (implementedInterfaces) {
			implementedInterfaces.add(fimpl);
		}
	}

}
