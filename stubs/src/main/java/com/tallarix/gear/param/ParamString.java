/* Stand-in for the host framework (com.tallarix.gear / com.tallarix.common), which cannot be had here: only what the plug-in calls. */
package com.tallarix.gear.param;

public class ParamString extends Param<String> {
    public ParamString(ObjectID oid, String name) {
        super(oid, name);
    }

    @Override
    public int getType() {
        return 7; // STRING
    }

    @Override
    public Object toSimpleObject(Object value) {
        return String.valueOf(value);
    }

    @Override
    public Object toSimpleArray(Object value) throws ParameterEncodingException {
        Object[] in = (Object[]) super.toSimpleArray(value);
        String[] out = new String[in.length];
        for (int i = 0; i < in.length; i++) {
            out[i] = String.valueOf(in[i]);
        }
        return out;
    }
}
