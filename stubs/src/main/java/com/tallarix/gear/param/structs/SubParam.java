/* Stand-in for the host framework (com.tallarix.gear / com.tallarix.common), which cannot be had here: only what the plug-in calls. */
package com.tallarix.gear.param.structs;

import com.tallarix.gear.param.Param;

/** One field of a struct element, held as a param of its own. */
public class SubParam implements ISubParam {
    private final String key;
    private final Param<?> param;

    public SubParam(String key, Param<?> param) {
        this.key = key;
        this.param = param;
    }

    public String getKey() {
        return key;
    }

    public Param<?> getParam() {
        return param;
    }
}
