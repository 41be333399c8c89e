/*
 * Runs a three-reel card-matching minigame for a Canvas: updateGame2 advances a timed state
 * machine held in carryIndex with its countdown in countC, and drawGame renders whichever state is
 * current. Both share only static fields, so updateGame2 must run before drawGame each frame for
 * the drawing to match the latest state. The player works through reels 0 to 2 in turn (countA),
 * turning each reel and picking the card that matches the shown target in startIndex. A global
 * time budget in speed ends the round in failure when it runs out. Success or failure then leads
 * to the next level, a bonus panel, or a prompt before control goes back to the wider game.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * 游戏画面核心，负责布局、绘制和主循环逻辑。
 */
public final class GameCanvas extends Canvas implements Runnable
{		
	private static int frameCount;
	private static int tickCounter;
	private static boolean started;
	private static int loadStage;
	private static Player musicPlayer;
	private static Sprite bannerAnimation;
	private static int keyState;
	private static int keyRepeat;
	private static int level;
	private static byte[] resourceBuffer;
	private static int selectionIndex;
	private static int[] scoreTable;
	private static int scrollOffset;
	private static int scrollTarget;
	private static int menuCursor;
	private static int menuSize;
	private static String[] menuLabels;
	private static int panelX;
	private static int panelY;
	private static int panelWidth;
	private static int panelHeight;
	private static int dialogTimer;
	private static int dialogState;
	private static int leftSoftKey;
	private static int rightSoftKey;
	private static int softKeyMode;
	private static Image backgroundImage;
	private static short[] stringOffsets;
	private static short[] stringLengths;
	private static String[] labels5;
	private static short[] scaleTable;
	private static short[] sineTable;
	private static Sprite cursorSprite;
	private static String labelOff;
	private static short[] cosineTable;
	private static Sprite slotSprite1;
	private static int choiceIndex;
	private static int hudTimer;
	private static int hudState;
	private static Sprite2[] fontTable;
	private static boolean buttonHeld;
	private static String[] dialogTexts;
	private static boolean autoSpin;
	private static boolean fastDraw;
	private static int[] damageTable2;
	private static int[] angleTableShifted;
	private static byte[] fontOrder;
	private static byte[] columnOffsets;
	private static byte[][] cardDeck;
	private static byte[][] records;
	private static byte[] startIndex;
	private static int[][] colorGrid2;
	private static int[][] reelYs;
	private static int[][] reelAngles;
	private static byte[] reelChoices;
	/**
	 * Index of the reel being played, 0 to 2; it reaches 3 once all reels are done, which is why
	 * drawGame caps the displayed count at 3.
	 */
	private static int countA;
	/**
	 * Current minigame state, set through setState together with countC; 12 is the post-result
	 * prompt state, which drawGame renders separately.
	 */
	private static int carryIndex;
	/**
	 * Number of consecutive reel columns, starting at columnOffsets[countA], that
	 * updateReelSprites refreshes.
	 */
	private static int deckIndex;
	/**
	 * Per-state countdown, decremented by frameDelta each update; -1 is passed for states that
	 * have no timeout of their own.
	 */
	private static int countC;
	private static int bounceOffset;
	private static Image[] buttonImages;
	/**
	 * Overall time budget for the round, drained in states 3, 4, 5 and 11; reaching zero forces
	 * the failure state 7.
	 */
	private static int speed;
	private static int roundIndex;
	private static int[][] markGrid;
	private static Sprite2[] fontBank;
	private static Sprite ballSprite;
	private static int baseY;
	private static String[] hints;
	private static int angleStart;
	private static int angleEnd;
	private static int modeValue;
	private static int bonusTimer;
	private static boolean bonusMode;
	private static String[][] textPages;
	private static Sprite exitPanel;
	private static int flagBits2;
	private static Sprite bonusSprite;
	private static Sprite2[] sprites3;
	private static int currentStage;
	public static Graphics screenGraphics  = null;
	private static int frameDelta;

	// 将当前可见的三张卡片摆到 240/270/300 度
	private static void setCardAngles()
	{
		// Every reel's angles are indexed from the active reel's offset, so the three visible
		// slots line up across reels; e.g. with length 5 and offset 4 the columns are 4, 0 and 1.
		for( int i = 0; i < 3; i++ )
		{
			int col = columnOffsets[ countA ] % reelAngles[ i ].length;
			reelAngles[ i ][ col ] = 240;
			col = ( columnOffsets[ countA ] + 1 ) % reelAngles[ i ].length;
			reelAngles[ i ][ col ] = 270;
			col = ( columnOffsets[ countA ] + 2 ) % reelAngles[ i ].length;
			reelAngles[ i ][ col ] = 300;
		}
	}

	private static void updateReelSprites()
	{
		// Walks deckIndex columns starting at the active offset, wrapping modulo the reel length;
		// slot restarts from 0 so buttonImages is filled from index 0 whatever the offset is.
		for( int i = columnOffsets[ countA ]; i < columnOffsets[ countA ] + deckIndex; i++ )
		{
			int col = i % reelAngles[ countA ].length;
			int slot = i - columnOffsets[ countA ];
			// fastDraw keeps only a numeric scale level per column, while the other path builds a
			// scaled image for each visible slot; both read the angles set by setCardAngles, so
			// that must run first.
			if( fastDraw )
			{
				markGrid[ countA ][ col ] = fadeLevel( reelAngles[ countA ][ col ] );
			}
			else
			{
				buttonImages[ slot ] = makeScaledImage( countA, col, fadeLevel( reelAngles[ countA ][ col ] ) );
			}
		}
	}

	private static void setAngleRange( int direction )
	{
		// Only 4 and 5 change the range; any other direction leaves angleStart and angleEnd as
		// they were.
		if( direction == 4 )
		{
			angleStart = 240;
			angleEnd = 360;
			return;
		}
		if( direction == 5 )
		{
			angleStart = 180;
			angleEnd = 300;
		}
	}

	private static void setState(int newStateA, int newStateB )
	{
		// Always sets state and timer together, so a state never starts with the previous state's
		// leftover countdown.
		carryIndex = newStateA;
		countC = newStateB;
	}

	//3. 绘制逻辑
	//绘制核心函数
	private static void drawGame()
	{
		// The prompt state draws the outer scene and menu instead of the minigame, and returns
		// before the black clear below so the minigame board is not painted under it.
		if( carryIndex == 12 )
		{
			drawScene();
			drawDateTime();
			drawMenuPanel("", false);
			refreshSprites(true);
			return;
		}

		// background
		screenGraphics.setColor( 0 );
		fillRectangle( 0, 0, 320, 222 );
		sprites3[ 10 ].drawFrame( screenGraphics, 10, 160, 0, 0, 0, 0 );

		// round info text
		drawText( 2, 0, ( new StringBuffer().append( getString( 958 ) ).append( " " ).append( roundIndex+1 ).toString() ), 40, 10, 6 );
		// countA reaches 3 after the last reel is finished, so it is capped to keep the counter at
		// "3/3" rather than "4/3".
		drawText( 2, 0, ( new StringBuffer().append( (countA<3?countA+1:3) ).append( "/" ).append( 3 ).toString() ), 280, 10, 10 );

		// hud
		drawHud();

		fontBank[ fontOrder[1] ].drawFrame( 	screenGraphics, 6, 160 - fontBank[fontOrder[1]].getFrameWidth( 6 ) / 2, 111 - fontBank[fontOrder[1]].getFrameHeight( 6 ) / 2, 0, 0, 0 );

		// left background & right background
		fontBank[ 3 ].drawFrame( 	screenGraphics, 1, 160, baseY, 0, 0, 0 );
		fontBank[ 4 ].drawFrame( 	screenGraphics, 0, 160, baseY, 0, 0, 0 );

		// intro prompt
		if( modeValue < 2  && level < 0 )
		{
			drawScore( speed, -1, 160, 18 );
			switch( modeValue )
			{
				case 1:
					updateDialog();
					break;
				default:
					break;
			}
			return;
		}
		else if( bonusMode )
		{
			drawResultPanel( 9, bonusTimer );
			return;
		}

		// draw regular cards
		if(carryIndex!=8)
			for( int i = 0; i < 3; i++ )
			{
				// -1 marks a reel with no card chosen yet, or one cleared after a wrong pick.
				if( reelChoices[ i ] != -1 )
				{
					int y = 0;
					y = baseY;
					if( i == 2 ) 
					{ 
						// Only the third reel recolours its card through records; the other reels
						// always use palette 0.
						fontBank[ fontOrder[ i ] ].setPalette( records[ i ][ reelChoices[ i ] ] ); 
					}
					else 
					{ 
						fontBank[ fontOrder[ i ] ].setPalette( 0 ); 
					}
					fontBank[ fontOrder[ i ] ].drawFrame( screenGraphics, cardDeck[ i ][ reelChoices[ i ] ], 160, y, 0, 0, 0 );
				}
			}

		switch( carryIndex )
		{
		//intro
		case 0:case 1:case 2:
			// The score shows 5000 in state 0, the live countdown in state 1 and 0 in state 2,
			// matching the 5000 ms timer that setState(1, 5000) starts.
			if( carryIndex == 1 )
			{
				drawScore( countC, -1, 160, 18 );
			}
			else if( carryIndex == 0 )
			{
				drawScore( 5000, -1, 160, 18 );
			}
			else drawScore( 0, -1, 160, 18 );
			
			drawMessage( hints[ 0 ], true, true );

			// During the intro the target cards from startIndex are shown so the player can
			// memorise them.
			for( int i = 0; i < 3; i++ )
			{
				int y = 0;
				y = baseY;
				if( i == 2 ) 
				{ 
					fontBank[ fontOrder[ i ] ].setPalette( records[ i ][ startIndex[ i ] ] ); 
				}
				else 
				{ 
					fontBank[ fontOrder[ i ] ].setPalette( 0 ); 
				}
				fontBank[ fontOrder[ i ] ].drawFrame( screenGraphics, cardDeck[ i ][ startIndex[ i ] ], 160, y, 0, 0, 0 );
			}
			break;
		case 3:

			drawScore( speed, -1, 160, 18 );
			drawMessage( hints[ 1 ], true, true );
			drawMessage( hints[ 2 ], false, false );

			for( int i = 0; i < 3; i++ )
			{
				if( i == countA )  //rotating card
				{ 
					// The candidate card is the middle one of the three visible columns (offset +
					// 1), the same index that input 11 or 5 selects in updateGame2.
					int angle = (columnOffsets[ i ] + 1) % cardDeck[ i ].length;
					int dy = circleY(0,0, reelAngles[ i ][ angle ] );
					int y = 0;
					y = baseY + dy;
					if( i == 2 ) 
					{ 
						fontBank[ fontOrder[ i ] ].setPalette( records[ i ][ angle ] ); 
					}
					else 
					{ 
						fontBank[ fontOrder[ i ] ].setPalette( 0 ); 
					}
					fontBank[ fontOrder[ i ] ].drawFrame( screenGraphics, cardDeck[ i ][ angle ], colorGrid2[ i ][ angle ], y, 0, 0, 0 );
				}
			}
			ballSprite.draw();
			break;
		case 4:case 5:
			drawScore( speed, 5000, 160, 18 );
			drawMessage( hints[ 1 ], true, true );

			for( int i = 0; i < 3; i++ )
			{
				if( i == countA )  //rotating card
				{ 
					int angle = (columnOffsets[ i ] + 1) % cardDeck[ i ].length;
					// While turning, the card is drawn only while its angle lies strictly between
					// 240 and 300, so it disappears at the outer slots.
					if( reelAngles[ i ][ angle ] > 240 && reelAngles[ i ][ angle ] < 300 )
					{
						int dy = circleY(0,0, reelAngles[ i ][ angle ] );
						int y = 0;
						y = baseY + dy;
						if( i == 2 ) { fontBank[ fontOrder[ i ] ].setPalette( records[ i ][ angle ] ); }
						else { fontBank[ fontOrder[ i ] ].setPalette( 0 ); }
						fontBank[ fontOrder[ i ] ].drawFrame( screenGraphics, cardDeck[ i ][ angle ], colorGrid2[ i ][ angle ], y, 0, 0, 0 );
					}
				}
			}
			break;
		case 6:case 7://SUCCESS or FAILURE
			drawMessage( carryIndex==6?"SUCCESS !!":"FAILURE...", true, true );
			bonusSprite.x = 160;
			bonusSprite.y = 196;
			bonusSprite.draw();
			break;
		case 8:
			drawScore( speed, -1, 160, 18 );
			for( int i = 0; i < 3; i++ )
			{
				if( i != countA )
				{ 
					if( reelChoices[ i ] != -1 )
					{	
						int y = 0;
						y = baseY;
						if( i == 2 ) 
						{ 
							fontBank[ fontOrder[ i ] ].setPalette( records[ i ][ reelChoices[ i ] ] ); 
						}
						else 
						{ 
							fontBank[ fontOrder[ i ] ].setPalette( 0 ); 
						}
						fontBank[ fontOrder[ i ] ].drawFrame( screenGraphics, cardDeck[ i ][ reelChoices[ i ] ], 160, y, 0, 0, 0 );
					}
				}
			}
			int x = 0;
			int y = 0;
			
			// bounceOffset shrinks to 0 as state 8's countdown ends, sliding the chosen card back
			// to the centre x of 160.
			x = 160 + (bounceOffset);
			
			y = baseY;
			if( countA == 2 ) 
			{ 
				fontBank[ fontOrder[ countA ] ].setPalette( records[ countA ][ reelChoices[ countA ] ] ); 
			}
			else 
			{ 
				fontBank[ fontOrder[ countA ] ].setPalette( 0 ); 
			}
			fontBank[ fontOrder[ countA ] ].drawFrame( screenGraphics, cardDeck[ countA ][ reelChoices[ countA ] ], x, y, 0, 0, 0 );
			break;
		case 9:
			drawScore( speed, -1, 160, 18 );
			drawMessage( hints[ 1 ], true, true );
			break;
		case 10:case 11:
			drawScore( speed, -1, 160, 18 );
			drawMessage( hints[ 1 ], true, true );
			// Both states start with 750, so the result marker only appears after the first 100 of
			// the countdown have passed.
			if( countC < 650 )
			{
				int i = carryIndex==10?0:1;
				sprites3[ 67 ].drawFrame( screenGraphics, i, 220 - sprites3[ 67 ].getFrameWidth( i ) / 2, baseY + angleTableShifted[ countA ] - sprites3[ 67 ].getFrameHeight( i ), 0, 0, 0 );
			}
			break;
		default:
			break;
		}
	}

	//消息框绘制
	private static void drawMessage( String text, boolean drawRect, boolean isUp )
	{
		if( drawRect )
		{
			screenGraphics.setColor( 0x4093D8 );
			// The bar spans y 191 to 205 (upper) or 209 to 223 (lower), and the text is placed at
			// the bar's vertical middle, 198 or 216.
			fillRectangle( 7, isUp? 191:209, 306, 14 );
		}
		sprites3[ 2 ].setPalette( 0 );
		sprites3[ 2 ].drawString( screenGraphics, text, 160, isUp?198:216, 3, true );
	}


	//转轮小游戏的状态更新
	private static void updateGame2()
	{
		// Intro phase: modeValue 0 shows the prompt once, and 1 waits for the sound to finish
		// before the reels become playable at modeValue 2.
		setSoftKeys( -1, 9, false );

		// prompt
		if(modeValue < 2 && level < 0 )
		{
			switch( modeValue )
			{
			case 0:
				showPrompt( -1, getString( 391 ), 0, 7 );
				modeValue = 1;
				return;
			case 1:
				if( isSoundFinished() ) 
				{
					modeValue = 2;
				}
				break;
			default:
				break;
			}
			return;
		}
		else if( bonusMode )
		{
			// In the bonus panel, input 5 or 11 ends the minigame by clearing level and resetting.
			updateSprites2();
			switch( findLastNegative() )
			{
			case 5: case 11:
				level = -1;
				resetState();
				return;
			default:
				break;
			}
		}
		else
		{
			// Input 18 opens screen 8 from any state, but only when no other screen work is
			// pending.
			if( !isBusy() && findLastNegative() == 18 )
			{
				requestScreen( 8 );
			}

			switch( carryIndex )
			{
			//Show key or SUCCESS or FAILURE
			case 6:
				drawScore( speed, -1, 160, 18 );
				bonusSprite.update( frameDelta );
				if( !bonusSprite.isFinished() )
				{
					break;
				}
				// carryIndex -1 matches no case, so nothing runs until initLevel, the bonus panel
				// or setState2 installs the next state.
				countC = 0;
				carryIndex = -1;
				if( level >= 0 )
				{
					// Advancing past the last damageTable2 entry clamps bonusTimer to the final
					// index and opens the bonus panel with autoSpin on; otherwise the next level
					// starts.
					if( ++bonusTimer >= damageTable2.length )
					{
						if( bonusTimer > 0 )
						{
							bonusTimer = damageTable2.length - 1;
							bonusMode = true;
							exitPanel.setAnimation( 0, -1, true );
							autoSpin = true;
							return;
						}
						else
						{
							level = -1;
							resetState();
							return;
						}
					}
					else
					{
						initLevel( bonusTimer );
					}
				}
				else
				{
					if( getStat( choiceIndex ) >= 0 )
					{
						buttonHeld = true;
						// The prompt goes on whichever side is away from slotSprite1: left of
						// centre gives 1, otherwise 2.
						showPrompt( -1, dialogTexts[0], slotSprite1.x < 160?1:2, 2 );
						setState( 12, -1 );
					}
					else
					{
						resetTimer();
						setState2( 0 );
					}
				}
				break;
			case 7: //SUCCESS or FAILURE
				bonusSprite.update(	frameDelta );
				if( !bonusSprite.isFinished() ) 
				{
					break;
				}
				if( level >= 0 )
				{
					// A failure in level play still opens the bonus panel when progress was made
					// (bonusTimer > 0), but with autoSpin off; with no progress the minigame ends.
					if( bonusTimer > 0 )
					{
						bonusMode = true;
						exitPanel.setAnimation( 0, -1, true );
						autoSpin = false;
						return;
					}
					else
					{
						level = -1;
						resetState();
						return;
					}
				}
				else
				{
					advanceClock( 14400000 );
					setAlarmOffset( 14400000 );

					// buttonHeld records which prompt was shown, and state 12 reads it to decide
					// whether to move on to stage 9 or return to state 0.
					if( getStat( choiceIndex ) >= 0 )
					{
						buttonHeld = false;
						showPrompt( -1, dialogTexts[1], slotSprite1.x < 160?1:2, 2 );
						setState( 12, -1 );
					}
					else
					{
						resetTimer();
						setState2( 0 );
					}
				}
				break;

			//wait for player
			case 0:
				// Intro timeline: state 0 leads to 1 (5000), then 2 (750), then 9 (2000), then
				// play starts in state 3.
				if( ( countC -= frameDelta ) <= 0 ) 
				{
					setState( 1, 5000 );
				}
				break;
			case 2:
				if( ( countC -= frameDelta ) <= 0 ) 
				{
					setState( 9, 2000 );
				}
				break;

			//show UP DOWN button
			case 1:
				if( ( countC -= frameDelta ) <= 0 )
				{ 
					setState( 2, 750 );
				}
				break;

			//run button start reaction
			case 9:
				// Unlike the other timers this uses < 0, so a countdown that lands exactly on 0
				// waits one more frame.
				if( (countC -= frameDelta ) < 0 ) 
				{	
					countC = 0;
					resetReelAngles();
					setCardAngles();
					updateReelSprites(); 
					ballSprite.x = 160;
					// The ball is placed at the centre column, at the height for the active reel
					// given by angleTableShifted.
					ballSprite.y = baseY+angleTableShifted[ countA ];
					setState(3,-1);
				}
				break;

			//run success reaction
			case 10:case 11:
				countC -= frameDelta;
				if( carryIndex == 11 ) 
				{
					// A wrong pick also costs time from the shared budget while the failure marker
					// is shown.
					speed -= frameDelta;
				}
				if( countC <= 0 )
				{
					if( carryIndex == 10 )
					{
						// A correct pick moves to the next reel; after the third, every
						// reelChoices entry is compared with startIndex, and the loop leaves i at
						// the array length only if all three match.
						if( ++countA >= 3 ) 
						{
							int i;
							for( i = 0; i < reelChoices.length; i++ )
							{
								if( reelChoices[ i ] != startIndex[ i ] )
								{
									break;
								}
							}
							if( i == reelChoices.length )
							{
								playSound( 0, 14, false );
								setState( 6, 1400 );
								drawArrowButton( 0 );
							}
							else
							{
								playSound( 0, 15, false );
								setState( 7, 1000 );
								drawArrowButton( 2 );
							}
							return;
						}
						else
						{
							deckIndex = 3;
							resetReelAngles();
							setCardAngles();
							updateReelSprites();
						}
					}
					else 
					{
						// A wrong pick clears the choice and keeps countA unchanged, so the same
						// reel is played again.
						reelChoices[ countA ] = -1;
						deckIndex = 3;
						resetReelAngles();
						setCardAngles();
						updateReelSprites();
					}

					setState( 3, -1 );
				}
				break;

			//rotate reel
			case 4:case 5:
				if( ( speed -= frameDelta ) <= 0 )
				{
					playSound( 0, 15, false );
					setState( 7, 1000 );
					drawArrowButton( 2 );
					break;
				}

				if( (countC -= frameDelta ) > 0 )
				{
					// The turn covers 30 degrees as countC runs through 400; diff is the change
					// since the last frame, e.g. countC 400 to 384 gives 28 - 30 = -2.
					int diff = ( 30 * countC / 400 ) - ( 30 * (countC + frameDelta ) / 400 );

					for( int i = columnOffsets[ countA ]; i < columnOffsets[ countA ] + deckIndex; i++ )
					{
						int col = i % reelAngles[ countA ].length;
						if( carryIndex == 4 )
						{
							reelAngles[ countA ][ col ] += diff;
						}
						else if( carryIndex == 5 )
						{
							reelAngles[ countA ][ col ] -= diff;
						}
					}
					// The visible angle window moves at twice the card rate (60 per 400), and the
					// % 360 keeps it within one turn.
					diff = ( 60 * countC / 400 ) - ( 60 * (countC + frameDelta ) / 400 );
					if( carryIndex == 4 )
					{
						angleStart += diff;
						angleEnd += diff;
						angleStart %= 360;
						angleEnd %= 360;
					}
					else if( carryIndex == 5 )
					{
						angleStart -= diff;
						angleEnd -= diff;
						angleStart %= 360;
						angleEnd %= 360;
					}

					for( int i = columnOffsets[ countA ]; i < columnOffsets[ countA ] + deckIndex; i++ )
					{
						int col = i % reelAngles[ countA ].length;
						// Recomputes each card's x position from its new angle on a circle centred
						// at x 160.
						colorGrid2[ countA ][ col ] = circleX(160,150, reelAngles[ countA ][ col ] );
					}
					updateReelSprites();
				}
				else
				{
					// Once the countdown ends the reel steps one column, and the offset wraps
					// within the deck, e.g. length 5: 4 becomes 0 going forward, and 0 becomes 4
					// going back.
					if( carryIndex == 4 )
					{
						columnOffsets[ countA ]++;
						if( columnOffsets[ countA ] >= cardDeck[ countA ].length )
						{ 
							columnOffsets[ countA ] = 0; 
						}
					}
					else if( carryIndex == 5 )
					{
						columnOffsets[ countA ]--;
						if( columnOffsets[ countA ] < 0 )
						{ 
							columnOffsets[ countA ] = (byte)(cardDeck[ countA ].length - 1); 
						}
					}
					resetReelAngles();
					setCardAngles();
					updateReelSprites();
					setState( 3, -1 );
				}
				break;
			case 3: //run forward
				speed -= frameDelta;

				ballSprite.update(	frameDelta );
				if( speed <= 0 )
				{
					playSound( 0, 15, false );
					setState( 7, 1000 );
					drawArrowButton( 2 );
					break;
				}
				// The layout is rebuilt every frame so the three visible columns stay at the fixed
				// 240/270/300 slots while the reel waits for input.
				resetReelAngles();
				setCardAngles();
				updateReelSprites();

				switch( findLastNegative() )
				{
				case 10:case 3:
					setAngleRange( 4 );
					setState( 4, -1 );
					break;
				case 12: case 4:
					setAngleRange( 5 );
					setState( 5, -1 );
					break;
				case 11: case 5:
					playSound( 1, 12, false );
					//select card
					reelChoices[ countA ] = (byte)(( columnOffsets[ countA ] + 1 ) % cardDeck[ countA ].length);
					//success
					if( reelChoices[ countA ] == startIndex[ countA ] ) 
					{
						playSound( 1, 10, false );
						setState( 10, 750 );
					}
					//failure
					else
					{
						playSound( 1, 11, false );
						setState( 11, 750 );
					}
					break;
				default:
					break;
				}
				break;
			//run selection animation
			case 8:
				if( (countC -= frameDelta ) >= 0 )
				{
					int distance = 0, scale = 0;

					// Scales the card's stored x offset linearly to zero as countC falls from 400
					// to 0.
					bounceOffset = colorGrid2[ countA ][ reelChoices[ countA ] ] * countC / 400;

					if( fastDraw )
					{
						distance = fadeLevel( reelAngles[ countA ][ reelChoices[ countA ] ] ) - 100;
						// Blends from the faded level back to 100; e.g. fadeLevel 80 with countC
						// 200 gives 100 + (-20 * 200 / 400) = 90.
						distance = 100 + distance * countC / 400;
						markGrid[ countA ][ reelChoices[ countA ] ] = distance;
					}
					else
					{
						distance = fadeLevel( reelAngles[ countA ][ reelChoices[ countA ] ] ) - 100;
						// The same blend in 8-bit fixed point: distance and countC are shifted
						// left by 8 before mulScaled and divScaled, and scaleDown is applied
						// afterwards.
						scale = mulScaled( distance << 8 , divScaled( countC << 8, 400 << 8 ) );
						scale = scaleDown( scale );
						makeScaledImage( countA, reelChoices[ countA ], scale + 100 );
					}
					break;
				}
				if( reelChoices[ countA ] == startIndex[ countA ] ) 
				{
					playSound( 1, 10, false );
					setState( 10, 750 );
				}
				else
				{
					playSound( 1, 11, false );
					setState( 11, 750 );
				}
				break;
			case 12:
				updateBars();
				isSoundFinished();
				if( !isBusy() ) 
				{
					if( buttonHeld )
					{
						setState2( 4 );
						// After the positive prompt, the next resource set is chosen by
						// choiceIndex from labels5 starting at 42, and the minigame arrays and
						// sprites are cleared so they are not kept past this stage.
						parseDescriptor("/V" + labels5[42+(choiceIndex)]);
						currentStage = 9;
						fontBank = null;
						startIndex = null;
						columnOffsets = null;
						reelChoices = null;
						cardDeck = null;
						colorGrid2 = null;
						reelYs = null;
						reelAngles = null;
						markGrid = null;
						ballSprite = null;

						dialogTexts = null;
						fontTable = null;
						releaseSound( 3 );

						refreshSound( false );
						flagBits2 = 0;
						return;
					}
					else
					{
						resetTimer();
						setState2( 0 );
					}
				}
				break;
			default:
				break;
			}
		}
	}
}
