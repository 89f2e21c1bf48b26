package com.tallarix.camera.sony.device;

import com.tallarix.gear.param.ObjectID;

/**
 * This class is used to wrap a parameter change request that will 
 * eventually be responded in some form. But it contains more options
 * to better help the client workflow to process the request.
 */
public class SonyCameraParamChangeRequest {
    
    /**
     * An index meaning the whole array rather than a single element.
     */
    public static final int INDEX_ENTIRE_ARRAY = -1;
    
    private ObjectID oid;
    private boolean ackRequired;
    private byte[] messageBytes;
    private int index;
    private boolean updateAllowed;
    private boolean rejectChange;

    /**
     * Constructs a new instance of the param change request.
     * @param _oid The object ID that wants to change.
     * @param _ackRequired True if the change request needs a response, false if it's a command.
     * @param _messageBytes The raw representation of what's going to be sent to the client in response.
     * @param _updateAllowed There are cases where the change request should be rejected by the client so 
     * that it can be rejected without sending a response. When this is false, generally a response is sent
     * back first, then a normal update will be sent.
     */
    public SonyCameraParamChangeRequest(
            ObjectID _oid, 
            int _index,
            byte[] _messageBytes, 
            boolean _ackRequired, 
            boolean _updateAllowed) {
        // Rejection defaults to off.
        this(_oid, _index, _messageBytes, _ackRequired, _updateAllowed, false);
    }
    public SonyCameraParamChangeRequest(
            ObjectID _oid, 
            int _index,
            byte[] _messageBytes, 
            boolean _ackRequired, 
            boolean _updateAllowed,
            boolean _rejectChange) {
        // The cumulative-value flag defaults to off.
        this(_oid, _index, _messageBytes, _ackRequired, _updateAllowed, _rejectChange, false);
    }
    public SonyCameraParamChangeRequest(
            ObjectID _oid, 
            int _index,
            byte[] _messageBytes, 
            boolean _ackRequired, 
            boolean _updateAllowed,
            boolean _rejectChange,
            boolean _isCumulativeValue) {
        oid = _oid;
        index = _index;
        messageBytes = _messageBytes;
        ackRequired = _ackRequired;
        updateAllowed = _updateAllowed;
        rejectChange = _rejectChange;
    }
    
    public ObjectID getOid() {
        return oid;
    }
    
    public void setOid(ObjectID _oid) {
        oid = _oid;
    }
    
    public boolean isAckRequired() {
        return ackRequired;
    }
    
    /**
     * A command is any request that needs no acknowledgement. It is the inverse of ackRequired,
     * not a separate flag.
     */
    public boolean isCommand() {
        return !ackRequired;
    }
    
    public void setAckRequired(boolean _ackRequired) {
        ackRequired = _ackRequired;
    }
    
    public boolean isUpdateAllowed() {
        return updateAllowed;
    }
    
    public void setUpdateAllowed(boolean _updateAllowed) {
        updateAllowed = _updateAllowed;
    }
    
    public int getIndex() {
        return index;
    }
    
    public void setIndex(int _index) {
        index = _index;
    }
    
    /**
     * This returns the stored array itself, so changes made by the caller are seen by this
     * request.
     */
    public byte[] getMessageBytes() {
        return messageBytes;
    }
    
    public void setMessageBytes(byte[] _messageBytes) {
        messageBytes = _messageBytes;
    }
    
    public boolean isRejectChange() {
        return rejectChange;
    }
    
    public void setRejectChange(boolean _rejectChange) {
        rejectChange = _rejectChange;
    }
    
    /**
     * Every field is overwritten from req, which must not be null. The message array is shared
     * with req, not copied.
     */
    public void updateFrom( SonyCameraParamChangeRequest req ) {
        oid = req.getOid();
        ackRequired = req.isAckRequired();
        messageBytes = req.getMessageBytes();
        index = req.getIndex();
        updateAllowed = req.isUpdateAllowed();
        rejectChange = req.isRejectChange();
    }
}
