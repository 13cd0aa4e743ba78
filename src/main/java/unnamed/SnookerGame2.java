/*
 * Runs the game's front-end menus. It loads fonts and menu sprites, fills every MenuGroup, text
 * screen and hiscore panel, and reacts to screen changes, key presses, item selections and dialog
 * commands. Almost all state is static and shared with GameApp, GameUi, LocationScreen and
 * SnookerGame, so a menu choice works by setting fields such as gameMode, SnookerGame.matchType
 * and GameUi.currentChoice, then calling startGame, startReplay or goTo. The menuFlags value
 * chosen per screen in onScreenChanged decides which soft keys paintButtons draws and how
 * onKeyPressed treats a key. The static block only creates empty widgets; loadAssets gives them
 * labels, sizes and menu contents.
 */
package unnamed;

import com.slg.j2me.game.GameApp;
import com.slg.j2me.lib.sys.Application;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The constructor stores itself in instance. Nearly every member is static, so the menus, widgets
 * and flags are shared by every caller through the class rather than per object.
 */
public final class SnookerGame2 extends Assets {
    public static SnookerGame2 instance;
    public static int stage = 0;
    /**
     * The values this class sets are 0 for quick match or multiplayer, 1 for career, 2 for time
     * challenge or trick shot, 3 for talents practice and 4 for replay playback. startGame,
     * onScreenChanged and the continue item branch on it.
     */
    public static int gameMode = 0;
    /** Percent of the computer's accuracy in a venue match (GameUi.venueMatch); 100 leaves it as it is. */
    public static int handicap = 100;
    /**
     * Sound on/off, toggled from the options menu
     */
    public static boolean soundOn = false;
    /**
     * tipsOn, hintsOn and barmanUnlocked are written by saveSettings and read back by
     * loadSettings. soundOn is not one of the stored fields.
     */
    public static boolean tipsOn = true;
    /**
     * Only command 12 clears this flag in this class, and it then calls GameApp.refresh.
     */
    public static boolean busy = false;
    public static boolean hintsOn = true;
    public static boolean barmanUnlocked = false;
    public static LocationScreen locationScreen;
    public static OpponentSelectScreen opponentSelect;
    /**
     * Stays null if the TournamentScreen constructor throws in loadAssets, because that exception
     * is only printed.
     */
    public static TournamentScreen challengeScreen;
    public static MenuGroup mainMenu;
    public static MenuGroup recordsMenu;
    private static MenuGroup optionsMenu;
    public static MenuGroup helpMenu;
    public static MenuGroup gameModeMenu;
    public static MenuGroup gameSelectMenu;
    public static MenuGroup practiceMenu;
    public static MenuGroup challengeMenu;
    public static MenuGroup savedReplaysMenu;
    public static MenuGroup bestBreaksMenu;
    public static MenuGroup hiScoresMenu;
    public static LayoutPanel hiScoreLayout;
    public static LayoutPanel hiScoreColumns;
    public static LayoutPanel hiScoreBody;
    private static InfoPanel hiScoreHeader;
    private static InfoPanel hiScoreLabels;
    private static InfoPanel hiScoreDetails;
    private static InfoPanel hiScoreValues;
    private static StatsScreen controlsScreen;
    private static StatsScreen howToPlayScreen;
    private static StatsScreen aboutScreen;
    /**
     * Shows the selected venue's name and intro text. It is rebuilt on every visit by
     * setupStatusText, and onKeyPressed leaves it through GameApp.setState(3).
     */
    public static StatsScreen statusScreen;
    public static InfoPanel creditsScreen;
    /**
     * paintMenu and paintButtons draw frame 0 for a normal row, 1 for the moving cursor highlight,
     * 2 for a hidden row and 3 for a non-selectable first row and the soft key strip.
     */
    public static Sprite2 barSprite;
    /**
     * Hint icons drawn in the soft key bar
     */
    public static Sprite2 stickSprite;
    public static Sprite2 titleSprite;
    /**
     * Arrow sprites for the volume row
     */
    public static Sprite2 leftArrowSprite, rightArrowSprite;
    public static Sprite2 iconSprite;
    /**
     * continueItem is omitted while a location game is active and its match has not ended. The
     * same test is repeated in onScreenChanged each time the main menu opens.
     */
    public static ClipView continueItem, startItem;
    private static ClipView optionsItem, helpItem, quitItem;
    public static ClipView gameModeItem;
    public static ClipView quickMatchItem;
    public static ClipView careerItem;
    public static ClipView survivalItem;
    public static ClipView multiplayerItem;
    public static ClipView practiceItem;
    public static ClipView gameSelectItem;
    public static ClipView fastItem;
    public static ClipView mediumItem;
    public static ClipView properItem;
    public static ClipView survivalModeItem;
    public static ClipView timeChallengeItem;
    public static ClipView trickShotItem;
    public static ClipView practiceModeItem;
    public static ClipView talentsItem;
    public static ClipView recordsItem;
    public static ClipView recordsModeItem;
    public static ClipView hiScoresItem;
    public static ClipView savedReplaysItem;
    public static ClipView bestBreaksItem;
    public static ClipView replaysItem;
    public static ClipView bestBreaksModeItem;
    /**
     * Replays menu slots
     */
    public static ClipView[] savedReplaySlots;
    /**
     * Each best break slot replays store slot index plus 5 and reads its label from hiscore table
     * 3.
     */
    public static ClipView[] bestBreakSlots;
    public static ClipView hiScoresModeItem;
    /**
     * Career, time challenge and trick shot hiscore entries
     */
    public static ClipView[] hiScoreTableItems;
    private static ClipView optionsModeItem;
    private static ClipView volumeItem, soundItem;
    private static ClipView helpModeItem, controlsItem, howToPlayItem, creditsItem, aboutItem;
    /**
     * Label for the sound toggle
     */
    private static TextLabel soundLabel;
    private static Sprite soundIcon, volumeLeftIcon, volumeRightIcon;
    public static AnimLoader menuResource, menuBarResource;
    public static BitmapFont barFont;
    /**
     * Top edge of the soft key bar, centred inside the button strip at the bottom of the screen;
     * set once in loadAssets.
     */
    public static short barTop;
    /**
     * contentY and contentHeight hold the area between the title strip and the button strip. Every
     * menu and text screen copies them in loadAssets.
     */
    public static short contentY;
    public static short contentHeight;
    /**
     * Indexed by LocationScreen.getSelected() in setupStatusText, so that index must be 0, 1 or 2
     * when the status screen opens.
     */
    public static final String[] introTexts = {"\nHERE'S WHERE IT ALL STARTS. YOUR DREAM IS TO BECOME THE NEXT SNOOKER CHAMPION, BUT TO DO THIS YOU HAVE TO FIRST MAKE A NAME FOR YOURSELF IN THIS BAR OF AMATEURS MANAGED BY A  BARMAN WHO'S FULL OF ADVICE.\n\nYOU'LL NEED TO PLAY SOME DECENT SNOOKER, POLISH OFF SOME TIME CHALLENGES AND SHOW OFF WITH A FEW BASIC TRICKSHOTS BEFORE YOU CAN PROGRESS.\n", "\nPEOPLE ARE TAKING NOTICE.\n\nTO CONTINUE YOUR RISE TO FAME YOU WILL HAVE TO FIND ANOTHER GEAR AND START RACKING UP HIGHER BREAKS, FINISHING THOSE TIME CHALLENGES QUICKER, PERFORMING FANCIER TRICKSHOTS AND TURNING HEADS.\n", "\nYOU'VE FINALLY ARRIVED AT THE 147 CLUB WHERE YOU WILL BE PLAYING SNOOKER WITH THE VERY BEST PROS WIELDING THE VERY BEST CUES.\n\nLEGEND HAS IT THAT THE UNIQUE EXCALIBUR HAS BEEN SIGHTED IN THIS CLUB.\n\nIF YOU CAN PROCURE IT, YOU WILL SURELY SUCCEED HERE AND BE ON YOUR WAY TO BECOMING THE NEXT SNOOKER CHAMPION.\n"};
    /**
     * Row labels for the career hiscore table. Entry n pairs with GameApp.hiScores table 0, slot
     * n, so the five entries match the five slots read in buildHiScoreTable.
     */
    public static final String[] hiScoreCategories = {"HARRY'S", "BIG BREAK", "147 CLUB", "QUALIFIERS", "CHAMPIONSHIP"};
    /**
     * Persisted best scores
     */
    public static int[] unlockLevels;
    /**
     * Slot chosen for saving a replay
     */
    private static int replaySlot;
    /**
     * Counts milliseconds in a 0 to 1000 cycle. paint shows the title prompt only while it is
     * above 500, which makes the prompt blink once per second.
     */
    private static int animTimer;

    static {
        mainMenu = new MenuGroup();
        recordsMenu = new MenuGroup();
        optionsMenu = new MenuGroup();
        helpMenu = new MenuGroup();
        gameModeMenu = new MenuGroup();
        gameSelectMenu = new MenuGroup();
        practiceMenu = new MenuGroup();
        challengeMenu = new MenuGroup();
        savedReplaysMenu = new MenuGroup();
        bestBreaksMenu = new MenuGroup();
        hiScoresMenu = new MenuGroup();
        hiScoreLayout = new LayoutPanel(2);
        hiScoreColumns = new LayoutPanel(1);
        hiScoreBody = new LayoutPanel(1);
        hiScoreHeader = new InfoPanel();
        hiScoreLabels = new InfoPanel();
        hiScoreDetails = new InfoPanel();
        hiScoreValues = new InfoPanel();
        controlsScreen = new StatsScreen();
        howToPlayScreen = new StatsScreen();
        aboutScreen = new StatsScreen();
        statusScreen = new StatsScreen();
        creditsScreen = new InfoPanel();
        new ClipView(false);
        continueItem = new ClipView(true);
        startItem = new ClipView(true);
        optionsItem = new ClipView(optionsMenu);
        helpItem = new ClipView(helpMenu);
        quitItem = new ClipView(true);
        gameModeItem = new ClipView(false);
        quickMatchItem = new ClipView(gameSelectMenu);
        careerItem = new ClipView(true);
        survivalItem = new ClipView(challengeMenu);
        multiplayerItem = new ClipView(gameSelectMenu);
        practiceItem = new ClipView(practiceMenu);
        gameSelectItem = new ClipView(false);
        fastItem = new ClipView(true);
        mediumItem = new ClipView(true);
        properItem = new ClipView(true);
        new ClipView(true);
        new ClipView(true);
        survivalModeItem = new ClipView(false);
        timeChallengeItem = new ClipView(true);
        trickShotItem = new ClipView(true);
        practiceModeItem = new ClipView(false);
        new ClipView(true);
        talentsItem = new ClipView(true);
        recordsItem = new ClipView(recordsMenu);
        recordsModeItem = new ClipView(false);
        hiScoresItem = new ClipView(hiScoresMenu);
        savedReplaysItem = new ClipView(savedReplaysMenu);
        bestBreaksItem = new ClipView(bestBreaksMenu);
        replaysItem = new ClipView(false);
        bestBreaksModeItem = new ClipView(false);
        savedReplaySlots = new ClipView[5];
        bestBreakSlots = new ClipView[5];
        new ClipView(true);
        hiScoresModeItem = new ClipView(false);
        hiScoreTableItems = new ClipView[3];
        optionsModeItem = new ClipView(false);
        volumeItem = new ClipView(true);
        soundItem = new ClipView(true);
        helpModeItem = new ClipView(false);
        controlsItem = new ClipView(controlsScreen);
        howToPlayItem = new ClipView(howToPlayScreen);
        creditsItem = new ClipView(creditsScreen);
        aboutItem = new ClipView(aboutScreen);
        // Two entries by default. saveSettings and loadSettings walk this array by its length, so
        // changing its size changes the stored record layout.
        unlockLevels = (new int[]{2, 0});
        // -1 until a saved replay slot is chosen in onItemSelected; saveReplay passes it to
        // GameApp.saveReplay.
        replaySlot = -1;
        animTimer = 0;
        scrollOffset = 0;
    }

    /**
     * Horizontal scroll offset for active menu item
     */
    public static int scrollOffset;

    /**
     * Each construction replaces instance, so instance refers to the most recently built object.
     */
    public SnookerGame2() {
        instance = this;
    }

    /**
     * Chooses the venue level and extra setup flags from gameMode, SnookerGame.aiSides, level and
     * matchType, then builds the match and switches GameApp to state 2. It is reached from the
     * game select menu for multiplayer and from command 11.
     */
    public static void startGame() {
        // Stays 0 unless career venue 4 is selected or a quick match level is 13 or higher. It is
        // passed unchanged to setupMatch.
        int extraFlags = 0;
        // Every mode except career resumes the location state and clears the venueMatch flag. Career
        // instead passes extraFlags 4 when venue 4 is selected.
        if (gameMode != 1) {
            LocationScreen.resumeGame();
            GameUi.venueMatch = false;
        } else if (LocationScreen.getSelected() == 4) extraFlags = 4;
        // This empty branch is intentional: tournamentMatch is cleared for every mode except 1 and 2.
        if (gameMode == 1 || gameMode == 2) ;
        else GameUi.tournamentMatch = false;
        // The else below binds to the inner if, so the level-based venue runs only in mode 0 with
        // aiSides not 0; aiSides 0 (multiplayer) always gets venue 2. Example: level 7 gives venue
        // 1, level 12 gives 2, and level 13 or more also sets extraFlags to 4.
        if (gameMode == 0) if (SnookerGame.aiSides == 0) LocationScreen.currentLevel = 2;
        else {
            if (SnookerGame.level < 5) LocationScreen.currentLevel = 0;
            else if (SnookerGame.level < 10) LocationScreen.currentLevel = 1;
            else LocationScreen.currentLevel = 2;
            if (SnookerGame.level >= 13) extraFlags = 4;
        }
        // The else binds to the inner if, so only mode 2 is touched here: matchType 2 picks venue 2
        // and any other matchType picks 0. Other modes keep whatever the branches above chose.
        if (gameMode == 2) if (SnookerGame.matchType == 2) LocationScreen.currentLevel = 2;
        else LocationScreen.currentLevel = 0;
        // Every currentLevel and extraFlags choice above is made before setupMatch runs, and
        // selectVenue then receives the match length or challenge index held in
        // GameUi.currentChoice.
        GameApp.instance.setupMatch(extraFlags);
        GameUi.selectVenue(GameUi.currentChoice);
        GameApp.setState(2);
    }

    /**
     * Loads fonts and sprite sheets, sizes every screen to the shared content area, creates the
     * replay, best break and hiscore slot items, labels everything and fills each MenuGroup in
     * display order.
     */
    public final void loadAssets() {
        AnimLoader smallFontRes = new AnimLoader("/display-small.is.anim", true, true);
        smallFont = new BitmapFont(smallFontRes, "display-small");
        AnimLoader mainFontRes;
        // Falls back to the small font when the game font sheet has no "gamefont" sprite. In that
        // case font and smallFont are the same object, so the padTop change only applies to a
        // separately loaded font.
        if ((mainFontRes = new AnimLoader("/gamefont.is.anim", true, true)).getSprite("gamefont") != null) {
            font = new BitmapFont(mainFontRes, "gamefont");
            font.padTop = 1;
        } else font = smallFont;
        smallFont.letterSpacing = 0;
        font.letterSpacing = 0;
        // barFont is built from smallFont with tighter spacing of -2. The spacing on smallFont is
        // reset to 0 first.
        barFont = new BitmapFont(smallFont);
        barFont.letterSpacing = -2;
        menuBarResource = new AnimLoader("/menubars.is.anim", true, false);
        barSprite = menuBarResource.getSprite("bar");
        menuResource = new AnimLoader("/menu.is.anim", true, false);
        titleSprite = menuResource.getSprite("menu-title");
        buttonSprite = menuResource.getSprite("button");
        buttonIconSprite = menuResource.getSprite("button-icon");
        stickSprite = menuResource.getSprite("stick");
        leftArrowSprite = menuResource.getSprite("left-tri");
        rightArrowSprite = menuResource.getSprite("right-tri");
        iconSprite = menuResource.getSprite("icon");
        volumeLeftIcon = new Sprite(leftArrowSprite, 0);
        volumeRightIcon = new Sprite(rightArrowSprite, 0);
        loadBackground("/slglogo.png");
        // Uses the same test as onScreenChanged, so the continue item is already correct before
        // the main menu is first shown.
        continueItem.omitted = !GameUi.isMatchEnded() && LocationScreen.active;
        buttonHeight = buttonSprite.frameHeight(0);
        // The menu area starts two pixels below the title sprite's first frame.
        mainMenu.bounds.y = (short) (titleSprite.frameHeight(0) + 2);
        // MenuGroup height is the screen minus the title strip and the button strip, plus 4.
        // contentY and contentHeight below store this top and height, which every other screen
        // then shares.
        mainMenu.bounds.height = (short) (GameScreen.screenHeight - mainMenu.bounds.y - buttonHeight + 4);
        contentY = mainMenu.bounds.y;
        contentHeight = mainMenu.bounds.height;
        helpMenu.bounds.y = contentY;
        optionsMenu.bounds.y = contentY;
        aboutScreen.bounds.y = contentY;
        controlsScreen.bounds.y = contentY;
        howToPlayScreen.bounds.y = contentY;
        helpMenu.bounds.height = contentHeight;
        optionsMenu.bounds.height = contentHeight;
        aboutScreen.bounds.height = contentHeight;
        controlsScreen.bounds.height = contentHeight;
        howToPlayScreen.bounds.height = contentHeight;
        practiceMenu.bounds.y = contentY;
        gameModeMenu.bounds.y = contentY;
        gameSelectMenu.bounds.y = contentY;
        practiceMenu.bounds.height = contentHeight;
        gameModeMenu.bounds.height = contentHeight;
        gameSelectMenu.bounds.height = contentHeight;
        bestBreaksMenu.bounds.y = contentY;
        savedReplaysMenu.bounds.y = contentY;
        recordsMenu.bounds.y = contentY;
        bestBreaksMenu.bounds.height = contentHeight;
        savedReplaysMenu.bounds.height = contentHeight;
        recordsMenu.bounds.height = contentHeight;
        hiScoresMenu.bounds.y = contentY;
        hiScoreLayout.bounds.y = contentY;
        statusScreen.bounds.y = contentY;
        hiScoresMenu.bounds.height = contentHeight;
        hiScoreLayout.bounds.height = contentHeight;
        statusScreen.bounds.height = contentHeight;
        challengeMenu.bounds.y = contentY;
        challengeMenu.bounds.height = contentHeight;
        creditsScreen.bounds.y = contentY;
        creditsScreen.bounds.height = contentHeight;
        // Centres the bar inside the button strip. Example: screen height 320, button height 30
        // and bar height 20 give 320 - 30 + (30 - 20) / 2 = 295.
        barTop = (short) (GameScreen.screenHeight - buttonSprite.frameHeight(0) + (buttonSprite.frameHeight(0) - barSprite.frameHeight(0)) / 2);
        locationScreen = new LocationScreen();
        opponentSelect = new OpponentSelectScreen();
        try {
            // A failure here is printed and skipped, leaving challengeScreen null while the rest
            // of the menus still load.
            challengeScreen = new TournamentScreen();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        // The slot items must exist before setupMenuLabels runs, because it sets a label on each
        // of them. They are also added to their menus further down.
        for (int index = 0; index < 5; index++) {
            savedReplaySlots[index] = new ClipView(true);
            bestBreakSlots[index] = new ClipView(true);
        }
        for (int index = 0; index < 3; index++)
            hiScoreTableItems[index] = new ClipView(true);
        hiScoreHeader.alignment = 3;
        // Placeholder header text; buildHiScoreTable clears it and writes the chosen mode's title
        // before the table is shown.
        hiScoreHeader.addText(font, "HISCORES\nDUMMY");
        hiScoreHeader.arrange();
        // The header gets four font lines, and the column panel gets the rest of the screen above
        // the buttons.
        hiScoreLayout.addChild(hiScoreHeader, font.getHeight() * 4);
        hiScoreLayout.addChild(hiScoreColumns, GameScreen.screenHeight - buttonHeight + 4 - font.getHeight() * 4);
        hiScoreValues.alignment = 3;
        hiScoreDetails.alignment = 3;
        hiScoreLabels.alignment = 3;
        hiScoreHeader.alignment = 3;
        // Each column starts at a third of the screen width. buildHiScoreTable later resets the
        // weights from measured sample text.
        hiScoreColumns.addChild(hiScoreLabels, GameScreen.screenWidth / 3);
        hiScoreColumns.addChild(hiScoreValues, GameScreen.screenWidth / 3);
        hiScoreColumns.addChild(hiScoreDetails, GameScreen.screenWidth / 3);
        // Runs after the volume arrow sprites and the slot arrays exist, since it lays out rows
        // from their sizes.
        setupMenuLabels();
        // The first item added to each menu is a heading item. paintMenu draws a non-selectable
        // first row with the header bar frame.
        mainMenu.addItem(continueItem);
        mainMenu.addItem(startItem);
        mainMenu.addItem(recordsItem);
        mainMenu.addItem(optionsItem);
        mainMenu.addItem(helpItem);
        mainMenu.addItem(aboutItem);
        mainMenu.addItem(quitItem);
        gameModeMenu.addItem(gameModeItem);
        gameModeMenu.addItem(quickMatchItem);
        gameModeMenu.addItem(careerItem);
        gameModeMenu.addItem(survivalItem);
        gameModeMenu.addItem(multiplayerItem);
        gameModeMenu.addItem(practiceItem);
        gameSelectMenu.addItem(gameSelectItem);
        gameSelectMenu.addItem(fastItem);
        gameSelectMenu.addItem(mediumItem);
        gameSelectMenu.addItem(properItem);
        challengeMenu.addItem(survivalModeItem);
        challengeMenu.addItem(timeChallengeItem);
        challengeMenu.addItem(trickShotItem);
        practiceMenu.addItem(practiceModeItem);
        practiceMenu.addItem(talentsItem);
        recordsMenu.addItem(recordsModeItem);
        recordsMenu.addItem(hiScoresItem);
        recordsMenu.addItem(bestBreaksItem);
        recordsMenu.addItem(savedReplaysItem);
        savedReplaysMenu.addItem(replaysItem);
        bestBreaksMenu.addItem(bestBreaksModeItem);
        // The replay and best break menus each get exactly five slots after their heading,
        // matching the five-entry arrays.
        for (int index = 0; index < 5; index++) {
            savedReplaysMenu.addItem(savedReplaySlots[index]);
            bestBreaksMenu.addItem(bestBreakSlots[index]);
        }
        hiScoresMenu.addItem(hiScoresModeItem);
        for (int index = 0; index < 3; index++)
            hiScoresMenu.addItem(hiScoreTableItems[index]);
        optionsMenu.addItem(optionsModeItem);
        optionsMenu.addItem(soundItem);
        optionsMenu.addItem(volumeItem);
        helpMenu.addItem(helpModeItem);
        helpMenu.addItem(controlsItem);
        helpMenu.addItem(howToPlayItem);
        helpMenu.addItem(creditsItem);
    }

    /**
     * Gives each menu item its text or row widget. Headings use the large font and ordinary items
     * use the small font. It also builds the volume and sound rows from smaller widgets.
     */
    private static void setupMenuLabels() {
        continueItem.child = new TextLabel(smallFont, "CONTINUE");
        startItem.child = new TextLabel(smallFont, "START");
        recordsItem.child = new TextLabel(smallFont, "RECORDS");
        optionsItem.child = new TextLabel(smallFont, "OPTIONS");
        helpItem.child = new TextLabel(smallFont, "HELP");
        quitItem.child = new TextLabel(smallFont, "QUIT");
        gameModeItem.child = new TextLabel(font, "GAME MODE");
        quickMatchItem.child = new TextLabel(smallFont, "QUICK MATCH");
        careerItem.child = new TextLabel(smallFont, "CAREER");
        survivalItem.child = new TextLabel(smallFont, "SURVIVAL");
        multiplayerItem.child = new TextLabel(smallFont, "MULTIPLAYER");
        practiceItem.child = new TextLabel(smallFont, "PRACTICE");
        gameSelectItem.child = new TextLabel(font, "GAME SELECT");
        fastItem.child = new TextLabel(smallFont, "FAST: 6 REDS");
        mediumItem.child = new TextLabel(smallFont, "MEDIUM: 10 REDS");
        properItem.child = new TextLabel(smallFont, "PROPER: 15 REDS");
        survivalModeItem.child = new TextLabel(smallFont, "SURVIVAL");
        timeChallengeItem.child = new TextLabel(smallFont, "TIME CHALLENGE");
        trickShotItem.child = new TextLabel(smallFont, "TRICK SHOT");
        practiceModeItem.child = new TextLabel(font, "PRACTICE");
        talentsItem.child = new TextLabel(smallFont, "TALENTS");
        hiScoresItem.child = new TextLabel(smallFont, "HISCORES");
        recordsModeItem.child = new TextLabel(font, "RECORDS");
        savedReplaysItem.child = new TextLabel(smallFont, "SAVED REPLAYS");
        bestBreaksItem.child = new TextLabel(smallFont, "BEST BREAKS");
        replaysItem.child = new TextLabel(font, "REPLAYS");
        bestBreaksModeItem.child = new TextLabel(font, "BEST BREAKS");
        for (int slot = 0; slot < 5; slot++) {
            savedReplaySlots[slot].child = new TextLabel(smallFont, "EMPTY");
            // Placeholder text such as "0.REPLAY"; refreshRecordList replaces it each time the
            // best breaks menu opens.
            bestBreakSlots[slot].child = new TextLabel(smallFont, (new StringBuffer()).append("").append(slot).append(".REPLAY").toString());
        }
        hiScoresModeItem.child = new TextLabel(font, "HISCORES");
        for (int index = 0; index < 3; index++)
            hiScoreTableItems[index].child = new TextLabel(smallFont, getModeName(index));
        optionsModeItem.child = new TextLabel(font, "OPTIONS");
        Widget volumeLabel = new TextLabel(smallFont, " VOLUME ");
        Layout volumeRow;
        (volumeRow = new Layout(1)).addChild(volumeLeftIcon, volumeLeftIcon.bounds.width / 2);
        volumeRow.addChild(volumeLabel, volumeLeftIcon.bounds.width + volumeLabel.bounds.width / 2);
        volumeRow.addChild(volumeRightIcon, volumeLeftIcon.bounds.width + volumeLabel.bounds.width + volumeRightIcon.bounds.width / 2);
        volumeRow.bounds.width = (short) (volumeLeftIcon.bounds.width + volumeLabel.bounds.width + volumeRightIcon.bounds.width);
        volumeRow.bounds.height = volumeLabel.bounds.height;
        volumeRow.arrange();
        volumeItem.child = volumeRow;
        soundLabel = new TextLabel(smallFont, "SOUND ");
        // Frame 0 is used when sound is on and frame 1 when it is off. Every sound toggle below
        // updates the frame the same way.
        soundIcon = new Sprite(buttonIconSprite, soundOn ? 0 : 1);
        Layout soundRow;
        (soundRow = new Layout(1)).addChild(soundLabel, soundLabel.bounds.width / 2);
        soundRow.addChild(soundIcon, soundLabel.bounds.width + soundIcon.bounds.width / 2);
        soundRow.bounds.width = (short) (soundLabel.bounds.width + soundIcon.bounds.width);
        // The row is as tall as the taller of the label and the icon.
        soundRow.bounds.height = soundLabel.bounds.height > soundIcon.bounds.height ? soundLabel.bounds.height : soundIcon.bounds.height;
        soundRow.arrange();
        soundItem.child = soundRow;
        helpModeItem.child = new TextLabel(font, "HELP");
        controlsItem.child = new TextLabel(smallFont, "CONTROLS");
        aboutItem.child = new TextLabel(smallFont, "ABOUT");
        controlsScreen.panel.alignment = 1;
        statusScreen.panel.alignment = 1;
        howToPlayScreen.panel.alignment = 1;
        howToPlayItem.child = new TextLabel(smallFont, "HOW TO PLAY");
        creditsItem.child = new TextLabel(smallFont, "CREDITS");
        creditsScreen.alignment = 1;
        aboutScreen.panel.alignment = 1;
    }

    /**
     * Clears the text panel of a text screen before leaving it; each setup method adds fresh text
     * on the next visit.
     */
    public final boolean onBackKey() {
        if (currentScreen == aboutScreen) aboutScreen.panel.clear();
        if (currentScreen == creditsScreen) creditsScreen.clear();
        if (currentScreen == controlsScreen) controlsScreen.panel.clear();
        if (currentScreen == howToPlayScreen) howToPlayScreen.panel.clear();
        if (currentScreen == statusScreen) statusScreen.panel.clear();
        // In save-replay mode, back runs command 20 instead of the normal back step, which clears
        // gameComplete and returns to GameApp state 2.
        if (gameComplete && currentScreen == savedReplaysMenu) {
            onCommand(20);
            return true;
        }
        return super.onBackKey();
    }

    private static void setupAboutText() {
        aboutScreen.panel.clear();
        aboutScreen.panel.addText(font, "\nABOUT\n");
        // The version text comes from getAppProperty("MIDlet-Version"), the MIDP application
        // attribute.
        aboutScreen.panel.addText(smallFont, (new StringBuffer()).append("\nRONNIE O'SULLIVAN SNOOKER 2007\nV").append(Application.instance.getAppProperty("MIDlet-Version")).append("\n\n\n").toString());
        aboutScreen.panel.addText(smallFont, "PUBLISHED BY NORTHWIND PUBLISHING.\n\nCOPYRIGHT (C) 2007 NORTHWIND PUBLISHING.\n\nDEVELOPED BY BRIGHTFIELD STUDIOS.\n\n\n");
        aboutScreen.panel.addText(smallFont, "WWW.BRIGHTFIELD.EXAMPLE\n\nWWW.NORTHWIND.EXAMPLE\n\n");
    }

    private static void setupControlsText() {
        // Clearing first keeps text from piling up when the screen is opened again, because
        // onScreenChanged calls this on every visit.
        controlsScreen.panel.clear();
        controlsScreen.panel.addText(font, "\nCONTROLS\n");
        controlsScreen.panel.addText(smallFont, "\n\nSIDE VIEW MODE\n=========\n\nNEXT CAMERA LEFT:\nLEFT OR 4\n\nNEXT CAMERA RIGHT:\nRIGHT OR 6\n\nTOP DOWN CAMERA:\nUP OR 2\n\nBEST CAMERA:\nDOWN OR 8\n\nSWITCH TO SHOOT MODE:\nFIRE, 5 OR LEFT SOFT KEY\n\nGAME MENU:\nRIGHT SOFT KEY\n\n\nTOP DOWN VIEW MODE\n===============\n\nSCROLL TABLE UP:\nLEFT OR 4\n\nSCROLL TABLE DOWN:\nRIGHT OR 6\n\nSWITCH TO SHOOT MODE:\nFIRE, 5 OR LEFT SOFT KEY\n\nSWITCH TO SIDE VIEW:\nDOWN OR 8\n\nGAME MENU:\nRIGHT SOFT KEY\n");
        controlsScreen.panel.addText(smallFont, "\n\nAIM/SPIN/POWER MODES\n================\n\nSWITCH TO VIEW MODE:\nLEFT SOFT KEY\n\nNEXT MODE:\nFIRE OR 5\n\nPREVIOUS MODE:\nRIGHT SOFT KEY\n\nAIM MODE\n======\n\nAIM CUE RIGHT:\nRIGHT OR 6\n\nAIM CUE LEFT:\nLEFT OR 4\n\nINCREASE AIMING SPEED:\nUP OR 2\n\nDECREASE AIMING SPEED:\nDOWN OR 8\n\nSPIN MODE\n=======\n\nCHANGE SPIN:\nNAVIGATION KEYS OR 2, 4, 6, AND 8\n\nPOWER MODE\n=========\n\nINCREASE POWER:\nUP OR 2\n\nDECREASE POWER:\nDOWN OR 8\n\nTAKE SHOT:\nFIRE OR 5\n");
        controlsScreen.panel.addText(smallFont, "\n\nVENUE CONTROLS\n==============\n\nMOVE RONNIE:\nJOYSTICK OR 2, 4, 6, 8\n\nINTERACT WITH OBJECT OR PERSON:\nWALK UP TO OBJECT AND PRESS 5 OR FIRE\n\nGAME MENU:\nRIGHT SOFT KEY\n\n");
    }

    private static void setupHowToPlayText() {
        howToPlayScreen.panel.clear();
        howToPlayScreen.panel.addText(font, "\nHOW TO PLAY\n\n");
        howToPlayScreen.panel.addText(smallFont, "QUICK MATCH\n===========\n\nJUST GOT TIME FOR ONE QUICK GAME? PLAY A QUICK MATCH AGAINST ANY PLAYER YOU'VE UNLOCKED. BEATING PLAYERS HERE OR IN THE CAREER MODE UNLOCKS NEW OPPONENTS.\n\n");
        howToPlayScreen.panel.addText(smallFont, "CAREER MODE\n===========\n\nTAKE THE ROLE OF RONNIE O'SULLIVAN AND RELIVE HIS METEORIC RISE TO FAME. WORK YOUR WAY THROUGH SEVERAL EAST END SNOOKER CLUBS TAKING ON THE LOCALS AND GAINING RESPECT UNTIL YOU ARE READY TO BECOME THE NEXT SNOOKER CHAMPION.\n\n");
        howToPlayScreen.panel.addText(smallFont, "SURVIVAL\n========\n\nSURVIVAL MODE WILL PUSH YOUR TIME CHALLENGE AND TRICK SHOT SKILLS TO THEIR LIMITS. YOU MUST COMPLETE ALL THE CHALLENGES IN ORDER AND FAILURE AT ANY POINT IS GAME OVER.\n\n");
        howToPlayScreen.panel.addText(smallFont, "MULTIPLAYER\n===========\n\nTAKE ON YOUR FRIENDS (OR ENEMIES) IN A HEAD TO HEAD SNOOKER MATCH. SIMPLY PASS THE PHONE BETWEEN TURNS.\n\n");
        howToPlayScreen.panel.addText(smallFont, "PRACTICE\n========\n\nIN THIS PRACTICE MODE YOU CAN CONSULT ALL THE CHARACTERS OF THE GAME WHO WILL GIVE YOU HELPFUL ADVICE ON HOW TO IMPROVE YOUR SKILLS.\n\n");
    }

    /**
     * The blank lines before and after the text let it scroll in from below and fully out of view.
     * updateInput returns from the screen once scrolling stops.
     */
    private static void setupCreditsText() {
        creditsScreen.clear();
        creditsScreen.addText(font, "\n\n\n\n\n\n\n\n\n\n\n");
        creditsScreen.addText(smallFont, "RONNIE O'SULLIVAN\n\n");
        creditsScreen.addText(smallFont, "SNOOKER 2007\n\n\n***\n\n\n\n");
        creditsScreen.addText(smallFont, "DEVELOPED BY BRIGHTFIELD STUDIOS");
        creditsScreen.addText(smallFont, "\n\n\n***\n\n\n\n");
        // The completion message is included only while gameComplete is set.
        if (gameComplete) creditsScreen.addText(smallFont, "NICE WORK: YOU HAVE COMPLETED RONNIE O'SULLIVAN SNOOKER 2007!\n\n\n\n\n");
        creditsScreen.addText(font, "CREDITS\n\n\n\n");
        creditsScreen.addText(smallFont, "CODING\n\n");
        creditsScreen.addText(font, "ALEX MORROW\nSAM KEELER\n\n\n\n");
        creditsScreen.addText(smallFont, "ART\n\n");
        creditsScreen.addText(font, "JO PRENTICE\n\n\n\n");
        creditsScreen.addText(smallFont, "PRODUCER\n\n");
        creditsScreen.addText(font, "DANA WELLS\n\n\n\n");
        creditsScreen.addText(smallFont, "IN MEMORY OF\n\n");
        creditsScreen.addText(font, "ROBIN ASHE\n\n");
        creditsScreen.addText(smallFont, "(1954 - 2007)\n\n");
        creditsScreen.addText(smallFont, "\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n");
    }

    private static void setupStatusText() {
        statusScreen.panel.clear();
        // Both the title and the intro are picked by the same selected venue index.
        statusScreen.panel.addText(font, (new StringBuffer()).append("\n").append(LocationScreen.venueNames[LocationScreen.getSelected()]).append("\n").toString());
        statusScreen.panel.addText(smallFont, (new StringBuffer()).append("\n").append(introTexts[LocationScreen.getSelected()]).append("\n").toString());
        statusScreen.panel.arrange();
    }

    /**
     * Copies up to five replay names into the slot labels and marks the rest "EMPTY". When
     * getReplayNames returns null the labels keep their previous text. The heading reads "SAVE
     * REPLAY" while gameComplete is set.
     */
    private static void refreshReplayList() {
        String[] names;
        if ((names = GameApp.getReplayNames()) != null) for (int index = 0; index < 5; index++) {
            TextLabel slotLabel = (TextLabel) savedReplaySlots[index].child;
            if (index < names.length) slotLabel.setText(names[index]);
            else slotLabel.setText("EMPTY");
        }
        TextLabel headerLabel = (TextLabel) replaysItem.child;
        if (Assets.gameComplete) headerLabel.setText("SAVE REPLAY");
        else headerLabel.setText("REPLAYS");
    }

    /**
     * Reads hiscore table 3, slots 0 to 4. A score above 0 gives "VS name : score", the form
     * startReplay later takes apart; zero or below shows "EMPTY".
     */
    private static void refreshRecordList() {
        for (int index = 0; index < 5; index++) {
            TextLabel slotLabel = (TextLabel) bestBreakSlots[index].child;
            int score;
            if ((score = GameApp.hiScores.getScore(3, index)) > 0) slotLabel.setText((new StringBuffer()).append("VS ").append(GameApp.hiScores.getName(3, index)).append(" : ").append(score).toString());
            else slotLabel.setText("EMPTY");
        }
    }

    /**
     * Maps 0 to career and 1 to time challenge; 2 and any other value give trick shot.
     */
    private static String getModeName(int mode) {
        return mode != 0 ? mode != 1 ? "TRICK SHOT" : "TIME CHALLENGE" : "CAREER";
    }

    /**
     * Splits the score into three-digit groups: low is the last three digits, mid the thousands
     * and high the millions. They are joined with commas. Example: 1234567 gives high 1, mid 234,
     * low 567, joined as 1,234,567. A lower group goes through padNumber with width 3 and '0' only
     * when a higher group is non-zero.
     */
    private static String formatScore(int score) {
        int low = score % 1000;
        int mid = score / 1000 % 1000;
        int high = score / 1000000;
        String text = (new StringBuffer()).append("").append(mid + high > 0 ? Application.padNumber(low, 3, '0') : (new StringBuffer()).append("").append(low).toString()).toString();
        if (mid + high > 0) text = (new StringBuffer()).append("").append(high > 0 ? Application.padNumber(mid, 3, '0') : (new StringBuffer()).append("").append(mid).toString()).append(",").append(text).toString();
        if (high > 0) text = (new StringBuffer()).append("").append(high).append(",").append(text).toString();
        return text;
    }

    /**
     * Example: 2450000 gives millions 2 and thousands 450, and since 450 > 99 this adds ".4",
     * giving "2.4M ". 250000 gives "250K ". 100999 has thousands 100, which is not above 100, so
     * it uses formatScore.
     */
    public static String formatShortScore(int score) {
        int thousands = score / 1000 % 1000;
        int millions = score / 1000000;
        String text;
        if (millions > 0) text = (new StringBuffer()).append("").append(millions).append(thousands > 99 ? (new StringBuffer()).append(".").append(thousands / 100).toString() : "").append("M ").toString();
        else if (thousands > 100) text = (new StringBuffer()).append("").append(thousands).append("K ").toString();
        else text = formatScore(score);
        return text;
    }

    /**
     * Rebuilds the hiscore screen for one mode. Career lists the five categories with scores from
     * table 0, while the other modes list ranks 1 to 5 with scores and names from the table
     * numbered by mode.
     */
    private static void buildHiScoreTable(int mode) {
        // Rows are one and a half small-font lines apart, using integer maths: a height of 10
        // gives 15.
        int lineSpacing = smallFont.getHeight() * 3 / 2;
        hiScoreValues.spacing = lineSpacing;
        hiScoreDetails.spacing = lineSpacing;
        hiScoreLabels.spacing = lineSpacing;
        if (mode == 0) {
            // Column weights come from measured sample strings, so the columns follow the font's
            // real character widths rather than fixed pixels.
            hiScoreColumns.setWeight(0, smallFont.measure("ABCDEFGHIJKLMN").width);
            hiScoreColumns.setWeight(1, smallFont.measure("888888888").width);
            hiScoreColumns.setWeight(2, smallFont.measure("A").width);
        } else {
            hiScoreColumns.setWeight(0, smallFont.measure("888").width);
            hiScoreColumns.setWeight(1, smallFont.measure("8888888").width);
            hiScoreColumns.setWeight(2, smallFont.measure("ABCDEFGHIJK").width);
        }
        hiScoreLabels.clear();
        hiScoreDetails.clear();
        hiScoreValues.clear();
        hiScoreHeader.clear();
        hiScoreHeader.addText(font, (new StringBuffer()).append("\n").append(getModeName(mode)).append("\nHISCORES").toString());
        hiScoreHeader.arrange();
        hiScoreBody.arrange();
        if (mode == 0) {
            String scoreText = "";
            String labelText = "";
            for (int slot = 0; slot < 5; slot++) {
                labelText = (new StringBuffer()).append(labelText).append(hiScoreCategories[slot]).append("\n").toString();
                scoreText = (new StringBuffer()).append(scoreText).append("$").append(formatShortScore(GameApp.hiScores.getScore(0, slot))).append("\n").toString();
            }
            hiScoreLabels.addText(smallFont, labelText);
            hiScoreValues.addText(smallFont, scoreText);
        } else {
            String nameText = "";
            String scoreText = "";
            for (int slot = 0; slot < 5; slot++) {
                nameText = (new StringBuffer()).append(nameText).append(GameApp.hiScores.getName(mode, slot)).append("\n").toString();
                scoreText = (new StringBuffer()).append(scoreText).append("$").append(formatShortScore(GameApp.hiScores.getScore(mode, slot))).append("\n").toString();
            }
            hiScoreLabels.addText(smallFont, "1\n2\n3\n4\n5");
            hiScoreValues.addText(smallFont, scoreText);
            hiScoreDetails.addText(smallFont, nameText);
        }
        hiScoreLabels.arrange();
        hiScoreDetails.arrange();
        hiScoreValues.arrange();
        hiScoreLayout.arrange();
    }

    /**
     * Shows the title image on a 0 background and sets menuFlags to 4. This is the state
     * onKeyPressed checks for before the main menu exists.
     */
    public final void onStart() {
        GameApp.loading = true;
        backgroundImage = null;
        Application.beginLoading();
        loadBackground("/title.png");
        super.backgroundColor = 0;
        super.menuFlags = 4;
        ready = true;
    }

    /**
     * The ready flag makes a repeated pause do nothing. The title sprite is unloaded between two
     * garbage collections and reloaded by onResume through menuResource.
     */
    public final void onPause() {
        if (ready) {
            ready = false;
            GameApp.loading = true;
            Application.collectGarbage();
            if (Assets.currentScreen != null) Assets.currentScreen.pause();
            titleSprite.unload();
            Application.collectGarbage();
        }
    }

    /**
     * Runs only after a pause has cleared ready. It reloads the menu background if it was dropped,
     * reloads menuResource, prepares four bar frames and sets ready again.
     */
    public final void onResume() {
        if (!ready) {
            GameApp.loading = true;
            Application.collectGarbage();
            if (backgroundImage == null) loadBackground("/menu_bg.png");
            menuResource.load();
            if (barSprite != null) barSprite.prepareFrames(0, 4);
            Application.collectGarbage();
            ready = true;
        }
    }

    public final void showMainMenu() {
        super.showScreen(mainMenu);
        super.backgroundColor = -15397352;
        // Starts track 0 only when sound is on and another track is current, so returning to the
        // menu does not restart music that is already playing.
        if (soundOn && SoundPlayer.currentIndex != 0) SoundPlayer.schedulePlay(0, 0, true);
    }

    /**
     * Keeps the highest value seen. Example: if entry 0 holds 2, a score of 3 stores 3 and returns
     * true, while a score of 2 leaves it and returns false.
     */
    public static boolean raiseUnlockLevel(int index, int score) {
        if (unlockLevels[index] < score) {
            unlockLevels[index] = score;
            return true;
        }
        return false;
    }

    /**
     * Refreshes labels and text for the screen now shown and sets menuFlags. Bit 2 lets
     * paintButtons draw the left SELECT or OK key, bit 1 the right BACK key, and the value 4 on
     * the tournament screen draws YES and NO.
     */
    public final void onScreenChanged(ScreenOwner screen) {
        if (screen == mainMenu) {
            continueItem.omitted = !GameUi.isMatchEnded() && LocationScreen.active;
            ((TextLabel) startItem.child).setText(!GameUi.isMatchEnded() && LocationScreen.active ? "START" : "RESTART");
            mainMenu.update();
        }
        if (screen instanceof MenuGroup) {
            MenuGroup menu;
            (menu = (MenuGroup) screen).cursor = -1;
            menu.moveNext();
            if (menu == mainMenu) super.menuFlags = 2;
            else super.menuFlags = 3;
        }
        // These checks run in order and later matches win. The about, controls and how-to-play
        // screens are StatsScreens, so the next check overrides this value for them.
        if (screen instanceof StatsScreen || screen instanceof InfoPanel) super.menuFlags = Assets.gameComplete ? 2 : 1;
        if (screen == aboutScreen || screen == controlsScreen || screen == howToPlayScreen) super.menuFlags = 1;
        if (screen == creditsScreen) {
            super.menuFlags = Assets.gameComplete ? 0 : 1;
            setupCreditsText();
        }
        if (screen == aboutScreen) setupAboutText();
        if (screen == controlsScreen) setupControlsText();
        if (screen == howToPlayScreen) setupHowToPlayText();
        if (screen == hiScoreLayout) super.menuFlags = 1;
        // A confirm dialog always shows its left key. It adds BACK only when cancelCommand is not
        // -1, matching the YES/NO pair drawn in paintButtons.
        if (screen == Assets.confirmScreen) super.menuFlags = 2 | (Assets.cancelCommand == -1 ? 0 : 1);
        if (screen == challengeScreen) super.menuFlags = 3;
        if (screen == locationScreen) super.menuFlags = 3;
        // Career hides BACK here, while the other modes also get the BACK bit.
        if (screen == opponentSelect) super.menuFlags = 2 | (gameMode != 1 ? 1 : 0);
        if (screen == savedReplaysMenu) refreshReplayList();
        if (screen == bestBreaksMenu) refreshRecordList();
        if (screen == statusScreen) {
            setupStatusText();
            super.menuFlags = 2;
        }
    }

    /**
     * Ignores keys while the app is stopped, not ready or loading. Exceptions are printed so a
     * failure in menu handling does not end key processing.
     */
    public final void onKeyPressed(int key) {
        try {
            if (!Application.running || !ready || GameApp.loading) return;
            super.onKeyPressed(key);
            // The first key on the title screen loads the menu background, moves to stage 1 and
            // asks about sound; commands 17 and 18 answer it.
            if (GameApp.menuStage == 0 && GameScreen.keyState != 0) {
                backgroundImage = null;
                loadBackground("/menu_bg.png");
                GameApp.refresh();
                GameApp.menuStage = 1;
                showDialog("ENABLE MUSIC AND SOUNDS?", 17, 18, true);
            } else if (GameApp.menuStage == 1) {
                // While bit 4 of menuFlags is set, any key goes back, except on the tournament
                // screen.
                if ((super.menuFlags & 4) != 0 && Assets.currentScreen != challengeScreen && GameScreen.keyState != 0) goBack();
                // Keys in mask 528 leave the status screen and switch GameApp to state 3.
                if (Assets.currentScreen == statusScreen && (GameScreen.keyState & 528) != 0) {
                    statusScreen.panel.clear();
                    GameApp.setState(3);
                }
                if (Assets.currentScreen == optionsMenu) {
                    if (optionsMenu.getCurrent() == volumeItem) {
                        if ((GameScreen.keyState & GameUi.KEY_LEFT) != 0) {
                            int volume;
                            // Steps the saved volume by 10 and clamps it to 0 to 100. Example: 5
                            // minus 10 gives 0, and 95 plus 10 gives 100.
                            SoundPlayer.setSavedVolume(0, (volume = SoundPlayer.savedVolume) - 10 < 0 ? 0 : volume - 10 > 100 ? 100 : volume - 10);
                        }
                        if ((GameScreen.keyState & GameUi.KEY_RIGHT) != 0) {
                            int volume;
                            SoundPlayer.setSavedVolume(0, (volume = SoundPlayer.savedVolume) + 10 < 0 ? 0 : volume + 10 > 100 ? 100 : volume + 10);
                        }
                        if ((GameScreen.keyState & 6) != 0) GameScreen.requestRepaint();
                    }
                    // On the sound row the same keys toggle sound, through the same path as
                    // selecting the item.
                    if (optionsMenu.getCurrent() == soundItem && (GameScreen.keyState & 6) != 0) {
                        onItemSelected(optionsMenu, soundItem);
                        GameScreen.requestRepaint();
                    }
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Used before a replay and before starting a new game from command 4.
     */
    private static void resetGame() {
        // frameTotal is set to 1 before the location state resumes.
        GameUi.setFrameTotal(1);
        LocationScreen.resumeGame();
    }

    /**
     * Loads a replay from slots 0 to 4 for saved replays or 5 to 9 for best breaks. It sets up a
     * replay match in gameMode 4 with matchType 0 and venue 0, and names player two from the slot
     * label.
     */
    private static void startReplay(int slot, String name) {
        GameApp.prepareReplay();
        resetGame();
        gameMode = 4;
        SnookerGame.matchType = 0;
        GameApp.instance.setupMatch(0);
        GameUi.selectVenue(0);
        boolean started = GameApp.loadReplay(slot);
        int end;
        // Takes the text between an optional "VS " prefix and the first colon. Example: "VS ABC :
        // 45" gives substring 3 to 7, which is "ABC ". A label without a colon keeps its full
        // length.
        if ((end = name.indexOf(":")) == -1) end = name.length();
        int start = 0;
        if (name.startsWith("VS")) start = 3;
        GameUi.setPlayerTwoName(name.substring(start, end));
        // GameApp stays on the menus if loadReplay reports that the replay did not start.
        if (started) {
            GameApp.setState(2);
            GameUi.resetReplayToStart();
        }
    }

    /**
     * Builds the replay name from the match type and saves it into replaySlot. A frame match gives
     * "<opponent> : <points>", with a "VS " prefix when turnSide is 0 and GameUi state is 4 or
     * more. A trick shot gives "TRICK n" and any other type gives "TIME n".
     */
    private void saveReplay() {
        String replayName;
        if (SnookerGame.matchType == 0) {
            replayName = (new StringBuffer()).append(OpponentSelectScreen.opponentShortNames[SnookerGame.level]).append(" : ").append(SnookerGame.pointsRun).toString();
            if (SnookerGame.turnSide == 0 && GameUi.state.state >= 4) replayName = (new StringBuffer()).append("VS ").append(replayName).toString();
        } else if (SnookerGame.matchType == 3) replayName = (new StringBuffer()).append("TRICK ").append(GameUi.currentChoice).toString();
        else replayName = (new StringBuffer()).append("TIME ").append(GameUi.currentChoice).toString();
        // A return value of 1 counts as failure. Both result dialogs use command 20, which ends
        // save mode.
        if (GameApp.saveReplay(replayName, replaySlot) == 1) showDialog("SAVE REPLAY\n\nFAILED TO SAVE REPLAY!", 20, -1, true);
        else showDialog((new StringBuffer()).append("SAVE REPLAY\n\nREPLAY '").append(replayName).append("' SAVED SUCCESSFULLY.").toString(), 20, -1, true);
    }

    /**
     * Applies a menu choice by setting the shared mode fields and moving to the next screen. Items
     * built with a target screen, such as quick match and multiplayer, only set their fields here.
     */
    public final void onItemSelected(ScreenOwner screen, ClipView item) {
        // Once past the title stage, selections are ignored unless transitionPhase is 1.
        if (Assets.transitionPhase != 1 && GameApp.menuStage == 1) return;
        if (screen == mainMenu) {
            // A new game needs confirmation while continue is offered: command 4 resets and opens
            // the mode menu, and command 5 returns to the main menu.
            if (item == startItem)
                if (!continueItem.omitted) showDialog("STARTING A NEW GAME WILL END PREVIOUS GAME, ARE YOU SURE?", 4, 5, true);
                else goTo(gameModeMenu);
            // In career, a loaded venue resumes state 2 when actor 0 is in state 4 and state 3
            // otherwise. Without a loaded venue, a running tournament opens its screen if the
            // frame is over and state 2 if not; otherwise the location screen opens. Any other
            // mode resumes state 2 only when isMatchEnded() is true.
            if (item == continueItem) if (gameMode == 1) if (VenueScreen.levelLoaded) if (VenueScreen.actorStates[0] == 4) GameApp.setState(2);
            else GameApp.setState(3);
            else if (TournamentScreen.inProgress) if (SnookerGame.frameOver) goTo(challengeScreen);
            else GameApp.setState(2);
            else goTo(locationScreen);
            else if (GameUi.isMatchEnded()) GameApp.setState(2);
            // Command 2 quits the application and command 3 just closes the dialog.
            if (item == quitItem) showDialog("ARE YOU SURE YOU WANT TO QUIT?", 2, 3, false);
        }
        if (screen == gameModeMenu) {
            if (item == quickMatchItem) {
                SnookerGame.aiSides = 1;
                gameMode = 0;
            }
            if (item == multiplayerItem) {
                SnookerGame.aiSides = 0;
                gameMode = 0;
                SnookerGame.level = 0;
            }
            if (item == careerItem) {
                LocationScreen.resetGame();
                gameMode = 1;
                goTo(locationScreen);
            }
        }
        if (screen == gameSelectMenu) {
            if (item == fastItem) {
                SnookerGame.matchType = 0;
                GameUi.currentChoice = 0;
            }
            if (item == mediumItem) {
                SnookerGame.matchType = 0;
                GameUi.currentChoice = 1;
            }
            if (item == properItem) {
                SnookerGame.matchType = 0;
                GameUi.currentChoice = 2;
            }
            // Quick match (aiSides 1) goes through level selection first, while multiplayer starts
            // the match straight away.
            if (SnookerGame.aiSides == 1) goTo(opponentSelect);
            else startGame();
        }
        if (screen == challengeMenu) {
            if (item == timeChallengeItem) {
                SnookerGame.aiSides = 1;
                gameMode = 2;
                SnookerGame.matchType = 2;
                GameUi.currentChoice = 0;
            }
            if (item == trickShotItem) {
                SnookerGame.aiSides = 1;
                gameMode = 2;
                SnookerGame.matchType = 3;
                GameUi.currentChoice = 0;
            }
            TournamentScreen.startCompetition();
            goTo(challengeScreen);
        }
        if (screen == practiceMenu && item == talentsItem) {
            SnookerGame.aiSides = 1;
            SnookerGame.matchType = 4;
            gameMode = 3;
            GameUi.currentChoice = 0;
            goTo(opponentSelect);
        }
        if (screen == savedReplaysMenu) for (int index = 0; index < 5; index++)
            if (item == savedReplaySlots[index]) {
                TextLabel label;
                // A slot counts as empty when its label starts with "EMPTY", ignoring case.
                boolean slotEmpty = (label = (TextLabel) savedReplaySlots[index].child).text.regionMatches(true, 0, "EMPTY", 0, "EMPTY".length());
                // After a completed game the menu saves instead of playing: an empty slot saves
                // straight away, and a used one asks first, with command 21 to replace it.
                if (Assets.gameComplete) {
                    replaySlot = index;
                    if (slotEmpty) saveReplay();
                    else showDialog((new StringBuffer()).append("SAVE REPLAY\n\nARE YOU SURE YOU WANT TO REPLACE THE EXISTING REPLAY '").append(label.text).append("' ?").toString(), 21, 22, true);
                } else if (!slotEmpty) startReplay(index, label.text);
            }
        if (screen == bestBreaksMenu) for (int index = 0; index < 5; index++)
            if (item == bestBreakSlots[index]) {
                TextLabel label;
                // Best break slot n plays replay storage slot n + 5, so the two menus never share
                // storage.
                if (!(label = (TextLabel) bestBreakSlots[index].child).text.regionMatches(true, 0, "EMPTY", 0, "EMPTY".length())) startReplay(index + 5, label.text);
            }
        if (screen == hiScoresMenu) for (int index = 0; index < 3; index++)
            if (item == hiScoreTableItems[index]) {
                // The table is built before goTo so the layout already holds the chosen mode when
                // it appears.
                buildHiScoreTable(index);
                goTo(hiScoreLayout);
            }
        if (screen == optionsMenu && item == soundItem) {
            soundOn = !soundOn;
            soundIcon.frame = soundOn ? 0 : 1;
            SoundPlayer.setSoundEnabled(soundOn);
            // Track 0 is scheduled after each toggle, including when sound is turned off.
            SoundPlayer.schedulePlay(0, 0, true);
        }
    }

    /**
     * Cycles animTimer and, on a text screen, scrolls the panel while up or down is held, keeping
     * the scroll bar thumb in line with the panel's scrollY. The credits scroll on their own.
     */
    public final void updateInput() {
        super.updateInput();
        animTimer += Application.frameMillis;
        if (animTimer > 1000) animTimer -= 1000;
        if (Assets.currentScreen instanceof StatsScreen) {
            StatsScreen stats = (StatsScreen) Assets.currentScreen;
            // The credits use a factor of 2097152 against 8388608 here, so they scroll at a
            // quarter of the speed of a held key.
            int delta = (Application.frameDelta & 134217728) != 0 ? -(int) (-Application.frameDelta * 8388608L >> 16) : (int) (Application.frameDelta * 8388608L >> 16);
            if ((GameScreen.keyState & GameUi.KEY_UP) != 0) stats.panel.scrollBy(delta);
            else if ((GameScreen.keyState & GameUi.KEY_DOWN) != 0) stats.panel.scrollBy(-delta);
            stats.scrollBar.setThumbOffset(-stats.panel.scrollY);
        }
        // Scrolls the credits each frame and goes back as soon as scrollBy returns false.
        if (Assets.currentScreen == creditsScreen && !((InfoPanel) Assets.currentScreen).scrollBy(-((Application.frameDelta & 134217728) != 0 ? -(int) (-Application.frameDelta * 2097152L >> 16) : (int) (Application.frameDelta * 2097152L >> 16)))) goBack();
    }

    /**
     * Handles dialog results after the base class has seen them. Each case returns straight away;
     * command 21 saves the replay and then falls into default.
     */
    public final void onCommand(int command) {
        super.onCommand(command);
        switch (command) {
            case 2:
                Application.quit();
                return;
            case 3:
                return;
            // Confirmed new game: resets the location state, sets the mode menu as the next
            // screen, opens home and starts transition phase 0.
            case 4:
                resetGame();
                Assets.nextScreen = gameModeMenu;
                openHome();
                setTransitionPhase(0);
                return;
            case 5:
                showMainMenu();
                return;
            case 10:
                {
                    goBack();
                    return;
                }
            case 11:
                startGame();
                return;
            case 12:
                busy = false;
                GameApp.refresh();
                return;
            // Commands 17 and 18 answer the sound question from the title screen. Both set the
            // icon frame and the player state to match before showing the main menu.
            case 17:
                soundOn = true;
                soundIcon.frame = soundOn ? 0 : 1;
                SoundPlayer.setSoundEnabled(soundOn);
                SoundPlayer.schedulePlay(0, 0, true);
                showMainMenu();
                return;
            case 18:
                soundOn = false;
                soundIcon.frame = soundOn ? 0 : 1;
                SoundPlayer.setSoundEnabled(soundOn);
                showMainMenu();
                return;
            case 19:
                GameApp.showScreen(opponentSelect);
                return;
            // Leaves save-replay mode and returns to GameApp state 2.
            case 20:
                Assets.gameComplete = false;
                GameApp.setState(2);
                return;
            case 21:
                saveReplay();

            default:
                return;
        }
    }

    /**
     * Staggers menu item animations for a transition phase and sets how long phase 1 lasts. Items
     * start 75 ms apart and each runs 250 ms. Non-menu screens get a phase length of 0.
     */
    public final void setTransitionPhase(int mode) {
        super.setTransitionPhase(mode);
        switch (mode) {
            case 0:
                if (Assets.currentScreen instanceof MenuGroup) {
                    MenuGroup menu;
                    (menu = (MenuGroup) Assets.currentScreen).arrange();
                    int index;
                    for (index = 0; index < menu.items.size(); index++) {
                        ClipView item = (ClipView) menu.items.elementAt(index);
                        if (menu == mainMenu) Assets.animate(item, 17, index * 75, 250);
                        else Assets.animate(item, 16, index * 75, 250);
                    }
                    // The phase lasts until the last item finishes. Example: seven items give 6 *
                    // 75 + 250 = 700 ms.
                    Assets.setPhaseDuration(1, (index - 1) * 75 + 250);
                } else if (Assets.currentScreen == hiScoreLayout) Assets.setPhaseDuration(1, 0);
                else Assets.setPhaseDuration(1, 0);
                return;
            case 1:
                return;
            case 2:
                if (Assets.currentScreen instanceof MenuGroup) {
                    MenuGroup menu;
                    (menu = (MenuGroup) Assets.currentScreen).arrange();
                    // span is the larger of the cursor index and the count of items from the
                    // cursor to the end. Each other item is delayed by (span - distance) * 75, so
                    // rows far from the cursor start first. Example: cursor 2 of six items gives
                    // span 4, item 5 a 75 ms delay and item 0 a 150 ms delay.
                    int span = menu.cursor > menu.items.size() - menu.cursor ? menu.cursor : menu.items.size() - menu.cursor;
                    for (int index = 0; index < menu.items.size(); index++) {
                        ClipView item = (ClipView) menu.items.elementAt(index);
                        if (menu.cursor != index) Assets.animate(item, 33, (span - (menu.cursor - index < 0 ? -(menu.cursor - index) : menu.cursor - index)) * 75, 250);
                    }
                    Assets.setPhaseDuration(1, span * 75 + 250);
                } else Assets.setPhaseDuration(1, 0);
                return;
            case 3:
                if (Assets.currentScreen instanceof MenuGroup) {
                    MenuGroup menu;
                    (menu = (MenuGroup) Assets.currentScreen).arrange();
                    int index;
                    for (index = 0; index < menu.items.size(); index++) {
                        // Delays run from the last item to the first: the last starts at 0 and the
                        // first at (size - 1) * 75 ms.
                        Assets.animate((ClipView) menu.items.elementAt(index), 32, (menu.items.size() - index - 1) * 75, 250);
                    }
                    Assets.setPhaseDuration(1, (index - 1) * 75 + 250);
                } else if (Assets.currentScreen == hiScoreLayout) Assets.setPhaseDuration(1, 0);
                else Assets.setPhaseDuration(1, 0);
                break;
            default:
                return;
        }
    }

    /**
     * Advances animTimer only while a background image is loaded; without one it asks GameApp to
     * refresh instead.
     */
    public final void tick() {
        if (backgroundImage != null) {
            animTimer += Application.frameMillis;
            if (animTimer > 1000) animTimer -= 1000;
        } else GameApp.refresh();
    }

    /**
     * After the title stage it draws the background or a solid fill, the title strip with menu
     * bars, the current screen and the soft keys. At stage 0 it draws the base screen and the
     * blinking prompt.
     */
    public final void paint(Graphics graphics) {
        if (ready && !GameApp.loading) if (GameApp.menuStage == 1 && barSprite != null) {
            if (backgroundImage != null) graphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            else {
                graphics.setColor(super.backgroundColor);
                graphics.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
            }
            // The title strip is drawn for any menu and for the listed text and hiscore screens;
            // only menus also get their row bars.
            if (Assets.currentScreen != null && Assets.currentScreen instanceof MenuGroup || Assets.currentScreen == aboutScreen || Assets.currentScreen == controlsScreen || Assets.currentScreen == hiScoreLayout || Assets.currentScreen == statusScreen || Assets.currentScreen == howToPlayScreen || Assets.currentScreen == creditsScreen) {
                titleSprite.draw(graphics, 0, 0, 2);
                if (Assets.currentScreen instanceof MenuGroup) paintMenu(graphics, (MenuGroup) Assets.currentScreen);
            }
            super.paint(graphics);
            paintButtons(graphics);
        } else if (GameApp.menuStage == 0) {
            super.paint(graphics);
            // The prompt is centred across the screen width and placed at design y 176, mapped
            // through toScreenY.
            if (animTimer > 500) {
                short textWidth = smallFont.measure("PRESS ANY KEY").width;
                smallFont.draw(graphics, "PRESS ANY KEY", (GameScreen.screenWidth - textWidth) / 2, GameScreen.toScreenY(176), GameScreen.viewport);
            }
        }
    }

    /**
     * Draws a bar behind each visible row, centred vertically on the row. Example: a bar 20 high
     * on a row 12 high starts 4 pixels above it. The cursor row gets a scrolling highlight on top.
     */
    public static void paintMenu(Graphics graphics, MenuGroup menu) {
        Vector items = menu.items;
        for (int index = 0; index < items.size(); index++) {
            ClipView item;
            if (!(item = (ClipView) items.elementAt(index)).omitted) {
                // scrollOffset is 16.16 fixed point, wrapped to the screen width
                scrollOffset += Application.frameDelta * 10;
                while (scrollOffset < 0)
                    scrollOffset += (GameScreen.screenWidth < 0 ? -(-GameScreen.screenWidth << 16) : GameScreen.screenWidth << 16) - 0 + 1;
                while (scrollOffset > (GameScreen.screenWidth < 0 ? -(-GameScreen.screenWidth << 16) : GameScreen.screenWidth << 16))
                    scrollOffset -= (GameScreen.screenWidth < 0 ? -(-GameScreen.screenWidth << 16) : GameScreen.screenWidth << 16) - 0 + 1;
                if (index == 0 && !item.selectable)
                    barSprite.draw(graphics, 3, 0, item.bounds.y - (barSprite.frameHeight(0) - item.bounds.height) / 2);
                else
                    barSprite.draw(graphics, item.hidden ? 2 : 0, 0, item.bounds.y - (barSprite.frameHeight(0) - item.bounds.height) / 2);
                if (index == menu.cursor) {
                    // The highlight is drawn twice, one screen width apart, so it wraps across the
                    // row without a gap.
                    barSprite.draw(graphics, 1, scrollOffset < 0 ? -(-scrollOffset >> 16) : scrollOffset >> 16, item.bounds.y - (barSprite.frameHeight(0) - item.bounds.height) / 2);
                    barSprite.draw(graphics, 1, (scrollOffset < 0 ? -(-scrollOffset >> 16) : scrollOffset >> 16) - GameScreen.screenWidth, item.bounds.y - (barSprite.frameHeight(0) - item.bounds.height) / 2);
                }
            }
        }
    }

    /**
     * Picks a hint frame for the stick sprite and draws the soft keys for the current screen. The
     * volume row uses frame 0, the sound row 1, other menus 2, and a text screen taller than its
     * area 3.
     */
    private void paintButtons(Graphics graphics) {
        int hintFrame = -1;
        int softY = GameScreen.screenHeight - buttonSprite.frameHeight(0);
        if (Assets.currentScreen != null && Assets.currentScreen instanceof MenuGroup) {
            MenuGroup menu;
            if ((menu = (MenuGroup) Assets.currentScreen) == optionsMenu) {
                if (menu.getCurrent() == volumeItem) hintFrame = 0;
                if (menu.getCurrent() == soundItem) hintFrame = 1;
            } else hintFrame = 2;
        }
        if (Assets.currentScreen != null && Assets.currentScreen instanceof StatsScreen) {
            StatsScreen stats = (StatsScreen) Assets.currentScreen;
            if (stats.panel.contentBounds.height > stats.bounds.height) hintFrame = 3;
        }
        if (Assets.currentScreen == Assets.confirmScreen) {
            barSprite.draw(graphics, 3, 0, barTop);
            // A confirm dialog with cancelCommand -1 offers only OK; otherwise it shows YES and
            // NO.
            if (Assets.cancelCommand == -1) Assets.drawSoftKey(graphics, 0, "OK", softY, 0, 0);
            else {
                Assets.drawSoftKey(graphics, 0, "YES", softY, 0, 0);
                Assets.drawSoftKey(graphics, 1, "NO", softY, 0, 1);
            }
        } else if (Assets.currentScreen == challengeScreen) {
            barSprite.draw(graphics, 3, 0, barTop);
            // A menuFlags value of exactly 4 on the tournament screen means a yes or no question;
            // other values draw OK and BACK from bits 2 and 1.
            if (super.menuFlags == 4) {
                Assets.drawSoftKey(graphics, 0, "YES", softY, 0, 0);
                Assets.drawSoftKey(graphics, 1, "NO", softY, 0, 1);
            } else {
                if ((super.menuFlags & 2) != 0) Assets.drawSoftKey(graphics, 0, "OK", softY, 0, 0);
                if ((super.menuFlags & 1) != 0) Assets.drawSoftKey(graphics, 1, "BACK", softY, 0, 2);
            }
        } else if (Assets.currentScreen == statusScreen) {
            barSprite.draw(graphics, 3, 0, barTop);
            Assets.drawSoftKey(graphics, 0, "OK", softY, 0, 0);
        } else if (Assets.gameComplete && Assets.currentScreen == savedReplaysMenu) {
            barSprite.draw(graphics, 3, 0, barTop);
            Assets.drawSoftKey(graphics, 0, "OK", softY, 0, 0);
            Assets.drawSoftKey(graphics, 1, "CANCEL", softY, 0, 2);
        } else {
            if ((super.menuFlags & 3) != 0) barSprite.draw(graphics, 3, 0, barTop);
            if ((super.menuFlags & 1) != 0) Assets.drawSoftKey(graphics, 1, "BACK", softY, 0, 2);
            // The left label is hidden on the volume and sound rows, where left and right change
            // the setting instead of selecting.
            if ((super.menuFlags & 2) != 0 && (hintFrame == -1 || hintFrame == 2)) {
                if (Assets.gameComplete) Assets.drawSoftKey(graphics, 0, "OK", softY, 0, 0);
                else Assets.drawSoftKey(graphics, 0, "SELECT", softY, 0, 0);
            }
        }
        // The hint sprite is centred horizontally and centred vertically on the bar.
        if (hintFrame != -1 && stickSprite != null)
            stickSprite.draw(graphics, hintFrame, (GameScreen.screenWidth - stickSprite.frameWidth(hintFrame)) / 2, barTop + (barSprite.frameHeight(0) - stickSprite.frameHeight(hintFrame)) / 2);
    }

    /**
     * Writes the unlock levels, the hint and barman flags, the saved volume and the tips flag to
     * the stream; loadSettings reads them back.
     */
    public static void saveSettings(DataOutputStream stream) {
        try {
            // Writes one int per unlockLevels entry, so the length of that array fixes the record
            // layout that loadSettings reads back. Write errors are printed and otherwise ignored.
            for (int index = 0; index < unlockLevels.length; index++)
                stream.writeInt(unlockLevels[index]);
            stream.writeBoolean(hintsOn);
            stream.writeBoolean(barmanUnlocked);
            // The stored volume is SoundPlayer.savedVolume, which the options menu keeps between 0
            // and 100.
            stream.writeInt(SoundPlayer.savedVolume);
            stream.writeBoolean(tipsOn);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Reads the fields written by saveSettings into the static settings, then updates the sound
     * icon and the player's volume.
     */
    public static void loadSettings(DataInputStream stream) throws IOException {
        try {
            for (int index = 0; index < unlockLevels.length; index++)
                unlockLevels[index] = stream.readInt();
            hintsOn = stream.readBoolean();
            barmanUnlocked = stream.readBoolean();
            // The field order must match saveSettings exactly: the unlockLevels ints, hintsOn,
            // barmanUnlocked, volume, then tipsOn. The volume is held in a local and applied last. If
            // the stream fails partway, the fields already read keep their new values and the rest
            // keep their old ones.
            int volume = stream.readInt();
            tipsOn = stream.readBoolean();
            // soundIcon is created in setupMenuLabels, so this check covers a load before
            // loadAssets has run. The frame follows soundOn, which this method does not read from
            // the stream.
            if (soundIcon != null) soundIcon.frame = soundOn ? 0 : 1;
            // The volume is applied only after every field has been read, so a stream that fails
            // earlier leaves the player volume unchanged.
            SoundPlayer.setSavedVolume(0, volume);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }
}
