/* Stand-in for the host framework (com.tallarix.gear / com.tallarix.common), which cannot be had here: only what the plug-in calls. */
package com.tallarix.gear.param.structs;

import java.util.ArrayList;
import java.util.List;

/** One element of a struct array: its fields, in order. */
public class SubParamParent {
    private final List<ISubParam> subParams = new ArrayList<ISubParam>();

    public void add(SubParam sp) {
        subParams.add(sp);
    }

    public List<ISubParam> getSubParams() {
        return subParams;
    }

    public SubParam getSubParam(String key) {
        for (ISubParam sp : subParams) {
            if (((SubParam) sp).getKey().equals(key)) {
                return (SubParam) sp;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        for (ISubParam sp : subParams) {
            SubParam s = (SubParam) sp;
            sb.append(sb.length() > 1 ? ", " : "").append(s.getKey()).append('=').append(s.getParam().getValueAsString());
        }
        return sb.append('}').toString();
    }
}
