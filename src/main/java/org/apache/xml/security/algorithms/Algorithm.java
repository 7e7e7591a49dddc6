/*
 * Base class for XML elements that carry an unqualified "Algorithm" attribute. Building from a
 * Document sets the attribute, while wrapping an existing element only reads it through
 * getAlgorithmURI.
 */
package org.apache.xml.security.algorithms;

import org.apache.xml.security.exceptions.XMLSecurityException;
import org.apache.xml.security.utils.ElementProxy;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class Algorithm extends ElementProxy {

	public Algorithm(Document doc, String algorithmURI) {
		super(doc);
		setAlgorithmURI(algorithmURI);
	}

	public Algorithm(Element element, String BaseURI) throws XMLSecurityException {
		super(element, BaseURI);
	}

	public String getAlgorithmURI() {
		// By the DOM standard this returns an empty string when the attribute is absent.
		return _constructionElement.getAttributeNS(null, "Algorithm");
	}

	protected void setAlgorithmURI(String algorithmURI) {
		// only set while the element is being created
		if ((_state == 0) && (algorithmURI != null))
			_constructionElement.setAttributeNS(null, "Algorithm", algorithmURI);
	}
}
