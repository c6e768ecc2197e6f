// Stand-in for the framework's annotation: the endpoint serves only the listed products (see FrameworkFilter).
package com.me.ems.framework.common.api.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface ProductMatched {
    String[] value();
}
