/* Stand-in for the host framework (com.tallarix.gear / com.tallarix.common), which cannot be had here: only what the plug-in calls. */
package com.tallarix.gear.device.json;

import com.tallarix.gear.device.Device;
import com.tallarix.gear.param.OIDUtils;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParameterEncodingException;

import java.util.List;
import java.util.Map;

/**
 * Builds a device's params from a template payload: {"params": [{"oid": ..., "value": ...}, ...]}
 * with optional "access" (default 1) and "name".
 */
public class JsonDeviceLink {
    private static final JsonDeviceLink DEFAULT = new JsonDeviceLink();

    public static JsonDeviceLink getDefault() {
        return DEFAULT;
    }

    public void initDevice(Device device, Map<String, Object> payload) throws ParameterEncodingException {
        for (Object o : (List<?>) payload.get("params")) {
            Map<?, ?> entry = (Map<?, ?>) o;
            Param<?> p = Param.create(OIDUtils.getFrom((String) entry.get("oid")), (String) entry.get("name"), entry.get("value"));
            if (entry.get("access") instanceof Number) {
                p.setAccess(((Number) entry.get("access")).intValue());
            }
            device.putParam(p);
        }
    }
}
