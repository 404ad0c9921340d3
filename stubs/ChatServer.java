/*
 * Stand-in for the chat server that the app talks to, which can't be had here: a small working
 * replacement speaking the app's line protocol (one command a line, fields split by ':') on
 * 127.0.0.1. It keeps users with their MD5, public keys, groups and avatars in memory, and relays
 * messages, voice messages, group keys and key rotations to users that are logged in.
 *
 * Start: java stubs/ChatServer.java [port]   (default port 12345)
 */
package stubs;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ChatServer implements Runnable {

    public final Map<String, String> users = new ConcurrentHashMap<>();        // user -> md5
    public final Map<String, String> publicKeys = new ConcurrentHashMap<>();   // user -> pubB64
    public final Map<String, List<String>> groups = new ConcurrentHashMap<>(); // group -> members
    public final Map<String, byte[]> avatars = new ConcurrentHashMap<>();      // user -> image bytes
    public final List<String> received = new CopyOnWriteArrayList<>();        // every command line
    private final Map<String, OutputStream> online = new ConcurrentHashMap<>();
    private final ServerSocket serverSocket;

    public ChatServer(int port) throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 12345;
        System.out.println("ChatServer on 127.0.0.1:" + port);
        new ChatServer(port).run();
    }

    @Override
    public void run() {
        while (!serverSocket.isClosed()) {
            try {
                Socket client = serverSocket.accept();
                new Thread(() -> serve(client)).start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        String me = null;
        OutputStream out = null;
        try (Socket s = socket) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            out = s.getOutputStream();
            String line;
            while ((line = readLine(in)) != null) {
                received.add(line);
                String[] f = line.split(":", 5);
                switch (f[0]) {
                    case "REGISTER":
                        send(out, users.putIfAbsent(f[1], f[2]) == null ? "REG_OK" : "REG_FAIL");
                        break;
                    case "LOGIN":
                        if (f[2].equals(users.get(f[1]))) {
                            me = f[1];
                            online.put(me, out);
                            send(out, "LOGIN_OK");
                        } else {
                            send(out, "LOGIN_FAIL");
                        }
                        break;
                    case "LIST":
                        TreeSet<String> others = new TreeSet<>(users.keySet());
                        others.remove(me);
                        send(out, "USERS:" + String.join(",", others));
                        break;
                    case "CHECK_USER":
                        send(out, (users.containsKey(f[1]) ? "USER_OK:" : "USER_NOT_FOUND:") + f[1]);
                        break;
                    case "PUBKEY_SET":
                        publicKeys.put(me, f[1]);
                        break;
                    case "PUBKEY_GET":
                        send(out, "PUBKEY:" + f[1] + ":" + publicKeys.getOrDefault(f[1], "NOT_FOUND"));
                        break;
                    case "PUBKEY_ROTATE": // PUBKEY_ROTATE:<contact>
                        relay(f[1], "PUBKEY_ROTATE:" + me);
                        break;
                    case "MSG": // MSG:<to>:<eph>:<payload>
                        relay(f[1], "MSG:" + me + ":" + f[2] + ":" + f[3]);
                        break;
                    case "CREATE_GROUP": // CREATE_GROUP:<group>:<m1,m2,...>
                        groups.put(f[1], new ArrayList<>(Arrays.asList(f[2].split(","))));
                        break;
                    case "GROUP_KEY3": // GROUP_KEY3:<group>:<member>:<eph>:<payload>
                        relay(f[2], "GROUP_KEY3:" + f[1] + ":" + me + ":" + f[3] + ":" + f[4]);
                        break;
                    case "AVATAR": // AVATAR:<nick>:<n> + n byte
                        avatars.put(f[1], in.readNBytes(Integer.parseInt(f[2])));
                        break;
                    case "AUDIO_SEND": // AUDIO_SEND:<peer>:<file>:<n> + n byte + FINE_AUDIO
                        byte[] audio = in.readNBytes(Integer.parseInt(f[3]));
                        if ("FINE_AUDIO".equals(readLine(in))) {
                            relay(f[1], "AUDIO:" + me + ":" + f[2] + ":" + Base64.getEncoder().encodeToString(audio));
                        }
                        break;
                    default:
                        System.out.println("ChatServer: unknown command " + f[0]);
                }
            }
        } catch (IOException e) {
            // connection closed
        } finally {
            if (me != null) online.remove(me, out);
        }
    }

    // Lines and raw bytes share one stream: read a line byte by byte, without buffering past it
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != '\n') {
            if (b == -1) return line.size() == 0 ? null : line.toString(StandardCharsets.UTF_8);
            line.write(b);
        }
        return line.toString(StandardCharsets.UTF_8);
    }

    private void relay(String user, String line) throws IOException {
        OutputStream out = online.get(user);
        if (out != null) send(out, line);
    }

    private static void send(OutputStream out, String line) throws IOException {
        synchronized (out) {
            out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        }
    }
}
