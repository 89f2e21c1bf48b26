/* Stand-in for the host framework (com.tallarix.gear / com.tallarix.common), which cannot be had here: only what the plug-in calls. */
package com.tallarix.gear.param.structs;

import com.tallarix.gear.param.OIDUtils;
import com.tallarix.gear.param.ObjectID;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParameterEncodingException;

import java.util.Map;

/**
 * An array of structs. Element i of a map value becomes a SubParamParent whose fields are params
 * with OIDs "<oid>.<i>.<key>".
 */
public class ParamStruct extends Param<SubParamParent> {
    public ParamStruct(ObjectID oid, String name) {
        super(oid, name);
    }

    @Override
    public int getType() {
        return 26; // STRUCT_ARRAY
    }

    @Override
    public boolean isArrayParameter() {
        return true;
    }

    @Override
    protected Object toElement(Object value, int index) throws ParameterEncodingException {
        if (value instanceof SubParamParent) {
            return value;
        }
        if (!(value instanceof Map)) {
            throw new ParameterEncodingException("Struct element of " + getOid() + " is not a map: " + value);
        }
        SubParamParent parent = new SubParamParent();
        for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
            String key = String.valueOf(e.getKey());
            ObjectID subOid = OIDUtils.getFrom(getOid().getStrOID() + "." + index + "." + key);
            parent.add(new SubParam(key, Param.create(subOid, key, e.getValue())));
        }
        return parent;
    }
}
