/*
 * Curves over age for boost visuals, each a rising term times one minus a falling term starting at
 * 18.
 */
package com.selvonex.selvonex;

public final class PowerBoostShape{
 private PowerBoostShape(){}
 public static float gesture(float age){return age<0?0:HellfireShape.smooth(age/3)*(1-HellfireShape.smooth((age-18)/8));}
 /**
  * Strength/3 is clamped to 0..8, giving 0.75 to 1.0.
  */
 public static float intensity(int strength){return .75f+Math.clamp(strength/3f,0,8)*.03125f;}
 public static float fade(float age){return age<0?0:HellfireShape.smooth(age/2)*(1-HellfireShape.smooth((age-18)/14));}
}
