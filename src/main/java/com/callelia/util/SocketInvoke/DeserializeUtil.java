/*
 * Converts raw data into instances of a requested class by looking up a reflective method keyed by
 * target class and source form (STRING or BYTE_ARRAY). The static block fills a shared table with
 * converters for boxed and primitive numbers, Boolean, String and byte[]; callers can add or
 * replace entries through the public registration method. deserialize picks the most specific
 * registered class the target type can be assigned to, falls back to a public constructor taking
 * String or byte[], then invokes the result with the data followed by any extra parameters.
 * Registration and lookup both synchronize on the table itself.
 */
package com.callelia.util.SocketInvoke;

import com.callelia.util.SocketInvoke.protocol.Constant;
import com.callelia.util.SocketInvoke.protocol.type.SerializeType;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public class DeserializeUtil {

	/**
	 * Table key pairing a target class with the serialized form it is read from; two keys are
	 * equal only when both parts are equal.
	 */
	private static class DeserializeClass {
		public Class<?> mClass;
		public SerializeType mType;

		public DeserializeClass(Class<?> original, SerializeType from) {
			mClass = original;
			mType = from;
		}

		@Override
		public boolean equals(Object obj) {
			if (obj instanceof DeserializeClass) {
				DeserializeClass rObj = (DeserializeClass) obj;
				return mClass.equals(rObj.mClass) && mType.equals(rObj.mType);
			} else
				return false;
		}

		/**
		 * Equal keys share class and type, so their hashes agree; the type adds its byte code to
		 * the class hash scaled by 127.
		 */
		public int hashCode() {
			return mClass.hashCode() * 127 + mType.toByte();
		}
	}

	/**
	 * Shared registry of converters, read and written only while holding its own monitor.
	 */
	private static Map<DeserializeClass, AccessibleObject> deserializeExecutable = new HashMap<>();

	static {
		try {
			setDeserializeMethodForClass(String.class, SerializeType.BYTE_ARRAY,
					DeserializeUtil.class.getMethod("deserializeStringFromByteArray", byte[].class));
			setDeserializeMethodForClass(Byte.class, SerializeType.STRING,
					java.lang.Byte.class.getMethod("valueOf", String.class));
			setDeserializeMethodForClass(Boolean.class, SerializeType.STRING,
					java.lang.Boolean.class.getMethod("valueOf", String.class));
			setDeserializeMethodForClass(Integer.class, SerializeType.STRING,
					java.lang.Integer.class.getMethod("valueOf", String.class));
			setDeserializeMethodForClass(Short.class, SerializeType.STRING,
					java.lang.Short.class.getMethod("valueOf", String.class));
			setDeserializeMethodForClass(Long.class, SerializeType.STRING,
					java.lang.Long.class.getMethod("valueOf", String.class));
			setDeserializeMethodForClass(Float.class, SerializeType.STRING,
					java.lang.Float.class.getMethod("valueOf", String.class));
			setDeserializeMethodForClass(Double.class, SerializeType.STRING,
					java.lang.Double.class.getMethod("valueOf", String.class));
			setDeserializeMethodForClass(Byte.class, SerializeType.BYTE_ARRAY,
					DeserializeUtil.class.getMethod("deserializeByteFromByteArray", byte[].class));
			setDeserializeMethodForClass(Boolean.class, SerializeType.BYTE_ARRAY,
					DeserializeUtil.class.getMethod("deserializeBoolFromByteArray", byte[].class));
			setDeserializeMethodForClass(Integer.class, SerializeType.BYTE_ARRAY,
					DeserializeUtil.class.getMethod("deserializeIntFromByteArray", byte[].class));
			setDeserializeMethodForClass(Short.class, SerializeType.BYTE_ARRAY,
					DeserializeUtil.class.getMethod("deserializeShortFromByteArray", byte[].class));
			setDeserializeMethodForClass(Long.class, SerializeType.BYTE_ARRAY,
					DeserializeUtil.class.getMethod("deserializeLongFromByteArray", byte[].class));
			setDeserializeMethodForClass(Float.class, SerializeType.BYTE_ARRAY,
					DeserializeUtil.class.getMethod("deserializeFloatFromByteArray", byte[].class));
			setDeserializeMethodForClass(Double.class, SerializeType.BYTE_ARRAY,
					DeserializeUtil.class.getMethod("deserializeDoubleFromByteArray", byte[].class));

			// Primitive targets skip the return-type check because Byte.valueOf returns Byte, and
			// byte.class.isAssignableFrom(Byte.class) is false, so a checked registration would
			// throw.
			setDeserializeMethodForClass(byte.class, SerializeType.STRING,
					java.lang.Byte.class.getMethod("valueOf", String.class), false);
			setDeserializeMethodForClass(boolean.class, SerializeType.STRING,
					java.lang.Boolean.class.getMethod("valueOf", String.class), false);
			setDeserializeMethodForClass(int.class, SerializeType.STRING,
					java.lang.Integer.class.getMethod("valueOf", String.class), false);
			setDeserializeMethodForClass(short.class, SerializeType.STRING,
					java.lang.Short.class.getMethod("valueOf", String.class), false);
			setDeserializeMethodForClass(long.class, SerializeType.STRING,
					java.lang.Long.class.getMethod("valueOf", String.class), false);
			setDeserializeMethodForClass(float.class, SerializeType.STRING,
					java.lang.Float.class.getMethod("valueOf", String.class), false);
			setDeserializeMethodForClass(double.class, SerializeType.STRING,
					java.lang.Double.class.getMethod("valueOf", String.class), false);

			setDeserializeMethodForClass(byte.class, SerializeType.BYTE_ARRAY,
					DeserializeUtil.class.getMethod("deserializeByteFromByteArray", byte[].class), false);
			setDeserializeMethodForClass(boolean.class, SerializeType.BYTE_ARRAY,
					DeserializeUtil.class.getMethod("deserializeBoolFromByteArray", byte[].class), false);
			setDeserializeMethodForClass(int.class, SerializeType.BYTE_ARRAY,
					DeserializeUtil.class.getMethod("deserializeIntFromByteArray", byte[].class), false);
			setDeserializeMethodForClass(short.class, SerializeType.BYTE_ARRAY,
					DeserializeUtil.class.getMethod("deserializeShortFromByteArray", byte[].class), false);
			setDeserializeMethodForClass(long.class, SerializeType.BYTE_ARRAY,
					DeserializeUtil.class.getMethod("deserializeLongFromByteArray", byte[].class), false);
			setDeserializeMethodForClass(float.class, SerializeType.BYTE_ARRAY,
					DeserializeUtil.class.getMethod("deserializeFloatFromByteArray", byte[].class), false);
			setDeserializeMethodForClass(double.class, SerializeType.BYTE_ARRAY,
					DeserializeUtil.class.getMethod("deserializeDoubleFromByteArray", byte[].class), false);

			setDeserializeMethodForClass(byte[].class, SerializeType.BYTE_ARRAY,
					DeserializeUtil.class.getMethod("deserializeByteArrayFromByteArray", byte[].class));
		} catch (NoSuchMethodException | SecurityException e) {
			// A failed method lookup is only printed, and every registration after it in this
			// block is skipped.
			e.printStackTrace();

		}
	}

	/**
	 * With check on, the method's return type must be assignable to the target class. Returns the
	 * converter it replaced for the same key, or null if there was none.
	 */
	private static AccessibleObject setDeserializeMethodForClass(Class<?> original, SerializeType fromType,
			Method method, boolean check) {
		if (check && !original.isAssignableFrom(method.getReturnType()))
			throw new RuntimeException(String.format("%s don't have return type %s", method.getName(), original));
		AccessibleObject old = null;
		DeserializeClass key = new DeserializeClass(original, fromType);
		synchronized (deserializeExecutable) {
			old = deserializeExecutable.put(key, method);
		}
		return old;
	}

	public static AccessibleObject setDeserializeMethodForClass(Class<?> original, SerializeType fromType,
			Method method) {
		return setDeserializeMethodForClass(original, fromType, method, true);
	}

	/**
	 * Decodes the whole array with the protocol's string encoding.
	 */
	public static String deserializeStringFromByteArray(byte[] data) {
		return new String(data, Constant.StringEncoding);
	}

	public static Boolean deserializeBoolFromByteArray(byte[] data) {
		// Only a first byte of exactly 1 gives true; 0, 2 or -1 all give false.
		return deserializeByteFromByteArray(data) == 1;
	}

	public static Byte deserializeByteFromByteArray(byte[] data) {
		// Reads only the first byte; an empty array throws ArrayIndexOutOfBoundsException.
		return data[0];
	}

	public static Integer deserializeIntFromByteArray(byte[] data) {
		// ByteBuffer reads big-endian by default, so {0,0,1,0} gives 256; bytes past the fourth
		// are ignored and fewer than four throw BufferUnderflowException.
		return ByteBuffer.wrap(data).getInt();
	}

	public static Short deserializeShortFromByteArray(byte[] data) {
		// Reads the first two bytes big-endian, e.g. {1,2} gives 258.
		return ByteBuffer.wrap(data).getShort();
	}

	public static Float deserializeFloatFromByteArray(byte[] data) {
		// Interprets the first four bytes, big-endian, as IEEE 754 float bits.
		return ByteBuffer.wrap(data).getFloat();
	}

	public static Double deserializeDoubleFromByteArray(byte[] data) {
		// Interprets the first eight bytes, big-endian, as IEEE 754 double bits.
		return ByteBuffer.wrap(data).getDouble();
	}

	public static Long deserializeLongFromByteArray(byte[] data) {
		// Reads the first eight bytes as a big-endian signed long.
		return ByteBuffer.wrap(data).getLong();
	}

	public static byte[] deserializeByteArrayFromByteArray(byte[] data) {
		// Returns the same array instance, so later changes to it show through the result.
		return data;
	}

	/**
	 * The deserializer argument is the target object only for non-static registered methods;
	 * static ones and constructors ignore it.
	 */
	@SuppressWarnings("unchecked")
	public static <E> E deserialize(SerializeType fromType, Class<E> toType, Object deserializer, Object data,
			Object... parameters) {
		AccessibleObject executable = null;
		synchronized (deserializeExecutable) {
			DeserializeClass key = null;
			// pick the most specific registered class matching the target type
			for (DeserializeClass mKey : deserializeExecutable.keySet()) {
				// A key matches when the requested type can be assigned to its class and its form
				// is the one asked for.
				if (mKey.mClass.isAssignableFrom(toType) && mKey.mType.equals(fromType)) {
					if (key != null) {
						// A later match replaces the current one only if its class is the same as
						// or a subclass of the current class. With Number and Integer both
						// registered for BYTE_ARRAY and Integer requested, Integer wins in either
						// iteration order.
						if (key.mClass.isAssignableFrom(mKey.mClass))
							key = mKey;
					} else
						key = mKey;
				}
			}

			// Without a registered match, falls back to a public single-argument constructor; a
			// missing constructor is swallowed here and surfaces as the not-found exception below.
			if (key == null) {
				try {
					switch (fromType) {
					case STRING:
						executable = toType.getConstructor(String.class);
						break;
					case BYTE_ARRAY:
						executable = toType.getConstructor(byte[].class);
						break;

					// Other source forms have no fallback, so they end in the not-found exception.
					default:
						break;
					}
				} catch (Exception e) {
				}
			} else
				executable = deserializeExecutable.get(key);
		}
		if (executable == null)
			throw new RuntimeException(
					"Deserialize method from " + fromType + " to " + toType
							+ " not found, Use DeserializeUtil.setDeserializeMethodForClass to set one");
		else {
			if (executable instanceof Method) {
				Method method = (Method) executable;
				boolean isStatic = Modifier.isStatic(method.getModifiers());
				try {
					// Data goes first and the extra parameters follow, so the built-in
					// one-argument converters fail with IllegalArgumentException if any extra
					// parameters are passed.
					Object[] params = new Object[parameters.length + 1];
					params[0] = data;
					System.arraycopy(parameters, 0, params, 1, parameters.length);
					return (E) method.invoke(isStatic ? null : deserializer, params);
				} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
					// Unwraps InvocationTargetException so the converter's own failure, such as a
					// NumberFormatException from Integer.valueOf, becomes the cause.
					throw new RuntimeException(e.getCause() == null ? e : e.getCause());
				}
			} else if (executable instanceof Constructor) {
				Constructor<?> constructor = (Constructor<?>) executable;
				Object[] params = new Object[parameters.length + 1];
				params[0] = data;
				System.arraycopy(parameters, 0, params, 1, parameters.length);
				try {
					return (E) constructor.newInstance(params);
				} catch (InstantiationException | IllegalAccessException | IllegalArgumentException
						| InvocationTargetException e) {
					throw new RuntimeException(e.getCause() == null ? e : e.getCause());
				}
			}
		}
		// Reached only when the stored executable is neither a Method nor a Constructor.
		return null;
	}
}
