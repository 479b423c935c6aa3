/*
 * First step of a Bluetooth match: the user chooses whether this device acts as server or client,
 * and Continue passes that choice to SelectPlayersBT2 as the "server" extra. The radio group
 * listener updates serverMode and makes the Continue button visible, so the choice is normally
 * made before continueGameOptions runs.
 */
package es.privotix.david.conect4;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;

public class SelectPlayersBT1 extends Activity {
	
	Button btnContinue;
	
	public static final int REQUEST_DISCOVERABILITY = 12;
	public static final int REQUEST_ENABLE_BT = 69;
	public static final int REQUEST_CONNECT_DEVICE = 11;
	private BluetoothAdapter mBluetoothAdapter = null;
	/**
	 * Holds false until a radio choice is made; the checked-change handler is the only code that
	 * writes it.
	 */
	boolean serverMode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.selectplayersbt1);
		
		btnContinue = (Button)findViewById(R.id.btnContinue);
		
		btnContinue.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				continueGameOptions();
			}
		});
		
		RadioGroup rdgPlayers = (RadioGroup)findViewById(R.id.rdgServer);
		
		rdgPlayers.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {	
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				checkedChangedUser();
		    }
		});
	}
	
	private void continueGameOptions() {
		Intent intent = new Intent(this, SelectPlayersBT2.class);
		intent.putExtra("server", serverMode);
		
		finish();
		startActivity(intent);
	}
	
	/**
	 * opValue records whether a known button was picked, 1 for server and 2 for client. The
	 * default case sets serverMode to true but leaves opValue at 0, so Continue is not revealed
	 * for an unknown id.
	 */
	private void checkedChangedUser() {
		int opValue = 0, value;
		RadioGroup rbAux = (RadioGroup)findViewById(R.id.rdgServer);
		value = rbAux.getCheckedRadioButtonId();
		
		switch (value) {
		case R.id.rbServer:
			serverMode = true;
			opValue = 1;
			break;
		case R.id.rbClient:
			serverMode = false;
			opValue = 2;
			break;
		default:
			serverMode = true;
			break;
		}
		
		if (opValue > 0) {
			Button btnContinue = (Button)findViewById(R.id.btnContinue);
			btnContinue.setVisibility(View.VISIBLE);
		}
	}
	
}
