/*
 * Builds a file tree in a JUnit temporary folder, runs OIDUpdate.replaceAllInAllFiles once over
 * it, and checks which files change and which occurrences of the old OID in them are replaced.
 */
package com.tallarix.camera.sony.device;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class OIDUpdateTest {

    @TempDir
    Path tree;

    private Path write(String name, String content) throws IOException {
        Path p = tree.resolve(name);
        // Nested names such as pkg/A.java need their parent folders made first.
        Files.createDirectories(p.getParent());
        Files.writeString(p, content);
        return p;
    }

    @Test
    public void rewritesDelimitedOidsInSourceFilesOnly() throws IOException {
        // The longer OID params.black.rgb must stay as it is, while both the quoted and the bare
        // occurrence of params.black.r change.
        Path java = write("pkg/A.java", "String a = \"params.black.r\"; String b = \"params.black.rgb\"; x(params.black.r, 1);");
        Path template = write("MyDevice.ogjson", "{\"oid\": \"_d_params.black.r\"}");
        Path grid = write("panel.GRID", "<p oid='params.black.r'/>");
        Path text = write("notes.txt", "\"params.black.r\"");
        Path hidden = write(".hidden/B.java", "\"params.black.r\"");
        Path self = write("OIDUpdate.java", "\"params.black.r\"");

        new OIDUpdate().replaceAllInAllFiles("params.black.r", "paintbox.black.r", tree.toFile());

        assertEquals("String a = \"paintbox.black.r\"; String b = \"params.black.rgb\"; x(paintbox.black.r, 1);", Files.readString(java));
        assertEquals("{\"oid\": \"_d_paintbox.black.r\"}", Files.readString(template));
        assertEquals("<p oid='paintbox.black.r'/>", Files.readString(grid));
        // Text files, files under a hidden folder and a file named OIDUpdate.java are expected to
        // stay untouched.
        assertEquals("\"params.black.r\"", Files.readString(text));
        assertEquals("\"params.black.r\"", Files.readString(hidden));
        assertEquals("\"params.black.r\"", Files.readString(self));
    }
}
