/*
 * Keeps a registry that maps a source class and a target SerializeType to a reflective Method that
 * converts instances of that class. The static block registers byte-array converters for String,
 * Number, Byte, Boolean and byte[]. serialize picks the most specific registered class that the
 * object's class can be assigned to. If none matches, it falls back to the object's own public
 * toString or toByteArray. A static converter receives the object as its first argument, and an
 * instance method is called on the object itself. All reads and writes of the registry synchronize
 * on the map, so converters can be registered while other threads serialize.
 */
package com.callelia.util.SocketInvoke;

import com.callelia.util.SocketInvoke.protocol.Constant;
import com.callelia.util.SocketInvoke.protocol.type.SerializeType;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public class SerializeUtil {

	/**
	 * Registry key; hashCode mixes the class hash with the type byte and agrees with equals, which
	 * compares both fields.
	 */
	private static class SerializeClass {
		public Class<?> mClass;
		public SerializeType mType;

		public SerializeClass(Class<?> original, SerializeType to) {
			mClass = original;
			mType = to;
		}

		@Override
		public boolean equals(Object obj) {
			if (obj instanceof SerializeClass) {
				SerializeClass rObj = (SerializeClass) obj;
				return mClass.equals(rObj.mClass) && mType.equals(rObj.mType);
			}

			return false;
		}

		@Override
		public int hashCode() {
			return mClass.hashCode() * 127 + mType.toByte();
		}
	}

	private static Map<SerializeClass, Method> serializeMethods = new HashMap<SerializeClass, Method>();

	static {
		try {
			setSerializeMethodForClass(String.class, SerializeType.BYTE_ARRAY,
					SerializeUtil.class.getMethod("serializeStringToByteArray", String.class));
			setSerializeMethodForClass(Number.class, SerializeType.BYTE_ARRAY,
					SerializeUtil.class.getMethod("serializeNumberToByteArray", Number.class));
			// Byte is also a Number, so both entries match a Byte object; serialize prefers this
			// narrower one, and reflection unboxes the Byte for the byte parameter.
			setSerializeMethodForClass(Byte.class, SerializeType.BYTE_ARRAY,
					SerializeUtil.class.getMethod("serializeByteToByteArray", byte.class));
			setSerializeMethodForClass(Boolean.class, SerializeType.BYTE_ARRAY,
					SerializeUtil.class.getMethod("serializeBoolToByteArray", Boolean.class));
			setSerializeMethodForClass(byte[].class, SerializeType.BYTE_ARRAY,
					SerializeUtil.class.getMethod("serializeByteArrayToByteArray", byte[].class));
		} catch (NoSuchMethodException | SecurityException e) {
			// should never get here, unless these methods are renamed
			// or moved to another class
			e.printStackTrace();
		}
	}

	/**
	 * The converter's return type must equal the Java type of the target SerializeType, otherwise
	 * a RuntimeException is thrown. The previous converter for the same key is returned, or null
	 * if there was none.
	 */
	public static Method setSerializeMethodForClass(Class<?> original, SerializeType toType, Method method) {
		if (!method.getReturnType().equals(toType.toType())) {
			throw new RuntimeException(
					String.format("Method %s don't have return type %s", method.getName(), toType.toType()));
		}
		Method old = null;
		SerializeClass key = new SerializeClass(original, toType);

		synchronized (serializeMethods) {
			old = serializeMethods.put(key, method);
		}

		return old;
	}

	public static byte[] serializeBoolToByteArray(Boolean bool) {
		// true encodes as {1} and false as {0}.
		return serializeByteToByteArray((byte) (bool ? 1 : 0));
	}

	public static byte[] serializeByteArrayToByteArray(byte[] data) {
		return data;
	}

	public static byte[] serializeByteToByteArray(byte data) {
		byte[] buffer = new byte[1];
		buffer[0] = data;
		return buffer;
	}

	/**
	 * ByteBuffer writes big-endian, e.g. Integer 1 becomes {0, 0, 0, 1} and Short 1 becomes {0,
	 * 1}. Number subclasses other than the five handled here yield null.
	 */
	public static byte[] serializeNumberToByteArray(Number number) {
		if (Short.class.isAssignableFrom(number.getClass())) {
			ByteBuffer buffer = ByteBuffer.allocate(Short.BYTES);
			buffer.putShort((Short) number);
			buffer.flip();
			return buffer.array();

		} else if (Integer.class.isAssignableFrom(number.getClass())) {
			ByteBuffer buffer = ByteBuffer.allocate(Integer.BYTES);
			buffer.putInt((Integer) number);
			buffer.flip();
			return buffer.array();
		} else if (Long.class.isAssignableFrom(number.getClass())) {
			ByteBuffer buffer = ByteBuffer.allocate(Long.BYTES);
			buffer.putLong((Long) number);
			buffer.flip();
			return buffer.array();
		} else if (Float.class.isAssignableFrom(number.getClass())) {
			ByteBuffer buffer = ByteBuffer.allocate(Float.BYTES);
			buffer.putFloat((Float) number);
			buffer.flip();
			return buffer.array();
		} else if (Double.class.isAssignableFrom(number.getClass())) {
			ByteBuffer buffer = ByteBuffer.allocate(Double.BYTES);
			buffer.putDouble((Double) number);
			buffer.flip();
			return buffer.array();
		}
		return null;
	}

	public static byte[] serializeStringToByteArray(String string) {
		return string.getBytes(Constant.StringEncoding);
	}

	public static Object serialize(SerializeType toType, Object object, Object... parameters) {
		Method method = null;
		synchronized (serializeMethods) {
			SerializeClass key = null;
			// Every key whose class accepts the object and whose type matches is a candidate.
			for (SerializeClass mKey : serializeMethods.keySet()) {
				if (mKey.mClass.isAssignableFrom(object.getClass())
						&& mKey.mType.equals(toType)) {
					if (key != null) {
						// A candidate replaces the current choice only when it is a subclass of
						// it. For a Byte, Number and Byte both match and Byte wins whatever the
						// map's iteration order. Between unrelated matches the one seen first is
						// kept.
						if (key.mClass.isAssignableFrom(mKey.mClass)) {
							key = mKey;
						}
					} else {
						key = mKey;
					}
				}
			}

			if (key == null) {
				try {
					// The fallback looks up only public methods by name; if none is found the
					// exception is swallowed and the method stays null.
					switch (toType) {
					case STRING:
						method = object.getClass().getMethod("toString");
						break;
					case BYTE_ARRAY:
						method = object.getClass().getMethod("toByteArray");
						break;
					default:
						break;
					}
				} catch (Exception e) {
					// ignored, no serializer found: null is returned below
				}
			} else {
				method = serializeMethods.get(key);
			}
		}

		if (method == null) {
			return null;
		}

		// For example, serialize(BYTE_ARRAY, "ab") resolves to the static
		// serializeStringToByteArray and is called as serializeStringToByteArray("ab"), with any
		// extra parameters appended after the object.
		boolean isStatic = Modifier.isStatic(method.getModifiers());
		if (isStatic) {
			try {
				Object[] params = new Object[parameters.length + 1];
				params[0] = object;
				System.arraycopy(parameters, 0, params, 1, parameters.length);
				// Reflection failures, including exceptions thrown by the converter, are printed
				// and turned into a null result.
				return method.invoke(null, params);
			} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
				e.printStackTrace();
				return null;
			}
		} else {
			try {
				return method.invoke(object, parameters);
			} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
				e.printStackTrace();
				return null;
			}
		}
	}

}
