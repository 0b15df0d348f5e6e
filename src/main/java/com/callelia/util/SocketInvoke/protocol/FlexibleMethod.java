/*
 * Describes a Java method as a versioned, byte-serializable signature, so that a client's method
 * definition can be matched to a server implementation and call arguments can be carried between
 * them. A description is built in one of two ways: by reflection from a method and its Flexible
 * and SocketInvokeMethodVersion annotations, or by parsing a byte layout. Parameters are held as
 * FlexibleElement entries. On the receiving side, isCompatible checks a client definition against
 * this one. byteArrayToArgs then splits the argument bytes, maps them into this method's parameter
 * order with reorderParameterForCurrentImpl and deserializes each one. argsToByteArray is the
 * sending counterpart.
 */
package com.callelia.util.SocketInvoke.protocol;

import com.callelia.util.SocketInvoke.ProxyClient;
import com.callelia.util.SocketInvoke.protocol.frame.ProtocolFrameException;
import com.callelia.util.SocketInvoke.protocol.type.Alias;
import com.callelia.util.SocketInvoke.protocol.type.Flexible;
import com.callelia.util.SocketInvoke.protocol.type.SerializeType;
import com.callelia.util.SocketInvoke.protocol.type.SocketInvokeMethodVersion;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * FlexibleMethod extends FlexibleElement, used to represent a java
 * method in a 'byte[]' way.
 * 
 * @see Flexible
 * 
 */
public class FlexibleMethod extends FlexibleElement {

	/**
	 * Uses strict mode, so imp must match define by name and by exact parameter types, or
	 * NotSocketInvokeMethodException is thrown.
	 */
	public FlexibleMethod(Method define, Method imp) throws ProxyClient.NotSocketInvokeMethodException {
		this(define, imp, true);
	}
	
	/**
	 * In strict mode the implementation must have the same name and
	 * parameter types as the definition.
	 * 
	 * @param define
	 * @param imp
	 * @throws ProxyClient.NotSocketInvokeMethodException
	 */
	private FlexibleMethod(Method define, Method imp, boolean strictMode) {
		this(0);

		if (strictMode) {
			if (!define.getName().equals(imp.getName())
					|| !Arrays.equals(define.getParameterTypes(),
							imp.getParameterTypes()))
				throw new ProxyClient.NotSocketInvokeMethodException();
		}

		// The default name is SimpleClassName.methodName; a non-empty Flexible value replaces it.
		this.name = define.getDeclaringClass().getSimpleName() + "."
				+ define.getName();
		this.nativeType = define.getReturnType();
		this.nativeMethod = define;

		// find annotation
		for (Annotation annotation : define.getDeclaredAnnotations()) {
			if (annotation instanceof Flexible) {
				Flexible flexible = (Flexible) annotation;
				this.type = flexible.serialize();
				if (flexible.value().length() > 0) {
					this.name = flexible.value();
				}
				for (Alias alias : flexible.alias()) {
					// Aliases are keyed by version, so a repeated version keeps the last alias
					// listed.
					this.alias.put(alias.version(), alias.value());
				}
			} else if (annotation instanceof SocketInvokeMethodVersion) {
				SocketInvokeMethodVersion methodVersion = (SocketInvokeMethodVersion) annotation;
				this.version = methodVersion.value();
			}
		}
		// The method is rejected unless a nonzero version is set at this point; the loop above
		// supplies one only from SocketInvokeMethodVersion.
		if (version == 0)
			throw new ProxyClient.NotSocketInvokeMethodException();

		// parameters
		if (define.getParameterTypes().length > 0) {
			// When the method has no parameters, the parameters field stays null; isCompatible,
			// byteArrayToArgs and toByteArray each test for that case.
			this.parameters = new FlexibleElement[define.getParameterTypes().length];
			for (int i = 0; i < parameters.length; ++i) {
				this.parameters[i] = new FlexibleElement(i, define.getParameterTypes()[i], define.getParameterAnnotations()[i], version);
			}
		}
	}
	
	public FlexibleMethod(Method define) {
		// Non-strict mode skips every use of imp, so passing null is acceptable here.
		this(define, null, false);
	}
	
	public Method getMethod() {
		return this.nativeMethod;
	}

	FlexibleElement[] parameters = null;

	Method nativeMethod;
	

	private FlexibleMethod(int ver){
		super(ver);
		optional = false;
	}

	/**
	 * The constructor with byte[]
	 * 
	 * @param data
	 */
	public FlexibleMethod(byte[] data) {
		this(data, 0, data.length);
	}
	
	public FlexibleMethod(byte[] data, int offset, int length) {
		this(0);

		// Expected layout: one type byte, the name bytes ended by a zero byte, a 4-byte big-endian
		// version, then repeated blocks of a 4-byte length followed by that many element bytes.
		type = SerializeType.fromByte(data[0 + offset]);

		// name is terminated by a zero byte
		int pos = 1 + offset;
		while (pos < offset + length && data[pos++] != 0);
		// The loop leaves pos just past the zero byte. Example: offset 0, name "ab" at bytes 1 and
		// 2, zero at byte 3 gives pos 4 and a name length of 4-1-1-0 = 2.
		name = new String(data, 1 + offset, pos - 1 - 1 - offset, Constant.StringEncoding);

		ByteBuffer intConv = ByteBuffer.allocate(4);
		intConv.put(data, pos, 4); pos += 4;
		intConv.flip();
		this.version = intConv.getInt();
		if(this.version == 0){
			System.err.println("received method with invalid version 0 from client");
			throw new ProtocolFrameException("");
		}

		int elementLength;
		ArrayList<FlexibleElement> parameterList = new ArrayList<FlexibleElement>();
		while (pos < offset + length) {
			intConv.clear();
			intConv.put(data, pos, intConv.capacity()); pos += intConv.capacity();
			intConv.flip();
			elementLength = intConv.getInt();
			parameterList.add(new FlexibleElement(data, pos, elementLength));
			pos += elementLength;
		}
		// When no parameter blocks follow, the result is an empty array rather than null.
		parameters = parameterList.toArray(new FlexibleElement[0]);
	}

	@Override
	public byte[] toByteArray() {
		try {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();

			byte[] byteArray = super.toByteArray();
			// The parent's first byte is skipped. A zero byte then ends the name, matching the
			// terminator the byte constructor scans for.
			buffer.write(byteArray, 1, byteArray.length - 1);
			buffer.write(0);

			byte[] arr;
			ByteBuffer intConvert = ByteBuffer.allocate(4);

			intConvert.putInt(version);
			buffer.write(intConvert.array());

			// parameters
			if (parameters != null) {
				for (FlexibleElement parameter : parameters) {
					arr = parameter.toByteArray();
					intConvert.clear();
					// Each parameter is prefixed with its length as a 4-byte big-endian int, so
					// the reader can step from block to block.
					intConvert.putInt(arr.length);
					intConvert.flip();
					buffer.write(intConvert.array());
					buffer.write(arr);
				}
			}

			return buffer.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public byte[] argsToByteArray(Object[] args) {
		// A null args array gives zero buffers. Each argument is serialized by the parameter at
		// the same index, so args must not be longer than parameters.
		byte[][] buffers = new byte[args == null ? 0 : args.length][];
		for (int i = 0; i < buffers.length; ++i) {
			buffers[i] = parameters[i].serializeElement(args[i]);
		}
		ByteArrayGrouper grouper = new ByteArrayGrouper();
		for (byte[] buffer : buffers) {
			try {grouper.write(buffer);}catch(IOException e) {e.printStackTrace();}
		}
		return grouper.toByteArray();
	}

	public Object[] byteArrayToArgs(FlexibleMethod clientDef, byte[] byteArray) {
		if (parameters == null)
			return new Object[0];
		byte[][] buffers = ByteArrayGrouper.parse(byteArray == null ? new byte[0] : byteArray);

		buffers = reorderParameterForCurrentImpl(clientDef, buffers);

		// The array length follows this method's parameter count, and any slot left unmatched by
		// the reorder reaches deserializeElement as null.
		Object[] args = new Object[buffers.length];
		for (int i = 0; i < args.length; ++i) {
			args[i] = parameters[i].deserializeElement(buffers[i]);
		}
		return args;
	}

	public final boolean isCompatible(FlexibleMethod method) {

		int clientVersion = method.version;

		// Versions are compared using the client's version.
		if (!super.isCompatible(method, clientVersion))
			return false;

		if (parameters == null) {
			if (method.parameters == null)
				return true;
			// current has no parameter and need to check all the contracts in
			// client definition to verify there are only optional parameters
			for(FlexibleElement element: method.parameters){
				// A server method with no parameters accepts a client only if every client
				// parameter is optional.
				if(!element.optional) return false;
			}
			//all of these parameter are optional
			return true;
		}
		
		// each parameter of the method on the server side
		for (FlexibleElement parameter : parameters) {
			// Each required server parameter must be compatible with at least one client parameter
			// at any position. For example, server (a required, b optional) fits client (x, y) if
			// a matches x or y.
			if (parameter.optional)
				continue;

			if (method.parameters == null)
				return false;

			// if the parameter exists the method is compatible
			boolean compatible = false;
			for (FlexibleElement param : method.parameters) {
				compatible = parameter.isCompatible(param, clientVersion);
				if (compatible)
					break;
			}
			if (!compatible)
				return false;
		}
		return true;
	}

	public byte[][] reorderParameterForCurrentImpl(FlexibleMethod clientDef, byte[][] params) {
		if(this.parameters == null) return null;
		
		int clientVersion = clientDef.version;
		byte[][] result = new byte[this.parameters.length][];
		int i = -1;
		for(FlexibleElement parameter: this.parameters){
			i++;
			// An optional parameter first takes a compatible optional client parameter, then a
			// compatible required one. With no client parameters its slot stays null.
			if(parameter.optional){
				if(clientDef.parameters == null) continue;
				
				boolean match = false;
				for(int j=0;j<clientDef.parameters.length;j++)
					if(clientDef.parameters[j].optional && parameter.isCompatible(clientDef.parameters[j], clientVersion)){
						result[i] = params[j];
						match = true;
						break;
					}
				if(match) continue;
				
				for(int j=0;j<clientDef.parameters.length;j++)
					if(!clientDef.parameters[j].optional && parameter.isCompatible(clientDef.parameters[j], clientVersion)){
						result[i] = params[j];
						match = true;
						break;
					}
			}
			// Only a required parameter can reach this point with no client parameters, because
			// optional ones continue above.
			if(clientDef.parameters == null)
				throw new RuntimeException("Client definition don't have enough parameters");
			// The scan does not stop at the first hit, so the last compatible client parameter's
			// buffer lands in slot i.
			for(int j=0;j<clientDef.parameters.length;j++)
				if(parameter.isCompatible(clientDef.parameters[j], clientVersion)){
					result[i] = params[j];
				}
		}
		return result;
	}
}
