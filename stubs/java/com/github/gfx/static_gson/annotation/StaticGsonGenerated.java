/*
 * Stand-in for the StaticGson library's marker of generated adapters (the library is not served
 * by a registry). Annotation only.
 */
package com.github.gfx.static_gson.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target(ElementType.TYPE)
public @interface StaticGsonGenerated {
    String value();
}
