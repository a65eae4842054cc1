/*
 * Opens one socket to the tracking server when it is first needed and relays everything the server
 * sends back. Callers queue JSON lines through register or send. One network thread connects when
 * no socket exists and writes each line. A separate reader thread for each connection checks every
 * reply for a registration status and rebroadcasts it locally. The socket and writer are replaced
 * or closed only on the network thread, and state is volatile so getState can read it from any
 * thread. After disconnect, send does nothing.
 */
package eu.fenlelor.thetracker;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The link to the tracking server: one TCP connection, one JSON object per line each way. Every
 * reply is relayed as the local broadcast "msgLbmFromServer" with the extra "keyMsgFromServer".
 * State 0 is not registered, 1 a registration waits for its reply, 2 registered.
 */
public class CommandSender {
    private final Context context;
    private final String host;
    private final int port;
    // all network work runs here, in the order register and send were called
    private final ExecutorService network = Executors.newSingleThreadExecutor();
    /**
     * The register caller, the reader thread and close all write this, so volatile makes each
     * write visible to getState on any thread.
     */
    private volatile int state = 0;
    private Socket socket;
    private Writer writer;

    public CommandSender(Context context) {
        this.context = context.getApplicationContext();
        host = context.getString(R.string.server_host);
        port = context.getResources().getInteger(R.integer.server_port);
    }

    public int getState() {
        return state;
    }

    /**
     * State becomes 1 before the line is even queued, so a caller polling getState sees the
     * pending registration at once; the reply later sets 2 or 0.
     */
    public void register(String json) {
        state = 1;
        send(json);
    }

    public void send(final String json) {
        if (network.isShutdown()) {
            return; // disconnected: the service is gone
        }
        network.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The socket is null on the first send and after any close, so this send opens
                    // a new connection before writing.
                    if (socket == null) {
                        connect();
                    }
                    // Flushing right away puts each line on the wire on its own instead of leaving
                    // it in the writer's buffer.
                    writer.write(json + "\n");
                    writer.flush();
                } catch (IOException e) {
                    // Any failure to connect or write drops the connection and resets state to 0,
                    // so a pending registration then reads as not registered.
                    e.printStackTrace();
                    close();
                }
            }
        });
    }

    /**
     * The close is queued behind pending sends, and shutdown still lets it run; closing the socket
     * also ends the reader thread's readLine with an exception.
     */
    public void disconnect() {
        network.execute(new Runnable() {
            @Override
            public void run() {
                close();
            }
        });
        network.shutdown();
    }

    private void connect() throws IOException {
        final Socket connection = new Socket(host, port);
        socket = connection;
        writer = new OutputStreamWriter(connection.getOutputStream(), StandardCharsets.UTF_8);
        // The reader is bound to this connection object rather than the field, so it keeps reading
        // the socket it was started for.
        new Thread(new Runnable() {
            @Override
            public void run() {
                receive(connection);
            }
        }).start();
    }

    private void receive(Socket connection) {
        try {
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                // For example, a reply whose cmd_id is registered-1a with status OK sets 2, and
                // any other status sets 0; replies whose cmd_id lacks that prefix leave state as
                // it is.
                String status = new CommandParser().extractStatus(line, "registered-");
                if (!status.equals("No status")) {
                    state = status.equals("OK") ? 2 : 0;
                }
                Intent intent = new Intent("msgLbmFromServer");
                intent.putExtra("keyMsgFromServer", line);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
        } catch (IOException e) {
            // closed by disconnect or lost
        }
        if (network.isShutdown()) {
            return;
        }
        network.execute(new Runnable() {
            @Override
            public void run() {
                // The stream may end for an older connection after a newer one replaced it;
                // comparing identities stops this from closing the newer socket.
                if (socket == connection) {
                    close();
                }
            }
        });
    }

    private void close() {
        // The reset happens even with no socket open, so a connect that fails during registration
        // still drops state from 1 to 0.
        state = 0;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            socket = null;
        }
    }
}
