/* Stand-in for the host framework (com.tallarix.gear / com.tallarix.common), which cannot be had here: only what the plug-in calls. */
package com.tallarix.gear.device;

/** Marks a device that the host may always remove. */
public interface IAlwaysRemovableDevice {
}
