package dev.qualeza.mindworks.dementia.client;

import dev.qualeza.mindworks.client.Clarity;
import dev.qualeza.mindworks.client.Distortions;
import dev.qualeza.mindworks.client.RememberSquares;
import dev.qualeza.mindworks.dementia.MindworksDementia;
import dev.qualeza.mindworks.dementia.client.visual.TangleVisuals;
import dev.qualeza.mindworks.dementia.net.TangleEchoPetPayload;
import dev.qualeza.mindworks.dementia.net.TangleNoticePayload;
import dev.qualeza.mindworks.dementia.tangle.TangleFlame;
import dev.qualeza.mindworks.entity.MindworksEntities;
import dev.qualeza.mindworks.entity.ShadowEntity;
import dev.qualeza.mindworks.net.StressPayload;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.animal.Cat;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Client-side shadow figures in the Tangle.
 *
 * <p>Plain shadows and echoes of the owner are spawned 10 to 40 blocks from the player, each
 * given a {@link Kind behaviour} to act out, and faded out when they expire, stray too far or
 * come too close. Clicking an echo shows a message about the owner and makes nearby echoes
 * point the way; sneak-using a pet or its echo pets it.</p>
 */
public final class TangleShadows {

    private static final int MAX = 18;
    private static final int MAX_ECHOES = 10;
    private static final int SPAWN_INTERVAL = 10;
    private static final float ECHO_ALPHA_MIN = 0.6F;
    private static final float ECHO_ALPHA_MAX = 0.85F;
    private static final float LIFE_CHANCE = 0.55F;
    private static final float ECHO_LIFE_CHANCE = 0.75F;
    /**
     * Indexed by TangleLife.Kind ordinal, with a total of 12.
     */
    private static final int[] LIFE_WEIGHTS = {3, 2, 2, 2, 1, 2};
    private static final double MIN_DISTANCE = 10.0;
    private static final double MAX_DISTANCE = 40.0;
    /**
     * 56² = 3136. This leaves 16 blocks beyond the 40-block spawn ring before a figure fades.
     */
    private static final double GONE_DISTANCE_SQ = (double) 56.0F * (double) 56.0F;
    /** Search radius for memory flames an echo can point to. */
    private static final double MEMORY_SEEN = 96.0F;
    private static final double TOO_CLOSE_SQ = 3.0 * 3.0;
    private static final double WALK_SPEED = 0.05;
    private static final double RISE_SPEED = 0.02;
    private static final int LOOP_TICKS = 60;
    private static final int FADE_TICKS = 30;
    private static final int GROUND_Y = 64;
    private static final int MIN_ID = -1297809408;
    private static final int TRAIL = 5;
    private static final double TRAIL_STEP_SQ = 0.2 * 0.2;
    private static final List<Figure> FIGURES = new ArrayList<>();
    private static final Map<ShadowEntity, Float> ECHO_ALPHA = new HashMap<>();
    private static final Map<ShadowEntity, TangleEchoRenderer.Face> FACES = new HashMap<>();
    private static final Map<ShadowEntity, TamableAnimal> PETS = new HashMap<>();
    /**
     * Indexed by Face ordinal. The weights sum to 100.
     */
    private static final int[] FACE_WEIGHTS = {45, 35, 20};
    private static ClientLevel world;
    /**
     * Figures and pets share this counter, and every use decrements it, so each client-side entity
     * here gets its own id.
     */
    private static int nextId = MIN_ID;
    private static int cooldown;

    /** The entity the server asked figures to watch, and for how many more ticks. */
    private static int watched = -1;
    private static int watchTicks;

    /** Action state, so one click is one event rather than one per frame. */
    private static boolean usePressed;
    private static boolean attackPressed;

    /** Ticks until the next prompt may appear. */
    private static int messageCooldown;

    private static final float REMEMBER_RATE = 0.5F;
    private static final double STILL_SQ = 1e-05;
    private static final float STILL_LIMBS = 0.05F;
    private static final float REMEMBER_LOOKING_RATE = 1.6F;
    private static final int GATHER_TICKS = 25;
    private static final float GATHER_RATE = 4.0F;

    private TangleShadows() {
    }

    public static void init() {
        ClientPlayNetworking.registerGlobalReceiver(TangleNoticePayload.ID, (payload, context) -> {
            watched = payload.entityId();
            watchTicks = payload.ticks();
            TangleAmbience.hush(payload.ticks());
        });
        ClientTickEvents.END_CLIENT_TICK.register(TangleShadows::tick);
    }

    public static boolean inTangle(ClientLevel w) {
        return w != null && w.dimension() == MindworksDementia.TANGLE;
    }

    /** The face an echo shows, or null when there is none (or Clarity is on). */
    public static TangleEchoRenderer.Face face(ShadowEntity entity) {
        return Clarity.isClear() ? null : FACES.get(entity);
    }

    /** This shadow's permanent transparency, cached so it never flickers. */
    public static float echoAlpha(ShadowEntity entity) {
        return ECHO_ALPHA.getOrDefault(entity, ECHO_ALPHA_MIN);
    }

    public static void tick(Minecraft client) {
        // A new or null level drops every figure and map entry, so nothing keyed by an entity from
        // the old level is kept.
        if (client.level != world) {
            FIGURES.clear();
            ECHO_ALPHA.clear();
            FACES.clear();
            PETS.clear();
            world = client.level;
        }
        LocalPlayer player = client.player;
        // While paused, or with no player or level, figures neither age nor move.
        if (player == null || world == null || client.isPaused()) {
            return;
        }
        boolean here = inTangle(world);
        // The target is read before the countdown, so a notice of N ticks keeps figures watching
        // for exactly N ticks.
        Entity target = watchTicks > 0 ? world.getEntity(watched) : null;
        if (watchTicks > 0) {
            watchTicks--;
        }
        RandomSource random = world.getRandom();
        if (here) {
            touch(client, player, random);
            remember(player);
        }
        Iterator<Figure> it = FIGURES.iterator();
        while (it.hasNext()) {
            Figure f = it.next();
            ShadowEntity e = f.entity;
            f.age++;
            // Outside the Tangle every figure fades. So does a figure past its lifetime or more
            // than 56 blocks away. Non-pet figures also fade within 3 blocks, and roof watchers
            // within 12 blocks (144 = 12²). Pets are exempt from the close check so the player can
            // walk up and pet them.
            if (!here || f.age > f.lifetime || e.distanceToSqr(player) > GONE_DISTANCE_SQ
                    || (f.kind != Kind.PET && e.distanceToSqr(player) < TOO_CLOSE_SQ)
                    || (f.kind == Kind.ROOF_WATCH && e.distanceToSqr(player) < 144.0)) {
                e.startFadeOut(FADE_TICKS);
            }
            Vec3 before = e.position();
            // Movement continues during a fade, and a finished behaviour starts the same fade.
            if (!move(f, player, target, random)) {
                e.startFadeOut(FADE_TICKS);
            }
            Vec3 pos = e.position();
            // Still means it neither moved nor swung its limbs this tick.
            f.still = pos.distanceToSqr(before) < STILL_SQ && e.walkAnimation.speed() < STILL_LIMBS;
            // Only figures without a life routine leave a trail. A point is added when the figure
            // is more than 0.2 blocks from the trail's first entry, keeping at most 5 points.
            if (f.life == null && (e.getTrail().isEmpty()
                    || e.getTrail().peekFirst().distanceToSqr(pos) > TRAIL_STEP_SQ)) {
                e.pushTrail(pos, TRAIL);
            }
            // The life routine is ended before removal. The entity is then dropped from every map,
            // and the pet goes with its echo. it.remove() keeps the iteration valid.
            if (e.tickFade()) {
                if (f.life != null) {
                    f.life.end(world);
                }
                world.removeEntity(e.getId(), Entity.RemovalReason.DISCARDED);
                ECHO_ALPHA.remove(e);
                FACES.remove(e);
                TamableAnimal pet = PETS.remove(e);
                if (pet != null) {
                    world.removeEntity(pet.getId(), Entity.RemovalReason.DISCARDED);
                }
                it.remove();
            }
        }
        // Outside the Tangle, existing figures still age and fade out above, but nothing new
        // spawns.
        if (!here) {
            return;
        }
        // cooldown starts at 0, so the first tick in the Tangle spawns. After that, spawns come at
        // most every 10 ticks, up to one plain shadow and one echo each time.
        if (--cooldown > 0) {
            return;
        }
        cooldown = SPAWN_INTERVAL;
        // Plain shadows and echoes are capped separately.
        long echoes = FIGURES.stream().filter(f -> f.echo).count();
        // Plain shadows are capped at 18 and echoes at 10, so up to 28 figures can exist at once.
        if (FIGURES.size() - echoes < MAX) {
            spawn(player, random, false);
        }
        if (echoes < MAX_ECHOES && hasOwnerSkin(client)) {
            spawn(player, random, true);
        }
    }

    /** How far a click can reach for a shadow. */
    private static final double REACH = 5.0;

    /** Ticks between prompts. */
    private static final int MESSAGE_COOLDOWN = 20;
    private static final int DISSOLVE_TICKS = 10;
    private static final int POINT_TICKS = 50;

    private static void touch(Minecraft client, LocalPlayer player, RandomSource random) {
        if (messageCooldown > 0) {
            messageCooldown--;
        }
        boolean use = client.options.keyUse.isDown();
        boolean attack = client.options.keyAttack.isDown();
        // A click is a key going from up to down. Both states are stored before the early return,
        // so a key held through the cooldown or a screen does not fire again later.
        boolean clicked = (use && !usePressed) || (attack && !attackPressed);
        usePressed = use;
        attackPressed = attack;
        if (!clicked || messageCooldown > 0 || client.screen != null) {
            return;
        }
        Vec3 eye = player.getEyePosition();
        HitResult real = client.hitResult;
        // The reach stops at whatever the real crosshair hit, so a shadow behind a block cannot be
        // clicked. On a miss the full 5 blocks is used.
        double reach = real == null || real.getType() == HitResult.Type.MISS
                ? REACH : Math.min(REACH, real.getLocation().distanceTo(eye));
        Vec3 end = eye.add(player.getViewVector(1.0F).scale(reach));
        // Petting comes first: it needs sneaking and the use key.
        if (use && player.isShiftKeyDown() && petAt(eye, end, player, random)) {
            messageCooldown = MESSAGE_COOLDOWN;
            return;
        }
        // Only echoes can be touched; the nearest one on the ray wins.
        Figure touched = null;
        double nearest = Double.MAX_VALUE;
        for (Figure f : FIGURES) {
            if (!f.echo || f.entity.isFadingOut()) {
                continue;
            }
            // The box is grown by 0.2 to make echoes easier to hit. clip gives the entry point,
            // and its distance picks the nearest echo.
            Optional<Vec3> hit = f.entity.getBoundingBox().inflate(0.2).clip(eye, end);
            if (hit.isPresent() && hit.get().distanceToSqr(eye) < nearest) {
                nearest = hit.get().distanceToSqr(eye);
                touched = f;
            }
        }
        UUID owner = TangleHouses.owner();
        PlayerInfo entry = owner == null || client.getConnection() == null
                ? null : client.getConnection().getPlayerInfo(owner);
        // Nothing to say without a touched echo and the owner's player info.
        if (touched == null || entry == null) {
            return;
        }
        String line = random.nextBoolean() ? "looks_like" : "is_not";
        // The owner gets the "_you" variant. Anyone else sees the owner's name passed through
        // Distortions.
        Component text = owner.equals(player.getUUID())
                ? Component.translatable("mindworks_dementia.tangle.echo." + line + "_you")
                : Component.translatable("mindworks_dementia.tangle.echo." + line,
                Distortions.playerName(owner, entry.getProfile().getName()));
        player.displayClientMessage(text, true);
        Vec3 way = wayFor(client, owner, player);
        // Without a destination the touched echo just dissolves.
        if (way == null) {
            touched.entity.startFadeOut(DISSOLVE_TICKS);
        } else {
            // The touched echo and the echoes near it point the way; only the touched one
            // dissolves once it has pointed.
            for (Figure f : FIGURES) {
                // The touched echo always points. Other figures join only if they are echoes, not
                // fading, and closer than 16 blocks to it.
                if (f != touched && (!f.echo || f.entity.isFadingOut()
                        || f.entity.distanceToSqr(touched.entity) >= POINT_NEAR_SQ)) {
                    continue;
                }
                f.point = way;
                // The touched echo points for exactly 50 ticks, and the others for 50 to 69.
                f.pointTicks = POINT_TICKS + (f == touched ? 0 : random.nextInt(20));
                f.dissolveAfterPoint = f == touched;
            }
        }
        // Any click that reaches a message, dissolve or pointing starts the 20-tick prompt
        // cooldown.
        messageCooldown = MESSAGE_COOLDOWN;
    }

    /** Chance an echo spawns with a pet: for the owner, and for others once they have stayed long enough. */
    private static final float PET_CHANCE = 0.2F;
    private static final float FRIEND_PET_CHANCE = 0.5F;

    /** Ticks inside before echoes seen by someone other than the owner may bring pets. */
    private static final int PET_AFTER = 600;
    private static final double PET_OFFSET = 1.1;
    private static final float PET_LOOK_PITCH = 35.0F;

    /** Fade length of an echo after its pet was petted. */
    private static final int PETTED_FADE_TICKS = 100;

    private static float petChance() {
        Minecraft client = Minecraft.getInstance();
        // With no player, the owner's chance of 0.2 applies. Others get 0 until 600 ticks inside,
        // then 0.5.
        boolean friend = client.player != null
                && !client.player.getUUID().equals(TangleHouses.owner());
        if (!friend) {
            return PET_CHANCE;
        }
        return TangleVisuals.ticksInside() >= PET_AFTER ? FRIEND_PET_CHANCE : 0.0F;
    }

    /**
     * Pets the first pet (or its echo) on the ray: hearts, a purr or pant, a moment of clarity,
     * stress and a notice to the server, and the echo slowly fades.
     */
    private static boolean petAt(Vec3 eye, Vec3 end, LocalPlayer player, RandomSource random) {
        for (Map.Entry<ShadowEntity, TamableAnimal> entry : PETS.entrySet()) {
            ShadowEntity echo = entry.getKey();
            TamableAnimal pet = entry.getValue();
            if (echo.isFadingOut()) {
                continue;
            }
            // The pet's box is grown by 0.2 but the echo's is not. The first match in map order
            // wins, not the nearest.
            boolean hit = !pet.getBoundingBox().inflate(0.2).clip(eye, end).isEmpty()
                    || !echo.getBoundingBox().clip(eye, end).isEmpty();
            if (!hit) {
                continue;
            }
            player.swing(InteractionHand.MAIN_HAND);
            for (int i = 0; i < 5; i++) {
                world.addParticle(ParticleTypes.HEART, pet.getRandomX(0.6), pet.getRandomY() + 0.4,
                        pet.getRandomZ(0.6), 0.0, 0.05, 0.0);
            }
            world.playLocalSound(pet.getX(), pet.getY(), pet.getZ(),
                    pet instanceof Cat ? SoundEvents.CAT_PURR : SoundEvents.WOLF_PANT,
                    SoundSource.NEUTRAL, 1.0F, 0.9F + random.nextFloat() * 0.2F, false);
            Clarity.trigger(true);
            ClientPlayNetworking.send(new StressPayload(8));
            ClientPlayNetworking.send(new TangleEchoPetPayload());
            // The echo fades over 100 ticks. It is still in PETS while fading but is skipped
            // above, so it can be petted only once.
            echo.startFadeOut(PETTED_FADE_TICKS);
            return true;
        }
        return false;
    }

    /**
     * Where a touched echo points. For anyone but the owner: the nearest memory flame, else the
     * owner's position if they are loaded. Otherwise the home cell's centre, or null without a slot.
     */
    private static Vec3 wayFor(Minecraft client, UUID owner, LocalPlayer player) {
        if (!owner.equals(player.getUUID())) {
            TangleFlame memory = null;
            double nearest = Double.MAX_VALUE;
            // The search area is a box grown by 96 blocks on each side, not a sphere. Only flames
            // whose kind() is 1 count.
            for (TangleFlame flame : world.getEntitiesOfClass(TangleFlame.class,
                    player.getBoundingBox().inflate(MEMORY_SEEN),
                    flame -> flame.kind() == TangleFlame.MEMORY)) {
                double distance = flame.distanceToSqr(player);
                if (distance < nearest) {
                    nearest = distance;
                    memory = flame;
                }
            }
            if (memory != null) {
                return memory.position();
            }
            Entity lost = world.getPlayerByUUID(owner);
            if (lost != null) {
                return lost.position();
            }
        }
        // The owner, or anyone with no flame and no loaded owner, is pointed to cell (0, 0).
        // Without a slot there is no way, and the echo just dissolves.
        return TangleHouses.slot() == null
                ? null : Vec3.atBottomCenterOf(TangleHouses.cellCenter(0, 0));
    }

    private static void remember(LocalPlayer player) {
        // The closest echo counts even when it is out of view.
        ShadowEntity closest = null;
        double best = Double.MAX_VALUE;
        for (Figure f : FIGURES) {
            if (f.echo && !f.entity.isFadingOut() && f.entity.distanceToSqr(player) < best) {
                best = f.entity.distanceToSqr(player);
                closest = f.entity;
            }
        }
        int since = Clarity.sinceStart();
        // gather falls linearly from 4.0 to 0 over 25 ticks. For example, since=10 gives 4.0 × (1
        // - 10/25) = 2.4, and since=25 or more gives 0.
        float gather = since >= 0 && since < GATHER_TICKS
                ? GATHER_RATE * (1.0F - since / (float) GATHER_TICKS) : 0.0F;
        for (Figure f : FIGURES) {
            ShadowEntity e = f.entity;
            if (!f.echo || e.isFadingOut()) {
                continue;
            }
            if (e != closest && !RememberSquares.inView(e)) {
                continue;
            }
            if (gather > 0.0F) {
                // Right after Clarity starts, squares gather quickly, fading over GATHER_TICKS.
                RememberSquares.around(e, gather, true);
            } else if (since < 0 && f.still) {
                // Otherwise only still echoes are remembered, faster when they look at the player.
                RememberSquares.around(e, RememberSquares.isLookingAtPlayer(e)
                        ? REMEMBER_LOOKING_RATE : REMEMBER_RATE, false);
            }
        }
    }

    /** Echoes need a known owner whose player info the client has. */
    private static boolean hasOwnerSkin(Minecraft client) {
        UUID owner = TangleHouses.owner();
        return owner != null && client.getConnection() != null
                && client.getConnection().getPlayerInfo(owner) != null;
    }

    private static TangleLife.Kind pickLife(RandomSource random) {
        int total = 0;
        for (int weight : LIFE_WEIGHTS) {
            total += weight;
        }
        int roll = random.nextInt(total);
        for (int k = 0; k < LIFE_WEIGHTS.length; k++) {
            roll -= LIFE_WEIGHTS[k];
            if (roll < 0) {
                // LIFE_WEIGHTS is indexed by TangleLife.Kind ordinal, so the two must stay the
                // same length and order. With weights {3, 2, 2, 2, 1, 2} the total is 12. A roll
                // of 4 goes 4-3=1, then 1-2=-1, giving index 1.
                return TangleLife.Kind.values()[k];
            }
        }
        // The roll is always below the total, so the loop returns before this line.
        return TangleLife.Kind.STROLL;
    }

    /** Puts a new shadow at a random spot at a distance. */
    private static void spawn(LocalPlayer player, RandomSource random, boolean echo) {
        TangleLife life = null;
        // Echoes get a life routine with chance 0.75, and plain shadows with chance 0.55. With a
        // routine, the kind is always LIFE.
        if (random.nextFloat() < (echo ? ECHO_LIFE_CHANCE : LIFE_CHANCE)) {
            life = TangleLife.plan(pickLife(random), world, player.position(), random);
        }
        double angle = random.nextDouble() * Math.PI * 2.0;
        // The spot is 10 to 40 blocks away horizontally. The height starts at GROUND_Y (64) unless
        // the kind sets it.
        double distance = MIN_DISTANCE + random.nextDouble() * (MAX_DISTANCE - MIN_DISTANCE);
        double x = player.getX() + Math.cos(angle) * distance;
        double z = player.getZ() + Math.sin(angle) * distance;
        double walk = random.nextDouble() * Math.PI * 2.0;
        Vec3 dir = new Vec3(Math.cos(walk), 0.0, Math.sin(walk));
        Kind kind;
        if (life != null) {
            kind = Kind.LIFE;
        } else if (echo && random.nextFloat() < petChance()) {
            kind = Kind.PET;
        } else if (echo) {
            kind = random.nextBoolean() ? Kind.LOOP : Kind.BACKWARD;
        } else {
            // Plain shadows draw only from the kinds declared before LIFE (AIR_WALK to BACKWARD),
            // so LIFE and PET must stay last in the enum. Moving a constant behind LIFE removes it
            // from this draw.
            kind = Kind.values()[random.nextInt(Kind.LIFE.ordinal())];
        }
        double y = GROUND_Y;
        float roll = 0.0F;
        // Ceiling and roof figures are tied to the house copy they stand on.
        java.lang.Long copy = null;
        switch (kind) {
            case CEILING -> {
                TangleHouses.Spot ceiling = TangleHouses.underside(Mth.floor(x), Mth.floor(z),
                        GROUND_Y + 3);
                // No ceiling found: walk in the air instead.
                if (ceiling == null) {
                    kind = Kind.AIR_WALK;
                    // 66 to 79, as in AIR_WALK.
                    y = GROUND_Y + 2 + random.nextInt(14);
                } else {
                    // The figure is placed 1.8 below the underside and rolled 180°, so it hangs
                    // upside down from it.
                    y = ceiling.y() - 1.8;
                    // Upside down under the ceiling.
                    roll = 180.0F;
                    copy = ceiling.copy();
                }
            }
            case ROOF_WATCH -> {
                TangleHouses.Spot roof = TangleHouses.roof(Mth.floor(x), Mth.floor(z),
                        GROUND_Y + 2);
                if (roof == null) {
                    // The fallback RISE stays at ground height with no copy.
                    kind = Kind.RISE;
                } else {
                    y = roof.y();
                    copy = roof.copy();
                }
            }
            case AIR_WALK -> y = GROUND_Y + 2 + random.nextInt(14);
            case LIFE -> {
                // A life routine supplies its own spawn point, replacing the random one. LIFE
                // never has a copy.
                x = life.spawn.x;
                y = life.spawn.y;
                z = life.spawn.z;
            }
            default -> {
            }
        }
        // Spot coordinates are in the copy's frame; place them where the copy currently is.
        if (copy != null) {
            Vec3 placed = TangleHouses.frame(copy).apply(new Vec3(x, y, z));
            x = placed.x;
            y = placed.y;
            z = placed.z;
        }
        EntityType<ShadowEntity> type = echo ? MindworksDementia.TANGLE_ECHO : MindworksEntities.SHADOW;
        ShadowEntity e = type.create(world);
        // If creation fails, the planned routine is released and nothing is added or tracked.
        if (e == null) {
            if (life != null) {
                life.end(world);
            }
            return;
        }
        e.setId(nextId--);
        float yaw = yaw(dir);
        e.moveTo(x, y, z, yaw, 0.0F);
        e.setYBodyRot(yaw);
        e.setYHeadRot(yaw);
        e.setRoll(roll);
        if (life != null) {
            // The id, position and routine are set before the entity is added to the level.
            life.attach(e);
        }
        world.addEntity(e);
        if (echo) {
            // The transparency is chosen once, between 0.6 and 0.85, and kept for the echo's whole
            // life.
            ECHO_ALPHA.put(e, ECHO_ALPHA_MIN + random.nextFloat() * (ECHO_ALPHA_MAX - ECHO_ALPHA_MIN));
            int face = random.nextInt(FACE_WEIGHTS[0] + FACE_WEIGHTS[1] + FACE_WEIGHTS[2]);
            // The weights sum to 100. A roll of 0-44 gives face 0, 45-79 gives face 1, and 80-99
            // gives face 2. Face must have at least three values.
            FACES.put(e, TangleEchoRenderer.Face.values()[face < FACE_WEIGHTS[0] ? 0
                    : face < FACE_WEIGHTS[0] + FACE_WEIGHTS[1] ? 1 : 2]);
            if (kind == Kind.PET) {
                // The pet sits 1.1 blocks ahead along the walk direction and faces back at the
                // echo (yaw + 180).
                addPet(e, x + dir.x * PET_OFFSET, y, z + dir.z * PET_OFFSET, yaw, random);
            }
        }
        FIGURES.add(new Figure(e, kind, new Vec3(x, y, z), dir, lifetime(kind, life, random),
                echo, copy, life));
    }

    /** A tame wolf or cat owned by the owner, sitting and facing the echo. */
    private static void addPet(ShadowEntity echo, double x, double y, double z, float echoYaw,
                               RandomSource random) {
        TamableAnimal pet = (TamableAnimal) (random.nextBoolean() ? EntityType.WOLF : EntityType.CAT)
                .create(world);
        if (pet == null) {
            return;
        }
        pet.setTame(true, false);
        pet.setOwnerUUID(TangleHouses.owner());
        pet.setInSittingPose(true);
        pet.setId(nextId--);
        float yaw = echoYaw + 180.0F;
        pet.moveTo(x, y, z, yaw, 0.0F);
        pet.setYBodyRot(yaw);
        pet.setYHeadRot(yaw);
        world.addEntity(pet);
        PETS.put(echo, pet);
    }

    private static int lifetime(Kind kind, TangleLife life, RandomSource random) {
        if (life == null) {
            // Without a routine, figures last 10 to 24 seconds (200 to 480 ticks). PET adds 30
            // seconds, giving 800 to 1080 ticks.
            return 20 * (10 + random.nextInt(15) + (kind == Kind.PET ? 30 : 0));
        }
        int seconds;
        // Values are in seconds: SLEEP 40-89, BUILD 240, GNAW 60, others 20-39. They are
        // multiplied by 20 to get ticks.
        seconds = switch (life.kind) {
            case SLEEP -> 40 + random.nextInt(50);
            case BUILD -> 240;
            case GNAW -> 60;
            default -> 20 + random.nextInt(20);
        };
        return 20 * seconds;
    }

    /** Returns false when a behaviour finished early and the figure is done. */
    private static boolean move(Figure f, LocalPlayer player, Entity target, RandomSource random) {
        ShadowEntity e = f.entity;
        if (f.copy != null) {
            // Carry the figure along with however the house copy moved since last tick.
            TangleHouses.Frame frame = TangleHouses.frame(f.copy);
            // The old frame is undone and the current one applied, so the figure keeps its place
            // relative to the copy.
            e.setPos(frame.apply(f.frame.unapply(e.position())));
            f.frame = frame;
        }
        // A pointing figure stands and faces its destination until pointing ends.
        if (f.pointTicks > 0) {
            face(e, f.point);
            e.walkAnimation.update(0.0F, 0.4F);
            f.pointTicks--;
            // Only the touched echo dissolves. It starts fading on the tick its pointing ends.
            if (f.pointTicks == 0 && f.dissolveAfterPoint) {
                e.startFadeOut(DISSOLVE_TICKS);
            }
            return true;
        }
        // While the server's watched entity is set, every figure that isn't asleep stops and
        // turns to it.
        if (target != null) {
            // Sleeping figures are left as they are but still skip their own behaviour.
            if (!e.hasPose(Pose.SLEEPING)) {
                e.setAiming(false);
                face(e, target);
                e.walkAnimation.update(0.0F, 0.4F);
            }
            return true;
        }
        switch (f.kind) {
            case AIR_WALK, CEILING -> walk(e, f.dir, 1.0, yaw(f.dir));
            case RISE -> {
                face(e, player);
                e.walkAnimation.update(0.0F, 0.4F);
                // After 40 ticks standing, the figure rises 0.02 per tick, which is 0.4 blocks per
                // second.
                if (f.age > 40) {
                    e.setPos(e.getX(), e.getY() + RISE_SPEED, e.getZ());
                }
            }
            case LOOP -> {
                // Every 60 ticks the figure jumps back to its start after about 2.95 blocks of
                // walking. The trail is cleared so it does not stretch back across the jump.
                if (f.age % LOOP_TICKS == 0) {
                    e.moveTo(f.start.x, f.start.y, f.start.z, yaw(f.dir), 0.0F);
                    e.clearTrail();
                } else {
                    walk(e, f.dir, 1.0, yaw(f.dir));
                }
            }
            case ROOF_WATCH -> {
                face(e, player);
                e.walkAnimation.update(0.0F, 0.4F);
            }
            // The figure moves against dir while still facing along it.
            case BACKWARD -> walk(e, f.dir, -1.0, yaw(f.dir));
            case LIFE -> {
                // A false result from the routine makes the caller fade the figure.
                return f.life.tick(world, player, random);
            }
            case PET -> {
                TamableAnimal pet = PETS.get(e);
                // Looks down at the pet.
                if (pet != null) {
                    face(e, pet);
                    // A positive pitch tilts the head down.
                    e.setXRot(PET_LOOK_PITCH);
                }
                e.walkAnimation.update(0.0F, 0.4F);
            }
        }
        return true;
    }

    private static void walk(ShadowEntity e, Vec3 dir, double sign, float yaw) {
        // 0.05 blocks per tick is 1 block per second.
        e.setPos(e.getX() + dir.x * WALK_SPEED * sign, e.getY(), e.getZ() + dir.z * WALK_SPEED * sign);
        e.setYRot(yaw);
        e.setYBodyRot(yaw);
        e.setYHeadRot(yaw);
        e.walkAnimation.update(0.5F, 0.4F);
    }

    private static final double POINT_NEAR_SQ = 16.0 * 16.0;

    private static void face(ShadowEntity e, Entity other) {
        face(e, other.position());
    }

    private static void face(ShadowEntity e, Vec3 at) {
        float yaw = yaw(new Vec3(at.x - e.getX(), 0.0, at.z - e.getZ()));
        e.setYRot(yaw);
        e.setYBodyRot(yaw);
        e.setYHeadRot(yaw);
    }

    private static float yaw(Vec3 dir) {
        // Mth.RAD_TO_DEG is 180/π as a float. Subtracting 90 turns the angle from +x into Minecraft
        // yaw. For example, dir (0, 0, 1) gives 90 - 90 = 0, facing +z, and dir (1, 0, 0) gives
        // -90, facing +x.
        return (float) (Mth.atan2(dir.z, dir.x) * Mth.RAD_TO_DEG) - 90.0F;
    }

    /** What a shadow is doing, and so where it puts its feet. */
    private enum Kind {
        /** Walks through the air above the ground. */
        AIR_WALK,
        /** Walks the underside of a nearby ceiling, upside down. Falls back to AIR_WALK with no ceiling. */
        CEILING,
        /** Faces you and slowly rises off the ground. */
        RISE,
        /** Walks a line, jumping back to its start every few seconds. */
        LOOP,
        /** Stands on a nearby roof, watching you. Falls back to RISE with no roof. */
        ROOF_WATCH,
        /** Walks backward along its heading. */
        BACKWARD,
        /** Acts out a planned {@link TangleLife} routine. */
        LIFE,
        /** Stands looking down at a real wolf or cat sitting in front of it. */
        PET
    }

    /** One summoned figure and whatever it is doing. */
    private static final class Figure {
        final ShadowEntity entity;
        final Kind kind;
        final Vec3 start;
        final Vec3 dir;
        final int lifetime;
        /** Whether this figure is an echo rather than a plain shadow. */
        final boolean echo;
        /** The house copy this figure is tied to, or null. */
        final Long copy;
        /** The copy's frame as of the last move, used to follow the copy when it moves. */
        TangleHouses.Frame frame;
        final TangleLife life;
        int age;
        /** Where a touched echo is pointing, and how much longer it stands there. */
        Vec3 point;
        int pointTicks;
        boolean dissolveAfterPoint;
        /** Whether the figure neither moved nor swung its limbs this tick. */
        boolean still;

        Figure(ShadowEntity entity, Kind kind, Vec3 start, Vec3 dir, int lifetime, boolean echo,
               java.lang.Long copy, TangleLife life) {
            this.entity = entity;
            this.kind = kind;
            this.start = start;
            this.dir = dir;
            this.lifetime = lifetime;
            this.echo = echo;
            this.copy = copy;
            this.life = life;
            this.frame = copy == null ? TangleHouses.Frame.NONE : TangleHouses.frame(copy);
        }
    }
}
