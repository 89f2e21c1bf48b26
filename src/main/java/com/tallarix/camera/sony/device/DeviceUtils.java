package com.tallarix.camera.sony.device;

import com.tallarix.gear.device.Device;
import com.tallarix.gear.param.Constraint;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParamTable;
import com.tallarix.gear.param.structs.ISubParam;
import com.tallarix.gear.param.structs.ParamStruct;
import com.tallarix.gear.param.structs.SubParam;
import com.tallarix.gear.param.structs.SubParamParent;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Grab-bag utility for various useful static methods.
 * This is mostly for debugging "Gear" devices during development.
 * 
 */
public class DeviceUtils {
    /**
     * Static methods only; never instantiated.
     */
    private DeviceUtils() {
    }

    private static final String SEP = ",";
    
    /**
     * Get the name for the given param type.
     * @param pType the param type as in int.
     * @return the name of the param type constant
     */
    private static String paramTypeToString(int pType) {
        // Maps a param type code to its constant name. Codes not listed fall back to their decimal
        // text, so 99 becomes "99".
        switch (pType) {
            case 7: 
            return "STRING";
            
            case 6:
            return "FLOAT32";
            
            case 2:
            return "INT16";
            
            case 4:
            return "INT32_PARAM";
            
            case 17:
            return "STRING_ARRAY";
            
            case 16: 
            return "FLOAT32_ARRAY";
            
            case 12:
            return "INT16_ARRAY";
            
            case 14:
            return "INT32_ARRAY";
                
            case 10: 
            return "STRUCT";
                
            case 26:
            return "STRUCT_ARRAY";
                
            case 18:
            return "BINARY";
        }
        return Integer.toString(pType);
    }
    
    /**
     * Return a string representation of the given constraint type.
     * @param cType for the ContraintType
     * @return the name of the type as a String
     */
    private static String constraintTypeToString(int cType) {
        // Same fallback as for param types: an unlisted constraint type, such as 99, prints as
        // "99".
        switch (cType) {
            case 10:
                return "ALARM_TABLE";
            case 2:
                return "CHOICE";
            case 3:
                return "CHOICE_LONG";
            case 11:
                return "EXTERNAL";
            case 14:
                return "ID_REF";
            case 16:
                return "PARAM_MAP";
            case 13:
                return "PARAM_OPTIONS";
            case 1:
                return "RANGE";
            case 5:
                return "RANGE_STEP";
            case 4:
                return "STRING";
            case 6:
                return "STRING_STRING_CHOICE";
            case 15:
                return "STRUCT";
            case 0:
                return "UNCONSTRAINED";
            case 12:
                return "UNKNOWN";
        }
        return Integer.toString(cType);
    }

    /**
     * Writes a count line, a CSV header, one row per param and a trailer to filePath, replacing
     * any existing file. Every row ends with a trailing separator. On an IOException the trace is
     * printed and writing stops, but the finally block still flushes and closes what was written.
     */
    public static void dumpDeviceParams(Device d, String filePath) {
        ParamTable params = d.getParams();
        BufferedWriter writer = null;
        try {
            File f = new File(filePath);
            writer = new BufferedWriter(new FileWriter(f));
            writer.write("Found " + params.size() + " params\n");
            writer.write("OID,Name,Type,Access,WidgetHint,ConstraintType\n");
            int pCount = 0;
            for (Param<?> p : params) {
                // Progress goes to stdout without a newline, so the OIDs run together on one
                // console line.
                System.out.print("Param " + p.getOid().toString());
                
                StringBuilder sb = new StringBuilder();
                sb.append(p.getOid().toString()).append(SEP);
                sb.append(p.getName().toString()).append(SEP);
                sb.append(paramTypeToString(p.getType())).append(SEP);
                sb.append(p.getAccess()).append(SEP);
                sb.append(p.getWidgetHintString()).append(SEP);
                Constraint c = p.getConstraint();
                // Params without a constraint get NULL in the last column.
                if (c != null) {
                    sb.append(constraintTypeToString(c.getType())).append(SEP);
                } else {
                    sb.append("NULL").append(SEP);
                }
                // Write the line
                writer.write(sb.toString() + "\n");
                pCount++;
            }
            writer.write("Wrote " + pCount + " params");
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (writer != null) {
                    writer.flush();
                    writer.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Write the details of the given param to the specified filename
     * @param p the param to write
     * @param filePath the file to add to
     */
    public static void dumpParamDetails(Param<?> p, String filePath) {
        BufferedWriter writer = null;
        try {
            File f = new File(filePath);
            writer = new BufferedWriter(new FileWriter(f));
            dumpParamDetails(p, writer);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (writer != null) {
                    writer.flush();
                    writer.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * For a struct array param, each element is cast to SubParamParent and its SubParams are
     * written depth-first into the same writer. Any other param gives one "oid: value" line.
     */
    private static void dumpParamDetails(Param<?> p, BufferedWriter writer) {
        try {
            if (p.isArrayParameter() && p instanceof ParamStruct) {
                writer.write(p.getOid().toString() + ": Array with " + p.getElementCount() + " entries.\n");
                int numSubParams = p.getElementCount();
                for (int index = 0; index < numSubParams; index++) {
                    SubParamParent sp = (SubParamParent) p.getValue(index);
                    writer.write("Entry " + index + "\n");
                    for (ISubParam subp : sp.getSubParams()) {
                        Param<?> sub = ((SubParam)subp).getParam();
                        dumpParamDetails(sub, writer);
                    }
                }
                return;	
            } else {
                writer.write(p.getOid().toString() + ": " + p.getValueAsString() + "\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
