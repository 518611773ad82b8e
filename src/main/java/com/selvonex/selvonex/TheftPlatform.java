/*
 * Static helpers that wrap game-API calls for the theft power: the power flag attachment, item
 * JSON codecs, custody markers and unbreakable bindings on items, per-player cooldown deadlines,
 * hand-slot access, effect lookup by id path, leashing and the resistance passive. The item
 * helpers work on a copy and return it, so callers must store the returned stack. The effect
 * helpers resolve a bare path with a registry scan. When no effect matches, they do nothing or
 * answer false or 0.
 */
package com.selvonex.selvonex;

import com.google.gson.JsonElement;
import com.mojang.serialization.JsonOps;
import com.selvonex.selvonex.fabric.FabricEntityData;
import com.selvonex.selvonex.mixin.EnemyPlayerListAccess;

import java.nio.charset.StandardCharsets;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Unit;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Leashable;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class TheftPlatform {
    public static String dimension(Level level){return level.dimension().identifier().toString();}
    public static boolean hasPower(Player player){return ModAttachments.get(player,ModAttachments.HAS_THEFT_POWER.get());}
    public static void grant(Player player,boolean value){ModAttachments.set(player,ModAttachments.HAS_THEFT_POWER.get(),value);}

    public static JsonElement encode(ItemStack item,ServerLevel level){
        // RegistryOps lets registry-backed components encode by id; a failed encode has no result,
        // so orElseThrow raises a NoSuchElementException instead of returning null.
        return ItemStack.CODEC.encodeStart(RegistryOps.create(JsonOps.INSTANCE,level.registryAccess()),item).result().orElseThrow();
    }
    public static ItemStack decode(JsonElement data,ServerLevel level){
        return ItemStack.CODEC.parse(RegistryOps.create(JsonOps.INSTANCE,level.registryAccess()),data).result().orElseThrow();
    }
    /**
     * The unbreakable flag added here is undone by unbind, which restores whatever flag the
     * original stack had.
     */
    public static ItemStack boundCopy(ItemStack item){
        ItemStack copy=item.copy();
        copy.set(DataComponents.UNBREAKABLE,Unit.INSTANCE);
        return copy;
    }
    public static String marker(ItemStack item){
        // Returns an empty string when the stack has no custom data or the custody key is absent.
        return item.getOrDefault(DataComponents.CUSTOM_DATA,CustomData.EMPTY).copyTag().getStringOr("selvonex:theft_custody","");
    }
    public static ItemStack mark(ItemStack item,String value){
        ItemStack copy=item.copy();
        // copyTag gives a detached tag, so the input stack's custom data is not changed; other
        // keys in it are carried over.
        CompoundTag tag=copy.getOrDefault(DataComponents.CUSTOM_DATA,CustomData.EMPTY).copyTag();
        tag.putString("selvonex:theft_custody",value);
        copy.set(DataComponents.CUSTOM_DATA,CustomData.of(tag));
        return copy;
    }
    public static ItemStack unmark(ItemStack item){
        ItemStack copy=item.copy();
        CompoundTag tag=copy.getOrDefault(DataComponents.CUSTOM_DATA,CustomData.EMPTY).copyTag();
        tag.remove("selvonex:theft_custody");
        // Dropping the component when nothing is left makes an unmarked stack look like one that
        // never had custom data, rather than one with an empty tag.
        if(tag.isEmpty())copy.remove(DataComponents.CUSTOM_DATA);
        else copy.set(DataComponents.CUSTOM_DATA,CustomData.of(tag));
        return copy;
    }
    /**
     * Reverses boundCopy plus mark: the marker is stripped, and the unbreakable flag follows the
     * original. If the original had it, its value is kept; otherwise the flag added while bound is
     * removed.
     */
    public static ItemStack unbind(ItemStack bound,ItemStack original){
        ItemStack result=unmark(bound);
        if(original.has(DataComponents.UNBREAKABLE))result.set(DataComponents.UNBREAKABLE,original.get(DataComponents.UNBREAKABLE));
        else result.remove(DataComponents.UNBREAKABLE);
        return result;
    }

    /**
     * The player list is cast to a mixin accessor, so this relies on that mixin being applied to
     * the server's player list.
     */
    public static void savePlayer(ServerPlayer player){((EnemyPlayerListAccess)player.level().getServer().getPlayerList()).powers$saveEnemy(player);}

    public static long cooldown(ServerPlayer player,String name){
        // A cooldown that was never set reads as 0.
        return FabricEntityData.get(player).getCompoundOrEmpty("selvonex:cooldowns").getLongOr(name,0L);
    }
    public static void cooldown(ServerPlayer player,String name,long until){
        CompoundTag data=FabricEntityData.get(player).getCompoundOrEmpty("selvonex:cooldowns");
        // Max keeps the later deadline, so a cooldown can only be extended: stored 500 and new 300
        // stays 500. The compound is written back because getCompoundOrEmpty may hand back a fresh
        // empty compound that is not attached.
        data.putLong(name,Math.max(until,data.getLongOr(name,0L)));
        FabricEntityData.get(player).put("selvonex:cooldowns",data);
    }

    public static Vec3 sun(Level level){
        // The angle is in degrees and the vector lies in the X–Y plane: 0 degrees gives (0,1,0),
        // straight up, and 90 degrees gives (-1,0,0).
        double angle=Math.toRadians(level.environmentAttributes().getDimensionValue(EnvironmentAttributes.SUN_ANGLE));
        return new Vec3(-Math.sin(angle),Math.cos(angle),0);
    }
    /**
     * needsSync marks the entity so the new velocity is sent to clients instead of being kept only
     * on the server.
     */
    public static void impulse(Entity entity,Vec3 motion){entity.setDeltaMovement(motion);entity.needsSync=true;}
    public static ServerLevel level(ServerPlayer player){return player.level();}
    public static ItemStack rawHand(LivingEntity entity){
        // For players this reads the selected inventory slot directly rather than going through
        // the main-hand accessor.
        return entity instanceof Player player?player.getInventory().getItem(player.getInventory().getSelectedSlot()):entity.getMainHandItem();
    }

    /** Whether the item encodes and stays within the configured serialized size limit. */
    public static boolean canSerialize(ItemStack item,ServerLevel level){
        // The size counts the UTF-8 bytes of the compact JSON text. Any RuntimeException,
        // including a failed encode, counts as not serializable.
        try{return encode(item,level).toString().getBytes(StandardCharsets.UTF_8).length<=PowerSettings.i("theft.item.maximum_serialized_bytes");}
        catch(RuntimeException ignored){return false;}
    }
    /** Physical hand slot: the selected hotbar slot for the main hand and `40` for the off hand. */
    public static ItemStack rawHand(Player player,InteractionHand hand){
        return player.getInventory().getItem(hand==InteractionHand.MAIN_HAND?player.getInventory().getSelectedSlot():40);
    }
    public static void rawHand(Player player,InteractionHand hand,ItemStack item){
        // Uses the same slot mapping as the getter above, so a read followed by a write touches
        // the same slot.
        player.getInventory().setItem(hand==InteractionHand.MAIN_HAND?player.getInventory().getSelectedSlot():40,item);
    }
    /**
     * Both conditions must hold: global world-destruction prevention must be off and snapback
     * block modification must be on.
     */
    public static boolean breakingAllowed(){return !PowerSettings.b("global.gameplay.prevent_world_destruction")&&PowerSettings.b("theft.snapback.modify_blocks");}
    public static boolean hasEffect(LivingEntity entity,String id){
        Holder<net.minecraft.world.effect.MobEffect> effect=effect(id);
        return effect!=null&&entity.hasEffect(effect);
    }
    public static int effectDuration(LivingEntity entity,String id){
        Holder<net.minecraft.world.effect.MobEffect> effect=effect(id);
        MobEffectInstance instance=effect==null?null:entity.getEffect(effect);
        // Gives 0 both for an unknown id and for an effect that is not active.
        return instance==null?0:instance.getDuration();
    }
    public static int effectAmplifier(LivingEntity entity,String id){
        Holder<net.minecraft.world.effect.MobEffect> effect=effect(id);
        MobEffectInstance instance=effect==null?null:entity.getEffect(effect);
        return instance==null?0:instance.getAmplifier();
    }
    public static void removeEffect(LivingEntity entity,String id){
        Holder<net.minecraft.world.effect.MobEffect> effect=effect(id);
        if(effect!=null)entity.removeEffect(effect);
    }
    public static void applyEffect(LivingEntity entity,String id,int duration,int amplifier){
        Holder<net.minecraft.world.effect.MobEffect> effect=effect(id);
        // The effect is non-ambient, shows no particles and shows its icon.
        if(effect!=null)entity.addEffect(new MobEffectInstance(effect,duration,amplifier,false,false,true));
    }
    public static String voice(Entity entity){
        String type=TheftCatalogue.type(entity);
        // The suffixes are tried in this order under the minecraft namespace, and the first
        // registered sound wins. For example, type "cow" gives "minecraft:entity.cow.ambient" if
        // that sound exists. If none is registered, an empty string is returned.
        for(String suffix:new String[]{"ambient","hurt","breath"}){
            String key="entity."+type+"."+suffix;
            Identifier id=Identifier.fromNamespaceAndPath("minecraft",key);
            if(net.minecraft.core.registries.BuiltInRegistries.SOUND_EVENT.containsKey(id))return "minecraft:"+key;
        }
        return "";
    }
    public static void storedSound(ServerLevel level,Vec3 point,String id,float volume,float pitch){
        // Empty ids and a disabled "theft.give" sound channel play nothing; the volume is scaled
        // by that channel's gain.
        if(id.isEmpty()||!PowerSoundscape.enabled("theft.give"))return;
        FX.sound(level,point.x,point.y,point.z,SoundEvent.createVariableRangeEvent(Identifier.parse(id)),volume*PowerSoundscape.gain("theft.give",0),pitch);
    }

    private static Holder<net.minecraft.world.effect.MobEffect> effect(String id){
        // Linear scan that matches on path only, ignoring the namespace, so the first matching
        // entry in registry iteration order is returned.
        for(var entry:net.minecraft.core.registries.BuiltInRegistries.MOB_EFFECT.entrySet())
            if(entry.getKey().identifier().getPath().equals(id))return net.minecraft.core.registries.BuiltInRegistries.MOB_EFFECT.wrapAsHolder(entry.getValue());
        return null;
    }

    /**
     * The cast assumes the victim is in a server level.
     */
    public static void hit(LivingEntity victim,DamageSource source,float damage){victim.hurtServer((ServerLevel)victim.level(),source,damage);}
    /**
     * Entities that cannot be leashed report no holder.
     */
    public static Entity leashHolder(Entity entity){return entity instanceof Leashable leashable?leashable.getLeashHolder():null;}
    public static void unleash(Entity entity){if(entity instanceof Leashable leashable)leashable.removeLeash();}
    public static void leash(Entity entity,Entity holder){if(entity instanceof Leashable leashable)leashable.setLeashedTo(holder,true);}

    public static void refreshResistance(ServerPlayer player){
        Holder<MobEffect> resistance=MobEffects.RESISTANCE;
        // Resistance is granted only while the player has the power and both the passives and
        // resistance settings are on.
        boolean enabled=hasPower(player)&&PowerSettings.b("theft.general.passives_enabled")&&PowerSettings.b("theft.general.resistance_enabled");
        if(!enabled){PowerEffects.remove(player,"theft",resistance);return;}
        // While hardness is stolen from this player, any resistance effect is removed outright,
        // whoever added it.
        if(TheftPhysics.source(player,TheftTrait.HARDNESS)){player.removeEffect(resistance);return;}
        MobEffectInstance current=player.getEffect(resistance);
        int desired=PowerSettings.i("theft.general.resistance_amplifier");
        // A resistance effect this power owns at a different amplifier is removed and re-read, so
        // a changed amplifier setting replaces it.
        if(current!=null&&PowerEffects.owned(player,resistance)&&current.getAmplifier()!=desired){
            PowerEffects.remove(player,"theft",resistance);current=player.getEffect(resistance);
        }
        // Only adds when there is none or the current one is weaker; duration -1 makes it last
        // indefinitely. With desired 1 and an unowned level-2 resistance, nothing is added.
        if(current==null||current.getAmplifier()<desired)
            PowerEffects.add(player,"theft",new MobEffectInstance(resistance,-1,desired,false,false,true));
    }
    public static boolean effectOwned(LivingEntity entity,String id){
        // True only if the id resolves and PowerEffects records that effect as owned on the
        // entity.
        var effect=effect(id);return effect!=null&&PowerEffects.owned(entity,effect);
    }
}
