package unnamed;

import game.IsoRace;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * The player's car, driven by the keys (OpponentCar is the opponents' twin).
 * RigidBody.speed stays the turn rate; speed here is the car's speed in km/h.
 */
public final class PlayerCar extends Player {
    /**
     * Fuel runs from 0 to 10000, and each accelerating frame burns 3. A full tank lasts about 3333
     * frames of throttle.
     */
    public int fuel = 10000;
    public boolean pickedUp = false;
    public boolean boosting = false;
    public boolean pitting = false;
    // speed (km/h) and its share of the top speed, 0..10, both fixed-point
    public int speed = 0;
    public int displaySpeed = 0;

    private static final int DRIFT_GRIP = FixedMath.parse("0.98");
    private static final int BOOST_FACTOR = FixedMath.parse("1.5");

    private boolean accelerating, braking;
    private int steering;
    private int topSpeed, thrust, grip, turnRate, boostFrames;
    private int boostTimer, pitTimer, driftTimer;

    public PlayerCar(Game game, TileMap world, Image[] frames) {
        super(world, frames);
        reset(IsoRace.selectedCar, true);
    }

    // Takes the car's values from Constants; upgrades count only when they are kept.
    public final void reset(int car, boolean keepUpgrades) {
        // AiDriver.padding holds the upgrade levels: [0] raises top speed, [1] lengthens the
        // boost, [2] sharpens steering.
        if (!keepUpgrades) {
            AiDriver.padding[0] = 0;
            AiDriver.padding[1] = 0;
            AiDriver.padding[2] = 0;
        }
        // Each engine level adds 10 km/h, so level 1 gives maxSpeeds[car] + 10.
        topSpeed = FixedMath.add(Constants.maxSpeeds[car], FixedMath.toFixed(10 * AiDriver.padding[0]));
        thrust = FixedMath.div(FixedMath.toFixed(Constants.accelValues[car]), FixedMath.toFixed(20));
        grip = FixedMath.div(FixedMath.toFixed(Constants.brakeValues[car]), FixedMath.toFixed(100));
        // Turning is 0.12 plus 0.03 per level, so level 2 turns at 0.18.
        turnRate = FixedMath.add(FixedMath.parse("0.12"), FixedMath.mul(FixedMath.parse("0.03"), FixedMath.toFixed(AiDriver.padding[2])));
        // A boost lasts 50 frames plus 25 per level, so level 2 gives 100 frames.
        boostFrames = 50 + 25 * AiDriver.padding[1];
    }

    // The start pose: axes and corners from the heading, the car at rest.
    public final void initTables() {
        initBodies();
        computeCorners();
        velocity.setRaw(0, 0);
        super.speed = 0;
    }

    public final void onKeyPressed(int action) {
        if (action == Canvas.UP) {
            accelerating = true;
        } else if (action == Canvas.DOWN) {
            braking = true;
        } else if (action == Canvas.LEFT) {
            // Releasing either side key stops steering, even while the other side key is still
            // held.
            steering = -1;
        } else if (action == Canvas.RIGHT) {
            steering = 1;
        }
    }

    public final void onKeyReleased(int action) {
        if (action == Canvas.UP) {
            accelerating = false;
        } else if (action == Canvas.DOWN) {
            braking = false;
        } else if (action == Canvas.LEFT || action == Canvas.RIGHT) {
            steering = 0;
        }
    }

    // The keys: turn rate, and the thrust along the heading, which burns fuel.
    public final void updateFrame() {
        super.speed = steering * turnRate;
        int force = 0;
        // The throttle wins when both keys are held. With no fuel, up gives no force and the brake
        // applies instead if it is held.
        if (accelerating && fuel > 0) {
            force = boosting ? 2 * thrust : thrust;
            fuel -= 3;
        } else if (braking) {
            force = -thrust / 2;
        }
        applyDamping(Constants.timeStep, force, driftTimer > 0 ? DRIFT_GRIP : grip);
    }

    public final void updatePosition() {
        advancePosition(Constants.timeStep);
        advanceAngle(Constants.timeStep);
        adjustSpeed();
        computeCorners();
        sprite.posX = FixedMath.toInt(position.x);
        sprite.posY = FixedMath.toInt(FixedMath.mul(Constants.yScale, position.y));
    }

    // The top speed for this frame (raised by a boost, halved in the pits), and the speedometer.
    public final void loadSettings() {
        int limit = boosting ? FixedMath.mul(topSpeed, BOOST_FACTOR) : topSpeed;
        if (pitting) {
            limit = limit / 2;
        }
        // 20 km/h is one pixel a frame
        limit = limit / 20;
        int length = velocity.length();
        if (length > limit) {
            // The velocity is scaled down, not clipped, so the heading is kept.
            velocity.scale(FixedMath.div(limit, length));
            length = limit;
        }
        speed = 20 * length;
        // displaySpeed = speed * 10 / topSpeed, which is 10 at top speed. A boost can push it to
        // 15.
        displaySpeed = FixedMath.div(FixedMath.mul(speed, FixedMath.toFixed(10)), topSpeed);
        // The boost, pit and drift timers each count down once per call of this method.
        if (boosting && --boostTimer <= 0) {
            endBoost();
        }
        if (pitting && --pitTimer <= 0) {
            pitting = false;
        }
        if (driftTimer > 0) {
            driftTimer--;
        }
    }

    public final void startBoost() {
        boosting = true;
        boostTimer = boostFrames;
    }

    public final void endBoost() {
        boosting = false;
    }

    public final void addFuel(int amount) {
        // Added fuel is capped at a full tank of 10000.
        fuel = Math.min(fuel + amount, 10000);
    }

    public final void startPitStop() {
        pitting = true;
        pitTimer = 25;
    }

    // a knock from another car: the tyres lose their grip for a while
    public final void enterDrift() {
        driftTimer = 10;
    }
}
