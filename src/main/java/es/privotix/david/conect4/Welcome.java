/*
 * Entry menu: its buttons open the local setup, Bluetooth setup and statistics screens on top of
 * this one, which is never finished. The rate button gets LinkMovementMethod so links in its text
 * respond to taps.
 */
package es.privotix.david.conect4;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;

public class Welcome extends Activity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcome);
		
		Button btnPlay = (Button)findViewById(R.id.btnPlay);
		
		btnPlay.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				startGame();
			}
		});	
		
		Button btnStatistics = (Button)findViewById(R.id.btnStatistics);
		
		btnStatistics.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				showStatistics();
			}
		});		
		
		Button btnPlayBT = (Button)findViewById(R.id.btnPlayBT);
		
		btnPlayBT.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				startGameBT();
			}
		});	
		
		Button btnRate = (Button)findViewById(R.id.btnRate);
		
		btnRate.setMovementMethod(LinkMovementMethod.getInstance());
		
		// Runs at the end of every onCreate, including a recreation of this activity, so AutoPubli
		// is opened on top of the menu each time.
		startPubli();
	}
	  
	private void startPubli() {
		Intent intent = new Intent(this, AutoPubli.class);
		startActivity(intent);
	}
	
	private void startGame() {
		Intent intent = new Intent(this, SelectPlayers.class);
		startActivity(intent);
	}
	
	private void startGameBT() {
		Intent intent = new Intent(this, SelectPlayersBT1.class);
		startActivity(intent);
	}
	
	private void showStatistics() {
		Intent intent = new Intent(this, Statistics.class);
		startActivity(intent);
	}
}
