/*
 * Drives the whole game as a player would, with one test for each job. Each test starts GameMidlet
 * afresh through Phone, answers the sound question and walks the menus with key presses. It then
 * checks the canvas state number and private fields read by reflection. Round tests share
 * fastestRound to reach a round quickly, and strike and playRound to press each lane's key as its
 * oldest note reaches the target row. struck carries over between strike calls, so a note is not
 * pressed twice. The helpers read this.canvas, so each test sets it before calling them.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

// One test a job, each through the real GameMidlet in MicroEmulator, driven with key presses
public class JobsTest {
    /**
     * Indexed by lane, so lane i is played with LANE_KEYS[i]; strike relies on this order matching
     * the order of the Game's lanes array.
     */
    private static final int[] LANE_KEYS = {Phone.LEFT, Phone.DOWN, Phone.UP, Phone.RIGHT};
    /**
     * The note last pressed in each lane, so a note that is still listed while it fades is not
     * pressed again.
     */
    private final Note[] struck = new Note[4];
    private DanceGameCanvas canvas;

    @Test
    public void startAsksForSoundThenShowsSplashScreensAndMainMenu() {
        this.canvas = Phone.start();
        // Before any key the canvas is at -2; RIGHT_SOFT answers NO to sound and moves it to -1,
        // and it reaches 0 when the splash screens end.
        assertEquals(-2, this.canvas.state);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(-1, this.canvas.state);
        Phone.until(() -> this.canvas.state == 0, 10000);
        // Seven items, indices 0 to 6, which the select calls in the other tests rely on.
        assertEquals(7, this.field("menuItemCount"));
    }

    @Test
    public void roundJudgesPressesAndEndsOnTheScoreScreenAfter100Notes() {
        Game game = this.fastestRound();
        int lane;
        // Polls until a note reaches the target row in any lane; strike returns that lane.
        while ((lane = this.strike(game)) < 0) {
            Phone.sleep(5);
        }
        // That lane's feedback countdown times the judgement word.
        Countdown word = (Countdown) Phone.field(((Lane[]) Phone.field(game, "lanes"))[lane], "feedback");
        // The word must first appear and then run out, each within its time limit.
        Phone.until(() -> word.getRemaining() > 0, 500);
        Phone.until(() -> word.getRemaining() == 0, 1000);
        // A press at the target row lands in the perfect or great band.
        assertTrue(game.getPerfectCount() + game.getGreatCount() > 0);

        this.playRound(game);
        assertEquals(100, game.getSpawnedCount());
        // Each of the 100 notes is judged exactly once, either as a hit in one band or as a miss.
        assertEquals(100, game.getPerfectCount() + game.getGreatCount() + game.getGoodCount()
                + game.getOkayCount() + game.getMissedCount());
    }

    @Test
    public void pauseMenuResumesAndQuitsToMainMenu() {
        this.canvas = Phone.menu(Phone.RIGHT_SOFT);
        Phone.select(0);
        Game game = (Game) this.field("scoring");
        // Waits for a first note, so the round is really running before it is paused.
        Phone.until(() -> game.getSpawnedCount() > 0, 3000);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(1, this.canvas.state);
        // Spawning must stop while paused: the count is unchanged after 500 ms.
        int spawned = game.getSpawnedCount();
        Phone.sleep(500);
        assertEquals(spawned, game.getSpawnedCount());
        // Item 0 of the pause menu resumes the round.
        Phone.select(0);
        assertEquals(20, this.canvas.state);

        Phone.press(Phone.RIGHT_SOFT);
        // Item 2 asks to quit (state 22); RIGHT_SOFT declines and returns to the pause menu, and
        // LEFT_SOFT confirms and ends on the main menu.
        Phone.select(2);
        assertEquals(22, this.canvas.state);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(1, this.canvas.state);
        Phone.select(2);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(0, this.canvas.state);
    }

    @Test
    public void gameOptionsSetTheSpeedOfTheNextRound() {
        Game game = this.fastestRound();
        // Four DOWN presses in GAME OPTIONS set speed 6, and the round's delay follows it.
        assertEquals(6, game.getSpeed());
        assertEquals(6, Phone.field(game, "delay"));
    }

    @Test
    public void roundThatMakesTheTableSavesTheTypedName() {
        Game game = this.fastestRound();
        this.playRound(game);
        // A positive score is needed to enter the table.
        assertTrue(game.getScore() > 0);
        Phone.press(Phone.RIGHT_SOFT);
        // Leaving the score screen goes to name entry (state 12).
        assertEquals(12, this.canvas.state);
        // Five presses give four letters, because the two 9 presses in a row step through a single
        // letter.
        for (int key : new int[] {'6', '2', '9', '9', '3'}) {
            Phone.press(key);
        }
        assertEquals("MAXD  ", new String((char[]) this.field("nameBuffer")));
        // LEFT_SOFT deletes the last letter, so MAX is saved; RIGHT_SOFT then saves the name and
        // shows the table (state 5).
        Phone.press(Phone.LEFT_SOFT);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(5, this.canvas.state);
        assertEquals(game.getScore(), ((int[]) this.field("highScores"))[0]);
        // Names are stored padded to six characters, and both tables take the same name in place
        // 0.
        assertEquals("MAX   ", ((String[]) this.field("highScoreNames"))[0]);
        assertEquals(game.getBestStreak(), ((int[]) this.field("comboScores"))[0]);
        assertEquals("MAX   ", ((String[]) this.field("comboNames"))[0]);

        Phone.press(Phone.FIRE);
        assertEquals(true, this.field("showingScores"));
        Phone.select(1);
        assertEquals(true, this.field("showingCombos"));
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, this.canvas.state);
    }

    @Test
    public void soundPlaysMusicInRoundsAtTheChosenLevel() {
        this.canvas = Phone.menu(Phone.LEFT_SOFT);
        // Answering YES sets soundStage 1.
        assertEquals(1, this.field("soundStage"));
        Phone.select(0);
        // Music starts in a round and stops when the round is paused.
        Phone.until(() -> this.music().getState() == Player.STARTED, 3000);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.until(() -> this.music().getState() != Player.STARTED, 3000);

        // Item 1 of the pause menu opens sound options (state 2); DOWN raises stage and volume to
        // 2, and two UP presses take the stage to 0, at which the resumed round plays no music.
        Phone.select(1);
        assertEquals(2, this.canvas.state);
        Phone.press(Phone.DOWN);
        assertEquals(2, this.field("soundStage"));
        assertEquals(2, this.field("volumeLevel"));
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        assertEquals(0, this.field("soundStage"));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.select(0);
        assertEquals(20, this.canvas.state);
        Phone.sleep(500);
        assertFalse(this.music().getState() == Player.STARTED);
    }

    @Test
    public void helpAndAboutScrollAndGoBack() {
        this.canvas = Phone.menu(Phone.RIGHT_SOFT);
        Phone.select(4);
        assertEquals(10, this.canvas.state);
        // DOWN and UP each move the help text one step.
        Phone.press(Phone.DOWN);
        assertEquals(1, this.field("scrollOffset"));
        Phone.press(Phone.UP);
        assertEquals(0, this.field("scrollOffset"));
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, this.canvas.state);
        Phone.select(5);
        assertEquals(11, this.canvas.state);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, this.canvas.state);
    }

    @Test
    public void exitAsksAndYesEndsTheMidlet() {
        this.canvas = Phone.menu(Phone.RIGHT_SOFT);
        Object midlet = MIDletBridge.getCurrentMIDlet();
        Phone.select(6);
        // Item 6 asks for confirmation (state 23), and RIGHT_SOFT cancels it.
        assertEquals(23, this.canvas.state);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, this.canvas.state);
        Phone.select(6);
        Phone.press(Phone.LEFT_SOFT);
        // YES ends the midlet: the host's current MIDlet changes and the canvas's running flag is
        // cleared.
        Phone.until(() -> MIDletBridge.getCurrentMIDlet() != midlet, 3000);
        assertFalse(this.canvas.running);
    }

    @Test
    public void hiddenGamePausesAndShowsContinuePrompt() {
        this.canvas = Phone.menu(Phone.RIGHT_SOFT);
        Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        Phone.select(0);
        // Hiding the display during a round pauses it (state 1); the test then quits to the main
        // menu.
        this.interrupt(display, 1);
        Phone.select(2);
        Phone.press(Phone.LEFT_SOFT);

        Phone.select(4);
        // Hiding the help screen gives state 30, and LEFT_SOFT there goes back to help.
        this.interrupt(display, 30);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(10, this.canvas.state);
    }

    // Another screen takes the display, as for a call, and gives it back
    private void interrupt(Display display, int hiddenState) {
        display.setCurrent(new Form("Call"));
        Phone.until(() -> this.canvas.state == hiddenState, 3000);
        display.setCurrent(this.canvas);
        // Waits until the canvas is shown again, so later key presses reach it.
        Phone.until(this.canvas::isShown, 3000);
    }

    private Object field(String name) {
        return Phone.field(this.canvas, name);
    }

    private Player music() {
        return ((Player[]) this.field("musicPlayers"))[0];
    }

    // Sets FASTEST in GAME OPTIONS and starts a round
    private Game fastestRound() {
        this.canvas = Phone.menu(Phone.RIGHT_SOFT);
        Phone.select(1);
        for (int i = 0; i < 4; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.RIGHT_SOFT);
        Phone.select(0);
        assertEquals(20, this.canvas.state);
        // The round's Game is held in the canvas field scoring.
        return (Game) this.field("scoring");
    }

    // Strikes each note as it reaches the target row until the score screen shows
    private void playRound(Game game) {
        Phone.until(() -> {
            this.strike(game);
            // Strikes at most one lane per poll, for up to 90 s, until state 21.
            return this.canvas.state == 21;
        }, 90000);
    }

    // Presses the key of a lane whose oldest note is at the target row, and returns that lane, or -1
    private int strike(Game game) {
        Lane[] lanes = (Lane[]) Phone.field(game, "lanes");
        for (int i = 0; i < lanes.length; i++) {
            // Works on a copy, because the round keeps adding and removing notes meanwhile.
            Object[] notes = Lane.getNotes(lanes[i]).toArray();
            // Takes only a note not yet pressed whose sprite top is at y 38 or less.
            if (notes.length > 0 && notes[0] != this.struck[i] && ((Note) notes[0]).getSprite().getY() <= 38) {
                this.struck[i] = (Note) notes[0];
                Phone.press(LANE_KEYS[i]);
                return i;
            }
        }
        return -1;
    }
}
