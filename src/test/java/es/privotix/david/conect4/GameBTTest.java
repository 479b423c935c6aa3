/*
 * Each test builds GameBT activities with Robolectric, either through the player menus or from an
 * Intent with the same extras. It reads their private state by reflection: the service, and the
 * game view's board, players and current player. Both the client and the server socket come from
 * the shadow adapter. Relay threads copy each side's output sink into the other side's input
 * feeder, so the real service threads read and write across the two activities. Reads and connects
 * run on background threads and post to the main looper. waitFor therefore idles that looper until
 * a condition holds or 20 seconds pass.
 */
package es.privotix.david.conect4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Bluetooth play between two GameBT activities, or with the test as the peer, over the sockets
 * that Robolectric's Bluetooth shadows give.
 */
@RunWith(RobolectricTestRunner.class)
public class GameBTTest {

	/**
	 * radioOn names the devices at these addresses. The client picks SERVER_ADDRESS, and
	 * connectToServer accepts from CLIENT_ADDRESS.
	 */
	private static final String SERVER_ADDRESS = "00:11:22:33:44:55";
	private static final String CLIENT_ADDRESS = "66:77:88:99:AA:BB";

	private BluetoothAdapter adapter;
	private GameBT server;
	private GameBT client;

	@Before
	public void radioOn() {
		// Every game intent turns sound on, so each media source gets info: a duration of 100 ms
		// and no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
		adapter = BluetoothAdapter.getDefaultAdapter();
		// With the adapter enabled, GameBT does not ask to turn Bluetooth on. The test that covers
		// that case turns it off again.
		shadowOf(adapter).setEnabled(true);
		shadowOf(adapter.getRemoteDevice(SERVER_ADDRESS)).setName("Server phone");
		shadowOf(adapter.getRemoteDevice(CLIENT_ADDRESS)).setName("Client phone");
	}

	@Test
	public void serverAndClientStartFromTheMenusWithTheirOwnNameAndColour() {
		server = fromMenus(true, "Sam", R.id.rbColor1_5);
		client = fromMenus(false, "Cleo", R.id.rbColor1_3);

		assertEquals("Sam", player(server, 1).getName());
		assertEquals(5, player(server, 1).getColor());
		assertEquals("Cleo", player(client, 0).getName());
		assertEquals(3, player(client, 0).getColor());
	}

	@Test
	public void bluetoothOffAsksToEnableItAndLeavesWhenRefused() {
		shadowOf(adapter).setEnabled(false);
		// The loop runs twice, once for a refusal and once for an acceptance.
		for (int answer : new int[] {Activity.RESULT_CANCELED, Activity.RESULT_OK}) {
			ActivityController<GameBT> controller = Robolectric.buildActivity(GameBT.class, gameIntent(true)).setup();
			GameBT game = controller.get();
			ShadowActivity.IntentForResult request = shadowOf(game).getNextStartedActivityForResult();
			assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());

			// The result is delivered while the activity is paused, as when the enable dialog sits
			// on top.
			controller.pause();
			shadowOf(game).receiveResult(request.intent, answer, null);
			controller.resume();
			if (answer == Activity.RESULT_CANCELED) {
				assertEquals(game.getString(R.string.bt_not_enabled_leaving), ShadowToast.getTextOfLatestToast());
				assertTrue(game.isFinishing());
			} else {
				assertFalse(game.isFinishing());
				// 1 is STATE_LISTEN: the service starts listening once Bluetooth is on.
				assertEquals(1, service(game).getState());
			}
		}
	}

	@Test
	public void serverAsksToBeDiscoverableAndClientConnectsToThePickedDevice() throws Exception {
		server = Robolectric.buildActivity(GameBT.class, gameIntent(true)).setup().get();
		server.findViewById(R.id.btnFind).performClick();
		Intent discoverable = shadowOf(server).getNextStartedActivity();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, discoverable.getAction());
		// The server asks to stay discoverable for 300 seconds.
		assertEquals(300, discoverable.getIntExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0));

		client = Robolectric.buildActivity(GameBT.class, gameIntent(false)).setup().get();
		pickServer(client);
		// 3 is STATE_CONNECTED. The connect runs on the service's own thread, so the looper is
		// idled until it is done.
		waitFor(() -> service(client).getState() == 3);
		assertEquals(SERVER_ADDRESS, ReflectionHelpers.getField(client, "address"));
		// The socket the shadow device gives back for the server is the one the client's service
		// connected.
		assertTrue(adapter.getRemoteDevice(SERVER_ADDRESS).createRfcommSocketToServiceRecord(UUID.randomUUID()).isConnected());
	}

	@Test
	public void startShowsBothBoardsWithEachSidesNameColourAndFirstPlayer() throws Exception {
		connectAndStart();

		// Both devices show the client's player as player 0 and the server's player as player 1,
		// with the names and colours that each side chose.
		for (GameBT game : new GameBT[] {server, client}) {
			assertEquals(View.GONE, game.findViewById(R.id.btnFind).getVisibility());
			assertEquals(View.GONE, game.findViewById(R.id.btnStart).getVisibility());
			assertEquals(View.GONE, game.findViewById(R.id.txtInfoBT).getVisibility());
			assertTrue(board(game).isVisible());
			assertEquals("Cleo", player(game, 0).getName());
			assertEquals(3, player(game, 0).getColor());
			assertEquals("Sam", player(game, 1).getName());
			assertEquals(5, player(game, 1).getColor());
		}
		// Both devices agree on who moves first.
		assertEquals(current(server), current(client));
	}

	@Test
	public void movesReachTheOtherDeviceAndBothEndTheBlockAlike() throws Exception {
		connectAndStart();
		int first = current(server);

		// A frame that is being drawn while the chip lands goes on without error
		Iterator<Chip> frame = player(server, first).getChips().iterator();
		drop(first, 3);
		// The turn has passed on both devices only after the move was written by one and read by
		// the other.
		waitFor(() -> current(server) != first && current(client) != first);
		frame.forEachRemaining(chip -> { });
		drop(1 - first, 3);
		waitFor(() -> current(server) == first && current(client) == first);
		for (GameBT game : new GameBT[] {server, client}) {
			// The first chip rests on the bottom row 5, and the second chip in the same column
			// rests on row 4.
			assertEquals(first, board(game).getCell(3, 5));
			assertEquals(1 - first, board(game).getCell(3, 4));
			// Rows 5, 4 and 3 of column 0 are filled for the first player on both boards. The next
			// drop in column 0 lands on row 2 and makes four in a row.
			for (int row = 5; row > 2; row--) {
				board(game).fillCell(0, row, first);
			}
		}

		drop(first, 0);
		waitFor(() -> player(server, first).getPoints() == 1 && player(client, first).getPoints() == 1);
		// After the win, both devices show the again button.
		assertTrue(((Boton) field(server, "btnAgain")).isVisible());
		assertTrue(((Boton) field(client, "btnAgain")).isVisible());

		Boton again = field(server, "btnAgain");
		// The touch lands one pixel inside the button's top left corner.
		touch(server, MotionEvent.ACTION_DOWN, again.getX() + 1, again.getY() + 1);
		// The reset from the server reaches the client: the cell is empty, the board is unlocked
		// and the point stays.
		waitFor(() -> board(client).getCell(0, 5) == Board.EMPTY_CELL);
		assertEquals(Board.EMPTY_CELL, board(server).getCell(0, 5));
		assertFalse(board(client).isLocked());
		assertEquals(1, player(client, first).getPoints());

		// The client's again starts the new block on the server too
		for (GameBT game : new GameBT[] {server, client}) {
			for (int row = 5; row > 2; row--) {
				board(game).fillCell(0, row, first);
			}
		}
		// This second win brings the first player to 2 points on both devices.
		drop(first, 0);
		waitFor(() -> player(server, first).getPoints() == 2 && player(client, first).getPoints() == 2);
		again = field(client, "btnAgain");
		touch(client, MotionEvent.ACTION_DOWN, again.getX() + 1, again.getY() + 1);
		waitFor(() -> board(server).getCell(0, 5) == Board.EMPTY_CELL);
		assertFalse(board(server).isLocked());
		assertEquals(Board.EMPTY_CELL, board(client).getCell(0, 5));
	}

	@Test
	public void sendingWhileNotConnectedSendsNothing() {
		server = Robolectric.buildActivity(GameBT.class, gameIntent(true)).setup().get();
		// Start is pressed with no link, so there is nothing to send to.
		server.findViewById(R.id.btnStart).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(server.getString(R.string.not_connected), ShadowToast.getTextOfLatestToast());
		// The not-connected toast shows, and mCommArrayList stays empty.
		assertTrue(((List<?>) ReflectionHelpers.getField(server, "mCommArrayList")).isEmpty());
	}

	@Test
	public void aFailedOrLostLinkIsToldAndTheServiceListensAgain() throws Exception {
		client = Robolectric.buildActivity(GameBT.class, gameIntent(false)).setup().get();
		BluetoothSocket socket = adapter.getRemoteDevice(SERVER_ADDRESS).createRfcommSocketToServiceRecord(UUID.randomUUID());
		// The socket is closed before the pick, so the service's connect fails.
		socket.close();
		pickServer(client);
		waitFor(() -> ShadowToast.showedToast(client.getString(R.string.connection_failed)));
		// After the failure, the service starts listening again (state 1).
		waitFor(() -> service(client).getState() == 1);

		server = Robolectric.buildActivity(GameBT.class, gameIntent(true)).setup().get();
		BluetoothSocket accepted = connectToServer();
		waitFor(() -> service(server).getState() == 3);
		// Closing the feeder makes the service's read return -1, which ends the link as lost.
		shadowOf(accepted).getInputStreamFeeder().close();
		waitFor(() -> ShadowToast.showedToast(server.getString(R.string.connection_lost)));
		waitFor(() -> service(server).getState() == 1);
	}

	@Test
	public void readMessagesAreParsedAsIdTypeAndPayload() throws Exception {
		server = Robolectric.buildActivity(GameBT.class, gameIntent(true)).setup().get();
		Stack stack = player(server, 0).getStack();

		// Messages are parsed as id, type and payload. 010Zed sets player 0's name to Zed. 0147
		// sets its colour to 7 and gives it a new stack.
		read("010Zed");
		assertEquals("Zed", player(server, 0).getName());
		read("0147");
		assertEquals(7, player(server, 0).getColor());
		assertNotSame(stack, player(server, 0).getStack());
		// 0161 makes player 1 the current player.
		read("0161");
		assertEquals(1, current(server));
		Stack second = player(server, 1).getStack();
		// The turn shape sits left of the current player's stack by a tenth of the stack's width.
		assertEquals(second.getX() - second.getControlWidth() * 0.1F, ((ControlObject) field(server, "turnShape")).getX(), 0.1F);
		read("0160");
		// 0160 makes player 0 current again. 0172 then drops player 0's chip in column 2, where it
		// rests on the bottom row 5.
		read("0172");
		assertEquals(0, board(server).getCell(2, 5));
		// The showstartbutton command shows Start and hides Find. The hidecontrols command hides
		// Start again.
		read("011showstartbutton");
		assertEquals(View.VISIBLE, server.findViewById(R.id.btnStart).getVisibility());
		assertEquals(View.GONE, server.findViewById(R.id.btnFind).getVisibility());
		read("011hidecontrols");
		assertEquals(View.GONE, server.findViewById(R.id.btnStart).getVisibility());

		// Too short or not numeric: skipped, the game goes on
		read("0");
		read("0x7");
		read("11");
		assertEquals("Sam", player(server, 1).getName());
		assertFalse(server.isFinishing());
	}

	@Test
	public void deviceListHandsBackThePickedDeviceAndNothingOnBack() {
		BluetoothDevice paired = adapter.getRemoteDevice(SERVER_ADDRESS);
		BluetoothDevice found = adapter.getRemoteDevice(CLIENT_ADDRESS);
		// Only the server's device is paired. Discovery then reports the client's device and the
		// paired one again.
		shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(paired)));
		DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
		assertTrue(adapter.isDiscovering());
		for (BluetoothDevice device : new BluetoothDevice[] {found, paired}) {
			list.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		}
		shadowOf(Looper.getMainLooper()).idle();

		ListView devices = list.findViewById(R.id.lstDevices);
		// Only 2 rows are listed, because the paired device reported again by discovery is not
		// added twice.
		assertEquals(2, devices.getAdapter().getCount());
		// Row 1 is the device that discovery found, since the bonded devices are listed first.
		devices.performItemClick(null, 1, 1);
		assertFalse(adapter.isDiscovering());
		assertTrue(list.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
		Intent result = shadowOf(list).getResultIntent();
		assertEquals(CLIENT_ADDRESS, result.getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS));
		assertEquals("Client phone", result.getStringExtra(DeviceListActivity.EXTRA_DEVICE_NAME));

		// A second list left with Back gives no pick.
		list = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
		list.onBackPressed();
		assertTrue(list.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(list).getResultCode());
	}

	@Test
	public void quittingEndsTheLinkAndTheRefreshThread() throws Exception {
		ActivityController<GameBT> controller = Robolectric.buildActivity(GameBT.class, gameIntent(true));
		// refresh is the refresh thread of GameBT's setup, which must end within a second of
		// destroy.
		Thread refresh = GameTest.refreshThreadStartedBy("GameBT", controller::setup);
		server = controller.get();
		BluetoothSocket accepted = connectToServer();
		waitFor(() -> service(server).getState() == 3);

		server.finishGame();
		assertTrue(server.isFinishing());
		controller.pause().stop().destroy();
		// Destroying the activity stops the service (state 0) and closes the accepted socket.
		assertEquals(0, service(server).getState());
		assertFalse(accepted.isConnected());
		refresh.join(1000);
		assertFalse(refresh.isAlive());
	}

	/**
	 * Drives the real menus. The first menu picks server or client, the second sets the name and
	 * colour, and the intent the second menu starts opens the GameBT.
	 */
	private GameBT fromMenus(boolean asServer, String name, int color) {
		SelectPlayersBT1 bt1 = Robolectric.buildActivity(SelectPlayersBT1.class).setup().get();
		((RadioGroup) bt1.findViewById(R.id.rdgServer)).check(asServer ? R.id.rbServer : R.id.rbClient);
		bt1.findViewById(R.id.btnContinue).performClick();

		SelectPlayersBT2 bt2 = Robolectric.buildActivity(SelectPlayersBT2.class, shadowOf(bt1).getNextStartedActivity()).setup().get();
		((EditText) bt2.findViewById(R.id.editPName)).setText(name);
		((RadioGroup) bt2.findViewById(R.id.rdgColor1)).check(color);
		bt2.findViewById(R.id.btnStartGame).performClick();

		return Robolectric.buildActivity(GameBT.class, shadowOf(bt2).getNextStartedActivity()).setup().get();
	}

	private static Intent gameIntent(boolean asServer) {
		// The server sends its own player under the player2 keys and the client under the player1
		// keys. This matches the server's player being number 1 and the client's number 0.
		return new Intent().putExtra("server", asServer)
				.putExtra(asServer ? "player2Name" : "player1Name", "Sam")
				.putExtra(asServer ? "player2Color" : "player1Color", 5)
				.putExtra("boardColumns", 7).putExtra("boardRows", 6).putExtra("sound", true);
	}

	/**
	 * The client picks the server in DeviceListActivity
	 */
	private void pickServer(GameBT game) {
		game.findViewById(R.id.btnFind).performClick();
		ShadowActivity.IntentForResult request = shadowOf(game).getNextStartedActivityForResult();
		assertEquals(DeviceListActivity.class.getName(), request.intent.getComponent().getClassName());
		// This is the result as DeviceListActivity hands it back for the server's device.
		Intent picked = new Intent().putExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS, SERVER_ADDRESS)
				.putExtra(DeviceListActivity.EXTRA_DEVICE_NAME, "Server phone");
		shadowOf(game).receiveResult(request.intent, Activity.RESULT_OK, picked);
	}

	/**
	 * The client device connects to the server's listening socket
	 */
	private BluetoothSocket connectToServer() {
		// Reaches the AcceptThread's listening socket. deviceConnected makes its accept return a
		// link from the client's device, and returns the server's end of that link.
		Object acceptThread = ReflectionHelpers.getField(service(server), "acceptThread");
		BluetoothServerSocket serverSocket = ReflectionHelpers.getField(acceptThread, "serverSocket");
		return shadowOf(serverSocket).deviceConnected(adapter.getRemoteDevice(CLIENT_ADDRESS));
	}

	/**
	 * Two devices from the menus, joined by the client's pick and the server's Start
	 */
	private void connectAndStart() throws Exception {
		server = fromMenus(true, "Sam", R.id.rbColor1_5);
		client = fromMenus(false, "Cleo", R.id.rbColor1_3);
		// The client's socket is taken before the pick, so that its streams can be relayed once
		// the service connects it.
		BluetoothSocket clientSocket = adapter.getRemoteDevice(SERVER_ADDRESS).createRfcommSocketToServiceRecord(UUID.randomUUID());
		pickServer(client);
		BluetoothSocket serverSocket = connectToServer();
		relay(shadowOf(clientSocket).getOutputStreamSink(), shadowOf(serverSocket).getInputStreamFeeder());
		relay(shadowOf(serverSocket).getOutputStreamSink(), shadowOf(clientSocket).getInputStreamFeeder());

		// Start shows only on the server once the link is up, and never on the client.
		waitFor(() -> server.findViewById(R.id.btnStart).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, client.findViewById(R.id.btnStart).getVisibility());
		server.findViewById(R.id.btnStart).performClick();
		// The game has started on both sides once each device holds the other's name.
		waitFor(() -> "Cleo".equals(player(server, 0).getName()) && "Sam".equals(player(client, 1).getName()));
	}

	/**
	 * Carries what one device writes to the other
	 */
	private static void relay(InputStream from, OutputStream to) {
		Thread thread = new Thread(() -> {
			byte[] buffer = new byte[1024];
			try {
				// Copies until the stream ends. A read of -1 or 0 stops the loop.
				for (int bytes = from.read(buffer); bytes > 0; bytes = from.read(buffer)) {
					to.write(buffer, 0, bytes);
					to.flush();
				}
			} catch (IOException e) {
				// The test is over
			}
		});
		// The thread is a daemon, so a relay still blocked in read does not keep the test JVM
		// alive.
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Hands a message to GameBT as its service does for each read
	 */
	private void read(String message) {
		// Skips the socket and posts the bytes straight to GameBT's handler, with arg1 set to
		// their length.
		Handler handler = ReflectionHelpers.getField(server, "mHandler");
		byte[] bytes = message.getBytes();
		handler.obtainMessage(GameBT.MESSAGE_READ, bytes.length, -1, bytes).sendToTarget();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The player whose turn it is drops a chip on the device that controls it
	 */
	private void drop(int player, int column) {
		// Player 1 is played on the server and player 0 on the client.
		GameBT game = player == 1 ? server : client;
		Rect rect = board(game).getRectBoard();
		// The x is the middle of the column. For example, on a board rect 700 wide, column 3 gives
		// left + 3.5 * 100 = left + 350.
		float x = rect.left + (column + 0.5F) * rect.width() / 7;
		touch(game, MotionEvent.ACTION_DOWN, x, rect.top + 1);
		touch(game, MotionEvent.ACTION_MOVE, x, rect.top + 1);
		touch(game, MotionEvent.ACTION_UP, x, rect.top + 1);
	}

	private static void touch(GameBT game, int action, float x, float y) {
		view(game).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	private static View view(GameBT game) {
		// The game view is the first child of mainLayOut. The board, players and buttons are
		// private fields of that view.
		return ((ViewGroup) game.findViewById(R.id.mainLayOut)).getChildAt(0);
	}

	private static <T> T field(GameBT game, String name) {
		return ReflectionHelpers.getField(view(game), name);
	}

	private static BluetoothCommService service(GameBT game) {
		return ReflectionHelpers.getField(game, "mCommService");
	}

	private static Board board(GameBT game) {
		return field(game, "board");
	}

	private static int current(GameBT game) {
		return field(game, "currentPlayer");
	}

	private static Player player(GameBT game, int number) {
		// players is read by reflection, so the cast to List<Player> is unchecked.
		return ((List<Player>) field(game, "players")).get(number);
	}

	/**
	 * Runs what the Bluetooth threads hand to the main thread until done
	 */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Every wait has a 20 second limit.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			// When the deadline passes, the test fails with the message "timed out".
			assertTrue("timed out", System.currentTimeMillis() < end);
			// The short sleep lets the Bluetooth and relay threads run before the looper is idled
			// again.
			Thread.sleep(10);
		}
	}
}
