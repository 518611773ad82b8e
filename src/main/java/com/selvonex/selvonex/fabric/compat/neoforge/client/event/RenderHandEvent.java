/*
 * Hand-render context whose values are all fixed at construction and returned unchanged by
 * getters. The cancel flag is inherited from Event, so handlers can mark the render as canceled.
 * The caller then decides what that means.
 */
package com.selvonex.selvonex.fabric.compat.neoforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;
import com.selvonex.selvonex.fabric.client.MultiBufferSource;
import com.selvonex.selvonex.fabric.compat.neoforge.event.Event;

import net.minecraft.world.InteractionHand;

public final class RenderHandEvent extends Event {
    private final InteractionHand hand;
    private final PoseStack pose;
    private final MultiBufferSource buffers;
    /**
     * Partial tick as given, with no range enforced.
     */
    private final float partial;
    /**
     * Packed light stays as the caller's single int and is not unpacked here.
     */
    private final int light;
    private final float swing;
    private final float equip;

    /**
     * Arguments are stored without null or range checks. The getters return these same references,
     * so changes a handler makes to the pose stack are seen by the code that built the event.
     */
    public RenderHandEvent(InteractionHand hand, PoseStack pose, MultiBufferSource buffers, float partial, int light, float swing, float equip) {
        this.hand = hand;
        this.pose = pose;
        this.buffers = buffers;
        this.partial = partial;
        this.light = light;
        this.swing = swing;
        this.equip = equip;
    }

    public InteractionHand getHand() {
        return hand;
    }

    public PoseStack getPoseStack() {
        return pose;
    }

    public MultiBufferSource getMultiBufferSource() {
        return buffers;
    }

    public float getPartialTick() {
        return partial;
    }

    public int getPackedLight() {
        return light;
    }

    public float getSwingProgress() {
        return swing;
    }

    public float getEquipProgress() {
        return equip;
    }
}
