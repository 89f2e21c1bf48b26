/* Stand-in for the host framework (com.tallarix.gear / com.tallarix.common), which cannot be had here: only what the plug-in calls. */
package com.tallarix.gear.param;

public class ParameterEncodingException extends Exception {
    public ParameterEncodingException(String message) {
        super(message);
    }
}
