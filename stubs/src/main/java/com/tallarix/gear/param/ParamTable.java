/* Stand-in for the host framework (com.tallarix.gear / com.tallarix.common), which cannot be had here: only what the plug-in calls. */
package com.tallarix.gear.param;

import java.util.Iterator;
import java.util.List;

/** A snapshot of a device's params, in the order they were put. */
public class ParamTable implements Iterable<Param<?>> {
    private final List<Param<?>> params;

    public ParamTable(List<Param<?>> params) {
        this.params = params;
    }

    public int size() {
        return params.size();
    }

    @Override
    public Iterator<Param<?>> iterator() {
        return params.iterator();
    }
}
