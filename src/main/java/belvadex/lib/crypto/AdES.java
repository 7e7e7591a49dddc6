/*
 * Holds the settings shared by signature formats: one of the four integer AdES levels, defaulting
 * to none, and the certificate-and-key used to sign.
 */
package belvadex.lib.crypto;

public class AdES {

	public static final int	AdES_NONE	= 0;
	public static final int	AdES_BES	= 1;
	public static final int	AdES_T		= 2;
	public static final int	AdES_C		= 3;

	private int				m_adESLevel	= AdES_NONE;
	private CertKey			m_certKey	= null;

	public AdES() {
	}

	public void setAdESLevel(int adESLevel) {
		m_adESLevel = adESLevel;
	}

	public int getAdESLevel() {
		return m_adESLevel;
	}

	public void setSigningCert(CertKey ck) {
		m_certKey = ck;
	}

	public CertKey getSigningCert() {
		return m_certKey;
	}
}
