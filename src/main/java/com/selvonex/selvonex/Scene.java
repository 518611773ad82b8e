/*
 * Immutable pairing of an animation director style with an integer kind.
 */
package com.selvonex.selvonex;

import com.selvonex.selvonex.client.AnimationDirector;

record Scene(AnimationDirector.Style style, int kind) {
}
