/*
 * Runs an applet that signs contract documents through a remote signing (DSS) server with a smart
 * card or token PKCS#11 library. init reads page parameters, makes a random temporary directory
 * and reads the library name and tax-code check flag from "parametri". In JavaScript mode it
 * builds a sign button, whose click loads the native libraries and runs the signing. In the other
 * mode it loads the libraries at once. multisignerPdf has the user pick a certificate, checks its
 * expiry and optionally the tax code, and sends the certificate to the server. It then signs each
 * hash the server returns until the server reports completion. Fields such as hashToSignB64, cert,
 * controlCN, serialNumber, libFirma, rc and stato carry values between these steps, and getRc and
 * getAppletStatus expose the result.
 */
package it.soltaria.crypt;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.x509.extension.X509ExtensionUtil;

import it.soltaria.bsk.WindowsBSKPathFinder;
import it.soltaria.bsk.WindowsBSKPathReader;
import org.bouncycastle.util.encoders.Base64;
import it.soltaria.misc.DSSXMLComm;
import org.bouncycastle.util.encoders.UrlBase64;

import java.awt.Color;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.AccessController;
import java.security.AllPermission;
import java.security.PrivilegedAction;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.StringTokenizer;

import javax.swing.ImageIcon;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JOptionPane;

import netscape.javascript.JSObject;

public class pdfsigner extends JApplet {

	private static final long serialVersionUID = 5268427705364974568L;

	/**
	 * Starting value of rc, so "not run yet" differs from 0 (success), 1 (error) and 2 (cancelled
	 * by the user).
	 */
	public static final int UNDEFINED = -1;

	/**
	 * When true, getParameter reads system properties instead of applet parameters.
	 */
	private boolean isStandalone = false;
	
	/**
	 * Status text returned by getAppletStatus; values set inside getIncryptErrorMessage carry a
	 * leading '9'.
	 */
	private String stato = "Applet initializing";
	
	/**
	 * URL-safe Base64 hash to sign: first the page parameter, then replaced by each hash the
	 * server returns, and decoded by signRowPKCS11.
	 */
	private String hashToSignB64 = "";
	
	private String ContractId = "";
	
	/**
	 * PKCS#11 library name: set from ContractId, then replaced by the file name from "parametri",
	 * then overwritten by initLib when a known device type is detected.
	 */
	private String libFirma = "";
	
    /**
     * Per-run temporary directory created in init; native libraries are copied here before
     * loading.
     */
    private String libDir = ".";
	
	/**
	 * CN of the selected certificate, used only to build error messages.
	 */
	private String controlCN = "";
	
	/**
	 * Expected tax code, matched case-insensitively as a substring of the subject DN when
	 * isControllaCF is true.
	 */
	private String controlCF = "";
	
	/**
	 * Semicolon-joined directory list handed to DataSignerl.setPath by initLib.
	 */
	private String libPath = "";
	
	/**
	 * Static 16 KiB buffer used by copyFile for every download.
	 */
	private static byte[] downloadBuffer = new byte[1024 * 16];

	private String policyId = "";
	
	/**
	 * Selected certificate; set in multisignerPdf before checkCertExpired and extractSKI read it.
	 */
	private X509Certificate cert;
	
	/**
	 * SERIALNUMBER value from the subject DN, used to find the key when no SKI can be extracted.
	 */
	private String serialNumber;
	
	private boolean isControllaCF;
	
	/**
	 * Result code read by getRc and loadImage: 0 success, 1 error, 2 cancelled.
	 */
	private int rc = UNDEFINED;
	
	/**
	 * Page function that exitAction calls with no arguments.
	 */
	private String JS_FUNCTION_NAME = "button1_onclick";

	/**
	 * Selects button/JavaScript mode in init instead of loading libraries immediately.
	 */
	private boolean mayScript = false;
	
	private boolean alert = true;
	
	private boolean libDebug = false;
	
  /**
   * Page window handle; obtained only in JavaScript mode with a non-empty function name.
   */
  JSObject win = null;
	
	private JButton signBt;

	/**
	 * Set on the first click and never reset, so the button runs the flow at most once.
	 */
	private boolean buttonPressed;

	private boolean autostart = false;

	/**
	 * When true, button states are shown as text and colour instead of an image; defaults to true
	 * through GRAPHICOFF.
	 */
	private boolean simpleGraphic = false;
	
	/**
	 * '#'-separated list of native libraries bundled under res/, copied to libDir and loaded in
	 * order.
	 */
	private static final String nativelib = "incryptl.dll#inpkiSC.dll";
    
	/**
	 * Single-entry list used only for device type 0.
	 */
	private static final String nativeHIDlib = "incryptl.dll";
	
    public static final String HID_PKCS11_LIB = "bit4cpki.dll";
		
	private static final String HID_PKCS11_LIB_ACT = "cmP11.dll";
		
	/**
	 * Server channel built from uploadURL; after each send it holds the return code, message and
	 * hash.
	 */
	private DSSXMLComm dssComm;

    public pdfsigner() {}

    public void init() {
      try {
        //Verifica AllPermission
        AllPermission perm = new AllPermission();
        SecurityManager sm = System.getSecurityManager();
        if (sm!=null)
          sm.checkPermission(perm);

        //Log informazioni di sistema
        trace("OS: " + System.getProperty("os.name"));
        trace("OS ARCH: " + System.getProperty("os.arch"));
        trace("OS VERSION: " + System.getProperty("os.version"));
        
        trace("Soltaria - Firma contratti OnLine - 2.9 - 2012 - CF VERSION ");

        //creo la directory nella directory di sistema temporanea
        int randInt = new Double(Math.random()*100000).intValue();
        libDir = System.getProperty("java.io.tmpdir") + randInt + File.separator;
        (new File(libDir)).mkdirs();
        
        // Provisional value only; it is replaced once "parametri" is parsed below.
        libFirma = getParameter("ContractId","");
        String documentURL = getParameter("uploadURL", "");
        
        hashToSignB64 = getParameter("hashToSignB64", "");

        ContractId = getParameter("ContractId", "");
        policyId = getParameter("policyId", "");
        controlCF = getParameter("CFcontrol", "");

        // Parametri Grafica
        String maysc = getParameter("MAYSCRIPT","false");
        // Any value other than "true" (case ignored) gives false; AUTOSTART and GRAPHICOFF follow
        // the same rule.
        mayScript = maysc.equalsIgnoreCase("true") ? true : false;
        String autostt = getParameter("AUTOSTART","false");
        autostart = autostt.equalsIgnoreCase("true") ? true : false;
        JS_FUNCTION_NAME = getParameter("JSFUNCTION","button1_onclick");

        String sg = getParameter("GRAPHICOFF","true");
        simpleGraphic = sg.equalsIgnoreCase("true") ? true : false;
        
        String msgs = getParameter("ALERTMESSAGES", "true");
        // Only "false" turns alerts off; any other value keeps them. LIBDEBUG is the reverse:
        // anything but "false" enables it.
        alert = msgs.equalsIgnoreCase("false") ? false : true;
        
        String libdbg = getParameter("LIBDEBUG","false");
        libDebug = libdbg.equalsIgnoreCase("false") ? false : true;

        dssComm = new DSSXMLComm(documentURL);

		//Ripristino i parametri
		String encParametri = getParameter("parametri", "");

		// Expects "library#flag", e.g. "dir/lib.dll#true" gives libFirma "lib.dll" and
		// isControllaCF true; extra tokens are ignored, and fewer than two throw into the outer
		// catch.
		StringTokenizer st = new StringTokenizer(encParametri.trim(), "#");

		if (st.countTokens() < 2)
	        throw new Exception("Numero di parametri errato");
		 // solo il nome della libreria PKCS#11: la cartella non la sceglie la pagina
		 libFirma = new File(st.nextToken()).getName();

	     isControllaCF = (st.nextToken().equalsIgnoreCase("true") ?
	         true: false);

      // JavaScript mode needs the window handle; if it cannot be obtained, init returns with no
      // button built and stato not set to running.
      if (mayScript && !JS_FUNCTION_NAME.equalsIgnoreCase("")) {
        try {
          win = JSObject.getWindow(this);
        }
        catch (Exception e) {
          e.printStackTrace();
          stato = "Inizializzazione applet in modalità JS fallita!";
          return;
        }
      }
      else {
        if (mayScript && JS_FUNCTION_NAME.equalsIgnoreCase("")) { 
          stato = "Inizializzazione applet in modalità JS fallita: parametri di comunicazione con DSS non completi";
          System.err.println(stato);
          return;
        }
      }

      // In JavaScript mode the libraries are loaded on click; with autostart, doClick fires the
      // listener right away, so the whole signing runs inside init.
      if (mayScript) {
        initGraphics();

        if (autostart) {
          signBt.doClick();
        }
      }
      else {
        initLib();
      }

      setBackground(Color.white);
      } catch (Exception e) {
        e.printStackTrace();
        stato = "Applet initialization failed";
        return;
      }
      // Reached only when no early return or exception occurred.
      stato = "Applet running";
    }

    /**
     * Firma Pdf con multifirma
     */
    public int multisignerPdf() {
      // Preset error status; only a completed run replaces it with the success text.
      stato = "Applet PdfMultiSign Error";

      // recupero dei certificati
      DataSignerl signer = (DataSignerl)AccessController.doPrivileged(
    		  new PrivilegedAction() {
		      public Object run() {
		        return new DataSignerl("SoltaRia - Firma contratti OnLine", 
		        		"Selezionare il certificato firmatario", true, false);
		      }
		    });
      
      try {
        signer.setDifferentPkcsLib(libFirma);

        // Certificate selection failed; initCert has already reported the reason.
        if (!initCert(signer)) {
          	rc = 1;
          	return rc;
        }

        // copia del certificato
        cert = (X509Certificate)CertificateFactory.getInstance("X.509").
            generateCertificate(new ByteArrayInputStream(signer.getCertificate()));

        // controllo della validità del certificato
        boolean certExpired = checkCertExpired();
        // YES_OPTION has the same value as YES_NO_OPTION, so a Yes/No dialog appears; only an
        // explicit No cancels, and closing the dialog continues.
        if (certExpired) {
          int del = JOptionPane.showConfirmDialog(this,
              "Il certificato selezionato risulta essere scaduto\n rispetto all'ora del computer locale. Continuare?",
              "Certificato scaduto!",
              JOptionPane.YES_OPTION,
              JOptionPane.QUESTION_MESSAGE);
          if (del == JOptionPane.NO_OPTION) {
            alertBox("Transazione annullata", "Certificato non valido.");
            stato = "Certificato selezionato per la firma scaduto. Transazione annullata.";
            rc = 1;
            return rc;
          }
        }

        //Controllo su Campo CN del certificato.
        String subjectDN = cert.getSubjectDN().getName();
        trace("DN selezionato = " + subjectDN);
        // Check of the tax code against the DN: a required check with an empty CFcontrol fails
        // with rc 1 before any matching is done.
        if ( isControllaCF ) {
          if ( controlCF.equalsIgnoreCase("") ) {
            trace("Controllo sul codice fiscale richiesto ma CFcontrol non valorizzato");
            alertBox("Attenzione: è richiesto il controllo sul codice fiscale ma non è stato fornito il valore del CF di riferimento",
              "Firma OnLine - Errore controllo Firmatario");
            rc = 1;
            return rc;
          }
          else{
            trace("Inizio Controllo sul codice fiscale: " + controlCF);
            // Il controllo deve essere fatto senza tener conto
            // del case della stringa "subjectDN"
            int diff = subjectDN.toLowerCase().indexOf(controlCF.toLowerCase());
            if ( diff == -1 ){
              trace("Errore nel controllo del codice fiscale. Il firmatario non corrisponde");
              alertBox("Attenzione: il certificato scelto non è nella lista dei firmatari ammessi",
    					  "Firma OnLine - Errore controllo Firmatario");
              rc = 1;
              return rc;
            }
          }
        }

        // Values run from just after the label to the next comma or the end, e.g. "CN=Alpha,
        // SERIALNUMBER=X1, C=IT" gives startCN 3, endCN 8 → "Alpha" and startSN 23, endSN 25 →
        // "X1".
        int startCN = subjectDN.indexOf("CN=")+3;
        int startSN = subjectDN.indexOf("SERIALNUMBER=")+13;
        int endCN = subjectDN.indexOf(',', startCN);
        int endSN = subjectDN.indexOf(',', startSN);
        if (endCN == -1) endCN = subjectDN.length();
        if (endSN == -1) endSN = subjectDN.length();
        controlCN = subjectDN.substring(startCN, endCN);
        serialNumber = subjectDN.substring(startSN, endSN);
        trace("CN selezionato = " + controlCN);
        
        // richiesta
        dssComm.sendCertMsg(ContractId, cert.getEncoded(), policyId);

        // controllo se la richiesta è andata a buon fine
        if (dssComm.getReturnCode().equalsIgnoreCase("C")) {
          trace("Funzione invio certificato completata ");
          hashToSignB64 = dssComm.getHash();

          // chiedo conferma
          if (!dssComm.getReturnMessage().equalsIgnoreCase(hashToSignB64)) {
            if (JOptionPane.showConfirmDialog(this,
                dssComm.getReturnMessage(),
                "Soltaria - Firma contratti OnLine",
                JOptionPane.OK_CANCEL_OPTION) == JOptionPane.CANCEL_OPTION) {

              dssComm.sendLogMsg(ContractId, "Operazione annullata");

              rc = 2;
              return rc;
            }
          }

          // recupero il SKI
          DataSignerl signer2 = (DataSignerl) AccessController.doPrivileged(
        		  new PrivilegedAction() {
        			  public Object run() {
                DataSignerl s;

                String ski = extractSKI();

                // cerco di recuperare il certificato con SKI
                if (ski != null) {
                  s = new DataSignerl(ski, 3);
                }
                // ... oppure con SerialNumber
                else {
                  trace("SKI non disponibile - Utilizzo SN");
                  s = new DataSignerl(serialNumber, 2);
                }

                return s;
        			  }
              });

          // repeat a partire da qua
          boolean repeat = true;
          // Each pass signs the current hash and sends it; "C" brings a new hash and another pass,
          // "0" ends in success, and any other code ends in error; there is no pass limit.
          while (repeat) {
            // firma
            signRowPKCS11(signer2);

            // controllo se la richiesta di invio della firma è andata a buon fine
            dssComm.sendSignedDataMsg(ContractId,
                policyId, cert.getEncoded(), signer2.getSignature());

            trace("Return Code = " + dssComm.getReturnCode());

            // finito?
            if (dssComm.getReturnCode().equalsIgnoreCase("C")) {
              // Next pass signs this new hash.
              hashToSignB64 = dssComm.getHash();

              if (!dssComm.getReturnMessage().equalsIgnoreCase(hashToSignB64)) {
                trace("Messaggio = " + dssComm.getReturnMessage());
	            if (JOptionPane.showConfirmDialog(this,
	                dssComm.getReturnMessage(),
	                "Soltaria - Firma contratti OnLine",
	                JOptionPane.OK_CANCEL_OPTION) == JOptionPane.CANCEL_OPTION) {
            	  dssComm.sendLogMsg(ContractId, "Operazione annullata");
            	  rc = 2;
            	  return rc;
            	}
              }

            } else  if (dssComm.getReturnCode().equalsIgnoreCase("0")) {
            	JOptionPane.showMessageDialog(this,
            			"L'operazione di firma e' stata conclusa con successo",
	                "Soltaria - Firma contratti OnLine",
	                JOptionPane.INFORMATION_MESSAGE);
              
	        // Leaving the loop falls through to the success status and rc 0.
	        repeat = false;    
            } else {
                alertBox("Errore: " + dssComm.getReturnMessage(),
                		"Soltaria - Firma contratti OnLine - Errore");
		    	
                // Server error text is also sent back as a log entry before returning.
                dssComm.sendLogMsg(ContractId, dssComm.getReturnMessage());
	    		  rc = 1;
	        	  return rc;
            }
          }

        } else {
          // errore
          alertBox("Errore invio certificato: " + dssComm.getReturnMessage(),
                   "Firma OnLine - Errore ricerca certificati");
          
          dssComm.sendLogMsg(ContractId, "Errore invio certificato");
          
          rc = 1;
          return rc;
        }

      } catch (Exception e) {
        // Any exception from the steps above is logged to the server and reported, ending with rc
        // 1.
        e.printStackTrace();

        dssComm.sendLogMsg(ContractId, e.getMessage());

        alertBox("Errore generale: " + e.getMessage(),
        		"Soltaria - Firma contratti OnLine - Errore");
        
        rc = 1;
        return rc;
      }
      stato = "Applet: Operazione Correttamente Eseguita";

      	rc = 0;
    	return rc;
    }
	 
    /**
     * Returns -1 before any run; in button mode initGraphics sets it to 0 before signing starts.
     */
    public int getRc() {
    	return rc;
    }
    
    public String getAppletStatus() {
    	return stato;
    }

    public String getAppletInfo() {
        return("Applet di firma digitale del prodotto DSS");
    }


    /**
     * No parameter descriptions are published.
     */
    public String[][] getParameterInfo() {
        return null;
    }

  /**
   * Streams the URL content into the target file in chunks the size of downloadBuffer;
   * try-with-resources closes both streams, and an IOException is printed and rethrown.
   */
  private void copyFile(URL from, File to) throws IOException
  {
    trace("Downloading file from  "+from.toString());
    trace("Saving file in "+to.getName());
    try {
      URLConnection uc = from.openConnection();
      try (InputStream is = uc.getInputStream();
          FileOutputStream fos = new FileOutputStream(to)) {
        int bytesRead;
        while ((bytesRead = is.read(downloadBuffer))!=-1)
          fos.write(downloadBuffer,0,bytesRead);
      }
    } catch (IOException ex) {ex.printStackTrace(); throw ex;}
  }

  /**
   * Applet mode falls back to def when the page omits the parameter; standalone mode reads a
   * system property with the same default.
   */
  private String getParameter(String key, String def){
    return isStandalone ? System.getProperty(key, def) :
      (getParameter(key) != null ? getParameter(key) : def);
  }

  /**
   * Traduce un codice di errore della libreria di firma in un messaggio e aggiorna lo stato.
   * @param ret codice di errore
   * @param cn CN del firmatario
   * @return il messaggio di errore
   */
  public String getIncryptErrorMessage(int ret, String cn) {
		// Each case stores the message prefixed with '9' in stato and returns it unprefixed; an
		// unknown code such as 42 gives "Operazione fallita (42)".
		switch (ret) {
		case Errors.CRYPT_E_SIGNER_NOT_FOUND:
			// The CN is named only when it is non-null and non-empty.
			if (cn != null && cn.length() > 0) {
				stato = "9Certificato firmatario " + cn +
					" non trovato sul dispositivo di firma in uso";
				return "Certificato firmatario " + cn + " non trovato sul dispositivo di firma in uso";
			} else {
				stato = "9Certificato firmatario non trovato sul dispositivo di firma in uso";
				return "Certificato firmatario non trovato sul dispositivo di firma in uso";
			}
		case Errors.CRYPT_E_NO_SIGNER:
			stato = "9Impossibile completare l'operazione di firma";
			return "Impossibile completare l'operazione di firma";
		case Errors.CRYPT_E_INTERNAL_ERR:
			stato = "9Errore interno";
			return "Errore interno";
		case Errors.CRYPT_E_ANNULLAMENTO:
			stato = "9Operazione di firma annullata";
			return "Operazione di firma annullata";
		case Errors.CRYPT_E_WRONG_PIN:
			stato = "9PIN errato\n" +
			" Attenzione, troppi tentativi errati potrebbero bloccare la carta";
			return "PIN errato\n" +
				" Attenzione, troppi tentativi errati potrebbero bloccare la carta";
		case Errors.CRYPT_E_INVALID_PIN:
			stato = "9Il PIN del dispositivo di firma risulta essere invalido";
			return "Il PIN del dispositivo di firma risulta essere invalido";
		case Errors.CRYPT_E_PIN_LEN_RANGE:
          stato = "9Il PIN del dispositivo di firma risulta essere di lunghezza non valida";
		  return "Il PIN del dispositivo di firma risulta essere di lunghezza non valida";
		case Errors.CRYPT_E_BLOCKED_PIN:
          stato = "9Il PIN del dispositivo di firma risulta bloccato";
          return "Il PIN del dispositivo di firma risulta bloccato";
		default:
			stato = "9Operazione fallita (" + String.valueOf(ret) + ")";
			return "Operazione fallita (" + String.valueOf(ret) + ")";
		}
	}
  
  /**
   * Firma l'hash corrente con il dispositivo PKCS11.
   * @param signer
   * @throws Exception
   */
  private void signRowPKCS11(DataSignerl signer) throws Exception {
    // Reapplies the library name, since this signer instance is built separately from the one used
    // for certificate selection.
    signer.setDifferentPkcsLib(libFirma);

	try {
        // Decoded before preparation; a malformed hash throws, but endSignl below still runs.
        byte[] hashToSign = UrlBase64.decode(hashToSignB64);
	          	
        trace("Hash sha256 to be signed: " + hashToSignB64);

	  // A failed step is turned into an exception whose message comes from the device error code.
	  if (!signer.prepareToSignl())
	    throw new Exception(getIncryptErrorMessage(signer.getLastErrorCode(), controlCN));

      if (!signer.EncryptSha1ByteArrayl(hashToSign))
        throw new Exception(getIncryptErrorMessage(signer.getLastErrorCode(), controlCN));
	
    } finally {
  		// Runs on every path, success or failure; the caller reads the signature afterwards with
  		// getSignature.
  		signer.endSignl();
    }
  }


  /**
   * Estrae il Subject Key Identifier del certificato in Base64.
   * @return lo SKI, oppure null se non disponibile
   */
  private String extractSKI() {
    // Re-parses the DER certificate with Bouncy Castle, takes the SubjectKeyIdentifier extension,
    // unwraps its octet string and Base64-encodes the key identifier bytes.
    try {
      X509CertificateStructure x509Cert = new X509CertificateStructure(
          (ASN1Sequence)new ASN1InputStream(cert.getEncoded()).readObject());

      X509Extensions ext = x509Cert.getTBSCertificate().getExtensions();
      ASN1OctetString oct = ext.getExtension(
          X509Extensions.SubjectKeyIdentifier).getValue();
      SubjectKeyIdentifier ski = SubjectKeyIdentifier.getInstance(
          X509ExtensionUtil.fromExtensionValue(oct.getDEREncoded()));

      return new String(Base64.encode(ski.getKeyIdentifier()));

    } catch (Exception ex) {
      ex.printStackTrace();
      return null;
    }
  }


  /**
   * Individua le librerie del dispositivo e carica le librerie native.
   * @throws Exception
   */
  private void initLib() throws Exception {
	StringTokenizer st;

	// The reader's type selects the branch: 0-3 are handled below, while null or 4 use the generic
	// branch; any other type matches no case and nothing is loaded or set.
	WindowsBSKPathFinder bsk = new WindowsBSKPathFinder(libDebug);
    WindowsBSKPathReader read = bsk.find();
    String token = "";
    String drive 	  = null;
    String installDir = null;
	String subLibrary = null;
	String installPath = "";
	File dest = null;
	File filelibrary = null;
    String libdyna = "";
    // Each branch builds installPath from drive and directory (e.g. drive "C", dir "X" gives
    // "C:\X" on Windows), sets libPath and libFirma, copies and loads the native libraries, then
    // passes libPath to a DataSignerl.
    if (read != null && read.getType() != 4) {
	      switch (read.getType()) {
	        // Type 0 loads only nativeHIDlib and puts libDir before the install directory in
	        // libPath.
	        case 0:
	          drive = read.getDrive();
	          installDir = read.getInstallDir();
	          libdyna = nativeHIDlib;
	          installPath = drive+":"+java.io.File.separator+installDir;
	          trace("Librerie BK trovate in "+installPath);
	          libPath = libDir + ";" + installPath;
	          
	          trace("libPath impostato su: " + libPath);
	          trace("Carico libreria BK");
	          libFirma = installPath + File.separator + HID_PKCS11_LIB;
	          trace("LibFirma impostato su "+libFirma);
	          st = new StringTokenizer(libdyna.trim(), "#");
	          while (st.hasMoreTokens()) {
	            libdyna = st.nextToken();
	            dest = new File(libDir, libdyna);

	            copyFile(getClass().getResource("res/" + libdyna), dest);

	            	try {			
	            		System.load(dest.getAbsolutePath());		
	            	} catch (Exception ex) {
	            		traceErr("Eccezione caricamento libreria: " + libdyna);
	            	}
	                    
	            trace("Caricata libreria: " + libdyna);

	          }
	          // Throwaway instance used only to apply libPath.
	          new DataSignerl(null, 0).setPath(libPath);
	          trace("Path impostato su: " + libPath);
	          break;

	        // Type 1 uses a fixed library name and puts the install directory first.
	        case 1:
	          drive = read.getDrive();
	          installDir = read.getInstallDir();
	          installPath = drive+":"+java.io.File.separator+installDir;
	          trace("Librerie Token ActalisOne trovate in "+installPath);
	          libPath = installPath + ";" + libDir;
	          trace("Path impostato su "+libPath);

	          libFirma = HID_PKCS11_LIB_ACT;
	          trace("LibFirma impostato su "+libFirma);
	          trace("Carico altre librerie");
	          st = new StringTokenizer(nativelib.trim(), "#");
	          while (st.hasMoreTokens()) {
	            libdyna = st.nextToken();
	            dest = new File(libDir, libdyna);
	            copyFile(getClass().getResource("res/" + libdyna), dest);

	            	try {			
	            		System.load(dest.getAbsolutePath());		
	            	} catch (Exception ex) {
	            		traceErr("Eccezione caricamento libreria: " + libdyna);
	            	}
	            	
	            trace("Caricata libreria: " + libdyna);
            
	          }
	          new DataSignerl(null, 0).setPath(libPath);
	          trace("Path impostato su: " + libPath);
	          break;
	        // Type 2 takes the library name from the reader and joins paths with '/', while type 3
	        // uses the platform separator.
	        case 2:
	          drive = read.getDrive();
	          installDir = read.getInstallDir();
	          installPath = drive+":"+"/"+installDir;
	          trace("Librerie Token Aruba trovate in "+installPath);
	          libPath = installPath + ";" + libDir;
	          trace("Path impostato su "+libPath);
	          subLibrary = read.getSubLibrary();
	          libFirma = installPath + "/" + subLibrary;
	          trace("LibFirma impostato su "+libFirma);
	          trace("Carico altre librerie");
	          st = new StringTokenizer(nativelib.trim(), "#");
	          while (st.hasMoreTokens()) {
	            libdyna = st.nextToken();
	            dest = new File(libDir, libdyna);
	            copyFile(getClass().getResource("res/" + libdyna), dest);

            	try {			
            		System.load(dest.getAbsolutePath());		
            	} catch (Exception ex) {
            		traceErr("Eccezione caricamento libreria: " + libdyna);
            	}
	                    
	            trace("Caricata libreria: " + libdyna);

	          }
	          new DataSignerl(null, 0).setPath(libPath);
	          trace("Path impostato su: " + libPath);
	          break;
	        case 3:
	          drive = read.getDrive();
	          installDir = read.getInstallDir();
	          installPath = drive+":"+java.io.File.separator+installDir;
	          trace("Librerie Token Aruba trovate in "+installPath);
	          libPath = installPath + ";" + libDir;
	          trace("Path impostato su "+libPath);
	          subLibrary = read.getSubLibrary();
	          libFirma = installPath + java.io.File.separator + subLibrary;
	          trace("LibFirma impostato su "+libFirma);
	          trace("Carico altre librerie");
	          st = new StringTokenizer(nativelib.trim(), "#");
	          while (st.hasMoreTokens()) {
	            libdyna = st.nextToken();
	            dest = new File(libDir, libdyna);
	            copyFile(getClass().getResource("res/" + libdyna), dest);

	            	try {			
	            		System.load(dest.getAbsolutePath());		
	            	} catch (Exception ex) {
	            		traceErr("Eccezione caricamento libreria: " + libdyna);
	            	}
	                    
	            trace("Caricata libreria: " + libdyna);

	          }
	          new DataSignerl(null, 0).setPath(libPath);
	          trace("Path impostato su: " + libPath);
	          break;
	    }
	} else {
		
        trace("Carico altre librerie");

		// Type 4 prefixes the reader's install directory directly to libDir, with no separator
		// between them.
		if (read!=null&&read.getType()==4)
        	libPath = read.getInstallDir()+libDir;
        else
        	libPath = libDir;
        		
	    st = new StringTokenizer(nativelib.trim(), "#");
	    while (st.hasMoreTokens()) {
	      libdyna = st.nextToken();
	      dest = new File(libDir, libdyna);
	      copyFile(getClass().getResource("res/" + libdyna), dest);
	             
	      try {			
	      		System.load(dest.getAbsolutePath());		
	      	} catch (Exception ex) {
	      		traceErr("Eccezione caricamento libreria: " + libdyna);
	      	}
	           
	      trace("Caricata libreria: " + libdyna);
	    }
	    new DataSignerl(null, 0).setPath(libPath);
	    trace("Path impostato su: " + libPath);
    }
  }

  /**
   * Error trace on stderr, prefixed with the simple class name, e.g. "pdfsigner : msg".
   */
  private void traceErr(String msg)  {
	  System.err.println(this.getClass().getSimpleName()+" : "+msg);
  }

  private void trace(String msg)  {
	  System.out.println(this.getClass().getSimpleName()+" : "+msg);
  }

  /**
   * Crea il pulsante di firma e ne gestisce l'azione.
   */
  private void initGraphics() {
    // Button fills the content pane, as it has weight 1.0 in both directions and fill BOTH.
    Container cont = getContentPane();
    cont.setLayout(new GridBagLayout());

    signBt = new JButton("Firma");
    signBt.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // Runs once; an initLib failure sets rc 1 and stato, but signing is still attempted and
        // then sets rc itself.
        if (!buttonPressed) {
          buttonPressed = true;
          loadPleaseWaitImage();

          try {
            initLib();
          } catch (Exception ex) {
            ex.printStackTrace();
            
            stato = "Eccezione initLib: " + ex.getMessage();
            rc = 1;
          }

          try {
        	  multisignerPdf();
        	  
          } catch (Exception ex1) {
            ex1.printStackTrace();
            rc = 1;
            return;
          }

          // exitAction runs for every outcome; the page reads the result through getRc and
          // getAppletStatus.
          if ( rc == 0 ) {
            exitAction();
          } else {
        	  exitAction();
          }
        }
      }
    }
    );

    cont.add(signBt, new GridBagConstraints(1, 1, 1, 1, 1.0, 1.0,
        GridBagConstraints.NORTHEAST, GridBagConstraints.BOTH,
        new Insets(1, 1, 1, 1), 0, 0));

    stato = "Applet running";
    // rc starts at 0 in button mode, before any signing.
    rc = 0;
  }


  /**
   * Mostra lo stato di firma in corso sul pulsante.
   */
  private void loadPleaseWaitImage() {
    // Text-only busy state; otherwise the button shows the bundled please_wait.gif.
    if (simpleGraphic) {
      signBt.setIcon(null);
      signBt.setOpaque(true);
      signBt.setEnabled(true);
      signBt.setBackground(Color.GRAY);
      signBt.setText("Firma in corso...");
      return;
    }

    URL waitImg = getClass().getResource("res/please_wait.gif");
    Image img = getToolkit().getImage(waitImg);
    ImageIcon waitIcon = new ImageIcon(img);

    signBt.setText("");
    signBt.setIcon(waitIcon);
  }

  /**
   * Shows the final button state, then hands control back to the page function.
   */
  private void exitAction(){

    loadImage();

    if (!JS_FUNCTION_NAME.equalsIgnoreCase("")) {
  		try {
  			win.call(JS_FUNCTION_NAME, null);
  		} catch (Exception e) {
  			e.printStackTrace();
  			stato = "Eccezione JS nel richiamo dei risultati. Procedura interotta.";
  		}
  	} else {
  		trace("Nome della funzione JS di uscita non valorizzata. Procedura interotta.");
  		stato = "Nome della funzione JS di uscita non valorizzata. Procedura interotta.";
  	}
  }
  /**
   * Mostra l'esito finale sul pulsante.
   */
  private void loadImage() {
    // No button exists outside JavaScript mode.
    if (signBt == null)
      return;

    // With simple graphics the final text is the same whatever rc is.
    if (simpleGraphic) {
      signBt.setIcon(null);
      signBt.setOpaque(true);
      signBt.setEnabled(true);
      signBt.setBackground(Color.LIGHT_GRAY);
      signBt.setText("Applet chiusa");
      return;
    }

    if (rc == 0) {
      signBt.setIcon(null);

      signBt.setOpaque(true);
      signBt.setBackground(Color.GREEN);
      signBt.setText("Firma eseguita");
    } else {
      signBt.setIcon(null);

      signBt.setOpaque(true);
      signBt.setBackground(Color.RED);
      signBt.setText("Firma in errore");
    }

  }

  /**
   * 
   * @param msg
   * @param title
   */
  private void alertBox(String msg, String title) {
    // Silent when ALERTMESSAGES is "false"; the null parent places the dialog independently of the
    // applet.
    if ( alert )
      JOptionPane.showMessageDialog(null, msg, title,
          JOptionPane.ERROR_MESSAGE, null);
  }


  /**
   * 
   * @param signer - DataSignerl
   * @return - false se l'inizializzazione dei certificati fallisce
   */
  private boolean initCert(DataSignerl signer) {

    // On failure the device is closed with endSignl before reporting, and stato gets the
    // unprefixed message, replacing the '9'-prefixed text set by getIncryptErrorMessage.
    if (!signer.SignInitCertsl()) {
    	
      String erroreImpronta = getIncryptErrorMessage(signer.getLastErrorCode(), controlCN);
      signer.endSignl();
      stato = erroreImpronta;
      
      if (!erroreImpronta.startsWith("Errore generico")) {
		  traceErr(stato);
		  alertBox(erroreImpronta, "DSS - Applet di firma");
      } else {
    	  traceErr("Errore durante l'inizializzazione dei certificati. RC: " + Integer.toHexString(signer.getLastErrorCode()));
    	  alertBox("Inizializzazione certificati non eseguita. Transazione annullata.", "DSS - Applet di firma");
          
      }
      
      return false;
    }

    return true;
  }


  /**
   * 
   * @return true se il certificato risulta scaduto
   */
  private boolean checkCertExpired() {
    // Compares only the local clock with notAfter; a time exactly equal to notAfter is not
    // expired, and notBefore is not checked.
    Date now = new Date();
    if (now.after(cert.getNotAfter()))
      return true;

    return false;
  }
}
