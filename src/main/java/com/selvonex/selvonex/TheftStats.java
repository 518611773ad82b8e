/*
 * Computes stolen stat values for speed, jump, attack damage and knockback-resistance loans.
 * capture stores on a loan the fraction the source keeps and the potency the recipient gains,
 * based on a snapshot of the source's stat. term finds the matching loan again for an entity.
 * attribute and jump combine a base value with those terms.
 */
package com.selvonex.selvonex;

import com.selvonex.selvonex.client.TheftClient;
import com.selvonex.selvonex.mixin.TheftJumpAccess;

import java.util.Objects;
import java.util.Set;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;

public final class TheftStats {
    private TheftStats(){}

    public static boolean supports(TheftTrait trait){
        // Only these four traits have stat effects; capture does nothing for the others.
        return Set.of(TheftTrait.SPEED,TheftTrait.JUMP,TheftTrait.SHARP,TheftTrait.KNOCKBACK).contains(trait);
    }

    public static void capture(TheftLoan loan,Entity source){
        if(!supports(loan.trait))return;
        // The key is built from the lower-cased trait name, for example
        // "theft.speed.source_retention".
        loan.retention=PowerSettings.d("theft."+loan.trait.name().toLowerCase()+".source_retention");
        double snapshot=switch(loan.trait){
            // Defaults used when the source is not a living entity.
            case SPEED->0.1;case JUMP->0.42;case SHARP->8;case KNOCKBACK->0.8;default->0;
        };
        if(source instanceof LivingEntity living)snapshot=switch(loan.trait){
            case SPEED->living.getAttribute(Attributes.MOVEMENT_SPEED)==null?0.1:living.getAttributeValue(Attributes.MOVEMENT_SPEED);
            case JUMP->((TheftJumpAccess)living).powers$jumpPower();
            case SHARP->living.getAttribute(Attributes.ATTACK_DAMAGE)==null?8:living.getAttributeValue(Attributes.ATTACK_DAMAGE);
            case KNOCKBACK->living.getAttribute(Attributes.KNOCKBACK_RESISTANCE)==null?0:living.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE);
            default->0.0;
        };
        // Potency is the stolen share, snapshot times (1 - retention), clamped to 0..cap, and a
        // non-finite snapshot gives 0. For example, speed 0.1 with retention 0.6 gives 0.04.
        loan.potency=Math.max(0,Math.min(cap(loan.trait),Double.isFinite(snapshot)?snapshot*(1-loan.retention):0));
    }
    public static double cap(TheftTrait trait){return PowerSettings.d("theft."+trait.name().toLowerCase()+".maximum_bonus");}

    public static double term(LivingEntity target,TheftTrait trait,boolean source){
        // Client-side entities read values from the client's cached copy instead of the loan list.
        if(target.level().isClientSide())return TheftClient.statTerm(target.getUUID(),trait,source);
        // The first loan in the same dimension matching the trait and role wins, and loans whose
        // source is also the recipient are skipped. A source gets the retention multiplier; a
        // recipient gets potency times trait strength, capped.
        for(TheftLoan loan:PropertyTheft.loans())
            if(loan.trait==trait&&TheftPlatform.dimension(target.level()).equals(loan.dimension)&&
                target.getUUID().equals(source?loan.source:loan.recipient)&&!Objects.equals(loan.source,loan.recipient))
                return source?loan.retention:Math.min(cap(trait),loan.potency*TheftCatalogue.strength(trait));
        // Without a loan, the multiplier is 1 and the bonus is 0, which leaves stats unchanged.
        return source?1:0;
    }

    public static double attribute(LivingEntity target,String path,double base){
        // The attribute is found by a substring of its path; any other attribute returns its base
        // value.
        TheftTrait trait=path.contains("movement_speed")?TheftTrait.SPEED:path.contains("knockback_resistance")?TheftTrait.KNOCKBACK
            :path.contains("attack_damage")?TheftTrait.SHARP:null;
        if(trait==null)return base;
        // The base is scaled by what the entity keeps as a source, plus any bonus it receives. For
        // example, base 0.1 with retention 0.4 and no bonus gives 0.04.
        double value=base*term(target,trait,true)+term(target,trait,false);
        if(trait==TheftTrait.SPEED&&TheftProperties.siphoning(target))value*=0.45;
        // Knockback resistance is clamped to 0..1; the other stats are only floored at 0.
        return trait==TheftTrait.KNOCKBACK?Math.max(0,Math.min(1,value)):Math.max(0,value);
    }

    public static float jump(LivingEntity target,float fullArc){return jump(target,fullArc,1);}
    /** The stolen jump bonus is scaled by the charge, clamped to 0..1. */
    public static float jump(LivingEntity target,float fullArc,float charge){
        // The full arc is scaled by the source multiplier, and the recipient bonus is scaled by
        // the charge. For example, arc 0.42, multiplier 1, bonus 0.2 and charge 0.5 give 0.52.
        return (float)Math.max(0,fullArc*term(target,TheftTrait.JUMP,true)+Math.max(0,Math.min(1,charge))*term(target,TheftTrait.JUMP,false));
    }
}
