/*
 * Java front end to native signing routines: the constructors choose how the certificate is
 * selected, and the prepare, sign and end methods call native code. A single signatureInitialized
 * flag enforces the order: prepareToSign (or a silent or l variant) once, then the signing calls,
 * then endSign or endSignl. The Java code in this class never assigns the signature, certificate
 * or error fields, so their getters return whatever the native side leaves there.
 */
package it.soltaria.crypt;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class DataSignerl {
  /**
   * Shared by the plain and the l-suffixed families, so either end method closes a session opened
   * by either prepare method.
   */
  private boolean signatureInitialized = false;

	private int signatureInfoHandle;
	private int lastErrorCode;
	/**
	 * Selection code: 1 common name, 4 DN serial number, 8 subject key identifier; the chooser
	 * constructor instead ORs together 256 and 512.
	 */
	private int signatureType;
	private String pkcsLibName;
	private String certCommonName;
	private String certDNSerialNumber;
	private String certSki;

	private String certChoiceWindowCaption;
	private String certChoiceWindowMessage;
  private boolean certShowNonRepudiation;
  private boolean certShowNormal;

	private byte Signature[];
	private byte Signatures[];
	private byte Certificate[];

	/**
	 * serialNumberType 3 stores the value as SKI (type 8), 2 as DN serial (type 4), and 1 or any
	 * other value as common name (type 1); the two unused criteria are set to null.
	 */
	public DataSignerl(String serialNumber, int serialNumberType) {

		lastErrorCode = 0;
		pkcsLibName = "";

		switch (serialNumberType) {
		case 3:
			certSki = serialNumber;
			signatureType = 8;
			certCommonName = null;
			certDNSerialNumber = null;

			break;
		case 2:
			certDNSerialNumber = serialNumber;
			signatureType = 4;
			certCommonName = null;
			certSki = null;

			break;
		case 1:
			certCommonName = serialNumber;
			signatureType = 1;
			certDNSerialNumber = null;
			certSki = null;

			break;
		default:
			certCommonName = serialNumber;
			signatureType = 1;
			certDNSerialNumber = null;
			certSki = null;

			break;
		}

	}

	/**
	 * The flags become a bitmask: non-repudiation adds 256 and normal adds 512, so both true gives
	 * 768 and both false gives 0.
	 */
	public DataSignerl(String chooseCertWindowTitle, String chooseCertWindowText,
			boolean chooseCertNonRepudiation, boolean chooseCertNormal) {

		certChoiceWindowCaption = chooseCertWindowTitle;
		certChoiceWindowMessage = chooseCertWindowText;
		certShowNonRepudiation = chooseCertNonRepudiation;
		certShowNormal = chooseCertNormal;

		signatureType = 0;
		signatureType |= (certShowNonRepudiation == true) ? 256
				: 0;
		signatureType |= (certShowNormal == true) ? 512
				: 0;

		lastErrorCode = 0;
		pkcsLibName = "";
	}

	public void setDifferentPkcsLib(String dll) {

		pkcsLibName = dll;
	}

	/**
	 * Calls the native init only when no session is open; a second call returns false without
	 * touching native code. The flag keeps the native result, so a failed init can be retried.
	 */
	public boolean prepareToSign() {

		if (signatureInitialized == false) {

			signatureInitialized = SignInit();
			return signatureInitialized;
		}

		return false;
	}

	public boolean prepareToSignl() {

		if (signatureInitialized == false) {

			signatureInitialized = SignInitl();
			return signatureInitialized;
		}

		return false;
	}

	public boolean prepareToSignSilent(int numberType, String number) {

		if (signatureInitialized == false) {

			signatureInitialized = SignInitSilent(numberType, number);
			return signatureInitialized;
		}

		return false;
	}

	public boolean prepareToSignSilentl(int numberType, String number) {

		if (signatureInitialized == false) {

			signatureInitialized = SignInitSilentl(numberType, number);
			return signatureInitialized;
		}

		return false;
	}

	/**
	 * The flag is cleared before the native final runs, so the session counts as closed even when
	 * SignFinal returns false. Without an open session this returns false.
	 */
	public boolean endSign() {

		if (signatureInitialized == true) {

			signatureInitialized = false;
			return SignFinal();
		}

		return false;
	}

	public boolean setPath(String ActivePath) {

		return SetPath(ActivePath);
	}

	public boolean endSignl() {

		if (signatureInitialized == true) {

			signatureInitialized = false;
			return SignFinall();
		}

		return false;
	}

	public byte[] getSignature() {

		return Signature;
	}

	public byte[] getSignatures() {

		return Signatures;
	}

	public byte[] getCertificate() {

		return Certificate;
	}

	public int getLastErrorCode() {

		return lastErrorCode;
	}

	/**
	 * The buffer is sized from available() and filled by a single read call.
	 */
	public byte[] byteArrayFromFile(String fileName) throws IOException {

		FileInputStream file;
		file = new FileInputStream(fileName);

		byte[] buffer = new byte[file.available()];

		file.read(buffer);
		file.close();

		return buffer;
	}

	public void byteArrayToFile(byte[] buffer, String fileName)
			throws IOException {

		FileOutputStream file;
		file = new FileOutputStream(fileName);

		file.write(buffer);
		file.close();
	}

	/**
	 * Passes the bytes of the name string, in the platform default charset, to the native overload
	 * rather than the file's contents.
	 */
	public boolean SignFile(String fileName, boolean encodeData,
			boolean multiSign) {

		byte[] fileToSign = fileName.getBytes();
		return this.SignFile(fileToSign, encodeData, multiSign);
	}

	public boolean SignFilel(String fileName) {

		byte[] fileToSign = fileName.getBytes();
		return this.SignFilel(fileToSign);
	}

	/**
	 * Same conversion as SignFile: the text is encoded with the platform default charset before
	 * the native call.
	 */
	public boolean ShowFileInBrowser(String TextToShow, String title,
			boolean showtext) {

		byte[] fileToShow = TextToShow.getBytes();
		return this.ShowFileInBrowser(fileToShow, title, showtext);
	}

	private native boolean SignInit();

	private native boolean SignInitSilent(int numberType, String number);

	private native boolean SignFinal();

	private native boolean SignInitl();

	public native boolean SignInitCertsl();

	private native boolean SignInitSilentl(int numberType, String number);

	private native boolean SignFinall();

	public native boolean SignByteArray(byte[] byteArrayToSign,
			boolean encodeData, boolean multiSign);

	public native boolean SignFile(byte[] fileToSign, boolean encodeData,
			boolean multiSign);

	public native boolean SignByteArrayl(byte[] byteArrayToSign);

	public native boolean SignSha1ByteArrayl(byte[] byteArrayToSign);

	public native boolean EncryptSha1ByteArrayl(byte[] byteArrayToEncrypt);

	public native boolean SignFilel(byte[] fileToSign);

	public native boolean ShowFileInBrowser(byte[] fileToShow, String title,
			boolean showtext);

	public native boolean MultiSignSha1ByteArrayl(byte[] byteArrayToSign);
	
	private native boolean SetPath(String ActivePath);
}
