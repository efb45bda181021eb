package base;

import unnamed.Skill;

/**
 * The numbers of the player or a Mob.
 */
public final class Stats {
    public int id;
    public int encounter;
    /**
     * Values by position in GameData.attributeIds.
     */
    public int[] attributes;
    public int[] ratings;
    public Skill[] cooldowns;
    public int[][][] slots;
}
