/* Stand-in for the host framework (com.tallarix.gear / com.tallarix.common), which cannot be had here: only what the plug-in calls. */
package com.tallarix.gear.sharecentre;

import com.tallarix.gear.param.ObjectID;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParameterEncodingException;
import com.tallarix.gear.param.cmd.Command;

/** A device whose params may be changed and read from a remote share. */
public interface IRemoteChangeDevice {
    boolean requestRemoteParamChange(String remoteID, Param<?> param, Object newValue) throws ParameterEncodingException;

    boolean requestRemoteParamChange(String remoteID, Param<?> param, int index, Object newValue) throws ParameterEncodingException;

    Object getParamValue(String remoteID, Param<?> param, int index) throws ParameterEncodingException;

    Object[] getParamValue(String remoteID, Param<?> param) throws ParameterEncodingException;

    Command createCommand(String remoteID, ObjectID oid);
}
