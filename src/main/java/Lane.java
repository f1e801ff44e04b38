/*
 * Runs one column of notes. updateNotes may spawn a Note sprite below the screen bottom, moves
 * every note upward and turns notes that pass the target line into misses. checkHit, called while
 * the lane's key is down, judges unstruck notes by their distance from y 30 and reports to
 * Game.onHit. Each judgement starts a feedback label that drawFeedback lifts upward over the next
 * frames. Removing a note always takes its sprite out of the shared LayerManager and the Note out
 * of the vector together.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class Lane {
    private Game game;
    private int x;
    private int transform;
    private int keyMask;
    private Vector notes = new Vector();
    /**
     * Set to 10 on each judgement; the label is drawn only while its remaining count is nonzero.
     */
    private Countdown feedback = new Countdown(0);
    private String feedbackText = new String();
    private int feedbackColor;
    /**
     * Pixels the current label has risen, from 0 to 20.
     */
    private int feedbackTimer = 0;

    public Lane(Game game, int x, int direction, int keyMask) {
        this.game = game;
        this.x = x;
        this.keyMask = keyMask;
        switch(direction) {
        case 0:
            this.transform = Sprite.TRANS_ROT270;
            break;
        case 1:
            this.transform = Sprite.TRANS_ROT180;
            break;
        case 2:
            this.transform = Sprite.TRANS_NONE;
            break;
        case 3:
            this.transform = Sprite.TRANS_ROT90;
        }

    }

    /**
     * Sprites are removed from the LayerManager first; otherwise they would stay drawn after the
     * vector is emptied.
     */
    public final void clearNotes() {
        for(int i = 0; i < this.notes.size(); ++i) {
            this.game.getLayers().remove(((Note)this.notes.elementAt(i)).getSprite());
        }

        this.notes.removeAllElements();
        this.feedback.reset();
    }

    public final boolean updateNotes() {
        boolean spawned = false;
        // A note spawns only while the game allows it and nextRandom(6) returns 0.
        if (this.game.isActive() && DanceGameCanvas.nextRandom(6) == 0) {
            Sprite sprite = new Sprite(this.game.getArrowImage(), 40, 40);
            sprite.defineReferencePixel(sprite.getWidth() / 2, sprite.getHeight() / 2);
            sprite.setTransform(this.transform);
            // Starts at the canvas height, just below the visible area, and rises by the game
            // speed on each update.
            sprite.setPosition(this.x, this.game.getCanvas().getHeight());
            this.game.getLayers().insert(sprite, 0);
            this.notes.addElement(new Note(sprite, this));
            this.game.countSpawn();
            spawned = true;
        }

        for(int i = 0; i < this.notes.size(); ++i) {
            Note note = (Note)this.notes.elementAt(i);
            note.update();
            // a note that scrolled past the target line counts as a miss
            if (note.getSprite().getY() + note.getSprite().getHeight() < 30) {
                // 500 is beyond every grade threshold, so onHit records Missed and subtracts 5;
                // with 40-pixel sprites a note reaches this once its y drops below -10.
                this.game.onHit(500, this);
                this.game.getLayers().remove(note.getSprite());
                this.notes.removeElementAt(i);
            }
        }

        this.feedback.run();
        return spawned;
    }

    public final int getKeyMask() {
        return this.keyMask;
    }

    /**
     * Notes are checked oldest first. The scan stops after the second note examined, or right
     * after any note within 25 pixels. Example: with notes at distances 60, 30 and 5, the first is
     * skipped (not under 50), the second is judged Missed, and the third is never reached.
     */
    public final void checkHit() {
        try {
            int checked = 0;

            for(int i = 0; i < this.notes.size(); ++i) {
                ++checked;
                if (!this.notes.isEmpty()) {
                    Note note = (Note)this.notes.elementAt(i);
                    int distance = Math.abs(note.getSprite().getY() - 30);
                    if (distance < 50 && !note.isStruck()) {
                        this.game.onHit(distance, this);
                        note.strike();
                        // Under 4 pixels, finish jumps the sprite to frame 4 so the Note plays its
                        // remaining frames before removal.
                        if (distance < 4) {
                            note.finish();
                        }
                    }

                    if (distance < 25) {
                        checked = 10;
                    }

                    if (checked == 10 || checked == 2) {
                        return;
                    }
                }
            }

            return;
        } catch (Exception e) {
            System.out.println("  exception is " + e.getMessage());
        }
    }

    public final void showFeedback(String text, int color) {
        this.feedback.start(10);
        this.feedbackText = text;
        this.feedbackColor = color;
    }

    public final void drawFeedback(Graphics graphics) {
        // The label hides once the countdown reaches 0 or the rise reaches 20, and either case
        // resets the rise so the next label starts at its base height.
        if (this.feedback.getRemaining() == 0 || this.feedbackTimer >= 20) {
            this.feedbackTimer = 0;
        } else {
            graphics.setColor(this.feedbackColor);
            if (this.feedbackTimer < 20) {
                ++this.feedbackTimer;
            } else {
                this.feedbackTimer = 0;
            }

            // Misses are drawn 10 pixels higher than other grades (10 - t against 20 - t); anchor
            // 0 is treated as TOP|LEFT.
            if (this.feedbackColor == 0xFFFF0000) {
                graphics.drawString(this.feedbackText, this.x, 30 - this.feedbackTimer - 20, 0);
            } else {
                graphics.drawString(this.feedbackText, this.x, 20 - this.feedbackTimer, 0);
            }
        }
    }

    public final int getNoteCount() {
        return this.notes.size();
    }

    public final Game getGame() {
        return this.game;
    }

    /**
     * Package-level access that lets Note remove itself from its lane's vector.
     */
    static Vector getNotes(Lane lane) {
        return lane.notes;
    }
}
