/*
 * Stand-in for the host application that loads this plug-in, which cannot be had here: it creates
 * the SonyCameraFrame with a file-backed camera store, adds cameras, passes typed param changes to
 * the devices and prints what they hold. Usage: standin.ConsoleHost [STORE_DIR], then one command a
 * line on standard input (see HELP).
 */
package standin;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.tallarix.camera.sony.device.ICameraStore;
import com.tallarix.camera.sony.device.SonyCameraDevice;
import com.tallarix.camera.sony.device.SonyCameraFrame;
import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.common.util.json.JsonParserUtils;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.device.ExternalObject;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParamNumber;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ConsoleHost {
    private static final String HELP = "commands: add SLOT ADDRESS PORT [CNAMODE [CAMERAID [NAME]]] | set SLOT OID VALUE"
            + " | get SLOT OID | list SLOT | ext SLOT N | remove SLOT | quit   (slot 0 is the server)";

    /** Keeps each id's settings as one JSON file in a folder. */
    public static class JsonFileStore implements ICameraStore {
        private final Path dir;

        public JsonFileStore(Path dir) {
            this.dir = dir;
        }

        private Path file(String id) {
            return dir.resolve(id + ".json");
        }

        @Override
        public synchronized Map<String, Object> loadDeviceSettings(String id) {
            try {
                return Files.exists(file(id)) ? JsonParserUtils.getDefault().jsonToMap(Files.readString(file(id))) : null;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        public synchronized boolean saveDeviceSettings(String id, Map<String, Object> settings) {
            try {
                Files.createDirectories(dir);
                Files.writeString(file(id), new ObjectMapper().writeValueAsString(settings));
                return true;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }

        @Override
        public synchronized boolean eraseDeviceSettings(String id) {
            try {
                Files.deleteIfExists(file(id));
                return true;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }
    }

    private final SonyCameraFrame frame;
    private final PrintStream out;

    public ConsoleHost(ICameraStore store, PrintStream out) {
        this.frame = new SonyCameraFrame(store);
        this.out = out;
    }

    public SonyCameraFrame getFrame() {
        return frame;
    }

    private Device device(String slot) {
        int n = Integer.parseInt(slot);
        if (n == 0) {
            return frame.getServer();
        }
        for (Device d : frame.getDevices()) {
            if (d instanceof SonyCameraDevice && d.getSlot() == n) {
                return d;
            }
        }
        throw new IllegalArgumentException("no camera in slot " + slot);
    }

    private Param<?> param(Device d, String oid) {
        Param<?> p = d.locateParam(oid);
        if (p == null) {
            throw new IllegalArgumentException("no param " + oid);
        }
        return p;
    }

    private String show(Param<?> p) {
        return p.getOid() + " = " + p.getValueAsString() + ((p.getAccess() == 0) ? " (hidden)" : "")
                + ((p.getConstraint() != null) ? " " + p.getConstraint() : "");
    }

    /** Runs one command line; false when the host should quit. A bad line prints why. */
    public boolean command(String line) {
        String[] w = line.trim().split("\\s+", 4);
        try {
            switch (w[0]) {
                case "":
                    break;
                case "add":
                    add(line.trim().split("\\s+", 7));
                    break;
                case "set": {
                    Device d = device(w[1]);
                    Param<?> p = param(d, w[2]);
                    d.requestParamChange(p, 0, (p instanceof ParamNumber) ? (Object) Integer.valueOf(w[3].trim()) : w[3]);
                    out.println(show(p));
                    break;
                }
                case "get":
                    out.println(show(param(device(w[1]), w[2])));
                    break;
                case "list":
                    for (Param<?> p : device(w[1]).getParams()) {
                        out.println(show(p));
                    }
                    break;
                case "ext": {
                    ExternalObject eo = device(w[1]).getExternalObject(Integer.parseInt(w[2]));
                    out.println((eo == null) ? "none" : eo.getType() + ", " + eo.getData().length + " bytes");
                    break;
                }
                case "remove":
                    device(w[1]).close();
                    out.println("removed " + w[1]);
                    break;
                case "quit":
                    return false;
                default:
                    out.println(HELP);
            }
        } catch (Exception e) {
            out.println("error: " + e);
        }
        return true;
    }

    private void add(String[] w) {
        int slot = Integer.parseInt(w[1]);
        List<String[]> settings = new ArrayList<String[]>();
        settings.add(new String[] {"address", w[2]});
        settings.add(new String[] {"port", w[3]});
        settings.add(new String[] {"cnamode", (w.length > 4) ? w[4] : "0"});
        settings.add(new String[] {"cameraid", (w.length > 5) ? w[5] : "0"});
        if (w.length > 6) {
            settings.add(new String[] {"node-name", w[6]});
        }
        ConnectionSettings cs = new ConnectionSettings(settings.toArray(new String[0][]));
        String answer = frame.getServer().validateNewDevice(cs);
        out.println(answer);
        if (SonyCameraFrame.VALID_STRING.equals(answer)) {
            SonyCameraDevice cam = new SonyCameraDevice(slot, frame, cs);
            cam.addMessageListener((s, payload) -> out.println("msg " + s + ": " + new String(payload)));
        }
    }

    public static void main(String[] args) throws IOException {
        ConsoleHost host = new ConsoleHost(new JsonFileStore(Paths.get((args.length > 0) ? args[0] : "camera-store")), System.out);
        System.out.println(HELP);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null && host.command(line); line = in.readLine()) {
            // one command a line
        }
        System.exit(0);
    }
}
