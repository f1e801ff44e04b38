/*
 * Tracks one rising arrow. Until it is struck, each update moves its sprite up by the game speed.
 * Once struck, it stays in place and steps through animation frames, then removes its sprite from
 * the LayerManager and itself from the lane's vector. A normal strike ends on reaching frame 4,
 * while finish starts at frame 4 and ends once the frames wrap back to 0.
 */
import javax.microedition.lcdui.game.Sprite;

final class Note {
    private Lane lane;
    private Sprite sprite;
    private boolean struck;
    private boolean reachedEnd;

    Note(Sprite sprite, Lane lane) {
        this.sprite = sprite;
        this.lane = lane;
        this.struck = false;
    }

    public final void update() {
        if (this.struck) {
            this.sprite.nextFrame();
            if (this.reachedEnd) {
                if (this.sprite.getFrame() == 0) {
                    this.lane.getGame().getLayers().remove(this.sprite);
                    Lane.getNotes(this.lane).removeElement(this);
                }
            } else if (this.sprite.getFrame() == 4) {
                this.lane.getGame().getLayers().remove(this.sprite);
                Lane.getNotes(this.lane).removeElement(this);
            }
        } else {
            this.sprite.move(0, -this.lane.getGame().getSpeed());
        }

    }

    public final void strike() {
        this.struck = true;
    }

    public final boolean isStruck() {
        return this.struck;
    }

    public final void finish() {
        this.sprite.setFrame(4);
        this.reachedEnd = true;
    }

    public final Sprite getSprite() {
        return this.sprite;
    }
}
