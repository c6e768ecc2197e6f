// Stand-in for the framework's signed-in user: a name and nothing more.
package com.me.ems.framework.uac.api.v1.model;

import java.security.Principal;

public class User implements Principal {
    private final String name;

    public User(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }
}
