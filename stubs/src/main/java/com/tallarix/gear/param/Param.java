/* Stand-in for the host framework (com.tallarix.gear / com.tallarix.common), which cannot be had here: only what the plug-in calls. */
package com.tallarix.gear.param;

import com.tallarix.gear.device.Device;
import com.tallarix.gear.param.structs.ParamStruct;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A device parameter: an OID, an array of values, an access level and an optional constraint.
 * Every setValue tells the listeners, even when the value is the same.
 */
public abstract class Param<T> {
    public enum UpdateType { UI, Init, Report, SetResponse }

    private final ObjectID oid;
    private final String name;
    private volatile int access = 1;
    private volatile Constraint constraint;
    private Object[] values = new Object[0];
    private final List<ParamListener> listeners = new CopyOnWriteArrayList<ParamListener>();

    protected Param(ObjectID oid, String name) {
        this.oid = oid;
        this.name = (name != null) ? name : oid.getStrOID();
    }

    /** Makes the param that holds the given value: a number, a string, or a list of structs. */
    public static Param<?> create(ObjectID oid, String name, Object value) throws ParameterEncodingException {
        Param<?> p;
        if (value instanceof Number) {
            p = new ParamNumber(oid, name);
        } else if (value instanceof String) {
            p = new ParamString(oid, name);
        } else if (value instanceof List) {
            p = new ParamStruct(oid, name);
            value = ((List<?>) value).toArray();
        } else {
            throw new ParameterEncodingException("No param type for value " + value + " of " + oid);
        }
        p.setValue(null, value, UpdateType.Init);
        return p;
    }

    /** Converts one element to the form this param holds; index is the element's place. */
    protected Object toElement(Object value, int index) throws ParameterEncodingException {
        return toSimpleObject(value);
    }

    public abstract int getType();

    public ObjectID getOid() {
        return oid;
    }

    public String getName() {
        return name;
    }

    public String getWidgetHintString() {
        return "";
    }

    public int getAccess() {
        return access;
    }

    public void setAccess(int access) {
        this.access = access;
    }

    public Constraint getConstraint() {
        return constraint;
    }

    public void replaceConstraint(Constraint oldConstraint, Constraint newConstraint) {
        constraint = newConstraint;
    }

    public void addParamListener(ParamListener l) {
        listeners.add(l);
    }

    public boolean isArrayParameter() {
        return false;
    }

    public synchronized int getElementCount() {
        return values.length;
    }

    @SuppressWarnings("unchecked")
    public synchronized T getValue(int index) {
        return (T) values[index];
    }

    public synchronized Object[] getValue() {
        return values.clone();
    }

    public synchronized String getValueAsString() {
        return (values.length == 1) ? String.valueOf(values[0]) : Arrays.toString(values);
    }

    public Object toSimpleObject(Object value) throws ParameterEncodingException {
        return value;
    }

    public Object toSimpleArray(Object value) throws ParameterEncodingException {
        return (value instanceof Object[]) ? value : new Object[] { value };
    }

    public void setValue(Device device, Object value, UpdateType type) throws ParameterEncodingException {
        setValue(device, value, 0, type);
    }

    /** An Object[] replaces the whole value; a single value sets the element at index. */
    public void setValue(Device device, Object value, int index, UpdateType type) throws ParameterEncodingException {
        synchronized (this) {
            if (value instanceof Object[]) {
                Object[] in = (Object[]) value;
                Object[] out = new Object[in.length];
                for (int i = 0; i < in.length; i++) {
                    out[i] = toElement(in[i], i);
                }
                values = out;
            } else {
                Object element = toElement(value, index);
                if (index >= values.length) {
                    values = Arrays.copyOf(values, index + 1);
                }
                values[index] = element;
            }
        }
        for (ParamListener l : listeners) {
            l.paramChanged(this);
        }
    }
}
