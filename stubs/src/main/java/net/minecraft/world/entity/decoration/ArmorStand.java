// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.world.entity.decoration;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/** A stand that holds armour; it never moves by itself. */
public class ArmorStand extends LivingEntity {
    private boolean small;
    private boolean marker;
    private boolean showArms;

    public ArmorStand(EntityType<? extends ArmorStand> type, Level level) {
        super(type, level);
    }

    public ArmorStand(Level level, double x, double y, double z) {
        this(EntityTypes.ARMOR_STAND, level);
        setPos(x, y, z);
        setOldPosAndRot();
    }

    public boolean isSmall() { return small; }
    public void setSmall(boolean small) { this.small = small; }
    public boolean isMarker() { return marker; }
    /**
     * Only the field changes in this stub; in Minecraft a marker or small stand also gets a
     * smaller hit box.
     */
    public void setMarker(boolean marker) { this.marker = marker; }
    public boolean showArms() { return showArms; }
    public void setShowArms(boolean showArms) { this.showArms = showArms; }

    @Override
    public boolean isPushable() { return false; }

    @Override
    public boolean isPickable() { return super.isPickable() && !marker; }

    @Override
    public void aiStep() {
        travel(net.minecraft.world.phys.Vec3.ZERO);
    }
}
