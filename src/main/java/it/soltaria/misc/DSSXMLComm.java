/*
 * Each public send method goes through send(). send() builds an XML DSSRequest from the non-null
 * parameters, POSTs it to the configured URL and parses the reply. The reply's ReturnCode,
 * ReturnMessage and Hash are stored in fields that the getters read, so callers send first and
 * read the results afterwards. A failed send throws before those fields change, which leaves the
 * previous reply's values in place. Only sendLogMsg catches the failure, and it only prints it.
 */
package it.soltaria.misc;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.bouncycastle.util.encoders.Base64;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Comunicazione con il server DSS: ogni invio e' una POST di un DSSRequest all'URL del DSS, e la
 * risposta DSSResponse ne fornisce ReturnCode, ReturnMessage e Hash.
 */
public class DSSXMLComm {

  /**
   * The URL is parsed only when a message is sent, so a malformed URL makes the send fail rather
   * than the constructor.
   */
  private String url;

  private String returnCode = "";

  private String returnMessage = "";

  private String hash = "";

  public DSSXMLComm(String url) {
    this.url = url;
  }

  /**
   * Invia il certificato del firmatario.
   * @throws Exception se il DSS non e' raggiungibile o la risposta non e' valida
   */
  public void sendCertMsg(String contractId, byte[] certificate, String policyId) throws Exception {
    // Signature and message are null here, so the request carries only Operation, ContractId,
    // PolicyId and Certificate.
    send("CERT", contractId, policyId, certificate, null, null);
  }

  /**
   * Invia la firma dell'hash corrente.
   * @throws Exception se il DSS non e' raggiungibile o la risposta non e' valida
   */
  public void sendSignedDataMsg(String contractId, String policyId, byte[] certificate,
      byte[] signature) throws Exception {
    send("SIGN", contractId, policyId, certificate, signature, null);
  }

  /**
   * Invia un messaggio di log; un errore di invio viene solo tracciato.
   */
  public void sendLogMsg(String contractId, String message) {
    // A failed log send never reaches the caller, and the result fields keep the values from the
    // last successful reply.
    try {
      send("LOG", contractId, null, null, null, message);
    } catch (Exception e) {
      trace("Invio del messaggio di log fallito: " + e);
    }
  }

  public String getReturnCode() {
    return returnCode;
  }

  public String getReturnMessage() {
    return returnMessage;
  }

  public String getHash() {
    return hash;
  }

  private void send(String operation, String contractId, String policyId, byte[] certificate,
      byte[] signature, String message) throws Exception {
    Document request = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
    Element root = request.createElement("DSSRequest");
    request.appendChild(root);
    add(root, "Operation", operation);
    add(root, "ContractId", contractId);
    add(root, "PolicyId", policyId);
    // Binary values travel as Base64 text; for example, the bytes 1, 2, 3 become "AQID".
    add(root, "Certificate", certificate == null ? null : new String(Base64.encode(certificate)));
    add(root, "Signature", signature == null ? null : new String(Base64.encode(signature)));
    add(root, "Message", message);

    trace("Invio " + operation + " a " + url);
    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
    conn.setRequestMethod("POST");
    conn.setDoOutput(true);
    conn.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
    OutputStream out = conn.getOutputStream();
    TransformerFactory.newInstance().newTransformer().transform(new DOMSource(request), new StreamResult(out));
    out.close();

    // HttpURLConnection throws here for an error status such as 404 or 500, so the send fails
    // before any result field changes.
    InputStream in = conn.getInputStream();
    Element response = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
    in.close();
    // An empty ReturnCode element passes this check; only a missing one or a different root
    // element is rejected.
    if (!response.getTagName().equals("DSSResponse") || text(response, "ReturnCode") == null)
      throw new Exception("Risposta DSS non valida");

    returnCode = text(response, "ReturnCode");
    // A missing ReturnMessage or Hash becomes "" instead of null, so the getters never return
    // null.
    returnMessage = text(response, "ReturnMessage") != null ? text(response, "ReturnMessage") : "";
    hash = text(response, "Hash") != null ? text(response, "Hash") : "";
    trace("Risposta DSS: " + returnCode + " " + returnMessage);
  }

  /**
   * A null value leaves the element out entirely, while an empty string still produces an empty
   * element.
   */
  private static void add(Element parent, String name, String value) {
    if (value == null)
      return;
    Element element = parent.getOwnerDocument().createElement(name);
    element.setTextContent(value);
    parent.appendChild(element);
  }

  /**
   * The first match in document order is taken, even if it is nested deeper; an absent element
   * gives null and an empty element gives "".
   */
  private static String text(Element parent, String name) {
    NodeList nodes = parent.getElementsByTagName(name);
    return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
  }

  private void trace(String msg) {
    System.out.println(this.getClass().getSimpleName() + " : " + msg);
  }
}
