/* Stand-in for the host framework (com.tallarix.gear / com.tallarix.common), which cannot be had here: only what the plug-in calls. */
package com.tallarix.common.util;

public class NamedChoice {
    private final int value;
    private final String name;

    public NamedChoice(int value, String name) {
        this.value = value;
        this.name = name;
    }

    @Override
    public String toString() {
        return value + "=" + name;
    }
}
