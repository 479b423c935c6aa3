/*
 * Second step of a Bluetooth match. It reads the server or client choice passed in by
 * SelectPlayersBT1 and restores this device's player name and colour from the "settings"
 * preferences. On Start Game it saves them back and launches GameBT. Only the local player's slot
 * is filled: a client fills player 1, a server fills player 2, and the other name and colour go
 * out as empty and 0. Board size is fixed at 7x6 by the field defaults, and sound comes from the
 * shared settings store.
 */
package es.privotix.david.conect4;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;

public class SelectPlayersBT2 extends Activity {
	
	int numberOfPlayers = 2;
	String playerName = "";
	int playerColor;
	int boardColumns = 7;
	int boardRows = 6;
	boolean player2Human = true;
	boolean serverMode = true;
	
	ArrayAdapter mArrayAdapterBT;
	ListView lstDevices;
	BluetoothAdapter btAdapter;
	public static final int REQUEST_ENABLE_BT = 69;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.selectplayersbt2);
		
		// Requires the launching intent to carry extras; SelectPlayersBT1 always adds "server",
		// and if the key were missing getBoolean would return false.
		serverMode = getIntent().getExtras().getBoolean("server");
		
		displayPreferences();
		
		Button btnStartGame = (Button)findViewById(R.id.btnStartGame);
		
		btnStartGame.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				startGame();
			}
		});		
	}
	
	private void startGame() {
		String player1Name = "";
		String player2Name = "";
		int player1Color = 0;
		int player2Color = 0;
		int value;
		boolean sound;

		EditText editT = (EditText)findViewById(R.id.editPName);
		playerName = editT.getText().toString();
		
		// Example: in server mode with the name "Ana", the extras carry player2Name "Ana" and
		// player1Name "".
		if (!serverMode) {
			player1Name = playerName;
		} else {
			player2Name = playerName;
		}
		
		RadioGroup rbAux = (RadioGroup)findViewById(R.id.rdgColor1);
		value = rbAux.getCheckedRadioButtonId();
		
		// Uses the same 1-to-8 button order as the local setup screen; with nothing checked the
		// colour falls back to 1.
		switch (value) {
		case R.id.rbColor1_1: playerColor = 1;
			break;
		case R.id.rbColor1_2: playerColor = 2;
			break;
		case R.id.rbColor1_3: playerColor = 3;
			break;
		case R.id.rbColor1_4: playerColor = 4;
			break;
		case R.id.rbColor1_5: playerColor = 5;
			break;
		case R.id.rbColor1_6: playerColor = 6;
			break;
		case R.id.rbColor1_7: playerColor = 7;
			break;
		case R.id.rbColor1_8: playerColor = 8;
			break;
		default: playerColor = 1;
			break;	
		}
		
		if (!serverMode) {
			player1Color = playerColor;
		} else {
			player2Color = playerColor;
		}
		
		numberOfPlayers = 2;
		
		savePreferences();
		
		SharedPreferences settings = getSharedPreferences("settings", 0);
		// Sound is not chosen on this screen; it reuses the "sound" key that SelectPlayers saves,
		// defaulting to true when that key is absent.
		sound = settings.getBoolean("sound", true);
		
		Intent intent;
		
		intent = new Intent(this, GameBT.class);
		intent.putExtra("player1Name", player1Name);
		intent.putExtra("player2Name", player2Name);
		intent.putExtra("player1Color", player1Color);
		intent.putExtra("player2Color", player2Color);
		intent.putExtra("boardColumns", boardColumns);
		intent.putExtra("boardRows", boardRows);
		intent.putExtra("sound", sound);
		intent.putExtra("numberOfPlayers", numberOfPlayers);
		intent.putExtra("server", serverMode);
		
		finish();
		startActivity(intent);
	}
	
	/**
	 * Stores only playerName and playerColor. These keys are separate from the player1 and player2
	 * keys in SelectPlayers, so the local and Bluetooth setups remember their names and colours
	 * independently.
	 */
	private void savePreferences() {
		SharedPreferences settings = getSharedPreferences("settings",0);
		SharedPreferences.Editor editor = settings.edit();
		
		editor.putString("playerName", playerName);
		editor.putInt("playerColor", playerColor);
		
		editor.commit();	
	}
	
	private void displayPreferences() {
		SharedPreferences settings = getSharedPreferences("settings", 0);
		RadioGroup rbAux;
		
		playerName = settings.getString("playerName", "");
		playerColor = settings.getInt("playerColor", 1);
	
		EditText editPname = (EditText)findViewById(R.id.editPName);
		editPname.setText(playerName);
		
		rbAux = (RadioGroup)findViewById(R.id.rdgColor1);
		
		// A stored colour outside 1 to 8 checks the first button, matching the fallback in
		// startGame.
		switch (playerColor) {
		case 1: rbAux.check(R.id.rbColor1_1);
			break;
		case 2: rbAux.check(R.id.rbColor1_2);
			break;
		case 3: rbAux.check(R.id.rbColor1_3);
			break;
		case 4: rbAux.check(R.id.rbColor1_4);
			break;
		case 5: rbAux.check(R.id.rbColor1_5);
			break;
		case 6: rbAux.check(R.id.rbColor1_6);
			break;
		case 7: rbAux.check(R.id.rbColor1_7);
			break;
		case 8: rbAux.check(R.id.rbColor1_8);
			break;
		default: rbAux.check(R.id.rbColor1_1);
			break;	
		}
	}	

}
