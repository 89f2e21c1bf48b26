/* Stand-in for the host framework (com.tallarix.gear / com.tallarix.common), which cannot be had here: only what the plug-in calls. */
package com.tallarix.gear.param.cmd;

import com.tallarix.gear.param.ObjectID;

/** A command on one of a device's params. */
public class Command {
    private final ObjectID oid;

    public Command(ObjectID oid) {
        this.oid = oid;
    }
}
