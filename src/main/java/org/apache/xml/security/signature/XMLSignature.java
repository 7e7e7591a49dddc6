/*
 * Builds a ds:Signature element inside a DOM document and signs it. The constructor fixes the
 * child order SignedInfo, SignatureValue, KeyInfo, and appendObject adds Objects after them.
 * References are added through addDocument, and the digest overload stores caller-given digests by
 * URI. sign then resolves Ids, fills each DigestValue either by computing it or from the stored
 * digest, and signs the canonical SignedInfo. All references and objects therefore have to be in
 * place before sign is called.
 */
package org.apache.xml.security.signature;

import java.io.OutputStream;
import java.security.Key;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.HashMap;

import org.apache.xml.security.algorithms.SignatureAlgorithm;
import org.apache.xml.security.c14n.Canonicalizer;
import org.apache.xml.security.exceptions.XMLSecurityException;
import org.apache.xml.security.keys.KeyInfo;
import org.apache.xml.security.keys.content.X509Data;
import org.apache.xml.security.transforms.Transforms;
import org.apache.xml.security.utils.Base64;
import org.apache.xml.security.utils.Constants;
import org.apache.xml.security.utils.IdResolver;
import org.apache.xml.security.utils.SignatureElementProxy;
import org.apache.xml.security.utils.SignerOutputStream;
import org.apache.xml.security.utils.UnsyncBufferedOutputStream;
import org.apache.xml.security.utils.XMLUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * ds:Signature being created: SignedInfo, SignatureValue, KeyInfo and Objects, in that order.
 * Beside the usual references, a reference may carry a digest computed by the caller (detached
 * data that cannot be dereferenced), and the SignatureValue may get an Id so that other
 * references (countersignatures, timestamps) point at it.
 */
public final class XMLSignature extends SignatureElementProxy {

	private SignedInfo m_signedInfo;
	private KeyInfo m_keyInfo;
	private Element m_signatureValue;
	// reference URI -> digest given by the caller
	private HashMap<String, byte[]> m_givenDigests = new HashMap<String, byte[]>();

	/**
	 * Line breaks are added between children only for layout; the SignedInfo created here is
	 * canonicalized with inclusive C14N that omits comments.
	 */
	public XMLSignature(Document doc, String baseURI, String signatureMethodURI) throws XMLSecurityException {
		super(doc);
		_baseURI = baseURI;
		XMLUtils.addReturnToElement(_constructionElement);
		m_signedInfo = new SignedInfo(doc, signatureMethodURI, Canonicalizer.ALGO_ID_C14N_OMIT_COMMENTS);
		_constructionElement.appendChild(m_signedInfo.getElement());
		XMLUtils.addReturnToElement(_constructionElement);
		m_signatureValue = XMLUtils.createElementInSignatureSpace(doc, Constants._TAG_SIGNATUREVALUE);
		_constructionElement.appendChild(m_signatureValue);
		XMLUtils.addReturnToElement(_constructionElement);
		m_keyInfo = new KeyInfo(doc);
		_constructionElement.appendChild(m_keyInfo.getElement());
		XMLUtils.addReturnToElement(_constructionElement);
	}

	/**
	 * A null namespace gives a plain Id attribute, which sign registers so that "#id" references
	 * can point at the SignatureValue.
	 */
	public void setSignatureValueId(String id) {
		m_signatureValue.setAttributeNS(null, Constants._ATT_ID, id);
	}

	public SignedInfo getSignedInfo() {
		return m_signedInfo;
	}

	public KeyInfo getKeyInfo() {
		return m_keyInfo;
	}

	/**
	 * Objects follow KeyInfo and keep their call order.
	 */
	public void appendObject(ObjectContainer object) {
		_constructionElement.appendChild(object.getElement());
		XMLUtils.addReturnToElement(_constructionElement);
	}

	public void addDocument(String uri) throws XMLSignatureException {
		// No transforms and a SHA-1 digest.
		addDocument(uri, null, Constants.ALGO_ID_DIGEST_SHA1);
	}

	public void addDocument(String uri, Transforms transforms, String digestURI) throws XMLSignatureException {
		addDocument(uri, transforms, digestURI, null, null);
	}

	public void addDocument(String uri, Transforms transforms, String digestURI, String referenceId,
			String referenceType) throws XMLSignatureException {
		m_signedInfo.addDocument(_baseURI, uri, transforms, digestURI, referenceId, referenceType);
	}

	/**
	 * The reference's DigestValue is digestValue, and uri is not dereferenced.
	 */
	public void addDocument(String uri, Transforms transforms, String digestURI, String referenceId,
			String referenceType, byte[] digestValue) throws XMLSignatureException {
		// The Reference element is created as usual; only its digest is recorded, and sign writes
		// it in later.
		addDocument(uri, transforms, digestURI, referenceId, referenceType);
		// Keyed by URI, so a later call with the same URI replaces the digest; a null digestValue
		// leaves the reference to be digested normally.
		m_givenDigests.put(uri, digestValue);
	}

	public void addKeyInfo(X509Certificate cert) throws XMLSecurityException {
		X509Data x509data = new X509Data(_doc);
		x509data.addCertificate(cert);
		m_keyInfo.add(x509data);
	}

	public void addKeyInfo(PublicKey pk) {
		m_keyInfo.add(pk);
	}

	public void sign(Key signingKey) throws XMLSignatureException {
		try {
			// same-document references ("#Object-1") resolve to the elements with that Id
			NodeList elements = _doc.getElementsByTagName("*");
			for (int i = 0; i < elements.getLength(); i++) {
				Element element = (Element) elements.item(i);
				if (element.hasAttribute(Constants._ATT_ID))
					IdResolver.registerElementById(element, element.getAttribute(Constants._ATT_ID));
			}
			for (int i = 0; i < m_signedInfo.getLength(); i++) {
				Reference reference = m_signedInfo.item(i);
				byte[] digest = m_givenDigests.get(reference.getURI());
				// With no given digest, the URI is dereferenced and transformed; otherwise the
				// given bytes are Base64-encoded into the first ds:DigestValue found from the
				// reference's first child.
				if (digest == null)
					reference.generateDigestValue();
				else
					XMLUtils.selectDsNode(reference.getElement().getFirstChild(), Constants._TAG_DIGESTVALUE, 0)
							.setTextContent(Base64.encode(digest));
			}

			// The digests must already be set at this point, because they are part of the
			// canonical SignedInfo bytes that are signed.
			SignatureAlgorithm sa = m_signedInfo.getSignatureAlgorithm();
			sa.initSign(signingKey);
			// SignerOutputStream feeds every byte into the signature algorithm; the buffer in
			// front of it means nothing reaches it until the flush.
			OutputStream so = new UnsyncBufferedOutputStream(new SignerOutputStream(sa));
			m_signedInfo.signInOctectStream(so);
			// close flushes the last buffered bytes, which must happen before sa.sign().
			so.close();
			m_signatureValue.setTextContent(Base64.encode(sa.sign()));
		} catch (XMLSignatureException e) {
			// Rethrown unchanged; any other exception is wrapped in XMLSignatureException with the
			// original as cause.
			throw e;
		} catch (Exception e) {
			throw new XMLSignatureException("empty", e);
		}
	}

	public String getBaseLocalName() {
		return Constants._TAG_SIGNATURE;
	}
}
