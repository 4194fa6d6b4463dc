package dev.qualeza.mindworks.dementia.tangle;

import dev.qualeza.mindworks.dementia.net.TanglePathPayload;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.animal.Cat;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Walks a tamed animal through {@link PetPath} node lists,
 * driving its move, jump and climb controls directly.
 */
final class PetWalker {
    private static final int REPLAN_TICKS = 60;
    private static final int STALL_TICKS = 40;
    private static final double CLIMB_SPEED = 0.22;
    private static final int IDLE_AFTER = 12;
    private static final int FRUITLESS_PLANS = 3;

    private final TamableAnimal pet;
    private List<PetPath.Node> nodes = List.of();
    private int next;
    private boolean reaches;
    private @Nullable BlockPos goal;
    private double speed;
    private int age;
    /** Ticks since the last {@link #goTo}; past {@link #IDLE_AFTER}
     * the walker yields. */
    private int sinceGoTo = IDLE_AFTER;
    private int stall;
    private double best = Double.MAX_VALUE;
    private boolean climbing;
    /** Consecutive replans that didn't get meaningfully closer to
     * the goal. At {@link #FRUITLESS_PLANS} the walk counts as stalled. */
    private int fruitless;
    private double planDistance = Double.MAX_VALUE;
    /** The player who gave the current destination. */
    private @Nullable ServerPlayer viewer;

    PetWalker(TamableAnimal pet) {
        this.pet = pet;
    }

    /** Start (or retarget) a walk. Reuses the current plan when the
     * new destination is within 2 blocks of the old one. */
    void goTo(BlockPos target, double speed, @Nullable ServerPlayer viewer) {
        this.speed = speed;
        this.viewer = viewer;
        sinceGoTo = 0;
        // A new goal more than 2 blocks away starts a fresh fruitless count.
        if (goal == null || goal.distManhattan(target) > 2) {
            fruitless = 0;
            planDistance = Double.MAX_VALUE;
        }
        if (goal == null || goal.distManhattan(target) > 2
                || nodes.isEmpty()
                || (age > REPLAN_TICKS && !climbing)) {
            goal = target.immutable();
            plan();
        }
    }

    boolean stalled() {
        // A plan that runs out without reaching the goal isn't
        // arrival either
        return goal != null && (
            (!reaches && (nodes.isEmpty() || next >= nodes.size()))
                || fruitless >= FRUITLESS_PLANS);
    }

    /** Out of nodes and the plan reaches the goal: the pet made it. */
    boolean arrived() {
        return goal != null && reaches && next >= nodes.size();
    }

    void stop() {
        nodes = List.of();
        goal = null;
        fruitless = 0;
        planDistance = Double.MAX_VALUE;
        // Makes tick idle from the very next call.
        sinceGoTo = IDLE_AFTER;
        unclimb();
    }

    private void plan() {
        double distance = pet.position().distanceTo(Vec3.atBottomCenterOf(goal));
        // A replan counts as progress only when the pet is at least half a block closer than at
        // the last counted plan. Going from 10 blocks to 9.6 is fruitless.
        if (distance < planDistance - 0.5) {
            planDistance = distance;
            fruitless = 0;
        } else {
            fruitless++;
        }
        PetPath.Result result = PetPath.find(pet.level(), pet.blockPosition(), goal);
        nodes = result.nodes();
        reaches = result.reaches();
        // Node 0 is where the pet already stands, so walking starts at node 1. This also keeps
        // next - 1 valid in climb. An empty plan gives 0.
        next = Math.min(1, nodes.size());
        age = 0;
        stall = 0;
        best = Double.MAX_VALUE;
        unclimb();
        send();
    }

    private void send() {
        // Only the player who gave the destination is shown the route.
        if (viewer == null || !ServerPlayNetworking.canSend(viewer, TanglePathPayload.ID)) return;
        List<Long> ids = new ArrayList<>(nodes.size());
        byte[] moves = new byte[nodes.size()];
        for (int i = 0; i < nodes.size(); i++) {
            ids.add(nodes.get(i).pos().asLong());
            moves[i] = (byte) nodes.get(i).move().ordinal();
        }
        ServerPlayNetworking.send(viewer, new TanglePathPayload(ids, moves, next, reaches, goal.asLong()));
    }

    void tick() {
        // A walker not fed goTo within IDLE_AFTER ticks goes idle. Gravity is restored so the pet
        // is never left floating.
        if (sinceGoTo++ >= IDLE_AFTER) {
            if (climbing) unclimb();
            return;
        }
        age++;
        if (next >= nodes.size()) return;

        // Resting: vanilla's own sitting/lying flags
        boolean down = pet.isInSittingPose()
            || (pet instanceof Cat cat && cat.isLying());
        // sinceGoTo was already incremented, so only the tick right after a goTo stands a resting
        // pet up. On later ticks a resting pet holds still.
        if (down && sinceGoTo > 1) {
            // Hold position
            pet.getMoveControl().setWantedPosition(pet.getX(), pet.getY(), pet.getZ(), 0);
            return;
        }
        // Vanilla navigation would otherwise fight the move control.
        pet.getNavigation().stop();
        if (down) {
            pet.setInSittingPose(false);
            pet.setPose(Pose.STANDING);
            if (pet instanceof Cat cat) cat.setLying(false);
        }

        PetPath.Node node = nodes.get(next);
        Vec3 at = Vec3.atBottomCenterOf(node.pos());
        double flat = Math.hypot(at.x - pet.getX(), at.z - pet.getZ());

        if (node.move() == PetPath.Move.CLIMB) {
            climb(node, at, flat);
        } else {
            // Set the target node every tick
            pet.getMoveControl().setWantedPosition(at.x, at.y, at.z, speed);
            if (node.move() == PetPath.Move.JUMP && pet.onGround() && flat < 1.4) {
                pet.getJumpControl().jump();
            }
            // Arrived when close; a walk node followed by another
            // walk node is passed through from a bit further away
            boolean there = flat < 0.45 && Math.abs(pet.getY() - at.y) < 0.75;
            boolean passing = flat < 0.9 && next + 1 < nodes.size()
                && node.move() == PetPath.Move.WALK
                && nodes.get(next + 1).move() == PetPath.Move.WALK
                && Math.abs(pet.getY() - at.y) < 0.5;
            if (there || passing) {
                advance();
                return;
            }
        }

        // Stall watchdog (climbs included): made measurable progress?
        double left = flat + Math.abs(pet.getY() - at.y);
        if (left < best - 0.1) {
            best = left;
            stall = 0;
        } else if (++stall > STALL_TICKS) {
            plan();
        }
    }

    /** Drive a climb node: rise along the wall column, move in
     * over the wall at the top, then step off. */
    private void climb(PetPath.Node node, Vec3 top, double flat) {
        Vec3 from = Vec3.atBottomCenterOf(nodes.get(next - 1).pos());
        Vec3 toWall = top.subtract(from).multiply(1, 0, 1).normalize();
        if (!climbing) {
            climbing = true;
            pet.setNoGravity(true);
        }
        // Cleared every climb tick so no earlier fall carries into the landing after stepping off.
        pet.fallDistance = 0;
        if (pet.getY() < top.y + 0.05) {
            // Hug the wall column while rising; the pull scales with
            // the distance from it
            double pullX = (from.x + toWall.x * 0.2 - pet.getX()) * 0.3;
            double pullZ = (from.z + toWall.z * 0.2 - pet.getZ()) * 0.3;
            pet.setDeltaMovement(pullX, CLIMB_SPEED, pullZ);
        } else if (flat > 0.3) {
            // At the top: move in over the wall
            pet.setDeltaMovement(toWall.x * 0.2, 0, toWall.z * 0.2);
        } else {
            // Step off and let gravity take over
            unclimb();
            advance();
            return;
        }
        // Marks the velocity as changed so it is sent to clients.
        pet.hurtMarked = true;
        // Radians to degrees, minus 90 because a yaw of 0 faces +Z, not +X.
        pet.setYRot((float) (Mth.atan2(toWall.z, toWall.x) * Mth.RAD_TO_DEG) - 90);
        pet.setYBodyRot(pet.getYRot());
        pet.setYHeadRot(pet.getYRot());
    }

    private void unclimb() {
        if (climbing) {
            climbing = false;
            pet.setNoGravity(false);
        }
    }

    private void advance() {
        next++;
        stall = 0;
        best = Double.MAX_VALUE;
        send();
    }
}
