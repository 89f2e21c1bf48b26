/* Stand-in for the host framework (com.tallarix.gear / com.tallarix.common), which cannot be had here: only what the plug-in calls. */
package com.tallarix.common.oglml;

public interface IMustBeClosed {
    void close();
}
