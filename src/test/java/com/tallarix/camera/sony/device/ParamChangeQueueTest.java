/*
 * Checks that ParamChangeQueue merges an updatable request into a pending one with the same OID
 * and index, keeping the pending request's place in the queue and taking the newer message bytes.
 */
package com.tallarix.camera.sony.device;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tallarix.gear.param.OIDUtils;
import com.tallarix.gear.param.ObjectID;

import org.junit.jupiter.api.Test;

public class ParamChangeQueueTest {

    private static final ObjectID BLACK = OIDUtils.getFrom("paintbox.black.master_black");
    private static final ObjectID IRIS = OIDUtils.getFrom("paintbox.iris.control");

    private static SonyCameraParamChangeRequest req(ObjectID oid, int index, String msg, boolean updatable) {
        // Builds a request whose message bytes are the given text; the last argument says whether
        // it may be merged.
        return new SonyCameraParamChangeRequest(oid, index, msg.getBytes(), false, updatable);
    }

    @Test
    public void mergesUpdatableRequestForSameOidAndIndexIntoPendingOne() throws Exception {
        ParamChangeQueue pcq = new ParamChangeQueue();
        SonyCameraParamChangeRequest first = req(BLACK, 0, "23,a9,00,01", true);
        pcq.put(first);
        pcq.put(req(IRIS, 0, "23,60,0a,8c", true));
        pcq.put(req(BLACK, 0, "23,a9,40,a5", true));
        // Three puts give two entries, because the third request merged into the first.
        assertEquals(2, pcq.size());

        // Another index, or a request that may not be merged, queues a request of its own.
        pcq.put(req(BLACK, 1, "x", true));
        pcq.put(req(BLACK, 0, "y", false));
        assertEquals(4, pcq.size());
        assertTrue(pcq.isChangePending(BLACK, 1));
        // Pending checks go by OID, so paintbox.black.r, never queued, has nothing pending.
        assertFalse(pcq.isChangePending(OIDUtils.getFrom("paintbox.black.r")));

        // The merged change keeps the first request's place and takes the later bytes.
        SonyCameraParamChangeRequest head = pcq.get(100);
        assertSame(first, head);
        assertEquals("23,a9,40,a5", new String(head.getMessageBytes()));
        // The iris request comes second, as merging added nothing ahead of it.
        assertSame(IRIS, pcq.get(100).getOid());
    }
}
