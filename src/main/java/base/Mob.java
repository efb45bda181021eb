package base;

import java.io.DataInputStream;
import java.io.IOException;

import unnamed.GameData;
import unnamed.Skill;

/**
 * An enemy in a fight: it walks at the player and strikes him each time the cooldown of its kind-12
 * attack skill has run out. Its sheet id plus one is how it lies once beaten.
 */
public final class Mob extends Entity {
    public Stats stats = new Stats();
    public int slot;
    public int state;
    private int sheet;

    /**
     * Reads short id (also its drop table), x, y, sheet, hp, attack and its attack skill's id.
     */
    Mob(DataInputStream in, int slot) throws IOException {
        this.slot = slot;
        stats.id = in.readShort();
        posX = in.readShort();
        posY = in.readShort();
        sheet = in.readShort();
        cell = anchor = GameData.load((short) sheet, 0);
        stats.attributes = new int[GameData.attributeIds.length];
        stats.ratings = new int[stats.attributes.length];
        stats.attributes[GameData.indexOf(GameData.attributeIds, (byte) 0)] = in.readShort();
        stats.ratings[GameData.indexOf(GameData.attributeIds, (byte) 6)] = in.readShort();
        stats.cooldowns = new Skill[] { copy(in.readShort()) };
    }

    /**
     * Its own copy of attack skill id, so each one's cooldown runs apart; it starts running.
     */
    static Skill copy(short id) {
        Skill skill = GameData.getSkill(id);
        Skill attack = new Skill();
        attack.id = skill.id;
        attack.kind = skill.kind;
        attack.cooldown = attack.cooldownMax = skill.cooldownMax;
        return attack;
    }

    /**
     * Walks 2 px a tick at the player until he is in reach, then strikes with its attack whenever
     * the cooldown (counted down by tickSkills) is over, and starts it again. The player at 0 hp
     * ends the game.
     */
    protected void update() {
        if (dead) {
            return;
        }
        Player2 player = GameScreen.player;
        int dx = player.posX - posX;
        int dy = player.posY - posY;
        int stepX = dx > 24 ? 2 : dx < -24 ? -2 : 0;
        int stepY = dy > 16 ? 2 : dy < -16 ? -2 : 0;
        Skill attack = stats.cooldowns[0];
        if (stepX != 0 || stepY != 0) {
            posX += stepX;
            posY += stepY;
            Flow.screen.addRenderable(false, null);
        } else if (attack.cooldown == 0) {
            attack.cooldown = attack.cooldownMax;
            int[] hp = player.stats.attributes;
            int i = GameData.indexOf(GameData.attributeIds, (byte) 0);
            hp[i] = Math.max(0, hp[i] - stats.ratings[GameData.indexOf(GameData.attributeIds, (byte) 6)]);
            if (hp[i] == 0) {
                Flow.goTo(31);
            }
        }
    }

    /**
     * At 0 hp it lies down, rolls its drop table and sends two orbs that swing out to either side
     * and fly into the player, who keeps it as his target until the last one arrives.
     */
    void fall() {
        dead = true;
        cell = GameData.load((short) (sheet + 1), 0);
        GameScreen.applyDrops(GameData.getDropTable((short) stats.id, false));
        for (int i = 0; i < 2; i++) {
            Homing orb = new Homing();
            orb.posX = orb.startX = posX;
            orb.posY = orb.startY = posY;
            // The swing runs 180 px, so it goes towards the wider side of the map.
            orb.direction = posX < GameScreen.map.width / 2 ? 3 : 2;
            orb.state = i;
            orb.startTime = System.currentTimeMillis();
            orb.waiting = true;
            orb.cell = GameData.load((short) 312, 0);
            GameScreen.player.activeObjects.addElement(orb);
        }
        GameScreen.player.target = this;
    }

    protected void onCollide(int x, int y, int value, Player2 other, boolean first, boolean second) {
    }

    protected void onKey(int keyCode, boolean pressed) {
    }

    protected void onPointer(int x, int y, int width, int height) {
    }
}
