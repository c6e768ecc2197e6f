/*
 * Repeatable on a resource method; with checkCustomerRel, OSDFilter checks that the id it names
 * belongs to the calling customer.
 */
package com.me.osd.common.api.annotations;

import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
@Repeatable(OSDValidationContainer.class)
public @interface OSDValidation {
    boolean checkCustomerRel() default false;

    /**
     * OSDFilter reads pathParam first, then queryParam, then the payload field; the first
     * non-empty one names the id.
     */
    String pathParam() default "";

    String queryParam() default "";

    String payload() default "";

    String resourceType() default "";
}
