/* Stand-in for the host framework (com.tallarix.gear / com.tallarix.common), which cannot be had here: only what the plug-in calls. */
package com.tallarix.gear.param;

/** An int param: numbers and numeric strings become Integers. */
public class ParamNumber extends Param<Integer> {
    public ParamNumber(ObjectID oid, String name) {
        super(oid, name);
    }

    @Override
    public int getType() {
        return 4; // INT32
    }

    @Override
    public Object toSimpleObject(Object value) throws ParameterEncodingException {
        if (value instanceof Number) {
            return Integer.valueOf(((Number) value).intValue());
        }
        try {
            return Integer.valueOf(String.valueOf(value).trim());
        } catch (NumberFormatException e) {
            throw new ParameterEncodingException("Not a number for " + getOid() + ": " + value);
        }
    }

    @Override
    public Object toSimpleArray(Object value) throws ParameterEncodingException {
        Object[] in = (Object[]) super.toSimpleArray(value);
        Number[] out = new Number[in.length];
        for (int i = 0; i < in.length; i++) {
            out[i] = (Number) toSimpleObject(in[i]);
        }
        return out;
    }
}
