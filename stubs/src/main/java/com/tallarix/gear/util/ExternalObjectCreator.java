/* Stand-in for the host framework (com.tallarix.gear / com.tallarix.common), which cannot be had here: only what the plug-in calls. */
package com.tallarix.gear.util;

import com.tallarix.gear.device.ExternalObject;
import com.tallarix.gear.device.ExternalObjectException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/** Reads a resource into an ExternalObject. */
public class ExternalObjectCreator {
    private static final ExternalObjectCreator DEFAULT = new ExternalObjectCreator();

    public static ExternalObjectCreator getDefault() {
        return DEFAULT;
    }

    public ExternalObject createExternalObject(int oid, String type, URL url) throws IOException, ExternalObjectException {
        if (url == null) {
            throw new FileNotFoundException("No resource for external object " + oid);
        }
        try (InputStream in = url.openStream()) {
            return new ExternalObject(oid, type, in.readAllBytes());
        }
    }

    public void setShowStatus(ExternalObject eo, boolean showStatus) {
        eo.setShowStatus(showStatus);
    }
}
