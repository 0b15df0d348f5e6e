/*
 * Enumerates the two body encodings and maps each to a one-byte wire code and a Java type;
 * fromByte reverses the mapping for codes read from a frame.
 */
package com.callelia.util.SocketInvoke.protocol.type;

import com.callelia.util.SocketInvoke.protocol.frame.ProtocolFrameException;

/**
 * 序列化方式
 */
public enum SerializeType {
    STRING(0), BYTE_ARRAY(1);

    SerializeType(int code) {
        // Checked when the enum initializes, so a code above 127 fails class loading instead of
        // wrapping when cast to byte.
        if (code > Byte.MAX_VALUE)
            throw new RuntimeException("SerializeType value shouldn't larger than Byte max");
        this.code = (byte) code;
    }

    public byte toByte() {
        return code;
    }

    public Class<?> toType() {
        switch (this) {
            case STRING: {
                return String.class;
            }
            case BYTE_ARRAY: {
                return byte[].class;
            }
        }
        return null;
    }

    /**
     * get the body type by its original value
     */
    public static SerializeType fromByte(byte code) {
        for (SerializeType t : values()) {
            if (t.toByte() == code) {
                return t;
            }
        }
        throw new ProtocolFrameException("Unknown SerializeType code " + code);
    }

    private final byte code;
}
