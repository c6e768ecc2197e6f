package com.me.osd.common.api;

import javax.ws.rs.ApplicationPath;

import org.glassfish.jersey.server.ResourceConfig;

/** The controller and every filter of com.me, stubs/ included. */
@ApplicationPath("api")
public class OSDApplication extends ResourceConfig {
    public OSDApplication() {
        packages("com.me");
    }
}
