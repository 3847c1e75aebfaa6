// Stand-in for the LinkedIn Mobile SDK (com.linkedin.platform.utils): the permissions a session asks for.
package com.linkedin.platform.utils;

import android.text.TextUtils;

public class Scope {

    public static final String R_BASICPROFILE = "r_basicprofile";
    public static final String R_EMAILADDRESS = "r_emailaddress";

    private final String permissions;

    private Scope(String permissions) {
        this.permissions = permissions;
    }

    /**
     * The LinkedIn SDK builds a Scope from LIPermission objects; here plain permission strings are
     * joined with spaces.
     */
    public static Scope build(String... permissions) {
        return new Scope(TextUtils.join(" ", permissions));
    }

    @Override
    public String toString() {
        return permissions;
    }
}
