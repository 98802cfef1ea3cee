/*
 * Public fields describing a certificate: version, serial bytes, issuer, subject, and validity
 * start and end dates.
 */
package it.soltaria.crypt;

public class certInfo {
	public int certVersion;
	public byte[] certSerial;
	public String certIssuer;
	public String certSubject;
	public certDate notBeforeDate;
	public certDate notAfterDate;
}
