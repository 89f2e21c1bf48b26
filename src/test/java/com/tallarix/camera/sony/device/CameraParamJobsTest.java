/*
 * Checks that param changes on a SonyCameraDevice go out through the CNA as camera messages, and
 * that the camera's answers come back into params, with FakeCna on the camera side. A change is
 * verified by asking the FakeCna, through query and awaitCna, what its active camera now answers
 * to a read request, so the expected strings are request and answer pairs on the wire, not values
 * held in the device. Further tests cover addressing in MSU mode, scene files, white balance runs,
 * the raw command line, message listeners, the node name, remote changes, and changes made while
 * disconnected.
 */
package com.tallarix.camera.sony.device;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tallarix.gear.param.OIDUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

import standin.FakeCna;

/** Camera param changes reach the camera through the CNA, and the camera's answers come back. */
public class CameraParamJobsTest extends CnaTestSupport {

    /**
     * Gives a param's access value; the tests expect 0 where a control is hidden, as for the
     * hidden controls in DeviceStartTest, and 1 where it is usable.
     */
    private static int access(SonyCameraDevice cam, String oid) {
        return cam.locateParam(oid).getAccess();
    }

    @Test
    public void shadingAndSwitchesReachTheCameraAndComeBack() throws Exception {
        FakeCna cna = cna(0);
        SonyCameraDevice cam = readyGatewayCamera(cna);

        set(cam, "paintbox.black.master_black", 50);
        // Each change reaches the CNA asynchronously, so awaitCna keeps sending the read request
        // until the FakeCna gives the expected answer.
        awaitCna(cna, "22,a9,00,00", "23,a9,40,a5");
        set(cam, "paintbox.black.r", -10); // a negative pedestal goes out as two's complement
        awaitCna(cna, "22,aa,00,00", "23,aa,f3,12");
        set(cam, "paintbox.whitebalance.gain.b", -40);
        awaitCna(cna, "22,03,00,00", "23,03,cc,49");
        set(cam, "paintbox.iris.control", 10);
        awaitCna(cna, "22,60,00,00", "23,60,14,8c");
        set(cam, "paintbox.detail.on", 1);
        awaitCna(cna, "20,82,00", "21,82,40");
        set(cam, "paintbox.shutter.preset", 5);
        awaitCna(cna, "20,00,00", "21,00,05");
        set(cam, "paintbox.mastergain.mode", 3);
        awaitCna(cna, "20,01,00", "21,01,03");
        awaitValue(cam, "paintbox.mastergain.altmode", 3); // the camera's answer to the gain change

        set(cam, "params.autoiris.on", 1);
        // Turning auto iris on hides manual iris control, which drops to access 0.
        awaitCna(cna, "20,83,00", "21,83,08");
        awaitValue(cam, "params.autoiris.on", 1);
        assertEquals(0, access(cam, "paintbox.iris.control"));
        set(cam, "paint.shutter.toggle", 1);
        awaitCna(cna, "20,81,00", "21,81,01");
        assertEquals(1, access(cam, "paintbox.shutter.preset"));
        set(cam, "paint.shutter.toggle", 0);
        awaitCna(cna, "20,81,00", "21,81,00");
        assertEquals(0, access(cam, "paintbox.shutter.preset"));
        // After all the traffic above, the negative values still read back as the ints that were
        // set.
        assertEquals(-10, value(cam, "paintbox.black.r"));
        assertEquals(-40, value(cam, "paintbox.whitebalance.gain.b"));
    }

    @Test
    public void msuCommandsAreAddressedToTheirCamera() throws Exception {
        FakeCna cna = cna(0, 3, 5);
        SonyCameraDevice cam5 = msuPair(cna)[1];
        set(cam5, "paintbox.black.master_black", 30);
        // A fixed sleep instead of an await, because the check is that nothing arrives: 300 ms is
        // the window a message sent to the wrong camera would have to show up in.
        Thread.sleep(300);
        assertEquals("23,a9,00,00", query(cna, "22,a9,00,00")); // the active camera 3 is untouched
        // This is the request CommandSenderTest uses to make the CNA listen to a camera, here
        // camera 5, and the FakeCna echoes it; the read that follows is then answered by camera 5,
        // which now holds the 30.
        assertEquals("61,02,05", query(cna, "61,02,05"));
        awaitCna(cna, "22,a9,00,00", "23,a9,26,c9");
    }

    @Test
    public void sceneFilesAreSelectedLoadedAndSaved() throws Exception {
        FakeCna cna = cna(0);
        SonyCameraDevice cam = readyGatewayCamera(cna);
        // Save starts hidden, and setting the scene lock opens load, save and the selection.
        assertEquals(0, access(cam, "paintbox.scene.save"));
        set(cam, "paintbox.scene.lock", 1);
        assertEquals(1, access(cam, "paintbox.scene.load"));
        assertEquals(1, access(cam, "paintbox.scene.save"));
        assertEquals(1, access(cam, "paintbox.scene.load_selection"));

        set(cam, "paintbox.scene.load_selection", 3);
        // Selecting a file sets the device's current index at once, and then the status it gets
        // back for file 3 is no data.
        assertEquals(3, cam.getCurrentScenefileIndex());
        awaitValue(cam, "paintbox.scene.status", ProtocolParamAdapter.scenefileNoData_c);

        List<Object> statuses = new CopyOnWriteArrayList<Object>();
        // Saving is a passing state, so a listener records it; a later read could miss it.
        cam.locateParam("paintbox.scene.status").addParamListener(p -> statuses.add(p.getValue(0)));
        set(cam, "paintbox.scene.save", 1);
        await("saving", () -> statuses.contains(ProtocolParamAdapter.scenefileSaving_c));
        // While the save runs, the selection is hidden, and it opens again once the file reads as
        // holding data.
        assertEquals(0, access(cam, "paintbox.scene.load_selection"));
        // a second later the file's status is asked again: it now holds data
        awaitValue(cam, "paintbox.scene.status", ProtocolParamAdapter.scenefileHasData_c);
        assertEquals(1, access(cam, "paintbox.scene.load_selection"));
        // The FakeCna's answer to this request changes once the save has reached it.
        awaitCna(cna, "27,06,03,03", "27,08,03,03");

        set(cam, "paintbox.scene.load", 1);
        // Loading a file that holds data shows the calling status.
        awaitValue(cam, "paintbox.scene.status", ProtocolParamAdapter.scenefileCalling_c);

        // files past 5 can't be loaded or saved: no message, and the param keeps its value
        set(cam, "paintbox.scene.load_selection", 7);
        awaitValue(cam, "paintbox.scene.status", ProtocolParamAdapter.scenefileNoData_c);
        // Both lookups give null, so neither a load of file 7 nor a save of file 6 has a camera
        // message.
        assertNull(ProtocolParamAdapter.getDefault().getCameraMessageForParam(OIDUtils.getFrom("paintbox.scene.load"), 7));
        assertNull(ProtocolParamAdapter.getDefault().getCameraMessageForParam(OIDUtils.getFrom("paintbox.scene.save"), 6));
        set(cam, "paintbox.scene.save", 0);
        assertEquals(1, value(cam, "paintbox.scene.save"));
    }

    @Test
    public void whiteBalanceRunsShowTheCamerasAnswer() throws Exception {
        FakeCna cna = cna(0);
        SonyCameraDevice cam = readyGatewayCamera(cna);
        set(cam, "paint.whitebalance.awb", 1);
        awaitValue(cam, "paint.whitebalance.awb", 2);
        assertEquals("OK", value(cam, "paint.whitebalance.awb.status"));
        assertEquals("...", value(cam, "paint.whitebalance.abb.status"));
        set(cam, "paint.whitebalance.abb", 1);
        awaitValue(cam, "paint.whitebalance.abb", 2);
        assertEquals("OK", value(cam, "paint.whitebalance.abb.status"));
        assertEquals("...", value(cam, "paint.whitebalance.awb.status"));
    }

    @Test
    public void commandLineRequestGoesOutAsALineAndItsAnswerShows() throws Exception {
        FakeCna cna = cna(0);
        SonyCameraDevice cam = readyGatewayCamera(cna);
        // Sending the answer form sets the FakeCna's active camera value, so the read sent from
        // the command line has a known answer.
        query(cna, "23,a9,40,a5");
        set(cam, "params.util.cmdline", "22,a9,00,00");
        set(cam, "params.util.cmdsend", 1);
        awaitValue(cam, "params.util.cmdresp", "23,a9,40,a5");
        // the next message is read on its own, not run on behind the command line's text
        set(cam, "paintbox.black.master_black", 10);
        awaitValue(cam, "params.util.cmdresp", "23,a9,0c,ee");
    }

    @Test
    public void messageListenersReceiveEveryMessageOfTheCamera() throws Exception {
        FakeCna cna = cna(0);
        // Added with add instead of readyGatewayCamera, so the listener is in place before the
        // initial scan starts.
        SonyCameraDevice cam = add(1, cna, 0, 0);
        List<String> received = new CopyOnWriteArrayList<String>();
        cam.addMessageListener((slot, payload) -> received.add(slot + ": " + new String(payload)));
        awaitReady(cam);
        // The listener sees one message for each OID of the initial scan, so the count equals
        // _initCameraOids' length once the camera is Ready.
        assertEquals(ProtocolParamAdapter._initCameraOids.length, received.size());
        set(cam, "paintbox.black.master_black", 50);
        // Each entry is the slot number, a colon and the payload as text, so camera 1's answer
        // reads "1: " followed by the message.
        await("the answer", () -> received.contains("1: 23,a9,40,a5"));
    }

    @Test
    public void nameIsKeptInSettingsAndShownInServerLists() throws Exception {
        FakeCna cna = cna(0);
        SonyCameraDevice cam = readyGatewayCamera(cna);
        set(cam, "0xFF01", "Studio One");
        assertEquals("Studio One", cam.getConnectionSettings().getSetting("node-name"));
        SonyCameraServerDevice server = frame.getServer();
        assertEquals("Studio One", value(server, "params.camslots.0.name"));
        assertEquals("Studio One", value(server, "camera.list.0.name"));
        assertEquals("Studio One", value(cam, "params.camslots.0.name"));
    }

    @Test
    public void remoteChangeTakesTheLocalPathAndValuesAreCurrentOnlyWhenReady() throws Exception {
        FakeCna cna = cna(0, 3, 5);
        SonyCameraDevice[] cams = msuPair(cna);
        SonyCameraDevice cam3 = cams[0];
        SonyCameraDevice cam5 = cams[1];
        // A remote change returns true and goes out the same way a local one does.
        assertTrue(cam3.requestRemoteParamChange("remote", cam3.locateParam("paintbox.black.master_black"), new Object[] {50}));
        awaitCna(cna, "22,a9,00,00", "23,a9,40,a5");
        // Camera 3 is active and Ready, so its value counts as current; inactive camera 5's value
        // does not.
        assertTrue(cam3.isParamValueCurrent(cam3.locateParam("paintbox.black.master_black"), 0));

        List<Object> states = new CopyOnWriteArrayList<Object>();
        cam5.locateParam("params.camstatus").addParamListener(p -> states.add(p.getValue(0)));
        assertFalse(cam5.isParamValueCurrent(cam5.locateParam("paintbox.black.master_black"), 0));
        // the override makes the CNA select camera 5 to scan that param, then camera 3 again
        await("camera 5 scanned for the override, then inactive", () -> states.equals(List.of(5, 6)));
        awaitReady(cam3);
    }

    @Test
    public void changesThatCannotGoOutAreAnsweredWithTheOldValue() throws Exception {
        FakeCna cna = cna(0);
        SonyCameraDevice cam = readyGatewayCamera(cna);
        set(cam, "params.button.disconnect", 1);
        List<Object> answers = new CopyOnWriteArrayList<Object>();
        cam.locateParam("paintbox.black.master_black").addParamListener(p -> answers.add(p.getValue(0)));
        set(cam, "paintbox.black.master_black", 99);
        // The listener gets exactly one update, which carries the old value 0, and the FakeCna's
        // answer is the same as before any change.
        assertEquals(List.of(0), answers);
        assertEquals("23,a9,00,00", query(cna, "22,a9,00,00"));
    }
}
