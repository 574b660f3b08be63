package landelia.wizard;

import landelia.util.commandline.CommandLine;
import landelia.util.socket.EwThread;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

public class SocketServerMode {

	// Set up variables for the server.
	private static ServerSocket serverSocket = null;
	/**
	 * Set false only when a finished EwThread reports the end-program flag.
	 */
	private static Boolean listening = true;
	private static List<Thread> clientThreads = null;
	public static final Logger LOG = Logger.getLogger(landelia.wizard.SocketServerMode.class.getCanonicalName());

	// Start a server socket, and create a client thread for every
	// socket connection that is made.  Keep looping until a client
	// requests the program to end.
	public static void start(CommandLine cl) {

		clientThreads = new ArrayList<Thread>();

		// Try to create our server on port 4444
		try {
			serverSocket = new ServerSocket(4444);
			// accept() wakes every 3 seconds even without connections, so finished threads are
			// reaped and the end flag is seen.
			serverSocket.setSoTimeout(3000); // 3000ms timeout.
		} catch (SocketException e) {
			LOG.severe("Unable to set timeout on socket.");
			System.exit(1);
		} catch (IOException e) {
			LOG.severe("Could not listen on port: 4444.");
			System.exit(1);
		}

		Socket clientSocket = null;

		// Loop infinitely to listen for connections.  Only breaks if the last socket connection
		// got the ENDPROGRAM flag.
		while (listening) {
			try {
				// Accepts a connection.
				clientSocket = serverSocket.accept();

				// Create a thread that will process config / request data for socket.
				Thread socketThread = new EwThread(clientSocket);
				clientThreads.add(socketThread);

				// Start the client thread.
				socketThread.start();

				ArrayList<Thread> threadsToRemove = new ArrayList<Thread>();

				// Check for completed threads.
				for (Thread thread : clientThreads) {
					if (!thread.isAlive()) {
						LOG.info("Socket Thread is complete.");

						// The cast holds because only EwThread instances are added to this list.
						if (!((EwThread)thread).getEndProgram()) {
							try {
								// Join the finished thread.
								LOG.info("Joining child thread.");
								// The thread is already dead here, so join returns at once.
								thread.join();
								threadsToRemove.add(thread);
							} catch (InterruptedException e) {
								LOG.warning(e.getMessage());
							}
						}
						else {
							LOG.info("Socket requested End Program.");
							listening = false;
							// Stops scanning; every remaining thread, including the one that asked
							// to end, is joined below before the server closes.
							break;
						}
					}
				}

				// Remove completed threads from the list.
				clientThreads.removeAll(threadsToRemove);

				// If we no longer listening, the last client was requesting us to stop listening.
				if (!listening) {
					// Loop through the remaining thread list and join them.
					for (Thread thread : clientThreads) {
						try {
							thread.join();
						} catch (InterruptedException e) {
							LOG.warning(e.getMessage());
						}
					}
					// Clear the list of client threads.
					clientThreads.removeAll(clientThreads);
				}
			} catch (SocketTimeoutException timeOut) {
				// A timeout has occurred.  Let's do any checks for completed threads.
				ArrayList<Thread> threadsToRemove = new ArrayList<Thread>();

				// Check for completed threads.
				for (Thread thread : clientThreads) {
					if (!thread.isAlive()) {
						LOG.info("Socket Thread is complete.");

						if (!((EwThread) thread).getEndProgram()) {
							try {
								// Join the finished thread.
								LOG.info("Joining child thread.");
								thread.join();
								threadsToRemove.add(thread);
							} catch (InterruptedException e) {
								LOG.warning(e.getMessage());
							}
						}
						else {
							LOG.info("Socket requested End Program.");
							listening = false;
							break;
						}
					}
				}

				// Remove completed threads from the list.
				clientThreads.removeAll(threadsToRemove);

				// If we no longer listening, the last client was requesting us to stop listening.
				if (!listening) {
					// Loop through the remaining thread list and join them.
					for (Thread thread : clientThreads) {
						try {
							LOG.info("Joining child thread.");
							thread.join();
						} catch (InterruptedException e) {
							LOG.warning(e.getMessage());
						}
					}
					// Clear the list of client threads.
					clientThreads.removeAll(clientThreads);
				}
			} catch (IOException e) {
				LOG.severe("Unable to listen for client sockets.");
				// Any other accept failure ends the process with status 1.
				System.exit(1);
			}
		}
		
		LOG.info("Closing socket server.");
		try {
			serverSocket.close();
		} catch (IOException e) {
			LOG.warning("Unable to close socket: " + e.getMessage());
		}
	}
}
