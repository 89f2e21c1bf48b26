/* Stand-in for the host framework (com.tallarix.gear / com.tallarix.common), which cannot be had here: only what the plug-in calls. */
package com.tallarix.gear.sharecentre;

import com.tallarix.gear.param.Param;

public interface IParamValueChecker {
    boolean isParamValueCurrent(Param<?> param, Integer index);
}
