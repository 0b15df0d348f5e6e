package com.callelia.util.SocketInvoke.protocol.type;

public @interface Alias {
    /**
     * @return alias name
     */
    String value() default "";

    /**
     * @return alias version
     */
    int version();
}
