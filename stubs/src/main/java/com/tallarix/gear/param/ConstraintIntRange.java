/* Stand-in for the host framework (com.tallarix.gear / com.tallarix.common), which cannot be had here: only what the plug-in calls. */
package com.tallarix.gear.param;

public class ConstraintIntRange extends Constraint {
    private final Number minval;
    private final Number maxval;

    public ConstraintIntRange(Number minval, Number maxval) {
        this.minval = minval;
        this.maxval = maxval;
    }

    public Number getMinval() {
        return minval;
    }

    public Number getMaxval() {
        return maxval;
    }

    @Override
    public int getType() {
        return 1; // RANGE
    }
}
