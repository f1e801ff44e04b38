/*
 * Checks the scoring rules directly, without key presses. A Game and one Lane on a started canvas
 * receive onHit and checkHit calls, and the canvas's private high score methods are called by
 * reflection. JUnit makes a new instance for each test, so each test starts the midlet again and
 * gets a new Game and Lane.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

// The rules that the jobs rest on: judgement bands, combos and the high score table
public class RulesTest {
    private final DanceGameCanvas canvas = Phone.start();
    private final Game game = new Game(this.canvas);
    private final Lane lane = new Lane(this.game, 3, 0, 4);

    @Test
    public void eachBandScoresUpToItsEdge() {
        // Each pair is a distance and its points: 0–3 scores 10, 4–8 scores 6, 9–13 scores 4,
        // 14–19 scores 2, and 20 or more costs 5. Each band is tried at its edges.
        int[][] distanceAndPoints = {{3, 10}, {4, 6}, {8, 6}, {9, 4}, {13, 4}, {14, 2}, {19, 2}, {20, -5}, {500, -5}};
        for (int[] hit : distanceAndPoints) {
            int before = this.game.getScore();
            this.game.onHit(hit[0], this.lane);
            assertEquals("distance " + hit[0], hit[1], this.game.getScore() - before);
        }
        // Nine hits: one perfect (distance 3) and two in each other band.
        assertArrayEquals(new int[] {1, 2, 2, 2, 2}, new int[] {this.game.getPerfectCount(), this.game.getGreatCount(),
                this.game.getGoodCount(), this.game.getOkayCount(), this.game.getMissedCount()});
    }

    @Test
    public void aSecondPressWhileTheStruckNoteFadesDoesNotJudgeItAgain() {
        // A sprite with 40 by 40 frames, placed at (3, 40).
        Sprite sprite = new Sprite(Image.createImage(200, 40), 40, 40);
        sprite.setPosition(3, 40);
        Lane.getNotes(this.lane).addElement(new Note(sprite, this.lane));
        // The second check finds the note already judged, leaving one good and 4 points in all.
        this.lane.checkHit();
        this.lane.checkHit();
        assertEquals(1, this.game.getGoodCount());
        assertEquals(4, this.game.getScore());
    }

    @Test
    public void perfectsAndGreatsBuildTheComboAndOtherJudgementsBreakIt() {
        // Distances 0 and 5 add to the streak, while 10 and 30 reset it to 0. The best streak
        // stays 3 until four more perfects, after a streak of 1, make it 5.
        this.game.onHit(0, this.lane);
        this.game.onHit(5, this.lane);
        this.game.onHit(0, this.lane);
        assertEquals(3, this.game.streak);
        this.game.onHit(10, this.lane);
        assertEquals(0, this.game.streak);
        this.game.onHit(0, this.lane);
        this.game.onHit(30, this.lane);
        this.game.onHit(0, this.lane);
        assertEquals(1, this.game.streak);
        assertEquals(3, this.game.getBestStreak());
        for (int i = 0; i < 4; i++) {
            this.game.onHit(0, this.lane);
        }
        assertEquals(5, this.game.getBestStreak());
    }

    @Test
    public void tableKeepsTheBestFiveHighestFirst() {
        // A combo of 0 is not a record and a score of -1 is not a high score; each of the first
        // five scores enters the table.
        assertEquals(false, Phone.call(this.canvas, "isComboRecord", 0));
        assertEquals(true, Phone.call(this.canvas, "isComboRecord", 1));
        assertEquals(false, Phone.call(this.canvas, "isHighScore", -1));
        for (int score : new int[] {30, 70, 50, 10, 20}) {
            assertEquals(true, Phone.call(this.canvas, "isHighScore", score));
            Phone.call(this.canvas, "saveHighScore", score);
        }
        // The table is kept highest first, whatever the order of entry.
        assertArrayEquals(new int[] {70, 50, 30, 20, 10}, (int[]) Phone.field(this.canvas, "highScores"));
        // With 10 as the lowest entry, 9 fails and 10 still qualifies; saving 40 then drops the
        // 10.
        assertEquals(false, Phone.call(this.canvas, "isHighScore", 9));
        assertEquals(true, Phone.call(this.canvas, "isHighScore", 10));
        Phone.call(this.canvas, "saveHighScore", 40);
        assertArrayEquals(new int[] {70, 50, 40, 30, 20}, (int[]) Phone.field(this.canvas, "highScores"));
    }
}
