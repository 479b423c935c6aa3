package es.privotix.david.conect4;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.util.ArrayList;

public class GameBT extends Activity {
    private Display display;
	private Dip dip;
	
	private int numberOfRows;
	private int numberOfColumns;
	
	private int difficulty;
	private int player1Color;
	private int player2Color;
	private String player1Name;
	private String player2Name;
	private boolean sound;
	
	private Vibrator vibratorService;
	private AdView adView;
	
	protected GameField gameField;
	
	private boolean serverMode;
	
	
	// Bluetooth variables
    private String address;
    
    private int yourPlayerId;
    private int opponentPlayerId;
        
    // Intent request codes
    public static final int REQUEST_CONNECT_DEVICE = 11;   
    public static final int REQUEST_ENABLE_BT = 69;
    public static final int REQUEST_DISCOVERABILITY = 12;
    
    // Android variables for bluetooth
    private BluetoothAdapter mBluetoothAdapter = null;
   
    // For buffer manipulation usage
    private StringBuffer mOutStringBuffer;
    
    // Max time the device will made available after pressed 'Find devices'
    public final static int TIME_BLUETOOTH_ENABLED = 300;
    
    // Message types sent from the BluetoothCommService Handler
    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_READ = 2;
    public static final int MESSAGE_WRITE = 3;
    public static final int MESSAGE_DEVICE_NAME = 4;
    public static final int MESSAGE_TOAST = 5;
    public static final int MESSAGE_PLAYER_NAME = 6;
    public static final int MESSAGE_TYPE_MOVE = 17;
    public static final int MESSAGE_TYPE_NAME = 10;
    public static final int MESSAGE_TYPE_CURRENTPLAYER = 16;
    public static final int MESSAGE_TYPE_COLOR = 14;    
    public static final int MESSAGE_TYPE_ORDER = 11;
    public static final String MESSAGE_ORDER_SHOWSTARTBUTTON = "showstartbutton";
    public static final String MESSAGE_ORDER_START_GAME = "startgame";
    public static final String MESSAGE_ORDER_START_BLOCK = "startblock";
    public static final String MESSAGE_ORDER_HIDECONTROLS = "hidecontrols";
    
    // Key names received from the BluetoothCommService Handler
    public static final String DEVICE_NAME = "device_name";
    public static final String TOAST = "toast";

	
    // Array to save the sent and received messages
    private ArrayList<String> mCommArrayList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
         
        Bundle extras = getIntent().getExtras();
		boolean player2Human = true;
		
		// Recover Player
		sound = extras.getBoolean("sound");
		difficulty = extras.getInt("difficulty");
		player1Name = extras.getString("player1Name");
		player2Name = extras.getString("player2Name");
		player1Color = extras.getInt("player1Color");
		player2Color = extras.getInt("player2Color");
		numberOfColumns = extras.getInt("boardColumns");
		numberOfRows = extras.getInt("boardRows");
		
		// Four chips in a line win. checkIfWins compares counts against this value.
		int chipsToWin = 4; //number of chips in row to win
		
		serverMode = extras.getBoolean("server");
		
		// The client controls player 0 and the server controls player 1. Every id sent over the
		// link and every turn check in onTouchEvent depends on this mapping.
		if(!serverMode) {
			yourPlayerId = 0;
			opponentPlayerId = 1;
		} else {
			yourPlayerId = 1;
			opponentPlayerId = 0;
		}
	
		// Bluetooth init
		bluetoothInit();
		
		display = getWindowManager().getDefaultDisplay();
		
		/**
        * create a Dip object from the height and width of the main display
        **/
        
        dip = new Dip(display.getHeight(), display.getWidth());
        
        /**
        * create the main ViewGroup reference from our XML Main design
        **/
        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup dlgView = (ViewGroup)inflater.inflate(R.layout.gamefield, null);
        
    	// The game always has two players, and player 2 is treated as human because the opponent
    	// is a remote person.
    	gameField = new GameField(this, dip, 2, player2Human, player1Name,
								player2Name, player1Color, player2Color,
								numberOfRows, numberOfColumns, chipsToWin);
    	
    	dlgView.addView(gameField,0);
    	
    	
    	// Add view from the game field
    	setContentView(dlgView);
    	
    	// Create the adView (advertising)
    	adView = new AdView(this, AdSize.BANNER, "ca-app-pub-0000000000000000/0000000000");
        adView.setGravity(Gravity.TOP);
    	FrameLayout flayout = (FrameLayout)findViewById(R.id.mainLayOut);
    	flayout.addView(adView);
    	AdRequest adRequest = new AdRequest();
    	adView.loadAd(adRequest);
    	
    	Button btnFind = (Button) findViewById(R.id.btnFind);
    	
    	if(serverMode) {
    		btnFind.setText(getResources().getString(R.string.clickheretoactivatebluetooth));
    		hideLabels();
    	} else {
    		btnFind.setText(getResources().getString(R.string.clickheretofinddevices));
    	}
    	
    	btnFind.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	GameBT.this.btnFind_click();
            }
        });
    	
    	Button btnStart = (Button) findViewById(R.id.btnStart);
    	
    	btnStart.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	GameBT.this.beginGameBluetooth();
            }
        });
	}

	@Override
	protected void onStart() {
		super.onStart();
		
        // If BT is not on, request that it be enabled.
        bluetoothEnable();
        
	}
	
	@Override
    protected void onResume() {
        super.onResume();

          // Service state 0 means it has not been started yet. Starting it only from that state
          // prevents a restart on every resume, which would drop an existing connection.
          if (mCommService != null) {
              // Only if the state is none (0) the service hasn't been started yet
              if (mCommService.getState() == BluetoothCommService.STATE_NONE) {
                // Start the Bluetooth communication service
                mCommService.start();
              }
        }
    }

	/**
	 * REQUEST_DISCOVERABILITY is never used with startActivityForResult, so only these two request
	 * codes reach here.
	 */
	protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case REQUEST_CONNECT_DEVICE:
	        if (resultCode == Activity.RESULT_OK) {
	            // Get the device MAC address
	            address = data.getExtras()
	                 .getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
	            // Get the device name
	            String name = data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_NAME);
	            // Get the BluetoothDevice object
	            BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
	            // Attempt to connect to the device
	            mCommService.connect(device);
	         }
            break;
        case REQUEST_ENABLE_BT:
        	// When the request to enable Bluetooth returns
	        if (resultCode == Activity.RESULT_OK) {
	        	// User has switched on bluetooth, begin the connection
	        	bluetoothSetupCommunications();
	        } else {
	            // User did not enable Bluetooth or an error occurred
	            Toast.makeText(this, R.string.bt_not_enabled_leaving, Toast.LENGTH_SHORT).show();
	            // Without Bluetooth the activity cannot do anything, so it closes.
	            finish();
	        }
        }
		
    }
	
	/**
	 * The opponent's name goes into the slot the peer controls: player 2 on the client and player
	 * 1 on the server.
	 */
	private void saveEnemyPlayersName(String pName) {
		if(!serverMode) {
			player2Name = pName;
		} else {
			player1Name = pName;
		}
	}
    
    private void showStartButton() {
    	Button btn = (Button)this.findViewById(R.id.btnStart);
    	btn.setVisibility(View.VISIBLE);
    }
    
    private void hideFindButton() {
    	Button btn = (Button)this.findViewById(R.id.btnFind);
    	btn.setVisibility(View.GONE);
    }
    
    private void hideStartButton() {
    	Button btn = (Button)this.findViewById(R.id.btnStart);
    	btn.setVisibility(View.GONE);
    }
    
    private void hideLabels() {
    	TextView txtLabel1 = (TextView)this.findViewById(R.id.txtInfoBT);
    	TextView txtLabel2 = (TextView)this.findViewById(R.id.txtInfoBT2);
    	txtLabel1.setVisibility(View.GONE);
    	txtLabel2.setVisibility(View.GONE);
    }
    
    private void bluetoothInit() {
    	// Bluetooth setup
		// Get local Bluetooth adapter
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		
		// If the adapter is null, then Bluetooth is not supported
	    if (mBluetoothAdapter == null) {
	        Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_LONG).show();
	        // finish() does not stop the rest of onCreate, so the code that follows still runs
	        // with a null adapter until the activity is torn down.
	        finish();
	    }
    }
    
    private void bluetoothEnable() {
    	// Bluetooth setup
    	// If BT is not on, request that it be enabled.
        if (!mBluetoothAdapter.isEnabled()) {
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
        // Otherwise, setup the session
        }else {
	        // The service is created only once. onStart runs again after each return to the
	        // activity, and recreating the service would discard its connection.
	        if (mCommService == null){
	        	bluetoothSetupCommunications();
        	}
    	}
    }
    
    /**
     * The controls are hidden on the peer before the local game starts. startGame then sends the
     * names, the starting player and the start order in that sequence.
     */
    private void beginGameBluetooth() {
    	hideStartButton();
    	sendMessageBluetooth(yourPlayerId, MESSAGE_TYPE_ORDER, MESSAGE_ORDER_HIDECONTROLS);
    	
    	// Start the game
		gameField.startGame();
    }
    
    private void sendMoveByBT(int col) {
    	sendMessageBluetooth(yourPlayerId, MESSAGE_TYPE_MOVE, String.valueOf(col));
    }
    
    /**
	 * Send the name and color via Bluetooth
	 */
	private void sendNameBlueTooth() {
		// Each side sends the name and colour of the player it controls, matching the id mapping
		// set in onCreate.
		String playerName;
		int playerColor;
		
		if(!serverMode) {
			playerName = player1Name;
			playerColor = player1Color;
		} else {
			playerName = player2Name;
			playerColor = player2Color;
		}
			
		sendMessageBluetooth(yourPlayerId, MESSAGE_TYPE_NAME, playerName);
		sendMessageBluetooth(yourPlayerId, MESSAGE_TYPE_COLOR, playerColor+"");
	}
	
	private BluetoothCommService mCommService=null;
	private void bluetoothSetupCommunications() {
        // Initialize the array to store the sent and received messages
        mCommArrayList = new ArrayList<String>();

        // Initialize the BluetoothCommService to perform bluetooth connections
        mCommService = new BluetoothCommService(this, mHandler);

        // Initialize the buffer for outgoing messages
        mOutStringBuffer = new StringBuffer("");
    }    
    
    /*
     * Listeners to interact with the form
     */
    private void btnFind_click() {
    	if(serverMode) {
    		ensureDiscoverable();
    	} else {
    		// Launch the DeviceListActivity to see devices and do scan
            Intent serverIntent = new Intent(this, DeviceListActivity.class);
            startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
    	}
    }
    
    /**
     * Make device discoverable by other devices
     */
    private void ensureDiscoverable() {
        // If the adapter is already discoverable no request is made, so the user is not asked
        // again.
        if (mBluetoothAdapter.getScanMode() !=
            BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
            Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
            discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, TIME_BLUETOOTH_ENABLED);
            startActivity(discoverableIntent);
        }
    }
    
    /**
     * Sends a message from Android to the other device
     * @param messageTypeConstant Is the field that identifies the type of message
     * (see static constants at the beginning of the file)
     * @param message is the content string of the message
     */
    private void sendMessageBluetooth(int idPlayer, int messageTypeConstant, String message) {
        // Check that we're actually connected (state 3) before trying anything
        if (mCommService.getState() != BluetoothCommService.STATE_CONNECTED) {
            Toast.makeText(this, R.string.not_connected, Toast.LENGTH_SHORT).show();
            return;
        }

        // Check that there's actually something to send
        if (message.length() > 0) {
            // Get the message bytes and tell the BluetoothCommService to write
        	StringBuilder sb = new StringBuilder();
        	// The id and type are appended as decimal text with no separator, so the receiver
        	// relies on fixed widths: one digit for the id, two for the type.
        	sb.append(idPlayer);
        	sb.append(messageTypeConstant);
        	sb.append(message);
        	byte[] send = sb.toString().getBytes();
            mCommService.write(send);

            // Reset out string buffer to zero
            mOutStringBuffer.setLength(0);
            
            // Wait between messages
        	try {
				// The pause keeps consecutive writes from reaching the peer as one read. The
				// reader treats each read as a single message, so two writes merged into one
				// buffer would be parsed as one. It blocks the calling thread, which is often the
				// UI thread, for half a second per message.
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
        }
    }
    
    
    /**
	 * It reads the messages coming from bluetooth
	 * @param messageText contains the text of the message
	 */
	private void readMessageBluetooth(String messageText) {
		// Wire format is one digit of player id, two digits of message type, then the payload,
		// e.g. "017" + "3" is player 0, type 17 (move), column 3. This only parses because every
		// type constant has exactly two digits and the id is 0 or 1.
		int playerId = Integer.parseInt(messageText.substring(0, 1));
    	int messageType = Integer.parseInt(messageText.substring(1, 3));
    	String message = messageText.substring(3);
    	
		switch(messageType) {
    	case MESSAGE_TYPE_NAME:
    		// Receive name
    		gameField.players.get(playerId).setDrawableToOriginal();
    		gameField.players.get(playerId).setName(message);
    		gameField.players.get(playerId).writeName();
    		
    		break;
    	case MESSAGE_TYPE_COLOR:
    		// Receive color
    		gameField.players.get(playerId).setColor(Integer.valueOf(message));
			// The stack is rebuilt with the received colour, and the turn marker is placed again
			// because its position depends on the stack.
			gameField.updateStack(playerId);
    		break;
    	case MESSAGE_TYPE_MOVE:
    		// Receive move (insert chip)
    		gameField.opponentMove(Integer.parseInt(message));
    		
    		break;
    	case MESSAGE_TYPE_CURRENTPLAYER:
    		// Focus on the player who starts
    		gameField.setCurrentPlayer(Integer.parseInt(message));
    		break;
    	case MESSAGE_TYPE_ORDER:
    		// Receive order
    		if(message.equalsIgnoreCase(MESSAGE_ORDER_START_GAME)) {
    			// On the receiving side the block starts with isFirst true, so this device also
    			// sends its own name and colour and shows its controls. Only the server sends the
    			// starting player and the start orders, so the client never sends them back.
    			gameField.startBlock(true);
    		} else if(message.equalsIgnoreCase(MESSAGE_ORDER_START_BLOCK)) {
    			gameField.startBlock(false);
    		} else if(message.equalsIgnoreCase(MESSAGE_ORDER_SHOWSTARTBUTTON)) {
    			// Only the server gets a Start button. The client's request is ignored there,
    			// which keeps the game start with the server.
    			if(serverMode) {
    				hideFindButton();
    				showStartButton();
	    		}
        	} else if(message.equalsIgnoreCase(MESSAGE_ORDER_HIDECONTROLS)) {
        		hideFindButton();
        		hideStartButton();
        		hideLabels();
        	}
    	}
	}
	
	public void onBackPressed() {
    	AlertDialog.Builder alert = new AlertDialog.Builder(this);

    	alert.setMessage(getResources().getString(R.string.doyouwanttoquitthegame));

    	alert.setPositiveButton(getResources().getString(R.string.yes),
                new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int whichButton) {
    			finishGame();
        	}
        });
    	
        alert.setNegativeButton(getResources().getString(R.string.no), null);
        alert.show();
    }
	
	public void finishGame() {
		// Code here executing when OK button clicked
		gameField.gameFinished = true;
		finish();
		releaseResources();
	}
	
	/**
	 * A game that is left ends its refresh thread and its Bluetooth link.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		gameField.gameFinished = true;
		if (mCommService != null) {
			mCommService.stop();
		}
	}
	
    protected void releaseResources() {
		try {
			
			// The refresh thread is paused before the bitmaps are freed, so it does not invalidate
			// the view while they are being released. The thread ends on its next pass.
			gameField.refresh.pauseGame();
			gameField.board.releaseBitmap();
    		gameField.btnAgain.releaseBitmap();
    		gameField.pointsP1.releaseBitmap();
    		gameField.pointsP2.releaseBitmap();
    		if (gameField.symbolP1 != null) {
    			gameField.symbolP1.releaseBitmap();
    		}
    		if (gameField.symbolP2 != null) {
    			gameField.symbolP2.releaseBitmap();
    		}
    		gameField.turnShape.releaseBitmap();
    		
	    	for(int i=0;i<gameField.players.size();i++) {
	    		gameField.players.get(i).releaseBitmap();
	    	}
	    	
	    	if (gameField.mpFall != null) {
	            if (gameField.mpFall.isPlaying()) {
	            	gameField.mpFall.stop();
	            }
	            gameField.mpFall.release();
	            gameField.mpFall = null;
	        }
	        
	        if (gameField.mpWin != null) {
	            if (gameField.mpWin.isPlaying()) {
	            	gameField.mpWin.stop();
	            }
	            gameField.mpWin.release();
	            gameField.mpWin = null;
	        }
	        
	        if (gameField.mpLose != null) {
	            if (gameField.mpLose.isPlaying()) {
	            	gameField.mpLose.stop();
	            }
	            gameField.mpLose.release();
	            gameField.mpLose = null;
	        }
	    	
	    	// Any exception while releasing is logged and the rest of the cleanup is skipped.
	    	Runtime.getRuntime().gc();
	        finish();
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
	}
	
	private void saveStatistics(int winner, int difficulty, boolean isHumanP2) {
		int loser;
		// Any winner other than 0, for example 1, makes player 0 the loser.
		if(winner==0) {
			loser = 1;
		} else {
			loser = 0;
		}
		
		saveStatisticsLoser(loser, difficulty, isHumanP2);
		saveStatisticsWinner(winner, difficulty, isHumanP2);
	}
	
	private void saveStatisticsLoser(int loser, int difficulty, boolean isHumanP2) {
		int value;
		// Carga el archivo con los datos
		
		SharedPreferences preferences = getSharedPreferences("statistics", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit(); //to update file
		
		// Only difficulties 1 and 2 are counted. Any other difficulty, or a loser that is neither
		// 0 nor 1, commits an unchanged file.
		if(loser==0) {
			// Ha perdido el jugador 1
		
			switch(difficulty) {
				case 1:
					value = preferences.getInt("p1EasyLost",0);
					value++;
					editor.putInt("p1EasyLost",value);
				break;
				case 2:
					value = preferences.getInt("p1MediumLost",0);
					value++;
					editor.putInt("p1MediumLost",value);
				break;
			}
			
		} else if(loser==1) {
			// Ha perdido el jugador 2
			if(!isHumanP2) {
				// El jugador 2 es la CPU
				switch(difficulty) {
					case 1:
						value = preferences.getInt("cpuEasyLost",0);
						value++;
						editor.putInt("cpuEasyLost",value);
					break;
					case 2:
						value = preferences.getInt("cpuMediumLost",0);
						value++;
						editor.putInt("cpuMediumLost",value);
					break;
				}
			} else {
				// El jugador 2 es Humano
				switch(difficulty) {
					case 1:
						value = preferences.getInt("p2EasyLost",0);
						value++;
						editor.putInt("p2EasyLost",value);
					break;
					case 2:
						value = preferences.getInt("p2MediumLost",0);
						value++;
						editor.putInt("p2MediumLost",value);
					break;
				}
			}
		}

		editor.commit();
	}
	
	private void saveStatisticsWinner(int winner, int difficulty, boolean isHumanP2) {
		int value;
		// Carga el archivo con los datos
		
		SharedPreferences preferences = getSharedPreferences("statistics", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit(); //to update file
		
		// The counters use the same key scheme as the loser method. A win and a loss are two
		// separate commits.
		if(winner==0) {
			// Ha ganado el jugador 1
		
			switch(difficulty) {
				case 1:
					value = preferences.getInt("p1EasyWon",0);
					value++;
					editor.putInt("p1EasyWon",value);
				break;
				case 2:
					value = preferences.getInt("p1MediumWon",0);
					value++;
					editor.putInt("p1MediumWon",value);
				break;
			}
			
		} else if(winner==1) {
			// Ha ganado el jugador 2
			if(!isHumanP2) {
				// El jugador 2 es la CPU
				switch(difficulty) {
					case 1:
						value = preferences.getInt("cpuEasyWon",0);
						value++;
						editor.putInt("cpuEasyWon",value);
					break;
					case 2:
						value = preferences.getInt("cpuMediumWon",0);
						value++;
						editor.putInt("cpuMediumWon",value);
					break;
				}
			} else {
				// El jugador 2 es Humano
				switch(difficulty) {
					case 1:
						value = preferences.getInt("p2EasyWon",0);
						value++;
						editor.putInt("p2EasyWon",value);
					break;
					case 2:
						value = preferences.getInt("p2MediumWon",0);
						value++;
						editor.putInt("p2MediumWon",value);
					break;
				}
			}
		}

		editor.commit();
	}
	
	
	
	// BLUETOOTH COMUNICATIONS
    
    // The Handler that gets information back from the BluetoothCommService
    private final Handler mHandler = new Handler() {
    	@Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MESSAGE_STATE_CHANGE:
                switch (msg.arg1) {
                case BluetoothCommService.STATE_CONNECTED:
                	// The message log is cleared on every new connection, so entries from a
                	// previous session never mix with the current one.
                	mCommArrayList.clear();                    	
                	// Each side sends this as soon as it connects, but only the server acts on it
                	// (see readMessageBluetooth). This makes the server the only side that can
                	// press Start.
                	sendMessageBluetooth(yourPlayerId, MESSAGE_TYPE_ORDER, MESSAGE_ORDER_SHOWSTARTBUTTON);
                    break;
                }
                break;
            case MESSAGE_WRITE:
                byte[] writeBuf = (byte[]) msg.obj;
                // construct a string from the buffer
                String writeMessage = new String(writeBuf);
                mCommArrayList.add("Me: " + writeMessage);
                break;
            case MESSAGE_READ:
            	// It constructs a string from the valid bytes in the buffer and processes it
                byte[] readBuf = (byte[]) msg.obj;
                // Only the first arg1 bytes of the buffer are valid, so the string is cut to that
                // length and stale bytes from a reused buffer are left out.
                String readMessage = new String(readBuf, 0, msg.arg1);
                mCommArrayList.add(readMessage);
                try {
					// Errors from a malformed message, such as a short string or a non-numeric
					// field, are caught here, so a bad packet is logged and skipped and does not
					// end the activity.
					readMessageBluetooth(readMessage);
				} catch (Exception e) {
					e.printStackTrace();
				}
                break;
                              
            case MESSAGE_TOAST:
                Toast.makeText(getApplicationContext(), msg.getData().getString(TOAST), Toast.LENGTH_SHORT).show();
                break;
            }
        }
    };
	
	
	/**
	 * GameField is the drawing view that owns the board, the players, the sounds and the refresh
	 * thread. Its state is shared between the UI thread and the Refresco thread.
	 */
	private class GameField extends View {
		
		/**
		 * The largest number of chips one player may hold on the board.
		 */
		private static final int MAX_NUMBER_OF_CHIPS = 24;
		
		/**
		 * The WIDTH constants are fractions of the screen width passed to the Dip-based controls.
		 * For example, 0.97 makes the board 97% of the width.
		 */
		private static final float WIDTH_PANEL_INFO = 0.7f;
		private static final float WIDTH_STACK = 0.14f;
		private static final float WIDTH_PLAYER = 0.4f;
		private static final float WIDTH_CHIP8 = 0.11f;
		private static final float WIDTH_CHIP7 = 0.12f;
		private static final float WIDTH_BUTTON_AGAIN = 0.26f;
		private static final float WIDTH_POINTS = 0.19f;
		private static final float WIDTH_TURNSHAPE = 0.162f;
		private static final float WIDTH_BOARD = 0.97f;
		
		private int internalCounter = 0;
		
		private int numberOfPlayers;
		
		private Board board;
		private Boton btnAgain;
		
		private int topPositionDisplay;
		private int topPosPlayers; //top position of players 1 and 2
		
		
		private ArrayList<Player> players = null;
		private int currentPlayer;
		
		private ControlObject turnShape;
		private ControlObject pointsP1;
		private ControlObject pointsP2;
		private ControlObject symbolP1;
		private ControlObject symbolP2;
		private int colorPlayer1, colorPlayer2;

		private Context context;
		
		private Refresco refresh;
		
		private volatile boolean gameFinished;
		
		private boolean chipTouched; //true if the user touched a chip
		private Chip selectedChip; //the selected chip by the player in his turn
		
		private float widthChip;
		private int chipsToWin; //number of chips in row to win
		
		private MediaPlayer mpFall = null;
		private MediaPlayer mpWin = null;
		private MediaPlayer mpLose = null;
		
		
		// Constructor
		public GameField(Context context, Dip dip, int numberOfPlayers, boolean player2Human,
							String player1Name, String player2Name, int player1Color,
							int player2Color, int numberOfRows, int numberOfColumns, int chipsToWin) {
		
			super(context);
			setFocusable(true);
			this.context = context;
			
			mpFall = MediaPlayer.create(context, R.raw.caida);
			mpWin = MediaPlayer.create(context, R.raw.win);
			mpLose = MediaPlayer.create(context, R.raw.lose);

			this.colorPlayer1 = player1Color;
			this.colorPlayer2 = player2Color;
			this.chipsToWin = chipsToWin;
			gameFinished = false;
			int drawableBoard;
			// Column counts other than 7 or 8 fall back to the 7-column chip width and board
			// image.
			if(numberOfColumns==7) {
				widthChip = WIDTH_CHIP7;
				drawableBoard = R.drawable.tableroazul;
			} else if(numberOfColumns==8) {
				widthChip = WIDTH_CHIP8;
				drawableBoard = R.drawable.tableroneon;
			} else {
				widthChip = WIDTH_CHIP7;
				drawableBoard = R.drawable.tableroazul;
			}
			
			board = new Board(context, dip, drawableBoard,
					WIDTH_BOARD, //width of board
					numberOfRows, numberOfColumns);

			turnShape = new ControlObject(context, dip, R.drawable.turno, WIDTH_TURNSHAPE);
			btnAgain = new Boton(context, dip, R.drawable.again_off1, WIDTH_BUTTON_AGAIN,
					"", R.color.cblack, R.drawable.again_on);
			pointsP1 = new ControlObject(context, dip, R.drawable.points, WIDTH_POINTS);
			pointsP2 = new ControlObject(context, dip, R.drawable.points, WIDTH_POINTS);
			
			// The board starts 50 dip below the top, leaving room for the banner ad.
			topPositionDisplay = dip.getDipHeight(50);
			
			// Center the board on the screen
			board.centerInScreen(0, dip.getScreenHeight());
			board.setY(topPositionDisplay);
			
			// Set top positions for the players. It's the same that the board plus margin
			topPosPlayers = board.getRectBoard().bottom + dip.getDipHeight(18);
			
			// Init the players
			players = new ArrayList<Player>();
			players.add(new Player(context, dip, R.drawable.playerempty, WIDTH_PLAYER,
									topPosPlayers, true, 0, numberOfPlayers, player1Name, player1Color));
			
			players.add(new Player(context, dip, R.drawable.playerempty, WIDTH_PLAYER,
					topPosPlayers, player2Human, 1, numberOfPlayers, player2Name, player2Color));
			
			this.numberOfPlayers = numberOfPlayers;
			
			// Init Stack
			players.get(0).setStack(new Stack(context, dip, R.drawable.pila1, WIDTH_STACK, colorPlayer1));
			players.get(1).setStack(new Stack(context, dip, R.drawable.pila2, WIDTH_STACK, colorPlayer2));
			
			// Init Player shapes
			int drawableSymbol2;
			
			if(players.get(1).isHuman()) {
				drawableSymbol2 = R.drawable.humano;
			} else {
				drawableSymbol2 = R.drawable.android;
			}
			
			players.get(0).setSymbol(new ControlObject(context, dip, R.drawable.humano, WIDTH_STACK));
			players.get(1).setSymbol(new ControlObject(context, dip, drawableSymbol2, WIDTH_STACK));
			
			// Init player 1
			players.get(0).writeName();
			players.get(0).setX(board.getX()+dip.getDipWidth(20));
			players.get(0).setY(topPosPlayers);
			
			players.get(0).getStack().setY(topPosPlayers+dip.getDipHeight(20));
			players.get(0).getStack().setX(board.getX()+dip.getDipWidth(30));
			
			//symbol
			players.get(0).getSymbol().setY(topPosPlayers+dip.getDipHeight(20));
			players.get(0).getSymbol().setX(board.getX()+dip.getDipWidth(30));
			
			float p1StackX = players.get(0).getStack().getX();
			// The points box sits 10 dip to the right of the stack. It uses getDipHeight for a
			// horizontal gap, as the original code does.
			pointsP1.setX(p1StackX+players.get(0).getStack().getControlWidth()+dip.getDipHeight(10));
			pointsP1.setY(topPosPlayers+dip.getDipHeight(30));
			
			
			
			// Init player 2
			players.get(1).writeName();
			players.get(1).setX((dip.getScreenWidth()/2)+dip.getDipWidth(10));
			players.get(1).setY(topPosPlayers);
			
			
			players.get(1).getStack().setY(topPosPlayers+dip.getDipHeight(20));
			players.get(1).getStack().setX((dip.getScreenWidth()/2)+dip.getDipWidth(20));
			//symbol
			players.get(1).getSymbol().setY(topPosPlayers+dip.getDipHeight(20));
			players.get(1).getSymbol().setX((dip.getScreenWidth()/2)+dip.getDipWidth(20));
			
			float p2StackX = players.get(1).getStack().getX();
			pointsP2.setX(p2StackX+players.get(1).getStack().getControlWidth()+dip.getDipHeight(10));
			pointsP2.setY(topPosPlayers+dip.getDipHeight(30));
			
			
			
			
			// Init turn shape
			float coordYForTurnShape = players.get(0).getStack().getY();
			// The turn marker is raised by 1.5% of the stack height. For example, a 100 px stack
			// puts it 1.5 px higher.
			coordYForTurnShape -= 0.015*players.get(0).getStack().getHeight();
			turnShape.setY(coordYForTurnShape);
			
			// Init btnAgain
			btnAgain.centerInScreen(topPositionDisplay, dip.getScreenHeight());
			
			// Start Thread and the refresh thread
			refresh = new Refresco(this, context);
	        // The refresh thread starts here, from the constructor, and loops until the game is
	        // finished. pauseGame only stops its drawing.
	        new Thread(refresh).start();
	        
	        // The controls stay hidden until the first block starts, which happens once the peer
	        // is connected.
	        showHideGameControls(false);
		}
		
		private void showHideGameControls(boolean visibility) {
			// The "again" button is always hidden here, whatever the visibility argument is.
			btnAgain.setVisible(false);
			
			board.setVisible(visibility);
			turnShape.setVisible(visibility);
			
			players.get(0).setVisible(visibility);
			players.get(1).setVisible(visibility);
			
			players.get(0).getStack().setVisible(visibility);
			players.get(1).getStack().setVisible(visibility);
			
			players.get(0).getSymbol().setVisible(visibility);
			players.get(1).getSymbol().setVisible(visibility);
			
			pointsP1.setVisible(visibility);
			pointsP2.setVisible(visibility);
		}
		
		private void updateStack(int playerId) {
			// A new stack is always built from the pila1 image, even for player 1, whose stack
			// first used pila2.
			players.get(playerId).setStack(new Stack(context, dip, R.drawable.pila1, WIDTH_STACK,
					players.get(playerId).getColor()));
			
			players.get(playerId).getStack().setY(topPosPlayers+dip.getDipHeight(20));;
			
			if(playerId==0) {
				players.get(playerId).getStack().setX(board.getX()+dip.getDipWidth(30));
			} else {
				players.get(playerId).getStack().setX((dip.getScreenWidth()/2)+dip.getDipWidth(20));
			}
			paintTurn();
		}
		
		private void endGame() {
			gameFinished = true;
		}
		
		/**
		 * Random a player to begin the new block (or at start game)
		 */
		private void setRandomCurrentPlayer() {
			// The value can only be 0 or 1. Only the server's value matters, because it sends it
			// to the client.
			currentPlayer = (int) (Math.random() * players.size());
	        paintTurn(); // Paint the turn marker
		}
		
		/**
		 * Paints the turn shape on the board indicating the player to make the move
		 */
		private void paintTurn() {
			// The marker is shifted left by 10% of the current player's stack width. For a 60 px
			// stack that is 6 px.
			float coordX = players.get(currentPlayer).getStack().getX();
			coordX -= players.get(currentPlayer).getStack().getControlWidth()*0.1f;
			turnShape.setX(coordX);
		}
		
		/**
		 * Start the game: choose the player who begins and start the first block
		 */
		private void startGame() {
			GameBT.this.gameField.setRandomCurrentPlayer();
			
			startBlock(true);
		}
		
		/**
		 * Set the current player to start a new block
		 * @param currentPlayerNumb
		 */
		private void setCurrentPlayer(int currentPlayerNumb) {
			currentPlayer = currentPlayerNumb;
			paintTurn();
		}
		
		/**
		 * Starts a new chip block (a new round in the game if we are in a 2-player game)
		 * @param isFirst Indicates if it is the first block or not
		 */
		private void startBlock(boolean isFirst) {
			// Clearing the board and both players' chips starts a fresh round. Points are kept.
			board.resetMatrix();
			board.setLocked(false);
			
			players.get(0).getChips().clear();
			players.get(1).getChips().clear();
			board.setDrawableToOriginal();
			btnAgain.setVisible(false);
			
			// Paint the score when was the first block (the others players need to be conected)
			if(isFirst) {
				// This send the name and the color in order to be shown in the other device by bluetooth
				sendNameBlueTooth();
				
				showHideGameControls(true);
			}
			// Only the server sends the starting player and the block orders. The client receives
			// them in readMessageBluetooth; its again button asks the server for a new block.
			if(serverMode) {
				if(isFirst) {
					// Send by bluetooth to the other device the ID of the player who starts
					sendMessageBluetooth(yourPlayerId, MESSAGE_TYPE_CURRENTPLAYER, String.valueOf(this.currentPlayer));
					
					sendMessageBluetooth(yourPlayerId, MESSAGE_TYPE_ORDER, MESSAGE_ORDER_START_GAME);
				} else {
					// This send the order of start the new block via bluetooth.
					sendMessageBluetooth(yourPlayerId, MESSAGE_TYPE_ORDER, MESSAGE_ORDER_START_BLOCK);
				}
			}
		}
		
		/**
		 * Defines the end of the block and shows it on the screen
		 * @param winner The number of the player (can be 0 or 1) who's the winner
		 */
		private void endBlock(int winner) {
			// The statistics are saved on both devices, each from its own point of view of player
			// 2 being human.
			saveStatistics(winner, difficulty, players.get(1).isHuman());
			String textWinner = "";
			
			textWinner += players.get(winner).getName()+" "+GameBT.this.getResources().getString(R.string.wins);  
			
			// Information message
			board.setText(textWinner, dip.getDipWidth(20), dip.getDipWidth(20), dip.getDipHeight(50), R.color.cyellow);
			
			btnAgain.setVisible(true);
			board.setLocked(true);
			
			// Add Points to player
			players.get(winner).setPoints(players.get(winner).getPoints()+1);
			
			// Update panels of properties
			pointsP1.setDrawableToOriginal();
			pointsP1.setText("" + players.get(0).getPoints(), dip.getDipWidth(12), 0, dip.getDipWidth(10), R.color.cwhite);
			
			pointsP2.setDrawableToOriginal();
			pointsP2.setText("" + players.get(1).getPoints(), dip.getDipWidth(12), 0, dip.getDipWidth(10), R.color.cwhite);
		}
		
		
		/**
		 * Move operation of the other player requests from outside this class
		 * @param col Column where was inserted the chip
		 */
		private void opponentMove(int col) {
			// The chip uses the colour of the opponent player id, not the current player, but
			// fallTheChip records it under currentPlayer. The two must match when this is called.
			selectedChip = new Chip(context, dip,
					R.drawable.ficha1, //image
					widthChip, //width of the chip
					players.get(opponentPlayerId).getColor(), //color
					board.getRectBoard(), //rectangle contaitment
					board.getNumberOfColumns(), //number of columns
					board.getNumberOfRows()); //number of rows
			
			selectedChip.setColumn(col);
			
			// The chip will be shown
			chipTouched = true;
			
			fallTheChip();
		}
		
		/**
		 * Finish the moving and change the player
		 */
		private void finishMove() {
			// Move operation finished
			
			try {
				// A clone is stored so that the next selectedChip can be reused without moving
				// chips already placed.
				players.get(currentPlayer).getChips().add((Chip) selectedChip.clone());
			} catch (CloneNotSupportedException e) {
				
				e.printStackTrace();
			}
			
			
			chipTouched = false;
			
			// Stop moving the chip
			refresh.movingChip = false;
			
			// Set the normal speed
			refresh.sleepTime = Refresco.SLEEP_TIME_NORMAL;
			
			// Change player
			nextPlayer();
		}
		
		private void nextPlayer() {
			
			int opponent, yours;
			yours = GameBT.this.yourPlayerId;
			opponent = GameBT.this.opponentPlayerId;
			
			
			// Ckeck if there is winner
			if(!checkIfWins(currentPlayer)) {
				// Change player
				if(board.IsAnyEmptyCell()) {
					// Move to next player 
					currentPlayer++;
					
					// With two players the turn wraps around: 0, 1, 0, and so on.
					if (currentPlayer > numberOfPlayers-1) {
						currentPlayer = 0;
					}
					// Paint turn
					paintTurn();
					
					
					
				} else {
					// Begin new block
					startBlock(false); // isFirst = false
				}
	    	} else {
	    		// The player currentPlayer wins
	    		
	    		if(players.get(currentPlayer).isHuman()) {
	    			// Because both players are human, the win sound plays for whichever side wins.
	    			mpWin.start();
	    		} else {
	    			mpLose.start();
	    		}
	    		endBlock(currentPlayer);
	    	}
		}
		
		private int getNumberOfHumanPlayers() {
			int result = 0;
			for(Player player: players) {
				if(player.isHuman()) {
					result++;
				}
			}
			
			return result;
		}
		
		
		/**
		 * Atender el dibujado del graphics
		 */
		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			
			// Once paused or finished nothing is drawn, so released bitmaps are never painted.
			if(gameFinished || refresh.paused) {
				return;
			}
			
			internalCounter++;
			
			canvas.save();
			
			// Paint chips
			for(Player player: players) {
				for(Chip chip: player.getChips()) {
					canvas.drawBitmap(chip.getBitmap(), chip.getX(), chip.getY(), null);
				}
			}
			
			// Paint selected touched chip
			if(chipTouched) {
				canvas.drawBitmap(selectedChip.getBitmap(), selectedChip.getX(), selectedChip.getY(), null);
			}
			
			// Paint board
			if(board.isVisible()) {
				canvas.drawBitmap(board.getBitmap(), board.getX(), board.getY(), null);
			}
			
			// Paint players
			for(Player player: players) {
				if(player.isVisible()) {
					canvas.drawBitmap(player.getBitmap(), player.getX(), player.getY(), null);
				}
			}
			
			// Paint Turn Shape
			if(turnShape.isVisible()) {
				canvas.drawBitmap(turnShape.getBitmap(), turnShape.getX(), turnShape.getY(), null);
			}
			
			// Paint stacks and symbol
			if(players.get(0).getStack().isVisible()) {
				canvas.drawBitmap(players.get(0).getStack().getBitmap(),
		         		  players.get(0).getStack().getX(), players.get(0).getStack().getY(),
		         		  null);
				canvas.drawBitmap(players.get(0).getSymbol().getBitmap(),
		         		  players.get(0).getSymbol().getX(), players.get(0).getSymbol().getY(),
		         		  null);
			}
			if(players.get(1).getStack().isVisible()) {
				canvas.drawBitmap(players.get(1).getStack().getBitmap(),
		         		  players.get(1).getStack().getX(), players.get(1).getStack().getY(),
		         		  null);
				canvas.drawBitmap(players.get(1).getSymbol().getBitmap(),
		         		  players.get(1).getSymbol().getX(), players.get(1).getSymbol().getY(),
		         		  null);
			}
			
			
			
			
			// info points & symnbols
			if(pointsP1.isVisible()) {
				canvas.drawBitmap(pointsP1.getBitmap(), pointsP1.getX(), pointsP1.getY(), null);
			}
			if(pointsP2.isVisible()) {
				canvas.drawBitmap(pointsP2.getBitmap(), pointsP2.getX(), pointsP2.getY(), null);
			}
			
			// Paint buttons when it is necessary
			if(btnAgain.isVisible()) {
				canvas.drawBitmap(btnAgain.getBitmap(), btnAgain.getX(), btnAgain.getY(), null);
			}
			
			
			canvas.restore();
			
			// The counter wraps around after 1000 frames to stay bounded.
			if(internalCounter>1000) {
				internalCounter=0;
			}
		}
		
				
		
	    /**
		 * Listener to threat the touch of the buttons and the screen
		 */
		@Override
		public synchronized boolean onTouchEvent(MotionEvent event) {
			
			int eventaction = event.getAction();

			float X = event.getX();
			float Y = event.getY();
			
			// Choose a chip with the whole controls
			if(!gameFinished && !refresh.movingChip && currentPlayer==GameBT.this.yourPlayerId) { //to avoid user click again while the chip is falling
				switch (eventaction) {
			    	case MotionEvent.ACTION_DOWN:
			    		// Touch Screen
			    		// Create Chip
			    		
			    		if(!board.isLocked() && !chipTouched // Only if any chip is already touched
			    				&& board.isTouched(X,Y)) { // Only if where touch is the board
			    			
			    			// Create the Chip with correct properties
			    			selectedChip = new Chip(context, dip,
		    						R.drawable.ficha1, //image
		    						widthChip, //width of the chip
		    						players.get(currentPlayer).getColor(), //color
		    						board.getRectBoard(), //rectangle contaitment
		    						board.getNumberOfColumns(), //number of columns
		    						board.getNumberOfRows()); //number of rows
			    			chipTouched = true;
			    		}
			    		
			    		break;
			    		
			    	case MotionEvent.ACTION_MOVE:
			    		// moving: 
			    		if(chipTouched) {
			    			selectedChip.setXOnBoard(X);
			    			selectedChip.setY(board.getY());
			    		}
			    		
			    		break;
			    	case MotionEvent.ACTION_UP:
			    		// touch up
			    		
			    		if(chipTouched) {
			    			
			    			// The column is sent before the local animation, so the peer starts
			    			// its own drop while this one is still animating.
			    			sendMoveByBT(selectedChip.getColumn());
			    			fallTheChip();
			    			
			    		}
			
			    		break;
			    		
			    } // end switch eventaction
			} // end if
			
			// The again button is checked for every touch action, whatever the turn state, and it
			// starts a new block on both devices.
			if(btnAgain.isTouched(X, Y)) { // Game Again
				startBlock(false); //isFirst=false
				if(!serverMode) {
					sendMessageBluetooth(yourPlayerId, MESSAGE_TYPE_ORDER, MESSAGE_ORDER_START_BLOCK);
				}
			}
			
			
			
			return true; // indicates we processed the event
		
		} //end onTouchEvent
		
		
		private void fallTheChip() {
			int col = selectedChip.getColumn();
			// A negative row or one past the last row means the column is full. The move is then
			// dropped without sending anything new, although the column has already been sent to
			// the peer.
			int row = board.getFirstEmptyCell(col);
			
			// Check possible error
			if(row < 0 || row >= board.getNumberOfRows()) {
				// The column is filled
				return;
			}
			
			selectedChip.setRow(row);
			
			// The cell is filled before the animation, so checkIfWins sees the chip once the fall
			// ends.
			board.fillCell(col, row, currentPlayer);
				
			// Start the animation
			mpFall.start();
			refresh.startAnimationMoveChip();
		}
		
		/**
		 * Checks if a player has connected chipsToWin chips
		 * @param player 0 or 1
		 * @return True if this player has connected chipsToWin chips
		 */
		private boolean checkIfWins(int player) {

			boolean result = false;
			int objective = chipsToWin;
			int acum = 0;
			int contaVacios = 0;
			
			/**
			 * Check horizontally: for each row
			 */
			for(int row=board.getNumberOfRows()-1; row>=0 ; row--) {
				contaVacios = 0;
				for(int col=0; col < board.getNumberOfColumns(); col++) {
					// The scan runs from the bottom row up, and an all-empty row ends it because
					// no row above it can hold chips.
					if(board.getCell(col, row) == player) {
						acum++;
						if(acum==objective) {
							result = true;
							break;
						} 
					} else {
						acum = 0; //se reinicia el contador 
						if(board.getCell(col, row)== Board.EMPTY_CELL) { // empty cell
							contaVacios++;
						}
					}
				}
					
				acum = 0; //se reinicia el contador cada final de fila
				
				if(!result) {
					// seguimos con otra fila
				} else {
					break;
				}
				
				if(contaVacios == board.getNumberOfColumns()) {
					// todas las celdas vacias, entonces no seguimos
					break;
				}
			}
			
			
			/**
			 * Check vertically: for each column
			 */
			acum = 0;
			if(!result) {
				columnScan:
				for(int col=0; col < board.getNumberOfColumns(); col++) {
					for(int row=board.getNumberOfRows()-1; row>=0 ; row--) {
						
						if(board.getCell(col, row) == player) {
							acum++;
							if(acum==objective) {
								result = true;
								break columnScan;
							} 
						} else {
							acum = 0; //se reinicia el contador
							
							// Scanning up a column stops at the first empty cell, because chips
							// stack from the bottom.
							if(board.getCell(col, row)== Board.EMPTY_CELL) { // empty cell
								break;
							}
						}
					}
					
					acum = 0; //se reinicia el contador cada final de columna
				}
			}

			
			/**
			 * Check diagonally: from left to right
			 */
			acum = 0;
			if(!result) {
				// [a][a][a][c]
				// [a][a][c][ ]
				// [a][c][ ][ ]
				// [c][ ][ ][ ]
				diagonalScan:
				for(int row=0; row < board.getNumberOfRows(); row++) {
					for(int col=0; col < board.getNumberOfColumns(); col++) {
						
						if(board.getCell(col, row) == player) {
							acum++;
							
							// next diagonal element
							int row2 = row+1;
							int col2 = col+1;
							
							// Before the count reaches the objective, getCell is called past the
							// board edges, so it has to accept out-of-range indexes. Once the
							// count reaches the objective, continue skips the index increments and
							// the same cell is tested again.
							while(board.getCell(col2, row2) == player) {
								acum++;
								
								if(acum==objective) {
									result = true;
									continue;
								} 
								
								col2++;
								row2++;
							}
							
							if(!result) {
								acum = 0;
							} else {
								break diagonalScan;
							}
							
						}
						else {
							acum = 0; //se reinicia el contador
						}
					}
				} 
			}
			
			/**
			 * Check diagonally: from right to left
			 */
			acum = 0;
			if(!result) {
				diagonalScan:
				for(int row=0; row < board.getNumberOfRows(); row++) {
					for(int col=board.getNumberOfColumns()-1; col >= 0; col--) {
						
						if(board.getCell(col, row) == player) {
							acum++;
							
							// next diagonal element
							int row2 = row+1;
							int col2 = col-1;
							
							// This mirrors the left-to-right diagonal, with the column moving down
							// while the row moves up.
							while(board.getCell(col2, row2) == player) {
								acum++;
								
								if(acum==objective) {
									result = true;
									continue;
								} 
								
								col2--;
								row2++;
							}
							
							if(!result) {
								acum = 0;
							} else {
								break diagonalScan;
							}
							
						}
						else {
							acum = 0; //se reinicia el contador
						}
					}
				} 
			}
			
			
			return result;
		}
		
		
		/**
		 * Class on charge of refresh the screen
		 */
		private class Refresco implements Runnable {
									
			private Point pointIni;
			private Point pointEnd;
			private Point startPoint;
			private Point endPoint;
			private int currentStep;
			private int totalSteps;
			private float stepX;
			private float stepY;
			
			private boolean movingChip; //true if the system is moving the chips
			private boolean continueWithNextPlayer;
			
			private GameField gameField; //father, the game field class
			private Context context;
			private boolean paused;
			
			private static final int SLEEP_TIME_NORMAL = 100;
			private static final int SLEEP_TIME_FALLING = 40;
			
			private int sleepTime;

			
			/**
			 * constructor
			 * @param gameField father field of view
			 * @param context context of father
			 */
			public Refresco(GameField gameField, Context context) {
				
				this.gameField = gameField;
				this.context = context;
				sleepTime = SLEEP_TIME_NORMAL;
			}
			
			/**
			 * main loop
			 */
			@Override
			public void run() {
				// The main thread, until the game is finished
				while(!gameField.gameFinished) {
					
					// Refresh the view for each time
					if(!paused) {
						
						// The move and the invalidate run on this background thread. The UI thread
						// reads the same fields without synchronisation.
						if(movingChip) {
				    		
				    		// Move the chip
				    		moveChip();
				    	}
						
						// Refresh view
						gameField.postInvalidate();
					}
					
					// Sleeps on every pass, paused or not.
					esperar(sleepTime);

				} // end while
				
			}
			
			
			public void esperar(int milisecs) {
				try {
					Thread.sleep(milisecs);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
			
			
			
			/**
			 * Pauses the refresh of the view
			 */
			public void pauseGame() {
				// The view is invalidated once more before pausing, so the final frame is
				// requested.
				gameField.postInvalidate();
				paused = true;
			}
			
			public void continueGame() {
				paused = false;
				
				
			}
			
			
			
			////////////////////////////////////////////////////////////
			
			
		    private void startAnimationMoveChip() {
		    	// The animation only runs for a chip that was created by a touch or by
		    	// opponentMove.
		    	if(chipTouched) {
		    		// X
		    		int iniX = (int) selectedChip.getX();
					int iniY = (int) selectedChip.getY();
					pointIni = new Point(iniX, iniY);
					
					int endX = iniX;
					int endY = (int) selectedChip.getYDestinyOnBoard();
					// The end Y is the destination minus half the chip height.
					endY -= selectedChip.getControlHeight()/2.0f;
					pointEnd = new Point(endX, endY);
					
					
					currentStep = 0;
					totalSteps = calcNumSteps(pointIni.x, pointIni.y, pointEnd.x, pointEnd.y);
					
					// We have a very short route, so go directly
					if(totalSteps <= 0) {
						totalSteps = 1;
					}
					
					float diffX = pointEnd.x - pointIni.x;
					
					float diffY = pointEnd.y - pointIni.y;
					
					
					
					// We add the step taking into account the numbre of steps for the diff.
					// If there aren't difference, the step will be zero
					if(diffX != 0) {
						stepX = diffX / totalSteps;
					} else {
						stepX = 0f;
					}
					
					// Same for Y
					if(diffY != 0) {
						stepY = diffY / totalSteps;
					} else {
						stepY = 0f;
					}
					
					movingChip = true;
					sleepTime = SLEEP_TIME_FALLING;
		    	}
		    }
		    
		    
		    private void moveChip() {
		    	// totalSteps + 1 increments are applied, then the chip snaps to its destination on
		    	// the next tick, and finishMove runs.
		    	if(currentStep <= totalSteps) {
		    		// The chip have not finished the route
		    		
		    		
		    		float nextPosX = selectedChip.getX() + stepX;
		    		float nextPosY = selectedChip.getY() + stepY;
		    		
		    		selectedChip.setXY(nextPosX, nextPosY);
		    		
		    	} else {
		    		// The chip is on destination
		    		selectedChip.setY(selectedChip.getYDestinyOnBoard());
		    		
		    		// Finish the move
		    		finishMove();
		    	}
		    	
		    	currentStep++;
		    	
		    }
		    
		    
		    // CALCULATE NUMBER OF STEPS
		    
		    /**
		     * Method to calculate the number of steps to move from one point to another
		     * @param iniX x start coordinate
		     * @param iniY y start coordinate
		     * @param endX x end coordinate
		     * @param endY y end coordinate
		     * @return The number of steps
		     */
		    private int calcNumSteps(float iniX, float iniY, float endX, float endY) 
		    {
		    	int numSteps = 0;
		    	float distance = 0f;
		    	
		    	if(iniY == endY) {
		    		// Horizontal distance
		    		distance = Math.abs(endX - iniX);
		    	}
		    	
		    	if(iniX == endX) {
		    		// Vertical distance
		    		distance = Math.abs(endY - iniY);
		    	}
			    
		    	if(distance != 0) { 
		    		// One step per 20 dip of travel. For example, 300 px with 20 px per dip unit
		    		// gives 15 steps, which is 600 ms at 40 ms each.
		    		numSteps = (int) distance / dip.getDipHeight(20);
		    	} else {
		    		// Formula
		        	float xDifference = Math.abs(endX - iniX);
		        	float yDifference = Math.abs(endY - iniY);
		        	
		        	float lengthInPixels = (float)Math.sqrt(xDifference * xDifference + yDifference * yDifference);
		            
		            numSteps = (int)lengthInPixels / dip.getDipHeight(20); 
		    	}
		        
		        return numSteps;
		    }
		    
			
			
			////////////////////////////////////////////////////////////
		    
			
		}
	}
}
