/*
 * Stand-in for the tracking server, which can't be had here. It speaks CommandSender's protocol, one
 * JSON object per line each way: a registration is answered OK when its IMEI is one of those given at
 * start (as the companion app registers them), NOT_REGISTERED when not; a location is printed and
 * answered OK. Every reply is {"cmd_id": <the request's cmd_id>, "status": ...}.
 * Start: java ... trackingserver.TrackingServer PORT [IMEI ...]
 */
package trackingserver;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TrackingServer implements Runnable, AutoCloseable {
    private final ServerSocket serverSocket;
    private final Collection<String> registeredImeis;
    private final List<Socket> clients = new CopyOnWriteArrayList<>();
    private final Thread acceptor = new Thread(this, "tracking-server");
    /** every location message received, in order */
    public final List<JSONObject> locations = new CopyOnWriteArrayList<>();

    public TrackingServer(int port, Collection<String> registeredImeis) throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        this.registeredImeis = registeredImeis;
        acceptor.start();
    }

    @Override
    public void run() {
        try {
            while (true) {
                final Socket client = serverSocket.accept();
                clients.add(client);
                new Thread(() -> serve(client)).start();
            }
        } catch (IOException e) {
            // closed
        }
    }

    private void serve(Socket client) {
        try (Socket c = client;
             BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8));
             PrintWriter out = new PrintWriter(c.getOutputStream(), true, StandardCharsets.UTF_8)) {
            String line;
            while ((line = in.readLine()) != null) {
                out.println(answer(line));
            }
        } catch (IOException e) {
            // client gone
        }
    }

    String answer(String line) {
        try {
            JSONObject location = new JSONObject(line).getJSONObject("location");
            String cmdId = location.getString("cmd_id");
            String status;
            if (cmdId.startsWith("registered-")) {
                status = registeredImeis.contains(location.optString("imei")) ? "OK" : "NOT_REGISTERED";
            } else {
                System.out.println("location: " + location);
                locations.add(location);
                status = "OK";
            }
            return new JSONObject().put("cmd_id", cmdId).put("status", status).toString();
        } catch (JSONException e) {
            return "{\"cmd_id\":\"\",\"status\":\"BAD_REQUEST\"}";
        }
    }

    @Override
    public void close() throws IOException, InterruptedException {
        serverSocket.close();
        for (Socket client : clients) {
            client.close();
        }
        acceptor.join(); // the port is free once the acceptor is gone
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        new TrackingServer(port, Arrays.asList(args).subList(1, args.length));
        System.out.println("tracking server on localhost:" + port);
    }
}
