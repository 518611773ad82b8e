/*
 * ComputeCameraAngles holds pitch, yaw and roll that handlers may read and overwrite, plus a
 * partial tick that cannot change. Roll is not a constructor argument, so it stays 0 until setRoll
 * is called.
 */
package com.selvonex.selvonex.fabric.compat.neoforge.client.event;

public final class ViewportEvent {
    public static final class ComputeCameraAngles {
        private float roll;
        private float pitch;
        private float yaw;
        private final float partial;

        /**
         * Setters do no clamping or wrapping, so getters return values exactly as last set.
         */
        public ComputeCameraAngles(float pitch, float yaw, float partial) {
            this.pitch = pitch;
            this.yaw = yaw;
            this.partial = partial;
        }

        public float getRoll() {
            return roll;
        }

        public void setRoll(float value) {
            this.roll = value;
        }

        public float getPitch() {
            return pitch;
        }

        public void setPitch(float value) {
            this.pitch = value;
        }

        public float getYaw() {
            return yaw;
        }

        public void setYaw(float value) {
            this.yaw = value;
        }

        public float getPartialTick() {
            return partial;
        }
    }
}
