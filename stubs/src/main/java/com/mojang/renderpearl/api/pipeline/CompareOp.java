// Stand-in for the host (Blaze3D), written from the mod's calls; not the real game.
package com.mojang.renderpearl.api.pipeline;

public enum CompareOp {
    ALWAYS_PASS, LESS_THAN, LESS_THAN_OR_EQUAL, EQUAL, NOT_EQUAL, GREATER_THAN_OR_EQUAL, GREATER_THAN, NEVER_PASS;

    public boolean test(float incoming, float stored) {
        return switch (this) {
            case ALWAYS_PASS -> true;
            case LESS_THAN -> incoming < stored;
            case LESS_THAN_OR_EQUAL -> incoming <= stored;
            case EQUAL -> incoming == stored;
            case NOT_EQUAL -> incoming != stored;
            case GREATER_THAN_OR_EQUAL -> incoming >= stored;
            case GREATER_THAN -> incoming > stored;
            case NEVER_PASS -> false;
        };
    }
}
