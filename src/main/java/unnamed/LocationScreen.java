/*
 * Holds career progress in static fields and runs the venue selection screen. Money, points,
 * flags, stage, selected venue and level are static and shared with other screens. resetGame,
 * resetProgress and resumeGame set them, and the add methods change them and ask VenueScreen to
 * refresh. saveState and loadState store these fields together with venue and tournament state.
 * The screen lays out a map between two bars, with the venue name and an info panel below, and
 * draws an icon for each unlocked venue. It wraps the selection over the unlocked range and starts
 * a competition on confirm. update must run before paint draws anything, and dispose releases what
 * update loaded.
 */
package unnamed;

import com.slg.j2me.game.GameApp;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

public final class LocationScreen extends Layout {
	/**
	 * Index of the chosen venue. The five-entry tables rentCosts, venueNames, venueInfo and
	 * iconPositions are all read at this index.
	 */
	public static int selectedIndex;
	public static boolean active;
	private static int money;
	private static int points;
	/**
	 * Career flags as a bit set; addFlag sets bit n.
	 */
	private static int careerFlags;
	public static int stage;
	public static int currentLevel;
	/**
	 * Gates paint: set at the end of update and cleared by dispose.
	 */
	private static boolean running;
	public static final int[] rentCosts;
	public static final String[] venueNames;
	public Sprite mapSprite;
	public Sprite[] barSprites;
	public TextLabel titleLabel;
	public TextLabel venueLabel;
	public Widget infoPanel;
	public static Sprite2 bigIcons;
	public static Sprite2 smallIcons;
	public static Sprite2 mapFrames;
	public static AnimLoader locationAnim;
	public static AnimLoader mapAnim;
	public static final String[] columnTitles;
	public static final String[][] venueInfo;
	public static final int[][] iconPositions;
	public static int mapScaleX;
	public static int mapScaleY;
	public int topBarY;
	public int titleY;
	public int mapY;
	public int lowerY;
	public int bottomY;
	
    /**
     * Valid only while selectedIndex is 0 to 4. Example: selection 2 costs 80.
     */
    public static int getRentCost() {
        return LocationScreen.rentCosts[LocationScreen.selectedIndex];
    }
    
    public static int getMoney() {
        return LocationScreen.money;
    }
    
    /** Percent of the computer's accuracy in a career match; the career holds nothing that lowers it. */
    public static int skillPercent() {
        return 100;
    }
    
    public static int getPoints() {
        return LocationScreen.points;
    }
    
    /**
     * Each add method also calls VenueScreen.requestRefresh so that VenueScreen is told the value
     * changed.
     */
    public static void addMoney(int n) {
        LocationScreen.money += n;
        VenueScreen.requestRefresh();
    }
    
    public static void addPoints(int n) {
        LocationScreen.points += n;
        VenueScreen.requestRefresh();
    }
    
    /**
     * n is a bit number: addFlag(3) ORs in 8, and setting a flag that is already set changes
     * nothing.
     */
    public static void addFlag(int n) {
        LocationScreen.careerFlags |= 1 << n;
        VenueScreen.requestRefresh();
    }
    
    public static int getFlags() {
        return LocationScreen.careerFlags;
    }
    
    /**
     * Starts a new career with 100 money, no points or flags, stage 1, and the first venue and
     * level. The tournament and active flags are cleared and the venue level state is reset.
     */
    public static void resetGame() {
        TournamentScreen.inProgress = false;
        LocationScreen.active = false;
        LocationScreen.money = 100;
        LocationScreen.points = 0;
        LocationScreen.careerFlags = 0;
        LocationScreen.stage = 1;
        LocationScreen.selectedIndex = 0;
        LocationScreen.currentLevel = 0;
        VenueScreen.resetLevelState();
    }
    
    /**
     * Resets only the counters and stage; selection, level, the active flag and tournament state
     * keep their values.
     */
    public static void resetProgress() {
        LocationScreen.money = 100;
        LocationScreen.points = 0;
        LocationScreen.careerFlags = 0;
        LocationScreen.stage = 1;
    }
    
    /**
     * Marks the career active, with no tournament in progress and no venue level loaded.
     */
    public static void resumeGame() {
        LocationScreen.active = true;
        TournamentScreen.inProgress = false;
        VenueScreen.levelLoaded = false;
    }
    
	static {
		LocationScreen.selectedIndex = 0;
		// Before any reset, active starts true and money starts at 0; resetGame changes them to
		// false and 100.
		LocationScreen.active = true;
		LocationScreen.money = 0;
		LocationScreen.points = 0;
		LocationScreen.careerFlags = 0;
		LocationScreen.stage = 1;
		LocationScreen.currentLevel = 0;
		LocationScreen.running = false;
		rentCosts = new int[] { 40, 70, 80, 90, 100 };
		venueNames = new String[] { "HARRY'S SNOOKER CLUB", "BIG BREAK CENTRE", "147 SNOOKER CLUB", "QUALIFIERS", "CHAMPIONSHIP ARENA" };
		LocationScreen.bigIcons = null;
		LocationScreen.smallIcons = null;
		LocationScreen.mapFrames = null;
		LocationScreen.locationAnim = null;
		LocationScreen.mapAnim = null;
		columnTitles = new String[] { "NAME", "MEMBERSHIP", "TABLES", "LEVEL" };
		venueInfo = new String[][] {
										{ "HARRY'S", "$10", "4", "AMATEUR" }, 
										{ "BIG BREAK", "$20", "8", "AMATEUR/SEMI PRO" }, 
										{ "147 CLUB", "$50", "7", "SEMI PRO/PRO" }, 
										{ "QUALIFIERS", "NONE", "16", "PRO" }, 
										{ "CHAMPIONSHIP", "NONE", "2", "PRO" } 
									};
		// Icon position for each venue in the 240x141 reference space, in the same order as
		// venueNames.
		iconPositions = new int[][] 
									{ 
										{ 168, 79 }, 
										{ 89, 77 }, 
										{ 13, 72 }, 
										{ 27, 23 }, 
										{ 112, 27 } 
									};
		LocationScreen.mapScaleX = 240;
		LocationScreen.mapScaleY = 141;
	}
	
	// Scales a map coordinate by the 16.16 fixed-point factor mapScaleX.
	private static int scaleMapX(final int n) {
        // Example with mapScaleX = 32768 (0.5): n = 168 gives 168 << 16 = 11010048, times 32768 >> 16
        // gives 5505024, and >> 16 gives 84.
        final int shifted = (n < 0) ? (-(-n << 16)) : (n << 16);
		final int product;
		if (((shifted ^ LocationScreen.mapScaleX) & 0x8000000) != 0) {
			product = -(int)((long)(-shifted) * LocationScreen.mapScaleX >> 16);
		}
		else {
			product = (int)((long)shifted * LocationScreen.mapScaleX >> 16);
		}
		// Negative values are shifted by magnitude so the result truncates toward zero. Example: n
		// = -3 at scale 0.5 gives -1, not -2.
		if (product < 0) {
			return -(-product >> 16);
		}
        return product >> 16;
    }
    
	// Scales a map coordinate by the 16.16 fixed-point factor mapScaleY.
    private static int scaleMapY(final int n) {
        final int shifted = (n < 0) ? (-(-n << 16)) : (n << 16);
		final int product;
		if (((shifted ^ LocationScreen.mapScaleY) & 0x8000000) != 0) {
			product = -(int)((long)(-shifted) * LocationScreen.mapScaleY >> 16);
		}
		else {
			product = (int)((long)shifted * LocationScreen.mapScaleY >> 16);
		}
		if (product < 0) {
			return -(-product >> 16);
		}
        return product >> 16;
    }
    
    /**
     * Both unloads share one try block, so if the map unload throws, the location animation is not
     * unloaded. The exception is printed and swallowed.
     */
    private static void releaseAnims() {
        try {
            LocationScreen.mapAnim.unload();
            LocationScreen.locationAnim.unload();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * As in releaseAnims, a failure while loading the map skips loading the location animation.
     */
    private static void loadAnims() {
        try {
            LocationScreen.mapAnim.load();
            LocationScreen.locationAnim.load();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
	
	/**
	 * Loads the animations and preselects the highest unlocked venue. It then refreshes the label
	 * and layout and starts sound 0 unless that sound is already current. Only after all this is
	 * running set, which lets paint draw.
	 */
	public final void update() {
        loadAnims();
        LocationScreen.selectedIndex = SnookerGame2.unlockLevels[1];
        this.clampSelection();
        this.arrange();
        if (SoundPlayer.currentIndex != 0) {
            SoundPlayer.schedulePlay(0, 0, true);
        }
        super.update();
        LocationScreen.running = true;
    }
	
	/**
	 * Creates both loaders and takes the map and icon sprites from them. It then derives the map
	 * scale and builds the title, venue label, two bars and info panel.
	 */
	public LocationScreen() 
	{
		super(2);
        this.barSprites = new Sprite[2];
        LocationScreen.locationAnim = new AnimLoader("/location.is.anim", false, false);
        LocationScreen.mapAnim = new AnimLoader("/mapimage.is.anim", false, false);
        LocationScreen.mapFrames = LocationScreen.mapAnim.getSprite("map");
        LocationScreen.bigIcons = LocationScreen.locationAnim.getSprite("big");
        LocationScreen.smallIcons = LocationScreen.locationAnim.getSprite("small");
        // mapScaleX and mapScaleY start as the reference map size 240x141 and are overwritten in place
        // with the 16.16 ratio of the real map frame to that size. Example: a 176 px wide frame
        // gives (176 << 16) / 240 = 48059, about 0.733. Because this divides the current value, it
        // assumes the reference value is still present.
        LocationScreen.mapScaleX = (LocationScreen.mapFrames.frameWidth(0) << 16) / LocationScreen.mapScaleX;
        LocationScreen.mapScaleY = (LocationScreen.mapFrames.frameHeight(0) << 16) / LocationScreen.mapScaleY;
        this.mapSprite = new Sprite(LocationScreen.mapFrames, 0);
        this.titleLabel = new TextLabel(Assets.font, "SELECT LOCATION");
        this.venueLabel = new TextLabel(Assets.font, LocationScreen.venueNames[0]);
        this.barSprites[0] = new Sprite(SnookerGame2.barSprite, 3);
        this.barSprites[1] = new Sprite(SnookerGame2.barSprite, 0);
        // The bands stack top to bottom: bar, title, map (top at mapY), bar, then the info panel.
        final short frameHeight = SnookerGame2.barSprite.frameHeight(0);
        this.topBarY = 0;
        this.titleY = 0;
        // titleY equals topBarY, so the title shares the top bar's band.
        this.mapY = this.titleY + frameHeight;
        this.lowerY = this.mapY + LocationScreen.mapFrames.frameHeight(0);
        this.bottomY = this.lowerY + frameHeight;
        this.infoPanel = new Widget() {
            // Each of the four panel rows is one font height plus 2 px tall.
            public int rowHeight = Assets.font.getHeight() + 2;
            public int labelWidth;
            
            public final void syncSize() {
                super.bounds.height = (short)(this.rowHeight * 4);
                // The divider between titles and values sits at the width of the MEMBERSHIP title
                // in barFont.
                this.labelWidth = SnookerGame2.barFont.measure(LocationScreen.columnTitles[1]).width;
            }
            
            public final void paint(Graphics graphics) {
                // A dirty clip is reset to a rectangle twice the screen size before filling, and
                // the flag is cleared.
                if (Sprite2.clipDirty) {
                    graphics.setClip(0, 0, GameScreen.screenWidth * 2, GameScreen.screenHeight * 2);
                    Sprite2.clipDirty = false;
                }
                graphics.setColor(3293555);
                graphics.fillRect(super.bounds.x, super.bounds.y, super.bounds.width, super.bounds.height);
                graphics.setColor(3952770);
                graphics.drawRect(super.bounds.x, super.bounds.y, super.bounds.width, super.bounds.height);
                // One vertical divider and three horizontal lines split the panel into a title
                // column and four rows.
                graphics.drawLine(super.bounds.x + this.labelWidth, super.bounds.y, super.bounds.x + this.labelWidth, super.bounds.y + super.bounds.height);
                graphics.drawLine(super.bounds.x, super.bounds.y + this.rowHeight, super.bounds.x + super.bounds.width, super.bounds.y + this.rowHeight);
                graphics.drawLine(super.bounds.x, super.bounds.y + this.rowHeight * 2, super.bounds.x + super.bounds.width, super.bounds.y + this.rowHeight * 2);
                graphics.drawLine(super.bounds.x, super.bounds.y + this.rowHeight * 3, super.bounds.x + super.bounds.width, super.bounds.y + this.rowHeight * 3);
                // Venues past unlockLevels[1] show a lock message instead of their details.
                if (LocationScreen.selectedIndex <= SnookerGame2.unlockLevels[1]) {
                    for (int i = 0; i < LocationScreen.columnTitles.length; ++i) {
                        // Row i shows columnTitles[i] at x 1 and the selected venue's i-th detail
                        // just right of the divider.
                        SnookerGame2.barFont.draw(graphics, LocationScreen.columnTitles[i], 1, super.bounds.y + 2 + this.rowHeight * i, super.bounds);
                        SnookerGame2.barFont.draw(graphics, LocationScreen.venueInfo[LocationScreen.selectedIndex][i], this.labelWidth + 2, super.bounds.y + 2 + this.rowHeight * i, super.bounds);
                    }
                    return;
                }
                SnookerGame2.barFont.draw(graphics, "LOCKED!", this.labelWidth + 2, super.bounds.y + 2, super.bounds);
                SnookerGame2.barFont.draw(graphics, "SELECT", this.labelWidth + 2, super.bounds.y + 1 + this.rowHeight, super.bounds);
                SnookerGame2.barFont.draw(graphics, "ANOTHER", this.labelWidth + 2, super.bounds.y + this.rowHeight * 2, super.bounds);
            }
        };
        this.infoPanel.syncSize();
        // Each child is given the midpoint of its band, computed as the band top plus half the
        // band height.
        this.addChild(this.titleLabel, this.titleY + frameHeight / 2 + 0);
        this.addChild(this.mapSprite, this.mapY + LocationScreen.mapFrames.frameHeight(0) / 2);
        this.addChild(this.venueLabel, this.lowerY + frameHeight / 2 + 0);
        this.addChild(this.infoPanel, this.bottomY + this.infoPanel.bounds.height / 2);
        this.arrange();
	}
    
    /**
     * Wraps selectedIndex cyclically into 0..unlockLevels[1]. With unlockLevels[1] = 2, -1 becomes 2
     * and 3 becomes 0. The loops need unlockLevels[1] >= 0; otherwise the step is 0 and they never
     * end.
     */
    private void clampSelection() {
        while (LocationScreen.selectedIndex < 0) {
            LocationScreen.selectedIndex += SnookerGame2.unlockLevels[1] - 0 + 1;
        }
        while (LocationScreen.selectedIndex > SnookerGame2.unlockLevels[1]) {
            LocationScreen.selectedIndex -= SnookerGame2.unlockLevels[1] - 0 + 1;
        }
        // The label is set after wrapping, so it names the venue at the wrapped index.
        this.venueLabel.setText(LocationScreen.venueNames[getSelected()]);
        this.arrange();
    }
	
    /**
     * Clearing running hides painting until update runs again. The animations loaded in update
     * are released here.
     */
    public final void dispose() {
    	LocationScreen.running = false;
    	super.dispose();
        releaseAnims();
    }
    
    /**
     * The bars are not added as children; they are positioned here and painted directly by paint.
     */
    public final void arrange() {
        super.arrange();
        this.barSprites[0].bounds.x = 0;
        this.barSprites[0].bounds.y = (short)this.topBarY;
        this.barSprites[1].bounds.x = 0;
        this.barSprites[1].bounds.y = (short)this.lowerY;
    }
    
    public final void paint(final Graphics graphics) {
        if (!LocationScreen.running) {
            return;
        }
        // The bars are painted first so the children, including the title over the top bar, draw
        // on top of them.
        this.barSprites[0].paint(graphics);
        this.barSprites[1].paint(graphics);
        super.paint(graphics);
        // Only unlocked venues get an icon, and the selected one uses the big set. Icon positions
        // are in the 240x141 reference space, scaled to the map frame and offset by mapY.
        for (int i = 0; i <= SnookerGame2.unlockLevels[1]; ++i) {
            if (i == LocationScreen.selectedIndex) {
                LocationScreen.bigIcons.draw(graphics, i, scaleMapX(LocationScreen.iconPositions[i][0]), this.mapY + scaleMapY(LocationScreen.iconPositions[i][1]));
            }
            else {
                LocationScreen.smallIcons.draw(graphics, i, scaleMapX(LocationScreen.iconPositions[i][0]), this.mapY + scaleMapY(LocationScreen.iconPositions[i][1]));
            }
        }
    }
    
    /**
     * Bits in 0xC step the selection back and bits in 0x3 step it forward, so pressing both leaves
     * it unchanged. Any of these bits wraps the selection. Bits in 0x210 confirm, and the method
     * always reports the input as handled.
     */
    public final boolean handleInput(final int keys, final int action) {
        if ((keys & 0xC) != 0x0) {
            --LocationScreen.selectedIndex;
        }
        if ((keys & 0x3) != 0x0) {
            ++LocationScreen.selectedIndex;
        }
        if ((keys & 0xF) != 0x0) {
            this.clampSelection();
        }
        if ((keys & 0x210) != 0x0) {
            confirmSelection();
        }
        return true;
    }

    public static int getSelected() {
        return LocationScreen.selectedIndex;
    }
    
    public static void confirmSelection() {
        // Locked venues (index above unlockLevels[1]) are ignored.
        if (getSelected() > SnookerGame2.unlockLevels[1]) {
            return;
        }
        // currentLevel is the selection minus 1, clamped to 0..2: venues 0 and 1 give 0, venue 2
        // gives 1, and venues 3 and 4 give 2.
        LocationScreen.currentLevel = ((getSelected() - 1 < 0) ? 0 : ((getSelected() - 1 > 2) ? 2 : (getSelected() - 1)));
        // The first three venues load their level directly and open the status screen; the other
        // two open the challenge screen.
        if (getSelected() < 3) {
            TournamentScreen.startCompetition();
            VenueScreen.resetLevelState();
            GameApp.venueScreen.loadLevel(getSelected());
            SnookerGame2.instance.goTo(SnookerGame2.statusScreen);
        }
        else {
            TournamentScreen.startCompetition();
            SnookerGame2.instance.goTo(SnookerGame2.challengeScreen);
        }
    }
    
    /**
     * Starts from resetGame, so if a read fails, the fields not yet read keep their reset values;
     * errors are printed and swallowed. Fields are read in exactly the order saveState writes
     * them.
     */
    public static void loadState(final DataInputStream dataInputStream) {
        resetGame();
        try {
            LocationScreen.selectedIndex = dataInputStream.readInt();
            LocationScreen.money = dataInputStream.readInt();
            LocationScreen.points = dataInputStream.readInt();
            LocationScreen.careerFlags = dataInputStream.readInt();
            LocationScreen.currentLevel = dataInputStream.readInt();
            LocationScreen.stage = dataInputStream.readInt();
            VenueScreen.levelLoaded = dataInputStream.readBoolean();
            if (VenueScreen.levelLoaded) {
                GameApp.venueScreen.readState(dataInputStream);
            }
            TournamentScreen.inProgress = dataInputStream.readBoolean();
            if (TournamentScreen.inProgress) {
                TournamentScreen.load(dataInputStream);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Writes six ints (selection, money, points, flags, level, stage), then the levelLoaded flag
     * and venue state if it is set, then the tournament flag and tournament data if it is set.
     * loadState depends on this order.
     */
    public static void saveState(final DataOutputStream dataOutputStream) {
        try {
            dataOutputStream.writeInt(LocationScreen.selectedIndex);
            dataOutputStream.writeInt(LocationScreen.money);
            dataOutputStream.writeInt(LocationScreen.points);
            dataOutputStream.writeInt(LocationScreen.careerFlags);
            dataOutputStream.writeInt(LocationScreen.currentLevel);
            dataOutputStream.writeInt(LocationScreen.stage);
            dataOutputStream.writeBoolean(VenueScreen.levelLoaded);
            if (VenueScreen.levelLoaded) {
                GameApp.venueScreen.writeState(dataOutputStream);
            }
            dataOutputStream.writeBoolean(TournamentScreen.inProgress);
            if (TournamentScreen.inProgress) {
                TournamentScreen.save(dataOutputStream);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
