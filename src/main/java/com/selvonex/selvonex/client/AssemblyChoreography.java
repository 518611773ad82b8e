/*
 * Envelope curves for an assembly animation, each taking the same age. Every breakpoint is written
 * as a tick count over 20, so age is in units of 20 ticks. pulse multiplies a smoothstep rise from
 * start to peak by one minus a smoothstep fall from hold to end, giving 0, a plateau at 1, then 0.
 * barrel, cannonKick and shieldHit instead begin near 1 and decay, with a smaller pulse layered on
 * top, and return 0 for negative age.
 */
package com.selvonex.selvonex.client;

final class AssemblyChoreography {
    private AssemblyChoreography() {}

    static float ease(float value) {
        float t = Math.max(0f, Math.min(1f, value));
        return t * t * (3f - 2f * t);
    }

    static float pulse(float age, float start, float peak, float hold, float end) {
        // When peak equals hold the plateau is a single instant: windup at age 27/20 has a rise of
        // 1 and a fall of ease(0) = 0, giving exactly 1.
        return ease((age - start) / (peak - start)) * (1f - ease((age - hold) / (end - hold)));
    }

    static float windup(float age) { return pulse(age, 0f, 27f / 20f, 27f / 20f, 57f / 20f); }
    static float punch(float age) { return pulse(age, 21f / 20f, 60f / 20f, 76f / 20f, 150f / 20f); }
    static float rebound(float age) { return pulse(age, 62f / 20f, 89f / 20f, 89f / 20f, 174f / 20f); }
    static float bladeCut(float age) { return pulse(age, 28f / 20f, 73f / 20f, 89f / 20f, 178f / 20f); }
    static float bladeFollow(float age) { return pulse(age, 58f / 20f, 104f / 20f, 104f / 20f, 180f / 20f); }
    static float barrel(float age) {
        // The subtracted pulse can push the curve below zero: at age 82/20 the decay term is 0 and
        // the pulse is about 0.58, giving about -0.08.
        return age < 0f ? 0f : 1f - ease(age / (82f / 20f)) - 0.14f * pulse(age, 62f / 20f, 98f / 20f, 98f / 20f, 148f / 20f);
    }
    static float cannonKick(float age) {
        return age < 0f ? 0f : 0.62f * (1f - ease(age / (116f / 20f))) + 0.38f * pulse(age, 0f, 22f / 20f, 22f / 20f, 122f / 20f);
    }
    static float shieldHit(float age) {
        return age < 0f ? 0f : 1f - ease(age / (84f / 20f)) - 0.21f * pulse(age, 46f / 20f, 90f / 20f, 90f / 20f, 144f / 20f);
    }
    /**
     * The second, subtracted pulse makes landing dip negative late in the animation, after the
     * first pulse has faded.
     */
    static float landing(float age) { return pulse(age, 0f, 27f / 20f, 27f / 20f, 114f / 20f) - 0.24f * pulse(age, 86f / 20f, 124f / 20f, 124f / 20f, 190f / 20f); }
    static float takeoff(float age) { return pulse(age, 0f, 29f / 20f, 42f / 20f, 152f / 20f); }
}
