package com.ralsaren.android.core.extention.message.parameters;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the "name=value" line that TrboParser writes and reads for the annotated message field.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface AttributeName {
    /**
     * The attribute name exactly as written before the '=' on the line.
     */
    String value();
}
