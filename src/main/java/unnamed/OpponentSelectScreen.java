/*
 * Runs the screen where the player picks an opponent before a match. It is a Layout of title,
 * name, wager and venue labels, two bordered portraits, three bar sprites and a stats panel whose
 * four meters read the chosen row of opponentStats. Static selectedIndex is shared by the stat
 * getters, the panel, selectOpponent and startMatch. update loads the portraits, re-applies the
 * selection, starts the entry animations and sets pageActive; paint draws nothing until then, and
 * dispose clears the flag and unloads the portraits. Input moves the selection with wrap-around,
 * steps the wager and starts the match.
 */
package unnamed;

import com.slg.j2me.lib.sys.Application;

import javax.microedition.lcdui.Graphics;

// where the user selects an opponent to play
public final class OpponentSelectScreen extends Layout
{


	// sprite to select the opponents
	public Sprite selectorSprite;

	// portraits for the left and right
	public Sprite leftPortrait;
	/**
	 * Shows portrait frame selectedIndex; arrange clamps it to the last frame the animation has.
	 */
	public Sprite rightPortrait;

	// reel sprites
	public Sprite[] barSprites;

	// labels for the opponent's portraits
	public TextLabel titleLabel;
	public TextLabel playerNameLabel;
	public TextLabel opponentNameLabel;
	public TextLabel wagerLabel;
	public TextLabel gameNameLabel;

	// panel for the stats
	public Widget statsPanel;

	// whether the user can change the wager with up and down
	public static boolean wagerEnabled = false;

	// names of the different modes of play the player can select (quick match, practice, etc)
	public static final String modeNames[] = { "QUICK MATCH", "PRACTICE", "TIME CHALLENGE", "TRICK SHOT", "TALENT", "REPLAY" };
	
	// names of the opponents
	public static final String opponentNames[] = { "RONNIE O'SULLIVAN", "THE BARMAN", "BOB BROWN", "JOCK SANDERS", "GAZ", "TRICKY NICKY", 
		"CONNOR O'CONNOR", "THE GOVNER", "TANYA TAYLOR", "SID SWIFT", "MR. BREAKER", "SHOTGUN ED",
		"CHRIS SMILEY", "ZHANG MING", "SHAUN O'REILLY", "JOHN BUDGIE", "STEVE DAVIS", "REFEREE", "GENERIC GUY" };

	// short names of the opponents
	public static final String opponentShortNames[] = { "RONNIE", "BARMAN", "BOB", "JOCK", "GAZ", "TRICKY", 
		"CONNOR", "GOVNER", "TANYA", "SID", "BREAKER", "SHOTGUN",
		"SMILEY", "ZHANG", "SHAUN", "JOHN", "STEVE", "REFEREE", "GENERICGUY" };

	// stats of each opponent, one row per opponent; the first four columns drive the stat meters
	public static final int opponentStats[][] = {
		{ 70, 100, 100, 100, 100, 0, 0, 10, 100 },
		{ 70, 100, 100, 100, 100, 0, 0, 10, 100 },
		{ 20, 10, 10, 10, 10, 5, 15, 5, 15 },
		{ 60, 55, 20, 15, 20, 10, 25, 5, 40 },
		{ 30, 20, 25, 20, 30, 20, 50, 10, 65 },
		{ 80, 35, 35, 35, 30, 40, 100, 10, 80 },
		{ 50, 30, 35, 30, 30, 30, 80, 10, 75 },
		{ 40, 50, 50, 50, 50, 75, 200, 15, 80 },
		{ 20, 40, 40, 80, 40, 50, 150, 15, 80 },
		{ 40, 55, 60, 55, 60, 100, 250, 16, 85 },
		{ 60, 60, 70, 60, 80, 150, 400, 15, 90 },
		{ 85, 70, 80, 70, 80, 200, 500, 20, 95 },
		{ 70, 75, 80, 75, 90, 0, 0, 20, 95 },
		{ 60, 75, 75, 80, 90, 0, 0, 20, 95 },
		{ 60, 80, 90, 90, 90, 0, 0, 20, 100 },
		{ 90, 85, 90, 95, 100, 0, 0, 20, 100 },
		{ 95, 90, 80, 85, 90, 500, 2500, 10, 100 },
		{ 95, 90, 80, 85, 90, 500, 2500, 10, 100 },
		{ 95, 90, 80, 85, 90, 500, 2500, 10, 100 }
		};

	// stats are returned as 16.16 fixed point fractions of 100
	public static int getPowerStat()
	{
		// Reads column 1 and scales 0..100 to 16.16. For 70: (70 << 16) / 100 = 4587520 / 100 =
		// 45875, about 0.7 of 65536. selectedIndex must be a valid row, 0..18.
		return ( opponentStats[selectedIndex][1] << 16 ) / 100;
	}

	
	/**
	 * Scales column 3 of the selected row the same way.
	 */
	public static int getSpinStat()
	{
		return ( opponentStats[selectedIndex][3] << 16 ) / 100;
	}

	/**
	 * Scales column 2 of the selected row the same way.
	 */
	public static int getAimStat()
	{
		return ( opponentStats[selectedIndex][2] << 16 ) / 100;
	}

	/**
	 * Scales column 0 of the selected row the same way.
	 */
	public static int getBreakStat()
	{
		return ( opponentStats[selectedIndex][0] << 16 ) / 100;
	}

	// frames in the selector animation
	public static Sprite2 selectorAnim;

	/**
	 * Null when the loader has no "portrait" sprite; each portrait use in this class checks for
	 * that first.
	 */
	public static Sprite2 portraitAnim;

	// currently-selected opponent
	public static int selectedIndex = 2;

	// positions of the various UI elements
	public int titleY;
	public int versusY;
	public int playerNameY;
	public int portraitY;
	public int opponentNameY;
	public int statsY;
	public int wagerLabelY;

	// height of a bar row
	public int rowHeight;

	// padding above and below the opponent portraits
	public int portraitGap;

	// height of the opponent portraits
	public int portraitHeight;

	// the height of a single statistic
	public int statRowHeight;

	/**
	 * Gates paint; update sets it last and dispose clears it first.
	 */
	private static boolean pageActive = false;

	/**
	 * Static, so it holds the loader from the most recently constructed screen.
	 */
	public static AnimLoader portraitLoader;

	/**
	 * A two-frame image twice a portrait's width: frame 0 holds the player and frame 1 the
	 * opponent.
	 */
	public static Sprite2 portraitImage;

	/**
	 * Flips between 0 and 1 every 200 ms. It picks the arrow frame and the wager triangle colour.
	 */
	private int blinkPhase = 0;

	private int blinkTimer = 200;

	/**
	 * Counts down toward 0 and is clamped to the selector animation's last frame before use.
	 */
	private int selectorFrame = 99;

	private int selectorTimer = 50;

	/**
	 * Milliseconds up has been held since the last repeat. holdDownTimer does the same for down.
	 */
	private int holdUpTimer = 0;

	private int holdDownTimer = 0;

	/**
	 * Indexed by LocationScreen.getSelected(), so the selected location must be 0..4.
	 */
	public static final int wagerSteps[] = new int[] { 5, 10, 25, 50, 100 };

	/**
	 * Case-insensitive prefix match: the name must begin with a short name, and the first hit in
	 * table order wins. For example, "bob brown" matches "BOB" and returns 2. A name shorter than
	 * the short name never matches.
	 */
	public static int indexOfOpponent( String opponentName )
	{
		for ( int i = 0; i < opponentShortNames.length; ++i )
			if ( opponentName.regionMatches( true, 0, opponentShortNames[i], 0, opponentShortNames[i].length() ) )
				return i;

		// Falls back to row 0, the same row the player's own name uses.
		return 0;
	}

	/**
	 * Builds all widgets from the static selectedIndex. Row 0 is the player's name and portrait.
	 */
	public OpponentSelectScreen()
	{
		super( 2 );
		barSprites = new Sprite[3];

		portraitLoader = new AnimLoader( "/portraits.is.anim", false, false );

		portraitAnim = portraitLoader.getSprite( "portrait" );
		if ( portraitAnim != null )
		{
			// Sized for two frames side by side; frame 1 starts as the current selection.
			portraitImage = Sprite2.create( portraitAnim.frameWidth( 0 ) * 2, portraitAnim.frameHeight( 0 ), 2 );
			portraitImage.copyFrame( portraitAnim, 0, 0 );
			portraitImage.copyFrame( portraitAnim, selectedIndex, 1 );
		}

		if ( portraitAnim != null )
		{
			leftPortrait = new PortraitSprite( portraitAnim, 0 );
			rightPortrait = new PortraitSprite( portraitAnim, selectedIndex );
		}

		barSprites[0] = new Sprite( SnookerGame2.barSprite, 3 );
		barSprites[1] = new Sprite( SnookerGame2.barSprite, 0 );
		barSprites[2] = new Sprite( SnookerGame2.barSprite, 0 );
		titleLabel = new TextLabel( Assets.font, "VERSUS" );
		playerNameLabel = new TextLabel( Assets.smallFont, opponentNames[0] );
		opponentNameLabel = new TextLabel( Assets.smallFont, opponentNames[selectedIndex] );
		wagerLabel = new TextLabel( Assets.smallFont, "WAGER" );
		gameNameLabel = new TextLabel( Assets.smallFont, "GAME NAME" );

		// initialize the positions
		rowHeight = SnookerGame2.barSprite.frameHeight( 0 );
		portraitGap = 4;
		portraitHeight = 0;
		// Adds the gap above and below the frame, so a 40 px frame gives a 48 px slot.
		if ( portraitAnim != null )
			portraitHeight = portraitAnim.frameHeight( 0 ) + portraitGap * 2;

		statRowHeight = Assets.smallFont.getHeight();
		// Two separate +2 steps: each stat row is the font height plus 4.
		statRowHeight += 2;

		statRowHeight += 2;

		titleY = 2;
		// Rows stack downward: versus, player name, portraits, opponent name, then stats. Each
		// takes its top from the one above.
		versusY = 4 + rowHeight;
		playerNameY = versusY + GameScreen.toScreenY( 2 );
		portraitY = playerNameY + rowHeight;
		opponentNameY = portraitY + portraitHeight;
		statsY = opponentNameY + rowHeight;

		statsPanel = new Widget()
		{
			// width of the stats labels
			public int labelWidth;

			// Must run before bounds.height is read. The constructor calls it before computing
			// wagerLabelY and adding the panel.
			public final void syncSize()
			{
				bounds.height = (short) ( statRowHeight * 4 );
				labelWidth = Assets.smallFont.measure( "POSITION" ).width + 1;
			}

			public final void paint(Graphics g)
			{
				// Resets the clip to twice the screen size, but only when an earlier draw marked
				// it dirty.
				if (Sprite2.clipDirty) {
					g.setClip(0, 0, GameScreen.screenWidth * 2,
							GameScreen.screenHeight * 2);
					Sprite2.clipDirty = false;
				}

				g.setColor( 0x324173 );
				g.fillRect( bounds.x, bounds.y, bounds.width, bounds.height );

				g.setColor( 0x1D2806 );
				g.drawRect( bounds.x, bounds.y, bounds.width, bounds.height );
				// The vertical line splits off the label column. The three horizontal lines divide
				// the panel into four rows.
				g.drawLine( bounds.x + labelWidth, bounds.y, bounds.x + labelWidth, bounds.y + bounds.height );
				g.drawLine( bounds.x, bounds.y + statRowHeight, bounds.x + bounds.width, bounds.y + statRowHeight );
				g.drawLine( bounds.x, bounds.y + statRowHeight * 2, bounds.x + bounds.width, bounds.y + statRowHeight * 2 );
				g.drawLine( bounds.x, bounds.y + statRowHeight * 3, bounds.x + bounds.width, bounds.y + statRowHeight * 3 );

				int labelY = bounds.y + GameScreen.toScreenY( 2 );
				Assets.smallFont.draw( g, "POTTING", 0, labelY, bounds );
				Assets.smallFont.draw( g, "POSITION", 0, labelY + statRowHeight, bounds );
				Assets.smallFont.draw( g, "SAFETY", 0, labelY + statRowHeight * 2, bounds );
				Assets.smallFont.draw( g, "STYLE", 0, labelY + statRowHeight * 3, bounds );

				// Checked again because drawing the labels may have marked the clip dirty before
				// the meters are filled.
				if (Sprite2.clipDirty) {
					g.setClip(0, 0, GameScreen.screenWidth * 2,
							GameScreen.screenHeight * 2);
					Sprite2.clipDirty = false;
				}
				
				int meterHeight = statRowHeight - GameScreen.toScreenY( 8 );
				int meterY = bounds.y + GameScreen.toScreenY( 4 );
				// POTTING shows column 1, POSITION column 3, SAFETY column 2 and STYLE column 0.
				drawMeter( g, OpponentSelectScreen.getPowerStat(), meterY, meterHeight );
				drawMeter( g, OpponentSelectScreen.getSpinStat(), meterY + statRowHeight, meterHeight );
				drawMeter( g, OpponentSelectScreen.getAimStat(), meterY + statRowHeight * 2, meterHeight );
				drawMeter( g, OpponentSelectScreen.getBreakStat(), meterY + statRowHeight * 3, meterHeight );
			}

			// draws a stat meter
			private void drawMeter(Graphics g, int percentage, int y, int height)
			{
				// Fits 14 segments into the space right of the labels, less spacing on both sides.
				// Pixels left over from width / 14 stay empty.
				int spacing = GameScreen.toScreenY( 4 );
				// width of the meter
				int width = ( bounds.width - labelWidth - spacing * 2 );

				// width of a single line, including the spacing
				int lineWidth = width / 14;

				// width of just the line, not the spacing
				int actualLineWidth = lineWidth -2;
				
				// The first pass draws black segments shifted 1 px right and down, which show as a
				// shadow under the second pass.
				g.setColor( 0 );
				for ( int i = 0; i < 14; ++i )
					g.fillRect( labelWidth + spacing + 1 + i * lineWidth, y+1, actualLineWidth, height );
				
				// Turns the 16.16 fraction into lit segments. For 45875 (70): 45875 * 15 >> 16 =
				// 10. A stat of 100 gives 15, which is clamped to 14.
				percentage = (int) ( ( percentage * 15L ) >> 16 );
				percentage = percentage < 0 ? 0 : ( percentage > 14 ? 14 : percentage );

				for ( int i = 0; i < 14; ++i )
				{
					// color of the meter
					int meterColor;

					// percentage of complete
					int perc = ( i << 16 ) / 13;

					if ( i < percentage )
						// complete
						meterColor = ColorUtil.blend( perc, 0xFFFF00, 0xFF3F00 );
					else
						// incomplete
						meterColor = 0x3F3F3F;

					g.setColor( meterColor );
					g.fillRect( labelWidth + spacing + i * lineWidth, y, actualLineWidth, height );
				}
			}
		};

		statsPanel.syncSize();

		// Centres the wager row between the bottom of the stats panel and SnookerGame2.barTop.
		wagerLabelY = ( SnookerGame2.barTop + statsY + statsPanel.bounds.height ) / 2;

		// Each position passed is the vertical middle of that element's row.
		addChild( titleLabel, titleY + rowHeight / 2 + 0 );
		addChild( playerNameLabel, playerNameY + rowHeight / 2 + 0 );
		
		if ( selectorAnim != null )
				addChild( selectorSprite, portraitY + portraitHeight / 2 );
		addChild( opponentNameLabel, opponentNameY + rowHeight / 2 + 0 );
		addChild( statsPanel, statsY + statsPanel.bounds.height / 2 );
		addChild( wagerLabel, wagerLabelY + Assets.smallFont.getHeight() / 2 );
		addChild( gameNameLabel, statsY + statsPanel.bounds.height + Assets.smallFont.getHeight() / 2 );

		arrange();
	}

	/**
	 * A failed load is printed and swallowed, and the screen keeps running.
	 */
	private static void loadPortraits()
	{
		try
		{
			portraitLoader.load();
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
	}

	private static void unloadPortraits()
	{
		try
		{
			portraitLoader.unload();
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
	}

	public final void update()
	{
		// The wager is only switched off here, outside gameMode 1; nothing in this class switches
		// it on.
		if ( SnookerGame2.gameMode != 1 )
			wagerEnabled = false;

		SoundPlayer.schedulePlay( 0, 1, true );

		// Portraits are loaded each time the screen updates and unloaded again in dispose.
		loadPortraits();
		// Portraits load before arrange and the opponent refresh, which run on every update.
		arrange();
		super.update();

		// Re-applies the current mode's wrap rules to the existing index and refreshes the name,
		// wager and venue text.
		selectOpponent( selectedIndex );

		Assets.animate( barSprites[0], 16, 0, 250 );
		Assets.animate( titleLabel, 18, 700, 300 );
		Assets.animate( barSprites[1], 16, 200, 500 );
		Assets.animate( barSprites[2], 16, 400, 500 );
		Assets.animate( statsPanel, 19, 1200, 750 );
		Assets.animate( wagerLabel, 17, 2500, 500 );
		Assets.animate( gameNameLabel, 16, 2000, 500 );
		Assets.animate( playerNameLabel, 16, 900, 350 );
		// Each portrait gets the same animation arguments as the name label beside it, so the two
		// move together.
		if ( leftPortrait != null )
			Assets.animate( leftPortrait, 16, 900, 350 );
		Assets.animate( opponentNameLabel, 17, 1200, 350 );
		if ( rightPortrait != null )
			Assets.animate( rightPortrait, 17, 1200, 350 );

		if ( selectorAnim != null )
		{
			// Starts one past the last frame; paint clamps it and then steps it back one frame
			// every 50 ms.
			selectorSprite.frame = selectorFrame = selectorAnim.frameCount;
			selectorTimer = 1250;
		}

		pageActive = true;
	}

	/**
	 * The flag clears before the parent dispose, so paint stops before the portrait data is
	 * unloaded.
	 */
	public final void dispose()
	{
		pageActive = false;
		super.dispose();
		unloadPortraits();
	}

	public final void arrange()
	{
		super.arrange();
		
		// In gameMode 1 with matchType 0, the title comes from the selected location and the
		// tournament round. Otherwise it is the mode name, so matchType must be 0..5.
		if ( SnookerGame.matchType == 0 && SnookerGame2.gameMode == 1 )
		{
			switch ( LocationScreen.getSelected() )
			{
				// match play
				case 0 :
				case 1 :
				case 2 :
					titleLabel.setText( "VENUE MATCH" );
					break;
				
				// qualifier
				case 3 :
					titleLabel.setText( "QUALIFIER" );
					break;
				
				// tournament
				case 4 :
					// A round outside 0..2 leaves the previous title text in place.
					if ( TournamentScreen.round == 0 )
						titleLabel.setText( "QUARTER FINAL" );
					else if ( TournamentScreen.round == 1 )
						titleLabel.setText( "SEMI FINAL" );
					else if ( TournamentScreen.round == 2 )
						titleLabel.setText( "FINAL" );
					break;
			}
		}
		else
			titleLabel.setText( modeNames[SnookerGame.matchType] );

		opponentNameLabel.setText( opponentNames[selectedIndex] );

		if ( portraitAnim != null )
		{
			// Centres the left portrait at one fifth and the right at four fifths of the screen
			// width. With width 240 and a 43 px portrait, x = 48 - 21 = 27.
			leftPortrait.bounds.x = (short) ( GameScreen.screenWidth / 5 - leftPortrait.bounds.width / 2 );
			leftPortrait.bounds.y = (short) ( portraitY + portraitHeight / 2 - leftPortrait.bounds.height / 2 );
			
			rightPortrait.bounds.x = (short) ( GameScreen.screenWidth * 4 / 5 - leftPortrait.bounds.width / 2 );
			rightPortrait.bounds.y = (short) ( portraitY + portraitHeight / 2 - leftPortrait.bounds.height / 2 );
			
			// Selections past the last portrait frame reuse that last frame.
			rightPortrait.frame = selectedIndex < portraitAnim.frameCount - 1 ? selectedIndex : portraitAnim.frameCount - 1;
		}

		// The three bars sit behind the title, player name and opponent name rows.
		barSprites[0].bounds.x = 0;
		barSprites[0].bounds.y = (short) titleY;
		barSprites[1].bounds.x = 0;
		barSprites[1].bounds.y = (short) playerNameY;
		barSprites[2].bounds.x = 0;
		barSprites[2].bounds.y = (short) opponentNameY;
	}

	public final void paint(Graphics g)
	{
		if ( !pageActive )
			return;

		// Adding 200 rather than resetting keeps the overshoot, so the blink rate stays steady
		// when frames run long.
		blinkTimer -= Application.frameMillis;
		if ( blinkTimer < 0 )
		{
			blinkTimer += 200;
			blinkPhase = 1 - blinkPhase;
		}

		// holding up or down repeats the wager change
		if ( ( GameScreen.keyState & GameUi.KEY_UP ) != 0 )
		{
			// Holding a key repeats the step each time more than 200 ms has built up. showWager
			// ignores the change unless wagering is enabled.
			if ( ( holdUpTimer += Application.frameMillis ) > 200 )
			{
				showWager( VenueScreen.betAmount + wagerSteps[LocationScreen.getSelected()] );
				holdUpTimer = 0;
			}
		}
		else
			holdUpTimer = 0;

		if ( ( GameScreen.keyState & GameUi.KEY_DOWN ) != 0 )
		{
			if ( ( holdDownTimer += Application.frameMillis ) > 200 )
			{
				showWager( VenueScreen.betAmount - wagerSteps[LocationScreen.getSelected()] );
				holdDownTimer = 0;
			}
		}
		else
			holdDownTimer = 0;

		// Bars are drawn before the children so the labels appear on top; the portraits come
		// after, over them.
		barSprites[0].paint( g );
		barSprites[1].paint( g );
		barSprites[2].paint( g );

		super.paint( g );

		if ( portraitAnim != null )
		{
			leftPortrait.paint( g );
			rightPortrait.paint( g );
		}

		if ( selectorAnim != null )
		{
			selectorTimer -= Application.frameMillis;
			if ( selectorTimer < 0 )
			{
				selectorTimer += 50;
				selectorFrame -= 1;
				selectorFrame = selectorFrame < 0 ? 0 : ( selectorFrame > selectorAnim.frameCount - 1 ? selectorAnim.frameCount - 1 : selectorFrame );
				selectorSprite.frame = selectorFrame;
			}
		}

		// Draws blinking triangles above and below the wager label, pointing up and down, each
		// toScreenX(10) in size.
		if ( wagerEnabled )
		{
			int size = GameScreen.toScreenX( 10 );

			int x = wagerLabel.bounds.x + wagerLabel.bounds.width / 2;
			int y = wagerLabel.bounds.y - size / 2;
			GameUi.drawTriangle( g, x - size / 2, y, x + size / 2, y, x, y - size, blinkPhase == 1 ? 0xFFFF00 : 0xBFBF00 );

			x = wagerLabel.bounds.x + wagerLabel.bounds.width / 2;
			y = wagerLabel.bounds.y + wagerLabel.bounds.height + size / 2;
			GameUi.drawTriangle( g, x - size / 2, y, x + size / 2, y, x, y + size, blinkPhase == 1 ? 0xFFFF00 : 0xBFBF00 );
		}
		
		// The arrows appear in the same modes, 0 and 3, where left and right change the opponent.
		if ( SnookerGame2.gameMode == 0 || SnookerGame2.gameMode == 3 )
		{
			SnookerGame2.leftArrowSprite.draw( g, blinkPhase, opponentNameLabel.bounds.x - SnookerGame2.leftArrowSprite.frameWidth( 0 ) - 2, opponentNameLabel.bounds.y + opponentNameLabel.bounds.height / 2 - SnookerGame2.leftArrowSprite.frameHeight( 0 ) / 2 );
			SnookerGame2.rightArrowSprite.draw( g, blinkPhase, opponentNameLabel.bounds.x + opponentNameLabel.bounds.width + 2, opponentNameLabel.bounds.y + opponentNameLabel.bounds.height / 2 - SnookerGame2.rightArrowSprite.frameHeight( 0 ) / 2 );
		}
	}

	/**
	 * Copies the player into frame 0 and the SnookerGame.level frame into frame 1, loading
	 * portraitAnim only for the copy.
	 */
	public static void refreshPortrait()
	{
		if ( portraitImage != null && portraitAnim != null )
		{
			// Frame 0 is the player; SnookerGame.level picks the opponent, which startMatch
			// sets first.
			portraitAnim.load();
			portraitImage.copyFrame( portraitAnim, 0, 0 );
			portraitImage.copyFrame( portraitAnim, SnookerGame.level, 1 );
			portraitAnim.unload();
		}
	}

	public static void startMatch()
	{
		// The frame count resets only when a different opponent is chosen. setLevel must come
		// before refreshPortrait, which reads the level.
		if ( selectedIndex != SnookerGame.level )
			GameUi.resetFramesWon();
		SnookerGame.setLevel( selectedIndex );

		refreshPortrait();
		SnookerGame2.startGame();
	}

	/**
	 * In gameMode 1 the index is taken as given, with no wrap.
	 */
	public final void selectOpponent( int index )
	{
		if ( SnookerGame2.gameMode == 1 )
			selectedIndex = index;
		else
		{
			if ( SnookerGame2.gameMode == 0 )
			{
				// Mode 0 cycles start..end, where end = min(unlockLevels[0], 16) and start is 2,
				// or 1 once the barman is unlocked. With start 2 and end 5 the span is 4: index 1
				// becomes 5 and index 6 becomes 2.
				int end = SnookerGame2.unlockLevels[0] < 16 ? SnookerGame2.unlockLevels[0] : 16;

				// wrap around if the index goes beyond them
				selectedIndex = index;
				int start = 2;
				if ( SnookerGame2.barmanUnlocked )
					start = 1;
				while ( selectedIndex < start )
					selectedIndex += end - start + 1;
				while ( selectedIndex > end )
					selectedIndex -= end - start + 1;
			}
			else
			{
				// wrap around if the index goes beyond them
				selectedIndex = index;
				// Other modes cycle 2..venueCount+1, a span of venueCount. With 4 venues the range
				// is 2..5.
				while ( selectedIndex < 2 )
					selectedIndex += GameUi.getVenueCount( SnookerGame.matchType ) + 1 - 2 + 1;

				while ( selectedIndex > GameUi.getVenueCount( SnookerGame.matchType ) + 1 )
					selectedIndex -= GameUi.getVenueCount( SnookerGame.matchType ) + 1 - 2 + 1;
			}

			if ( ( SnookerGame2.gameMode == 0 || SnookerGame2.gameMode == 3 ) && SnookerGame.matchType != 0 )
			{
				// Opponent n maps to venue n - 2, wrapped into 0..venueCount-1, so the venue name
				// follows the selection.
				GameUi.currentChoice = selectedIndex - 2;
				while ( GameUi.currentChoice < 0 )
					GameUi.currentChoice += GameUi.getVenueCount( SnookerGame.matchType ) - 1 - 0 + 1;

				while ( GameUi.currentChoice > GameUi.getVenueCount( SnookerGame.matchType ) - 1 )
					GameUi.currentChoice -= GameUi.getVenueCount( SnookerGame.matchType ) - 1 - 0 + 1;
			}
		}

		opponentNameLabel.setText( opponentNames[selectedIndex] );

		// Passing the current bet re-rounds and re-clamps it, then rewrites the label.
		showWager( VenueScreen.betAmount );
		
		gameNameLabel.setText( GameUi.getVenueTitle( GameUi.currentChoice ) );

		arrange();
	}

	private void showWager( int amount )
	{
		if ( wagerEnabled )
		{
			// Rounds down to a multiple of the location's step, then clamps to stakeMin..stakeMax.
			// With step 25, 130 becomes 125. Since Java's % keeps the sign, -10 becomes 0 before
			// the clamp.
			VenueScreen.betAmount = amount - ( amount % wagerSteps[LocationScreen.getSelected()] ) < VenueScreen.stakeMin ? VenueScreen.stakeMin : ( amount - ( amount % wagerSteps[LocationScreen.getSelected()] ) > VenueScreen.stakeMax ? VenueScreen.stakeMax : ( amount - ( amount % wagerSteps[LocationScreen.getSelected()] ) ) );
		}

		// In gameMode 1 without wagering, the label shows the stored bet only when the passed
		// amount is positive; otherwise it is blank.
		if ( wagerEnabled || ( SnookerGame2.gameMode == 1 && amount > 0 ) )
			wagerLabel.setText( "WAGER $" + VenueScreen.betAmount );
		else
			wagerLabel.setText( "" );
	}

	/**
	 * Always returns true, so this screen consumes every key. Left and right are handled before
	 * the start check, so a combined press selects first and then starts.
	 */
	public final boolean handleInput(int buttonPressed, int gameAction)
	{
			if ( SnookerGame2.gameMode == 0 || SnookerGame2.gameMode == 3 )
			{
				// selectOpponent wraps the index.
				if ( ( buttonPressed & GameUi.KEY_LEFT ) != 0 )
					selectOpponent( selectedIndex - 1 );
				if ( ( buttonPressed & GameUi.KEY_RIGHT ) != 0 )
					selectOpponent( selectedIndex + 1 );
			}

			if ( wagerEnabled )
			{
				if ( ( buttonPressed & GameUi.KEY_UP ) != 0 )
					showWager( VenueScreen.betAmount + wagerSteps[LocationScreen.getSelected()] );
				if ( ( buttonPressed & GameUi.KEY_DOWN ) != 0 )
					showWager( VenueScreen.betAmount - wagerSteps[LocationScreen.getSelected()] );
			}

			// Any bit of mask 0x210 starts the match with the current selection.
			if ( ( buttonPressed & 0x210 ) != 0 )
				startMatch();

			return true;
	}
}
