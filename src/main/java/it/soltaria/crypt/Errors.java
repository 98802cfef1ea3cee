/*
 * Integer codes for signing failures such as a missing signer or a wrong, invalid or blocked PIN;
 * hex literals above 0x7FFFFFFF, like 0x8009200E, are negative ints.
 */
package it.soltaria.crypt;

public final class  Errors {  
	public final static int  CRYPT_E_NO_SIGNER = 0x8009200E;
	public final static int	CRYPT_E_SIGNER_NOT_FOUND = 0x80092004;
	public final static int	CRYPT_E_WRONG_PIN = 0x2F1100A0;
	public final static int CRYPT_E_INVALID_PIN = 0x2F1100A1;
	public final static int CRYPT_E_PIN_LEN_RANGE = 0x2F1100A2;
	public final static int CRYPT_E_BLOCKED_PIN = 0x2F1100A4;
	public final static int CRYPT_E_INTERNAL_ERR = 0x0000000D;
	public final static int CRYPT_E_ANNULLAMENTO = 0x000004C7;
}
