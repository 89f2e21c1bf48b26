/* Stand-in for the host framework (com.tallarix.gear / com.tallarix.common), which cannot be had here: only what the plug-in calls. */
package com.tallarix.gear.param;

/** A parameter's object identifier, held in its string form. */
public class ObjectID {
    private final String strOid;

    public ObjectID(String strOid) {
        this.strOid = strOid;
    }

    public String getStrOID() {
        return strOid;
    }

    @Override
    public String toString() {
        return strOid;
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof ObjectID) && ((ObjectID) o).strOid.equals(strOid);
    }

    @Override
    public int hashCode() {
        return strOid.hashCode();
    }
}
