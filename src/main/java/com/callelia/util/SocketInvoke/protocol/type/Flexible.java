/*
 * Runtime-visible annotation for methods or parameters that carries a name, a list of Alias
 * entries and a SerializeType, defaulting to an empty name, no aliases and BYTE_ARRAY.
 */
package com.callelia.util.SocketInvoke.protocol.type;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.PARAMETER, ElementType.METHOD})
public @interface Flexible {

    /**
     * @return Parameter name
     */
    String value() default "";

    /**
     * @return Parameter/Method alias
     */
    Alias[] alias() default {};

    /**
     * @return Serialize type
     */
    SerializeType serialize() default SerializeType.BYTE_ARRAY;
}
