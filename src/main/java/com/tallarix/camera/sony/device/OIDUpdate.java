package com.tallarix.camera.sony.device;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Class to update OIDs in source files.
 */
public class OIDUpdate {

    /**
     * Check whether the given content contains the string to find.
     * @param find the string to find
     * @param replace the replacement string (unused)
     * @param file the file content to search
     * @return true if the string was found
     */
    public boolean foundInFile(String find, String replace, String file) {
        // A plain substring test, so a find that occurs only inside a longer OID still counts as
        // found.
        if (file.indexOf(find) >= 0) {
            return true;
        }
        return false;
    }

    /**
     * Replace all the occurances of the OID in the given file.
     * @param find the original OID to replace
     * @param replace the new OID
     * @param file the file in which to look and replace the old one
     * @return the file after it has been updated
     */
    public String replaceAllInFile(String find, String replace, String file) {
        // Only delimited occurrences are rewritten: "_d_find" in double quotes, 'find', "find", or
        // find followed by ';' or ','. For example, "params.black.r" becomes "paintbox.black.r",
        // but "params.black.rgb" is unchanged. The ';' and ',' forms also match when find ends a
        // longer token.
        return file.replace("\"_d_" + find + "\"", "\"_d_" + replace + "\"").replace("'" + find + "'", "'" + replace + "'").replace("\"" + find + "\"",
                        "\"" + replace + "\"").replace(find + ";", replace + ";").replace(find + ",", replace + ",");
    }

    /**
     * Find and replace all occurrences in directory and subdirs
     * @param find the string to find
     * @param replace the string to replace
     * @param start the name of the directory/file to start
     */
    public void replaceAllInAllFiles(String find, String replace, File start) {
        // Do not change this file
        if (start.getName().equals("OIDUpdate.java")) {
            return;
        }

        if (start.isDirectory()) {
            for (File f : start.listFiles()) {
                // Names starting with '.' are skipped, files and directories alike.
                if (f.getName().startsWith(".")) {
                    continue;
                }
                replaceAllInAllFiles(find, replace, f);
            }
            return;
        }
        // Only .java, .ogjson and .grid files are touched; the extension check ignores case.
        if (!start.getName().toLowerCase().endsWith(".java") && !start.getName().toLowerCase().endsWith(".ogjson") && !start.getName().toLowerCase().endsWith(".grid")) {
            return;
        }
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        FileInputStream fis = null;
        FileOutputStream fos = null;
        try {
            // Read the existing file
            fis = new FileInputStream(start);
            BufferedInputStream bis = new BufferedInputStream(fis);
            byte[] inputBytes = new byte[1024];
            int count = bis.read(inputBytes);
            while (count >= 0) {
                os.write(inputBytes, 0, count);
                count = bis.read(inputBytes);
            }
            bis.close();
            fis.close();
            fis = null;

            // Has find?
            String fileContent = os.toString("UTF-8");
            String newContent = replaceAllInFile(find, replace, fileContent);
            // Files with no raw match are left alone. A raw match that is not delimited is
            // reported as FOUND but not saved, since the content is unchanged.
            if (foundInFile(find, replace, fileContent)) {
                System.out.println("FOUND " + find + " IN " + start);
            } else {
                return;
            }

            if (!fileContent.equals(newContent)) {
                System.out.println("SAVING CHANGES TO " + start);
                // Re-write the new file
                fos = new FileOutputStream(start);
                fos.write(newContent.getBytes("UTF-8"));
                fos.close();
                fos = null;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // On success the streams are closed and nulled above. These closes only run after an
            // exception.
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Main routine
     * @param args the command line args
     */
    public static void main(String[] args) {
        System.out.println("--Warning... this overwrites files!");
        BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
        System.out.print("Type OK to continue> ");
        try {
            // Blocks until exactly "OK" is typed.
            while (!br.readLine().equals("OK")) {
                System.out.print("Type OK to continue> ");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        // Pairs of (find, replace)
        String[] replacements = { 
                "paintbox.iris_gate",   "paintbox.iris.control",
                "params.black.r",       "paintbox.black.r",
                "params.black.b",       "paintbox.black.b",
        };

        OIDUpdate oidUpdate = new OIDUpdate();

        // Gather all files beginning with <pkg>/
        File start = new File("C:\\Projects\\Paint3\\com.tallarix.camera.panasonic\\src");

        // Each pair is applied to the whole tree before the next one, so later pairs see the
        // results of earlier ones.
        for (int i = 0; i < replacements.length; i+=2) {
            System.out.println("REPLACING: " + replacements[i] + " with " + replacements[i+1]);
            oidUpdate.replaceAllInAllFiles(replacements[i], replacements[i+1], start);
        }
    }
}
