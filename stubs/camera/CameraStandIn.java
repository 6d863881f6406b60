/*
 * Stand-in for the camera-list server and the cameras, which can't be had here (shared/design.md;
 * the README names it). It serves the account's list and each camera's LIVE, EVENT, CLI and TALK
 * channels on this machine: frames it renders itself, a tone for audio, events about once a second,
 * the SD state that CLI sets. It prints each request it takes and, when a TALK channel closes, how
 * many bytes came.
 *
 *   java stubs/camera/CameraStandIn.java --port 8000 --user admin --password 1234 \
 *       --camera Front:8001:1 --camera Back:8002:0 --event "REGSTAT3 SIGNAL4 GPS1" \
 *       --location 24.2,120.8 --fps 5
 *
 * Tests start it in-process, on port 0 for ports of the system's choosing.
 */
package stubs.camera;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CameraStandIn {
    /** Width and height of each LIVE resolution index. */
    private static final int[][] RESOLUTIONS = {{320, 240}, {640, 480}, {1280, 720}};
    /** RGB_565 colour bars that the frames show. */
    private static final short[] BARS = {(short) 0xFFFF, (short) 0xFFE0, 0x07FF, 0x07E0,
            (short) 0xF81F, (short) 0xF800, 0x001F, 0x0000};

    private final String user;
    private final String password;
    private final String event;
    private final String location;
    private final int fps;
    private final ServerSocket listServer;
    private final List<Camera> cameras = Collections.synchronizedList(new ArrayList<>());
    private final List<java.io.Closeable> open = Collections.synchronizedList(new ArrayList<>());
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private volatile boolean running = true;

    private class Camera {
        final String name;
        final boolean active;
        final ServerSocket server;
        volatile boolean sdOn;
        volatile long talkBytes;

        Camera(String name, int port, boolean active) throws IOException {
            this.name = name;
            this.active = active;
            server = new ServerSocket(port);
        }
    }

    public CameraStandIn(int port, String user, String password, String event, String location, int fps)
            throws IOException {
        this.user = user;
        this.password = password;
        this.event = event;
        this.location = location;
        this.fps = fps;
        listServer = new ServerSocket(port);
        open.add(listServer);
        serve(listServer, this::serveList);
    }

    /** Adds a camera on its own port (0: any free one) and returns that port. */
    public int addCamera(String name, int port, boolean active) throws IOException {
        Camera camera = new Camera(name, port, active);
        cameras.add(camera);
        open.add(camera.server);
        serve(camera.server, socket -> serveCamera(camera, socket));
        return camera.server.getLocalPort();
    }

    public int port() {
        return listServer.getLocalPort();
    }

    public List<String> requests() {
        return requests;
    }

    public boolean sdOn(String name) {
        return camera(name).sdOn;
    }

    public long talkBytes(String name) {
        return camera(name).talkBytes;
    }

    public void stop() {
        running = false;
        synchronized (open) {
            for (java.io.Closeable closeable : open) {
                try {
                    closeable.close();
                } catch (IOException e) {
                    // already closed
                }
            }
        }
    }

    private Camera camera(String name) {
        synchronized (cameras) {
            return cameras.stream().filter(c -> c.name.equals(name)).findFirst().orElseThrow();
        }
    }

    private interface Handler {
        void handle(Socket socket) throws IOException, InterruptedException;
    }

    /** Accepts connections on their own threads until stopped. */
    private void serve(ServerSocket server, Handler handler) {
        Thread acceptor = new Thread(() -> {
            while (running) {
                try {
                    Socket socket = server.accept();
                    open.add(socket);
                    Thread connection = new Thread(() -> {
                        try (socket) {
                            handler.handle(socket);
                        } catch (IOException | InterruptedException e) {
                            // the peer went away or the stand-in stopped
                        } catch (RuntimeException e) {
                            e.printStackTrace();
                        }
                        open.remove(socket);
                    });
                    connection.setDaemon(true);
                    connection.start();
                } catch (IOException e) {
                    return;
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
    }

    private void log(String request) {
        requests.add(request);
        System.out.println(request);
    }

    /** Reads one line ended by "\n" (a "\r" before it dropped); null at the end of the stream. */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != '\n') {
            if (b < 0) {
                return line.size() > 0 ? line.toString(StandardCharsets.UTF_8) : null;
            }
            if (b != '\r') {
                line.write(b);
            }
        }
        return line.toString(StandardCharsets.UTF_8);
    }

    private static void write(OutputStream out, String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    private boolean allowed(String[] words) {
        return words.length >= 3 && words[1].equals(user) && words[2].equals(password);
    }

    /** LIST <user> <password>: a line a camera, then END; DENIED for a wrong account. */
    private void serveList(Socket socket) throws IOException {
        InputStream in = socket.getInputStream();
        OutputStream out = socket.getOutputStream();
        String request = readLine(in);
        if (request == null) {
            return;
        }
        log("LIST server: " + request);
        String[] words = request.split(" ");
        if (!words[0].equals("LIST") || !allowed(words)) {
            write(out, "DENIED\r\n");
            return;
        }
        StringBuilder list = new StringBuilder();
        String host = socket.getLocalAddress().getHostAddress();
        synchronized (cameras) {
            for (Camera camera : cameras) {
                list.append(camera.name).append('\t').append(host).append('\t')
                        .append(camera.server.getLocalPort()).append('\t')
                        .append(camera.active ? 1 : 0).append("\r\n");
            }
        }
        write(out, list + "END\r\n");
    }

    private void serveCamera(Camera camera, Socket socket) throws IOException, InterruptedException {
        InputStream in = socket.getInputStream();
        OutputStream out = socket.getOutputStream();
        String request = readLine(in);
        if (request == null) {
            return;
        }
        log(camera.name + ": " + request);
        String[] words = request.split(" ");
        if (!allowed(words)) {
            write(out, "DENIED\r\n");
            return;
        }
        switch (words[0]) {
            case "LIVE":
                write(out, "OK\r\n");
                live(out, words.length > 3 ? Integer.parseInt(words[3]) : 1);
                break;
            case "EVENT":
                write(out, "OK\r\n");
                events(camera, out);
                break;
            case "CLI":
                write(out, "OK\r\n");
                cli(camera, in, out);
                break;
            case "TALK":
                write(out, "OK\r\n");
                talk(camera, in);
                break;
            default:
                write(out, "DENIED\r\n");
        }
    }

    /** Frames (a pattern that moves each frame) and a 440 Hz tone, at the frame rate. */
    private void live(OutputStream socketOut, int resolution) throws IOException, InterruptedException {
        int[] size = RESOLUTIONS[resolution >= 0 && resolution < RESOLUTIONS.length ? resolution : 1];
        int width = size[0], height = size[1];
        DataOutputStream out = new DataOutputStream(new java.io.BufferedOutputStream(socketOut, 65536));
        byte[] pixels = new byte[width * height * 2];
        int samples = 8000 / fps;
        byte[] audio = new byte[samples * 2];
        long sample = 0;
        for (int frame = 0; running; frame++) {
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    short colour = BARS[((x + y + frame * 16) / 40) % BARS.length];
                    int i = (y * width + x) * 2;
                    pixels[i] = (byte) colour;
                    pixels[i + 1] = (byte) (colour >> 8);
                }
            }
            out.writeByte('V');
            out.writeInt(4 + pixels.length);
            out.writeShort(width);
            out.writeShort(height);
            out.write(pixels);
            for (int i = 0; i < samples; i++, sample++) {
                short value = (short) (8000 * Math.sin(2 * Math.PI * 440 * sample / 8000));
                audio[2 * i] = (byte) value;
                audio[2 * i + 1] = (byte) (value >> 8);
            }
            out.writeByte('A');
            out.writeInt(audio.length);
            out.write(audio);
            out.flush();
            Thread.sleep(1000 / fps);
        }
    }

    /** The event values with the SD state, and the location, about once a second. */
    private void events(Camera camera, OutputStream out) throws IOException, InterruptedException {
        while (running) {
            write(out, event + " SD" + (camera.sdOn ? 1 : 0) + "\n");
            if (location != null) {
                write(out, "JWD:" + location + "\n");
            }
            Thread.sleep(1000);
        }
    }

    private void cli(Camera camera, InputStream in, OutputStream out) throws IOException {
        String command;
        while ((command = readLine(in)) != null) {
            log(camera.name + " CLI: " + command);
            String reply = "ERROR";
            if (command.startsWith("video show framerate ")) {
                reply = String.valueOf(fps);
            } else if (command.equals("module set recordtype 0") || command.equals("module set recordtype 1")) {
                camera.sdOn = command.endsWith("1");
                reply = "OK";
            }
            write(out, reply + "\r\n");
        }
    }

    private void talk(Camera camera, InputStream in) throws IOException {
        byte[] buffer = new byte[4096];
        long count = 0;
        int n;
        try {
            while ((n = in.read(buffer)) > 0) {
                count += n;
                camera.talkBytes += n;
            }
        } finally {
            log(camera.name + ": TALK closed, " + count + " bytes received");
        }
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        int port = 8000, fps = 5;
        String user = "admin", password = "1234", event = "REGSTAT3 SIGNAL4 GPS1", location = "24.2,120.8";
        List<String[]> cameraOptions = new ArrayList<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            String value = args[i + 1];
            switch (args[i]) {
                case "--port": port = Integer.parseInt(value); break;
                case "--user": user = value; break;
                case "--password": password = value; break;
                case "--camera": cameraOptions.add(value.split(":")); break;
                case "--event": event = value; break;
                case "--location": location = value; break;
                case "--fps": fps = Integer.parseInt(value); break;
                default: throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        CameraStandIn standIn = new CameraStandIn(port, user, password, event, location, fps);
        for (String[] camera : cameraOptions) {
            int cameraPort = standIn.addCamera(camera[0], Integer.parseInt(camera[1]), !camera[2].equals("0"));
            System.out.println("camera " + camera[0] + " on port " + cameraPort);
        }
        System.out.println("camera list on port " + standIn.port() + ", account " + user);
        Thread.currentThread().join();
    }
}
