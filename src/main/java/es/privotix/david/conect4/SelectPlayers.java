/*
 * Lets the user set up a local two-player match. On creation it loads the last saved choices from
 * the "settings" preferences into the name fields and radio groups. When Continue is pressed it
 * reads the widgets back, saves them to the same store, and starts Game with every choice passed
 * as an intent extra. The fields are the state shared by the three steps: displayPreferences fills
 * them from storage, startGame overwrites them from the widgets, and savePreferences writes them
 * out. For that reason startGame must read every widget before it calls savePreferences.
 */
package es.privotix.david.conect4;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;

public class SelectPlayers extends Activity {
	
	/**
	 * These defaults hold only until displayPreferences replaces them in onCreate. Each one equals
	 * the default used when reading the store, so a first launch and an empty store show the same
	 * choices.
	 */
	int numberOfPlayers = 2;
	String player1Name = "";
	String player2Name = "";
	int player1Color = 1;
	int player2Color = 2;
	int difficulty = 1;
	boolean sound;
	int boardColumns = 7;
	int boardRows = 6;
	boolean player2Human;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.selectplayers);
		
		// Must run after setContentView, because it looks up widgets in the inflated layout; any
		// earlier and findViewById would find nothing.
		displayPreferences();
		
		Button btnContinue = (Button)findViewById(R.id.btnContinue);
		
		btnContinue.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				startGame();
			}
		});			

	}
	
	/**
	 * Each radio group is read by the id of its checked button. getCheckedRadioButtonId returns -1
	 * when nothing is checked, which lands in the default branch, so every setting gets a value
	 * even if the form was never touched.
	 */
	private void startGame() {
		EditText editP1 = (EditText)findViewById(R.id.editP1);
		player1Name = editP1.getText().toString();
		
		EditText editP2 = (EditText)findViewById(R.id.editP2);
		player2Name = editP2.getText().toString();
		
		RadioGroup rbAux = (RadioGroup)findViewById(R.id.rdgPlayer2);
		int value = rbAux.getCheckedRadioButtonId();
		
		switch (value) {
			case R.id.rbP2CPU:
				player2Human = false;
				break;
			case R.id.rbP2Human:
				player2Human = true;
				break;
			default:
				player2Human = false;
				break;
		}
		
		RadioGroup rdgDifficulty = (RadioGroup)findViewById(R.id.rdgDifficulty);
		value = rdgDifficulty.getCheckedRadioButtonId();
		
		switch (value) {
			case R.id.rbEasy:
				difficulty = 1;
				break;
			case R.id.rbNormal:
				difficulty = 2;
				break;
			default:
				difficulty = 1;
				break;
			
		}
		
		RadioGroup rdgSound = (RadioGroup)findViewById(R.id.rdgSound);
		value = rdgSound.getCheckedRadioButtonId();
		
		switch (value) {
			case R.id.rbSoundOn:
				sound = true;
				break;
			case R.id.rbSoundOff:
				sound = false;
				break;
			default:
				sound = true;
				break;
		}
		
		// Only two board sizes exist, columns by rows 7x6 or 8x7; any other id falls back to 7x6.
		RadioGroup rdgBoard = (RadioGroup)findViewById(R.id.rdgBoard);
		value = rdgBoard.getCheckedRadioButtonId();
		
		switch (value) {
			case R.id.rb76:
				boardColumns = 7;
				boardRows = 6;
				break;
			case R.id.rb87:
				boardColumns = 8;
				boardRows = 7;
				break;
			default:
				boardColumns = 7;
				boardRows = 6;
				break;
		}
		
		// Colour buttons map in order to the numbers 1 to 8. With nothing checked, player 1 falls
		// back to 1 and player 2 to 2, so the two defaults differ.
		RadioGroup rdgColor1 = (RadioGroup)findViewById(R.id.rdgColor1);
		value = rdgColor1.getCheckedRadioButtonId();
		
		switch (value) {
		case R.id.rbColor1_1:
			player1Color = 1;
			break;
		case R.id.rbColor1_2:
			player1Color = 2;
			break;
		case R.id.rbColor1_3:
			player1Color = 3;
			break;
		case R.id.rbColor1_4:
			player1Color = 4;
			break;
		case R.id.rbColor1_5:
			player1Color = 5;
			break;
		case R.id.rbColor1_6:
			player1Color = 6;
			break;
		case R.id.rbColor1_7:
			player1Color = 7;
			break;
		case R.id.rbColor1_8:
			player1Color = 8;
			break;
		default:
			player1Color = 1;
			break;
		}
		
		
		RadioGroup rdgColor2 = (RadioGroup)findViewById(R.id.rdgColor2);
		value = rdgColor2.getCheckedRadioButtonId();
		
		switch (value) {
		case R.id.rbColor2_1:
			player2Color = 1;
			break;
		case R.id.rbColor2_2:
			player2Color = 2;
			break;
		case R.id.rbColor2_3:
			player2Color = 3;
			break;
		case R.id.rbColor2_4:
			player2Color = 4;
			break;
		case R.id.rbColor2_5:
			player2Color = 5;
			break;
		case R.id.rbColor2_6:
			player2Color = 6;
			break;
		case R.id.rbColor2_7:
			player2Color = 7;
			break;
		case R.id.rbColor2_8:
			player2Color = 8;
			break;
		default:
			player2Color = 2;
			break;
		}
		
		// Always 2 on this screen. Saving it as 2 means the numberOfPlayers >= 2 check in
		// displayPreferences passes on the next visit.
		numberOfPlayers = 2;
		
		savePreferences();
		
		// These three values are read with a default of 1 but are neither edited nor saved here;
		// they are only forwarded to Game.
		SharedPreferences settings = getSharedPreferences("settings", 0);
		int cardDesign = settings.getInt("cardDesign", 1);
		int deckDesign = settings.getInt("deckDesign", 1);
		int animationSpeed = settings.getInt("animationSpeed", 1);
		
		Intent intent;
		
		intent = new Intent(this, Game.class);
		intent.putExtra("player1Name", player1Name);
		intent.putExtra("player2Name", player2Name);
		intent.putExtra("player1Color", player1Color);
		intent.putExtra("player2Color", player2Color);
		intent.putExtra("difficulty", difficulty);
		intent.putExtra("boardColumns", boardColumns);
		intent.putExtra("boardRows", boardRows);
		intent.putExtra("sound", sound);
		intent.putExtra("numberOfPlayers", numberOfPlayers);
		intent.putExtra("player2Human", player2Human);
		intent.putExtra("cardDesign", cardDesign);
		intent.putExtra("deckDesign", deckDesign);
		intent.putExtra("animationSpeed", animationSpeed);
		
		// Calling finish before startActivity still starts Game, because finish only schedules
		// this activity's destruction; it also keeps this form off the back stack.
		finish();
		
		startActivity(intent);
	}
	
	/**
	 * Writes the current fields under the same keys that displayPreferences reads. commit writes
	 * synchronously, so the values are stored before Game is launched.
	 */
	private void savePreferences() {
		SharedPreferences settings = getSharedPreferences("settings",0);
		SharedPreferences.Editor editor = settings.edit();
		
		editor.putInt("numberOfPlayers", numberOfPlayers);
		editor.putString("player1Name", player1Name);
		editor.putString("player2Name", player2Name);
		editor.putInt("player1Color", player1Color);
		editor.putInt("player2Color", player2Color);
		editor.putInt("difficulty", difficulty);		
		editor.putInt("boardColumns", boardColumns);
		editor.putInt("boardRows", boardRows);
		editor.putBoolean("sound", sound);		
		editor.putBoolean("player2Human", player2Human);
		
		editor.commit();	
	}
	
	/**
	 * Loads the fields first, then pushes them into the widgets. For example, a stored difficulty
	 * of 2 checks Normal, as does any value other than 1; likewise any boardColumns other than 7
	 * checks the 8x7 button.
	 */
	private void displayPreferences() {
		SharedPreferences settings = getSharedPreferences("settings", 0);
		RadioGroup rbAux;
		
		numberOfPlayers = settings.getInt("numberOfPlayers", 2);
		player1Name = settings.getString("player1Name", "");
		player2Name = settings.getString("player2Name", "");
		player1Color = settings.getInt("player1Color", 1);
		player2Color = settings.getInt("player2Color", 2);
		difficulty = settings.getInt("difficulty", 1);
		sound = settings.getBoolean("sound", true);
		boardColumns = settings.getInt("boardColumns", 7);
		boardRows = settings.getInt("boardRows", 6);
		player2Human = settings.getBoolean("player2Human", false);
	
		EditText editP1 = (EditText)findViewById(R.id.editP1);
		editP1.setText(player1Name);
		
		EditText editP2 = (EditText)findViewById(R.id.editP2);
		editP2.setText(player2Name);	
		
		// The player-2 group is set only when at least two players are stored; otherwise it keeps
		// whatever the layout gives it.
		if (numberOfPlayers >= 2) {
			rbAux = (RadioGroup)findViewById(R.id.rdgPlayer2);
			
			if (player2Human) {
				rbAux.check(R.id.rbP2Human);
			} else {
				rbAux.check(R.id.rbP2CPU);
			}
		}
		
		rbAux = (RadioGroup)findViewById(R.id.rdgDifficulty);
		
		if (difficulty == 1) {
			rbAux.check(R.id.rbEasy);
		} else {
			rbAux.check(R.id.rbNormal);
		}
		
		rbAux = (RadioGroup)findViewById(R.id.rdgSound);
		if (sound) {
			rbAux.check(R.id.rbSoundOn);
		} else {
			rbAux.check(R.id.rbSoundOff);
		}
		
		rbAux = (RadioGroup)findViewById(R.id.rdgBoard);
		
		if (boardColumns == 7) {
			rbAux.check(R.id.rb76);
		} else {
			rbAux.check(R.id.rb87);
		}
		
		rbAux = (RadioGroup)findViewById(R.id.rdgColor1);
		
		// A stored colour outside 1 to 8 checks the first button for player 1 and the second for
		// player 2, matching the fallbacks in startGame.
		switch (player1Color) {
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
		
		rbAux = (RadioGroup)findViewById(R.id.rdgColor2);
		
		switch (player2Color) {
		case 1: rbAux.check(R.id.rbColor2_1);
			break;
		case 2: rbAux.check(R.id.rbColor2_2);
			break;
		case 3: rbAux.check(R.id.rbColor2_3);
			break;
		case 4: rbAux.check(R.id.rbColor2_4);
			break;
		case 5: rbAux.check(R.id.rbColor2_5);
			break;
		case 6: rbAux.check(R.id.rbColor2_6);
			break;
		case 7: rbAux.check(R.id.rbColor2_7);
			break;
		case 8: rbAux.check(R.id.rbColor2_8);
			break;
		default: rbAux.check(R.id.rbColor2_2);
			break;	
		}
	}	

}
