/*
 * Tests how SonyCnaConnection queues override requests. Three recording clients register for
 * cameras on one FakeCna, and one of them is held inside its selection so the scheduler can't move
 * on while requests for the other two pile up. Once released, the test checks that repeated OIDs
 * for a waiting camera merge into one selection in first-request order, and that OID_MULTI_SCAN
 * replaces the single OIDs queued for its camera.
 */
package com.tallarix.camera.sony.device;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.Test;

import standin.FakeCna;

/** Override requests for a camera merge while it waits its turn. */
public class CnaOverrideQueueTest extends CnaTestSupport {

    /** A CNA client that records the OIDs it is selected for, and can hold the scheduler there. */
    private class Client implements ICnaClient {
        final int id;
        final List<String> selections = new CopyOnWriteArrayList<String>();
        /**
         * volatile, because the test thread sets the latch while the thread calling setSelected
         * reads it.
         */
        volatile CountDownLatch hold;

        Client(int id) {
            this.id = id;
        }

        @Override
        public void setSelected(String[] oids) {
            // A selection is recorded as its OIDs joined by commas, so a merged request shows as
            // one entry.
            selections.add(String.join(",", oids));
            try {
                // Blocking here keeps the scheduler inside this selection until the test counts
                // the latch down; if the wait is interrupted, the interrupt flag is set again.
                if (hold != null) {
                    hold.await();
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        @Override
        public SonyCameraFrame getFrame() {
            return frame;
        }

        @Override
        public int getCameraId() {
            return id;
        }

        @Override
        public boolean processCommand(byte[] payload) {
            return false;
        }

        @Override public void connected() { }
        @Override public void disconnected() { }
        @Override public void notifyMessageSent() { }
        @Override public void setDeselected(boolean disconnect) { }
        @Override public void activeChanged(int newActive) { }
        @Override public void operatingModeChanged(int operatingMode) { }
        @Override public void activeSwitchModeChanged(int switchingMode) { }
        @Override public void minScanMillisChanged(int millis) { }
        @Override public void scanTimeoutMillisChanged(int millis) { }
        @Override public void connectedCamsChanged(int value) { }
    }

    @Test
    public void requestsForAWaitingCameraMergeAndAFullScanReplacesThem() throws Exception {
        FakeCna cna = cna(0);
        Client a = new Client(1);
        Client b = new Client(2);
        Client c = new Client(3);
        // All three clients register on the same address and port and are later deregistered
        // through conn, the connection returned for the first.
        SonyCnaConnection conn = SonyCnaConnection.register("127.0.0.1", cna.getPort(), 1, 1, a);
        SonyCnaConnection.register("127.0.0.1", cna.getPort(), 1, 2, b);
        SonyCnaConnection.register("127.0.0.1", cna.getPort(), 1, 3, c);
        try {
            await("connected", conn::isConnected);
            a.hold = new CountDownLatch(1);
            conn.requestOverride(a, "paintbox.iris.control");
            await("the scheduler held in camera 1's selection", () -> a.selections.contains("paintbox.iris.control"));
            // Selections b and c got while connecting are cleared, so only the overrides below
            // show.
            b.selections.clear();
            c.selections.clear();

            // b asks for r, g, r, which should merge to "r,g"; c asks for r, then multi-scan, then
            // g, and only the multi-scan should remain.
            conn.requestOverride(b, "paintbox.black.r");
            conn.requestOverride(b, "paintbox.black.g");
            conn.requestOverride(b, "paintbox.black.r");
            conn.requestOverride(c, "paintbox.black.r");
            conn.requestOverride(c, ProtocolParamAdapter.OID_MULTI_SCAN);
            conn.requestOverride(c, "paintbox.black.g");
            // Releasing the hold lets the scheduler serve the queued requests in turn.
            a.hold.countDown();

            // No camera answers, so each override ends at the scan timeout and the next one starts.
            await("both overrides served", () -> !b.selections.isEmpty() && !c.selections.isEmpty());
            assertEquals(List.of("paintbox.black.r,paintbox.black.g"), b.selections);
            assertEquals(List.of(ProtocolParamAdapter.OID_MULTI_SCAN), c.selections);
        } finally {
            conn.deregister(1);
            conn.deregister(2);
            conn.deregister(3);
        }
    }
}
