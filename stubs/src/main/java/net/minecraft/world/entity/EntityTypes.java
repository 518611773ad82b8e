// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.world.entity;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.animal.Rabbit;
import net.minecraft.world.entity.animal.golem.IronGolem;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.monster.cubemob.Slime;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.entity.projectile.arrow.ThrownTrident;

/** The vanilla entity types the mod and the launcher use, registered in the entity type registry. */
public final class EntityTypes {
    /**
     * Only these fifteen types are registered in this stub, unlike the game, which registers every
     * vanilla entity type.
     */
    public static final EntityType<Player> PLAYER = register("player",
            EntityType.Builder.<Player>createNothing(MobCategory.MISC).sized(0.6f, 1.8f).eyeHeight(1.62f).noSave().clientTrackingRange(32).updateInterval(2));
    public static final EntityType<Zombie> ZOMBIE = register("zombie",
            EntityType.Builder.<Zombie>of(Zombie::new, MobCategory.MONSTER).sized(0.6f, 1.95f).eyeHeight(1.74f).clientTrackingRange(8));
    public static final EntityType<Skeleton> SKELETON = register("skeleton",
            EntityType.Builder.<Skeleton>of(Skeleton::new, MobCategory.MONSTER).sized(0.6f, 1.99f).eyeHeight(1.74f).clientTrackingRange(8));
    public static final EntityType<Cow> COW = register("cow",
            EntityType.Builder.<Cow>of(Cow::new, MobCategory.CREATURE).sized(0.9f, 1.4f).eyeHeight(1.3f).clientTrackingRange(10));
    public static final EntityType<Rabbit> RABBIT = register("rabbit",
            EntityType.Builder.<Rabbit>of(Rabbit::new, MobCategory.CREATURE).sized(0.49f, 0.6f).eyeHeight(0.59f).clientTrackingRange(8));
    public static final EntityType<Horse> HORSE = register("horse",
            EntityType.Builder.<Horse>of(Horse::new, MobCategory.CREATURE).sized(1.3964844f, 1.6f).eyeHeight(1.52f).clientTrackingRange(10));
    public static final EntityType<IronGolem> IRON_GOLEM = register("iron_golem",
            EntityType.Builder.<IronGolem>of(IronGolem::new, MobCategory.MISC).sized(1.4f, 2.7f).clientTrackingRange(10));
    public static final EntityType<Slime> SLIME = register("slime",
            EntityType.Builder.<Slime>of(Slime::new, MobCategory.MONSTER).sized(0.52f, 0.52f).eyeHeight(0.325f).clientTrackingRange(10));
    public static final EntityType<ArmorStand> ARMOR_STAND = register("armor_stand",
            EntityType.Builder.<ArmorStand>of(ArmorStand::new, MobCategory.MISC).sized(0.5f, 1.975f).eyeHeight(1.7775f).clientTrackingRange(10));
    public static final EntityType<FallingBlockEntity> FALLING_BLOCK = register("falling_block",
            EntityType.Builder.<FallingBlockEntity>of(FallingBlockEntity::new, MobCategory.MISC).sized(0.98f, 0.98f).clientTrackingRange(10).updateInterval(20));
    public static final EntityType<ItemEntity> ITEM = register("item",
            EntityType.Builder.<ItemEntity>of(ItemEntity::new, MobCategory.MISC).sized(0.25f, 0.25f).eyeHeight(0.2125f).clientTrackingRange(6).updateInterval(20));
    public static final EntityType<PrimedTnt> TNT = register("tnt",
            EntityType.Builder.<PrimedTnt>of(PrimedTnt::new, MobCategory.MISC).fireImmune().sized(0.98f, 0.98f).eyeHeight(0.15f).clientTrackingRange(10).updateInterval(10));
    public static final EntityType<Arrow> ARROW = register("arrow",
            EntityType.Builder.<Arrow>of(Arrow::new, MobCategory.MISC).sized(0.5f, 0.5f).eyeHeight(0.13f).clientTrackingRange(4).updateInterval(20));
    public static final EntityType<ThrownTrident> TRIDENT = register("trident",
            EntityType.Builder.<ThrownTrident>of(ThrownTrident::new, MobCategory.MISC).sized(0.5f, 0.5f).eyeHeight(0.13f).clientTrackingRange(4).updateInterval(20));
    public static final EntityType<FishingHook> FISHING_BOBBER = register("fishing_bobber",
            EntityType.Builder.<FishingHook>of(FishingHook::new, MobCategory.MISC).noSave().noSummon().sized(0.25f, 0.25f).clientTrackingRange(4).updateInterval(5));

    static {
        // Default attributes exist here for just these nine types; in the game every living entity
        // type has a default attribute table.
        net.minecraft.world.entity.ai.attributes.DefaultAttributes.put(PLAYER, Player.createAttributes().build());
        net.minecraft.world.entity.ai.attributes.DefaultAttributes.put(ZOMBIE, Zombie.createAttributes().build());
        net.minecraft.world.entity.ai.attributes.DefaultAttributes.put(SKELETON, Skeleton.createAttributes().build());
        net.minecraft.world.entity.ai.attributes.DefaultAttributes.put(COW, Cow.createAttributes().build());
        net.minecraft.world.entity.ai.attributes.DefaultAttributes.put(RABBIT, Rabbit.createAttributes().build());
        net.minecraft.world.entity.ai.attributes.DefaultAttributes.put(HORSE, Horse.createAttributes().build());
        net.minecraft.world.entity.ai.attributes.DefaultAttributes.put(IRON_GOLEM, IronGolem.createAttributes().build());
        net.minecraft.world.entity.ai.attributes.DefaultAttributes.put(SLIME, Slime.createAttributes().build());
        net.minecraft.world.entity.ai.attributes.DefaultAttributes.put(ARMOR_STAND, LivingEntity.createLivingAttributes().build());
    }

    private EntityTypes() {}

    /** Loading this class registers the entries; calling this only makes sure it has loaded. */
    public static void bootstrap() {
    }

    private static <T extends Entity> EntityType<T> register(String name, EntityType.Builder<T> builder) {
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, EntityType.vanillaKey(name).identifier(),
                builder.build(EntityType.vanillaKey(name)));
    }
}
