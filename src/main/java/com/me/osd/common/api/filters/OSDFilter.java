/*
 * Runs at authorization priority before the resource method and enforces two annotations. The
 * class's OSDEnabled can switch the whole class off through the osd.enabled system property. Each
 * OSDValidation on the method with checkCustomerRel requires every id it names to belong to the
 * customer in the request property X-Customer. values collects those ids from the path, the query
 * or the JSON body, and each numeric id is looked up with the query OWNED maps to the annotation's
 * resourceType; no matching row means 403.
 */
package com.me.osd.common.api.filters;

import com.me.osd.common.api.annotations.OSDEnabled;
import com.me.osd.common.api.annotations.OSDValidation;
import com.me.osd.common.api.v1.service.Database;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.annotation.Priority;
import javax.ws.rs.ForbiddenException;
import javax.ws.rs.Priorities;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

import org.glassfish.jersey.server.ContainerRequest;

/** After the framework's filters: the @OSDEnabled and @OSDValidation checks. */
@Provider
@Priority(Priorities.AUTHORIZATION)
public class OSDFilter implements ContainerRequestFilter {
    /**
     * Every query here finds a row only when both the id and the customer match; the typed
     * repository entries also test the type, so an image repository id checked as a manual driver
     * repository is refused.
     */
    private static final String REPOSITORY = "SELECT 1 FROM repository WHERE id = ? AND customer_id = ?";
    /** Per resourceType: is the id (first parameter) the customer's (second)? */
    private static final Map<String, String> OWNED = Map.of("osdRemoteOffice", "SELECT 1 FROM remote_office WHERE id = ? AND customer_id = ?",
            "osdResource", "SELECT 1 FROM resource WHERE id = ? AND customer_id = ?", "shareRepository", REPOSITORY,
            "imageRepository", REPOSITORY + " AND type = 1", "manualDriverRepository", REPOSITORY + " AND type = 2", "automaticDriverRepository", REPOSITORY + " AND type = 3",
            "drivers", "SELECT 1 FROM driver JOIN repository r ON r.id = repository_id WHERE driver.id = ? AND r.customer_id = ?");

    @Context
    ResourceInfo resourceInfo;

    @Override
    public void filter(ContainerRequestContext containerRequestContext) {
        // Only the class annotation counts; the property defaults to true, so any value other than
        // true, in any case, disables the class.
        OSDEnabled osdEnabled = resourceInfo.getResourceClass().getAnnotation(OSDEnabled.class);
        if (osdEnabled != null && osdEnabled.checkOSDEnabled() && !Boolean.parseBoolean(System.getProperty("osd.enabled", "true"))) {
            throw new ForbiddenException(Response.status(403).entity(Map.of("error", "The OS deployer is disabled")).build());
        }
        // Read from the request properties rather than the headers; null when absent.
        String customer = (String) containerRequestContext.getProperty("X-Customer");
        for (OSDValidation validation : resourceInfo.getResourceMethod().getAnnotationsByType(OSDValidation.class)) {
            // A request without X-Customer, or with customer all in any case, skips every
            // ownership check.
            if (!validation.checkCustomerRel() || customer == null || customer.equalsIgnoreCase("all")) {
                continue;
            }
            for (Object id : values(containerRequestContext, validation)) {
                // JAX-RS answers 404 for a value that is not a number
                if (id != null && id.toString().matches("\\d+") && Database.query(OWNED.get(validation.resourceType()), Long.valueOf(id.toString()), customer).isEmpty()) {
                    throw new ForbiddenException(Response.status(403).entity(Map.of("error", validation.resourceType() + " " + id + " is not the customer's")).build());
                }
            }
        }
    }

    private static List values(ContainerRequestContext containerRequestContext, OSDValidation validation) {
        Object value = null;
        if (!validation.pathParam().isEmpty()) {
            value = containerRequestContext.getUriInfo().getPathParameters().getFirst(validation.pathParam());
        } else if (!validation.queryParam().isEmpty()) {
            value = containerRequestContext.getUriInfo().getQueryParameters().getFirst(validation.queryParam());
        } else if (!validation.payload().isEmpty() && containerRequestContext.hasEntity()) {
            ContainerRequest request = (ContainerRequest) containerRequestContext;
            request.bufferEntity(); // so that the resource method reads the body again
            value = request.readEntity(Map.class).get(validation.payload());
        }
        // A JSON array such as repositoryIDs [5, 7] yields both ids to check; a single or absent
        // value is wrapped, and filter skips a null one.
        return value instanceof List ? (List) value : Collections.singletonList(value);
    }
}
