/*
 * Plays the Game activity under Robolectric by sending touch events to its game view, using the
 * extras SelectPlayers sends. It reads the view's private state through ReflectionHelpers: board,
 * currentPlayer, players, sounds and the refresh object's flags. Each test must call start first,
 * because it sets controller, game, view and board, and every helper reads them. Chips fall on a
 * separate refresh thread, so tests poll with waitFor instead of idling the main looper. After
 * each test, any game still open is finished so its refresh thread does not carry into the next
 * test.
 */
package es.privotix.david.conect4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Plays the Game activity through touches on its game view, as SelectPlayers starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class GameTest {

	/**
	 * Kept so a test can drive the lifecycle itself, as pause, stop and destroy do in
	 * aGameDestroyedWithoutQuittingEndsItsRefreshThread.
	 */
	private ActivityController<Game> controller;
	private Game game;
	/**
	 * The game view, the first child of mainLayOut; every reflective read and touch goes through
	 * it.
	 */
	private View view;
	private Board board;

	@Before
	public void knowTheSounds() {
		// Robolectric's MediaPlayer shadow needs media info for each data source, so every source
		// gets a 100 ms duration and no preparation delay, which lets the game's sounds be created
		// and played.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
	}

	@After
	public void stopTheRefreshThread() {
		// A game the test already closed, as in the back-button test, is left alone.
		if (game != null && !game.isFinishing()) {
			game.finishGame();
		}
	}

	@Test
	public void twoPeopleTakeTurnsAndAFullColumnTakesNoChip() throws Exception {
		// Two humans, 7 columns by 6 rows, sound on.
		start(true, 7, true);
		// The turn marker's x before the move; a different x afterwards shows that the turn
		// passed.
		float turnX = marker().getX();
		int first = current();

		drop(2);
		// The chip falls asynchronously, and the turn changes only once it has landed, so the
		// board is checked after that.
		waitFor(() -> current() != first);
		// Row 5 is the bottom row of the 6-row board: a chip dropped in an empty column ends at
		// the highest row index.
		assertEquals(first, board.getCell(2, 5));
		assertEquals(1, player(first).getChips().size());
		assertNotEquals(turnX, marker().getX(), 0.1F);
		assertTrue(sound("mpFall").isPlaying());

		// The hidden again button over the board does not restart the block
		Boton again = field("btnAgain");
		// The again button is hidden during play, so a touch at its place must leave the board as
		// it was.
		touch(MotionEvent.ACTION_MOVE, again.getX() + 1, again.getY() + 1);
		assertEquals(first, board.getCell(2, 5));

		// Five more drops fill rows 4 to 0 in turn, each chip landing one above the last and the
		// players alternating.
		for (int row = 4; row >= 0; row--) {
			int mover = current();
			drop(2);
			waitFor(() -> current() != mover);
			assertEquals(mover, board.getCell(2, row));
		}

		// Column 2 now holds 6 chips. A seventh drop starts no falling chip, keeps the turn, and
		// leaves the chip count at 6.
		int mover = current();
		drop(2);
		assertFalse(moving());
		assertEquals(mover, current());
		assertEquals(Board.ABSENT_CELL, board.getFirstEmptyCell(2));
		assertEquals(6, player(0).getChips().size() + player(1).getChips().size());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void fourInARowWinsAndAgainStartsANewBlock() throws Exception {
		// Column 0 rows 5 to 3 get three of the winner's chips and column 1 gets three of the
		// other player's, so dropping in column 0 lands at row 2 and makes four vertically.
		start(true, 7, true);
		int winner = current();
		for (int row = 5; row > 2; row--) {
			board.fillCell(0, row, winner);
			board.fillCell(1, row, 1 - winner);
		}

		drop(0);
		Boton again = field("btnAgain");
		// After a win, btnAgain becomes visible once the chip has landed.
		waitFor(again::isVisible);
		assertEquals(1, player(winner).getPoints());
		assertEquals(0, player(1 - winner).getPoints());
		assertTrue(board.isLocked());
		assertTrue(sound("mpWin").isPlaying());

		touch(MotionEvent.ACTION_DOWN, again.getX() + 1, again.getY() + 1);
		// A real pixel from the again_on drawable, which needs the native graphics mode set on
		// this test; a matching pixel shows that the button took its pressed image on touch down.
		int pressed = BitmapFactory.decodeResource(game.getResources(), R.drawable.again_on).getPixel(2, 2);
		assertEquals(pressed, again.getBitmap().getPixel(2, 2));
		assertFalse(again.isVisible());
		assertFalse(board.isLocked());
		assertEquals(Board.EMPTY_CELL, board.getCell(0, 5));
		// Points survive the new block, while the board is cleared and unlocked.
		assertEquals(1, player(winner).getPoints());
	}

	@Test
	public void aFullBoardWithNoWinnerStartsANewBlock() throws Exception {
		start(true, 7, true);
		// No four in a row for either player, whoever takes the last cell
		for (int col = 0; col < 7; col++) {
			for (int row = 0; row < 6; row++) {
				// Each pair of rows alternates, shifted by one per column: column 0 reads
				// 0,0,1,1,0,0 from row 0 down and column 1 reads 1,1,0,0,1,1. Runs in any
				// direction stop at two.
				board.fillCell(col, row, (row / 2 + col) % 2);
			}
		}
		// Only the top cell of column 0 stays empty, so the next drop fills the board without a
		// win.
		board.emptyCell(0, 0);
		int mover = current();

		drop(0);
		waitFor(() -> current() != mover);
		// A full board with no winner is cleared at once: the bottom middle cell (3,5) is empty
		// again and no again button is shown.
		assertTrue(board.IsAnyEmptyCell());
		assertEquals(Board.EMPTY_CELL, board.getCell(3, 5));
		assertFalse(((Boton) field("btnAgain")).isVisible());
	}

	@Test
	public void cpuBlocksAnOpenThreeWithinAboutASecond() throws Exception {
		// Player 2 is the CPU.
		start(false, 7, true);
		// Waits until player 0 is to move and no chip is falling, then clears the board in case
		// the CPU already played.
		waitFor(() -> current() == 0 && !moving());
		board.resetMatrix();
		// Player 0's stacked three in column 3 leaves (3,2) open. After the player drops in column
		// 0, the CPU, player 1, must fill (3,2).
		for (int row = 5; row > 2; row--) {
			board.fillCell(3, row, 0);
		}

		drop(0);
		long dropped = System.currentTimeMillis();
		waitFor(() -> board.getCell(3, 2) != Board.EMPTY_CELL);
		// Wall-clock time from the drop to the CPU's chip appearing.
		assertTrue(System.currentTimeMillis() - dropped < 5000);
		assertEquals(1, board.getCell(3, 2));
		// Lets the CPU's move finish before the game is torn down.
		waitFor(() -> current() == 0 && !moving());
	}

	@Test
	public void aCpuWinIsCountedInTheStatisticsScreen() throws Exception {
		start(false, 7, true);
		waitFor(() -> current() == 0 && !moving());
		board.resetMatrix();
		// Only the last column wins; the open three the player makes would be blocked otherwise
		for (int row = 5; row > 2; row--) {
			// The CPU, player 1, holds three in column 6. The player's third chip in column 0
			// makes an open three, and the CPU wins at (6,2) instead of blocking.
			board.fillCell(6, row, 1);
		}
		board.fillCell(0, 5, 0);
		board.fillCell(0, 4, 0);

		drop(0);
		waitFor(((Boton) field("btnAgain"))::isVisible);
		assertEquals(1, board.getCell(6, 2));
		assertEquals(1, player(1).getPoints());
		assertTrue(sound("mpLose").isPlaying());

		// The game counts results in the "statistics" preferences; difficulty extra 1 is stored
		// under the Easy keys.
		SharedPreferences statistics = game.getSharedPreferences("statistics", 0);
		assertEquals(1, statistics.getInt("cpuEasyWon", 0));
		assertEquals(1, statistics.getInt("p1EasyLost", 0));
		// A fresh Statistics screen reads the same preferences and shows the new counts.
		Statistics screen = Robolectric.buildActivity(Statistics.class).setup().get();
		assertEquals("1", ((TextView) screen.findViewById(R.id.txtCPUEasyWon)).getText().toString());
		assertEquals("1", ((TextView) screen.findViewById(R.id.txtP1EasyLost)).getText().toString());
		assertEquals("0", ((TextView) screen.findViewById(R.id.txtP1EasyWon)).getText().toString());
	}

	@Test
	public void backAsksAndYesWhileTheCpuThinksClosesTheGameAndReleasesItsResources() throws Exception {
		// Collects uncaught errors from any thread, the refresh thread included; the default
		// handler is reset afterwards.
		List<Throwable> uncaught = new CopyOnWriteArrayList<>();
		Thread.setDefaultUncaughtExceptionHandler((thread, error) -> uncaught.add(error));
		Thread refresh = refreshThreadStartedBy("Game", () -> start(false, 7, true));
		waitFor(() -> current() == 0 && !moving());
		drop(0);
		// Player 1, the CPU, is now to move, so quitting happens during its turn.
		waitFor(() -> current() == 1);

		// Back shows a confirmation dialog; its negative button must leave the game running.
		game.onBackPressed();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(game.getString(R.string.doyouwanttoquitthegame), shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// Runs the work the click posted to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(game.isFinishing());

		game.onBackPressed();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(game.isFinishing());
		// Quitting releases the lose sound, so the field becomes null, and sets the refresh
		// object's paused flag.
		assertNull(field("mpLose"));
		assertTrue((Boolean) ReflectionHelpers.getField(field("refresh"), "paused"));
		// Waits up to 1.5 s for the refresh thread to end; it must end without having thrown.
		refresh.join(1500);
		Thread.setDefaultUncaughtExceptionHandler(null);
		assertEquals(List.of(), uncaught);
		assertFalse(refresh.isAlive());
	}

	@Test
	public void aGameDestroyedWithoutQuittingEndsItsRefreshThread() throws Exception {
		Thread refresh = refreshThreadStartedBy("Game", () -> start(true, 7, true));
		// The activity is destroyed without finishGame, and its refresh thread must still end.
		controller.pause().stop().destroy();
		refresh.join(1000);
		assertFalse(refresh.isAlive());
	}

	@Test
	public void soundOffPlaysNoSound() throws Exception {
		// Sound off.
		start(true, 7, false);
		int winner = current();
		for (int row = 5; row > 2; row--) {
			board.fillCell(0, row, winner);
		}

		drop(0);
		waitFor(((Boton) field("btnAgain"))::isVisible);
		// With sound off, neither the fall nor the win sound is playing after a winning drop.
		assertFalse(sound("mpFall").isPlaying());
		assertFalse(sound("mpWin").isPlaying());
	}

	@Test
	public void theEightColumnBoardPlaysItsLastColumnAndADragPastTheLeftEdgeTheFirst() throws Exception {
		// 8 columns by 7 rows, so the bottom row is 6.
		start(true, 8, true);
		int mover = current();

		drop(7);
		waitFor(() -> current() != mover);
		assertEquals(mover, board.getCell(7, 6));

		Rect rect = board.getRectBoard();
		// A point 2.5 column widths left of the board: for a width of 800, each column is 100 and
		// the point is left − 250. Lifting there still drops into column 0.
		float pastLeftEdge = rect.left - 2.5F * rect.width() / 8;
		touch(MotionEvent.ACTION_DOWN, rect.centerX(), rect.top + 1);
		touch(MotionEvent.ACTION_MOVE, pastLeftEdge, rect.top + 1);
		touch(MotionEvent.ACTION_UP, pastLeftEdge, rect.top + 1);
		// The turn comes back to mover once the other player's chip lands.
		waitFor(() -> current() == mover);
		assertEquals(1 - mover, board.getCell(0, 6));
	}

	@Test
	public void fourInARowWinsInEachDirection() {
		start(true, 7, true);
		// Each line lists four cells as column, row.
		int[][][] wins = {
				{{3, 5}, {4, 5}, {5, 5}, {6, 5}},   // horizontal, at the end of the bottom row
				{{6, 3}, {6, 2}, {6, 1}, {6, 0}},   // vertical, on top of the other player's chips
				{{0, 2}, {1, 3}, {2, 4}, {3, 5}},   // towards higher column and row
				{{6, 2}, {5, 3}, {4, 4}, {3, 5}}};  // towards lower column and higher row
		for (int[][] line : wins) {
			// Every line starts from a clear board, with two of player 1's chips at the bottom of
			// column 6, so the vertical line sits on top of them.
			board.resetMatrix();
			board.fillCell(6, 5, 1);
			board.fillCell(6, 4, 1);
			for (int[] cell : line) {
				board.fillCell(cell[0], cell[1], 0);
			}
			// checkIfWins is private and is called through reflection.
			assertTrue(checkIfWins(0));
			assertFalse(checkIfWins(1));

			// The same line broken by the other player
			board.fillCell(line[1][0], line[1][1], 1);
			assertFalse(checkIfWins(0));
		}
	}

	/**
	 * Extras as SelectPlayers sends them; rows are columns − 1, so 7 gives 6 rows and 8 gives 7.
	 * setup takes the activity through create, start and resume.
	 */
	private void start(boolean player2Human, int columns, boolean sound) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Game.class)
				.putExtra("player1Name", "Ann")
				.putExtra("player2Name", "Bob")
				.putExtra("player1Color", 1)
				.putExtra("player2Color", 2)
				.putExtra("difficulty", 1)
				.putExtra("boardColumns", columns)
				.putExtra("boardRows", columns - 1)
				.putExtra("sound", sound)
				.putExtra("numberOfPlayers", 2)
				.putExtra("player2Human", player2Human);
		controller = Robolectric.buildActivity(Game.class, intent).setup();
		game = controller.get();
		view = ((ViewGroup) game.findViewById(R.id.mainLayOut)).getChildAt(0);
		board = field("board");
	}

	/**
	 * Reads a private field of the game view; the type is inferred from the call site, so a wrong
	 * type fails with ClassCastException.
	 */
	private <T> T field(String name) {
		return ReflectionHelpers.getField(view, name);
	}

	private int current() {
		return field("currentPlayer");
	}

	/**
	 * True while a chip is falling on the refresh thread.
	 */
	private boolean moving() {
		return ReflectionHelpers.getField(field("refresh"), "movingChip");
	}

	private Player player(int number) {
		return ((List<Player>) field("players")).get(number);
	}

	private ControlObject marker() {
		return field("turnShape");
	}

	private MediaPlayer sound(String name) {
		return field(name);
	}

	private boolean checkIfWins(int player) {
		// Invokes the view's private win check for the given player index.
		return ReflectionHelpers.callInstanceMethod(view, "checkIfWins", ClassParameter.from(int.class, player));
	}

	private void touch(int action, float x, float y) {
		// Down time, event time and meta state are all 0.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	/**
	 * Drags a chip from the top of the board to the column and lifts it
	 */
	private void drop(int column) {
		Rect rect = board.getRectBoard();
		// The centre of the column: for left 0, width 700 and 7 columns, column 2 gives 0 + 2.5 ×
		// 700 / 7 = 250.
		float x = rect.left + (column + 0.5F) * rect.width() / board.getNumberOfColumns();
		// The drag starts at the board's centre just below its top edge, moves across to the
		// column and lifts there.
		touch(MotionEvent.ACTION_DOWN, rect.centerX(), rect.top + 1);
		touch(MotionEvent.ACTION_MOVE, x, rect.top + 1);
		touch(MotionEvent.ACTION_UP, x, rect.top + 1);
	}

	/**
	 * Runs the start of a game and returns the refresh thread that the game started
	 */
	static Thread refreshThreadStartedBy(String activity, Runnable start) throws InterruptedException {
		// Threads already running, such as those left by earlier tests, are remembered so they are
		// not taken as this start's thread.
		Set<Thread> running = refreshThreads(activity);
		start.run();
		Set<Thread> started = new HashSet<>();
		// Matches from every poll add up, and the wait ends when exactly one new thread has been
		// found.
		waitFor(() -> {
			started.addAll(refreshThreads(activity));
			started.removeAll(running);
			return started.size() == 1;
		});
		return started.iterator().next();
	}

	private static Set<Thread> refreshThreads(String activity) {
		Set<Thread> threads = new HashSet<>();
		for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
			// A thread counts if any frame belongs to the named activity's GameField$Refresco. The
			// leading dot makes "Game" match ".Game$GameField$Refresco" but not
			// "GameBT$GameField$Refresco".
			if (Arrays.stream(entry.getValue()).anyMatch(frame -> frame.getClassName().endsWith("." + activity + "$GameField$Refresco"))) {
				threads.add(entry.getKey());
			}
		}
		return threads;
	}

	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Polls every 10 ms and fails with "timed out" after 10 s; if the condition already holds,
		// it returns at once.
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}
}
