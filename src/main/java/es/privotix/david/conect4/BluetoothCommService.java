package es.privotix.david.conect4;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Keeps the RFCOMM link with the other device: listens for it, connects to it, reads from it and
 * writes to it, and reports each event to the handler of GameBT. Accepting, connecting and reading
 * block, so each runs on its own thread.
 */
public class BluetoothCommService {

	// The service name and UUID that both devices of a game use
	private static final String SERVICE_NAME = "Conect4BT";
	/**
	 * Both devices must use this same UUID: the server listens under it and the client connects by
	 * it, so changing it on one side only stops them from finding each other.
	 */
	private static final UUID SERVICE_UUID = UUID.fromString("c482349f-ed94-4ec8-9662-a4082afd3d0e");

	// The states that getState returns
	public static final int STATE_NONE = 0;
	/**
	 * These values go to GameBT as arg1 of MESSAGE_STATE_CHANGE, and the tests compare against the
	 * bare numbers 1 and 3.
	 */
	public static final int STATE_LISTEN = 1;
	public static final int STATE_CONNECTING = 2;
	public static final int STATE_CONNECTED = 3;

	private Context context;
	private Handler handler;
	private BluetoothAdapter adapter;
	private int state;

	private AcceptThread acceptThread;
	private ConnectThread connectThread;
	private ConnectedThread connectedThread;

	public BluetoothCommService(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
		this.adapter = BluetoothAdapter.getDefaultAdapter();
		this.state = STATE_NONE;
	}

	public synchronized int getState() {
		return state;
	}

	/**
	 * Callers hold the lock, so the handler gets the state messages in the order the state
	 * changed.
	 */
	private synchronized void setState(int state) {
		this.state = state;
		handler.obtainMessage(GameBT.MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
	}

	/**
	 * Ends the threads of the link before and listens for one incoming connection
	 */
	public synchronized void start() {
		// Only one of the three threads is kept at a time, so the old ones are ended before a new
		// one starts.
		stopThreads();

		// Opening the listening socket can throw. Then no thread is listening and the state stays
		// STATE_NONE.
		try {
			acceptThread = new AcceptThread();
			acceptThread.start();
			setState(STATE_LISTEN);
		} catch (IOException e) {
			e.printStackTrace();
			setState(STATE_NONE);
		}
	}

	/**
	 * Ends the threads of the link before and connects to the device
	 * @param device The device to connect to
	 */
	public synchronized void connect(BluetoothDevice device) {
		stopThreads();

		connectThread = new ConnectThread(device);
		connectThread.start();
		setState(STATE_CONNECTING);
	}

	/**
	 * Ends the threads of the link, and with them the link
	 */
	public synchronized void stop() {
		stopThreads();
		setState(STATE_NONE);
	}

	/**
	 * Sends the bytes to the other device, when connected
	 * @param out The bytes to send
	 */
	public void write(byte[] out) {
		// The thread is taken under the lock, but the blocking write runs outside it. This keeps
		// the lock free for the connecting and reading threads.
		ConnectedThread connection;
		synchronized (this) {
			if (state != STATE_CONNECTED) {
				return;
			}
			connection = connectedThread;
		}
		connection.write(out);
	}

	/**
	 * Runs on the accepting or connecting thread, which already holds the lock.
	 */
	private synchronized void connected(BluetoothSocket socket, BluetoothDevice device) {
		stopThreads();

		connectedThread = new ConnectedThread(socket);
		connectedThread.start();

		// The device name reaches the handler before the STATE_CONNECTED message, so GameBT
		// already has it when it sees the new state.
		Message msg = handler.obtainMessage(GameBT.MESSAGE_DEVICE_NAME);
		Bundle bundle = new Bundle();
		bundle.putString(GameBT.DEVICE_NAME, device.getName());
		msg.setData(bundle);
		handler.sendMessage(msg);

		setState(STATE_CONNECTED);
	}

	/**
	 * Tells GameBT why the link ended, and listens again
	 * @param textId The string resource of the text
	 */
	private void linkEnded(int textId) {
		Message msg = handler.obtainMessage(GameBT.MESSAGE_TOAST);
		Bundle bundle = new Bundle();
		bundle.putString(GameBT.TOAST, context.getString(textId));
		msg.setData(bundle);
		handler.sendMessage(msg);

		start();
	}

	/**
	 * Callers hold the lock. Each cancel sets the flag before closing, so the thread does not
	 * report the closed socket as a lost link.
	 */
	private void stopThreads() {
		if (acceptThread != null) {
			acceptThread.cancel();
			acceptThread = null;
		}
		if (connectThread != null) {
			connectThread.cancel();
			connectThread = null;
		}
		if (connectedThread != null) {
			connectedThread.cancel();
			connectedThread = null;
		}
	}

	private static void close(BluetoothSocket socket) {
		try {
			socket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Waits for one incoming connection
	 */
	private class AcceptThread extends Thread {
		private final BluetoothServerSocket serverSocket;
		private volatile boolean cancelled;

		AcceptThread() throws IOException {
			serverSocket = adapter.listenUsingRfcommWithServiceRecord(SERVICE_NAME, SERVICE_UUID);
		}

		@Override
		public void run() {
			try {
				BluetoothSocket socket = serverSocket.accept();
				// A cancel may land while accept returns. The flag is then set and the new socket
				// is closed instead of taking over the link.
				synchronized (BluetoothCommService.this) {
					if (cancelled) {
						close(socket);
					} else {
						connected(socket, socket.getRemoteDevice());
					}
				}
			} catch (IOException e) {
				// The server socket was closed by cancel
			}
		}

		/**
		 * Closing the server socket makes accept throw. Each thread accepts once, so listening
		 * again needs start.
		 */
		void cancel() {
			cancelled = true;
			try {
				serverSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Connects to the RFCOMM service of the other device
	 */
	private class ConnectThread extends Thread {
		private final BluetoothDevice device;
		private BluetoothSocket socket;
		private volatile boolean cancelled;

		ConnectThread(BluetoothDevice device) {
			this.device = device;
		}

		@Override
		public void run() {
			// Discovery slows the connection down
			adapter.cancelDiscovery();

			try {
				socket = device.createRfcommSocketToServiceRecord(SERVICE_UUID);
				socket.connect();
			} catch (IOException e) {
				// socket is null when creating it threw.
				if (socket != null) {
					close(socket);
				}
				// When cancel closed the socket, the failure is expected and is not reported.
				if (!cancelled) {
					linkEnded(R.string.connection_failed);
				}
				return;
			}

			synchronized (BluetoothCommService.this) {
				if (cancelled) {
					close(socket);
				} else {
					// Cleared first, so that stopThreads in connected does not cancel this thread
					// and close the socket it just connected.
					connectThread = null;
					connected(socket, device);
				}
			}
		}

		void cancel() {
			cancelled = true;
			if (socket != null) {
				close(socket);
			}
		}
	}

	/**
	 * Reads from the link and writes to it
	 */
	private class ConnectedThread extends Thread {
		private final BluetoothSocket socket;
		private volatile boolean cancelled;

		ConnectedThread(BluetoothSocket socket) {
			this.socket = socket;
		}

		@Override
		public void run() {
			try {
				InputStream in = socket.getInputStream();
				while (true) {
					// A new buffer for each read, as GameBT reads it later on its own thread
					byte[] buffer = new byte[1024];
					// A read returns whatever bytes have arrived, which may be part of a message
					// or more than one. arg1 carries the count.
					int bytes = in.read(buffer);
					// -1 means the stream ended, and this is handled as a lost link.
					if (bytes < 0) {
						throw new IOException("The link was closed");
					}
					handler.obtainMessage(GameBT.MESSAGE_READ, bytes, -1, buffer).sendToTarget();
				}
			} catch (IOException e) {
				if (!cancelled) {
					linkEnded(R.string.connection_lost);
				}
			}
		}

		void write(byte[] out) {
			try {
				OutputStream stream = socket.getOutputStream();
				stream.write(out);
				stream.flush();
				// The array itself goes to the handler.
				handler.obtainMessage(GameBT.MESSAGE_WRITE, -1, -1, out).sendToTarget();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		void cancel() {
			cancelled = true;
			// This also ends the blocking read in run.
			close(socket);
		}
	}

}
