/*
 * Drives the desktop programs end to end through their Swing windows: the signer's sign, verify
 * and refuse runs, its verdicts on a changed PDF and on an untrusted signer, the admin client's
 * main menu, the authenticator's message and login dialog, the load tester, and an HTML pane. The
 * tests run in the order of their Order numbers because the second reuses doc-signed.pdf and
 * SecSigner.jar left by the first in the shared temp directory. Programs start on daemon threads
 * through start. waitFor finds windows by class name, and click presses buttons on the event
 * thread. The signer tests restore java.class.path and dispose every window in finally.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * The desktop programs through their own starts and windows, on the display of the run (Xvfb in
 * CI): the Swing signer, SecAuthenticator, the admin client and the load tester. They run in a test JVM of their own
 * (the server's SOAP signer holds the one SecSigner of a JVM), whose server has no SOAP listener.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DesktopProgramsTest {

    /**
     * Static, so every test of the class shares it, which is how the second test finds the files
     * made by the first.
     */
    @TempDir
    static File dir;

    @BeforeAll
    static void display() {
        // Skips every test, rather than failing, when no display is available.
        assumeFalse(GraphicsEnvironment.isHeadless(), "The desktop programs need a display.");
    }

    @Test
    @Order(1)
    void signerSignsAPdfWithASoftKeyVerifiesItAndRefusesWhatIsNoPdf() throws Exception {
        // keytool makes a 3072-bit RSA key pair in a PKCS12 store with password secret. The
        // certificate is then exported as PEM for the signer's CA list.
        File key = new File(dir, "key.p12");
        keytool("-genkeypair", "-keystore", key.getPath(), "-storetype", "PKCS12", "-storepass", "secret", "-keypass",
            "secret", "-alias", "signer", "-keyalg", "RSA", "-keysize", "3072", "-dname", "CN=Test Signer,O=Example,C=DE");
        File pem = new File(dir, "signer.pem");
        keytool("-exportcert", "-rfc", "-keystore", key.getPath(), "-storepass", "secret", "-alias", "signer", "-file",
            pem.getPath());
        // The installation of the signer: SecSigner.jar whose CA list trusts the signer.
        File jar = new File(dir, "SecSigner.jar");
        // The jar gets an empty secure.properties entry and a cacert.pem holding the exported
        // certificate, so the signer's CA list contains its own key.
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            out.putNextEntry(new ZipEntry("secure.properties"));
            out.putNextEntry(new ZipEntry("cacert.pem"));
            out.write(Files.readAllBytes(pem.toPath()));
        }
        String classPath = System.getProperty("java.class.path");
        // The jar goes first on java.class.path to point the signer at this installation. finally
        // puts back the earlier value so the later tests are unaffected.
        System.setProperty("java.class.path", jar.getPath() + File.pathSeparator + classPath);
        File pdf = new File(dir, "doc.pdf");
        try (PDDocument document = new PDDocument()) {
            document.addPage(new PDPage());
            document.save(pdf);
        }
        // The soft key of slot 0 is handed to the signer as command-line settings: the PKCS12 file
        // and its password.
        String[] settings = { "-secsignerapi.softcert.0.keyfile", key.getPath(), "-secsignerapi.softcert.0.keypassword", "secret" };
        try {
            // Sign: the PDF dropped, its format PDF chosen, then through the signing dialogs.
            Thread signer = start(() -> SecSigner.main(settings));
            Container window = dropIntoSigner(pdf);
            // The window shows the texts of its message ids (localBundle_de), no ids.
            assertTrue(texts(window).contains("Dateien zum Signieren oder Pr\u00fcfen in die Liste ziehen"), texts(window));
            // A bracket followed by eight digits is the form this check takes for a message id
            // shown instead of its text, and none may appear.
            assertFalse(java.util.regex.Pattern.compile("\\[\\d{8}").matcher(texts(window)).find(), texts(window));
            // The sign button is read reflectively from the dialog base class and pressed. Each
            // following dialog is then awaited and confirmed through its own sign button, in turn.
            click(field(window, SignerDialogBase.class, "signButton"));
            for (String dialog : new String[] { "SignDocDialog", "ShowSignatureDialog", "ShowEncrRcvDialog" }) {
                click(field(waitFor(dialog), SignerDialogBase.class, "signButton"));
            }
            // The signer's main is expected to return once signing ends. A thread still alive
            // after 30 seconds fails the test and reports its stack, showing where the program
            // waits.
            signer.join(30000);
            assertFalse(signer.isAlive(), () -> stack(signer));
            File signed = new File(dir, "doc-signed.pdf");
            try (PDDocument document = Loader.loadPDF(signed)) {
                // The output is written next to the input, with -signed added to the name, and its
                // first signature must be detached CAdES.
                assertEquals("ETSI.CAdES.detached", document.getSignatureDictionaries().get(0).getSubFilter());
            }

            // Verify: the signed PDF dropped, its signature shown as valid.
            Thread verifier = start(() -> SecSigner.main(settings));
            window = dropIntoSigner(signed);
            click(field(window, SignatureDialog.class, "verifyButton"));
            Component verification = waitFor("VerifySignatureDialog");
            String result = texts(verification);
            // Status 1, with the signer's name, is the verdict expected for an unchanged signature
            // by a trusted key.
            assertTrue(result.contains("Status 1"), result);
            assertTrue(result.contains("G\u00fcltige Signatur, Signierer: Test Signer."), result);
            end(verification);
            verifier.join(10000);
            assertFalse(verifier.isAlive(), () -> stack(verifier));

            // A file that is no PDF is refused for a PDF signature.
            File fake = new File(dir, "fake.pdf");
            Files.writeString(fake.toPath(), "no PDF");
            Thread refuser = start(() -> SecSigner.main(settings));
            window = dropIntoSigner(fake);
            click(field(window, SignerDialogBase.class, "signButton"));
            Component refusal = waitFor("MessageDialog");
            assertTrue(texts(refusal).contains("Die Datei ist kein PDF-Dokument"), texts(refusal));
            // Confirming the error and closing the window lets main return. No signed file may
            // then exist for the refused input.
            click(button((Container) refusal, "OK"));
            end(window);
            refuser.join(10000);
            assertFalse(refuser.isAlive(), () -> stack(refuser));
            assertFalse(new File(dir, "fake-signed.pdf").exists());
        } finally {
            System.setProperty("java.class.path", classPath);
            closeWindows();
        }
    }

    @Test
    @Order(2)
    void signerShowsAPdfChangedAfterSigningAndASignerOutsideItsCaListAsNotValid() throws Exception {
        File signed = new File(dir, "doc-signed.pdf");
        // Relies on the first test, which the fixed order runs before this one. Without its
        // output, this test is skipped rather than failed.
        assumeTrue(signed.exists(), "The signing job made no signed PDF.");
        byte[] bytes = Files.readAllBytes(signed.toPath());
        // ISO-8859-1 maps each byte to one char, so string indices are byte offsets into the file.
        String text = new String(bytes, java.nio.charset.StandardCharsets.ISO_8859_1);
        // A change inside the signed byte ranges: the page becomes one point wider.
        int mediaBox = text.indexOf("612");
        // The width 612 of the default page must lie before the signature contents, inside the
        // signed ranges. Setting its third digit to 3 makes it 613.
        assertTrue(mediaBox > 0 && mediaBox < text.indexOf("/Contents <"), text.substring(0, 400));
        bytes[mediaBox + 2] = '3';
        File changed = new File(dir, "changed.pdf");
        Files.write(changed.toPath(), bytes);
        // This second installation holds only secure.properties and no cacert.pem, so its CA list
        // does not contain the signer's certificate.
        File untrustingJar = new File(dir, "untrusting/SecSigner.jar");
        untrustingJar.getParentFile().mkdirs();
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(untrustingJar))) {
            out.putNextEntry(new ZipEntry("secure.properties"));
        }
        String classPath = System.getProperty("java.class.path");
        try {
            // The first test's trusting jar goes first again, so only the changed bytes can
            // explain Status 2.
            System.setProperty("java.class.path", new File(dir, "SecSigner.jar").getPath() + File.pathSeparator + classPath);
            String result = verificationOf(changed);
            assertTrue(result.contains("Status 2"), result);

            // The signer's CA list (cacert.pem of SecSigner.jar) does not hold the signer's certificate.
            System.setProperty("java.class.path", untrustingJar.getPath() + File.pathSeparator + classPath);
            result = verificationOf(signed);
            assertTrue(result.contains("Status 3"), result);
        } finally {
            System.setProperty("java.class.path", classPath);
            closeWindows();
        }
    }

    /** The texts of the verification dialog of the signer for the dropped file. */
    static String verificationOf(File file) throws Exception {
        // Started without the key settings, since verifying needs no key.
        Thread verifier = start(() -> SecSigner.main(new String[0]));
        Container window = dropIntoSigner(file);
        click(field(window, SignatureDialog.class, "verifyButton"));
        Component verification = waitFor("VerifySignatureDialog");
        String result = texts(verification);
        end(verification);
        verifier.join(10000);
        assertFalse(verifier.isAlive(), () -> stack(verifier));
        return result;
    }

    @Test
    @Order(3)
    void adminClientOpensItsMainMenuForTheStartedServer() throws Exception {
        startServer();
        // Hands the server certificate, Base64 encoded, to the SecPkiApiTest client setup before
        // the admin client starts.
        SecPkiApiTest.client(Base64.getEncoder().encodeToString(SecPkiApiTest.serverCertificate()));

        // Unlike the signer, this main runs on the test thread and is expected to return while its
        // window stays open.
        ComponentRegistry.main(new String[0]);

        String menu = texts(waitFor("MainMenuPage"));
        // The menu must report the server on its TLS port as OK, which depends on the setup above.
        assertTrue(menu.contains("SecPKI-Server localhost:" + TestServer.port("secappserver.tls.port") + ": OK"), menu);
        assertTrue(menu.contains("Software-Keys am Server"), menu);
        closeWindows();
    }

    @Test
    @Order(4)
    void secAuthenticatorWithoutAFileOnlyTellsHowItIsRun() throws Exception {
        // Without a file argument, the program only shows a message naming the .secsignerwr file
        // type. The test confirms it and expects main to end within 10 seconds.
        Thread main = start(() -> welroren.secauthenticator.SecAuthenticator.main(new String[0]));
        Component message = waitFor("MessageDialog");
        assertTrue(texts(message).contains(".secsignerwr"));
        click(button((Container) message, "OK"));
        main.join(10000);
        assertFalse(main.isAlive(), () -> stack(main));
    }

    @Test
    @Order(5)
    void secAuthenticatorWithAWebRunFileShowsItsLoginDialog() throws Exception {
        File webRun = new File(dir, "login.secauthwr");
        // The run file has a first comment line, then the session id and target path as settings,
        // one per line.
        Files.writeString(webRun.toPath(), "// SecAuthenticator\n-seltato.sessionid abc123\n-seltato.targetpath /app\n");

        // The login dialog is modal: the start waits for it, and ends the program when it closes.
        start(() -> welroren.secauthenticator.SecAuthenticator.main(new String[] { webRun.getPath() }));

        // The settings panel must list card readers and soft keys and report that no card was
        // found. The separate selection panel must show the licence information.
        String dialog = texts(waitFor("SettingsPanel"));
        assertTrue(dialog.contains("Kartenleser und Software-Schl\u00fcssel"), dialog);
        assertTrue(dialog.contains("Keine Karte gefunden."), dialog);
        assertTrue(texts(waitFor("AuthSelectPanel")).contains("Lizenzinformationen"));
    }

    @Test
    @Order(6)
    void loadTesterCreatesASecSignIdAndLogsInWithItAtTheStartedServer() throws Exception {
        startServer();
        TestServer.licence("mobileAuth");
        // The tester speaks HTTPS with the JVM's trust: this JVM trusts the server's test key.
        java.security.KeyStore serverKey = java.security.KeyStore.getInstance("PKCS12");
        // The server's TLS test key store is read only for its certificate, taken from the first
        // alias.
        try (java.io.InputStream in = new java.io.FileInputStream("target/test-classes/mail/tls.p12")) {
            serverKey.load(in, "tls-pin".toCharArray());
        }
        java.security.KeyStore trusted = java.security.KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        // A trust store holding just that certificate becomes the default for HttpsURLConnection
        // in this JVM from here on, so the tester can reach the test server.
        trusted.setCertificateEntry("server", serverKey.getCertificate(serverKey.aliases().nextElement()));
        javax.net.ssl.TrustManagerFactory trust = javax.net.ssl.TrustManagerFactory.getInstance("PKIX");
        trust.init(trusted);
        javax.net.ssl.SSLContext tls = javax.net.ssl.SSLContext.getInstance("TLS");
        tls.init(null, trust.getTrustManagers(), null);
        javax.net.ssl.HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        // Its servers: those of the SecPKI API properties.
        File properties = new File(dir, "secpkiapi.properties");
        // The tester finds its server through entry 0 of the properties: host localhost, and the
        // port of the SecSign ID server.
        Files.writeString(properties.toPath(), "welroren.secappserver.0=localhost\nwelroren.secappserverport.0="
            + TestServer.port("secsignidserver.port") + "\n");
        // The system property tells SecPKIApi which file to read these properties from.
        System.setProperty(SecPKIApi.PROPERTIES_FILE_PROPERTY, properties.getPath());

        // Runs on the test thread. The test passes if it returns without an exception.
        SecSignLoginTester.main(new String[0]);
    }

    @Test
    @Order(7)
    void filteringHtmlPaneShowsEachTextItIsGiven() throws Exception {
        // Set up as the certificate import shows its comparisons.
        javax.swing.JTextPane pane = new javax.swing.JTextPane();
        // The editor kit is set before the content type, and each setText runs on the event thread
        // and waits. The second text must replace the first in what getText returns.
        pane.setEditorKit(new FilteringHtmlEditorKit(false));
        pane.setContentType("text/html");
        SwingUtilities.invokeAndWait(() -> pane.setText("<html>first batch</html>"));
        SwingUtilities.invokeAndWait(() -> pane.setText("<html>second batch</html>"));

        assertTrue(pane.getText().contains("second batch"), pane.getText());
    }

    /**
     * Both tests that need a server call this, so they get the same settings whichever of them
     * runs first.
     */
    static void startServer() throws Exception {
        // The SecSign ID server on TLS (the load tester speaks HTTPS only), with the test key of
        // localhost; SecSign IDs made by an app are active at once (as the load tester's are used).
        TestServer.start(java.util.Map.of("secappserver.soap.port", "-1", "secsignidserver.tls", "on",
            "secsignidserver.init.userstatus", "1"));
    }

    /**
     * Lets a program's main, which declares checked exceptions, run inside a thread's Runnable.
     */
    interface Start {
        void run() throws Exception;
    }

    static Thread start(Start start) {
        // A checked exception from the program is rethrown as IllegalStateException, which ends
        // the thread.
        Thread thread = new Thread(() -> {
            try {
                start.run();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        // As a daemon thread, a program that never returns does not keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    /** Where a start still waits. */
    static String stack(Thread thread) {
        // Used only in failure messages, so the stack is read just when an assertion fails.
        StringBuilder trace = new StringBuilder();
        for (StackTraceElement element : thread.getStackTrace()) {
            trace.append(element).append('\n');
        }
        return trace.toString();
    }

    static void keytool(String... args) throws Exception {
        List<String> command = new ArrayList<>();
        // Uses the keytool of the running JDK rather than any on the PATH, and requires exit code
        // 0. Its output and errors are merged into one stream.
        command.add(System.getProperty("java.home") + "/bin/keytool");
        command.addAll(List.of(args));
        assertEquals(0, new ProcessBuilder(command).redirectErrorStream(true).start().waitFor());
    }

    /** Drops the file into the signer's window, with the PDF signature chosen as format. */
    static Container dropIntoSigner(File file) throws Exception {
        // Waits for the signer's window, then picks format index 2, the PDF signature the doc
        // comment names.
        Container window = (Container) waitFor("SignatureDialog");
        JComboBox<?> format = find(window, JComboBox.class);
        SwingUtilities.invokeAndWait(() -> format.setSelectedIndex(2));
        // The drop target is taken from the first scroll pane found in the window.
        DropTarget target = find(window, JScrollPane.class).getDropTarget();
        Transferable files = new Transferable() {
            @Override
            public DataFlavor[] getTransferDataFlavors() {
                return new DataFlavor[] { DataFlavor.javaFileListFlavor };
            }

            @Override
            public boolean isDataFlavorSupported(DataFlavor flavor) {
                return flavor.isFlavorJavaFileListType();
            }

            @Override
            public Object getTransferData(DataFlavor flavor) {
                return List.of(file);
            }
        };
        // A synthetic drop at point 5,5 that offers the file as a Java file list. acceptDrop and
        // dropComplete do nothing, since no real drag session exists.
        SwingUtilities.invokeAndWait(() -> target.drop(new DropTargetDropEvent(target.getDropTargetContext(), new Point(5, 5),
            DnDConstants.ACTION_COPY, DnDConstants.ACTION_COPY) {
            @Override
            public Transferable getTransferable() {
                return files;
            }

            @Override
            public void acceptDrop(int action) {
            }

            @Override
            public void dropComplete(boolean success) {
            }
        }));
        return window;
    }

    static Object field(Object owner, Class<?> type, String name) throws Exception {
        // getDeclaredField sees only fields declared by the given class, so callers pass the
        // declaring class rather than the runtime subclass. setAccessible opens private fields.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    static void click(Object button) {
        // invokeLater rather than invokeAndWait, so a click that opens a modal dialog does not
        // block the test thread.
        SwingUtilities.invokeLater(((AbstractButton) button)::doClick);
    }

    /** The showing component of the given class name in any window, waited for 30 seconds. */
    static Component waitFor(String simpleName) throws InterruptedException {
        // 300 rounds of 100 ms make the 30 seconds. A window matches by its own class name or
        // through a descendant, and only a match that is showing is returned.
        for (int i = 0; i < 300; i++) {
            for (Window window : Window.getWindows()) {
                Component found = window.getClass().getSimpleName().equals(simpleName) ? window : byName(window, simpleName);
                if (null != found && found.isShowing()) {
                    return found;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("No " + simpleName + " shown");
    }

    static Component byName(Container container, String simpleName) {
        for (Component child : container.getComponents()) {
            // Depth first: each child's subtree is searched fully before its next sibling, and
            // null means no match anywhere below.
            if (child.getClass().getSimpleName().equals(simpleName) && child.isShowing()) {
                return child;
            }
            Component found = child instanceof Container ? byName((Container) child, simpleName) : null;
            if (null != found) {
                return found;
            }
        }
        return null;
    }

    static AbstractButton button(Container container, String text) {
        for (Component child : container.getComponents()) {
            // Needs the exact button text and returns the first match in depth-first order, or
            // null.
            if (child instanceof AbstractButton && text.equals(((AbstractButton) child).getText())) {
                return (AbstractButton) child;
            }
            AbstractButton found = child instanceof Container ? button((Container) child, text) : null;
            if (null != found) {
                return found;
            }
        }
        return null;
    }

    static <T> T find(Container container, Class<T> type) {
        for (Component child : container.getComponents()) {
            // Returns the first component of the type in depth-first order, or null if there is
            // none.
            if (type.isInstance(child)) {
                return type.cast(child);
            }
            T found = child instanceof Container ? find((Container) child, type) : null;
            if (null != found) {
                return found;
            }
        }
        return null;
    }

    /** The texts shown in the component and its children, a line each. */
    static String texts(Component component) {
        StringBuilder texts = new StringBuilder();
        // Only labels, text components and buttons add text. A container's children follow its own
        // text, in component order.
        String text = component instanceof JLabel ? ((JLabel) component).getText()
            : component instanceof JTextComponent ? ((JTextComponent) component).getText()
            : component instanceof AbstractButton ? ((AbstractButton) component).getText() : null;
        if (null != text) {
            texts.append(text).append('\n');
        }
        if (component instanceof Container) {
            for (Component child : ((Container) component).getComponents()) {
                texts.append(texts(child));
            }
        }
        return texts.toString();
    }

    /** Closes the window of the component as its user does. */
    static void end(Component component) {
        // Sends WINDOW_CLOSING rather than disposing, so the window's own close handling runs, as
        // it would for a user.
        Window window = component instanceof Window ? (Window) component : SwingUtilities.getWindowAncestor(component);
        SwingUtilities.invokeLater(() -> window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING)));
    }

    static void closeWindows() throws Exception {
        // Disposes on the event thread and waits, so no window of one test is left showing for the
        // next test's waitFor.
        SwingUtilities.invokeAndWait(() -> {
            for (Window window : Window.getWindows()) {
                window.dispose();
            }
        });
    }
}
