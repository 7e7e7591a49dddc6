/*
 * Builds or reads the KeyValue element of an XML signature. The building constructors append a
 * DSA, RSA or caller-supplied child, calling XMLUtils.addReturnToElement before and after it. The
 * PublicKey constructor picks the child by key type. getPublicKey rebuilds a key from a wrapped
 * element, trying RSA before DSA.
 */
package org.apache.xml.security.keys.content;

import java.security.PublicKey;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPublicKey;

import org.apache.xml.security.exceptions.XMLSecurityException;
import org.apache.xml.security.keys.content.keyvalues.DSAKeyValue;
import org.apache.xml.security.keys.content.keyvalues.RSAKeyValue;
import org.apache.xml.security.utils.SignatureElementProxy;
import org.apache.xml.security.utils.XMLUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class KeyValue extends SignatureElementProxy implements KeyInfoContent {

	public KeyValue(Document doc, DSAKeyValue dsaKeyValue) {
		super(doc);
		XMLUtils.addReturnToElement(_constructionElement);
		_constructionElement.appendChild(dsaKeyValue.getElement());
		XMLUtils.addReturnToElement(_constructionElement);
	}

	public KeyValue(Document doc, RSAKeyValue rsaKeyValue) {
		super(doc);
		XMLUtils.addReturnToElement(_constructionElement);
		_constructionElement.appendChild(rsaKeyValue.getElement());
		XMLUtils.addReturnToElement(_constructionElement);
	}

	public KeyValue(Document doc, Element unknownKeyValue) {
		super(doc);
		XMLUtils.addReturnToElement(_constructionElement);
		// The element is appended as given, so under DOM rules it must belong to doc and is moved
		// from any former parent.
		_constructionElement.appendChild(unknownKeyValue);
		XMLUtils.addReturnToElement(_constructionElement);
	}

	public KeyValue(Document doc, PublicKey pk) {
		super(doc);
		XMLUtils.addReturnToElement(_constructionElement);

		// A key that is neither DSA nor RSA adds no child, leaving only what the first
		// addReturnToElement call added.
		if (pk instanceof DSAPublicKey) {
			DSAKeyValue dsa = new DSAKeyValue(this._doc, pk);
			this._constructionElement.appendChild(dsa.getElement());
			XMLUtils.addReturnToElement(_constructionElement);
		} else if (pk instanceof RSAPublicKey) {
			RSAKeyValue rsa = new RSAKeyValue(this._doc, pk);
			this._constructionElement.appendChild(rsa.getElement());
			XMLUtils.addReturnToElement(_constructionElement);
		}
	}

	public KeyValue(Element element, String BaseURI) throws XMLSecurityException {
		super(element, BaseURI);
	}

	public PublicKey getPublicKey() throws XMLSecurityException {
		// The search starts at the first child so any text nodes are skipped. When both kinds are
		// present, RSA wins.
		Element rsa = XMLUtils.selectDsNode(_constructionElement.getFirstChild(), "RSAKeyValue", 0);

		if (rsa != null) {
			RSAKeyValue kv = new RSAKeyValue(rsa, _baseURI);
			return kv.getPublicKey();
		}

		Element dsa = XMLUtils.selectDsNode(_constructionElement.getFirstChild(), "DSAKeyValue", 0);

		if (dsa != null) {
			DSAKeyValue kv = new DSAKeyValue(dsa, _baseURI);
			return kv.getPublicKey();
		}

		// Null means no RSA or DSA child was found, for example when the element wraps an unknown
		// key value.
		return null;
	}

	@Override
	public String getBaseLocalName() {
		return "KeyValue";
	}
}
