/*
 * With checkOSDEnabled true, OSDFilter answers 403 for the annotated class while osd.enabled is
 * false.
 */
package com.me.osd.common.api.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface OSDEnabled {
    boolean checkOSDEnabled() default false;
}
