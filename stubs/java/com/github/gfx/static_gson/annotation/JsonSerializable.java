/*
 * Stand-in for the StaticGson library's annotation (the library is not served by a registry).
 * Annotation only: no processor runs; the generated *_StaticGsonTypeAdapter classes are checked
 * in with the main code.
 */
package com.github.gfx.static_gson.annotation;

import com.google.gson.FieldNamingPolicy;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target(ElementType.TYPE)
public @interface JsonSerializable {
    FieldNamingPolicy fieldNamingPolicy() default FieldNamingPolicy.IDENTITY;
}
