/*
 * Stand-in for the DSS server, which can't be had here: a small HTTP server on loopback that
 * answers the applet's <DSSRequest> POSTs with a <DSSResponse>, for the documents named on its
 * command line:
 *   java -cp <stubs jar> stubs.DSSServer PORT DOCUMENT...
 * CERT keeps the contract's certificate and answers C with the first document's hash; SIGN
 * verifies the signature over the current document with that certificate, writes it beside the
 * document as DOCUMENT.sig and answers C with the next document's hash, or 0 after the last; LOG
 * prints the contract and the message. The hash is the DER DigestInfo of SHA-256 over the
 * document's bytes, URL-safe Base64, so that the card's PKCS#1 operation gives SHA256withRSA.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DSSServer implements HttpHandler {

  private static final byte[] SHA256_DIGEST_INFO = {0x30, 0x31, 0x30, 0x0d, 0x06, 0x09, 0x60, (byte) 0x86,
      0x48, 0x01, 0x65, 0x03, 0x04, 0x02, 0x01, 0x05, 0x00, 0x04, 0x20};

  private final String[] documents;
  private final Map<String, X509Certificate> certificates = new HashMap<String, X509Certificate>();
  private final Map<String, Integer> nextDocument = new HashMap<String, Integer>();

  public DSSServer(String[] documents) {
    this.documents = documents;
  }

  public static HttpServer start(int port, String... documents) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", new DSSServer(documents));
    server.start();
    return server;
  }

  public static void main(String[] args) throws IOException {
    HttpServer server = start(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length));
    System.out.println("DSS in ascolto su http://localhost:" + server.getAddress().getPort() + "/");
  }

  public synchronized void handle(HttpExchange exchange) throws IOException {
    String code;
    String message = "";
    String hash = "";
    try {
      Element request = DocumentBuilderFactory.newInstance().newDocumentBuilder()
          .parse(exchange.getRequestBody()).getDocumentElement();
      String operation = text(request, "Operation");
      String contract = text(request, "ContractId");
      System.out.println("DSS " + operation + " " + contract
          + (operation.equals("LOG") ? ": " + text(request, "Message") : ""));

      if (operation.equals("LOG")) {
        code = "0";
      } else if (operation.equals("CERT")) {
        certificates.put(contract, (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
            new ByteArrayInputStream(Base64.getDecoder().decode(text(request, "Certificate")))));
        nextDocument.put(contract, 0);
        code = "C";
        hash = hash(0);
        message = "Confermare la firma del documento " + documents[0];
      } else if (!operation.equals("SIGN")) {
        code = "1";
        message = "Operazione sconosciuta: " + operation;
      } else if (!certificates.containsKey(contract)) {
        code = "2";
        message = "Nessun certificato inviato per il contratto " + contract;
      } else {
        int i = nextDocument.get(contract);
        byte[] signature = Base64.getDecoder().decode(text(request, "Signature"));
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(certificates.get(contract).getPublicKey());
        verifier.update(Files.readAllBytes(Paths.get(documents[i])));
        if (!verifier.verify(signature)) {
          code = "3";
          message = "Firma non valida per il documento " + documents[i];
        } else {
          Files.write(Paths.get(documents[i] + ".sig"), signature);
          nextDocument.put(contract, ++i);
          if (i < documents.length) {
            code = "C";
            hash = hash(i);
            message = "Confermare la firma del documento " + documents[i];
          } else {
            code = "0";
            message = "Tutti i documenti sono firmati";
          }
        }
      }
    } catch (Exception e) {
      code = "1";
      message = "Richiesta non valida: " + e;
    }

    ByteArrayOutputStream body = new ByteArrayOutputStream();
    try {
      Document response = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
      Element root = response.createElement("DSSResponse");
      response.appendChild(root);
      add(root, "ReturnCode", code);
      add(root, "ReturnMessage", message);
      add(root, "Hash", hash);
      TransformerFactory.newInstance().newTransformer().transform(new DOMSource(response), new StreamResult(body));
    } catch (Exception e) {
      throw new IOException(e);
    }
    exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
    exchange.sendResponseHeaders(200, body.size());
    OutputStream out = exchange.getResponseBody();
    body.writeTo(out);
    out.close();
  }

  private String hash(int document) throws Exception {
    byte[] digest = MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(Paths.get(documents[document])));
    byte[] digestInfo = Arrays.copyOf(SHA256_DIGEST_INFO, SHA256_DIGEST_INFO.length + digest.length);
    System.arraycopy(digest, 0, digestInfo, SHA256_DIGEST_INFO.length, digest.length);
    return Base64.getUrlEncoder().encodeToString(digestInfo);
  }

  private static String text(Element parent, String name) {
    NodeList nodes = parent.getElementsByTagName(name);
    return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent();
  }

  private static void add(Element parent, String name, String value) {
    Element element = parent.getOwnerDocument().createElement(name);
    element.setTextContent(value);
    parent.appendChild(element);
  }
}
