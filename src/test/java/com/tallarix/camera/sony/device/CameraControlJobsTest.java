/*
 * Drives SonyCameraDevice through its control params against a FakeCna started for each test: the
 * disconnect, refresh and override buttons and the setup connection status, then the CNA's
 * single-operator, scan and active-on-command modes for two MSU cameras sharing one CNA, then
 * closing cameras. Each test builds its devices with the CnaTestSupport helpers and changes params
 * with set. It then either asserts at once or polls with await, awaitValue and awaitReady until
 * the connection reaches the expected state. Listeners on params record value sequences or switch
 * times, so transitions are checked as well as end states.
 */
package com.tallarix.camera.sony.device;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

import standin.FakeCna;

/** Camera buttons, the CNA's operating modes and camera scheduling, and removal. */
public class CameraControlJobsTest extends CnaTestSupport {

    /**
     * Reads the refresh button's label out of its constraint's text; the label holds REFRESH_LABEL
     * while connected and RECONNECT_LABEL after a disconnect, and that is how the test tells the
     * two states apart.
     */
    private static String refreshLabel(SonyCameraDevice cam) {
        return cam.locateParam("params.button.refresh").getConstraint().toString();
    }

    /**
     * Counts live threads named with the "pool-" prefix that Executors' default thread factory
     * uses, so the removal test can see the cameras' schedulers end.
     */
    private static long poolThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("pool-")).count();
    }

    @Test
    public void buttonsDisconnectReconnectRescanAndOverride() throws Exception {
        FakeCna cna = cna(0);
        SonyCameraDevice cam = readyGatewayCamera(cna);
        assertTrue(refreshLabel(cam).contains(SonyCameraDevice.REFRESH_LABEL));

        set(cam, "params.button.disconnect", 0);
        // These checks read the state right after the set, with no wait: camstatus, connection
        // status, the button's access and the command sender must all have changed by the time
        // requestParamChange returns.
        assertEquals(0, value(cam, "params.camstatus"));
        assertEquals(0, value(cam, "params.connection.status"));
        assertEquals(0, cam.locateParam("params.button.disconnect").getAccess());
        assertTrue(refreshLabel(cam).contains(SonyCameraDevice.RECONNECT_LABEL));
        assertNull(cam.getCommandSender());

        set(cam, "params.button.refresh", 0);
        // While disconnected, refresh acts as reconnect, so the camera must scan back to Ready
        // before the rescan below means anything.
        awaitReady(cam);
        awaitValue(cam, "params.connection.status", 1);
        // The listener is added only after reconnecting, so the list holds just the rescan's
        // states; the list is thread-safe because the test thread polls it while listeners add to
        // it.
        List<Object> states = new CopyOnWriteArrayList<Object>();
        cam.locateParam("params.camstatus").addParamListener(p -> states.add(p.getValue(0)));
        set(cam, "params.button.refresh", 0); // connected: a full rescan
        // The list must equal 5 then 2 exactly: an extra or repeated state makes it unequal, and
        // the await times out.
        await("rescan", () -> states.equals(List.of(5, 2)));

        set(cam, "params.button.override", 1);
        assertEquals(1, value(cam, "params.button.override"));

        set(cam, "params.setup.connstatus", 0);
        // A setup connection status of 0 drops the camera at once, and 1 brings it back through a
        // scan to Ready.
        assertEquals(0, value(cam, "params.camstatus"));
        set(cam, "params.setup.connstatus", 1);
        awaitReady(cam);
        awaitValue(cam, "params.setup.connstatus", 1);
        set(cam, "params.setup.connstatus", 2);
        // A value of 2 isn't taken, and the param keeps the 1 it had.
        assertEquals(1, value(cam, "params.setup.connstatus"));
    }

    @Test
    public void operatingModesScheduleTheCamerasOfOneCna() throws Exception {
        // The FakeCna answers for cameras 3 and 5, and msuPair leaves 3 Ready and 5 in state 6.
        FakeCna cna = cna(0, 3, 5);
        SonyCameraDevice[] cams = msuPair(cna);
        SonyCameraDevice cam3 = cams[0];
        SonyCameraDevice cam5 = cams[1];

        set(cam5, "params.button.active", 1); // single operator: the CNA selects camera 5
        awaitReady(cam5);
        // Activating camera 5 sends camera 3 to state 6, and camera 3 then reports 5 as the active
        // camera.
        awaitValue(cam3, "params.camstatus", 6);
        assertEquals(5, value(cam3, "params.activecam"));

        set(frame.getServer(), "cna.list.0.minscan", 1000);
        List<Long> switches = new CopyOnWriteArrayList<Long>();
        cam3.locateParam("params.activecam").addParamListener(p -> switches.add(System.currentTimeMillis()));
        set(cam3, "params.mode.msu", 1); // scan: the CNA turns from camera to camera
        // The operating mode belongs to the CNA, so setting it through camera 3 shows on camera 5
        // too.
        assertEquals(1, value(cam5, "params.mode.msu"));
        await("three switches", () -> switches.size() >= 3);
        // Each gap between two consecutive switch times must be at least 950 ms: with minscan
        // 1000, a gap of 960 passes and one of 900 fails.
        for (int i = 1; i < switches.size(); i++) {
            assertTrue(switches.get(i) - switches.get(i - 1) >= 950, "a camera is kept for the minimum scan time");
        }
        assertFalse(cam5.getCommandSender().requestSetActive(), "no camera may be selected in scan mode");

        set(cam3, "params.mode.msu", 0);
        // The camera the scan stops on isn't fixed, so the test reads activecam and expects the
        // other camera to go to state 6.
        Object active = value(cam3, "params.activecam");
        SonyCameraDevice selected = Integer.valueOf(3).equals(active) ? cam3 : cam5;
        SonyCameraDevice other = (selected == cam3) ? cam5 : cam3;
        awaitReady(selected);
        awaitValue(other, "params.camstatus", 6);

        set(cam3, "params.mode.switchtype", 1);
        // The switch type set from a camera isn't taken and stays 0; it follows the server's
        // activeoncommand option instead.
        assertEquals(0, value(cam3, "params.mode.switchtype"));
        try {
            set(frame.getServer(), "params.options.activeoncommand", 1);
            assertEquals(1, value(other, "params.mode.switchtype"));
            set(other, "paintbox.black.master_black", 40); // a command makes its camera the active one
            awaitReady(other);
            awaitValue(selected, "params.camstatus", 6);
        } finally {
            // activeoncommand is reset through the static setter in finally, so it is cleared even
            // when an assertion above fails.
            SonyCnaConnection.setActiveOnCommand(0);
        }
    }

    @Test
    public void removedCamerasLeaveTheListsAndTheLastClosesItsCna() throws Exception {
        FakeCna cna = cna(0, 3, 5);
        SonyCameraDevice[] cams = msuPair(cna);
        SonyCameraServerDevice server = frame.getServer();
        // CNA connections are looked up by "address:port", the same text the server's CNA list
        // shows.
        String cnaId = "127.0.0.1:" + cna.getPort();
        // The thread count before any close is the baseline for the last await.
        long threads = poolThreads();

        cams[0].close();
        // After camera 3 in slot 1 closes, camera 5's slot 2 moves up to entry 0 and the list
        // shrinks to one entry, while the CNA stays connected and counts one camera.
        assertEquals(2, value(server, "camera.list.0.slot"));
        assertEquals(1, server.locateParam("camera.list").getElementCount());
        assertEquals(1, value(server, "cna.list.0.numcams"));
        assertTrue(SonyCnaConnection.getExisting(cnaId).isConnected());

        cams[1].close();
        // Closing the last camera removes the shared connection from the lookup and blanks the
        // server's CNA entry.
        assertNull(SonyCnaConnection.getExisting(cnaId));
        assertEquals(SonyCameraServerDevice.NULL_STRING, value(server, "cna.list.0.ip"));
        // The count must fall by two, one for each closed camera, as the await's text says; if
        // either scheduler stays alive, the count stays high and the await times out.
        await("the cameras' schedulers end", () -> poolThreads() <= threads - 2);
    }
}
