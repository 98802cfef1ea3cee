/*
 * A @BeforeClass step makes a self-signed certificate and key with openssl, writes two documents
 * and starts the DSSServer stub on a free loopback port. Each test that runs the applet writes the
 * card file at DEVICE_PEM first, because one test deletes or replaces it. It then opens the applet
 * through the Page stub with the default parameters plus its own. Results are read from the return
 * code, the applet status, the .sig files the stub writes or the text printed to standard output.
 */
package it.soltaria.crypt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;

import stubs.DSSServer;
import stubs.Page;

/**
 * The applet joined as the page stand-in joins it, with the card and DSS stand-ins running; the
 * page stand-in presses each dialog's default button.
 */
public class pdfsignerTest {

  /**
   * Paths.get throws NullPointerException when DEVICE_PEM is unset, so the class then fails to
   * initialise.
   */
  private static final Path CARD = Paths.get(System.getenv("DEVICE_PEM"));
  /**
   * This code goes into the certificate subject as serialNumber "IT:" plus the code, and open()
   * passes it as CFcontrol by default.
   */
  private static final String CF = "RSSMRA80A01H501U";
  private static final File[] DOCUMENTS = {new File("target/dss/contratto.txt"), new File("target/dss/allegato.txt")};

  private static String card;
  private static String certificate;
  private static String otherKey;
  private static int port;

  @BeforeClass
  public static void startCardAndDss() throws Exception {
    // With -nodes and both outputs set to "-", openssl writes the unencrypted key and then the
    // certificate to standard output, so card holds both PEM blocks.
    card = openssl("req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "365",
        "-subj", "/CN=Mario Rossi/serialNumber=IT:" + CF, "-keyout", "-", "-out", "-");
    // Takes everything from the certificate's BEGIN line on, which is the certificate block alone
    // because the key comes first.
    certificate = card.substring(card.indexOf("-----BEGIN CERTIFICATE-----"));
    // An unrelated key, later paired with the certificate to make a card whose key does not match
    // it.
    otherKey = openssl("genpkey", "-algorithm", "RSA");

    DOCUMENTS[0].getParentFile().mkdirs();
    for (File document : DOCUMENTS)
      Files.write(document.toPath(), ("Documento " + document.getName()).getBytes("UTF-8"));
    port = DSSServer.start(0, DOCUMENTS[0].getPath(), DOCUMENTS[1].getPath()).getAddress().getPort();
    Page.answerDialogs();
  }

  @Test
  public void signsEveryDocumentThatDssSends() throws Exception {
    Files.write(CARD, card.getBytes("UTF-8"));
    pdfsigner applet = open("C-firma");

    assertEquals(0, applet.multisignerPdf());
    assertEquals("Applet: Operazione Correttamente Eseguita", applet.getAppletStatus());
    X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
        .generateCertificate(new ByteArrayInputStream(certificate.getBytes("UTF-8")));
    for (File document : DOCUMENTS) {
      // The stub writes each accepted signature beside its document as .sig. Verifying it with the
      // certificate's public key shows that the card's key signed that document's bytes.
      Signature verifier = Signature.getInstance("SHA256withRSA");
      verifier.initVerify(cert);
      verifier.update(Files.readAllBytes(document.toPath()));
      assertTrue(document.getName(), verifier.verify(Files.readAllBytes(Paths.get(document.getPath() + ".sig"))));
    }
  }

  @Test
  public void refusalsAndCardErrorsEndInRcOne() throws Exception {
    Files.write(CARD, card.getBytes("UTF-8"));
    String out = capture(new Callable<Integer>() {
      public Integer call() throws Exception {
        // This CFcontrol is added after the default one and replaces it in the page's parameter
        // map, so the fiscal code differs from the one in the certificate.
        return open("C-cf", "CFcontrol=BNCGNN70B02F205X").multisignerPdf();
      }
    });
    assertTrue(out.contains("rc=1"));
    // The stub prints "DSS CERT" plus the contract for every CERT request, so the absence of that
    // line shows the applet stopped before contacting DSS.
    assertFalse(out.contains("DSS CERT C-cf"));

    Files.delete(CARD);
    pdfsigner applet = open("C-nocard");
    assertEquals(1, applet.multisignerPdf());
    assertEquals("Certificato firmatario non trovato sul dispositivo di firma in uso", applet.getAppletStatus());

    // The key comes first and then the certificate, so the card signs with a key that the
    // certificate does not certify and the stub's verification fails.
    Files.write(CARD, (otherKey + certificate).getBytes("UTF-8"));
    out = capture(new Callable<Integer>() {
      public Integer call() throws Exception {
        return open("C-chiave").multisignerPdf();
      }
    });
    assertTrue(out.contains("rc=1"));
    assertTrue(out.contains("DSS LOG C-chiave: Firma non valida"));
  }

  @Test
  public void buttonSignsAndCallsThePageBack() throws Exception {
    Files.write(CARD, card.getBytes("UTF-8"));
    String out = capture(new Callable<Integer>() {
      public Integer call() throws Exception {
        // The JSObject stub prints the asserted line when the applet calls that function, and the
        // line has to appear before capture restores standard output.
        return open("C-js", "MAYSCRIPT=true", "AUTOSTART=true", "JSFUNCTION=firmaConclusa").getRc();
      }
    });
    assertTrue(out.contains("JS firmaConclusa: rc=0 stato=Applet: Operazione Correttamente Eseguita"));
  }

  @Test
  public void cardErrorCodesBecomeMessages() {
    pdfsigner applet = new pdfsigner();
    String notFound = " non trovato sul dispositivo di firma in uso";
    // A non-empty name follows "Certificato firmatario" after a space; an empty or null name is
    // left out.
    assertEquals("Certificato firmatario Mario Rossi" + notFound,
        applet.getIncryptErrorMessage(Errors.CRYPT_E_SIGNER_NOT_FOUND, "Mario Rossi"));
    assertEquals("Certificato firmatario" + notFound, applet.getIncryptErrorMessage(Errors.CRYPT_E_SIGNER_NOT_FOUND, ""));
    assertEquals("Certificato firmatario" + notFound, applet.getIncryptErrorMessage(Errors.CRYPT_E_SIGNER_NOT_FOUND, null));
    assertEquals("Impossibile completare l'operazione di firma", applet.getIncryptErrorMessage(Errors.CRYPT_E_NO_SIGNER, "Mario Rossi"));
    assertEquals("Errore interno", applet.getIncryptErrorMessage(Errors.CRYPT_E_INTERNAL_ERR, null));
    assertEquals("Operazione di firma annullata", applet.getIncryptErrorMessage(Errors.CRYPT_E_ANNULLAMENTO, null));
    assertEquals("PIN errato\n Attenzione, troppi tentativi errati potrebbero bloccare la carta",
        applet.getIncryptErrorMessage(Errors.CRYPT_E_WRONG_PIN, null));
    assertEquals("Il PIN del dispositivo di firma risulta essere invalido", applet.getIncryptErrorMessage(Errors.CRYPT_E_INVALID_PIN, null));
    assertEquals("Il PIN del dispositivo di firma risulta essere di lunghezza non valida",
        applet.getIncryptErrorMessage(Errors.CRYPT_E_PIN_LEN_RANGE, null));
    assertEquals("Il PIN del dispositivo di firma risulta bloccato", applet.getIncryptErrorMessage(Errors.CRYPT_E_BLOCKED_PIN, null));
    assertEquals("Operazione fallita (42)", applet.getIncryptErrorMessage(42, "Mario Rossi"));
    // These calls also update the status, which now reads the last message with "9" in front of
    // it.
    assertEquals("9Operazione fallita (42)", applet.getAppletStatus());
  }

  /**
   * The defaults point uploadURL at the DSS stub. Extra parameters are added after them and so
   * replace any default with the same name.
   */
  private static pdfsigner open(String contractId, String... params) throws Exception {
    List<String> all = new ArrayList<String>(Arrays.asList("uploadURL=http://localhost:" + port + "/",
        "ContractId=" + contractId, "policyId=P1", "CFcontrol=" + CF, "parametri=bit4ipki.dll#true"));
    all.addAll(Arrays.asList(params));
    return (pdfsigner) Page.open(all.toArray(new String[0]));
  }

  /** What the applet, the page and DSS print while the call runs, then "rc=" and its result. */
  private static String capture(Callable<Integer> call) throws Exception {
    PrintStream stdout = System.out;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    System.setOut(new PrintStream(out, true));
    try {
      System.out.println("rc=" + call.call());
    } finally {
      // Restored in finally, so a failing call does not leave System.out redirected for later
      // tests.
      System.setOut(stdout);
    }
    stdout.print(out);
    return out.toString();
  }

  /**
   * Runs the openssl found on the PATH, passes its error output through and returns what it
   * printed.
   */
  private static String openssl(String... args) throws Exception {
    List<String> command = new ArrayList<String>(Arrays.asList(args));
    command.add(0, "openssl");
    Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
    InputStream in = process.getInputStream();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[4096];
    // Standard output is drained before waitFor, so the process cannot block on a full pipe.
    for (int n; (n = in.read(buffer)) != -1;)
      out.write(buffer, 0, n);
    assertEquals(0, process.waitFor());
    return out.toString("UTF-8");
  }
}
