/*
 * Keeps a bounded server-side queue of short-lived theft animation events and hands each player
 * the events near them. emit describes an event as JSON (caster, kind, colour, origin and anchor
 * points, and the involved entity and its size), queues it, then calls PropertyTheft.broadcast.
 * snapshot filters the queue for one viewer by age, dimension and distance. The queue is static
 * and shared by every player and dimension, and clear empties it.
 */
package com.selvonex.selvonex;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayDeque;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.phys.Vec3;

/** Lightweight replicated Theft choreography. */
public final class TheftPresentation {
    /**
     * Kind codes go into the "kind" field; GIVE and RECALL point the event at the loan's
     * recipient, while every other kind points at its source.
     */
    public static final int STEAL=0,GIVE=1,RECALL=2,RETURN=3,SNAP=4,SELF=5,SWAP=6,DISPERSE=7;
    private record Event(String dimension,Vec3 caster,JsonObject value,long born,int duration){}
    /**
     * Events are appended at the tail, so the oldest sit at the head where trimming removes them.
     */
    private static final ArrayDeque<Event> EVENTS=new ArrayDeque<>();
    private TheftPresentation(){}

    public static void emit(ServerPlayer player,TheftLoan loan,int kind,Vec3 endpoint){
        if(!PowerSettings.b("global.gameplay.animations_enabled"))return;
        long now=player.level().getGameTime();
        int duration=PowerSettings.i("theft.visuals.duration_ticks");
        // Events expire once more than duration+4 ticks old: one born at 100 with duration 20 is
        // dropped when now reaches 125. The queue is then cut to 47 so the new event makes at most
        // 48.
        EVENTS.removeIf(e->now-e.born>e.duration+4);
        while(EVENTS.size()>=48)EVENTS.removeFirst();
        JsonObject value=new JsonObject();
        value.addProperty("id",UUID.randomUUID().toString());
        value.addProperty("caster",player.getUUID().toString());
        value.addProperty("casterId",player.getId());
        // -1 marks a right-handed caster, 1 a left-handed one.
        value.addProperty("leading",player.getMainArm()==HumanoidArm.RIGHT?-1:1);
        value.addProperty("kind",kind);value.addProperty("born",now);value.addProperty("duration",duration);
        value.addProperty("trait",loan==null?"":loan.trait.name());
        // No loan gives a default gold colour. Sun and moon have fixed colours, abilities are
        // coloured by their id prefix, and other traits use the loan's own colour.
        value.addProperty("color",loan==null?0xFFF0C785:loan.trait==TheftTrait.SUN?0xFFFFC26B
            :loan.trait==TheftTrait.MOON?0xFFC5E6FF:loan.trait==TheftTrait.ABILITY?abilityColor(loan.ability):loan.color);
        put(value,"origin",player.position().add(0,player.getBbHeight()*.55,0));
        put(value,"anchor",endpoint);
        Entity entity=loan==null?null:(kind==GIVE||kind==RECALL?PropertyTheft.entity(loan.dimension,loan.recipient):PropertyTheft.entity(loan.dimension,loan.source));
        value.addProperty("entityId",entity==null?-1:entity.getId());
        value.addProperty("entity",entity==null?"":entity.getUUID().toString());
        // Entity size is capped at 3 wide and 4 tall; 1 by 1 is used when there is no entity.
        value.addProperty("width",entity==null?1f:Math.min(3f,entity.getBbWidth()));
        value.addProperty("height",entity==null?1f:Math.min(4f,entity.getBbHeight()));
        // The caster's dimension and position are kept outside the JSON so that snapshot can
        // filter without reading it.
        EVENTS.addLast(new Event(TheftPlatform.dimension(player.level()),player.position(),value,now,duration));
        PropertyTheft.broadcast();
    }

    private static int abilityColor(String id){
        // Only the text before the first dot counts, so "space.portal" uses the space colour;
        // unknown prefixes fall back to a warm default.
        return switch(id.split("\\.")[0]){
            case "frostfire"->0xFFFFA469;case "space"->0xFFB69FFF;case "time"->0xFFF4D77F;
            case "earth"->0xFFD8A579;case "spider"->0xFFB7ECFF;case "status"->0xFF94FFCD;
            case "reality"->0xFFF39BEA;default->0xFFFFC98A;
        };
    }
    /**
     * Writes the vector as three fields named prefix plus X, Y and Z.
     */
    private static void put(JsonObject out,String prefix,Vec3 value){out.addProperty(prefix+"X",value.x);out.addProperty(prefix+"Y",value.y);out.addProperty(prefix+"Z",value.z);}

    public static Vec3 source(ServerPlayer player,TheftLoan loan){
        if(loan.trait==TheftTrait.SUN||loan.trait==TheftTrait.MOON){
            // Sun loans start 28 blocks from the eyes toward the sun; moon loans start at the
            // opposite point.
            Vec3 sun=TheftPlatform.sun(player.level()).scale(loan.trait==TheftTrait.SUN?1:-1);
            return player.getEyePosition().add(sun.scale(28));
        }
        Entity entity=PropertyTheft.entity(loan.dimension,loan.source);
        // Fallback order: the source entity at 55% of its height, then the centre of the source
        // block, then a point 2 blocks ahead of the player's gaze.
        return entity!=null?entity.position().add(0,entity.getBbHeight()*.55,0)
            :loan.sourceBlock!=null?Vec3.atCenterOf(loan.sourceBlock):player.getEyePosition().add(player.getLookAngle().scale(2));
    }
    public static Vec3 recipient(ServerPlayer player,TheftLoan loan){
        Entity entity=PropertyTheft.entity(loan.dimension,loan.recipient);
        // Falls back to one block above the player's feet when there is neither a recipient entity
        // nor a recipient block.
        return entity!=null?entity.position().add(0,entity.getBbHeight()*.55,0)
            :loan.recipientBlock!=null?Vec3.atCenterOf(loan.recipientBlock):player.position().add(0,1,0);
    }

    public static JsonArray snapshot(ServerPlayer player){
        long now=player.level().getGameTime();
        JsonArray out=new JsonArray();
        for(Event event:EVENTS)
            if(now-event.born<=event.duration+4&&event.dimension.equals(TheftPlatform.dimension(player.level()))&&
                event.caster.distanceToSqr(player.position())<128*128)out.add(event.value);
        return out;
    }
    public static void clear(){EVENTS.clear();}
}
