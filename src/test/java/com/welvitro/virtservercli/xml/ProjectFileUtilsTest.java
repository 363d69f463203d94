/*
 * Tests ProjectFileUtils against virt lookups in a single project XML, in a composite folder, in a
 * zip of that folder, and in encrypted projects. It also tests which file names count as API
 * specifications. The write helper wraps each body in the project root element, so every generated
 * file parses as a project. The lookups return a map from virt id to name, and a name lookup gives
 * the matching id. When nothing is found, or the project cannot be read, they throw
 * VirtNotFoundException.
 */
package com.welvitro.virtservercli.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welvitro.virtservercli.VirtNotFoundException;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProjectFileUtilsTest {

    /**
     * Every written file binds the con: prefix to this namespace.
     */
    private static final String NS = "xmlns:con=\"http://eviware.com/soapui/config\"";

    @TempDir
    Path dir;

    private static void write(Path file, String body) throws Exception {
        // Creates the parent folders so nested composite paths such as A/B/settings.xml can be
        // written.
        Files.createDirectories(file.getParent());
        Files.writeString(file, "<con:soapui-project " + NS + ">" + body + "</con:soapui-project>");
    }

    @Test
    void findsVirtsInProjectFileCompositeFolderAndZip() throws Exception {
        Path project = dir.resolve("project.xml");
        write(project, "<con:mockService id=\"s1\" name=\"Soap\"/><con:restMockService id=\"r1\" name=\"Rest\"/>"
                + "<con:customMockService id=\"c1\" name=\"Custom\"/><con:testSuite id=\"t1\" name=\"Suite\"/>");
        // SOAP, REST and custom virts are all found while the test suite is left out; null means
        // no password.
        assertEquals(Map.of("s1", "Soap", "r1", "Rest", "c1", "Custom"), ProjectFileUtils.findVirtsInProject(project.toFile(), null));
        assertEquals("r1", ProjectFileUtils.findVirtIdForVirtName("Rest", project.toFile(), null));
        // An unknown virt name throws instead of returning null.
        assertThrows(VirtNotFoundException.class, () -> ProjectFileUtils.findVirtIdForVirtName("Nope", project.toFile(), null));

        Path composite = dir.resolve("composite");
        write(composite.resolve("A/settings.xml"), "<con:restMockService id=\"a1\" name=\"A\"/>");
        write(composite.resolve("A/B/settings.xml"), "<con:restMockService id=\"b1\" name=\"B\"/>");
        // Only files named settings.xml count, so x1 is absent from the expected map, while A and
        // A/B show the folders are searched at depth.
        write(composite.resolve("A/other.xml"), "<con:restMockService id=\"x1\" name=\"Ignored\"/>");
        Map<String, String> expected = Map.of("a1", "A", "b1", "B");
        assertEquals(expected, ProjectFileUtils.findVirtsInProject(composite.toFile(), null));

        // The zip is moved to a path ending in .zip, and getProjectFileOrDir then turns that path
        // into the unpacked project, which must give the same virts.
        File zip = ProjectFileUtils.createZip(composite.toFile());
        File copy = dir.resolve("composite.zip").toFile();
        assertTrue(zip.renameTo(copy));
        File unzipped = ProjectFileUtils.getProjectFileOrDir(copy.getPath());
        assertEquals(expected, ProjectFileUtils.findVirtsInProject(unzipped, null));

        Files.createDirectories(dir.resolve("empty"));
        // A folder with no settings.xml yields no virts and throws.
        assertThrows(VirtNotFoundException.class, () -> ProjectFileUtils.findVirtsInProject(dir.resolve("empty").toFile(), null));
    }

    @Test
    void encryptedProjectNeedsTheRightPassword() throws Exception {
        // Loaded from the test classpath resources.
        File project = new File(getClass().getResource("/encrypted-project.xml").toURI());
        assertEquals(Map.of("plain-1", "Plain virt", "enc-1", "Secret virt"), ProjectFileUtils.findVirtsInProject(project, "pw1"));
        assertEquals("enc-1", ProjectFileUtils.findVirtIdForVirtName("Secret virt", project, "pw1"));
        Files.createDirectories(dir.resolve("composite/A"));
        Files.createDirectories(dir.resolve("composite/B"));
        Files.copy(project.toPath(), dir.resolve("composite/A/settings.xml"));
        Files.copy(project.toPath(), dir.resolve("composite/B/settings.xml"));
        // Two folders holding copies of the same project collapse into one entry per id.
        assertEquals(Map.of("plain-1", "Plain virt", "enc-1", "Secret virt"), ProjectFileUtils.findVirtsInProject(dir.resolve("composite").toFile(), "pw1"));

        // Without a password the message names the file and the -ppw option, while a wrong
        // password gives a different message.
        VirtNotFoundException missing = assertThrows(VirtNotFoundException.class, () -> ProjectFileUtils.findVirtsInProject(project, null));
        assertEquals("'encrypted-project.xml' is an encrypted project file, specify the password using -ppw", missing.getMessage());
        VirtNotFoundException wrong = assertThrows(VirtNotFoundException.class, () -> ProjectFileUtils.findVirtsInProject(project, "nope"));
        assertTrue(wrong.getMessage().startsWith("Unable to decrypt project file"));
    }

    @Test
    void apiSpecificationsAreTheJsonYamlAndSwaggerFiles() {
        // The ending is matched without regard to case, as API.YAML passes, and "json.txt" fails
        // because only the final extension counts.
        for (String name : new String[]{"api.json", "API.YAML", "api.yml", "petstore.swagger"}) {
            assertTrue(ProjectFileUtils.isApiSpecification(name), name);
        }
        for (String name : new String[]{"project.xml", "composite.zip", "folder", "json.txt"}) {
            assertFalse(ProjectFileUtils.isApiSpecification(name), name);
        }
    }
}
