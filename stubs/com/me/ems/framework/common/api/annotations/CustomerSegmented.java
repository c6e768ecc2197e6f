// Stand-in for the framework's annotation: the request must name its customer (see FrameworkFilter).
package com.me.ems.framework.common.api.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface CustomerSegmented {
    boolean requireCustomerID() default false;
}
