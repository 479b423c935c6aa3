/*
 * Each test builds one screen with Robolectric, fed the intent the screen before it started, and
 * follows the next intent through the activity's shadow. Tests that begin at Welcome first take
 * the AutoPubli intent Welcome starts when it is created, so the next read is the button's intent.
 * The "settings" and "statistics" preferences are written, and new instances of the screens must
 * show the written values.
 */
package es.privotix.david.conect4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.text.Layout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * Each screen's job, reached through the intents that the screen before it starts.
 */
@RunWith(RobolectricTestRunner.class)
public class MenusTest {

	@Test
	public void welcomeOpensEachScreenAndRatesOnTheStore() {
		ActivityController<Welcome> controller = Robolectric.buildActivity(Welcome.class).setup();
		Welcome welcome = controller.get();
		// Welcome starts AutoPubli when it is created, and it does so again after recreate.
		assertEquals(AutoPubli.class.getName(), nextStarted(welcome).getComponent().getClassName());
		controller.recreate();
		welcome = controller.get();
		assertEquals(AutoPubli.class.getName(), nextStarted(welcome).getComponent().getClassName());

		// Each button starts one activity, read in the order clicked.
		welcome.findViewById(R.id.btnPlay).performClick();
		assertEquals(SelectPlayers.class.getName(), nextStarted(welcome).getComponent().getClassName());
		welcome.findViewById(R.id.btnStatistics).performClick();
		assertEquals(Statistics.class.getName(), nextStarted(welcome).getComponent().getClassName());
		welcome.findViewById(R.id.btnPlayBT).performClick();
		assertEquals(SelectPlayersBT1.class.getName(), nextStarted(welcome).getComponent().getClassName());

		// A tap on the link of Rate's text
		TextView rate = welcome.findViewById(R.id.btnRate);
		Layout layout = rate.getLayout();
		// One character into the first line and one pixel above its baseline, so the touch falls
		// on the link's text.
		float x = rate.getTotalPaddingLeft() + layout.getPrimaryHorizontal(1);
		float y = rate.getTotalPaddingTop() + layout.getLineBaseline(0) - 1;
		rate.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		rate.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
		// A down and up on the link starts a view intent for the store page.
		Intent store = nextStarted(welcome);
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=es.privotix.david.conect4", store.getDataString());
	}

	@Test
	public void autoPubliShowsOneAdAndClosesOnItsButtonOrAfterFiveSeconds() {
		// Ad i shows background i; indexes 2 and 5 share the same drawable.
		int[] backgrounds = {R.drawable.publioceanbattle, R.drawable.publiyourowninvaders,
				R.drawable.publicardescoba, R.drawable.publicardbrisca, R.drawable.publielescondite,
				R.drawable.publicardescoba, R.drawable.publicardtute, R.drawable.publifallinchiptour};
		int[] texts = {R.id.txtPubli1, R.id.txtPubli2, R.id.txtPubli3, R.id.txtPubli4,
				R.id.txtPubli5, R.id.txtPubli6, R.id.txtPubli7, R.id.txtPubli8};
		AutoPubli publi = Robolectric.buildActivity(AutoPubli.class).setup().get();

		// Exactly one of the eight texts is visible, and shown keeps its index.
		int shown = -1;
		for (int i = 0; i < texts.length; i++) {
			if (publi.findViewById(texts[i]).getVisibility() == View.VISIBLE) {
				assertEquals("one ad only", -1, shown);
				shown = i;
			}
		}
		assertTrue(shown >= 0);
		// On days of the month divisible by 3, the last ad, index 7, is the one shown.
		if (Calendar.getInstance().get(Calendar.DAY_OF_MONTH) % 3 == 0) {
			assertEquals(7, shown);
		}
		View layout = publi.findViewById(R.id.layoutPubli);
		assertEquals(backgrounds[shown], shadowOf(layout.getBackground()).getCreatedFromResId());

		// A touch beside the close button leaves the ad; a touch on it closes it
		View closeView = ((ViewGroup) layout).getChildAt(0);
		ControlObject close = ReflectionHelpers.getField(closeView, "closeX");
		closeView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, close.getX() - 5, close.getY() + 5, 0));
		assertFalse(publi.isFinishing());
		closeView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, close.getX() + 5, close.getY() + 5, 0));
		assertTrue(publi.isFinishing());

		publi = Robolectric.buildActivity(AutoPubli.class).setup().get();
		// Not closed at 4.9 s but closed by 5.1 s.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
		assertFalse(publi.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertTrue(publi.isFinishing());
	}

	@Test
	public void selectPlayersRestoresSavesAndStartsTheGame() {
		Welcome welcome = Robolectric.buildActivity(Welcome.class).setup().get();
		// Takes Welcome's ad intent, so the next one is Play's.
		nextStarted(welcome);
		welcome.findViewById(R.id.btnPlay).performClick();
		Intent toSelect = nextStarted(welcome);

		// Defaults on the first opening: CPU, Easy, sound on, 7×6 board, colours 1 and 2.
		SelectPlayers select = Robolectric.buildActivity(SelectPlayers.class, toSelect).setup().get();
		assertChecked(select, R.id.rdgPlayer2, R.id.rbP2CPU);
		assertChecked(select, R.id.rdgDifficulty, R.id.rbEasy);
		assertChecked(select, R.id.rdgSound, R.id.rbSoundOn);
		assertChecked(select, R.id.rdgBoard, R.id.rb76);
		assertChecked(select, R.id.rdgColor1, R.id.rbColor1_1);
		assertChecked(select, R.id.rdgColor2, R.id.rbColor2_2);

		((EditText) select.findViewById(R.id.editP1)).setText("Ann");
		((EditText) select.findViewById(R.id.editP2)).setText("Bob");
		((RadioGroup) select.findViewById(R.id.rdgPlayer2)).check(R.id.rbP2Human);
		((RadioGroup) select.findViewById(R.id.rdgDifficulty)).check(R.id.rbNormal);
		((RadioGroup) select.findViewById(R.id.rdgSound)).check(R.id.rbSoundOff);
		((RadioGroup) select.findViewById(R.id.rdgBoard)).check(R.id.rb87);
		((RadioGroup) select.findViewById(R.id.rdgColor1)).check(R.id.rbColor1_7);
		((RadioGroup) select.findViewById(R.id.rdgColor2)).check(R.id.rbColor2_8);
		select.findViewById(R.id.btnContinue).performClick();

		assertTrue(select.isFinishing());
		Intent toGame = nextStarted(select);
		assertEquals(Game.class.getName(), toGame.getComponent().getClassName());
		Bundle extras = toGame.getExtras();
		assertEquals("Ann", extras.getString("player1Name"));
		assertEquals("Bob", extras.getString("player2Name"));
		// The colour radios give 7 and 8, Normal gives difficulty 2, and rb87 gives 8 columns by 7
		// rows.
		assertEquals(7, extras.getInt("player1Color"));
		assertEquals(8, extras.getInt("player2Color"));
		assertEquals(2, extras.getInt("difficulty"));
		assertEquals(8, extras.getInt("boardColumns"));
		assertEquals(7, extras.getInt("boardRows"));
		assertFalse(extras.getBoolean("sound"));
		assertTrue(extras.getBoolean("player2Human"));

		// A new SelectPlayers shows the choices made before Continue.
		select = Robolectric.buildActivity(SelectPlayers.class, toSelect).setup().get();
		assertEquals("Ann", ((EditText) select.findViewById(R.id.editP1)).getText().toString());
		assertChecked(select, R.id.rdgPlayer2, R.id.rbP2Human);
		assertChecked(select, R.id.rdgDifficulty, R.id.rbNormal);
		assertChecked(select, R.id.rdgSound, R.id.rbSoundOff);
		assertChecked(select, R.id.rdgBoard, R.id.rb87);
		assertChecked(select, R.id.rdgColor1, R.id.rbColor1_7);
		assertChecked(select, R.id.rdgColor2, R.id.rbColor2_8);
	}

	@Test
	public void statisticsShowsEachCounterAndClosesOnContinue() {
		Welcome welcome = Robolectric.buildActivity(Welcome.class).setup().get();
		nextStarted(welcome);
		welcome.findViewById(R.id.btnStatistics).performClick();
		Intent toStatistics = nextStarted(welcome);
		String[] keys = {"p1EasyWon", "p1EasyLost", "p1MediumWon", "p1MediumLost", "cpuEasyWon",
				"cpuEasyLost", "cpuMediumWon", "cpuMediumLost", "p2EasyWon", "p2EasyLost",
				"p2MediumWon", "p2MediumLost"};
		int[] views = {R.id.txtP1EasyWon, R.id.txtP1EasyLost, R.id.txtP1MediumWon,
				R.id.txtP1MediumLost, R.id.txtCPUEasyWon, R.id.txtCPUEasyLost, R.id.txtCPUMediumWon,
				R.id.txtCPUMediumLost, R.id.txtP2EasyWon, R.id.txtP2EasyLost, R.id.txtP2MediumWon,
				R.id.txtP2MediumLost};

		// Each counter shows 0 before anything is written.
		Statistics statistics = Robolectric.buildActivity(Statistics.class, toStatistics).setup().get();
		for (int view : views) {
			assertEquals("0", ((TextView) statistics.findViewById(view)).getText().toString());
		}

		// Key i gets 10 + i, so p1EasyWon is 10 and p2MediumLost is 21. commit writes
		// synchronously before the screen reopens.
		SharedPreferences.Editor editor = statistics.getSharedPreferences("statistics", 0).edit();
		for (int i = 0; i < keys.length; i++) {
			editor.putInt(keys[i], 10 + i);
		}
		editor.commit();
		statistics = Robolectric.buildActivity(Statistics.class, toStatistics).setup().get();
		for (int i = 0; i < views.length; i++) {
			// The key serves as the failure message, so a mismatch names the counter.
			assertEquals(keys[i], "" + (10 + i), ((TextView) statistics.findViewById(views[i])).getText().toString());
		}

		statistics.findViewById(R.id.btnContinueStatistics).performClick();
		assertTrue(statistics.isFinishing());
	}

	@Test
	public void selectPlayersBT1ShowsContinueOnlyOnceAModeIsPicked() {
		// Server and client are each run through the same steps.
		for (boolean server : new boolean[] {true, false}) {
			Welcome welcome = Robolectric.buildActivity(Welcome.class).setup().get();
			nextStarted(welcome);
			welcome.findViewById(R.id.btnPlayBT).performClick();

			SelectPlayersBT1 bt1 = Robolectric.buildActivity(SelectPlayersBT1.class, nextStarted(welcome)).setup().get();
			Button btnContinue = bt1.findViewById(R.id.btnContinue);
			// Continue stays hidden until a mode is picked.
			assertFalse(btnContinue.isShown());
			((RadioGroup) bt1.findViewById(R.id.rdgServer)).check(server ? R.id.rbServer : R.id.rbClient);
			assertTrue(btnContinue.isShown());
			btnContinue.performClick();

			Intent toBT2 = nextStarted(bt1);
			assertEquals(SelectPlayersBT2.class.getName(), toBT2.getComponent().getClassName());
			// The default is the opposite of the expected value, so a missing extra fails.
			assertEquals(server, toBT2.getBooleanExtra("server", !server));
		}
	}

	@Test
	public void selectPlayersBT2PutsTheNameAndColourInTheLocalSlot() {
		for (boolean server : new boolean[] {true, false}) {
			// Seeds the saved name and colour that the screen must show.
			SharedPreferences.Editor editor = org.robolectric.RuntimeEnvironment.getApplication()
					.getSharedPreferences("settings", 0).edit();
			editor.putString("playerName", "Old").putInt("playerColor", 4).commit();

			Intent toBT2 = new Intent().putExtra("server", server);
			SelectPlayersBT2 bt2 = Robolectric.buildActivity(SelectPlayersBT2.class, toBT2).setup().get();
			EditText name = bt2.findViewById(R.id.editPName);
			assertEquals("Old", name.getText().toString());
			assertChecked(bt2, R.id.rdgColor1, R.id.rbColor1_4);

			name.setText("New");
			((RadioGroup) bt2.findViewById(R.id.rdgColor1)).check(R.id.rbColor1_6);
			bt2.findViewById(R.id.btnStartGame).performClick();

			Intent toGame = nextStarted(bt2);
			assertEquals(GameBT.class.getName(), toGame.getComponent().getClassName());
			assertEquals(server, toGame.getBooleanExtra("server", !server));
			// The local player takes slot 2 as server and slot 1 as client; the other slot's name
			// is empty.
			assertEquals("New", toGame.getStringExtra(server ? "player2Name" : "player1Name"));
			assertEquals("", toGame.getStringExtra(server ? "player1Name" : "player2Name"));
			assertEquals(6, toGame.getIntExtra(server ? "player2Color" : "player1Color", 0));

			// Reopening shows the name and colour chosen last time.
			bt2 = Robolectric.buildActivity(SelectPlayersBT2.class, toBT2).setup().get();
			assertEquals("New", ((EditText) bt2.findViewById(R.id.editPName)).getText().toString());
			assertChecked(bt2, R.id.rdgColor1, R.id.rbColor1_6);
		}
	}

	private static void assertChecked(Activity activity, int group, int button) {
		assertEquals(button, ((RadioGroup) activity.findViewById(group)).getCheckedRadioButtonId());
	}

	/**
	 * Returns and consumes the next intent the activity started, or null if none is left.
	 */
	static Intent nextStarted(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}
}
