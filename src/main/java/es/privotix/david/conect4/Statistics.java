/*
 * Shows stored win and loss counts: loadStatistics reads twelve integers from the "statistics"
 * preferences and writes each into its TextView. They cover player 1, the CPU and player 2, each
 * at easy and medium level, with won and lost kept apart. Continue only closes the screen, since
 * this screen writes nothing.
 */
package es.privotix.david.conect4;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class Statistics extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.statistics);
		
		loadStatistics();
		
		Button btnContinue = (Button)findViewById(R.id.btnContinueStatistics);
		
		btnContinue.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void loadStatistics() {
		SharedPreferences ps = getSharedPreferences("statistics", 0);
		int value;
		TextView textView;
		
		// A missing key reads as 0, so a fresh install shows zeros. Appending "" turns the int
		// into text; TextView.setText(int) would instead treat the number as a string resource id.
		value = ps.getInt("p1EasyWon", 0);
		textView = (TextView)findViewById(R.id.txtP1EasyWon);
		textView.setText(value + "");
		
		value = ps.getInt("p1EasyLost", 0);
		textView = (TextView)findViewById(R.id.txtP1EasyLost);
		textView.setText(value + "");
		
		value = ps.getInt("p1MediumWon", 0);
		textView = (TextView)findViewById(R.id.txtP1MediumWon);
		textView.setText(value + "");
		
		value = ps.getInt("p1MediumLost", 0);
		textView = (TextView)findViewById(R.id.txtP1MediumLost);
		textView.setText(value + "");
		
		value = ps.getInt("cpuEasyWon", 0);
		textView = (TextView)findViewById(R.id.txtCPUEasyWon);
		textView.setText(value + "");
		
		value = ps.getInt("cpuEasyLost", 0);
		textView = (TextView)findViewById(R.id.txtCPUEasyLost);
		textView.setText(value + "");
		
		value = ps.getInt("cpuMediumWon", 0);
		textView = (TextView)findViewById(R.id.txtCPUMediumWon);
		textView.setText(value + "");
		
		value = ps.getInt("cpuMediumLost", 0);
		textView = (TextView)findViewById(R.id.txtCPUMediumLost);
		textView.setText(value + "");
		
		value = ps.getInt("p2EasyWon", 0);
		textView = (TextView)findViewById(R.id.txtP2EasyWon);
		textView.setText(value + "");
		
		value = ps.getInt("p2EasyLost", 0);
		textView = (TextView)findViewById(R.id.txtP2EasyLost);
		textView.setText(value + "");
		
		value = ps.getInt("p2MediumWon", 0);
		textView = (TextView)findViewById(R.id.txtP2MediumWon);
		textView.setText(value + "");
		
		value = ps.getInt("p2MediumLost", 0);
		textView = (TextView)findViewById(R.id.txtP2MediumLost);
		textView.setText(value + "");
	}
}
