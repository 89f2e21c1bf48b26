package com.tallarix.camera.sony.device;

import com.tallarix.common.connection.util.BlockingQueueImpl;
import com.tallarix.gear.param.ObjectID;

import java.util.Iterator;

/**
 * This class implements the param change queue used to keep hold of updates that have
 * come in from the GUI, so that they can be sent out to the camera when the camera has
 * time to handle them.  Pending updates for the same param are merged.
 */
public class ParamChangeQueue {
	
	/**
     * Extended from BlockingQueueImpl to allow the iterator to be used 
     */
    class ExtQueue<T> extends BlockingQueueImpl<T> {
        @Override
		public Iterator<T> iterator() {
            return super.iterator();
        }
    }

    /**
     * All iteration, merging and blocking gets lock on this list object.
     */
    private ExtQueue<SonyCameraParamChangeRequest> list = new ExtQueue<SonyCameraParamChangeRequest>();
	
	/**
	 * @return the number of updates left in the queue
	 */
	public int size() {
		return list.size();
	}
	
	/**
	 * Clear all pending updates
	 */
	public void clear() {
		this.list.clear();
	}

    /**
     * Does the send queue have a param change pending for the given oid from a previous request?
     * @param oid - the oid of the param to test if it has a pending update
     * @return true if the update with that ID is already pending
     */
    public boolean isChangePending(ObjectID oid) {
        synchronized (this.list) {
            Iterator<SonyCameraParamChangeRequest> iter = this.list.iterator();
            while (iter.hasNext()) {
                SonyCameraParamChangeRequest item = iter.next();
                if (item.getOid() == oid) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Does the send queue have a param change pending for the given oid and index?
     * A pending request with index -1 matches any index.
     * @param oid - the oid of the param
     * @param index - the element index
     * @return true if a matching update is already pending
     */
    public boolean isChangePending(ObjectID oid, int index) {
        synchronized (this.list) {
            Iterator<SonyCameraParamChangeRequest> iter = this.list.iterator();
            while (iter.hasNext()) {
                SonyCameraParamChangeRequest item = iter.next();
                // A pending index of -1 is a whole-param request and matches any index. A query
                // with index -1 matches only pending -1 requests.
                if ((item.getOid() == oid) && (item.getIndex() == -1 || (item.getIndex() == index))) {
                    return true;
                }
            }
        }
        return false;
    }

	/**
	 * Put the request into the pending changes queue.
	 * This performs compression/summarization so that if the param is already 
	 * in the queue the update that was already there is updated and the given one is discarded.
	 * A param can be put in multiple times if the param has no matching pending update.
	 * @param pv the SonyCameraParamChangeRequest holding the new value
	 */
	public void put(SonyCameraParamChangeRequest pv) {
        // A null request is ignored.
        if (pv == null) return;
        ObjectID oid = pv.getOid();

        synchronized (this.list) {
            // Both the new and the pending request must allow updates to merge. The index must
            // match exactly, so a -1 request never merges with an indexed one. A merged change
            // keeps the earlier request's place in the queue.
            if (pv.isUpdateAllowed()) {
                // Look for a pending updatable request for the same param and index to merge into
                Iterator<SonyCameraParamChangeRequest> iter = this.list.iterator();
                while (iter.hasNext()) {
                    SonyCameraParamChangeRequest item = iter.next();
                    if (item.isUpdateAllowed()) {
                        ObjectID itemID = item.getOid();
                        // Pending requests with a null oid are never merge targets.
                        if (itemID != null) {
                            if (itemID.equals(oid) && item.getIndex() == pv.getIndex()) {
                                item.updateFrom(pv);
                                return;
                            }
                        }
                    }
                }
            }

            // Didn't find one -- add it to the queue
            this.list.put(pv);
        }
	}

	/**
	 * Get a request from the queue.  Block if no requests present.
	 * @return blocks until there is a request to send
	 * @throws InterruptedException if interrupted
	 */
	public SonyCameraParamChangeRequest get() throws InterruptedException {
		synchronized (this.list) {
			return this.list.get();
		}
	}
	
	/**
	 * Get a request from the queue.  Block for the specified number of millis if no requests present.
     * @param timeout the millisecond amount to wait
     * @return the request taken from the queue
     * @throws InterruptedException if interrupted
     */
	public SonyCameraParamChangeRequest get(int timeout) throws InterruptedException {
        synchronized (this.list) {
            return this.list.get(timeout);
        }
	}
}
