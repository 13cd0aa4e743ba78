/*
 * Drives the tournament and survival-challenge sequence between matches: it shows intro, round,
 * result and closing messages in one info panel and steps through them as the player confirms.
 * Progress is kept in static fields shared by every instance. startCompetition resets them,
 * playMatch hands control to the game, endMatch stores the outcome, and update then picks the
 * message to show. handleInput moves through a three-value state: 0 after an intro or result, 1
 * after a round announcement, and 2 on a closing screen. save and load write and read the same
 * fields in the same order.
 */
package unnamed;

import com.slg.j2me.game.GameApp;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

public final class TournamentScreen extends Layout {

    private static Sprite headerBar;  // Tournament/match information
    private static TextLabel titleLabel;

    private static InfoPanel messageBox; // All purpose information

    private static BitmapFont font;

    private static boolean ready = false;

    /**
     * 0: an intro or result is shown and the next confirm advances; 1: a round is announced and
     * the next confirm starts its match; 2: a closing screen is shown and the next confirm leaves
     * or retries.
     */
    public static int state = 0;

    private static int topMargin;
    private static int contentTop;
    private static int titleHeight;

    private static int lineHeight;

    private static int highestBreak = 0; // Highest break recently recorded (Used for snooker/pool tournaments)

    /* Match and game sequence data (Used by both pool/snooker and survival modes)
       These are serialized for saving/loading */

    public static int round = 0;
    /**
     * cash is the running total, and previousCash is the total before the latest prize was added.
     */
    public static int cash = 0;
    public static int previousCash = 0;
    /**
     * Cash at the start of the current match; handleInput restores it when a lost match from level
     * 3 on is played again.
     */
    public static int savedCash = 0;

    /**
     * Money from the latest match, or after prepareMatch the money gained since previousCash.
     */
    public static int prize = 0;
    /**
     * In tournament mode this is 1 only when location index 4 is selected; it is passed to
     * beginGame for every match.
     */
    public static int lastRoundFlag = 0;
    public static int level = 0;
    /**
     * 0 for tournaments, which keep a best score per level; 2 for trick shots and 1 for the other
     * challenge type, which use ranked tables.
     */
    public static int scoreTable = 0;
    /**
     * 0 is a win and 1 a loss, as the result messages read it.
     */
    public static int matchResult = 0;

    /**
     * Per-round rates set in nextRound and used by endMatch and showResult.
     */
    public static int cashPerSecond = 0;
    public static int cashPerPot = 0;
    public static int cashPerAttempt = 0;

    public static boolean inProgress = false;
    public static boolean unlockedNext = false;

    // Tables for pool/snooker

    public static final int[][] prizeTable = {

            // Each rounds prize money for respective pool/snooker level and round
            // Player wins each rounds match to win the prize money associated with each round

            {100,150,200},
            {250,300,350,400},
            {500,550,600},

            {1000,2000,5000},
            {25000,50000,125000}
    };

    // Highest break bonus for pool/snooker, multiplied by the round number

    public static final int[] bonusPerPoint = {
        2,3,4,50,100
    };

    // The length of each match in frames (Pool/snooker)

    public static final int[] framesPerMatch = {
        1,1,1,1,3
    };


    // Game UI choice for each level (Pool/snooker)
    public static final int[] ballSetTable = {
            0,0,1,1,2,2
    };

    // Each rounds opponent for each level (Pool/snooker)
    public static final int[][] opponentTable = {
        {2,3,4},
        {5,8,7, 6},
        {9,10,11},
        {10,11,12},
        {13,14,15}
    };


    // Champion photograph splash used in championship completion screen
    private static ImageResource championImage;

    public TournamentScreen()
    {
        super(2);

        font = Assets.smallFont;

        lineHeight = font.getHeight()+4;

        titleHeight = SnookerGame2.barSprite.frameHeight(0);

        topMargin = 2;

        // Fit content underneath the title
        contentTop = topMargin + lineHeight + 2;

        headerBar = new Sprite(SnookerGame2.barSprite, 3);
        titleLabel = new TextLabel(font, "GAME SEQUENECE");

        messageBox = new InfoPanel();
        messageBox.alignment = Graphics.HCENTER|Graphics.VCENTER;
        // The message box fills the space from contentTop down to SnookerGame2.barTop.
        messageBox.bounds.height = (short) (SnookerGame2.barTop - contentTop);

        addChild(titleLabel, topMargin + titleHeight/2);
        addChild(messageBox, contentTop + messageBox.bounds.height/2);

        arrange();
    }

    public final void update() {

        // Game mode 1: tournament, 2: challenge
        if (SnookerGame2.gameMode == 1 && (level < 3))
        {
            // Show cash won, or out of cash message

            state = 2;
            // In tournament mode the first three levels skip the intro and result messages and go
            // straight to the closing cash screen in state 2.
            showOutOfCash();
        }
        else
        {
            // Display intro at beginning of competition and results there onwards

            state = 0;

            // A round of -1, set by startCompetition, means no round has been announced yet, so
            // the intro is shown.
            if (round == -1)
            {
                showIntro();
            }
            else
                showResult();

        }

        // Set header title text

        if (SnookerGame2.gameMode == 1)
        {
            titleLabel.setText(LocationScreen.venueNames[level]);
        }
        else
        {
            titleLabel.setText(OpponentSelectScreen.modeNames[SnookerGame.matchType]);
        }

        // Set sound to tournament music
        if (SnookerGame2.gameMode == 1)
        {
            // A track is scheduled only when another one is current, which keeps the music from
            // restarting each time the screen is shown; tournaments use track 0 and challenges
            // track 1.
            if (SoundPlayer.currentIndex != 0)
                SoundPlayer.schedulePlay(0, 0, true);
        }
        else
        {

            // Challenge modes use another tournament track
            if (SoundPlayer.currentIndex != 1)
                SoundPlayer.schedulePlay(0, 1, true);
        }

        arrange();

        super.update();

        Assets.animate(headerBar, Graphics.TOP,0,250);
        Assets.animate(titleLabel, Graphics.TOP|Graphics.VCENTER,250,200);


        Assets.animate(messageBox, Graphics.TOP,400,500);



        // paint draws nothing until this point, and dispose clears the flag again.
        ready = true;
    }

    public final void dispose()
    {
        ready = false;

        if (championImage != null)
        {
            // The champion image is loaded only by showLevelComplete at level 4, and it is
            // released here when the screen goes away.
            championImage.release();
            championImage = null;
        }

        messageBox.clear();

        super.dispose();
    }

    public final void arrange()
    {
        super.arrange();

        // Adjust header title position
        headerBar.bounds.x = 0;
        // The header bar is not a layout child, so it is placed by hand after the layout runs, and
        // paint draws it before the children.
        headerBar.bounds.y = (short) topMargin;
    }

    public final void paint(Graphics g) {

        if (!ready)
            return;

        headerBar.paint(g);

        super.paint(g);
    }

    public final boolean handleInput(int buttons, int direction) {

        // Masks 0x210 and 0x400 are tested separately, so a press carrying bits from both runs
        // both branches.
        if ((buttons & 0x210) != 0)
        {
            if (state == 0)
            {
                // End current match
                // Proceed to next game, or round/venue result

                if (matchResult == 0)
                {
                    // round starts at -1 after startCompetition, so the first OK press after the intro
                    // moves to round 0 through nextRound. If roundCount is 0, the test fails and
                    // the level is shown as complete.
                    if (round < (roundCount()-1))
                    {
                        // nextRound increments round before it builds its message, so the first
                        // call moves from -1 to round 0, shown as ROUND 1.
                        nextRound();
                        state = 1;
                    }
                    else
                    {
                        // Show end of league state where final prize is shown

                        showLevelComplete();
                        state = 2;
                    }
                }
                else
                {
                    // Lost a round. Show game over state

                    showGameOver();
                    state = 2;
                }

            }
            else if (state == 1)
            {
                // Begin a match in the current round

                playMatch();
            }
            else if (state == 2)
            {
                // Game over/level complete screen
                // This determines what to do the player presses OK

                if (SnookerGame2.gameMode == 1)
                {
                    // Only a win at level 4 finishes the game; a win at level 3 returns to the
                    // location screen, as the lower levels do.
                    if ((level == 4) && (matchResult == 0))
                    {
                        // Won through to snooker championship

                        Assets.gameComplete = true;

                        // The barman unlock and the opponent selection index change only the first
                        // time; later championship wins leave them as they are.
                        if (!SnookerGame2.barmanUnlocked)
                        {
                            SnookerGame2.barmanUnlocked = true;
                            OpponentSelectScreen.selectedIndex = 1;
                        }


                        // Show credits screen
                        GameApp.showScreen(SnookerGame2.creditsScreen);

                        LocationScreen.resumeGame();

                    }
                    else
                    {

                        if (matchResult == 0)
                        {
                            GameApp.showScreen(SnookerGame2.locationScreen);

                        }
                        else
                        {

                            // Below level 3 a loss restarts the whole level through
                            // LocationScreen; from level 3 on only the lost match is played again,
                            // with cash rolled back, and round stays unchanged.
                            if (level < 3)
                            {
                                // Try level again
                                LocationScreen.selectedIndex = level;
                                LocationScreen.resetProgress();

                                LocationScreen.confirmSelection();



                            }
                            else
                            {

                                // Restore cash from before the match and play it again

                                cash = savedCash;
                                playMatch();

                            }
                        }
                    }
                }
                else
                {

                    // In challenge mode every closing screen returns to the challenge menu.
                    GameApp.showScreen(SnookerGame2.challengeMenu);
                }
            }
        }

        if ((buttons & 0x400) != 0)
        {
            if (state == 2)
            {
                if (SnookerGame2.gameMode == 1)
                {
                    // Giving up is offered only after a loss in tournament mode; in any other case
                    // this mask does nothing.
                    if (matchResult == 1)
                    {
                        // Give up the competition

                        inProgress = false;

                        LocationScreen.resumeGame();

                        GameApp.goBack();

                    }
                }
            }
        }

        // Returns true for every press, whether or not a branch acted on it.
        return true;
    }

    /**
     * Survival modes take their length from the venue count for their type, while tournament
     * pool/snooker uses the level's opponent row (3 entries, but 4 at level 1); every other case
     * gives 0.
     */
    private static int roundCount()
    {
        // Shot type 2: time challenge, 3: trick shot
        if (SnookerGame.matchType == 2)
        {
            return GameUi.getVenueCount(2);
        }
        else if (SnookerGame.matchType == 3)
        {
            return GameUi.getVenueCount(3);
        }

        // Pool/Snooker logic
        if (SnookerGame2.gameMode == 1)
            return opponentTable[level].length;
        else
            return 0;

    }

    // Methods for changing state
    public static void startCompetition()
    {
        round = -1;
        cash = 0;
        previousCash = 0;
        prize = 0;
        inProgress = true;
        unlockedNext = false;

        // Determine venue to load
        if (SnookerGame2.gameMode == 1)
        {
            level = LocationScreen.getSelected();


            lastRoundFlag = (LocationScreen.getSelected() == 4) ? 1 : 0;

            // Only the first three levels carry the player's existing money into previousCash, and
            // prepareMatch later measures winnings against it.
            if (level < 3)
                previousCash = LocationScreen.getMoney();

            scoreTable = 0;
            // Tournaments always play match type 0, the pool/snooker path in playMatch.
            SnookerGame.matchType = 0;
        }
        else
        {
            lastRoundFlag = 0;
            if (SnookerGame.matchType == 3)
            {
                scoreTable = 2;
            }
            else
                scoreTable = 1;
        }

        SnookerGame.aiSides = 1;
        matchResult = 0;

        state = 0;
    }

    private static void playMatch()
    {
        GameUi.tournamentMatch = true;
        // A venue match is only pool/snooker on the first three levels.
        GameUi.venueMatch = ((SnookerGame.matchType == 0) && (level < 3));

        GameApp.game.beginGame(lastRoundFlag);
        if (SnookerGame.matchType == 0)
        {


            // Play pool or snooker for this tournament level and round

            GameUi.currentChoice = ballSetTable[level];

            // The final round adds two frames: level 0 plays 1 frame per match and 3 in the final,
            // and level 4 plays 3 and then 5, as the intro text states.
            if (round == (roundCount()-1))
            {
                GameUi.setFrameTotal(framesPerMatch[level] + 2);
            }
            else
                GameUi.setFrameTotal(framesPerMatch[level]);

            OpponentSelectScreen.wagerEnabled = false;

            // Set current challenger
            SnookerGame2.opponentSelect.selectOpponent(opponentTable[level][round]);

            // The opponent screen takes over from here; round must already be a valid index into
            // the level's opponent row, as nextRound ensures.
            SnookerGame2.instance.goTo(SnookerGame2.opponentSelect);


        }
        else
        {
            // Play match immediately
            if (SnookerGame.matchType == 2)
                LocationScreen.currentLevel = 2;
            else
                LocationScreen.currentLevel = 0;

            // The venue index is the round, so each survival round plays the next venue.
            GameUi.selectVenue(round);

            GameApp.setState(2);
        }

        // Recorded after the match has started but before any prize is added, so this is the total
        // to restore on a retry.
        savedCash = cash;
    }

    public static void endMatch(int result)
    {
        matchResult = result;

        prize = 0;
        if (SnookerGame.matchType == 2)
        {
            // Time challenge mode

            prize += (SnookerGame.timeLeft / 1000) * cashPerSecond;
            // Seconds are whole seconds from milliseconds: with 30500 ms left, 4 pots and round
            // index 1 rates ($2 per second, $10 per pot), the prize is 30*2 + 4*10 = 100.
            prize += (SnookerGame.scores[0] * cashPerPot);

        }
        // A trick is paid only on a win: with round index 0 ($50 per attempt) and a shotCountdown
        // of 2, the prize is 3*50 = 150.
        if (SnookerGame.matchType == 3)
        {
            // Trick mode

            if (result == 0)
                prize += ((SnookerGame.shotCountdown + 1) * cashPerAttempt);

        }


        // For pool/snooker, showResult adds the prize later from prizeTable and the break bonus,
        // so cash is not touched here.
        if (SnookerGame.matchType != 0)
        {
            previousCash = cash;
            cash += prize;
        }

        // This comparison replaces the result passed in, and a tie in frames counts as a win.
        if (SnookerGame2.gameMode == 1 && level > 2)
        {
            // From level 3 on, the result is taken from this comparison

            matchResult = (GameUi.framesWon[0] >= GameUi.framesWon[1]) ? 0 : 1;
        }

        // Update best score for max break
        if (GameUi.bestBreakScore > highestBreak)
            highestBreak = GameUi.bestBreakScore;
    }

    public static void prepareMatch() {
        // Winnings are measured against previousCash: with previousCash 200 and money of 650, the
        // prize is 450.
        prize = LocationScreen.getMoney() - previousCash;
        previousCash = cash;

        cash = LocationScreen.getMoney();
        // Round is set to the last index, so a later round test treats the competition as being on
        // its final round.
        round = roundCount()-1;
    }

    private void showResult() {

        if (SnookerGame.matchType == 0)
        {
            if (matchResult == 0)
                prize = prizeTable[level][round];
            else
                prize = 0;

            // The break bonus is added even after a loss: with a level 1, round index 2 win the
            // prize is 350, and a break of 40 at $9 per point ((2+1)*3) adds 360, giving 710.
            prize += (highestBreak * cashPerPot);

            previousCash = cash;
            cash += prize;
        }

        messageBox.clear();

        // Rounds are shown counting from 1.
        String message = "ROUND " + (round+1) + " RESULT\n\n";

        if (SnookerGame2.gameMode == 1)
        {
            message = message + "YOU " + ((matchResult == 0) ? "DEFEATED\n" : "LOST TO\n");
            message = message + OpponentSelectScreen.opponentNames[opponentTable[level][round]] + "\n";

            if (SnookerGame.matchType == 0)
                message = message + "\nHIGHEST BREAK: " + highestBreak;
        }
        if (SnookerGame2.gameMode == 2)
        {
            message = message + "YOU " + ((matchResult == 0) ? "COMPLETED\n" : "FAILED\n");
            message = message + GameUi.getVenueTitle(round);
        }

        message = message + "\nPRIZE MONEY\n$" + SnookerGame2.formatShortScore(prize) + "\n";
        message = message + "\nYOUR NEW CASH TOTAL\n$" + SnookerGame2.formatShortScore(cash);

        messageBox.addText(font, message);
        messageBox.arrange();

        arrange();

        SnookerGame2.instance.menuFlags = 2;

    }

    private void showIntro() {

        messageBox.clear();

        String message = "";

        if (SnookerGame2.gameMode == 1)
        {
            message = "WELCOME TO THE " + LocationScreen.venueNames[level] + "\n";
            message = message + "" + roundCount() + " ROUND KNOCKOUT COMPETITION\n";

            message = message + ((framesPerMatch[level] == 1) ? "\nONE FRAME PER MATCH\nFINAL: BEST OF 3\n" : ("\nBEST OF " + framesPerMatch[level] + " FRAMES PER MATCH, FINAL: BEST OF 5\n"));
            message = message + "\nCASH PRIZES FOR GAMES WON AND HIGHEST BREAK";

        }

        if (SnookerGame2.gameMode == 2)
        {
            if (SnookerGame.matchType == 2)
            {
                message = "WELCOME TO TIME CHALLENGE SURVIVAL MODE\n";
                message = message + "\nTHIS IS A " + roundCount() + " ROUND KNOCKOUT COMPETITION\n";
                message = message + "\nCASH PRIZES FOR POTTING BALLS AND TIME REMAINING";

            }
            if (SnookerGame.matchType == 3)
            {
                message = "WELCOME TO TRICK SHOT SURVIVAL MODE\n";
                message = message + "\nTHIS IS A  " + roundCount() + " ROUND KNOCKOUT COMPETITION\n";
                message = message + "\nCASH PRIZES FOR COMPLETING TRICKS IN MINIMUM AMOUNT OF ATTEMPTS";

            }
        }


        messageBox.addText(font, message);
        messageBox.arrange();

        arrange();

        SnookerGame2.instance.menuFlags = 3;

    }


    private void nextRound() {

        // Each call moves to the next round; the rate and bonus settings below depend on the new
        // value.
        round++;
        messageBox.clear();

        String message = "ROUND " + (round+1) + "\n";

        if (SnookerGame2.gameMode == 1)
        {
            message = message + "\nNEXT CHALLENGER\n" + OpponentSelectScreen.opponentNames[opponentTable[level][round]] + "\n";
        }

        if (SnookerGame2.gameMode == 2)
        {
            message = message + "\n" + GameUi.getVenueTitle(round) + "\n";
        }
        if (SnookerGame.matchType == 2)
        {
            // Rates rise with each round: round index 2 gives $3 per second and $15 per pot in
            // time challenge, or $70 per attempt in trick shots.
            cashPerSecond = (round + 1);
            cashPerPot = ((round + 1) * 5);

            message = message + "\nCASH PER SECOND LEFT: $" + cashPerSecond;
            message = message + "\nCASH PER POT: $" + cashPerPot;
        }

        if (SnookerGame.matchType == 3)
        {
            cashPerAttempt = (50 + (round * 10));
            message = message + "\nCASH PER ATTEMPT LEFT: $" + cashPerAttempt;
        }

        if (SnookerGame.matchType == 0)
        {
            // Define new cash per pot for highest break prize money
            cashPerPot = ((round + 1) * bonusPerPoint[level]);

            // The per-point bonus scales with the round: at level 2, round index 1 gives 2 * 4 =
            // $8 per point.
            message = message + "\nPRIZE MONEY: $" + SnookerGame2.formatShortScore(prizeTable[level][round]);
            message = message + "\nHIGHEST BREAK BONUS\n$" + cashPerPot + " PER POINT";
        }

        message = message + "\n\nYOUR CASH: $" + SnookerGame2.formatShortScore(cash);

        messageBox.addText(font, message);
        messageBox.arrange();

        arrange();

        SnookerGame2.instance.menuFlags = 2;
        // Reset so that the bonus counts only a break from the coming match, which endMatch then
        // raises.
        highestBreak = 0;

    }

    private void showGameOver() {

        messageBox.clear();
        String message;

        // Game over in challenge mode ends the competition; in tournament mode inProgress stays
        // set so the level can be retried.
        if (SnookerGame2.gameMode == 2)
        {
            message = "GAME OVER\n";

            message = message + "\nFINAL ROUND\n" + (round+1) + "\n";
            message = message + "\nTOTAL CASH PRIZE\n$" + SnookerGame2.formatShortScore(cash);
            message = message + bestScoreMessage();

            SnookerGame2.instance.menuFlags = 2;

            inProgress = false;

        }
        else
        {

            message = "YOU LOST TO \n" + OpponentSelectScreen.opponentNames[opponentTable[level][round]];
            message = message + "\n\nRETRY?";
            SnookerGame2.instance.menuFlags = 4;
        }

        messageBox.addText(font, message);
        messageBox.arrange();

        arrange();
    }

    private static String bestScoreMessage()
    {

        String message;

        // The per-level best is keyed by level, and it is stored only when it is strictly higher.
        if (scoreTable == 0)
        {

            int oldBest = GameApp.hiScores.getScore(scoreTable, level);

            if (cash > oldBest)
            {
                GameApp.hiScores.setScore(scoreTable, level, cash);
            }

            if (cash > oldBest)
                message = "\nNEW PERSONAL BEST!";
            else
                message = "\nNO PERSONAL BEST";
        }
        else
        {

            // Ranked tables take the rank before insertScore adds the entry, so the new score is
            // not counted against itself.
            if (GameApp.hiScores.qualifies(scoreTable, cash))
            {

                // The rank is taken before insertScore inserts the entry; the +1 makes it count
                // from 1.
                message = "\nNEW HIGH SCORE!\n#" + (GameApp.hiScores.findRank(scoreTable, cash) + 1);

                GameApp.hiScores.insertScore(scoreTable, cash, "RONNIE");

            }
            else
                message = "\nNO HISCORE THIS TIME";
        }

        return message;
    }

    private void showLevelComplete() {

        // Completing a level ends the competition whatever the mode.
        inProgress = false;

        messageBox.clear();

        String message = "";

        if (SnookerGame2.gameMode == 1)
        {
            if (level == 3)
            {
                message = "YOU QUALIFIED!\n\n";

                // The result from raiseUnlockLevel decides whether the unlock line is added
                // further down.
                unlockedNext = SnookerGame2.raiseUnlockLevel(1, level+1);

            }
            else if (level == 4)
            {
                // Loaded here and released in dispose.
                championImage = ImageResource.load("/champ.png");
                messageBox.addImage(championImage, 0);

                message = "\nSNOOKER CHAMPION!\n";

            }
            else
            {
                message = "THE " + LocationScreen.venueNames[level] + " COMPLETED\n";
                unlockedNext = SnookerGame2.raiseUnlockLevel(1, level+1);
            }

            message = message + "\n\nTOTAL PRIZE $" + SnookerGame2.formatShortScore(cash);
            message = message + bestScoreMessage();

            // The barman line is shown while barmanUnlocked is still false; handleInput sets the
            // flag on the next confirm.
            if (level < 4 && unlockedNext)
            {
                message = message + "\nYOU UNLOCKED\nTHE " + LocationScreen.venueNames[level+1] + "!";
            }
            else if (level == 4 && !SnookerGame2.barmanUnlocked)
                message = message + "\nBARMAN UNLOCKED!";

        }
        else
        {
            message = message + ((SnookerGame.matchType == 3) ? "TRICK SHOT SURVIVAL\n" : "TIME CHALLENGE SURVIVAL\n");
            message = message + "\nYOU SURVIVED ALL " + roundCount() + " ROUNDS!\n";
            message = message + "\nTOTAL PRIZE $" + SnookerGame2.formatShortScore(cash) + "\n";

            message = message + bestScoreMessage();

        }

        messageBox.addText(font, message);
        messageBox.arrange();

        arrange();

        SnookerGame2.instance.menuFlags = 2;
    }

    private void showOutOfCash() {

        inProgress = false;

        messageBox.clear();
        String message = "";

        // With cash above zero the winnings are shown; otherwise the player is offered a retry.
        if (cash > 0)
        {

            message = LocationScreen.venueNames[level] + "\n\n";
            message = message + "CASH WON\n$" + cash;

            message = message + bestScoreMessage();

            if (level < 4 && unlockedNext)
            {
                message = message + "\n\nYOU UNLOCKED\nTHE " + LocationScreen.venueNames[level+1] + "!";
            }



            SnookerGame2.instance.menuFlags = 2;

            messageBox.addText(font, message);

        }
        else
        {
            messageBox.addText(Assets.font, "GAME OVER\n");

            message = "\n\nYOU RAN OUT OF CASH!\n";
            message = message + "\n\nRETRY LEVEL?";

            // Marks a loss so that the next confirm in state 2 takes the retry path in
            // handleInput.
            matchResult = 1;

            SnookerGame2.instance.menuFlags = 4;

            messageBox.addText(font, message);

        }

        messageBox.arrange();
        arrange();
    }

    /**
     * startCompetition runs first so every field starts from its new-competition default; if a read
     * throws partway, the fields not yet read keep those defaults. state, inProgress, unlockedNext
     * and highestBreak are not in the stream, so a loaded competition always has inProgress true
     * and unlockedNext false.
     */
    public static void load(DataInputStream dis) {
        startCompetition();

        try
        {
            round = dis.readInt();
            cash = dis.readInt();
            previousCash = dis.readInt();

            savedCash = dis.readInt();
            prize = dis.readInt();

            lastRoundFlag = dis.readInt();
            level = dis.readInt();
            scoreTable = dis.readInt();
            matchResult = dis.readInt();

            cashPerSecond = dis.readInt();
            cashPerPot = dis.readInt();
            cashPerAttempt = dis.readInt();

            // Flag written by save: game state follows only when it was true, so this read must
            // stay before GameApp.game.loadState.
            if (dis.readBoolean())
                GameApp.game.loadState(dis);
        }
        catch (final Exception e)
        {
            e.printStackTrace();
        }

    }

    public static void save(DataOutputStream dos) {
        try
        {
            // The field order must match load exactly, since the stream carries no field names.
            dos.writeInt(round);
            dos.writeInt(cash);
            dos.writeInt(previousCash);

            dos.writeInt(savedCash);
            dos.writeInt(prize);

            dos.writeInt(lastRoundFlag);
            dos.writeInt(level);
            dos.writeInt(scoreTable);
            dos.writeInt(matchResult);

            dos.writeInt(cashPerSecond);
            dos.writeInt(cashPerPot);
            dos.writeInt(cashPerAttempt);

            // Game state is written for every match type except 5, and the boolean tells load
            // whether to read it.
            if (SnookerGame.matchType != 5)
            {
                dos.writeBoolean(true);
                GameApp.game.saveState(dos);
            }
            else
                dos.writeBoolean(false);
        }
        catch (final Exception e)
        {
            // A failed write is only printed, so the stream may end partway through the fields.
            e.printStackTrace();
        }

    }
}
