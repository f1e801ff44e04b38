/*
 * Runs the four-lane arrow game. init builds one Lane and one fixed receptor Sprite per lane.
 * After that, each updateLanes call polls the canvas keys, lets a pressed lane judge its notes,
 * advances the receptor press animation and lets every lane spawn and move notes. Lanes report
 * judgements back through onHit, which keeps the score, per-grade counts and streaks, and through
 * countSpawn, which feeds the spawn limit in isActive. Notes read the speed and spawning reads the
 * delay and target, so setSpeed, setDelay and setTarget must be called before play; init must run
 * before reset or updates, since they index the arrays it fills.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;

public final class Game {
    /**
     * Index i means the same lane in lanes, sprites and pressed; each array has four slots.
     */
    private Lane[] lanes;
    private Sprite[] sprites;
    /**
     * pressed[i] stays true while receptor i plays its press animation.
     */
    private boolean[] pressed;

    private DanceGameCanvas canvas;
    private LayerManager layers;
    /**
     * Can go negative, since each miss subtracts 5.
     */
    private int score;
    /**
     * Number of notes to spawn in a round; also the base of getTargetScore.
     */
    private int target;
    private int spawnedCount;
    private int perfectCount;
    private int greatCount;
    private int goodCount;
    private int okayCount;
    private int missedCount;
    /**
     * Counts consecutive Perfect or Great judgements; any other grade resets it.
     */
    public int streak;
    private boolean active;
    private Image arrowImage;

    /**
     * Last judgement value copied from the canvas; -1 until the first judgement.
     */
    private int lastResult = -1;

    /**
     * Ticks left before isActive allows another spawn.
     */
    private int cooldown;
    /**
     * Value loaded into cooldown after each spawn.
     */
    private int delay;
    private int speed;

    private int bestStreak;

    /**
     * The arrays are only allocated here and are filled by init; layers comes from the canvas, so
     * receptors and notes share one LayerManager.
     */
    public Game(DanceGameCanvas canvas) {
        lanes = new Lane[4];
        sprites = new Sprite[4];
        pressed = new boolean[4];
        cooldown = 0;

        this.canvas = canvas;
        this.layers = canvas.getLayerManager();

    }

    public final void init() {
        try {
            spawnedCount = 0;
            // The image is cut into 40x40 frames and is shared with every note sprite through
            // getArrowImage.
            arrowImage = Image.createImage("/arrow2.png");
            int[] keyMasks = new int[]{GameCanvas.LEFT_PRESSED, GameCanvas.DOWN_PRESSED, GameCanvas.UP_PRESSED, GameCanvas.RIGHT_PRESSED};

            for(int i = 0; i < lanes.length; ++i) {
                // Lane x positions are 3, 35, 67 and 99; keys follow the order left, down, up,
                // right.
                lanes[i] = new Lane(this, 3 + i * 32, i, keyMasks[i]);
                Sprite sprite = new Sprite(arrowImage, 40, 40);
                // Centering the reference pixel makes the rotation below turn the arrow about its
                // middle.
                sprite.defineReferencePixel(sprite.getWidth() / 2, sprite.getHeight() / 2);
                int transform = Sprite.TRANS_NONE;
                // This is the same rotation mapping as the Lane constructor, so each lane's notes
                // point the same way as its receptor.
                switch(i) {
                case 0:
                    transform = Sprite.TRANS_ROT270;
                    break;
                case 1:
                    transform = Sprite.TRANS_ROT180;
                    break;
                case 2:
                    transform = Sprite.TRANS_NONE;
                    break;
                case 3:
                    transform = Sprite.TRANS_ROT90;
                }

                sprite.setTransform(transform);
                // y 30 is the target line that Lane measures hit distance against.
                sprite.setPosition(3 + i * 32, 30);
                sprites[i] = sprite;
                // Index 0 is the frontmost layer, so receptors are drawn over older layers.
                this.layers.insert(sprite, 0);
            }

        } catch (Exception e) {
            System.err.println(e);
            e.printStackTrace();
            // On failure this returns before reset, so the counters are left as they were.
            return;
        }

        this.reset();
    }

    /**
     * Clears counters, streaks and every lane's notes, but keeps speed, delay and target for the
     * next round.
     */
    public final void reset() {
        this.perfectCount = 0;
        this.greatCount = 0;
        this.goodCount = 0;
        this.okayCount = 0;
        this.missedCount = 0;
        bestStreak = 0;
        this.streak = 0;
        this.cooldown = 0;
        this.spawnedCount = 0;
        this.active = false;
        score = 0;

        for(int i = 0; i < lanes.length; ++i) {
            lanes[i].clearNotes();
            sprites[i].setFrame(0);
            pressed[i] = false;
        }

    }

    /**
     * Resets only the receptor press animation; notes and score are untouched.
     */
    public final void resetSprites() {
        for(int i = 0; i < lanes.length; ++i) {
            sprites[i].setFrame(0);
            pressed[i] = false;
        }

    }

    public final void updateLanes() {
        boolean spawned = false;

        for(int i = 0; i < lanes.length; ++i) {
            // While the key is held, the frame is set back to 0 every tick and then advanced to 1
            // below, so a held key keeps the receptor on frame 1.
            if (this.canvas.isKeyDown(lanes[i].getKeyMask()) && this.canvas.state != 21) {
                lanes[i].checkHit();
                sprites[i].setFrame(0);
                pressed[i] = true;
            }

            if (pressed[i]) {
                sprites[i].nextFrame();
                // After a single press the frames run 1, 2 and 3, and the animation stops when
                // frame 4 is reached, so it lasts four ticks.
                if (sprites[i].getFrame() == 4) {
                    sprites[i].setFrame(0);
                    pressed[i] = false;
                }
            }

            if (lanes[i].updateNotes()) {
                spawned = true;
                // Setting cooldown inside the loop makes isActive false for the remaining lanes in
                // this tick when delay is above 0, so only one lane can spawn per tick.
                this.cooldown = this.delay;
            }
        }

        // Example with delay 3: after a spawn at tick 0, cooldown is 3, 2 and 1 during ticks 1 to
        // 3, so tick 4 is the first that can spawn again.
        if (this.cooldown > 0) {
            --this.cooldown;
        }

        if (spawned) {
            // Restoring delay after the decrement keeps that decrement from shortening the gap
            // after a fresh spawn.
            this.cooldown = this.delay;
        }

    }

    public final void drawLanes(Graphics graphics) {
        for(int i = 0; i < lanes.length; ++i) {
            lanes[i].drawFeedback(graphics);
        }

    }

    public final void countSpawn() {
        ++this.spawnedCount;
    }

    /**
     * Grades by pixel distance from the target line: under 4 is Perfect (+10), under 9 Great (+6),
     * under 14 Good (+4), under 20 Okay (+2), and anything else Missed (-5). For example, distance
     * 10 gives Good, adds 4 and resets the streak.
     */
    public final void onHit(int distance, Lane lane) {
        boolean hit = false;
        if (distance < 4) {
            this.score += 10;
            this.canvas.lastJudgement = DanceGameCanvas.SPEED_SLOWEST;
            lane.showFeedback("Perfect!", 0xFF00FF00);
            if(this.lastResult != this.canvas.lastJudgement) {
                this.lastResult = this.canvas.lastJudgement;

            }

            ++this.perfectCount;
            hit = true;
        } else if (distance < 9) {
            this.score += 6;
            this.canvas.lastJudgement = DanceGameCanvas.SPEED_FASTEST;
            lane.showFeedback("Great!", 0xFF55CC55);
            if(this.lastResult != this.canvas.lastJudgement) {
                this.lastResult = this.canvas.lastJudgement;

            }
            ++this.greatCount;
            hit = true;
        } else if (distance < 14) {
            this.score += 4;
            this.canvas.lastJudgement = DanceGameCanvas.SPEED_MEDIUM;
            lane.showFeedback("Good", 0xFFFFFF00);
            if(this.lastResult != this.canvas.lastJudgement) {
                this.lastResult = this.canvas.lastJudgement;

            }
            ++this.goodCount;
        } else if (distance < 20) {
            this.score += 2;
            this.canvas.lastJudgement = DanceGameCanvas.SPEED_FAST;
            lane.showFeedback("Okay", 0xFF0000FF);
            if(this.lastResult != this.canvas.lastJudgement) {
                this.lastResult = this.canvas.lastJudgement;

            }
            ++this.okayCount;
        } else {
            this.score -= 5;
            this.canvas.lastJudgement = DanceGameCanvas.SPEED_SLOW;
            lane.showFeedback("Missed", 0xFFFF0000);
            if(this.lastResult != this.canvas.lastJudgement) {
                this.lastResult = this.canvas.lastJudgement;

            }
            ++this.missedCount;
        }

        // Only Perfect and Great extend the streak; before the streak is zeroed, bestStreak takes
        // its value if it is higher.
        if (hit) {
            ++this.streak;
        } else {
            if (this.streak > bestStreak) {
                bestStreak = this.streak;

            }
            this.streak = 0;
        }
    }

    /**
     * Folds in the running streak, because bestStreak is otherwise updated only when a streak
     * breaks.
     */
    public final int getBestStreak() {
        if(this.streak > bestStreak) {
            bestStreak = this.streak;
        }
        return bestStreak;
    }

    public final int getScore() {
        return this.score;
    }

    /**
     * Equals the score if every spawned note is hit Perfect, at 10 points each.
     */
    public final int getTargetScore() {
        return this.target * 10;
    }

    /**
     * Counts only notes still held by the lanes, not ones already removed.
     */
    public final int getTotalNoteCount() {
        int total = 0;

        for(int i = 0; i < lanes.length; ++i) {
            total += lanes[i].getNoteCount();
        }

        return total;
    }

    /**
     * Spawning is allowed only when cooldown has run out and fewer than target notes have been
     * spawned.
     */
    public final boolean isActive() {
        if (this.cooldown != 0) {
            return false;
        } else {
            return this.spawnedCount < this.target;
        }
    }

    public final int getSpawnedCount() {
        return this.spawnedCount;
    }

    public final LayerManager getLayers() {
        return this.layers;
    }

    public final DanceGameCanvas getCanvas() {
        return this.canvas;
    }

    public final Image getArrowImage() {
        return this.arrowImage;
    }

    public final int getSpeed() {
        return this.speed;
    }

    public final void setSpeed(int speed) {
        this.speed = speed;
    }

    public final void setDelay(int delay) {
        this.delay = delay;
    }

    public final void setTarget(int target) {
        this.target = target;
    }

    public final int getPerfectCount() {
        return this.perfectCount;
    }

    public final int getGreatCount() {
        return this.greatCount;
    }

    public final int getGoodCount() {
        return this.goodCount;
    }

    public final int getOkayCount() {
        return this.okayCount;
    }

    public final int getMissedCount() {
        return this.missedCount;
    }
}
