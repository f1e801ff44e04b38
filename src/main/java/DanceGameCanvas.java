/*
 * Drives a 240x320 rhythm-dance game: one thread (run) takes the last key press, acts on it
 * according to the integer field state, advances that screen's animation, repaints everything into
 * the off-screen buffer and paces itself to about one frame per 40 ms. The value of state chooses
 * the screen: -2 sound prompt, -1 splash sequence, 0 to 5 the menus (which also index rows of
 * menuItems), 10 and 11 scrolling help and about text, 12 name entry, 20 play, 21 results, 22 and
 * 23 quit and exit confirmations, 30 the hold screen after the canvas is hidden, 50 the expired
 * screen. keyPressed only records a key for the loop to handle, while keyReleased types name
 * characters by multi-tap on its own. Round scoring, lanes and statistics come from the Game
 * object, and the best scores and longest combos are kept in two five-slot arrays that are
 * mirrored into record stores whose records sort by their leading int through compare.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Implements Runnable so startLoop can hand this object to a Thread, and RecordComparator so
 * loadScores can enumerate stored records in ascending order of their leading score int.
 */
public final class DanceGameCanvas extends GameCanvas implements Runnable,
        RecordComparator {

    /**
     * Game Loop definitions
     */
    private GameMidlet midlet;
    // The playing state of the Canvas. true- Game is running
    public boolean running;

    // The Thread object which runs the game
    private Thread gameThread;

    // Used to store the canvas state
    public int state;
    /**
     * Left soft-key x; drawSoftKeys resets it to 2 each time, so the value set in the constructor
     * is only a starting value.
     */
    private int softKeyLeftX;
    // Left and right softkey labels' anchor points
    private int softKeyRightX;
    /**
     * Baseline for soft-key labels, computed once in the constructor from the outline font height,
     * e.g. a height of 15 gives 320 - 15 - 3 = 302.
     */
    private int softKeyY;
    /**
     * Index into splashImages during state -1; the loop advances it every 2000 ms, and reaching 3
     * ends the splash and opens the main menu.
     */
    private int splashIndex;
    private Image[] splashImages;
    /**
     * Time of the last splash change, so each splash image stays up for about two seconds.
     */
    private long lastTickTime;
    private int lastKeyCode;
    /**
     * Set by keyPressed on the event thread and cleared by run after handling lastKeyCode, so only
     * the most recent press between two frames is acted on.
     */
    private boolean keyPending;
    /**
     * Shared text layout fields: wrapText fills wrappedLines and lineCount, drawHelpPage sets
     * linesPerPage, scrollOffset is the first visible line, and setFonts keeps charWidth and
     * lineHeight for whichever font was chosen last.
     */
    private static Font plainFont;
    private static int linesPerPage;
    private static int lineCount;
    /**
     * Up to 150 wrapped lines; a fresh array is created on each wrapText call, so entries past
     * lineCount are null and drawHelpPage skips them.
     */
    private static String[] wrappedLines;
    private static int charWidth;
    private static int lineHeight;
    /**
     * First wrapped line shown; UP and DOWN in states 10 and 11 keep it between 0 and lineCount -
     * linesPerPage.
     */
    private static int scrollOffset;
    /**
     * Choose which high score table state 5 shows; both false shows only the tab list, and
     * onSelect sets exactly one of them true.
     */
    private boolean showingScores = false;
    private boolean showingCombos = false;
    /**
     * Frame order for the dancer sprite, cut from the 98x171 sheet; drawGameScene steps it every
     * fifth play frame, and the repeated pairs replay short moves.
     */
    private int[] danceFrames = { 0, 3, 5, 6, 7, 6, 7, 8, 9, 8, 9, 10, 11, 10,
            11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 18, 19, 20, 21};
    /**
     * One row per menu state 0 to 5: main, pause, sound levels, a two-entry list for state 3,
     * speeds and the two high-score tabs. In state 2 the row index doubles as soundStage and
     * volumeLevel, and in state 4 index + 1 becomes speedLevel.
     */
    private String[][] menuItems = {
            {"PLAY GAME", "GAME OPTIONS", "HIGH SCORES", "SOUNDS", "HELP",
                    "ABOUT", "EXIT"},
            {"RESUME", "SOUNDS", "QUIT"}, {"OFF", "LOW", "MEDIUM", "HIGH"},
            {"PLAY GAME", "GAME LEVEL"},
            {"SLOWEST", "SLOW", "MEDIUM", "FAST", "FASTEST"},
            {"MAX SCORES", "MAX COMBOS"}};
    /**
     * The tilde marks a forced line break for wrapText; the tildes at the end keep a blank tail
     * after the last line when scrolling.
     */
    private String helpText = "Description: ~ Are you eagerly waiting to dance with "
            + "Aishwarya in Zor ka Jhatka - "
            + "Action Replayy?"
            + " Then here you can dance with her!~"
            + "Build you hand-eye coordination as this Aishwarya dances for your pleasure.~~"
            + "HOW TO PLAY ~ Try to press the direction or the Number key when the corresponding "
            + "arrows overlaps perfectly." + "~~~~";
    /**
     * Encoded with the same tilde breaks as the help text and wrapped to 230 px when ABOUT is
     * chosen.
     */
    private String aboutText = "Action Replayy  ~Zor Ka Jhatka~ Version 1.0"
            + "~\u00a9 2010 Brightframe Pvt. Ltd"
            + "~All Rights Reserved"
            + "~Publisher : Brightframe"
            + "~Co-Publisher : Playhouse Mobile"
            + "~Developed By : Pixelcraft Studio"
            + "~Build on: 20-10-2010" + "~~~~";
    /**
     * Confirmation prompts wrapped into wrappedLines for states 22, 23 and -2; the soft keys under
     * them read YES and NO.
     */
    private String quitPrompt = "ARE YOU SURE YOU WANT TO QUIT THE GAME?";
    private String exitPrompt = "ARE YOU SURE YOU WANT TO EXIT THE GAME?";
    private String soundPrompt = "DO YOU WANT SOUND IN THE GAME?";
    // Options for the current menu
    private int menuItemCount;
    // Start y position for menu
    private int menuTopY;
    // Selected index in the menu
    private int selectedIndex;
    /**
     * Parallel slots 0 to 4, best first: loadScores fills them from the store in ascending order
     * starting at slot 4, so slot 4 always holds the lowest entry that new results must match.
     */
    private String[] highScoreNames;
    private int[] highScores;
    private String[] comboNames;
    private int[] comboScores;
    /**
     * Handles opened in the constructor and reopened by the save methods, since loadScores and
     * writeScores close them after use.
     */
    private RecordStore highScoreStore;
    private RecordStore comboStore;
    /**
     * Three letters changed by UP and DOWN in state 12 with A and Z wrapping, or set straight by
     * digit keys; initialIndex picks which letter.
     */
    private char[] initials = {'A', 'A', 'A'};

    /**
     * A byte in range 0 to 2; LEFT and RIGHT wrap it at both ends.
     */
    private byte initialIndex = 0;

    /**
     * Row n holds the letters of digit key n + 2; run only uses the first letter of a row when a
     * digit is pressed in state 12.
     */
    private char keypadLetters[][] = { {'A', 'B', 'C'}, {'D', 'E', 'F'},
            {'G', 'H', 'I'}, {'J', 'K', 'L'}, {'M', 'N', 'O'},
            {'P', 'Q', 'R', 'S'}, {'T', 'U', 'V'}, {'W', 'X', 'Y', 'Z'}};

    // To store the arrows image
    private Image arrowsImage;
    // To store the additional image A
    private Image spareImageA;
    // To store the additional image B
    private Image spareImageB;
    // Border line of the score screen
    private Image lineImageTop;
    // Fill line of the score screen
    private Image lineImageBottom;
    // Sound is off initially
    private int soundStage;
    // Stores the music files
    private Player[] musicPlayers;
    // All music file paths
    private String[] musicPaths = {"/baladi.mid", "/baladi.mid", "/baladi.mid"};

    // Player assigned to this track
    private int playingTrack;
    // Additional flag while resuming the game
    private int resumeFlag;
    // Stores the state's index while pausing the game
    private int savedState;
    /**
     * Two animated 17x15 markers placed left and right of the selected menu entry; drawText also
     * reads selectorLeft's y to decide which row gets the blinking colour.
     */
    private Sprite selectorLeft;
    private Sprite selectorRight;

    // glitter for combo bar effects
    private int[] glitterX;
    /**
     * Positions and images of 15 falling glitter particles shown when the combo passes 80.
     */
    private int[] glitterY;
    private Image[] glitterImages;
    private Random random;

    /**********************
     * GAME VARIABLE DECLARATIONS
     **********************/
    // *** BACKGROUND & EFFECTS ***
    // To store the backgeound image
    private Image backgroundImage;

    /**
     * Sheet of 120x320 frames; drawCurtain paints one frame for each half of the screen, mirroring
     * the left half.
     */
    private Image curtainImage;

    // *** DANCE ANIMATION & IMAGES ***
    // To store the dance animation scenes
    private Image danceSheet;
    /**
     * Scene sprites: floor lights and the dancer are built in initGame, pillar lights and the
     * disco ball are built the first time the combo passes their threshold.
     */
    private Sprite[] floorLights;
    private Sprite dancer;
    private Sprite[] starSprites;
    private Sprite[] pillarLights;
    private Sprite discoBall;
    private Sprite curtainSprite;

    /**
     * Number of star sprites; drawEffects indexes starSprites up to this count.
     */
    private int starCount = 5;
    /**
     * Curtain opening in pixels: 0 is closed and 120 fully open. It grows by 2 per frame in state
     * 20 (about 60 frames) and shrinks by 1 per frame in state 21 (about 120 frames).
     */
    private int curtainOffset = 0;
    /**
     * How many of the five pillar lights are lit; it climbs by one on frames where frameCounter is
     * a multiple of 5 and returns to 0 when the combo drops to 15 or below.
     */
    private int pillarLitCount = 0;
    // *** GAME LOOP ***
    public int lastJudgement;

    // *** DIFFICULTY MODES ***
    // Sets the mode of difficulty - Slowest
    static public int SPEED_SLOWEST = 1;
    // Sets the mode of difficulty - Slow
    public static int SPEED_SLOW = 2;
    // Sets the mode of difficulty - Medium
    public static int SPEED_MEDIUM = 3;
    // Sets the mode of difficulty - Fast
    public static int SPEED_FAST = 4;
    // Sets the mode of difficulty - Fastest
    public static int SPEED_FASTEST = 5;

    /**
     * Becomes true the first time a splash image is painted; only after that do the text screens
     * draw splashImages[2] behind them, so the first sound prompt has a plain background.
     */
    private boolean splashShown = false;
    // Max lenth allowed for user names
    private static int maxNameLength = 6;
    // Used for name entry activation
    private boolean nameEntryActive;
    // Stores the user name input
    private char[] nameBuffer = {' ', ' ', ' ', ' ', ' ', ' '};
    // Length of username
    private int nameLength = 0;
    // Number of repeated presses of the same key
    private int repeatCount;
    // Last digit for checking
    private int lastDigit = -1;
    // Timer of last input
    private long lastKeyTime;
    // fraction of time to check for repeated key press
    private static long keyRepeatWindow = 1000L;
    // Last track index calculated
    private int lastTrack;
    // Volume Object used to adjust volume of MIDI files
    private VolumeControl volumeControl;
    // Stores the volume level of MID file
    private int volumeLevel;
    /**
     * Painted last in drawGameScene; the shown code adds no layers to it, and getLayerManager
     * exposes it to other code.
     */
    private LayerManager layerManager;
    /**
     * Game object that holds the round: initGame, resetRound and setSpeed configure it, and run,
     * paint and the save code read its score, streak and counts.
     */
    private Game scoring;

    // *** KEY INPUT & THREADING ***
    private int currentKeys;
    /**
     * Key-state bitmasks from the previous and current play frame, compared by isKeyDown to find
     * keys that have just gone down.
     */
    private int previousKeys;
    // Frame counter used for animation
    private int frameCounter;
    /**
     * Frame count used for the menu text blink: drawText turns the highlight white on multiples of
     * 10 and back to 0xff48 on other multiples of 18. Screens that fix it at 18 therefore keep the
     * non-white colour.
     */
    private int animTick = 0;
    /**
     * Current colour of the highlighted menu row; it only changes when animTick reaches one of the
     * multiples drawText tests for.
     */
    private int highlightColor = 0xff48;
    /**
     * Large bold italic font for the combo counter in the play scene.
     */
    private Font comboFont;
    private Font outlineFont;
    /**
     * Both fonts are bold small proportional and are created in loadImages, so setFonts and
     * drawText need loadImages(1) to run before them.
     */
    private Font labelFont; // Font used for menus and misc elements
    // setting: 1-SLOWEST 2-SLOW 3-MEDIUM 4-FAST 5-FASTEST
    private int speedLevel;
    /**
     * State of the nextRandom generator, shared by all instances and seeded from the clock in the
     * constructor; only its low 24 bits are kept.
     */
    private static int randomSeed;


    /**
     * Setup order matters: images and fonts load first because setFonts reads the fonts and
     * softKeyY needs lineHeight; the game objects follow, then the record stores, the first prompt
     * text and the music.
     */
    public DanceGameCanvas(GameMidlet midlet) {
        // Passing false keeps key events flowing to keyPressed and keyReleased, which all menu and
        // name input depends on.
        super(false);
        this.midlet = midlet;
        random = new Random();
        setFullScreenMode(true);
        splashImages = new Image[3];
        loadImages(1);
        setFonts(0);
        softKeyY = 320 - lineHeight - 3;
        softKeyLeftX = 3;
        softKeyRightX = 234;
        // Seeds the shared generator so track picks differ between runs; only the low 24 bits
        // matter after the first step.
        randomSeed = (int) System.currentTimeMillis();
        // speedLevel is still 0 here, so setSpeed only sets the target and no speed case matches;
        // the real speed is applied when a round starts through resetRound.
        initGame();
        highScoreNames = new String[5];
        highScores = new int[5];
        comboNames = new String[5];
        comboScores = new int[5];
        try {
            // The second argument creates each store if it is missing; an open that fails leaves
            // the handle null.
            highScoreStore = RecordStore.openRecordStore("HighScoreSnake", true);
            comboStore = RecordStore.openRecordStore("HighCombosSnake", true);
        } catch (RecordStoreNotFoundException rse) {
        } catch (RecordStoreException rse) {
            System.out.println("Record Store Exception " + rse);
        } finally {
            // Runs even if an open failed; loadScores then catches the resulting exception, and
            // the arrays keep null names and zero scores.
            loadScores("HighScoreSnake", highScoreNames, highScores,
                    highScoreStore);
            loadScores("HighCombosSnake", comboNames, comboScores, comboStore);
        }
        // The sound prompt is wrapped ahead of time so state -2 has lines to draw on the first
        // frame.
        lineCount = wrapText(soundPrompt, 230, 1);
        scrollOffset = 0;
        // Start on the sound question; the splash follows either answer.
        state = -2;
        loadMusic();
        speedLevel = SPEED_SLOWEST;
    }

    /**
     * Start simple looping
     */
    public final void startLoop() {
        // A new thread runs the loop; running must be true before start so the loop does not exit
        // at once, and calling this again while a loop runs would start a second thread on the
        // same fields.
        gameThread = new Thread(this);
        running = true;
        gameThread.start();

    }

    /**
     * Each pass handles at most one stored key, updates the current state, paints, manages music
     * and sleeps for the rest of the 40 ms frame. The loop stops when running turns false in
     * states 23 or 50, then stops music, destroys the midlet and frees images.
     */
    public final void run() {
        Graphics g = getGraphics();
        int sleepTime;
        long startTime;
        int elapsedTime;

        try {
            while (running) {
                startTime = System.currentTimeMillis();

                if (keyPending) {
                    // Code -6 drives the action labelled on the left soft key and goes through
                    // onSelect; -7 is the right-hand BACK, NO or PAUSE action handled here state
                    // by state.
                    if (lastKeyCode == -6) {
                        onSelect();
                    } else if (lastKeyCode == -7) {
                        // In help and about, the right key skips this chain and goes straight back
                        // to the main menu in the else branch below.
                        if (state != 10 && state != 11) {
                            // PAUSE during play opens the in-game menu (row 1); the Game state is
                            // left as it is, so RESUME continues the round.
                            if (state == 20) // pause the game
                            {
                                state = 1;
                                resetMenu();
                            } else if (state == 12 && nameLength > 0) { // finish name entry
                                resumeFlag = 1;
                                if (isHighScore(scoring.getScore()))
                                    saveHighScore(scoring.getScore());
                                if (isComboRecord(scoring.getBestStreak()))
                                    saveComboRecord(scoring.getBestStreak());
                                state = 5;
                                showingScores = false;
                                showingCombos = false;
                                resetMenu();
                            }
                            else if (state == 5) // exit high score
                            {
                                state = 0;
                                showingScores = false;
                                showingCombos = false;
                                resetMenu();
                            } else if (state == 50) {
                                running = false;
                            } else if (state == 22) // quit sub menu
                            {
                                state = 1;
                                resetMenu();
                            } else if (state == 23 || state == 3) {
                                state = 0;
                                resetMenu();
                            } else if (state == -2) {
                                soundStage = 0;
                                state = -1;
                                splashIndex = 0;
                                lastTickTime = System.currentTimeMillis();
                            } else if (state == 2) {
                                if (resumeFlag == 1) {
                                    state = 1;
                                    resetMenu();
                                } else {
                                    state = 0;
                                    resetMenu();
                                }
                            } else if (state == 21) {
                                switchTrack();
                                if (isHighScore(scoring.getScore())
                                        || isComboRecord(scoring
                                        .getBestStreak())) {
                                    initialIndex = 0;
                                    state = 12;
                                    // Blanks all six name characters and enables multi-tap typing
                                    // in keyReleased.
                                    for (int i = maxNameLength - 1; i >= 0; --i) {
                                        nameBuffer[i] = ' ';
                                    }
                                    nameLength = 0;
                                    nameEntryActive = true;
                                } else { // exit the game screen
                                    state = 5;
                                    showingScores = false;
                                    showingCombos = false;
                                    resetMenu();
                                }
                            } else if (state == 4) {
                                // Speed entries map by position, e.g. FAST at index 3 gives
                                // speedLevel 4; the new value takes effect at the next resetRound.
                                speedLevel = selectedIndex + 1;
                                state = 0;
                                resetMenu();
                            }
                        } else {
                            state = 0;
                            resetMenu();
                        }
                    } else if (state == 12 && lastKeyCode >= Canvas.KEY_NUM2
                            && lastKeyCode <= Canvas.KEY_NUM9) {
                        initials[initialIndex] = keypadLetters[lastKeyCode - Canvas.KEY_NUM2][0];
                    } else if (state != 20) {

                        switch (getGameAction(lastKeyCode)) {
                            case Canvas.UP :
                                // In menu
                                if (state >= 0 && state <= 5) {
                                    // Selection wraps around, e.g. UP from 0 in the seven-entry
                                    // main menu lands on 6.
                                    if (selectedIndex <= 0) {
                                        selectedIndex = menuItemCount - 1;
                                    } else {
                                        --selectedIndex;
                                    }
                                    // In the sound menu moving the cursor changes the setting at
                                    // once: row 0 turns sound off, and rows 1 to 3 become
                                    // volumeLevel and are applied, e.g. HIGH (3) sets level 90.
                                    if (state == 2) {
                                        soundStage = selectedIndex;
                                        if (soundStage >= 1) {
                                            volumeLevel = selectedIndex;
                                            setVolume(0);
                                        }
                                    }
                                }
                                if (state == 10 || state == 11) {
                                    // Scrolling stops at the first line; the DOWN case stops once
                                    // the last line is visible.
                                    if (scrollOffset > 0) {
                                        --scrollOffset;
                                    }
                                } else if (state == 12) {
                                    // Letters wrap from A back to Z so the user can cycle either
                                    // way.
                                    if (initials[initialIndex] == 'A') {
                                        initials[initialIndex] = 'Z';
                                    } else {
                                        --initials[initialIndex];
                                    }
                                }
                                break;

                            case Canvas.DOWN :
                                if (state >= 0 && state <= 5) {
                                    if (selectedIndex >= menuItemCount - 1) {
                                        selectedIndex = 0;
                                    } else {
                                        ++selectedIndex;
                                    }
                                    if (state == 2) {
                                        soundStage = selectedIndex;
                                        if (soundStage >= 1) {
                                            volumeLevel = selectedIndex;
                                            setVolume(0);
                                        }
                                    }
                                }
                                if (state == 10 || state == 11) {
                                    // Scrolls only while lines remain below the page; linesPerPage
                                    // comes from the last paint of drawHelpPage.
                                    if ((scrollOffset + linesPerPage) < lineCount) {
                                        ++scrollOffset;
                                    }
                                } else if (state == 12) {
                                    if (initials[initialIndex] == 'Z') {
                                        initials[initialIndex] = 'A';
                                    } else {
                                        ++initials[initialIndex];
                                    }
                                }
                                break;

                            case Canvas.FIRE :
                                // FIRE does nothing during play, name entry, the confirmations and
                                // the sound prompt, so those screens need an explicit soft key.
                                if ((state != 20) && (state != 12)
                                        && (state != 22) && (state != 23)
                                        && (state != -2)) {
                                    onSelect();
                                }
                                break;

                            case Canvas.RIGHT :
                                // The wrap checks run in every state, but initialIndex only
                                // changes in state 12.
                                if (state == 12)
                                    ++initialIndex;
                                if (initialIndex > 2)
                                    initialIndex = 0;
                                break;
                            case Canvas.LEFT :
                                if (state == 12)
                                    --initialIndex;
                                if (initialIndex < 0)
                                    initialIndex = 2;
                                break;
                        }
                    }
                    // Clearing the flag after handling means a press that arrives during this
                    // frame's handling is kept for the next frame.
                    keyPending = false;
                }

                switch (state) {
                    case -1 :
                        // Every two seconds show the next splash image; after the third, open the
                        // main menu and free the first splash image, keeping image 2 as the menu
                        // background.
                        if (System.currentTimeMillis() - lastTickTime > 2000L) {
                            ++splashIndex;
                            if (splashIndex >= 3) {
                                state = 0;
                                resetMenu();
                                releaseImages(1);
                            }
                            lastTickTime = System.currentTimeMillis();
                        }
                        break;
                    case 0 :
                    case 1 :
                    case 2 :
                    case 3 :
                    case 4 :
                    case 5 :
                        // Animate both selector markers on every menu frame.
                        selectorLeft.nextFrame();
                        selectorRight.nextFrame();
                        break;
                    case 20 :
                        // The round ends once at least one note has spawned and none remain; the
                        // spawned check keeps a round with no notes yet from ending on its first
                        // frame.
                        if (scoring.getTotalNoteCount() == 0
                                && scoring.getSpawnedCount() != 0) {
                            state = 21;
                            break;
                        } else {
                            // previousKeys must take the old snapshot before getKeyStates replaces
                            // it, so isKeyDown reports a key only on the frame it first goes down.
                            ++frameCounter;
                            previousKeys = currentKeys;
                            currentKeys = getKeyStates();
                            scoring.updateLanes();
                        }
                        break;
                }
                // Paints directly into the GameCanvas buffer and then pushes it to the screen, so
                // no repaint request is needed.
                paint(g);
                flushGraphics();

                // Music plays only while the canvas is visible and sound is on, and only in play
                // and results; on other screens a running player is stopped.
                if (isShown() && (soundStage >= 1)) // play background sound/music
                {
                    if ((state != 20) && (state != 21)) {
                        if (musicPlayers[0].getState() == Player.STARTED) {
                            stopMusic();
                        }
                    } else if (musicPlayers[0].getState() != Player.STARTED) {
                        if (playingTrack != -1 && playingTrack != 0) {
                            stopMusic();
                        }
                        try {

                            // Prefetches again if the player dropped out of the prefetched state,
                            // then starts it and records track 0 so stopMusic knows which player
                            // to stop.
                            if (musicPlayers[0].getState() != Player.PREFETCHED) {
                                musicPlayers[0].prefetch();
                            }
                            musicPlayers[0].start();
                            playingTrack = 0;
                        } catch (Exception me) {
                            System.out.println(" Play sound exception "
                                    + me.getMessage());
                        }
                    }
                }
                // Choosing OFF in the sound menu stops music that is already playing.
                if (soundStage == 0 && playingTrack != -1
                        && musicPlayers[0].getState() == Player.STARTED) {
                    stopMusic();
                }
                // Pads each frame to 40 ms, e.g. 12 ms of work leaves a 28 ms sleep; a frame that
                // took longer than 40 ms is not padded.
                elapsedTime = (int) (System.currentTimeMillis() - startTime);
                if (elapsedTime <= 40) {
                    sleepTime = 40 - elapsedTime;
                    try {
                        Thread.sleep(sleepTime);
                    } catch (Exception e) {
                        System.out.println(" Thread Sleep Problem"
                                + e.getMessage());
                    }
                }
            }
            // Reached only after running turns false; music stops before the midlet is destroyed.
            stopMusic();
            midlet.destroyApp(true);
            releaseImages(2);
            return;
        } catch (Exception e) {
            System.out.println(" Exception in the main thread "
                    + e.getMessage());
        }
    }

    /******************************************/
    // PAINTING
    /******************************************/

    public final void paint(Graphics g) {
        // Clears the whole 240x320 screen to dark blue before the current state draws its screen.
        g.setColor(0x03146a); // Background color
        g.fillRect(0, 0, 240, 320);
        int i;
        switch (state) {
            // The sound prompt, help, about and both confirmations share one layout: wrapped text
            // with scroll arrows at the bottom.
            case -2 :
            case 10 :
            case 11 :
            case 22 :
            case 23 :
                setFonts(1);
                if (splashShown)
                    // ..............Draw Help Image.................//
                    g.drawImage(splashImages[2], 0, 0, Graphics.TOP
                            | Graphics.LEFT);
                // Prompts (-2, 22, 23) start just above the middle and get YES and NO; with a line
                // height of 15 the text area is 320 - 143 = 177 px, room for 177 / 18 = 9 lines.
                if ((state != 10) && (state != 11)) {
                    g.translate(5, 0);
                    drawHelpPage(g, 120, 160 - lineHeight, Graphics.TOP
                            | Graphics.HCENTER, 1, 0, 320
                            - (125 + lineHeight + 3));
                    g.translate(-5, 0);
                    drawSoftKeys(g, "YES", "NO");
                } else {
                    String titleText = "";
                    if (state == 10) {
                        // Fixing animTick at 18 makes drawText pick 0xff48 (18 is a multiple of 18
                        // but not of 10), so these text pages do not blink.
                        animTick = 18;
                        titleText = "HELP";
                    }
                    if (state == 11) {
                        animTick = 18;
                        titleText = "ABOUT";
                    }
                    g.translate(5, 0);
                    setFonts(0);
                    drawText(g, titleText, 120, 135, Graphics.TOP
                            | Graphics.HCENTER, 0, true);
                    setFonts(1);
                    drawHelpPage(g, 120, 150 + lineHeight,
                            Graphics.TOP | Graphics.HCENTER, 1, 0, 320
                            - (140 + lineHeight + 3));
                    g.translate(-5, 0);
                    drawSoftKeys(g, null, "BACK");
                }
                // Arrows drawing
                if (scrollOffset > 0) {
                    g.setClip(115 - arrowsImage.getWidth() / 2, 320
                            - arrowsImage.getHeight(), arrowsImage.getWidth()
                            / 2, arrowsImage.getHeight());
                    g.drawImage(arrowsImage, 115, 320
                            - arrowsImage.getHeight(), Graphics.TOP
                            | Graphics.RIGHT);
                }
                if ((scrollOffset + linesPerPage) < lineCount) {
                    g.setClip(125, 320 - arrowsImage.getHeight(),
                            arrowsImage.getWidth() / 2, arrowsImage.getHeight());
                    g.drawImage(arrowsImage, 125, 320
                            - arrowsImage.getHeight(), Graphics.TOP
                            | Graphics.LEFT);
                }
                // Restores the full clip so later drawing is not cut to the arrow area.
                g.setClip(0, 0, 240, 320);
                break;

            case -1 : // Splash screens
                // Marks that splash images have been seen so text screens may use the background
                // image from now on.
                splashShown = true;
                g.drawImage(splashImages[splashIndex], 120, 160,
                        Graphics.VCENTER | Graphics.HCENTER);
                break;

            case 0 : // Menu
            case 1 :
            case 2 :
            case 3 :
            case 4 :
                // Counts menu frames to drive the highlight blink in drawText.
                animTick++;
                g.drawImage(splashImages[2], 0, 0, Graphics.TOP | Graphics.LEFT);
                drawMenu(g);
                break;

            case 5 : // High Scores
                g.drawImage(splashImages[2], 0, 0, Graphics.TOP | Graphics.LEFT);
                drawMenu(g);
                if (showingScores) {
                    setFonts(1);
                    // Only filled slots are listed; rows start at 105 + 3 * lineHeight - 4 and are
                    // lineHeight + 4 apart, with names at x 90 and scores at x 150.
                    for (i = 0; i < 5; ++i) {
                        if (highScores[i] > 0) {
                            drawText(g, "" + highScoreNames[i],
                                    90,
                                    (105 + 3 * lineHeight - 4)
                                            + (i * (lineHeight + 4)),
                                    0, 1, false);
                            drawText(g, "" + highScores[i],
                                    150,
                                    (105 + 3 * lineHeight - 4)
                                            + (i * (lineHeight + 4)),
                                    0, 1, false);
                        }
                    }
                } else if (showingCombos) {
                    drawCombos(g);
                }

                drawSoftKeys(g, "SELECT", "BACK");
                break;

            case 12 : // Name Input
                g.drawImage(splashImages[2], 0, 0, Graphics.TOP | Graphics.LEFT);
                setFonts(0);
                drawText(g, "ENTER  YOUR NAME ", 120, 160 - 4 * lineHeight,
                        Graphics.TOP | Graphics.HCENTER, 0, true);
                setFonts(1);
                // Shows all six buffer characters including trailing spaces, so the centred text
                // stays the same width as the name grows.
                drawText(g, new String(nameBuffer), 120, 160 - lineHeight
                        / 2, Graphics.TOP | Graphics.HCENTER, 1, false);
                // The underscore moves 3 px to the right for each typed character.
                drawText(g, "_", 120 + nameLength * 3, (160 - lineHeight / 2 + 3),
                        Graphics.TOP | Graphics.HCENTER, 1, false);
                g.setClip(0, 0, 240, 320);

                // CLEAR and NEXT appear only once something is typed, matching run, which accepts
                // NEXT only when nameLength > 0.
                if (nameLength > 0) {
                    drawSoftKeys(g, "CLEAR", "NEXT");
                }
                break;
            case 20 : // Game screen, curtain opening
                // The curtain opens 2 px per frame and the scene is drawn without it once fully
                // open at 120.
                if (curtainOffset == 120) {
                    drawGameScene(g);
                } else {
                    curtainOffset += 2;
                    drawGameScene(g);
                    drawCurtain(g);
                }
                break;
            case 21 : // Close curtain then Score Screen
                // The curtain closes 1 px per frame; only when it reaches 0 do the statistics and
                // CONTINUE appear over it.
                if (curtainOffset == 0) {
                    drawGameScene(g);
                    drawCurtain(g);
                    drawScoreScreen(g);
                    drawSoftKeys(g, null, "CONTINUE");
                } else {
                    curtainOffset--;
                    drawGameScene(g);
                    drawCurtain(g);
                }
                break;
            // Shown after hideNotify when the canvas comes back on a non-play screen; select
            // returns to savedState.
            case 30 : // Inactive screen
                setFonts(1);

                g.drawImage(splashImages[2], 0, 0, Graphics.TOP | Graphics.LEFT);

                drawText(g, "PRESS SELECT TO", 120, 160 - lineHeight,
                        Graphics.TOP | Graphics.HCENTER, 1, false);
                drawText(g, "CONTINUE GAME", 120, 160 + lineHeight + 4,
                        Graphics.TOP | Graphics.HCENTER, 1, false);

                drawSoftKeys(g, "SELECT", null);

                break;
            case 50 : // Exit screen
                drawText(g, "GAME EXPIRED", 120, 160, Graphics.TOP
                        | Graphics.HCENTER, 0, false);
                drawSoftKeys(g, null, "EXIT");
                break;
        }
    }

    /******************************************/
    // INPUT
    /******************************************/

    protected final void keyPressed(int keyCode) {
        // Runs on the event thread and only records the key; a second press before the next frame
        // replaces the first.
        keyPending = true;
        lastKeyCode = keyCode;
    }

    /**
     * Multi-tap name typing outside play: digits 2 to 9 append a letter, and the same digit again
     * within keyRepeatWindow ms (1000) replaces the last character with the next one on that key.
     * Letters come from keyCode + 15 + 2 * (keyCode - KEY_NUM2), e.g. key 2 gives 65 'A', key 3
     * gives 68 'D', key 7 gives 80 'P'.
     */
    protected final void keyReleased(int keyCode) {
        if ((state != 20) && nameEntryActive) {
            if ((keyCode > Canvas.KEY_NUM1) && (keyCode <= Canvas.KEY_NUM9)) {
                // lastKeyTime holds a deadline (press time + 1000 ms), so a repeat must come
                // before that deadline, with the same digit and at least one character typed.
                if ((lastDigit == keyCode) && (lastKeyTime > System.currentTimeMillis())
                        && (nameLength > 0)) {
                    // The last character is removed first so the branches below can write its
                    // replacement at the same position.
                    --nameLength;
                    ++repeatCount;
                    lastKeyTime = System.currentTimeMillis() + keyRepeatWindow;
                    lastDigit = keyCode;
                    // Switch is here for Name input logic
                    switch (keyCode) {
                        case Canvas.KEY_NUM7 :
                            // Key 7 has four letters: repeats 0 to 3 give P Q R S, repeat 4 gives
                            // the digit '7' itself, and a fifth repeat wraps to P with the counter
                            // reset.
                            if (repeatCount < 4) {
                                nameBuffer[nameLength] = (char) (keyCode + 15
                                        + 2 * (keyCode - Canvas.KEY_NUM2) + repeatCount);
                                ++nameLength;
                            } else if (repeatCount == 4) {
                                nameBuffer[nameLength] = (char) keyCode;
                                ++nameLength;
                            } else {
                                repeatCount = 0;
                                nameBuffer[nameLength] = (char) (keyCode + 15 + 2 * (keyCode - Canvas.KEY_NUM2));
                                ++nameLength;
                            }
                            break;
                        case Canvas.KEY_NUM8 :
                            // Key 8 is handled apart because the formula would give 'S'; it uses
                            // 84 + repeatCount for T U V, then '8', then wraps to T.
                            if (repeatCount < 3) {
                                nameBuffer[nameLength] = (char) (84 + repeatCount);
                                ++nameLength;
                            } else if (repeatCount == 3) {
                                nameBuffer[nameLength] = (char) keyCode;
                                ++nameLength;
                            } else {
                                repeatCount = 0;
                                nameBuffer[nameLength] = 'T';
                                ++nameLength;
                            }
                            break;
                        case Canvas.KEY_NUM9 :
                            // Key 9 runs W X Y Z from 87 + repeatCount, then '9', then wraps to W.
                            if (repeatCount < 4) {
                                nameBuffer[nameLength] = (char) (87 + repeatCount);
                                ++nameLength;
                            } else if (repeatCount == 4) {
                                nameBuffer[nameLength] = (char) keyCode;
                                ++nameLength;
                            } else {
                                repeatCount = 0;
                                nameBuffer[nameLength] = 'W';
                                ++nameLength;
                            }
                            break;
                        default :
                            // Three-letter keys 2 to 6 run through three letters, then the digit,
                            // then wrap, e.g. four fast presses of 2 give A, B, C, '2' and a fifth
                            // gives A.
                            if (repeatCount < 3) {
                                nameBuffer[nameLength] = (char) (keyCode + 15
                                        + 2 * (keyCode - Canvas.KEY_NUM2) + repeatCount);
                                ++nameLength;
                            } else if (repeatCount == 3) {
                                nameBuffer[nameLength] = (char) keyCode;
                                ++nameLength;
                            } else {
                                repeatCount = 0;
                                nameBuffer[nameLength] = (char) (keyCode + 15 + 2 * (keyCode - Canvas.KEY_NUM2));
                                ++nameLength;
                            }
                            break;
                    }
                } else {
                    // A new character is added only while the six-character buffer has room; a new
                    // digit restarts the repeat count and the deadline.
                    if (nameLength < maxNameLength) {
                        repeatCount = 0;
                        lastKeyTime = System.currentTimeMillis()
                                + keyRepeatWindow;
                        lastDigit = keyCode;
                        // Switch is here for Name input logic
                        switch (keyCode) {
                            case Canvas.KEY_NUM1 :
                                nameBuffer[nameLength] = '-';
                                ++nameLength;
                                break;
                            case Canvas.KEY_NUM8 :
                                nameBuffer[nameLength] = 'T';
                                ++nameLength;
                                break;
                            case Canvas.KEY_NUM9 :
                                nameBuffer[nameLength] = 'W';
                                ++nameLength;
                                break;
                            default :
                                nameBuffer[nameLength] = (char) (keyCode + 15 + 2 * (keyCode - Canvas.KEY_NUM2));

                                ++nameLength;
                                break;
                        }
                    }
                }
            } else {
                // Codes -8 and -6 delete the last character; onSelect has no state 12 branch, so
                // -6 only does this CLEAR on this screen.
                if ((keyCode == -8 || keyCode == -6)
                        && (nameLength > 0)) {
                    --nameLength;
                    nameBuffer[nameLength] = ' ';
                    lastKeyTime = System.currentTimeMillis();
                } else {
                    if (keyCode == -4) {
                        lastKeyTime = System.currentTimeMillis();
                    } else if (keyCode == 8) {
                        if (nameLength >= 1) {
                            nameEntryActive = false;
                        }
                    }
                }
            }
        }
    }

    // Pause and Resume the Game
    protected final void showNotify() {
        // Recomputes the pause menu layout when the canvas is shown again, since resetMenu also
        // sets the selection back to the first entry.
        if (state == 1)
            resetMenu();
    }

    // *** GAME PAUSE ***
    protected final void hideNotify() {
        // Music stops whenever the canvas is hidden. A running round goes to the pause menu, and
        // any other screen except the pause menu and the hold screen is saved in savedState while
        // state 30 shows.
        stopMusic();

        if (state == 20) {
            state = 1;
            resetMenu();
        } else if (state != 30 && state != 1) {
            savedState = state;
            state = 30;
        }
    }

    /********************************************/
    // USER FUNCTIONS
    /********************************************/

    /**
     * Use Switch Cases to properly load images according to game state
     * 
     * @param state
     */
    private void loadImages(int state) {
        // Only the value 1 loads anything; other values go through the switch untouched. The null
        // checks let repeat calls keep existing images and sprites, while the three splash images
        // are always loaded again.
        try {
            switch (state) {
                case 1 :
                    splashImages[0] = Image.createImage("/sflogo.png");
                    splashImages[1] = Image.createImage("/lg.png");
                    splashImages[2] = Image.createImage("/splashscreen.png");

                    if (backgroundImage == null)
                        backgroundImage = Image.createImage("/background.png");
                    if (arrowsImage == null)
                        arrowsImage = Image.createImage("/arrows.png");
                    if (spareImageA == null)
                        spareImageA = Image.createImage("/a2.png");
                    if (spareImageB == null)
                        spareImageB = Image.createImage("/a1.png");
                    if (selectorLeft == null)
                        selectorLeft = new Sprite(Image.createImage("/selector.png"), 17, 15);
                    if (selectorRight == null)
                        selectorRight = new Sprite(Image.createImage("/selector.png"), 17, 15);
                    try {
                        // A missing score-panel image is caught here so the fonts below are still
                        // created.
                        lineImageTop = Image.createImage("/line1.png");
                        lineImageBottom = Image.createImage("/line2.png");
                    } catch (Exception ee) {
                        System.out.println("Error opening font image");
                    }
                    // Fonts are created here rather than in the constructor, so setFonts must not
                    // run before this call.
                    plainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
                            Font.SIZE_SMALL);
                    outlineFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
                            Font.SIZE_SMALL);
                    labelFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
                            Font.SIZE_SMALL);
                    break;
            }
        } catch (Exception ee) {
            System.out.println("Exception in loading images " + ee.getMessage()
                    + " in state " + state);
        }
    }

    /**
     * Frees only the first splash image; image 2 stays as the menu background and is drawn on most
     * screens.
     */
    private void releaseImages(int state) {
        try {
            switch (state) {
                case 1 :
                    splashImages[0] = null;
                    break;
            }
            // Asks for garbage collection so the freed image memory can be reused.
            System.gc();

        } catch (Exception ee) {
            System.out.println("Exception in loading images " + ee.getMessage()
                    + " in state " + state);
        }
    }

    /**
     * Acts on select for the current state: restores from the hold screen, opens the chosen menu
     * entry, confirms prompts, answers YES to sound, or picks a high score tab.
     */
    private void onSelect() {
        if (state == 30) {
            state = savedState;
        } else if (state == 0) // Main menu
        {
            switch (selectedIndex) {
                case 0 : // PLAY GAME
                    // A new round picks a different track, resets the Game and its sprites, and
                    // starts play with the curtain closed so it opens over the scene.
                    switchTrack();
                    loadImages(2);
                    resetRound();
                    scoring.resetSprites();
                    state = 20;
                    curtainOffset = 0;

                    break;
                case 1 : // GAME OPTIONS
                    state = 4;
                    resetMenu();
                    // resetMenu sets the selection to 0, so the current speed is put back
                    // afterwards as speedLevel - 1.
                    selectedIndex = speedLevel - 1;
                    break;
                case 2 : // HIGH SCORES
                    resumeFlag = 0;
                    state = 5;
                    resetMenu();
                    break;
                case 3 : // SOUNDS
                    state = 2;
                    resetMenu();
                    resumeFlag = 0;
                    // soundStage 1 is also set by YES to the first prompt, so at stage 1 the
                    // cursor shows volumeLevel instead, the level actually applied.
                    selectedIndex = soundStage;
                    if (selectedIndex == 1)
                        selectedIndex = volumeLevel;
                    break;
                case 4 : // HELP
                    // Each text screen wraps its text again and starts from the top, since
                    // wrappedLines holds only one text at a time.
                    lineCount = wrapText(helpText, 230, 1);
                    scrollOffset = 0;
                    state = 10;
                    break;
                case 5 : // ABOUT
                    lineCount = wrapText(aboutText, 230, 1);
                    scrollOffset = 0;
                    state = 11;
                    break;
                case 6 : // EXIT
                    lineCount = wrapText(exitPrompt, 230, 1);
                    scrollOffset = 0;
                    state = 23;
                    break;
            }
        } else if (state == 1) // In Game menu
        {
            switch (selectedIndex) {
                case 0 : // RESUME
                    // Resume goes straight back to play; curtainOffset is still 120, so the
                    // curtain does not replay.
                    state = 20;
                    break;
                case 1 : // SOUNDS
                    state = 2;
                    resetMenu();
                    selectedIndex = soundStage;
                    if (selectedIndex == 1)
                        selectedIndex = volumeLevel;
                    resumeFlag = 1;
                    break;
                case 2 : // QUIT
                    lineCount = wrapText(quitPrompt, 230, 1);
                    scrollOffset = 0;
                    state = 22;
                    break;
            }
        } else if (state == 22) {
            // Confirming QUIT drops the round and returns to the main menu.
            state = 0;
            resetMenu();
        } else if (state == 23) {
            // Confirming EXIT ends the loop, which then shuts the midlet down.
            running = false;
        } else if (state == -2) {
            // YES turns sound on at stage 1, using the volumeLevel set by loadMusic, and starts
            // the splash timer.
            soundStage = 1;

            state = -1;
            splashIndex = 0;
            lastTickTime = System.currentTimeMillis();
        } else if (state == 5) {
            if (selectedIndex == 0) {

                showingScores = true;
                showingCombos = false;
            } else if (selectedIndex == 1) {
                showingScores = false;
                showingCombos = true;
            }
        }
    }

    private void setFonts(int index) {
        // Index 0 loads outline font metrics and index 1 label font metrics; the width of 'B'
        // serves as the width of every character in the layout sums.
        if (index == 0) {
            charWidth = outlineFont.charWidth('B');
            lineHeight = outlineFont.getHeight();
        } else if (index == 1) {
            lineHeight = labelFont.getHeight();
            charWidth = labelFont.charWidth('B');
        }
    }

    // Return lines of text
    private int wrapText(String text, int wrapWdth, int len) {
        // Splits text into wrappedLines and returns the line count. Width is estimated as
        // characters * (charWidth + 1), e.g. charWidth 7 gives 8 px per character, so with 230 px
        // a line overflows at its 29th character. A tilde forces a break and is left out of the
        // line.
        setFonts(1);
        int count;
        int i;
        char c;
        final int widthScan = wrapWdth;
        int widthCheck;
        String line = "";
        wrappedLines = new String[150];
        count = 0;
        int rememberCount = 0;
        int rememberj = 0;
        int i2 = 0;
        for (i = 0; i < text.length(); ++i) {
            c = text.charAt(i);
            ++i2;
            line += text.charAt(i);
            widthCheck = line.length() * (charWidth + 1);
            // Remembers the last break character and its position in the line, so an overflowing
            // line can be cut just after it.
            if (c == ' ' || c == '.' || c == '!' || c == '?' || c == ','
                    || c == '-' || c == '=') {
                rememberCount = i;
                rememberj = i2;
            }
            if (c == '~') {
                // A tilde that is the first character on a line emits nothing; otherwise the line
                // so far is stored without the tilde.
                if (i2 != 1) {
                    if (line.length() > 0) {
                        wrappedLines[count] = line.substring(0, line.length() - 1);
                    } else {
                        wrappedLines[count] = "";
                    }
                    count++;
                }
                line = "";
                i2 = 0;
                rememberj = 0;
            }
            if (widthCheck < widthScan) {
                // The last character of the text fits, so the final line is stored and the count
                // returned.
                if (i >= (text.length() - 1)) {
                    wrappedLines[count] = line.substring(0, line.length());
                    ++count;
                    return count;
                }
            } else {
                // With no break character on the line, it is cut before the overflowing character
                // and i is stepped back so that character starts the next line.
                if (rememberj <= 0) {
                    if (line.length() > 0) {
                        wrappedLines[count] = line.substring(0, line.length() - 1);
                    } else {
                        wrappedLines[count] = "";
                    }
                    --i;
                    ++count;
                    line = "";
                    i2 = 0;
                    rememberj = 0;
                } else {
                    if (widthCheck < widthScan) {
                        wrappedLines[count] = line.substring(0, line.length());
                        ++count;
                        return count;

                    }
                    // Cuts the line just after the remembered break character and restarts the
                    // scan after it, so the text after the break begins the next line.
                    wrappedLines[count] = line.substring(0, rememberj);
                    i = rememberCount;
                    ++count;
                    line = "";
                    i2 = 0;
                    rememberj = 0;
                }
            }
        }
        return count;
    }

    // Draws the visible page of the wrapped text
    private void drawHelpPage(Graphics cg, int left, int top, int anchor,
            int font, int mods, int menuHeight) {
        // Shows the lines from scrollOffset onward that fit in menuHeight. linesPerPage is stored
        // here and read by run for scroll limits, so it reflects the last painted page.
        setFonts(1);
        cg.setFont(labelFont);
        int spacing;
        int i;
        spacing = lineHeight + 3;
        linesPerPage = menuHeight / spacing;
        for (i = scrollOffset; i < scrollOffset + linesPerPage; i++) {
            if (wrappedLines[i] != null) {
                // Four black copies offset by one pixel diagonally, then a coloured copy on top,
                // outline each line.
                drawText(cg, wrappedLines[i], left + 1, top + ((i - scrollOffset)
                        * spacing) + 1, anchor, 1, true);
                drawText(cg, wrappedLines[i], left + 1, top + ((i - scrollOffset)
                        * spacing) - 1, anchor, 1, true);
                drawText(cg, wrappedLines[i], left - 1, top + ((i - scrollOffset)
                        * spacing) - 1, anchor, 1, true);
                drawText(cg, wrappedLines[i], left - 1, top + ((i - scrollOffset)
                        * spacing) + 1, anchor, 1, true);
                drawText(cg, wrappedLines[i], left, top + ((i - scrollOffset)
                        * spacing), anchor, 1, false);

            }
        }
    }

    private void drawGlitter(Graphics g) {
        // Draws all 15 particles at their current positions; the positions are moved only by
        // updateGlitter.
        for (int i = 0; i < 15; i++) {
            if (glitterImages[i] != null) {
                g.drawImage(glitterImages[i], glitterX[i], glitterY[i],
                        Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    private void updateGlitter() {
        int num = 4;
        for (int i = 0; i < 15; i++) {
            // Each particle falls a random 4 to 18 px per frame, so they fall at different speeds.
            num = 4 + (Math.abs(random.nextInt() % 15));

            glitterY[i] += num;
            // Once a particle is fully below the screen it restarts at y -10 at a new x taken as
            // abs(random % 240 - width), e.g. 0 to 249 for a 10 px wide image.
            if (glitterY[i] > 320 + glitterImages[i].getHeight()) {
                glitterY[i] = -10;
                glitterX[i] = Math.abs((random.nextInt() % 240)
                        - glitterImages[i].getWidth());
            }
        }
    }

    private void drawCurtain(Graphics g) {

        // The left half is the mirrored frame shifted left by curtainOffset and the right half
        // starts at 120 + curtainOffset; at 0 they cover the screen and at 120 both are off it.
        curtainSprite.setTransform(Sprite.TRANS_MIRROR);
        curtainSprite.setPosition(0 - curtainOffset, 0);
        curtainSprite.paint(g);

        curtainSprite.setTransform(Sprite.TRANS_NONE);
        curtainSprite.setPosition(120 + curtainOffset, 0);
        curtainSprite.paint(g);

    }

    /**
     * Index 0 draws in the outline font with four black shadow copies and a light top colour.
     * Index 1 uses the label font: plain black when solid is true, otherwise blinking
     * highlightColor for rows inside the selector's vertical span and 0xff48 for others.
     */
    private void drawText(Graphics g, String s, int x, int y, int anchor,
            int index, boolean solid) {
        setFonts(index);
        if (index == 0) {
            g.setFont(outlineFont);
            g.setColor(0);

            g.drawString(s, x + 1, y + 1, anchor);
            g.drawString(s, x + 1, y - 1, anchor);
            g.drawString(s, x - 1, y - 1, anchor);
            g.drawString(s, x - 1, y + 1, anchor);
            g.setColor(0xeffe);

        } else {
            g.setFont(labelFont);
            if (solid) {
                g.setColor(0x000000);
            } else {
                // The highlight row test uses the selector's width (17) as its height, e.g. a
                // selector at y 200 highlights text whose y is from 199 to 216.
                if (y > (selectorLeft.getY() - 2)
                        && y < (selectorLeft.getY() + selectorLeft.getWidth())) {
                    if ((animTick % 10) == 0) {
                        highlightColor = 0xffffff;
                    } else if ((animTick % 18) == 0) {
                        highlightColor = 0xff48;
                    }
                    g.setColor(highlightColor);
                } else {
                    g.setColor(0xff48);
                }
            }
        }
        g.drawString(s, x, y, anchor);

    }

    private void resetMenu() {
        // Valid only for states 0 to 5, the rows of menuItems; every caller sets such a state
        // first.
        menuItemCount = menuItems[state].length;

        setFonts(1);
        // Centres the list a little below the middle, e.g. seven entries with a line height of 15
        // start at 160 - 45 + 40 = 155.
        menuTopY = 160 - (menuItemCount - 1) * lineHeight / 2 + 40;

        // The selection always restarts at the first entry; callers that need another entry set it
        // after this call.
        selectedIndex = 0;
    }

    // Draws the soft key labels
    private void drawSoftKeys(Graphics cg, String leftText, String rightText) {
        setFonts(1);
        cg.setFont(labelFont);

        if (leftText != null) {
            // Left label is drawn at a fixed margin; the right label is right-aligned by estimated
            // width, e.g. "BACK" with charWidth 8 starts at 240 - 32 - 5 = 203.
            softKeyLeftX = 2;
            drawText(cg, leftText, softKeyLeftX, softKeyY + 2, Graphics.TOP
                    | Graphics.LEFT, 0, false);
        }

        if (rightText != null) {
            softKeyRightX = 240 - rightText.length() * charWidth - 5;
            drawText(cg, rightText, softKeyRightX, softKeyY + 2,
                    Graphics.TOP | Graphics.LEFT, 0, false);
        }
        // Leaves outline font metrics in effect for whatever is drawn next.
        setFonts(0);
    }

    // Draws the menu strip
    private void drawMenu(Graphics pg) {
        // Draws the title for the sound, options and score menus, the entries and the selector
        // markers for the current selection, then the soft keys for the state. menuTopY is moved
        // for the sound menu heading and restored at the end.
        int startingY = menuTopY;
        setFonts(0);
        // Sound menu headings
        if (state == 2) {
            drawText(pg, "SOUNDS", 120, menuTopY - 20, Graphics.TOP
                    | Graphics.HCENTER, 0, true);
            startingY = menuTopY;
            // Pushes the sound menu entries below the heading for this paint only; the end of this
            // method restores the saved value.
            menuTopY += lineHeight + 5;
            setFonts(1); // label
        }

        if (state == 4) {
            drawText(pg, "GAME OPTIONS", 120, menuTopY - 10 - 16,
                    Graphics.TOP | Graphics.HCENTER, 0, true);
            setFonts(1); // label
        }
        if (state == 5) {
            // The score screen lays out from a point 40 px plus two line heights above menuTopY to
            // leave room below for the table rows.
            drawText(pg, "HIGH SCORE", 120, -16 - 2 * lineHeight + menuTopY
                    - 40, Graphics.TOP | Graphics.HCENTER, 0, true);


            // With a table open, only the "MAX SCORES" label is printed and the selectors stay
            // where they were last placed.
            if (showingScores) {
                drawText(pg, menuItems[state][0], 120, -2 * lineHeight
                        + menuTopY - 40, Graphics.TOP
                        | Graphics.HCENTER, 1, false);
            }
            for (int i = 0; i < menuItemCount; i++) {
                if (showingScores) {
                    if (i == selectedIndex) {
                        selectorLeft.paint(pg);
                        selectorRight.paint(pg);
                    }
                } else {
                    if (i == selectedIndex) {
                        // Selectors sit on either side of the entry's estimated width, 18 px to
                        // its left and at its right edge.
                        selectorLeft.setPosition(120 - (menuItems[state][i].length() * charWidth / 2) - 18, -2
                                * lineHeight
                                + menuTopY
                                - 40
                                + i
                                * (lineHeight + 4) - 2);
                        selectorRight.setPosition(120 + (menuItems[state][i].length() * charWidth / 2), -2 * lineHeight
                                + menuTopY
                                - 40
                                + i
                                * (lineHeight + 4) - 2);
                        selectorLeft.paint(pg);
                        selectorRight.paint(pg);
                    }
                    drawText(pg, menuItems[state][i], 120, -2 * lineHeight
                            + menuTopY - 40 + i * (lineHeight + 4),
                            Graphics.TOP | Graphics.HCENTER, 1, false);
                }
            }

        } else {
            for (int i = 0; i < menuItemCount; i++) {
                if (i == selectedIndex) {
                    selectorLeft.setPosition(120 - (menuItems[state][i].length() * charWidth / 2) - 18, menuTopY
                            + (i * (lineHeight + 4)) - 2);
                    selectorRight.setPosition(120 + (menuItems[state][i].length() * charWidth / 2), (menuTopY + (i * (lineHeight + 4))) - 2);
                    selectorLeft.paint(pg);
                    selectorRight.paint(pg);
                }

                // Four black copies offset diagonally by one pixel outline the entry before the
                // coloured copy is drawn.
                drawText(pg, menuItems[state][i], 120 - 1, menuTopY + i
                        * (lineHeight + 4) - 1, Graphics.TOP
                        | Graphics.HCENTER, 1, true);
                drawText(pg, menuItems[state][i], 120 - 1, menuTopY + i
                        * (lineHeight + 4) + 1, Graphics.TOP
                        | Graphics.HCENTER, 1, true);
                drawText(pg, menuItems[state][i], 120 + 1, menuTopY + i
                        * (lineHeight + 4) - 1, Graphics.TOP
                        | Graphics.HCENTER, 1, true);
                drawText(pg, menuItems[state][i], 120 + 1, menuTopY + i
                        * (lineHeight + 4) + 1, Graphics.TOP
                        | Graphics.HCENTER, 1, true);
                drawText(pg, menuItems[state][i], 120, menuTopY + i
                        * (lineHeight + 4), Graphics.TOP
                        | Graphics.HCENTER, 1, false);
            }
        }

        // Top menus offer only SELECT, state 3 offers both keys and every other menu offers BACK.
        if (state == 0 || state == 1) {
            drawSoftKeys(pg, "SELECT", null);
        } else if (state == 3) {
            drawSoftKeys(pg, "SELECT", "BACK");
        } else {
            drawSoftKeys(pg, null, "BACK");
        }

        if (state == 2) {
            menuTopY = startingY;
        }
    }

    /**
     * A store with no records gets five default entries written; otherwise records are read in
     * ascending score order into slots 4 down to 0, so slot 0 ends with the best, e.g. stored 0,
     * 0, 10, 30, 50 give 50, 30, 10, 0, 0. The store is closed afterwards.
     */
    private void loadScores(String key, String[] keyNames, int[] keyScores,
            RecordStore rs) {

        try {
            if (rs.getNumRecords() == 0) {
                writeScores(true, key, keyNames, keyScores, rs);
            } else {
                RecordEnumeration re = rs.enumerateRecords(null, this, false);
                int k = 4;
                while (re.hasNextElement()) {
                    byte[] bts = re.nextRecord();
                    DataInputStream dis = new DataInputStream(
                            new ByteArrayInputStream(bts, 0, bts.length));
                    // Each record is an int score followed by a UTF name, the layout writeScores
                    // uses.
                    keyScores[k] = dis.readInt();
                    keyNames[k] = dis.readUTF();
                    dis.close();
                    --k;
                }
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            System.out.println("Record Store problem " + e);
        }
    }

    /**
     * With initialize true, fills the arrays with "XXX" and 0 and appends five records to the
     * given store. Otherwise deletes the named store and rebuilds it from the five current slots,
     * so the record count stays at five. It closes the store in both cases.
     */
    private static void writeScores(boolean initialize, String key,
            String[] keyNames, int[] keyScores, RecordStore rStore) {

        try {
            if (!initialize) {
                RecordStore.deleteRecordStore(key);
                rStore = RecordStore.openRecordStore(key, true);
            }
            for (int i = 0; i < 5; i++) {
                if (initialize) {
                    keyNames[i] = "XXX";
                    keyScores[i] = 0;
                }
                ByteArrayOutputStream baos = new ByteArrayOutputStream();

                DataOutputStream dos = new DataOutputStream(baos);
                dos.writeInt(keyScores[i]);
                dos.writeUTF(keyNames[i]);
                dos.close();

                byte[] bts = baos.toByteArray();
                rStore.addRecord(bts, 0, bts.length);
            }
            rStore.closeRecordStore();
        } catch (Exception e) {
            System.out.println("Record Store Writing exception " + e);
        }
    }

    private boolean isHighScore(int score) {
        // Compares against slot 4, the lowest entry; ties count, so any score qualifies while the
        // table still holds a zero.
        if (score >= highScores[4]) {
            return true;
        } else {
            return false;
        }
    }

    private boolean isComboRecord(int combo) {
        // A zero combo never qualifies, even when the lowest stored combo is also zero.
        if (combo == 0) {
            return false;
        } else if (combo >= comboScores[4]) {
            return true;
        } else {
            return false;
        }
    }

    private void saveHighScore(int score) {

        // The new result replaces the lowest slot; rewriting and reloading through the comparator
        // moves it to its sorted place, e.g. 40 entering [50, 30, 10, 0, 0] becomes [50, 40, 30,
        // 10, 0].
        highScores[4] = score;
        highScoreNames[4] = new String(nameBuffer);
        try {
            writeScores(false, "HighScoreSnake", highScoreNames, highScores,
                    highScoreStore);
            // writeScores closed the rebuilt store, so it is opened again before loadScores reads
            // it.
            highScoreStore = RecordStore.openRecordStore(
                    "HighScoreSnake", true);
            loadScores("HighScoreSnake", highScoreNames, highScores,
                    highScoreStore);
        } catch (Exception e) {
            System.out.println(" Exception at record store " + e.getMessage());
        }
    }

    private void saveComboRecord(int combo) {

        // Same replace, rewrite and reload sequence as saveHighScore, applied to the combo table.
        comboScores[4] = combo;
        comboNames[4] = new String(nameBuffer);
        try {
            writeScores(false, "HighCombosSnake", comboNames, comboScores,
                    comboStore);
            comboStore = RecordStore.openRecordStore("HighCombosSnake", true);
            loadScores("HighCombosSnake", comboNames, comboScores, comboStore);
        } catch (Exception e) {
            System.out.println(" Exception at record store " + e.getMessage());
        }
    }

    private void drawCombos(Graphics pg) {
        setFonts(1);


        for (int i = 0; i < 5; i++) {
            // Only filled slots are listed, four line heights below 105, a little lower than the
            // score table rows.
            if (comboScores[i] > 0) {

                drawText(pg, "" + comboNames[i], 90, 105
                        + 4 * lineHeight + (i * (lineHeight + 4)),
                        0, 1, false);
                drawText(pg, "" + comboScores[i], 150, 105
                        + 4 * lineHeight + (i * (lineHeight + 4)),
                        0, 1, false);
            }
        }

    }

    // RecordComparator Interface
    public final int compare(byte[] rec1, byte[] rec2) {
        // Orders records by their leading int, smallest first. A read failure leaves that side as
        // 0, so such a record sorts as a zero score.
        ByteArrayInputStream bais = new ByteArrayInputStream(rec1);
        DataInputStream dis = new DataInputStream(bais);

        ByteArrayInputStream bais2 = new ByteArrayInputStream(rec2);
        DataInputStream dis2 = new DataInputStream(bais2);

        int i1 = 0;
        int i2 = 0;
        try {
            i1 = dis.readInt();
            i2 = dis2.readInt();
        } catch (EOFException eofe) {
            System.out.println(eofe);
            eofe.printStackTrace();
        } catch (IOException ioe) {
            System.out.println(ioe);
            ioe.printStackTrace();
        }
        if (i1 == i2) {
            return RecordComparator.EQUIVALENT;
        } else if (i1 < i2) {
            return RecordComparator.PRECEDES;
        } else {
            return RecordComparator.FOLLOWS;
        }
    }

    private void loadMusic() {
        // Picks one of three track paths and prepares a single player; playingTrack -1 means
        // nothing has been started yet, and volume starts at level 1 (30).
        int randNum = nextRandom(3);


        try {
            int mCount = 1;
            musicPlayers = new Player[mCount];
            for (int i = 0; i < mCount; i++) {
                InputStream is = this.getClass().getResourceAsStream(
                        musicPaths[randNum]);
                // Only one player exists, so slot 0 is always the one created and later used by
                // run, stopMusic and setVolume.
                musicPlayers[0] = Manager.createPlayer(is, "audio/midi");
                musicPlayers[0].realize();
                musicPlayers[0].prefetch();
            }
            playingTrack = -1;
            volumeLevel = 1;
            setVolume(0);
        } catch (Exception e) {
            System.out.println(" Exception at loading sound " + e.getMessage());
        }
        lastTrack = randNum;
    }

    private void switchTrack() {



        // Draws until the pick differs from the last track, then closes the old player and builds
        // a fresh one with the current volume.
        int randNum = nextRandom(3);
        while (randNum == lastTrack) {
            randNum = nextRandom(3);
        }
        try {
            musicPlayers[0].stop();
            musicPlayers[0].close();

            InputStream is = this.getClass().getResourceAsStream(
                    musicPaths[randNum]);
            musicPlayers[0] = Manager.createPlayer(is, "audio/midi");
            musicPlayers[0].realize();
            musicPlayers[0].prefetch();
            setVolume(0);

        } catch (Exception e) {
            System.out.println(" Exception in reinitialising sounds "
                    + e.getMessage());
        }
        lastTrack = randNum;
    }

    private void setVolume(int pIndex) {

        // Level 0 means sound off and leaves the player's level unchanged; otherwise the level
        // scales by 30, giving 30, 60 or 90.
        if (volumeLevel != 0) {
            volumeControl = (VolumeControl) musicPlayers[0].getControl("VolumeControl");
            volumeControl.setLevel(volumeLevel * 30);
        }
    }

    private void stopMusic() {
        try {
            // playingTrack -1 means no player was started; a player already closed by switchTrack
            // is not stopped again.
            if (playingTrack != -1) {
                if (musicPlayers[playingTrack].getState() != Player.CLOSED) {
                    musicPlayers[playingTrack].stop();
                }
            }
        } catch (Exception e) {
            System.out.println(" Stop sound exception " + e.getMessage());
        }
    }

    /******************************************/
    // GAME FUNCTIONS
    /******************************************/

    private void initGame() {
        // Builds the Game object, scene sprites, curtain, stars and glitter particles, then resets
        // the round. A failed image load is caught here, which leaves the sprites after it unset.
        try {
            layerManager = new LayerManager();

            scoring = new Game(this);
            setSpeed(speedLevel);
            scoring.init();
            danceSheet = Image.createImage("/dancer_allsteps.png");
            dancer = new Sprite(danceSheet, 98, 171);
            dancer.setFrameSequence(danceFrames);
            // The dancer stands 12 px from the right edge and 55 px above the bottom.
            dancer.setPosition(240 - (dancer.getWidth()) - 12, 320
                    - dancer.getHeight() - 55);
            floorLights = new Sprite[1];
            floorLights[0] = new Sprite(Image.createImage("/floor-light.png"), 240, 85);
            floorLights[0].setPosition(0, 235);

            starSprites = new Sprite[starCount];
            Image sprImg = Image.createImage("/star.png");
            for (int s = 0; s < starCount; s++) {
                starSprites[s] = new Sprite(sprImg, 20, 15);
            }
            curtainImage = Image.createImage("/pinkcurtain.png");
            curtainSprite = new Sprite(curtainImage, 120, 320);
            glitterImages = new Image[15];
            glitterY = new int[15];
            glitterX = new int[15];
            frameCounter = 0;
            for (int j = 0; j < 15; j++) {
                // Each particle loads its own image; glitterY starts at 0, so the first fall
                // begins at the top.
                glitterImages[j] = Image.createImage("/glitter.png");
                glitterX[j] = Math.abs((random.nextInt() % 240)
                        - glitterImages[j].getWidth());
            }

            comboFont = Font.getFont(Font.FACE_PROPORTIONAL,
                    Font.STYLE_BOLD | Font.STYLE_ITALIC, Font.SIZE_LARGE);
            resetRound();
        } catch (Exception e) {
            System.err.println(e);
            e.printStackTrace();
        }
    }

    private void resetRound() {

        // Applies the chosen speed and resets the Game. currentKeys takes the held keys now and
        // previousKeys is cleared, so the first play frame treats keys already held as already
        // down.
        setSpeed(speedLevel);
        scoring.reset();
        previousKeys = 0;
        currentKeys = getKeyStates();
    }

    private void setSpeed(int speed) {
        // Every speed uses target 100. Speeds 1 to 5 give Game speed and delay pairs (2, 12), (2,
        // 10), (4, 8), (5, 7) and (6, 6); any other value only sets the target.
        scoring.setTarget(100);
        switch (speed) {
            case 1 :
            case 2 :
                scoring.setSpeed(2);
                scoring.setDelay(14 - (speed << 1));
                break;
            case 3 :
                scoring.setSpeed(4);
                scoring.setDelay(14 - (speed << 1));
                break;
            case 4 :
                scoring.setSpeed(5);
                scoring.setDelay(15 - (speed << 1));
                break;
            case 5 :
                scoring.setSpeed(6);
                scoring.setDelay(16 - (speed << 1));
                break;
        }
    }

    public static int nextRandom(int range) {
        // Linear congruential step kept to 24 bits (the & applies after the + 11); bits 8 to 23
        // are then reduced, so the result is always in 0 to range - 1.
        randomSeed = randomSeed * -554899859 + 11 & 0xFFFFFF;
        return (randomSeed >>> 8) % range;
    }

    private void drawGameScene(Graphics g) {
        g.drawImage(backgroundImage, 0, 0, 0);

        if (state != 21) {
            // Every fifth frame the floor lights step to their next frame and are hidden for that
            // frame, giving a flash; the dancer steps on the same frames, about every 200 ms.
            if (frameCounter % 5 == 0) {

                floorLights[0].nextFrame();
                floorLights[0].setVisible(false);
            } else {
                floorLights[0].setVisible(true);
            }
            floorLights[0].paint(g);
            if (frameCounter % 5 == 0)
                dancer.nextFrame();
            dancer.paint(g);

        }
        // From a streak of 5 the combo effects and counter appear, coloured by streak band: under
        // 10, 10 to 19, 20 to 29, 30 to 39 and 40 or more.
        if ((state != 21) && (scoring.streak >= 5)) {
            final int cColors[] = {0x888888, 0xaaaaaa, 0xffffff, 0x55cc55,
                    0x00ff00};
            drawEffects(g);

            // Only advances the shared random generator; the value is not used.
            nextRandom(3);

            int color;
            if (scoring.streak < 10) {
                color = cColors[0];
            } else if (scoring.streak < 20) {
                color = cColors[1];
            } else if (scoring.streak < 30) {
                color = cColors[2];
            } else if (scoring.streak < 40) {
                color = cColors[3];
            } else {
                color = cColors[4];
            }

            // The old font and white are restored so later drawing is not affected by the combo
            // text.
            Font oldFont = g.getFont();
            g.setColor(color);
            g.setFont(comboFont);
            g.drawString("Combo: " + scoring.streak, 30, 160, 0);
            g.setFont(oldFont);
            g.setColor(0xffffff);
        }


        // Lanes are hidden on the results screen so the closing curtain and statistics stand
        // alone.
        if (state != 21) {
            scoring.drawLanes(g);
        }


        layerManager.paint(g, 0, 0);
        if (state == 21) {
            drawSoftKeys(g, null, "CONTINUE");
        } else {
            drawSoftKeys(g, null, "PAUSE");
        }
    }

    /**
     * Draws a panel from y 110 to 262, a fill line on every other row between two border lines,
     * then the score against the target and the Game's per-judgement counts. animTick 18 keeps the
     * text in the non-white colour.
     */
    private void drawScoreScreen(Graphics g) {
        animTick = 18;
        g.drawImage(lineImageTop, 0, 262, 0);
        for (int i = 1; i < 152; i = i + 2) {
            g.drawImage(lineImageBottom, 0, i + 110, 0);
        }
        g.drawImage(lineImageTop, 0, 110, 0);
        drawText(g, "SCORE: " + scoring.getScore() + " FROM " + scoring.getTargetScore() + ".",
                120, 120, Graphics.TOP | Graphics.HCENTER, 1, false);
        drawText(g, "MAX COMBO :", 120, 143, Graphics.TOP | Graphics.HCENTER, 1, false);
        drawText(g, " " + scoring.getBestStreak(), 180, 143, 0, 1, false);
        drawText(g, "PERFECTS  :", 117, 158, Graphics.TOP | Graphics.HCENTER, 1, false);
        drawText(g, " " + scoring.getPerfectCount(), 180, 158, 0, 1, false);
        drawText(g, "GREATS    :", 120, 173, Graphics.TOP | Graphics.HCENTER, 1, false);
        drawText(g, " " + scoring.getGreatCount(), 180, 173, 0, 1, false);
        drawText(g, "GOODS     :", 117, 186, Graphics.TOP | Graphics.HCENTER, 1, false);
        drawText(g, " " + scoring.getGoodCount(), 180, 186, 0, 1, false);
        drawText(g, "OKAYS     :", 120, 200, Graphics.TOP | Graphics.HCENTER, 1, false);
        drawText(g, " " + scoring.getOkayCount(), 180, 200, 0, 1, false);
        drawText(g, "MISSES    :", 117, 215, Graphics.TOP | Graphics.HCENTER, 1, false);
        drawText(g, " " + scoring.getMissedCount(), 180, 215, 0, 1, false);

    }

    /**
     * Adds effects in tiers by current streak: pillar lights above 15, stars above 30, the disco
     * ball above 50 and glitter above 80, each tier drawn on top of the earlier ones.
     */
    private void drawEffects(Graphics g) {
        int curCombo = scoring.streak;
        if (curCombo > 15) {
            // Pillar lights are built once, on the first frame above 15, spaced across the top
            // with bottoms at y 75; no lights are painted that frame.
            if (pillarLights == null) {
                pillarLights = new Sprite[5];
                for (int i = 0; i < pillarLights.length; i++) {
                    try {
                        pillarLights[i] = new Sprite(Image.createImage("/light.png"), 15, 17);
                    } catch (Exception ex) {
                        System.out.println("cannot create pillar light");
                    }
                }
                pillarLights[0].setPosition(25 - pillarLights[0].getWidth() / 2, 75 - pillarLights[0].getHeight());
                pillarLights[1].setPosition(67 - pillarLights[0].getWidth() / 2, 75 - pillarLights[0].getHeight());
                pillarLights[2].setPosition(107 - pillarLights[0].getWidth() / 2, 75 - pillarLights[0].getHeight());
                pillarLights[3].setPosition(163 - pillarLights[0].getWidth() / 2, 75 - pillarLights[0].getHeight());
                pillarLights[4].setPosition(203 - pillarLights[0].getWidth() / 2, 75 - pillarLights[0].getHeight());


            } else {
                if (pillarLitCount < pillarLights.length
                        && (frameCounter % pillarLights.length) == 0) {
                    pillarLitCount++;
                }
            }
            for (int i = 0; i < pillarLights.length; i++) {
                if ((frameCounter % 3) == 0) {
                    pillarLights[i].nextFrame();
                }
            }
            for (int i = 0; i < pillarLitCount; i++) {
                pillarLights[i].paint(g);
            }
            // The dancer is repainted so the lights stay behind her.
            dancer.paint(g);
        } else {
            // Falling back to 15 or below switches the pillar lights off, and they light one by
            // one again next time.
            pillarLitCount = 0;
        }
        if (curCombo > 50) {
            // The disco ball is built the first time the streak passes 50 and centred at the top
            // edge.
            if (discoBall == null) {
                try {
                    discoBall = new Sprite(Image.createImage("/disco-ball.png"), 48, 52);
                    discoBall.setPosition((120 - discoBall.getWidth() / 2), 0);
                } catch (Exception ex) {
                    System.out.println("cannot create disco sprite");
                }
            }
            discoBall.paint(g);
            if ((frameCounter % 3) == 0) {
                discoBall.nextFrame();
            }
        }
        if (curCombo > 30) {
            if ((frameCounter % 3) == 0) {
                // Every third frame, two random picks from 0 to starCount - 2 each step a star,
                // skipping index 0.
                for (int i = 0; i < (starCount / 2); i++) {
                    int rndIndex = Math.abs(random.nextInt() % (starCount - 1));
                    if (rndIndex != 0) {
                        starSprites[rndIndex].nextFrame();
                    }
                }
            }
            // Every 50 frames the stars move to random spots near the top, y from 2 to 61.
            if (frameCounter % 50 == 0) {
                for (int i = 0; i < starCount; i++) {
                    starSprites[i].setPosition(Math.abs((random.nextInt() % 240)
                            - starSprites[i].getWidth()), 2
                            + Math.abs((random.nextInt() % 60)));
                }
            }
            for (int i = 0; i < starCount; i++) {
                starSprites[i].paint(g);
            }

        }
        if (curCombo > 80) {
            updateGlitter();
            drawGlitter(g);
        }

    }

    public final LayerManager getLayerManager() {
        // Exposes the layer manager that drawGameScene paints last in the play scene.
        return layerManager;
    }

    /**
     * Checks if a key was just pressed.
     * 
     * @param pKeys
     *            The bitmask of the keys to be checked.
     * @return <code>true</code> if any one of the keys has been pressed,
     *         <code>false</code> otherwise.
     */
    public final boolean isKeyDown(int pKeys) {
        // True only on the frame a key first goes down: run copies currentKeys into previousKeys
        // before reading new states, so a held key reports true once, e.g. previous 0 and current
        // UP bit give true, and the next frame gives false.
        if ((currentKeys & pKeys) != 0 && (previousKeys & pKeys) == 0) {
            return true;
        } else {
            return false;
        }
    }
}
