// Stand-in for the framework's sign-in (X-User), customer segmentation (X-Customer) and product match.
package com.me.ems.framework.common.api.filters;

import com.me.ems.framework.common.api.annotations.CustomerSegmented;
import com.me.ems.framework.common.api.annotations.ProductMatched;
import com.me.ems.framework.uac.api.v1.model.User;

import java.security.Principal;
import java.util.Arrays;
import java.util.Map;

import javax.annotation.Priority;
import javax.ws.rs.Priorities;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;
import javax.ws.rs.ext.Provider;

@Provider
@Priority(Priorities.AUTHENTICATION)
public class FrameworkFilter implements ContainerRequestFilter {
    @Context
    ResourceInfo resourceInfo;

    @Override
    public void filter(ContainerRequestContext containerRequestContext) {
        String userName = containerRequestContext.getHeaderString("X-User");
        Principal user = userName == null ? null : new User(userName);
        containerRequestContext.setSecurityContext(new SecurityContext() {
            public Principal getUserPrincipal() {
                return user;
            }

            public boolean isUserInRole(String role) {
                return false;
            }

            public boolean isSecure() {
                return false;
            }

            public String getAuthenticationScheme() {
                return null;
            }
        });
        String customer = containerRequestContext.getHeaderString("X-Customer");
        containerRequestContext.setProperty("X-Customer", customer);
        CustomerSegmented segmented = resourceInfo.getResourceMethod().getAnnotation(CustomerSegmented.class);
        ProductMatched products = resourceInfo.getResourceMethod().getAnnotation(ProductMatched.class);
        if (segmented != null && segmented.requireCustomerID() && customer == null) {
            containerRequestContext.abortWith(Response.status(400).entity(Map.of("error", "X-Customer header is required")).build());
        } else if (products != null && !Arrays.asList(products.value()).contains(System.getProperty("ems.productCode", "OSD"))) {
            containerRequestContext.abortWith(Response.status(403).entity(Map.of("error", "Not available for this product")).build());
        }
    }
}
