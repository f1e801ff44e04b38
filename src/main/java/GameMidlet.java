/*
 * Creates one DanceGameCanvas on first start, starts its loop, and shows it on the display each
 * time the MIDlet starts.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMidlet extends MIDlet {
    private DanceGameCanvas canvas;

    protected void startApp() {
        // startApp also runs again after a pause, so this guard keeps a single canvas and loop.
        if (this.canvas == null) {
            this.canvas = new DanceGameCanvas(this);
            this.canvas.startLoop();
        }
        Display.getDisplay(this).setCurrent(this.canvas);
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
