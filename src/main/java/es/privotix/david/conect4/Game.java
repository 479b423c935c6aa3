/*
 * Runs one session of a game in which two players take turns dropping chips into the columns of a
 * board, and the first to line up chipsToWin chips (four here) in a row, column or diagonal wins
 * the round. The activity reads its settings from the launching intent and builds a GameField view
 * that owns the board, players, sounds, a computer opponent (IA) and a Refresco thread. That
 * thread repaints the view and steps the falling chip; when a fall ends it calls finishMove, which
 * hands control to nextPlayer. nextPlayer checks for a win, records statistics in shared
 * preferences, switches the turn, and lets IA pick a column that falls through the same
 * fallTheChip path a touch uses. The code depends on two orderings: difficulty is set before
 * GameField is built, and the refresh thread exists before the first round starts.
 */
package es.privotix.david.conect4;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.util.ArrayList;

public class Game extends Activity
{
	/**
	 * Holds the game view; finishGame, onDestroy and releaseResources reach into its fields
	 * directly.
	 */
	protected GameField gameField;
	private Dip dip;
	private Display display;
	private Vibrator vibratorService;
	private AdView adView;
	/**
	 * Sound switch from the intent; playSound checks it before starting any MediaPlayer.
	 */
	private boolean sound;
	
	/**
	 * Set in onCreate before GameField is constructed, because the GameField constructor passes it
	 * to IA and endBlock passes it to saveStatistics.
	 */
	private int difficulty;
	
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);
    	
    	// Lets the hardware volume keys adjust the music stream while this activity is in front.
    	setVolumeControlStream(AudioManager.STREAM_MUSIC);   
    	
	    // Must run before setContentView, which Android requires for window features.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	        
	    // The launching intent must carry extras: getExtras returns null when it has none, and the
	    // reads below would then fail.
	    Bundle extras = getIntent().getExtras();
	    boolean player2Human;
	    // Fixed at two; nextPlayer wraps the turn index using this count.
	    int numberOfPlayers = 2;
	    
	    sound = extras.getBoolean("sound");
	    difficulty = extras.getInt("difficulty");
	    player2Human = extras.getBoolean("player2Human");
	    String player1Name = extras.getString("player1Name");
	    String player2Name = extras.getString("player2Name");
	    int player1Color = extras.getInt("player1Color");
	    int player2Color = extras.getInt("player2Color");
	    int numberOfColumns = extras.getInt("boardColumns");
	    int numberOfRows = extras.getInt("boardRows");
	    // Fixed at four, and every win check and threat finder derives its targets from it (for
	    // example chipsToWin - 1 = 3 chips in a threat).
	    int chipsToWin = 4;

	    display = getWindowManager().getDefaultDisplay();
		// Built from the display size in pixels; all sizes and offsets below go through its
		// getDipHeight and getDipWidth.
		dip = new Dip(display.getHeight(), display.getWidth());
		vibratorService = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View newView = inflater.inflate(R.layout.gamefield, null);
		
		ViewGroup dlgView = (ViewGroup) newView;
		// The constructor starts the refresh thread and the first round, which may include a
		// computer move, before the view is added to the layout.
		gameField = new GameField(this, dip, numberOfPlayers, player2Human, player1Name, player2Name, player1Color, player2Color, numberOfRows, numberOfColumns, chipsToWin);
		// Index 0 makes the game view the first child, so the layout's other views are drawn over
		// it.
		dlgView.addView(gameField, 0);
		setContentView(dlgView);
		
	    // A banner view is created in code, attached to the top of the mainLayOut frame, and asked
	    // to load with an empty request.
	    adView =  new AdView(this, AdSize.BANNER, "ca-app-pub-0000000000000000/0000000000");
	    adView.setGravity(Gravity.TOP);
	    // findViewById only works here because setContentView has already installed the inflated
	    // layout.
	    FrameLayout flayout = (FrameLayout)findViewById(R.id.mainLayOut);
	    flayout.addView(adView);
	    AdRequest adRequest = new AdRequest();
	    adView.loadAd(adRequest);
	    
		// Must come after setContentView, since it looks the views up in the content.
		hideControlsBT();
    }
    
    /**
     * The shared gamefield layout carries two buttons and two text views that this single-device
     * game does not use; GONE hides them and removes their space. Each of the four ids must exist
     * in the layout, or the lookup returns null and setVisibility throws.
     */
    private void hideControlsBT()
    {
		Button btnToHide = (Button)findViewById(R.id.btnFind);
		btnToHide.setVisibility(View.GONE);
		
		btnToHide = (Button)findViewById(R.id.btnStart);
		btnToHide.setVisibility(View.GONE);
		
		TextView txtToHide;
		txtToHide = (TextView)findViewById(R.id.txtInfoBT);
		txtToHide.setVisibility(View.GONE);
		
		txtToHide = (TextView)findViewById(R.id.txtInfoBT2);
		txtToHide.setVisibility(View.GONE);
		
    }
    
    @Override
    public void onBackPressed()
    {
    	// Back asks for confirmation instead of leaving straight away; the game keeps running
    	// behind the dialog.
    	AlertDialog.Builder alert = new AlertDialog.Builder(this);
    	alert.setMessage(getResources().getString(R.string.doyouwanttoquitthegame));
    	  	
    	alert.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener()
    	{
    		public void onClick(DialogInterface dialog, int which)
    		{
    			finishGame();	    		
    		}
    	});
    	
    	// A null listener makes "no" only dismiss the dialog.
    	alert.setNegativeButton(getResources().getString(R.string.no),  null);    	
    	alert.show();  
    }
       
    /**
     * Sets gameFinished first so that the refresh loop exits and onDraw and onTouchEvent stop
     * acting before bitmaps and players are released.
     */
    public void finishGame() 
    {
		gameField.gameFinished = true;
		
		// finish only schedules the activity's teardown, so releaseResources still runs within
		// this call.
		this.finish();
		this.releaseResources();
	}
    
    /**
     * A game that ends without finishGame also ends its refresh thread.
     */
    @Override
    protected void onDestroy()
    {
    	super.onDestroy();
    	gameField.gameFinished = true;
    }
    
    /**
     * Frees the game's bitmaps and media players. Everything sits in one try block, so the first
     * exception skips every release after it and is only printed.
     */
    protected void releaseResources() 
    {
    	try
    	{
	    	// Pausing first makes onDraw return early and stops the refresh loop from repainting,
	    	// so the bitmaps freed below are no longer drawn.
	    	gameField.refresh.pauseGame();
	    	
	    	gameField.board.releaseBitmap();
	    	gameField.btnAgain.releaseBitmap();
	    	gameField.pointsP1.releaseBitmap();
	    	gameField.pointsP2.releaseBitmap();
	    	if(gameField.symbolP1 != null)
	    		gameField.symbolP1.releaseBitmap();
	    	if(gameField.symbolP2 != null)
	    		gameField.symbolP2.releaseBitmap();
	    	gameField.turnShape.releaseBitmap();
	    	// Each Player frees its own bitmap.
	    	for(int i = 0; i < gameField.players.size(); i++)
	    	{
	    		gameField.players.get(i).releaseBitmap();
	    	}
	    		    	
	    	// Each MediaPlayer is stopped only if it is playing, then released and set to null, so
	    	// a later playSound call skips it.
	    	if(gameField.mpFall != null)
	    	{	    	
	    		if(gameField.mpFall.isPlaying())
	    			gameField.mpFall.stop();
	    		gameField.mpFall.release();
	    		gameField.mpFall = null;
	    	}

	    	if(gameField.mpWin != null)
	    	{	    	
	    		if(gameField.mpWin.isPlaying())
	    			gameField.mpWin.stop();
	    		gameField.mpWin.release();
	    		gameField.mpWin = null;
	    	}

	    	if(gameField.mpLose != null)
	    	{	    	
	    		if(gameField.mpLose.isPlaying())
	    			gameField.mpLose.stop();
	    		gameField.mpLose.release();
	    		gameField.mpLose = null;
	    	}
	    	
	    	// Only a hint to the runtime; collection is not guaranteed.
	    	Runtime.getRuntime().gc();
	    	finish();
    	}
    	catch (Exception e)
		{
			e.printStackTrace();
		}
	}

    /**
     * Converts a winner index into the loser index (winner 0 gives loser 1; any other winner gives
     * loser 0), then updates both counters.
     */
    private void saveStatistics(int winner, int difficulty, boolean isHumanP2)
    {
    	int loser;
    	
    	if(winner == 0)
    	{
    		loser = 1;
    	}
    	else
    	{
    		loser = 0;
    	}
    	
    	// Each helper opens its own editor and commits separately.
    	saveStatisticsLoser(loser, difficulty, isHumanP2);
    	saveStatisticsWinner(winner, difficulty, isHumanP2);
    }
    
    /**
     * Increments one loss counter in the private "statistics" preferences. The key depends on the
     * slot, on whether slot 1 is human (p2 keys) or the computer (cpu keys), and on difficulty 1
     * or 2. For any other difficulty no key changes, but commit still runs.
     */
    private void saveStatisticsLoser(int loser, int difficulty, boolean isHumanP2)
    {
    	SharedPreferences preferences = getSharedPreferences("statistics", MODE_PRIVATE);
    	SharedPreferences.Editor editor = preferences.edit();
    	
    	// Slot 0 is built as human in the GameField constructor, so it only uses p1 keys.
    	if(loser == 0)
    	{
			switch (difficulty)
			{
				case 1:
				{
					int num = preferences.getInt("p1EasyLost", 0);
					// A missing key reads as 0, so the first loss stores 1; with difficulty 2 and
					// a computer slot 1, a loss moves cpuMediumLost from, say, 5 to 6.
					editor.putInt("p1EasyLost", ++num);	
					break;
				}
				case 2:
				{
					int num = preferences.getInt("p1MediumLost", 0);
					editor.putInt("p1MediumLost", ++num);
					break;
				}				
				default:
					break;
			}    		    		
		}
		else if(loser == 1)
		{    			
			if(isHumanP2)
			{    				
	    		switch (difficulty)
				{
					case 1:
					{
						int num = preferences.getInt("p2EasyLost", 0);
						editor.putInt("p2EasyLost", ++num);	
						break;
					}
					case 2:
					{
						int num = preferences.getInt("p2MediumLost", 0);
						editor.putInt("p2MediumLost", ++num);
						break;
					}				
					default:
						break;
				}
			}    			
			else
			{
				switch (difficulty)
				{
					case 1:
					{
						int num = preferences.getInt("cpuEasyLost", 0);
						editor.putInt("cpuEasyLost", ++num);	
						break;
					}
					case 2:
					{
						int num = preferences.getInt("cpuMediumLost", 0);
						editor.putInt("cpuMediumLost", ++num);
						break;
					}				
					default:
						break;
				}
			}	    							
		}    	    	
    	
    	// commit writes synchronously on the calling thread.
    	editor.commit();
    }
    
    /**
     * Mirrors saveStatisticsLoser using the Won keys: for example, winner 0 at difficulty 1
     * increments p1EasyWon.
     */
    private void saveStatisticsWinner(int winner, int difficulty, boolean isHumanP2)
    {
    	SharedPreferences preferences = getSharedPreferences("statistics", MODE_PRIVATE);
    	SharedPreferences.Editor editor = preferences.edit();
    	
    	if(winner == 0)
    	{	    			    							
			switch (difficulty)
			{
				case 1:
				{
					int num = preferences.getInt("p1EasyWon", 0);
					editor.putInt("p1EasyWon", ++num);	
					break;
				}
				case 2:
				{
					int num = preferences.getInt("p1MediumWon", 0);
					editor.putInt("p1MediumWon", ++num);
					break;
				}				
				default:
					break;
			}    		    		
    	}    				
    	else if(winner == 1)
		{    			
			if(isHumanP2)
			{    				
	    		switch (difficulty)
				{
					case 1:
					{
						int num = preferences.getInt("p2EasyWon", 0);
						editor.putInt("p2EasyWon", ++num);	
						break;
					}
					case 2:
					{
						int num = preferences.getInt("p2MediumWon", 0);
						editor.putInt("p2MediumWon", ++num);
						break;
					}				
					default:
						break;
				}
			}    			
			else
			{
				switch (difficulty)
				{
					case 1:
					{
						int num = preferences.getInt("cpuEasyWon", 0);
						editor.putInt("cpuEasyWon", ++num);	
						break;
					}
					case 2:
					{
						int num = preferences.getInt("cpuMediumWon", 0);
						editor.putInt("cpuMediumWon", ++num);
						break;
					}				
					default:
						break;
				}
			}	    							
		}    				
    	
    	editor.commit();
    }
    
    /**
     * The game view: it holds all round state, is painted on repaints posted by the refresh
     * thread, and turns touches into chip drops. Touch input and IA.move both end in fallTheChip,
     * and the landing always returns through finishMove.
     */
    private class GameField extends View
	{
    	/**
    	 * Width arguments handed to the Board, ControlObject, Boton and Player constructors; the
    	 * chip width is picked from WIDTH_CHIP7 or WIDTH_CHIP8 by column count.
    	 */
    	private final static float WIDTH_BOARD = 0.97F;
    	private static final float WIDTH_PANEL_INFO = 0.7F;
    	private final static float WIDTH_CHIP7 = 0.12F;
    	private final static float WIDTH_CHIP8 = 0.11F;
    	private final static float WIDTH_PLAYER = 0.4F;
    	private final static float WIDTH_BUTTON_AGAIN = 0.26F;
    	private final static float WIDTH_STACK = 0.14F;
    	private final static float WIDTH_POINTS = 0.19F;
    	private final static float WIDTH_TURNSHAPE = 0.162F;
    	private final static int MAX_NUMBER_OF_CHIPS = 24;
    	
    	/**
    	 * Increased on every drawn frame and wrapped to 0 once past 1000.
    	 */
    	private int internalCounter = 0;
    	private ArrayList<Player> players = null; 
		/**
		 * volatile because the UI thread writes it while the refresh thread's loop reads it.
		 */
		private volatile boolean gameFinished;
		private Board board;
		private Boton btnAgain;
		private Refresco refresh;
		private int numberOfPlayers;
		private IA ia = null;
		private MediaPlayer mpFall = null;
		private MediaPlayer mpWin = null;
		private MediaPlayer mpLose = null;
		/**
		 * Index into players, 0 or 1; it names the player whose chip is held or falling until
		 * finishMove passes the turn on.
		 */
		private int currentPlayer;		
		/**
		 * The chip being dragged or falling. When it lands, finishMove stores a clone in the
		 * player's list, so this field can be replaced by the next chip.
		 */
		private Chip selectedChip;
		/**
		 * True from touch-down (or IA.move) until finishMove. While it is set, onDraw paints
		 * selectedChip and another touch-down is ignored; startAnimationMoveChip only animates
		 * while it is set.
		 */
		private boolean chipTouched;
		private float widthChip;
		private int colorPlayer1;
		private int colorPlayer2;
		private ControlObject symbolP1;
		private ControlObject symbolP2;
		private ControlObject turnShape;
		private ControlObject pointsP1;
		private ControlObject pointsP2;
		private int chipsToWin;
		private Context context;
		/**
		 * Top offset of the board, 50 dip; the again button is also centred below it.
		 */
		private int topPositionDisplay;
				
    	/**
    	 * Builds sounds, board, controls and both players, lays them out from the board's
    	 * position, then starts the refresh thread and the first round.
    	 */
    	public GameField(Context context, Dip dip, int numberOfPlayers, boolean player2Human,
    			String player1Name, String player2Name, int player1Color, int player2Color, int numberOfRows, int numberOfColumns, int chipsToWin)    	
		{
			super(context);
			setFocusable(true);
			
			this.context = context;			
			
			// MediaPlayer.create returns null when it cannot prepare the sound; playSound and
			// releaseResources both skip null players.
			mpFall = MediaPlayer.create(context, R.raw.caida);
			mpWin = MediaPlayer.create(context, R.raw.win);
			mpLose = MediaPlayer.create(context, R.raw.lose);
			
			this.colorPlayer1 = player1Color;
			this.colorPlayer2 = player2Color;
			this.chipsToWin = chipsToWin;
			this.gameFinished = false;
			
			// Exactly 8 columns selects WIDTH_CHIP8 and the second board image; 7 or any other
			// count uses the WIDTH_CHIP7 settings.
			int drawableBoard;
			if(numberOfColumns == 7)
			{
				this.widthChip = WIDTH_CHIP7;
				drawableBoard = R.drawable.tableroazul;
			}
			else if(numberOfColumns == 8)
			{
				this.widthChip = WIDTH_CHIP8;
				drawableBoard = R.drawable.tableroneon;
			}
			else
			{
				this.widthChip = WIDTH_CHIP7;
				drawableBoard = R.drawable.tableroazul;
			}
			
			this.board = new Board(context, dip, drawableBoard, WIDTH_BOARD, numberOfRows, numberOfColumns);
			
			turnShape = new ControlObject(context, dip, R.drawable.turno, WIDTH_TURNSHAPE);
			
			// Seven columns take the first again image; any other count takes the second.
			int drawableButton;
			if(numberOfColumns == 7)
				drawableButton = R.drawable.again_off1;
			else
				drawableButton = R.drawable.again_off2;
			
			btnAgain = new Boton(context, dip, drawableButton, WIDTH_BUTTON_AGAIN, "", R.color.cblack, R.drawable.again_on);
			
			pointsP1 = new ControlObject(context, dip, R.drawable.points, WIDTH_POINTS);
			pointsP2 = new ControlObject(context, dip, R.drawable.points, WIDTH_POINTS);
							
			// The board is first centred, then its Y is replaced with the 50-dip top offset.
			this.topPositionDisplay = dip.getDipHeight(50);
			this.board.centerInScreen(0, dip.getScreenHeight());
			this.board.setY(this.topPositionDisplay);
			
			// Reads the activity's difficulty field, which onCreate has already filled.
			this.ia = new IA(difficulty);			
			
			// The player panels start 18 dip below the board's bottom edge.
			int topPosPlayers = board.getRectBoard().bottom + dip.getDipHeight(18);	
			
			this.players = new ArrayList<Player>();
						
			// Slot 0 is always human; slot 1 is human or computer according to the intent.
			players.add(new Player(context, dip, R.drawable.playerempty, WIDTH_PLAYER, topPosPlayers, true, 0, numberOfPlayers, player1Name, player1Color));
			players.add(new Player(context, dip, R.drawable.playerempty, WIDTH_PLAYER, topPosPlayers, player2Human, 1, numberOfPlayers, player2Name, player2Color));
			this.numberOfPlayers = numberOfPlayers;
			
			players.get(0).setStack(new Stack(context, dip, R.drawable.pila1, WIDTH_STACK, colorPlayer1));
			players.get(1).setStack(new Stack(context, dip, R.drawable.pila2, WIDTH_STACK, colorPlayer2));
			
			// Slot 1 shows the human symbol or the computer symbol depending on its type, while
			// slot 0 always shows the human one.
			int drawableSymbol2;
			if(players.get(1).isHuman())
				drawableSymbol2 = R.drawable.humano;
			else
				drawableSymbol2 = R.drawable.android;
									
			players.get(0).setSymbol(new ControlObject(context, dip, R.drawable.humano, WIDTH_STACK));
			players.get(1).setSymbol(new ControlObject(context, dip, drawableSymbol2, WIDTH_STACK));										
			
			players.get(0).writeName();
			players.get(0).setVisible(true);
			// Player 1's panel is anchored to the board's left edge; player 2's is anchored to the
			// middle of the screen.
			players.get(0).setX(board.getX() + dip.getDipWidth(20));
			players.get(0).setY(topPosPlayers);
			players.get(0).getStack().setY(topPosPlayers + dip.getDipHeight(20));
			players.get(0).getStack().setX(board.getX() + dip.getDipWidth(30));
			players.get(0).getSymbol().setY(topPosPlayers + dip.getDipHeight(20));
			players.get(0).getSymbol().setX(board.getX() + dip.getDipWidth(30));
			
			float x = players.get(0).getStack().getX();
			// The score box sits 10 dip to the right of the stack: stack X + stack width + 10 dip
			// (the horizontal gap is measured with getDipHeight).
			pointsP1.setX(x + players.get(0).getStack().getControlWidth() + dip.getDipHeight(10));
			pointsP1.setY(topPosPlayers + dip.getDipHeight(30));
			
			players.get(1).writeName();
			players.get(1).setVisible(true);
			players.get(1).setX(dip.getScreenWidth()/2 + dip.getDipWidth(10));
			players.get(1).setY(topPosPlayers);
			players.get(1).getStack().setY(topPosPlayers + dip.getDipHeight(20));
			players.get(1).getStack().setX(dip.getScreenWidth()/2 + dip.getDipWidth(20));
			players.get(1).getSymbol().setY(topPosPlayers + dip.getDipHeight(20));
			players.get(1).getSymbol().setX(dip.getScreenWidth()/2 + dip.getDipWidth(20));
			
			x = players.get(1).getStack().getX();
			pointsP2.setX(x + players.get(1).getStack().getControlWidth() + dip.getDipHeight(10));
			pointsP2.setY(topPosPlayers + dip.getDipHeight(30));
			
			// The turn marker sits just above the stacks, at stack Y minus 1.5% of the stack
			// height; paintTurn sets its X on each turn.
			float coordYForTurnShape = players.get(0).getStack().getY();
			coordYForTurnShape = (float) (coordYForTurnShape - 0.015 * players.get(0).getStack().getHeight());
			turnShape.setY(coordYForTurnShape);

			// Centres the again button between the board's top offset and the bottom of the
			// screen.
			btnAgain.centerInScreen(topPositionDisplay, dip.getScreenHeight());
			
			// Must exist before startGame: a computer first move reaches
			// refresh.startAnimationMoveChip through fallTheChip, and finishMove writes refresh
			// fields.
			this.refresh = new Refresco(this, context);
			Thread t1 = new Thread(this.refresh);
			t1.start();
			
			startGame();
		}
    	
    	/**
    	 * Plays only when sound is on and the player is not null. A sound that is still playing is
    	 * left alone rather than restarted.
    	 */
    	private void playSound(MediaPlayer mp)
    	{
    		if(sound && mp != null)
    		{
	    		if(!mp.isPlaying())
	    		{
	    			mp.start();
	    		}
    		}
    	}
    	
    	/**
    	 * Raising the flag ends the refresh loop and stops drawing and touch handling.
    	 */
    	private void endGame()
		{
			gameFinished = true;
		}
		
		/**
		 * Math.random()*2 lies in [0, 2), so the cast yields 0 or 1. Because startBlock then calls
		 * nextPlayer, which advances the turn, the player not picked here makes the first move.
		 */
		private void setRandomCurrentPlayer() 
		{
			currentPlayer = (int)(Math.random()*players.size());			
			paintTurn();
		}
    
		/**
		 * Places the turn marker a little left of the current player's stack: for a stack at x =
		 * 100 with width 80, the marker goes to 100 - 8 = 92.
		 */
		private void paintTurn()
		{
			float coordX = players.get(currentPlayer).getStack().getX();			
			coordX = coordX - 0.1F * players.get(currentPlayer).getStack().getControlWidth();
			turnShape.setX(coordX);			
		}
				
		private void startGame()
		{
			setRandomCurrentPlayer();
			startBlock();
		}				
			
		/**
		 * Starts a new round: it clears the board and both chip lists, unlocks the board and hides
		 * the again button. currentPlayer is kept, so the nextPlayer call gives the first move to
		 * the player who did not move last; after a win, the loser starts.
		 */
		private void startBlock()
		{
			board.resetMatrix();
			board.setLocked(false);
			players.get(0).getChips().clear();
			players.get(1).getChips().clear();
			board.setDrawableToOriginal();
			
			btnAgain.setVisible(false);
			
			// On an empty board checkIfWins fails and empty cells exist, so this only advances the
			// turn and, for the computer, plays its move.
			nextPlayer();
		}

		/**
		 * Closes a round won by winner: saves statistics, writes the winner text on the board,
		 * shows the again button, locks the board so touches start no chips, and adds a point.
		 */
		private void endBlock(int winner)
		{    			
			saveStatistics(winner, difficulty, players.get(1).isHuman());
			
			String textWinner = "";
			
			textWinner = textWinner + players.get(winner).getName() + " " + getResources().getString(R.string.wins);
									
			board.setText(textWinner, dip.getDipWidth(20), dip.getDipWidth(20), dip.getDipHeight(50), R.color.cyellow);
									
			btnAgain.setVisible(true);
			
			board.setLocked(true);
			
			players.get(winner).setPoints(players.get(winner).getPoints() + 1);
					
			// Each score box is reset to its image and then rewritten with that player's total.
			pointsP1.setDrawableToOriginal();
			pointsP1.setText(players.get(0).getPoints()+"", dip.getDipWidth(12), 0, dip.getDipWidth(10), R.color.cwhite);
			
			pointsP2.setDrawableToOriginal();
			pointsP2.setText(players.get(1).getPoints()+"", dip.getDipWidth(12), 0, dip.getDipWidth(10), R.color.cwhite);
			
		}
				
	   	/**
	   	 * Called on the refresh thread when the fall animation ends. The board cell was already
	   	 * filled in fallTheChip; here the landed chip joins its player's list so printChips keeps
	   	 * drawing it. If cloning fails, the exception is printed and the chip is not added.
	   	 */
	   	private void finishMove()
    	{
    		try
    		{
    			players.get(currentPlayer).getChips().add((Chip)selectedChip.clone());
    		}
    		catch (CloneNotSupportedException e)
    		{
    			e.printStackTrace();
    		}
    		
    		chipTouched = false;
			// Clearing movingChip stops moveChip on the next pass and re-enables touch input; the
			// loop goes back to the slower pace.
			refresh.movingChip = false;
			refresh.sleepTime = Refresco.SLEEP_TIME_NORMAL;
    		// nextPlayer may run IA.calculateMove, including its one-second sleep, on the refresh
    		// thread.
    		nextPlayer();
    	}
    	
    	/**
    	 * After each landing, the player who just moved is checked for a win. If there is none and
    	 * a cell is free, the turn passes on; a full board with no winner starts a new round
    	 * without awarding points.
    	 */
    	private void nextPlayer()
    	{		
    		if(!checkIfWins(currentPlayer))
    		{    		
    			if(board.IsAnyEmptyCell())
    			{
					currentPlayer++;
					// Wraps the index: with two players, 1 becomes 2, which is above 1, so it
					// returns to 0.
					if (currentPlayer > numberOfPlayers -1)
					{
						currentPlayer = 0;
					}
					paintTurn();
					// The computer computes and plays its move at once (doIt is true).
					if(!players.get(currentPlayer).isHuman())
						ia.calculateMove(true);
    			}
    			else
    				startBlock();
    		}
    		else
    		{
    			// The win sound plays when the winning player is human, the lose sound when the
    			// computer wins.
    			if(players.get(currentPlayer).isHuman())
    				playSound(mpWin);
    			else
    				playSound(mpLose);
    				
    			endBlock(currentPlayer);
    		}
    	}

    	/**
    	 * Counts players whose isHuman is true, which is 1 or 2 with the two slots built here.
    	 */
    	@SuppressWarnings("unused")
		private int getNumberOfHumanPlayers()
    	{
    		int result = 0;
    		
    		for(Player player:players)
    		{
    			if(player.isHuman())
    				result++;
    		}
    		
    		return result;
    	}
    	  	
    	/**
    	 * Draws nothing once the game is finished or paused. Later draws cover earlier ones, so
    	 * placed chips and the held chip are painted first and the board bitmap goes over them,
    	 * followed by panels, turn marker, stacks with symbols, scores and the again button.
    	 */
    	@Override
		protected void onDraw(Canvas canvas)
		{
			super.onDraw(canvas);
			
			if(gameFinished || refresh.paused)
				return;
						
			internalCounter++;
			canvas.save();
    		
    		// Shares the GameField lock with onTouchEvent.
    		printChips(canvas);
    		
    		if(chipTouched)
    			canvas.drawBitmap(selectedChip.getBitmap(), selectedChip.getX(), selectedChip.getY(), null);
    			
    		if(board.isVisible())
    			canvas.drawBitmap(board.getBitmap(), board.getX(), board.getY(), null);
    		
    		for(Player player:players)
    		{
    			if(player.isVisible())
    				canvas.drawBitmap(player.getBitmap(), player.getX(), player.getY(), null);
    		}
    		
    		if(turnShape.isVisible())
    			canvas.drawBitmap(turnShape.getBitmap(), turnShape.getX(), turnShape.getY(), null);
    			  		
    		if(players.get(0).getStack().isVisible())
    		{
    			canvas.drawBitmap(players.get(0).getStack().getBitmap(), players.get(0).getStack().getX(), players.get(0).getStack().getY(), null);
    			canvas.drawBitmap(players.get(0).getSymbol().getBitmap(), players.get(0).getSymbol().getX(), players.get(0).getSymbol().getY(), null);
    		}
    		if(players.get(1).getStack().isVisible())
    		{
    			canvas.drawBitmap(players.get(1).getStack().getBitmap(), players.get(1).getStack().getX(), players.get(1).getStack().getY(), null);
    			canvas.drawBitmap(players.get(1).getSymbol().getBitmap(), players.get(1).getSymbol().getX(), players.get(1).getSymbol().getY(), null);
    		}
    		
    		if(pointsP1.isVisible())
    			canvas.drawBitmap(pointsP1.getBitmap(), pointsP1.getX(), pointsP1.getY(), null);
    		
    		if(pointsP2.isVisible())
    			canvas.drawBitmap(pointsP2.getBitmap(), pointsP2.getX(), pointsP2.getY(), null);
    					
    		if(btnAgain.isVisible())
    			canvas.drawBitmap(btnAgain.getBitmap(), btnAgain.getX(), btnAgain.getY(), null);
    			    		
    		canvas.restore();	
    		
    		if(internalCounter > 1000)
    			internalCounter = 0;
		}
    	
    	/**
    	 * Draws every landed chip of both players; any exception while drawing is printed and the
    	 * rest of that pass is skipped.
    	 */
    	private synchronized void printChips(Canvas canvas) 
    	{
    		try
    		{
	    		for(Player player:players)
	    		{
	    			for(Chip chip:player.getChips())
	    			{
	    				canvas.drawBitmap(chip.getBitmap(), chip.getX(), chip.getY(), null);
	    			}
	    		}
    		} 
    		catch (Exception e)
    		{    			
    			e.printStackTrace();
    		}
		}
    	
    	/**
    	 * Synchronized with printChips. Board input is taken only while the game is running, no
    	 * chip is falling, and the current player is human.
    	 */
    	@Override
		public synchronized boolean onTouchEvent(MotionEvent event) 
		{    		
			int eventaction = event.getAction();
		
			float X = event.getX();
			float Y = event.getY();
						
			if(!gameFinished)
			{
				if(!refresh.movingChip && players.get(currentPlayer).isHuman())
				{
		    		switch(eventaction)
					{
						case MotionEvent.ACTION_DOWN:
							// Touch-down creates a chip only if the board is unlocked (it is
							// locked after a win), no chip is already held, and the touch falls on
							// the board.
							if(!board.isLocked() && !chipTouched && board.isTouched(X, Y)) 
							{
								selectedChip = new Chip(context, dip, R.drawable.ficha1, widthChip, players.get(currentPlayer).getColor(), board.getRectBoard(), board.getNumberOfColumns(), board.getNumberOfRows());
								chipTouched = true;
							}
							break;
						
						case MotionEvent.ACTION_UP:
							// On release the chip is dropped; if its column is full, fallTheChip
							// does nothing and chipTouched stays true, so the next release tries
							// again.
							if(chipTouched)
							{
								fallTheChip();
							}
							break;
						
						case MotionEvent.ACTION_MOVE:
							if(chipTouched)
							{
								// The chip follows the finger horizontally through setXOnBoard
								// while staying pinned to the board's top.
								selectedChip.setXOnBoard(X);
								selectedChip.setY(board.getY());
							}
						break;
					}
				}
			}
				
			// The again button is tested on every event, outside the game-state checks above, and
			// starts a new round when isTouched reports a hit.
			if(btnAgain.isTouched(X, Y))
			{

				startBlock();
			}
				
			// Returning true keeps the view receiving the rest of the gesture (MOVE and UP after
			// DOWN).
			return true;
		}
    	
    	/**
    	 * Finds the landing row of the chip's column. If the column has room, it records the chip
    	 * in the board matrix, plays the fall sound and starts the animation; if the column is
    	 * full, nothing changes.
    	 */
    	private void fallTheChip() 
    	{		
    		int col = selectedChip.getColumn();    		
    		int row = board.getFirstEmptyCell(col);
    		    		
    		if (row >= 0 && row < board.getNumberOfRows())
    		{
    			selectedChip.setRow(row);
    			// The matrix is filled before the animation starts, so the win check in finishMove
    			// and any IA search already see the chip.
    			board.fillCell(col, row, currentPlayer);
	    						    
				playSound(mpFall);					   	    
				refresh.startAnimationMoveChip();
    		}    		   		
    	}
    	
    	/**
    	 * Returns true if player has chipsToWin in a line, checking rows, then columns, then both
    	 * diagonal directions, and stopping at the first hit. For example, with chipsToWin 4 and
    	 * the bottom row holding player at columns 1 to 4, acum goes 1, 2, 3, 4 and the row scan
    	 * returns true.
    	 */
    	private boolean checkIfWins(int player) 
    	{    		
    		boolean result = false;
    		
			int obj = chipsToWin;
				    		
    		int acum = 0;
    		int row;
    		int col;
    		
    		// horizontal lines, stopping at the first completely empty row
    		for(row = board.getNumberOfRows() - 1; row >= 0; row--)
    		{    			
    			// Counts empty cells in the row; a fully empty row ends the scan, so the rows
    			// above it are never examined.
    			int acumEmpty = 0;
    			
    			for(col = 0; col < board.getNumberOfColumns(); col++)
    			{
    				if(board.getCell(col, row) == player)
    				{
    					acum++;
    					if(acum == obj)
        				{
        					result = true;
        					break;
        				}
    				}
    				else
    				{
    					acum = 0;
    					
    					if(board.getCell(col, row) == Board.EMPTY_CELL)
    						acumEmpty++;
    				}
    			}
    			
    			// Reset per row so a run cannot continue from the end of one row to the start of
    			// the next.
    			acum = 0;
    			
    			if(result || acumEmpty == board.getNumberOfColumns())
    				break;
    			
    		}
    		
    		// vertical lines, each column scanned from the bottom up to its first empty cell
    		if(!result)
    		{
    			acum = 0;
    			
    			for(col = 0; col < board.getNumberOfColumns(); col++)
    			{
    				for(row = board.getNumberOfRows() - 1; row >= 0; row--)
    				{
    					if(board.getCell(col, row) == player)
        				{
    						acum++;
        					if(acum == obj)
            				{
            					result = true;
            					break;
            				}
        				}
        				else
        				{
        					acum = 0;
        					// An empty cell ends the column's scan, so nothing above it is
        					// counted.
        					if(board.getCell(col, row) == Board.EMPTY_CELL)
            					break;
        				}
    				}
    				
    				acum = 0;
    				
    				if(result)
        				break;
    			}
    		}  		
    	
    		// diagonals going towards higher column and row indexes
    		if(!result)
    		{
    			acum = 0;
    			
    			for(row = 0; row < board.getNumberOfRows(); row++)
    			{
    				for(col = 0; col < board.getNumberOfColumns(); col++)
    				{
    					if(board.getCell(col, row) != player)
        				{
    						acum = 0;
    						continue;
        				}
    					
    					acum++;
    					
    					// From each player cell, steps to column+1 and row+1 while getCell still
    					// returns player. Cells (0,2), (1,3), (2,4), (3,5) give acum 4, which is a
    					// win with four to win.
    					for(int colB = col + 1, rowB = row + 1; board.getCell(colB, rowB) == player; colB++, rowB++)
    					{
    						acum++;
    						if(acum == obj)
    							result = true;
    					}
    					
    					if(result)
    						break;
    					
    					// Reset after each start cell so every run is measured from its own start.
    					acum = 0;
    				}
    				
    				acum = 0;
    				
    				if(result)
        				break;
    			}
    		}
    		
    		// diagonals going towards lower column and higher row indexes
    		if(!result)
    		{    			
    			acum = 0;
    			
    			for(row = 0; row < board.getNumberOfRows(); row++)
    			{
    				for(col = board.getNumberOfColumns() - 1; col >= 0; col--)
    				{
    					if(board.getCell(col, row) != player)
        				{
    						acum = 0;
    						continue;
        				}
    					
    					acum++;
    					
    					// Same walk toward column-1 and row+1, so starting at (3,2) it visits
    					// (2,3), (1,4), (0,5).
    					for(int colB = col - 1, rowB = row + 1; board.getCell(colB, rowB) == player; colB--, rowB++)
    					{
    						acum++;
    						if(acum == obj)
    							result = true;
    					}
    					
    					if(result)
    						break;
    					
    					acum = 0;
    				}
    				
    				acum = 0;
    				
    				if(result)
        				break;
    			}    			
    		}
    		
    		return result;  		
    	}
    	
    	/**
    	 * The computer player. calculateMove leaves a column in colSelected, and move drops a chip
    	 * there through fallTheChip. Every candidate is tested by placing a chip on the real board
    	 * with fillCell and removing it again with emptyCell, so the matrix is back to its
    	 * previous state after each test. The threat finders write colSelected whenever they
    	 * report true.
    	 */
    	public class IA
    	{
    		/**
    		 * Level from the intent: 1 or more enables findAttackEasy; 2 or more adds
    		 * findAttackNormal and the finders gated on 2 in checkAttack and checkDefense.
    		 */
    		private int difficulty;    		    		
    		/**
    		 * Shared result slot, written by resetMove, checkWin, the attack searches, the threat
    		 * finders and the fallback loop.
    		 */
    		private int colSelected;    		
    		
    		public IA(int difficulty)
    		{
    			this.difficulty = difficulty;
    		}    		
    	    		
    		private void resetMove()
    		{
    			colSelected = 88;
    		}
    		
    		/**
    		 * Tries, in order, an immediate win, a block of an opponent threat, an attacking move
    		 * and then the fallback scan. Each step stops the search only if its column also
    		 * passes isEmptyAndAccesibleCell at its landing row. It plays the result when doIt is
    		 * true and returns colSelected either way.
    		 */
    		private int calculateMove(boolean doIt)
    		{    			
    			colSelected = 88;

    			// Requests a repaint, then sleeps one second on the calling thread: the refresh
    			// thread after a landing, or the UI thread when a round starts from a touch or the
    			// constructor.
    			postInvalidate();
    			
    			resetMove();
    			
    			boolean moved = false;    			
    			
    			try
				{
					Thread.sleep(1000);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
				    				
    			if(checkWin() && board.isEmptyAndAccesibleCell(colSelected, board.getFirstEmptyCell(colSelected)))
    			{
    				moved = true;
    				
    				if(doIt)
    	    			this.move();
    				
    			}
    			
    			// checkDefense stores the opponent's threat column in colSelected, so playing
    			// there occupies that cell.
    			if(!moved && checkDefense() && board.isEmptyAndAccesibleCell(colSelected, board.getFirstEmptyCell(colSelected)))
    			{
    				moved = true;
    				
    				if(doIt)
    			 		this.move();    				
    				
    			}
    			
    			if(!moved && findAttackMove() && board.isEmptyAndAccesibleCell(colSelected, board.getFirstEmptyCell(colSelected)))
    			{
    				moved = true;
    				    				
    				if(doIt)
    					this.move();    				
    				
    			}
    			
    			if(!moved)
    			{    				
    				boolean found = false;
    				
    				colSelected = 99;
    				int colSelectedNoOtherOption = 99;
    						    						
    				// try columns starting at a random one, avoiding moves that leave the opponent a threat
    				int col = (int)(Math.random() * board.getNumberOfColumns());
    	    		
    				int i = col, row;    				
    				
    	    		for(i = col; i < board.getNumberOfColumns(); i++)
    	    		{
    	    			row = board.getFirstEmptyCell(i);
    		    		
    		    		if (row >= 0 && row < board.getNumberOfRows())
    		    		{
    		    			board.fillCell(i, row, currentPlayer);
    		    			   		    			
    		    			if(!checkDefense())
    		    			{
    		    				colSelected = i;
    		    				// The trial chip is removed before break, because break skips the
    		    				// emptyCell below.
    		    				board.emptyCell(i, row);
    		    				found = true;
    		    				break;
    		    			}
    		    			else    		    				
    		    				colSelectedNoOtherOption = i;
    		    			
    		    			board.emptyCell(i, row);
    		    		}
    	    		}    	    		
    	    		
    	    		if(!found)
    	    		{
    	    			for(i = 0; i < col; i++)
        	    		{
    	    				row = board.getFirstEmptyCell(i);
        		    		
        		    		if (row >= 0 && row < board.getNumberOfRows())
        		    		{
        		    			board.fillCell(i, row, currentPlayer);
        		    			   		    			
        		    			if(!checkDefense())
        		    			{
        		    				colSelected = i;
        		    				board.emptyCell(i, row);
        		    				break;
        		    			}
        		    			else
        		    				colSelectedNoOtherOption = i;
        		    			
        		    			board.emptyCell(i, row);
        		    		}
        	    		}
    	    		}
    	    		
    	    		// If colSelected still holds 99 after both loops, the last column tested is
    	    		// used.
    	    		if(colSelected == 99)
    	    			colSelected = colSelectedNoOtherOption;
    	    		    		    				    		    			
    				if(doIt)
    					this.move();    				
    				
    			}
    				
    			return colSelected;
    		}
    		
    		/**
    		 * Builds a chip the same way a touch does and fixes its column. It sets chipTouched so
    		 * that startAnimationMoveChip proceeds and onDraw paints the chip.
    		 */
    		private void move()
    		{
    			selectedChip = new Chip(context, dip, R.drawable.ficha1, widthChip, players.get(currentPlayer).getColor(), 
						board.getRectBoard(), board.getNumberOfColumns(), board.getNumberOfRows());		
				
				selectedChip.setColumn(colSelected);
								
				chipTouched = true;
				fallTheChip();	
    		}
    		
    		/**
    		 * Drops a trial chip for the current player into each column's landing cell, checks it
    		 * with checkIfWins and removes it again; the first winning column goes into
    		 * colSelected.
    		 */
    		private boolean checkWin()
    		{    			
    			boolean result = false;
    			
    			for(int col = 0; col < board.getNumberOfColumns(); col++)
        		{
        			int row = board.getFirstEmptyCell(col);
        			
        			if (row >= 0 && row < board.getNumberOfRows())
    	    		{
        				board.fillCell(col, row, currentPlayer);
        				    				
        				if(checkIfWins(currentPlayer))
        				{
        					colSelected = col;
        					result = true;
        				}
        				
        				board.emptyCell(col, row);    					
        			
        				if(result)
        					break;
    	    		}    				
        		}    			
    			
        		return result;
    		}
    		    	
    		/**
    		 * Difficulty below 1 finds no attack; 2 or more tries the deeper search only when the
    		 * easy one fails.
    		 */
    		private boolean findAttackMove() 
    		{
    			boolean result = false;
    			
    			if(difficulty >= 1)
    				result = findAttackEasy();
    			
    			if(difficulty >= 2 && !result)
    				result = findAttackNormal();
    			
    			return result;    			
    		}       	
        	
    		/**
    		 * For each column, places a trial chip of the current player and asks checkAttack
    		 * whether that creates a threat. The column is kept only if checkDefense then finds no
    		 * opponent threat; otherwise colSelected goes back to 88 and the next column is tried.
    		 */
    		private boolean findAttackEasy()
    		{
    			boolean result = false;
    			
    			for(int col = 0; col < board.getNumberOfColumns(); col++)
        		{
    				int row = board.getFirstEmptyCell(col);
    				
    				if (row >= 0 && row < board.getNumberOfRows())
    	    		{    					
    					board.fillCell(col, row, currentPlayer);
    	    			    									    				    				
    	    			if(checkAttack())
    	    			{
    	    				colSelected = col;
    	    						
    	    				if(checkDefense())
    	    					colSelected = 88;
    						else
    	    					result = true;
    	    			}
    					
    					board.emptyCell(col, row);
    					
        				if(result)
        					break;
    	    		}
        		}    			
    			
        		return result;        		        				
    		}   
    		
    		/**
    		 * Works like findAttackEasy, but when a trial chip creates no threat by itself, it
    		 * adds a second trial chip in each column col2. If the two chips allow a win
    		 * (checkWin) or a threat (checkAttack), both are lifted and col2 alone is accepted
    		 * when checkDefense finds no opponent threat after it.
    		 */
    		private boolean findAttackNormal()
    		{
    			boolean result = false;
    			
    			for(int col = 0; col < board.getNumberOfColumns(); col++)
        		{
        			int row = board.getFirstEmptyCell(col);
        			
        			if (row >= 0 && row < board.getNumberOfRows())
    	    		{        				
        				board.fillCell(col, row, currentPlayer);
    	    			    									    				    				
    	    			if(checkAttack())
    	    			{
    	    				colSelected = col;
    	    						
    	    				if(checkDefense())
    	    					colSelected = 88;
    						else
    	    					result = true;
    	    			}
    	    			else
    	    			{
    	    				// look one move further ahead
	    	        		for(int col2 = 0; col2 < board.getNumberOfColumns(); col2++)
	    					{
	    	        			int row2 = board.getFirstEmptyCell(col2);
	    	        			
	    	        			if (row2 >= 0 && row2 < board.getNumberOfRows())
	    	    	    		{
	    	        				board.fillCell(col2, row2, currentPlayer);
	    	    	    				    							    				
	    	    	    			if(checkWin())
	    	    	    			{
	    	    	    				colSelected = col2;
	    	    	    					    	    							    	
		    	    					board.emptyCell(col, row);
		    	    					board.emptyCell(col2, row2);
	    	    										    				    		    					
	    	    		    			// With both trial chips lifted, row3 is where a chip in
	    	    		    			// col2 lands now; when col2 equals col, that is the lower
	    	    		    			// of the two cells.
	    	    		    			int row3 = board.getFirstEmptyCell(col2);
	    	    		    			board.fillCell(col2, row3, currentPlayer);
	    	    		    			
	    	    		    			if(!checkDefense())
	    	    		    			{
	    	    		    				board.emptyCell(col2, row3);
	    	    			    			result = true;
	    	    			    			// This break only leaves the col2 loop; the emptyCell
	    	    			    			// and result check below then end the outer loop.
	    	    			    			break;
	    	    		    			}
	    	    							    	    					
	    	    	    				colSelected = 88;
    	    		    				board.emptyCell(col2, row3);	        					
	    	    	    			}
	    	    	    			else if(checkAttack())
	    	    	    			{
	    	    	    				colSelected = col2;
	    	    	    					    	    							    	
		    	    					board.emptyCell(col, row);
		    	    					board.emptyCell(col2, row2);
	    	    										    				    		    					
	    	    		    			int row3 = board.getFirstEmptyCell(col2);
	    	    		    			board.fillCell(col2, row3, currentPlayer);
	    	    		    			
	    	    		    			if(!checkDefense())
	    	    		    			{
	    	    		    				board.emptyCell(col2, row3);	
	    	    		    				result = true;
	    	    			    			break;
	    	    		    			}
	    	    							    	    					
	    	    	    				colSelected = 88;
    	    		    				board.emptyCell(col2, row3);	        					
	    	    	    			}        					
	    	    	    			
	    	    					board.emptyCell(col2, row2);
	    	    	    		}
	    					}
    	    			}
    					
    					// Removes the first trial chip before the next column is tried.
    					board.emptyCell(col, row);
    					
        				if(result)
        					break;
    	    		}
        		}    			
    			
        		return result;    			
    		}
    		
        	/**
        	 * Looks for threats of the current player and stops at the first finder that reports
        	 * one, keeping the colSelected it wrote. Below difficulty 2, only the two four-cell
        	 * diagonal finders, the first three row finders and the column finder run.
        	 */
        	private boolean checkAttack()
        	{    			    
        		int pl = currentPlayer;
        		
        		boolean result = false;
        		    		
    			if(!result && difficulty >= 2)
    				result = findDiagonalThreat3(pl);    			
    			
    			if(!result && difficulty >= 2)
    				result = findDiagonalThreat4(pl);
    			
    			if(!result)
    				result = findDiagonalThreat1(pl);
        				    			
    			if(!result)
    				result = findDiagonalThreat2(pl);
    				    				    			
    			if(!result && difficulty >= 2)
    				result = findRowThreat4(pl);
    			
    			if(!result && difficulty >= 2)
    				result = findRowThreat5(pl);
    			
    			if(!result)
    				result = findRowThreat1(pl);
    			
    			if(!result)
    				result = findRowThreat2(pl);
    			
    			if(!result)
    				result = findRowThreat3(pl);
    			
    			if(!result)
    				result = findColumnThreat(pl);
        		
        		return result;
        	}
    		
        	/**
        	 * The opponent is the other slot. Its threats are searched with the column finder
        	 * first; findRowThreat5 runs at every difficulty here, while checkAttack uses it only
        	 * at 2 or more. A hit leaves the threat's column in colSelected.
        	 */
        	private boolean checkDefense()
        	{    			
        		int op;
        		
        		if(currentPlayer == 0)
        			op = 1;
        		else
        			op = 0;        		
        		
        		boolean result = false;
        		    		
        		result = findColumnThreat(op);
        			
            	if(!result)
            		result = findRowThreat1(op);
        					    			
        		if(!result)
        			result = findRowThreat2(op);
        			        			
        		if(!result)
        			result = findRowThreat3(op);
        			
        		if(!result && difficulty >= 2)
            		result = findRowThreat4(op);
        				    				    		
        		if(!result)
        			result = findRowThreat5(op);
        		
        		if(!result)
        			result = findDiagonalThreat1(op);

        		if(!result)
        			result = findDiagonalThreat2(op);        		
        		
        		if(!result && difficulty >= 2)
        			result = findDiagonalThreat3(op);

        		if(!result && difficulty >= 2)
        			result = findDiagonalThreat4(op);
        		
        		return result;
        	}
    		
    		/**
    		 * Scans each column from the bottom. It reports a threat when chipsToWin - 1
    		 * consecutive chips of player have an empty cell directly above the last one: with
    		 * four to win, chips at rows 5, 4 and 3 of column 2 and row 2 empty set colSelected to
    		 * 2.
    		 */
    		private boolean findColumnThreat(int player)
    		{    			
    			int empty = Board.EMPTY_CELL;      
	        	int op = player;
        		
        		boolean result = false;
        		
        		int objective1 = chipsToWin - 1;
	        	int objective2 = chipsToWin - 1;
	        	
	        	int acum1 = 0;
	        	int acum2 = 0;
	        	
	        	int provCol = empty;
        		
        		for(int col = 0; col < board.getNumberOfColumns(); col++)
	    		{
        			for(int row = board.getNumberOfRows() - 1; row >= 0; row--)
        			{
        				if(board.getCell(col, row) == op)
	        			{
        					acum1++;
        					
        					if(acum1 == objective1 && board.getCell(col, row - 1) == empty)
	        				{
	        					result = true;
	            				colSelected = col;
	            				break;
	        				}
        					
        					if(acum2 >= 1 && acum2 == objective2)
        					{
        						result = true;
        						colSelected = provCol;
        					}
	        			}
	        			else
	        			{
	        				if(board.getCell(col, row - 1) != empty)
	        				{
	        					acum1 = 0;
	        					acum2 = 0;
	        				}
	        				else
	        				{
	        					acum1 = 0;        					
	        					acum2 = 1;
	        					provCol = col;
	        					
	        					// An empty cell ends the column's scan.
	        					if(board.getCell(col, row) == empty)
		        					break;
	        				}
	        			}
        			}
	        		// Counters reset per column so runs never join across columns.
	        		acum1 = 0;
					acum2 = 0;
 
					if(result)
        				break;
	    		}
        		
        		return result;
    		}
    		
    		/**
    		 * Scans rows from the bottom, left to right, for chipsToWin - 1 chips in a row next to
    		 * a cell isEmptyAndAccesibleCell accepts. acum1 catches a gap on the right, e.g. chips
    		 * at columns 0 to 2 and a gap at 3 select 3. acum2 catches a gap on the left, e.g. a
    		 * gap at 1 and chips at 2 to 4 reach 4 and select 1.
    		 */
    		private boolean findRowThreat1(int player)
    		{    			
    			int op = player;
        		
        		boolean result = false;
        		
        		int objSpanLeft = chipsToWin - 1;
	        	int objSpanRight = chipsToWin - 1;
	        	
	        	int acum1 = 0;
	        	int acum2 = 0;
	        	
	        	int objective1 = chipsToWin - 1;
	        	int objective2 = chipsToWin;
	        	
	        	int provCol = 88;
	        	
	        	for(int row = board.getNumberOfRows() - 1; row >= 0; row--)
	        	{
	        		for(int col = 0; col < board.getNumberOfColumns(); col++)
	        		{
	        			int curCell = board.getCell(col, row); 
	        			
	        			if(curCell == op)
	        			{
	        				acum1++;
	        				
	        				// acum2 only grows once a gap has started it at 1, so it counts the
	        				// gap plus the chips after it.
	        				if(acum2 >= 1)
	        					acum2++;
	        				
	        				if(acum2 == objective2)
        					{
        						result = true;
        						colSelected = provCol;
        					}
	        			}
	        			else if(board.isEmptyAndAccesibleCell(col, row))
	        			{	        				
	        				provCol = col;
	        				
	        				if(acum1 == objective1)
							{
								result = true;
	            				colSelected = provCol;						
							}
	        				else
	        				{	        					
	        					acum1 = 0;        					
	        					acum2 = 1;
	        				}        				
	        			}
	        			else
	        			{
	        				acum1 = 0;
	    					acum2 = 0;
	        			}
	        			
	        			if(result)
	        				break;
	        		}
	        		
	        		acum1 = 0;
					acum2 = 0;
					
					if(result)
         				break;
				}
        			        			        		
        		return result;
    		}
    		
    		/**
    		 * Scans left to right for a gap, chipsToWin - 2 chips, then two gaps, and selects the
    		 * first of those two gaps. With four to win, gaps at 0, 3 and 4 and chips at 1 and 2
    		 * drive acum1 through 1, 2, 3, 4 (provCol = 3), 5, and select column 3.
    		 */
    		private boolean findRowThreat2(int player)
    		{    			
    			int op = player;
        		
        		boolean result = false;
        		
        		int acum1 = 0;
	        	
	        	int objective1 = chipsToWin + 1;
	        		        	
	        	int provCol = 88;
	        	
	        	for(int row = board.getNumberOfRows() - 1; row >= 0; row--)
	        	{
	        		for(int col = 0; col < board.getNumberOfColumns(); col++)
	        		{
	        			int curCell = board.getCell(col, row); 
	        			
	        			if(curCell == op)
	        			{
	        				if(acum1 >= 1 && acum1 <= chipsToWin - 2)
	        					acum1++;
	        				else	        				
	        					acum1 = 0;
	        			}
	        			else if(board.isEmptyAndAccesibleCell(col, row))
	        			{	        				
	        				if(acum1 != 0 && acum1 <= chipsToWin - 2)
	        					acum1 = 1;
	        				else
	        				{
	        					if(acum1 == chipsToWin - 1)
	        						provCol = col;
	        					
	        					acum1++;
	        				}
	        				
	        				if(acum1 == objective1)
							{
								result = true;
	            				colSelected = provCol;
							}				
	        			}
	        			else
	        			{
	        				acum1 = 0;        				
	        			}
	        			
	        			if(result)
	        				break;
	        		}
	        		
	        		acum1 = 0;        			
					
					if(result)
         				break;
				}
        		        		        			        		
        		return result;
    		}
    		
    		/**
    		 * The same pattern read right to left: gaps at 0, 1 and 4 with chips at 2 and 3 drive
    		 * acum1 through 1, 2, 3, 4 (provCol = 1), 5, and select column 1.
    		 */
    		private boolean findRowThreat3(int player)
    		{    			
    			int op = player;
        		
        		boolean result = false;
        		
	        	int acum1 = 0;
	        	
	        	int objective1 = chipsToWin + 1;
	        		        	
	        	int provCol = 88;
	        	
	        	for(int row = board.getNumberOfRows() - 1; row >= 0; row--)
	        	{
	        		for(int col = board.getNumberOfColumns() - 1; col >= 0; col--)
	        		{
	        			int curCell = board.getCell(col, row); 
	        			
	        			if(curCell == op)
	        			{
	        				if(acum1 >= 1 && acum1 <= chipsToWin - 2)
	        					acum1++;
	        				else	        				
	        					acum1 = 0;
	        			}
	        			else if(board.isEmptyAndAccesibleCell(col, row))
	        			{	        				
	        				if(acum1 != 0 && acum1 <= chipsToWin - 2)
	        					acum1 = 1;
	        				else
	        				{
	        					if(acum1 == chipsToWin - 1)
	        						provCol = col;
	        					
	        					acum1++;
	        				}
	        				
	        				if(acum1 == objective1)
							{
								result = true;
	            				colSelected = provCol;
							}						
	        			}
	        			else
	        			{
	        				acum1 = 0;        				
	        			}
	        			
	        			if(result)
	        				break;
	        		}
	        		
	        		acum1 = 0;        			
					
					if(result)
         				break;
				}
        		        		        			        		
        		return result;
    		}
    		
    		/**
    		 * Looks for gaps and chips alternating across chipsToWin + 1 cells and selects the
    		 * middle gap. With four to win, gaps at 0, 2 and 4 and chips at 1 and 3 end with acum3
    		 * 5, acumEMA 3 and acumOP 2, selecting 2. A chip that directly follows another chip
    		 * adds nothing to the counts.
    		 */
    		private boolean findRowThreat4(int player)
    		{    			
    			int op = player;
        		
        		boolean result = false;
        		
        		int acum3 = 0;
	        	int acumEMA = 0;
	        	int acumOP = 0;
	        	
	        	int objectiveEMA = 3;	        	
	        	int objectiveOP = chipsToWin + 1 - 3;
	        	int objective3 = chipsToWin + 1;
	        	
	        	boolean lastWasEma = true;
	        	
	        	for(int row = board.getNumberOfRows() - 1; row >= 0; row--)
	        	{
	        		int provCol3 = 88;
	        		
	        		for(int col = 0; col < board.getNumberOfColumns(); col++)
	        		{
	        			int curCell = board.getCell(col, row); 
	        			
	        			if(curCell == op)
	        			{
	        				if(lastWasEma)
	        				{	        					
		        				acum3++;		        				
		 	        			acumOP++;
	        				}
		 	        		
	        				lastWasEma = false;
	        			}
	        			else if(board.isEmptyAndAccesibleCell(col, row))
	        			{
	        				if(lastWasEma)
	        				{
	        					acum3 = 1;    					
			         			acumEMA = 1;	    					
			         			acumOP = 0;
			         			lastWasEma = true;
	        				}
	        				else
	        				{
	        					acum3++;
		 	        			acumEMA++;
		 	        			
		 	        			if(acum3 < objective3)
		 	        				provCol3 = col;
		 	        			else if(acum3 == objective3 && acumEMA == objectiveEMA && acumOP == objectiveOP)
		 	        			{
		 	        				result = true;
		 	        				colSelected = provCol3;
		 	        			}
		 	        			
		 	        			lastWasEma = true;
	        				}        				
	        			}
	        			else
	        			{
	        				acum3 = 0;
	    					acumEMA = 0;	    					
	    					acumOP = 0;
	        			}
	        			
	        			if(result)
	        				break;
	        		}
	        		
	        		acum3 = 0;
				
					if(result)
	     				break;
	        	}
        		        		        			        		
        		return result;
    		}
    		
    		/**
    		 * Looks for chipsToWin cells holding chipsToWin - 1 chips and one gap inside the span,
    		 * and selects the gap. With four to win, chips at 0, 1 and 3 and a gap at 2 reach
    		 * acum1 4, acumEMA 1 and acumOP 3 on the chip at 3, selecting 2.
    		 */
    		private boolean findRowThreat5(int player)
    		{    			
    			int op = player;
        		
        		boolean result = false;
        		
        		int acum1 = 0;
	        	int acumEMA = 0;
	        	int acumOP = 0;
	        	
	        	int objectiveEMA = 1;
	        	int objectiveOP = chipsToWin - 1;
	        	int objective1 = chipsToWin;
	        	
	        	boolean lastWasEma = true;
	        	
	        	for(int row = board.getNumberOfRows() - 1; row >= 0; row--)
	        	{
	        		int provCol1 = 88;
	        		
	        		for(int col = 0; col < board.getNumberOfColumns(); col++)
	        		{
	        			int curCell = board.getCell(col, row); 
	        			
	        			if(curCell == op)
	        			{
	        				acum1++;	    					
	    					acumOP++;
	    					lastWasEma = false;
	    					
	    					if(acum1 == objective1 && acumEMA == objectiveEMA && acumOP == objectiveOP)
         					{
     	 	        			result = true;
     	 	        			colSelected = provCol1;
         					}
	        			}
	        			else if(board.isEmptyAndAccesibleCell(col, row))
	        			{	        				
	        				// A gap after a gap, or at the start, clears the counters, so a window
	        				// must begin with a chip.
	        				if(lastWasEma)
		        			{
		        				acum1 = 0;    					
		    					acumEMA = 0;	    					
		    					acumOP = 0;
		        			}
	        				else
	        				{
	        					acum1++;
		    					acumEMA++;
		    					
		    					if(acum1 < objective1)
		 	        				provCol1 = col;
		    					
	        				}
	        				
	        				lastWasEma = true;	        					        				
	        			}
	        			else
	        			{
	    					lastWasEma = true;
	    					
	        				acum1 = 0;
	    					acumEMA = 0;	    					
	    					acumOP = 0;
	        			}
	        			
	        			if(result)
	        				break;
	        		}
	        		
					acum1 = 0;
					
					if(result)
						break;
	        	}
	        		        		        			        		
	        		return result;
    		}
    		
    		/**
    		 * From each cell that holds player or is accepted by isEmptyAndAccesibleCell, walks
    		 * chipsToWin cells toward column+1 and row+1. The window is a threat if it holds
    		 * chipsToWin - 1 chips and exactly one accepted gap. A second gap or a blocked cell
    		 * ends that start's walk. For example, chips at (0,2), (1,3), (2,4) and a gap at (3,5)
    		 * select column 3.
    		 */
    		private boolean findDiagonalThreat1(int player)
    		{    			
    			int op = player;
        		
        		boolean result = false;
        		
        		int acumEMA = 0;
	        	int acumOP = 0;
	        	int objectiveEMA = 1;
	        	int objectiveOP = chipsToWin - 1;
	        	int objective1 = chipsToWin;
	        	int provCol = 88;
	        	
	        	for(int row = 0; row < board.getNumberOfRows(); row++)
	        	{
	        		for(int col = 0; col < board.getNumberOfColumns(); col++)
	        		{
	        			int curCell = board.getCell(col, row);
			    		
			    		if(curCell == op || board.isEmptyAndAccesibleCell(col, row))
			    		{
			    			int acum1 = 1;
			    			
	    					if(curCell == op)
	    					{
	    						acumOP = 1;
	    						acumEMA = 0;
	    					}
	    					else
	    					{
	    						acumEMA = 1;
	    						acumOP = 0;
	    						provCol = col;
	    					}
			    			
			    			for(int i = 2, colB = col + 1, rowB = row + 1; i <= objective1; i++, colB++, rowB++)
			    			{	
			    				curCell = board.getCell(colB, rowB);
					    		acum1++;
					    		
			    				if(curCell == op)
		    						acumOP++;
				    			else if(board.isEmptyAndAccesibleCell(colB, rowB))
				    			{
				    				acumEMA++;
				    				
		    						if(acumEMA > 1)
		    						{
		    							result = false;
		    							break;
		    						}
		    						
		    						provCol = colB;
				    			}
		    					else
	    						{
		    						result = false;
	    							break;
	    						}
		    					
		    					if(acum1 == objective1 && acumOP == objectiveOP && acumEMA == objectiveEMA)
	    						{
		    						result = true;
		    						colSelected = provCol;
	    							break;
	    						}   					
			    			}
			    		}
			    		if(result)
		        			break;
	        		}
	        		if(result)
	        			break;
	        	}
	        		        		        			        		
	        		return result;
    		}
    		
    		/**
    		 * Same window test walking toward column-1 and row+1; chips at (3,2), (2,3), (1,4) and
    		 * a gap at (0,5) select column 0.
    		 */
    		private boolean findDiagonalThreat2(int player)
    		{    			
    			int op = player;
        		
        		boolean result = false;
        		
        		int acumEMA = 0;
	        	int acumOP = 0;
	        	int objectiveEMA = 1;
	        	int objectiveOP = chipsToWin - 1;
	        	int objective1 = chipsToWin;
	        	int provCol = 88;
	        	
	        	for(int row = 0; row < board.getNumberOfRows(); row++)
	        	{
	        		for(int col = board.getNumberOfColumns() - 1; col >= 0; col--)
	        		{
	        			int curCell = board.getCell(col, row);
			    		
			    		if(curCell == op || board.isEmptyAndAccesibleCell(col, row))
			    		{
			    			int acum1 = 1;
			    			
	    					if(curCell == op)
	    					{
	    						acumOP = 1;
	    						acumEMA = 0;	    						
	    					}
	    					else
	    					{
	    						acumEMA = 1;
	    						acumOP = 0;
	    						provCol = col;
	    					}
			    			
			    			for(int i = 2, colB = col - 1, rowB = row + 1; i <= objective1; i++, colB--, rowB++)
			    			{	
			    				curCell = board.getCell(colB, rowB);
					    		acum1++;
					    		
			    				if(curCell == op)
		    						acumOP++;
				    			else if(board.isEmptyAndAccesibleCell(colB, rowB))
				    			{
				    				acumEMA++;
				    				
		    						if(acumEMA > 1)
		    						{
		    							result = false;
		    							break;
		    						}
		    						
		    						provCol = colB;
				    			}
		    					else
	    						{
		    						result = false;
	    							break;
	    						}
		    					
		    					if(acum1 == objective1 && acumOP == objectiveOP && acumEMA == objectiveEMA)
	    						{
		    						result = true;
		    						colSelected = provCol;
	    							break;
	    						}   					
			    			}
			    		}
			    		if(result)
		        			break;
	        		}
	        		if(result)
	        			break;
	        	}
	        		        		        			        		
	        		return result;
    		}
    		
    		/**
    		 * Starts only at cells isEmptyAndAccesibleCell accepts and walks toward column+1 and
    		 * row+1 for up to chipsToWin + 1 cells, stopping at a blocked cell. It reports true
    		 * only when the walked length, the gap count and acumOP match objective1, objectiveEMA
    		 * and objectiveOP together, and then selects the last gap passed. acumOP is reset only
    		 * at non-gap start cells and at the end of each row.
    		 */
    		private boolean findDiagonalThreat3(int player)
    		{    			
    			int op = player;
        		
        		boolean result = false;
        		
        		int acumOP = 0;
	        	int objectiveEMA = 2;
	        	int objectiveOP = chipsToWin - 2;
	        	int objective1 = chipsToWin + 1;
	        		        	
	        	for(int row = 0; row < board.getNumberOfRows(); row++)
	        	{
	        		for(int col = 0; col < board.getNumberOfColumns(); col++)
	        		{
	        			int curCell = board.getCell(col, row);
			    		
			    		if(board.isEmptyAndAccesibleCell(col, row))
			    		{
			    			int acum1 = 1;
			    			int provCol = col;
			    			int acumEMA = 1;
	    					
			    			for(int i = 2, colB = col + 1, rowB = row + 1; i <= objective1; i++, colB++, rowB++)
			    			{	
			    				curCell = board.getCell(colB, rowB);
					    		acum1++;
					    		
			    				if(curCell == op)
				    				acumOP++;
					    		else if(board.isEmptyAndAccesibleCell(colB, rowB))
					    		{
				    				acumEMA++;
				    				provCol = colB;
					    		}
				    			else
				    			{
				    				result = false;
				    				break;
				    			}
					    		
		    					if(acum1 == objective1 && acumOP == objectiveOP && acumEMA == objectiveEMA)
	    						{
		    						result = true;
		    						colSelected = provCol;
	    							break;
	    						}   					
			    			}
			    		}
			    		else
						{
							acumOP = 0;
						}
			    		if(result)
		        			break;
	        		}
	        		
	        		acumOP = 0;
	        		
					if(result)
	        			break;
	        	}
	        		        		        			        		
	        		return result;
    		}
    		
    		/**
    		 * Same procedure as findDiagonalThreat3, walking toward column-1 and row+1 instead.
    		 */
    		private boolean findDiagonalThreat4(int player)
    		{    			
    			int op = player;
        		
        		boolean result = false;
        		
        		int acumOP = 0;
	        	int objectiveEMA = 2;
	        	int objectiveOP = chipsToWin - 2;
	        	int objective1 = chipsToWin + 1;
	        		        	
	        	for(int row = 0; row < board.getNumberOfRows(); row++)
	        	{
	        		for(int col = 0; col < board.getNumberOfColumns(); col++)
	        		{
	        			int curCell = board.getCell(col, row);
			    		
			    		if(board.isEmptyAndAccesibleCell(col, row))
			    		{
			    			int acum1 = 1;
			    			int provCol = col;
			    			int acumEMA = 1;
	    					
			    			for(int i = 2, colB = col - 1, rowB = row + 1; i <= objective1; i++, colB--, rowB++)
			    			{	
			    				curCell = board.getCell(colB, rowB);
					    		acum1++;
					    		
			    				if(curCell == op)
				    				acumOP++;
					    		else if(board.isEmptyAndAccesibleCell(colB, rowB))
					    		{
				    				acumEMA++;
				    				provCol = colB;
					    		}
				    			else
				    			{
				    				result = false;
				    				break;
				    			}
					    		
		    					if(acum1 == objective1 && acumOP == objectiveOP && acumEMA == objectiveEMA)
	    						{
		    						result = true;
		    						colSelected = provCol;
	    							break;
	    						}   					
			    			}
			    		}
			    		else
						{
							acumOP = 0;
						}
			    		if(result)
		        			break;
	        		}
	        		
	        		acumOP = 0;
	        		
					if(result)
	        			break;
	        	}
	        		        		        			        		
	        		return result;
    		}    		    		
    	}
    	    	
    	
    	/**
    	 * Runnable driven by its own thread: it repaints the view and steps the falling chip. Its
    	 * flags are also read and written from the UI thread and by GameField methods.
    	 */
    	private class Refresco extends Object implements Runnable
		{
			private GameField gameField;
			private Context context;
			/**
			 * Set by pauseGame and cleared by continueGame; while set, run skips animation and
			 * repaint, and onDraw returns early.
			 */
			private boolean paused;
			/**
			 * Milliseconds slept between passes: 100 normally, 40 while a chip falls.
			 */
			private int sleepTime;
			
			private Point startPoint;
			private Point endPoint;
			private float stepX;
			private float stepY;
			/**
			 * totalSteps and currentStep pace the fall; startAnimationMoveChip sets both.
			 */
			private int totalSteps;
			private int currentStep;
			private static final int SLEEP_TIME_FALLING = 40;
			private static final int SLEEP_TIME_NORMAL = 100;
			/**
			 * True during a fall; onTouchEvent ignores board input while it is set, and finishMove
			 * clears it.
			 */
			private boolean movingChip;
			private boolean continueWithNextPlayer;
						
			private Point pointIni;
			private Point pointEnd;
			private int currentAnimation;
			
			public Refresco(GameField gameField, Context context)
			{
				this.gameField = gameField;
				this.context = context;
				this.sleepTime = SLEEP_TIME_NORMAL;				
			}
			
			/**
			 * The loop ends once the game is finished; it sleeps on every pass, paused or not.
			 */
			public void run() 
	    	{	    		
	    		// Sleeps on every pass whether paused or not, so the loop sees gameFinished within
	    		// one sleep interval.
	    		while(!gameField.gameFinished)
	    		{	    		    		
					if(!paused)
					{
						if(movingChip)
							moveChip();
						
						// postInvalidate is the call that schedules onDraw from a thread other
						// than the UI thread.
						gameField.postInvalidate();
			    	}
					
					try
					{
						Thread.sleep(sleepTime);
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
	    		}	    		
	    	}	    	
	    	
	    	/**
	    	 * Blocks whichever thread calls it for the given number of milliseconds.
	    	 */
	    	public void esperar(int milisecs)
			{
				try
				{
					Thread.sleep(milisecs);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
	    	
	    	/**
	    	 * Posts one last repaint, which onDraw skips once paused is set.
	    	 */
	    	public void pauseGame()
			{
				gameField.postInvalidate();
	    		paused = true;
			}

			public void continueGame()
			{
				paused = false;
			}
			
			/**
			 * Sets up a straight fall from the chip's current position to its landing point,
			 * provided a chip is held. The end keeps the same X, and its Y is the destination
			 * minus half the chip's height. The step sizes are the distance divided by totalSteps;
			 * the loop then switches to the 40 ms pace.
			 */
			private void startAnimationMoveChip()
			{
				if(chipTouched)
				{
					
					int iniX = (int) selectedChip.getX();
					int iniY = (int) selectedChip.getY();			
										
					pointIni = new Point(iniX, iniY);
										
					int endX = iniX;					
					int endY = (int) selectedChip.getYDestinyOnBoard();
					// For example, a destination Y of 600 and a chip height of 80 give an end Y of
					// 560.
					endY = (int) (endY - ((float)selectedChip.getControlHeight()/2));
					
					pointEnd = new Point(endX, endY);
					
					currentStep = 0;
					totalSteps = calcNumSteps(pointIni.x, pointIni.y, pointEnd.x, pointEnd.y);
					
					// A fall shorter than one step unit gives 0 steps; this makes it at least 1
					// before the step sizes are computed.
					if(totalSteps <= 0)
					{
						totalSteps = 1;
					}
										
					float diffX = pointEnd.x - pointIni.x;
					float diffY = pointEnd.y - pointIni.y;
										
					if(diffX != 0)			
						stepX = diffX/totalSteps;
					else
						stepX = 0;
					
					if(diffY != 0)
						stepY = diffY/totalSteps;
					else
						stepY = 0;
					
					movingChip = true;
					
					sleepTime = SLEEP_TIME_FALLING;
				}
			}
			
			/**
			 * While currentStep <= totalSteps, each pass moves the chip by one step, so the chip
			 * moves totalSteps + 1 times. The following pass sets Y to the exact board destination
			 * and calls finishMove on this thread.
			 */
			private void moveChip()
			{
				float nextPosX, newY;
				
				if(currentStep <= totalSteps)
				{					
					nextPosX = selectedChip.getX() + stepX;
					newY = selectedChip.getY() + stepY;
					
					selectedChip.setXY(nextPosX, newY);						
				}
				else
				{					
					selectedChip.setY(selectedChip.getYDestinyOnBoard());
					finishMove();
				}
				
				currentStep++;
			}
			
			/**
			 * Uses the axis distance when the points share a row or a column, otherwise the
			 * straight-line distance, then divides by 20 dip with integer division. A drop from Y
			 * 100 to Y 500 with 20 dip = 30 pixels gives 400 / 30 = 13 steps, so stepY is about
			 * 30.8. Identical points yield 0.
			 */
			private int calcNumSteps(float iniX, float iniY, float endX, float endY)
			{
				float distance = 0;
				
				if(iniY == endY)
				{
					distance = Math.abs(endX - iniX);
				}
				
				if(iniX == endX)
				{
					distance = Math.abs(endY - iniY);
				}
				
				if(distance != 0)
				{
					distance = (int) distance / dip.getDipHeight(20);
				}
				else
				{
					float catetoX = Math.abs(endX - iniX);
					float catetoY = Math.abs(endY - iniY);
					
					distance = (float) Math.sqrt((catetoX*catetoX) + (catetoY*catetoY)); 
					distance = (int) distance / dip.getDipHeight(20);
				}
				
				return (int) distance;
			}			
	    }
	}
}
