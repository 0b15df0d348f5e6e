/*
 * Describes one serialized value (a method argument or return value) by its wire name,
 * serialization type, version, per-version name aliases, optional flag and Java type. It is built
 * from reflection data and annotations, or from its own compact byte form. isCompatible decides
 * whether a peer's element with a given client version matches this one. serializeElement and
 * deserializeElement convert values through SerializeUtil and DeserializeUtil.
 */
package com.callelia.util.SocketInvoke.protocol;

import com.callelia.util.SocketInvoke.DeserializeUtil;
import com.callelia.util.SocketInvoke.SerializeUtil;
import com.callelia.util.SocketInvoke.protocol.type.Alias;
import com.callelia.util.SocketInvoke.protocol.type.Flexible;
import com.callelia.util.SocketInvoke.protocol.type.OptionalParam;
import com.callelia.util.SocketInvoke.protocol.type.SerializeType;

import java.lang.annotation.Annotation;
import java.lang.reflect.Parameter;
import java.util.HashMap;
import java.util.Map;

public class FlexibleElement {

	SerializeType type = SerializeType.BYTE_ARRAY;
	String name;
	int version = 0;
	Map<Integer, String> alias;
	boolean optional = false;
	Class<?> nativeType;

	/**
	 * Layout: [optional flag 0/1][type byte][UTF-8 name]. For example, an optional element named
	 * "id" encodes as {1, type, 'i', 'd'}. The version, aliases and Java type are not encoded.
	 */
	public byte[] toByteArray() {
		byte[] nameBytes = name.getBytes(Constant.StringEncoding);
		byte[] buffer = new byte[2 + nameBytes.length];
		buffer[0] = (byte) (optional ? 1 : 0);
		buffer[1] = type.toByte();
		System.arraycopy(nameBytes, 0, buffer, 2, nameBytes.length);

		return buffer;
	}

	protected FlexibleElement(int ver) {
		name = "";
		alias = new HashMap<>();
		version = ver;
	}

	public FlexibleElement(int index, Class<?> parameterType, Annotation[] annotations, int ver) {
		this(ver);
		// Default name is version and index, e.g. version 3 and index 1 give "3.arg1"; a non-empty
		// @Flexible value replaces it.
		name = String.format("%d.arg%d", version, index);
		nativeType = parameterType;
		for (Annotation annotation : annotations) {
			if (annotation instanceof Flexible) {
				Flexible flex = (Flexible) annotation;
				type = flex.serialize();
				if (flex.value().length() > 0) {
					name = flex.value();
				}
				for (Alias alias : flex.alias()) {
					this.alias.put(alias.version(), alias.value());
				}
			} else if (annotation instanceof OptionalParam) {
				optional = true;
			}
		}
	}

	public FlexibleElement(Parameter parameter, int ver) {
		this(ver);
		// Without compiled parameter names, getName returns a synthesized "argN", so version 3
		// gives "3.arg0".
		name = parameter.isNamePresent() ? parameter.getName()
				: String.format("%d.%s", version, parameter.getName());
		nativeType = parameter.getType();
		for (Annotation annotation : parameter.getDeclaredAnnotations()) {
			if (annotation instanceof Flexible) {
				Flexible flex = (Flexible) annotation;
				type = flex.serialize();
				if (flex.value().length() > 0) {
					name = flex.value();
				}
				for (Alias alias : flex.alias()) {
					this.alias.put(alias.version(), alias.value());
				}
			} else if (annotation instanceof OptionalParam) {
				optional = true;
			}
		}
	}

	public FlexibleElement(byte[] data) {
		this(data, 0, data.length);
	}

	/**
	 * The length covers the two header bytes, so the name spans length - 2 bytes. Elements built
	 * this way keep version 0 and no Java type.
	 */
	public FlexibleElement(byte[] data, int offset, int length) {
		optional = data[0 + offset] == 1;
		type = SerializeType.fromByte(data[1 + offset]);
		name = new String(data, 2 + offset, length - 2, Constant.StringEncoding);
	}

	/**
	 * For example, take version 3, name "userId" and alias {1: "uid"}. Client 1 matches only
	 * "uid". Client 2 matches "userId" because no alias key is above 2. Client 0 never matches,
	 * since alias 1 is newer, and client 4 is rejected outright.
	 */
	public final boolean isCompatible(FlexibleElement element, int clientVersion) {
		if (clientVersion > version) {
			// client version is newer than this element
			return false;
		}

		String elementName = element.name;
		if (alias.containsKey(clientVersion)) {
			String aliasName = alias.get(clientVersion);
			return aliasName.equals(elementName);
		} else {
			boolean hasNewerVersion = false;
			for (int aliasVersion : alias.keySet()) {
				if (aliasVersion > clientVersion) {
					hasNewerVersion = true;
					break;
				}
			}
			return name.equals(elementName) && !hasNewerVersion;
		}
	}

	/**
	 * Null becomes an empty array, which ByteArrayGrouper writes as length 0 and
	 * deserializeElement turns back into null.
	 */
	public byte[] serializeElement(Object element) {
		if (element == null) {
			return new byte[0];
		}

		switch (type) {
		case STRING:
			// Unless a STRING converter is registered, SerializeUtil falls back to the value's
			// toString.
			String str = (String) SerializeUtil.serialize(type, element);
			return str.getBytes(Constant.StringEncoding);
		case BYTE_ARRAY:
			return (byte[]) SerializeUtil.serialize(type, element);
		}

		return null;
	}

	/**
	 * The raw bytes are first turned into the wire form, a UTF-8 string or the bytes themselves.
	 * DeserializeUtil then converts that to the element's Java type.
	 */
	public Object deserializeElement(byte[] rawData) {
		if (rawData == null || rawData.length == 0) {
			return null;
		}

		Object data = null;

		switch (type) {
		case STRING:
			data = new String(rawData, Constant.StringEncoding);
			break;
		case BYTE_ARRAY:
			data = rawData;
			break;
		default:
			return null;
		}

		return DeserializeUtil.deserialize(type, nativeType, null, data);
	}
}
