/*
 * Stand-in for a CNA-1 unit and the cameras behind it, which cannot be had here. It listens on
 * 127.0.0.1, serves many clients at once, and answers CHU requests from the state it keeps for
 * each camera. Usage: standin.FakeCna PORT [CAMERA_ID...] (default: one camera, id 0).
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Lines end with LF (CR accepted); hex fields are read in either case and written lowercase. A
 * request "STX request ETX" is answered with ACK, then "STX answer ETX".
 */
public class FakeCna {
    private static final int STX = 0x02;
    private static final int ETX = 0x03;
    private static final int ACK = 0x06;

    /** One camera: a byte per bit function, a 16-bit value per analog code, and its scene files. */
    private static class Camera {
        private final Map<Integer, Integer> bits = new HashMap<Integer, Integer>();
        private final Map<Integer, Integer> analog = new HashMap<Integer, Integer>();
        private final Set<Integer> sceneFilesWithData = new HashSet<Integer>();

        /** The answer to one request, or null when the request has none. */
        String answer(String[] f) {
            switch (f[0] + "/" + f.length) {
                case "20/3": // read a bit function
                    return String.format("21,%02x,%02x", hex(f[1]), bits.getOrDefault(hex(f[1]), 0));
                case "21/3": // set a bit function
                    bits.put(hex(f[1]), hex(f[2]) & 0xFF);
                    return String.format("21,%02x,%02x", hex(f[1]), bits.get(hex(f[1])));
                case "29/4": { // set the bits of mask f[3] to f[2]
                    int mask = hex(f[3]);
                    int value = (bits.getOrDefault(hex(f[1]), 0) & ~mask) | (hex(f[2]) & mask);
                    bits.put(hex(f[1]), value & 0xFF);
                    return String.format("21,%02x,%02x", hex(f[1]), bits.get(hex(f[1])));
                }
                case "22/4": { // read an analog value
                    int v = analog.getOrDefault(hex(f[1]), 0);
                    return String.format("23,%02x,%02x,%02x", hex(f[1]), v >> 8, v & 0xFF);
                }
                case "23/4": // set an analog value
                    analog.put(hex(f[1]), ((hex(f[2]) & 0xFF) << 8) | (hex(f[3]) & 0xFF));
                    return String.format("23,%02x,%02x,%02x", hex(f[1]), hex(f[2]) & 0xFF, hex(f[3]) & 0xFF);
                case "25/3": // start auto white (01) or black (02) balance, or ask the status (00)
                    if (hex(f[1]) == 0) {
                        return "25,00,00";
                    }
                    return (hex(f[1]) <= 2) ? String.format("25,%02x,03", hex(f[1])) : null;
                case "27/4": { // scene file: load (02), save (03) or status (06) of file f[3]
                    int file = hex(f[3]);
                    switch (hex(f[1])) {
                        case 2:
                            return String.format("27,02,03,%02x", file);
                        case 3:
                            sceneFilesWithData.add(file);
                            return String.format("27,03,03,%02x", file);
                        case 6:
                            return String.format("27,%02x,03,%02x", sceneFilesWithData.contains(file) ? 8 : 9, file);
                        default:
                            return null;
                    }
                }
                default:
                    return null;
            }
        }
    }

    private final Map<Integer, Camera> cameras = new LinkedHashMap<Integer, Camera>();
    private final ServerSocket server;
    private final List<Socket> clients = new CopyOnWriteArrayList<Socket>();
    private int activeCamera;
    private boolean verbose;

    public FakeCna(int port, int... cameraIds) throws IOException {
        for (int id : (cameraIds.length > 0) ? cameraIds : new int[] {0}) {
            cameras.put(id, new Camera());
        }
        activeCamera = cameras.keySet().iterator().next();
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        Thread t = new Thread(this::acceptClients, "FakeCna " + port);
        t.setDaemon(true);
        t.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** Stops listening and drops every client. */
    public void close() throws IOException {
        server.close();
        for (Socket s : clients) {
            s.close();
        }
    }

    private static int hex(String field) {
        return Integer.parseInt(field.trim(), 16);
    }

    /**
     * "61,02,XX" selects camera XX; "6c,02,XX,request" goes to camera XX and is answered only when
     * XX is the active camera; any other request goes to the active camera.
     */
    synchronized String answer(String request) {
        String[] f = request.trim().toLowerCase().split(",");
        String answer = null;
        try {
            if (f.length == 3 && f[0].equals("61") && f[1].equals("02")) {
                activeCamera = hex(f[2]);
                answer = String.format("61,02,%02x", activeCamera);
            } else if (f.length > 3 && f[0].equals("6c") && f[1].equals("02")) {
                Camera target = cameras.get(hex(f[2]));
                String a = (target == null) ? null : target.answer(Arrays.copyOfRange(f, 3, f.length));
                answer = (hex(f[2]) == activeCamera) ? a : null;
            } else if (cameras.containsKey(activeCamera)) {
                answer = cameras.get(activeCamera).answer(f);
            }
        } catch (NumberFormatException e) {
            answer = null;
        }
        if (verbose) {
            System.out.println("<- " + request + ((answer != null) ? "    -> " + answer : ""));
        }
        return answer;
    }

    private void acceptClients() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                clients.add(s);
                Thread t = new Thread(() -> serve(s), "FakeCna client " + s.getPort());
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    private void serve(Socket s) {
        try (Socket socket = s) {
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            ByteArrayOutputStream request = new ByteArrayOutputStream();
            boolean framed = false;
            for (int b = in.read(); b >= 0; b = in.read()) {
                if (b == STX) {
                    framed = true;
                    request.reset();
                } else if (framed && b == ETX) {
                    String a = answer(request.toString());
                    out.write(new byte[] {ACK, STX});
                    out.write((a != null) ? a.getBytes() : new byte[0]);
                    out.write(ETX);
                    out.flush();
                    framed = false;
                    request.reset();
                } else if (!framed && (b == '\n' || b == '\r')) {
                    String a = (request.size() > 0) ? answer(request.toString()) : null;
                    if (a != null) {
                        out.write((a + "\n").getBytes());
                        out.flush();
                    }
                    request.reset();
                } else {
                    request.write(b);
                }
            }
        } catch (IOException e) {
            // the client went away
        } finally {
            clients.remove(s);
        }
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        if (args.length < 1) {
            System.out.println("Usage: standin.FakeCna PORT [CAMERA_ID...]");
            return;
        }
        int[] ids = Arrays.stream(args, 1, args.length).mapToInt(Integer::parseInt).toArray();
        FakeCna cna = new FakeCna(Integer.parseInt(args[0]), ids);
        cna.verbose = true;
        System.out.println("FakeCna on 127.0.0.1:" + cna.getPort() + " with cameras " + cna.cameras.keySet()
                + "; active camera " + cna.activeCamera);
        Thread.currentThread().join();
    }
}
