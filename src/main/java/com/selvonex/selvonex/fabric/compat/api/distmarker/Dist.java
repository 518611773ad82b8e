/*
 * Enum with two constants that tell the client apart from a dedicated server.
 */
package com.selvonex.selvonex.fabric.compat.api.distmarker;

public enum Dist {
    CLIENT,
    DEDICATED_SERVER
}
