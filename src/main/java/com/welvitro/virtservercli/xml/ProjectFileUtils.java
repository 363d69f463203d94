/*
 * Reads virt ids and names out of project XML and prepares project files for transfer.
 * findVirtIdForVirtName relies on findVirtsInProject, which expands a composite directory into its
 * nested settings.xml files and streams each one with StAX. Every mock service element is recorded
 * as an id-to-name pair, and an encryptedContent section is decrypted with the project password
 * and scanned the same way. getProjectFileOrDir unpacks a .zip into a temporary directory that a
 * shutdown hook deletes, and createZip packs a file or directory into a temporary archive removed
 * at JVM exit.
 */
package com.welvitro.virtservercli.xml;

import com.welvitro.virtservercli.VirtNotFoundException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.ssl.OpenSSL;

public final class ProjectFileUtils {

    /**
     * Name of the project file searched for in every directory below a composite project root.
     */
    private static final String COMPOSITE_PROJECT_DEFAULT_VIRT_SERVICE_SETTINGS_FILE = "settings.xml";
    private static final String VIRTSERVER_COMPOSITE_PROJECT_PREFIX = "virtserver-composite-project";
    private static final String ERROR_UNABLE_TO_DECRYPT_PROJECT_FILE = "Unable to decrypt project file, please make sure that you're providing a valid password";
    private static final String ERROR_ENCRYPTED_PROJECT_FILE_SPECIFY_THE_PASSWORD = "'%s' is an encrypted project file, specify the password using -ppw";
    private static final String ERROR_COULD_NOT_FIND_VIRT = "Could not find virt with name '%s' in project file '%s'";
    private static final String ERROR_EMPTY_COMPOSITE_PROJECT = "The composite project is empty";

    /**
     * Algorithm names handed to OpenSSL.decrypt; the default is tried first and the legacy one
     * only after it fails.
     */
    private static final String DEFAULT_ENCRYPTION_ALGORITHM = "aes256";
    private static final String LEGACY_ENCRYPTION_ALGORITHM = "des3";

    /**
     * API specification files are recognised by extension alone, and their name is returned
     * unchanged as the id without parsing. Otherwise all virts are collected and the id with a
     * matching name is returned; a missing name raises VirtNotFoundException.
     */
    public static String findVirtIdForVirtName(final String virtName, final File projectFile, final String projectPassword)
            throws IOException, XMLStreamException, VirtNotFoundException {

        if (isApiSpecification(projectFile.getName())) {
            return virtName;
        }

        Optional<String> virtId = getVirtIdFromName(virtName, findVirtsInProject(projectFile, projectPassword));
        if (!virtId.isPresent()) {
            throw new VirtNotFoundException(String.format(ERROR_COULD_NOT_FIND_VIRT, virtName, projectFile.getName()));
        }
        return virtId.get();
    }

    /**
     * Exact, case-sensitive match. If two ids share a name, the HashMap's iteration order, not
     * file order, decides which id comes first.
     */
    private static Optional<String> getVirtIdFromName(final String virtName, final Map<String, String> virts) {
        return virts.entrySet().stream()
                .filter(entry -> virtName.equals(entry.getValue()))
                .map(Map.Entry::getKey)
                .findFirst();
    }

    /**
     * Keys are virt ids, so the same id found again, in a later file or in the decrypted part,
     * replaces the earlier name. A file is decrypted only when it has encryptedContent and the
     * password is not blank, and an encrypted file with a blank password aborts the whole scan
     * once that file is read.
     */
    public static Map<String, String> findVirtsInProject(final File projectFile, final String projectPassword)
            throws IOException, XMLStreamException, VirtNotFoundException {
        XMLInputFactory factory = XMLInputFactory.newInstance();
        // project files are untrusted input, so external entities are not resolved
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);

        final Map<String, String> virts = new HashMap<>();

        for (final File file : getProjectFiles(projectFile)) {
            // Reset per file, so the password check after the try judges each file on its own.
            boolean encryptedProject = false;
            final StringBuilder encryptedElement = new StringBuilder();
            try (FileReader projectFileReader = new FileReader(file)) {
                XMLEventReader eventReader = factory.createXMLEventReader(projectFileReader);
                // retrieve unencrypted mockServices
                while (eventReader.hasNext()) {
                    XMLEvent event = eventReader.nextEvent();
                    if (event.getEventType() == XMLStreamConstants.START_ELEMENT) {
                        final StartElement startElement = event.asStartElement();
                        if (isMockServiceStartElement(startElement)) {
                            putVirt(startElement, virts);
                        }
                        // retrieve encrypted piece of xml and grab all character data up to the next non-character event
                        if (isEncryptedContentElement(startElement)) {
                            encryptedProject = true;
                            // Steps past the start tag and then joins consecutive CHARACTERS
                            // events, because a StAX reader may split one text node into several.
                            // The first non-text event is consumed here and not seen by the outer
                            // loop.
                            event = eventReader.nextEvent();
                            while (event.getEventType() == XMLStreamConstants.CHARACTERS) {
                                encryptedElement.append(event.asCharacters().getData());
                                event = eventReader.nextEvent();
                            }
                        }
                    }
                }

                //if project contains encrypted part, try to decrypt it
                if (StringUtils.isNotBlank(projectPassword) && encryptedProject) {
                    // The collected text must be plain Base64, because the basic decoder throws
                    // IllegalArgumentException on any other character, such as a line break.
                    byte[] data = decryptData(projectPassword.toCharArray(),
                            Base64.getDecoder().decode(encryptedElement.toString().getBytes(StandardCharsets.UTF_8)));

                    String decryptedData = new String(data, StandardCharsets.UTF_8);
                    eventReader = factory.createXMLEventReader(new StringReader(decryptedData));
                    while (eventReader.hasNext()) {
                        XMLEvent event = eventReader.nextEvent();
                        if (event.getEventType() == XMLStreamConstants.START_ELEMENT) {
                            final StartElement startElement = event.asStartElement();
                            // retrieve all mockServices in the decrypted part of the project
                            if (isMockServiceStartElement(startElement)) {
                                putVirt(startElement, virts);
                            }
                        }
                    }
                }
            } catch (XMLStreamException e) {
                // Adds the file path and joins a multi-line parser message with ", " so it prints
                // on one line.
                throw new XMLStreamException(String.format("Could not parse xml file %s (%s)",
                        file, e.getMessage().lines().collect(Collectors.joining(", "))));
            }
            // The error names the top-level project, not the settings.xml inside a composite
            // directory, and the virts collected so far are not returned.
            if (StringUtils.isBlank(projectPassword) && encryptedProject) {
                throw new VirtNotFoundException(String.format(ERROR_ENCRYPTED_PROJECT_FILE_SPECIFY_THE_PASSWORD, projectFile.getName()));
            }
        }
        return virts;
    }

    /**
     * Any GeneralSecurityException or IOException from the aes256 attempt triggers a des3 retry.
     * When that also fails, the caller gets VirtNotFoundException with the password hint.
     */
    private static byte[] decryptData(char[] password, byte[] encryptedData) throws VirtNotFoundException {
        try {
            return OpenSSL.decrypt(DEFAULT_ENCRYPTION_ALGORITHM, password, encryptedData);
        } catch (GeneralSecurityException | IOException e) {
            return decryptDataWithDES3(password, encryptedData);
        }
    }

    private static byte[] decryptDataWithDES3(char[] password, byte[] encryptedData) throws VirtNotFoundException {
        try {
            return OpenSSL.decrypt(LEGACY_ENCRYPTION_ALGORITHM, password, encryptedData);
        } catch (GeneralSecurityException | IOException e) {
            throw new VirtNotFoundException(ERROR_UNABLE_TO_DECRYPT_PROJECT_FILE);
        }

    }

    /**
     * Case-insensitive suffix test, so "petstore.YAML" counts and "petstore.xml" does not.
     */
    public static boolean isApiSpecification(final String projectFileName) {
        String projectFileNameLowerCase = projectFileName.toLowerCase();
        return projectFileNameLowerCase.endsWith(".json")
                || projectFileNameLowerCase.endsWith(".yml")
                || projectFileNameLowerCase.endsWith(".yaml")
                || projectFileNameLowerCase.endsWith(".swagger");
    }

    private static List<File> getProjectFiles(final File projectFileOrDir) throws VirtNotFoundException, IOException {
        final List<File> projectFiles = new ArrayList<>();
        if (projectFileOrDir.isDirectory()) {
            findProjectFiles(projectFileOrDir, projectFiles);
        } else {
            projectFiles.add(projectFileOrDir);
        }
        return projectFiles;
    }

    /**
     * The root must contain at least one subdirectory, and a null listing, which File.list returns
     * when the directory cannot be read, counts as empty. A settings.xml lying directly in the
     * root is not collected, because the search starts in its subdirectories.
     */
    private static void findProjectFiles(final File basePath, final List<File> projectFiles) throws VirtNotFoundException {
        final String[] subDirectories = getSubDirectories(basePath);
        if (subDirectories == null || subDirectories.length == 0) {
            throw new VirtNotFoundException(ERROR_EMPTY_COMPOSITE_PROJECT);
        }
        for (String subDirectory : subDirectories) {
            findProjectFilesInDirectory(basePath.toPath().resolve(subDirectory), projectFiles);
        }
    }

    /**
     * Depth-first: a directory's own settings.xml is added before its subdirectories are visited,
     * so with a/settings.xml and a/b/settings.xml, a's file comes first.
     */
    private static void findProjectFilesInDirectory(final Path directory, final List<File> projectFiles) {
        final File settingsFile = directory.resolve(COMPOSITE_PROJECT_DEFAULT_VIRT_SERVICE_SETTINGS_FILE).toFile();
        if (settingsFile.exists()) {
            projectFiles.add(settingsFile);
        }

        final String[] subDirectories = getSubDirectories(directory.toFile());
        if (subDirectories != null) {
            for (final String subDirectory : subDirectories) {
                findProjectFilesInDirectory(directory.resolve(subDirectory), projectFiles);
            }
        }
    }

    private static String[] getSubDirectories(final File directory) {
        // File.list passes the parent and a bare name, so the filter rebuilds the full path before
        // testing isDirectory.
        return directory.list((current, name) -> new File(current, name).isDirectory());
    }

    /**
     * Each matched element must carry both id and name attributes, since getAttributeByName
     * returns null when one is absent.
     */
    private static void putVirt(final StartElement startElement, final Map<String, String> virts) {
        final String id = startElement.getAttributeByName(new QName("id")).getValue();
        final String name = startElement.getAttributeByName(new QName("name")).getValue();
        virts.put(id, name);
    }

    /**
     * Both element checks compare only the local name, ignoring any namespace prefix and letter
     * case.
     */
    private static boolean isEncryptedContentElement(final StartElement startElement) {
        String localPart = startElement.getName().getLocalPart();
        return localPart.equalsIgnoreCase("encryptedContent");
    }

    private static boolean isMockServiceStartElement(final StartElement startElement) {
        String localPart = startElement.getName().getLocalPart();
        return localPart.equalsIgnoreCase("restMockService")
                || localPart.equalsIgnoreCase("mockService")
                || localPart.equalsIgnoreCase("customMockService");
    }

    /**
     * The archive is deleted at JVM exit, so callers must finish with it before then. ZipUtils
     * packs a directory, while a single file becomes one entry with a fixed name whatever the file
     * is called.
     */
    public static File createZip(final File projectFile) throws Exception {
        File resultZip = File.createTempFile("project", ".zip");
        resultZip.deleteOnExit();

        if (projectFile.isDirectory()) {
            ZipUtils.zipFolder(projectFile.getAbsolutePath(), resultZip.getAbsolutePath());
        } else {
            zipFile(projectFile, resultZip);
        }
        return resultZip;
    }

    private static void zipFile(final File projectFile, final File resultZip) throws IOException {
        try (ZipOutputStream zipOutputStream = new ZipOutputStream(new FileOutputStream(resultZip))) {
            ZipEntry entry = new ZipEntry("ready-api-project.xml");
            zipOutputStream.putNextEntry(entry);
            FileUtils.copyFile(projectFile, zipOutputStream);
            zipOutputStream.closeEntry();
        }
    }

    /**
     * Prints to standard error and calls System.exit directly, rather than going through
     * CommandLineExitHandler as CommonTools does.
     */
    public static void exitWithErrorMessage(final int exitCode, final String errorMessage, final boolean printHint) {
        System.err.println(errorMessage);
        if (printHint) {
            System.err.println("Command failed. For details see --help");
        }
        System.exit(exitCode);
    }

    public static File getProjectFileOrDir(String projectFile) throws IOException {
        File projectFileOrDir = new File(projectFile);
        // Only a .zip suffix, in any letter case, triggers extraction; any other path comes back
        // as a File without an existence check.
        if (projectFile.toLowerCase().endsWith(".zip")) {
            projectFileOrDir = unzipFile(projectFileOrDir);
        }
        return projectFileOrDir;
    }

    private static File unzipFile(File projectFileOrDir) throws IOException {
        Path tempDirectory = Files.createTempDirectory(VIRTSERVER_COMPOSITE_PROJECT_PREFIX);
        // The hook is registered before extraction, so the directory is removed at shutdown even
        // if unzipping then throws.
        addShutdownRemove(tempDirectory);

        ZipUtils.unzipFile(projectFileOrDir.getCanonicalPath(), tempDirectory.toFile().getCanonicalPath());
        return traverseIntoSubDirectoryIfNeeded(tempDirectory);
    }

    private static File traverseIntoSubDirectoryIfNeeded(Path directory) {
        // If the archive's only top-level entry is a directory, such as everything wrapped in
        // project/, that directory becomes the project root. Any other layout, or a null listing,
        // yields the temporary directory itself.
        File[] filesInDirectory = directory.toFile().listFiles();
        if (null != filesInDirectory && filesInDirectory.length == 1 && filesInDirectory[0].isDirectory()) {
            return filesInDirectory[0];
        }
        return directory.toFile();
    }

    private static void addShutdownRemove(Path tempDirectory) {
        // Runs at normal JVM shutdown, System.exit included; deletion is recursive and a failure
        // is only reported on standard error.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                FileUtils.deleteDirectory(tempDirectory.toFile());
            } catch (IOException ex) {
                System.err.println("Could not remove temporary directory: " + tempDirectory);
            }
        }));
    }
}
