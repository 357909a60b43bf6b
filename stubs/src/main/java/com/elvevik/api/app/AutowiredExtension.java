/* Stand-in for the platform (not to be had): in-memory, just what the plug-in calls. */
package com.elvevik.api.app;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.beans.factory.annotation.Autowired;

/** Injects a host extension; here it injects as {@link Autowired} does. */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
@Autowired
public @interface AutowiredExtension {
}
