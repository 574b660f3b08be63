/*
 * Wraps a certificate as a leaf node of the keychain tree with the CERT type. Its label is the
 * alias given at construction or, when none was given, the hex SHA-1 digest of the certificate's
 * encoded bytes; search looks at the alias only.
 */
package landelia.ui.keychain;

import landelia.util.StringUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;

public class KeychainCert implements KeychainNodeObject {
	private static final long serialVersionUID = -4944274351936461798L;
	private Certificate certificate = null;
	private String alias = null;
	
	public KeychainCert(Certificate cert, String fileName) {
		certificate = cert;
		alias = fileName;
	}
	
	public KeychainCert(Certificate cert) {
		certificate = cert;
	}

	@Override
	public Boolean allowsChildren() {
		return false;
	}

	@Override
	public Boolean allowsNodeType(NodeType type) {
		return false;
	}

	@Override
	public NodeType getNodeType() {
		return KeychainNodeObject.NodeType.CERT;
	}
	
	@Override
    public String toString() {
        // The digest is recomputed on each call. If encoding fails or SHA1 is unavailable, the
        // stack trace is printed and the fixed label Certificate is used instead.
        try {
			if (alias == null) {
				byte[] certDigest = certificate.getEncoded();
				MessageDigest sha1 = MessageDigest.getInstance("SHA1");
				byte[] digest = sha1.digest(certDigest);
				return StringUtils.toHexString(digest);
			}
			else
				return alias;
		} catch (CertificateEncodingException e) {
			e.printStackTrace();
			return "Certificate";
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return "Certificate";
		}
    }

	public Certificate getCertificate() {
		return certificate;
	}

	public void setCertificate(Certificate cert) {
		this.certificate = cert;
	}
	
	/**
	 * Case-insensitive containment test on the alias; a certificate built without one never
	 * matches, even though its digest is shown as its label.
	 */
	public Boolean search(String search) {
        if (search != null && (this.alias != null && alias.toUpperCase().contains(search.toUpperCase())))
             return true;
         else
             return false;
	}

}
