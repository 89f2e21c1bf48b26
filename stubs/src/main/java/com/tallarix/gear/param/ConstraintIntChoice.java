/* Stand-in for the host framework (com.tallarix.gear / com.tallarix.common), which cannot be had here: only what the plug-in calls. */
package com.tallarix.gear.param;

import com.tallarix.common.util.NamedChoice;

import java.util.Arrays;

public class ConstraintIntChoice extends Constraint {
    private final NamedChoice[] choices;

    public ConstraintIntChoice(NamedChoice[] choices) {
        this.choices = choices;
    }

    @Override
    public int getType() {
        return 2; // CHOICE
    }

    @Override
    public String toString() {
        return Arrays.toString(choices);
    }
}
