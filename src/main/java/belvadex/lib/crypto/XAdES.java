package belvadex.lib.crypto;

import embed.org.bouncycastle.asn1.ASN1OctetString;
import embed.org.bouncycastle.asn1.ASN1TaggedObject;
import embed.org.bouncycastle.asn1.x509.X509Name;
import embed.org.bouncycastle.ocsp.BasicOCSPResp;
import embed.org.bouncycastle.ocsp.OCSPResp;

import belvadex.lib.Parameter;
import belvadex.lib.Tracer;
import belvadex.lib.utils.Base64;
import belvadex.lib.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xml.security.Init;
import org.apache.xml.security.algorithms.MessageDigestAlgorithm;
import org.apache.xml.security.c14n.CanonicalizationException;
import org.apache.xml.security.signature.ObjectContainer;
import org.apache.xml.security.signature.ReferenceNotInitializedException;
import org.apache.xml.security.signature.XMLSignature;
import org.apache.xml.security.signature.XMLSignatureException;
import org.apache.xml.security.signature.XMLSignatureInput;
import org.apache.xml.security.transforms.Transforms;
import org.apache.xml.security.transforms.params.XPathContainer;
import org.apache.xml.security.utils.DigesterOutputStream;
import org.apache.xml.security.utils.UnsyncBufferedOutputStream;
import org.apache.xml.security.utils.XMLUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Metodos de firma de documentos XML
 */
public class XAdES extends AdES
{
	
	/**
	 * Definiciones
	 */
	private static final String XADES_INCLUDE="xades:Include";
	private static final String XADES_SIGNATURE_TIME_STAMP="xades:SignatureTimeStamp";
	private static final String XADES_UNSIGNED_SIGNATURE_PROPERTIES="xades:UnsignedSignatureProperties";
	private static final String XADES_UNSIGNED_PROPERTIES="xades:UnsignedProperties";
	private static final String XADES_CLAIMED_ROLE="xades:ClaimedRole";
	private static final String XADES_CLAIMED_ROLES="xades:ClaimedRoles";
	private static final String XADES_SIGNER_ROLE="xades:SignerRole";
	private static final String XADES_SPURI="xades:SPURI";
	private static final String XADES_SIG_POLICY_QUALIFIER="xades:SigPolicyQualifier";
	private static final String XADES_SIG_POLICY_QUALIFIERS="xades:SigPolicyQualifiers";
	private static final String XADES_SIG_POLICY_ID="xades:SigPolicyId";
	private static final String XADES_SIGNATURE_POLICY_ID="xades:SignaturePolicyId";
	private static final String XADES_SIGNATURE_POLICY_IDENTIFIER="xades:SignaturePolicyIdentifier";
	private static final String XADES_ISSUER_SERIAL="xades:IssuerSerial";
	private static final String XADES_CERT_DIGEST="xades:CertDigest";
	private static final String XADES_CERT="xades:Cert";
	private static final String XADES_SIGNING_CERTIFICATE="xades:SigningCertificate";
	private static final String XADES_SIGNING_TIME="xades:SigningTime";
	private static final String XADES_SIGNED_SIGNATURE_PROPERTIES="xades:SignedSignatureProperties";
	private static final String XADES_SIGNED_PROPERTIES="xades:SignedProperties";
	private static final String XADES_QUALIFYING_PROPERTIES="xades:QualifyingProperties";
	private static final String XADES_SIG_POLICY_HASH="xades:SigPolicyHash";
	private static final String XADES_COUNTERSIGNATURE="xades:CounterSignature";
	private static final String XADES_COMPLETECERTIFICATEREFS="xades:CompleteCertificateRefs";
	private static final String XADES_COMPLETEREVOCATIONREFS="xades:CompleteRevocationRefs";
	private static final String XADES_CERTREFS="xades:CertRefs";
	private static final String XADES_OCSPREFS="xades:OCSPRefs";
	private static final String XADES_OCSPREF="xades:OCSPRef";
	private static final String XADES_OCSPIDENTIFIER="xades:OCSPIdentifier";
	private static final String XADES_RESPONDERID="xades:ResponderID";
	private static final String XADES_PRODUCEDAT="xades:ProducedAt";	
	private static final String XADES_BYNAME="xades:ByName";	
	private static final String XADES_IDENTIFIER="xades:Identifier";	
	private static final String XADES_DESCRIPTION="xades:Description";		
	/**
	 * These names have no prefix; callers add "ds:" or "xades:".
	 */
	private static final String DS_DIGESTALGANDVALUE="DigestAlgAndValue";
	private static final String DS_DIGESTMETHOD="DigestMethod";
	private static final String DS_DIGESTVALUE="DigestValue";
	private static final String XADES_KEYHASH="xades:KeyHash";
	private static final String NS_XAdES="http://uri.etsi.org/01903/v1.2.2#";
	
	/**
	 * Definiciones
	 */
	public static final int enveloped=1;
	public static final int enveloping=2;
	public static final int detached_document=3;
	/**
	 * sign() handles only modes 1 to 3, so this value reaches its null return.
	 */
	public static final int detached_document_hash=4;	
	private static final String SHA1URN="http://www.w3.org/2000/09/xmldsig#sha1";
	private static final String SHA256URN="http://www.w3.org/2001/04/xmlenc#sha256";	
	private static final String SHA512URN="http://www.w3.org/2001/04/xmlenc#sha512";	
	
	/**
	 * Obtiene un vector de bytes de un documento DOM
	 * @param d documento DOM a convertir
	 * @return Vector de bytes con el documento DOM en C14N
	 */
	private static byte[] toByteArray(Document d)
	{
		ByteArrayOutputStream outt=new ByteArrayOutputStream();
        // The output is always canonical with comments, whatever signature-canonizexmlwithcomments
        // says. That setting only affects the declared transforms.
        XMLUtils.outputDOMc14nWithComments(d,outt);
        return outt.toByteArray();
	}
	
	/**
	 * Elimina las firmas de un documento y las devuelve en un array.
	 * Las firmas se añaden en el orden en el que aparecen en el documento.
	 * 
	 * @param node Documento sobre el que eliminar las firmas.
	 * @param extractedSignatures Referencia al array donde se almacenan las firmas resultantes.
	 */
	private void extractSignatures(Node node, ArrayList<Node> extractedSignatures )
	{
		// Matches on the qualified name, so only signatures written with the "ds" prefix are
		// collected. A matched signature is removed whole and its subtree is not searched further.
		if ( node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("ds:Signature"))
		{
			extractedSignatures.add(node);
			node.getParentNode().removeChild(node);
		}
		else 
		{
			NodeList list = node.getChildNodes();
			for ( int i = 0; i< list.getLength(); i++ )
			{
				Node child = list.item(i);
				extractSignatures(child, extractedSignatures);
				if ( child.getParentNode()!=node )
					i--;
			}
		}
	}
	
	/**
	 * Busca el primer elemento de nombre <code>name</code> cuyo atributo <code>Id</code>
	 * es <code>id</code>
	 * @param node nodo donde comenzar la búsqueda.
	 * @param name nombre del elemento buscado
	 * @param id valor del atributo <code>Id</code> que se está buscando, o null para no filtrar por él
	 * @return elemento encontrado
	 */
	private Element getElementById( Node node, String name, String id )
	{
		// Depth-first search in document order that stops at the first match. The name is compared
		// with its prefix. Returns null when nothing matches.
		if ( node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals(name)
				&& ( id==null || (node.getAttributes()!=null && node.getAttributes().getNamedItem("Id")!=null && node.getAttributes().getNamedItem("Id").equals(id)) ) )
		{
			return (Element) node;
		}
		else 
		{
			NodeList list = node.getChildNodes();
			for ( int i = 0; i< list.getLength(); i++ )
			{
				Element n = getElementById(list.item(i), name, id);
				if ( n!=null )
					return n;
			}
			return null;
		}
	}
	
	/**
	 * Firma enveloping en formato XAdES de unos datos
	 * @param data datos a firmar
	 * @return documento con la firma canonizado
	 * @throws Exception En caso de fallo al firmar el documento
	 */
	public byte[] signEnveloping(byte[] data) throws Exception
	{
		return toByteArray(sign(data, enveloping));
	}
	
	/**
	 * Contrafirma un XML XAdES
	 * @param xmlDocument documento a contrafirmar
	 * @return documento con la contrafirma
	 * @throws Exception En caso de fallo al firmar
	 */
	public byte[] countersignEnveloping(byte[] xmlDocument) throws Exception
	{
		// Parsear el doc
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		Document d = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xmlDocument));
		
		// Localizar las propiedades no firmadas de la firma
		Element unsignedSignatureProperties=getElementById(d.getDocumentElement(), XADES_UNSIGNED_SIGNATURE_PROPERTIES, null);
		if ( unsignedSignatureProperties==null )
			throw new Exception("Cannot countersign an non-XAdES document");
		
		// Crear una nueva firma enveloping
		String hashAlgorithmID=Parameter.get("signature-hashalgo");
		String sigAlgorithm=AlgorithmIDtoRSASignatureAlgorithmID(hashAlgorithmID);		
		XMLSignature xmlSignature = new XMLSignature(d,"pepe",sigAlgorithm);	// El nombre carece de importancia
		xmlSignature.setSignatureValueId("DocumentCounterSignatureValue");
		Element counterSignature=xmlSignature.getElement();
		counterSignature.setAttribute("Id","CounterSignature");
		Element counterSignatureElement = d.createElementNS(NS_XAdES,XADES_COUNTERSIGNATURE);
		unsignedSignatureProperties.appendChild(counterSignatureElement);		
		// The countersignature is placed inside the document before sign(), so its same-document
		// references are resolved against d.
		counterSignatureElement.appendChild(counterSignature);
		xmlSignature.addKeyInfo(getSigningCert().cert);
		xmlSignature.addKeyInfo(getSigningCert().cert.getPublicKey());
		xmlSignature.getKeyInfo().setId("CounterSignature-KeyInfo");
		Transforms transforms = new Transforms(d);
		transforms.addTransform(Transforms.TRANSFORM_C14N_OMIT_COMMENTS);
		// "#DocumentSignatureValue" is the SignatureValue Id that sign() gives every signature, so
		// the countersignature covers the existing signature's value. Its own value gets a
		// different Id, "DocumentCounterSignatureValue".
		xmlSignature.addDocument("#DocumentSignatureValue",transforms,AlgorithmIDtoURN(hashAlgorithmID),"DocumentSignatureValue-Ref","http://uri.etsi.org/01903#CountersignedSignature");
		if ( this.getAdESLevel()>AdES_NONE )
			addXAdESProperties(d,xmlSignature,"CounterSignature");
		// addTProperties and addCProperties write into UnsignedSignatureProperties and timestamp
		// SignatureValue. They must run after sign(), because SignatureValue only has content once
		// signing is done.
		xmlSignature.sign(getSigningCert().getPrivateKey());
		
		// Incrustar(T)
		if ( getAdESLevel()>AdES_BES )
			addTProperties(d, xmlSignature);
		
		// Refs
		if ( getAdESLevel()>AdES_T )
			addCProperties(d,xmlSignature);
		
		// Devolver
		return toByteArray(d);
	}
	
	/**
	 * Cofirma un XML XAdES
	 * @param xmlDocument documento a cofirmar
	 * @return documento con los 2 firmantes
	 * @throws Exception En caso de fallo al firmar
	 */
	public byte[] cosignEnveloped(byte[] xmlDocument) throws Exception
	{
		// An existing document is signed again, with the earlier signatures kept.
		return toByteArray(sign(xmlDocument, enveloped));
	}
	
	/**
	 * Firma dettached de un documento
	 * @param xmlDocument documento a firmar.
	 * @return firma de un documento dettached en formato xml
	 * @throws Exception En caso de error en la firma
	 */
	public byte[] signDettached(byte[] xmlDocument) throws Exception
	{
		Tracer.trace("xades::signDettached_");
		return toByteArray(sign(xmlDocument, detached_document));
	}	
	
	/**
	 * Genera una firma XAdES del tipo especificado
	 * @param docToSign documento a firmar
	 * @param mode XAdES.enveloping, XAdES.enveloped o XAdES.detached_document.
	 * @return objeto de tipo Document con la firma, o null si el modo no se admite.
	 * @throws Exception En caso de error al firmar el documento.
	 */
	private Document sign(byte[] docToSign, int mode) throws Exception
	{
		// Variables
		InputStream documentToSign=Utils.byteArrayToStream(docToSign);
		boolean protectKeyInfo=Parameter.get("signature-protectkeyinfo").equals("1");
		
		// Metodo de canonizacion
		String canonicalTransform="";
		if ( (Parameter.get("signature-canonizexmlwithcomments").equals("1")) )
			canonicalTransform=Transforms.TRANSFORM_C14N_WITH_COMMENTS;
		else
			canonicalTransform=Transforms.TRANSFORM_C14N_OMIT_COMMENTS;
		
		// Variables de datos
		XMLSignature sig=null;
		Document docToBeSigned=null;
		
		// Apache
	    Init.init();
	
		// XML parser for input document
	    DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
	    docFactory.setNamespaceAware(true);
	    docFactory.setAttribute("http://java.sun.com/xml/jaxp/properties/schemaLanguage", "http://www.w3.org/2001/XMLSchema");
	    docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
	    
	    // Seleccion de algoritmo
	    String hashAlgorithmID=Parameter.get("signature-hashalgo");
	    String sigAlgorithm=AlgorithmIDtoRSASignatureAlgorithmID(hashAlgorithmID);
		
		String sid="1";		
		if ( mode == enveloping )
		{
			// Crear un nuevo documento asociado a la clase XMLSignature
			docToBeSigned=docBuilder.newDocument();		
			sig = new XMLSignature(docToBeSigned,"",sigAlgorithm);
			sig.setSignatureValueId("DocumentSignatureValue");
			
			// Establecer el ID
			Element element=sig.getElement();
			element.setAttribute("Id", "Signature-"+sid);
			
			// Anyadir el elemento al documento
			docToBeSigned.appendChild(element);			
			
			// Crear una transformacion que permita calcular el Digest del fichero
			Transforms transforms = new Transforms(docToBeSigned);

			// Establecer el id de signed info
			sig.getSignedInfo().setId("SignedInfo");			
			
			// Identificacion del certificado de firma
			sig.addKeyInfo(getSigningCert().cert);
			sig.addKeyInfo(getSigningCert().cert.getPublicKey());
			sig.getKeyInfo().setId("KeyInfo");
			
			// Proteger el elemento Keyinfo?
			if ( protectKeyInfo )
				sig.addDocument("#KeyInfo");
			
			// Incorporar las propiedades XAdES2
			if ( getAdESLevel()>AdES_NONE )
				addXAdESProperties(docToBeSigned,sig,"Signature-"+sid);
			
			// Objeto en el que se incorpora el fichero
			Element objeto=docToBeSigned.createElement("ds:Object");
			objeto.setAttribute("Id", "Object-1");
			
			// Incorporar el XML original o, si no es XML, los datos en base64
			Element originalXML=parseXML(documentToSign);
			// A null result means the data did not parse as XML. The bytes are then embedded as
			// Base64 text and signed through a Base64-decode transform, so the digest covers the
			// original bytes. Parsed XML is imported and canonicalized instead.
			if ( originalXML!=null )
			{
				transforms.addTransform(canonicalTransform);
				objeto.appendChild(objeto.getOwnerDocument().importNode(originalXML,true));			
			}
			else
			{
				transforms.addTransform(Transforms.TRANSFORM_BASE64_DECODE);
				objeto.setTextContent(new String(Base64.encode(docToSign)));
			}
			element.appendChild(objeto);

			// Adicion del documento
			sig.addDocument("#Object-1", transforms, AlgorithmIDtoURN(hashAlgorithmID), "SignedDataObject-Ref-1", null);
			
			// Realizamos la firma
			sig.sign(getSigningCert().getPrivateKey());
			
			// Incrustar el sello de tiempo?
			if ( getAdESLevel()>AdES_BES )
				addTProperties(docToBeSigned, sig);
			
			// XAdES Profile -C	
			if ( getAdESLevel()>AdES_T )
				addCProperties(docToBeSigned,sig);
			
		}
		else if ( mode == enveloped )
		{	
			// Crear un nuevo documento asociado a la clase XMLSignature
            docToBeSigned = docBuilder.parse(documentToSign);
            
			Element root = docToBeSigned.getDocumentElement();
			
			// Localizar las firmas existentes
			ArrayList<Node> existingSignatures=new ArrayList<Node>();			
			// The older signatures are detached before the new one is built, and go back only after
			// the new one is complete.
			extractSignatures(root, existingSignatures);

			// Id de la firma
			sid=""+(existingSignatures.size()+1);
			
			// Crear firma
			sig = new XMLSignature(docToBeSigned,"",sigAlgorithm);
			Element element=sig.getElement();
			element.setAttribute("Id", "Signature-"+sid);
			root.appendChild(element);			
			sig.setSignatureValueId("DocumentSignatureValue");
			
			// Especificar el tipo de transformaciones para poder calcular el digest del fichero
			Transforms transforms = new Transforms(docToBeSigned);
			transforms.addTransform(canonicalTransform);
            XPathContainer xpath=new XPathContainer(docToBeSigned);
            xpath.setXPathNamespaceContext("ds","http://www.w3.org/2000/09/xmldsig#");	// Dsign
            // Drops every ds:Signature subtree from the digested node set: the one being built and
            // any re-appended later. The digest of URI "" (the whole document) therefore does not
            // change when signatures are added.
            xpath.setXPath("not(ancestor-or-self::ds:Signature)");
            transforms.addTransform(Transforms.TRANSFORM_XPATH,xpath.getElementPlusReturns());
            
            // Adicion del documento
            sig.addDocument("",transforms,AlgorithmIDtoURN(hashAlgorithmID));			
			
			// Identificacion del certificado de firma
			sig.addKeyInfo(getSigningCert().cert);
			sig.addKeyInfo(getSigningCert().cert.getPublicKey());
			sig.getKeyInfo().setId("KeyInfo-"+sid);
			
			// Proteger el elemento Keyinfo?
			if ( protectKeyInfo )
				sig.addDocument("#KeyInfo-"+sid);			
			
			// Incorporar las propiedades XAdES
			if ( getAdESLevel()>AdES_NONE )
				addXAdESProperties(docToBeSigned,sig,"Signature-"+sid);		
			
			// Firmar el documento
			sig.sign(getSigningCert().getPrivateKey());
									
			// Incrustar el sello de tiempo?
			if ( getAdESLevel()>AdES_BES )
				addTProperties(docToBeSigned, sig);					
			
			if ( getAdESLevel()>AdES_T )
				addCProperties(docToBeSigned, sig);
				
			// Restaurar las firmas que hubiera
			for ( Node existingSignature : existingSignatures )
				root.appendChild(existingSignature);

		}
		else if ( mode == detached_document )
		{
			// Sacar el hash del documento
			byte hash[]=calculateDigest(docToSign,hashAlgorithmID);
			    
			// Crear un nuevo documento asociado a la clase XMLSignature
			docToBeSigned=docBuilder.newDocument();		
			sig = new XMLSignature(docToBeSigned,"",sigAlgorithm);
			sig.setSignatureValueId("DocumentSignatureValue");
			
			// Establecer el ID
			Element element=sig.getElement();
			element.setAttribute("Id", "Signature-"+sid);
			
			// Anyadir el elemento al documento
			docToBeSigned.appendChild(element);			
			
			// Establecer el id de signed info
			sig.getSignedInfo().setId("SignedInfo");
			
			// Crear una transformacion que permita calcular el Digest del fichero
			Transforms transforms = new Transforms(docToBeSigned);
			transforms.addTransform(canonicalTransform);
			
			// Identificacion del certificado de firma
			sig.addKeyInfo(getSigningCert().cert);
			sig.addKeyInfo(getSigningCert().cert.getPublicKey());
			sig.getKeyInfo().setId("KeyInfo");
			
			// Proteger el KeyInfo?
			if ( protectKeyInfo )
				sig.addDocument("#KeyInfo");			
			
			// Incorporar las propiedades XAdES2
			if ( getAdESLevel()>AdES_NONE )
				addXAdESProperties(docToBeSigned,sig,"Signature-"+sid);
			
			// Adicion del documento
			sig.addDocument("urn:dettached", transforms, AlgorithmIDtoURN(hashAlgorithmID), "SignedDataObject-Ref", null, hash);
			
			// Realizamos la firma
			sig.sign(getSigningCert().getPrivateKey());
			
			// Incrustar el sello de tiempo?
			if ( getAdESLevel()>AdES_BES )
				addTProperties(docToBeSigned, sig);
			
			// XAdES Profile -C
			if ( getAdESLevel()>AdES_T )
				addCProperties(docToBeSigned, sig);				
		}
		else
			return null;
		
		return docToBeSigned;
	}
	
	/**
	 * Crea un elemento xades:Cert
	 * @param docToBeSigned documento en el que se crea el elemento
	 * @param certificate certificado a referenciar
	 * @return elemento xades:Cert con el resumen SHA-1 y el emisor y numero de serie del certificado
	 * @throws Exception En caso de error al codificar el certificado
	 */
	private Element createCertficateElement(Document docToBeSigned,X509Certificate certificate) throws Exception
	{
		// The certificate digest is always SHA-1, independent of signature-hashalgo. The
		// DigestMethod URI and the digest computed below both use this one variable, so they stay
		// consistent.
		String hashAlgorithmID="SHA-1";  
		
		Element cert = docToBeSigned.createElementNS("http://uri.etsi.org/01903/v1.2.2#", XADES_CERT);
		// CertDigest
		Element CertDigest = docToBeSigned.createElementNS(NS_XAdES, XADES_CERT_DIGEST);
		cert.appendChild(CertDigest);
		// CertDigest->DigestMethod
		Element digestMethod = docToBeSigned.createElementNS("http://www.w3.org/2000/09/xmldsig#", "ds:"+DS_DIGESTMETHOD);
		digestMethod.setAttribute("Algorithm", AlgorithmIDtoURN(hashAlgorithmID));
		CertDigest.appendChild(digestMethod);
		Element digestValue = docToBeSigned.createElementNS("http://www.w3.org/2000/09/xmldsig#", "ds:"+DS_DIGESTVALUE);
		Node digestValueText = docToBeSigned.createTextNode(new String(Base64.encode((MessageDigest.getInstance(hashAlgorithmID)).digest(certificate.getEncoded()))));
		digestValue.appendChild(digestValueText);				
		CertDigest.appendChild(digestValue);
		// IssuerSerial
		Element IssuerSerial = docToBeSigned.createElementNS("http://uri.etsi.org/01903/v1.2.2#", XADES_ISSUER_SERIAL);
		cert.appendChild(IssuerSerial);
		Element X509IssuerName = docToBeSigned.createElementNS("http://www.w3.org/2000/09/xmldsig#", "ds:X509IssuerName");
		// Issuer is written in RFC 2253 form and the serial number in decimal.
		Node X509IssuerNameValue = docToBeSigned.createTextNode(certificate.getIssuerX500Principal().getName("RFC2253"));
		X509IssuerName.appendChild(X509IssuerNameValue);
		IssuerSerial.appendChild(X509IssuerName);
		Element X509SerialNumber = docToBeSigned.createElementNS("http://www.w3.org/2000/09/xmldsig#", "ds:X509SerialNumber");
		Node X509SerialNumberValue = docToBeSigned.createTextNode(certificate.getSerialNumber().toString());
		X509SerialNumber.appendChild(X509SerialNumberValue);
		IssuerSerial.appendChild(X509SerialNumber);
		
		return cert;
	}
	
	/**
	 * Añade las propiedades XAdES_B a la firma
	 * 
	 * @param docToBeSigned documento firmado
	 * @param sig objeto firma
	 */
	private void addXAdESProperties(Document docToBeSigned,XMLSignature sig,String target) throws Exception
	{
		String hashAlgorithmID="SHA-1";
		
		// Objeto XAdES
		ObjectContainer object = new ObjectContainer(docToBeSigned);
		
		
		XMLUtils.createDSctx(docToBeSigned, "xades", "http://uri.etsi.org/01903/v1.2.2#");
		
        // Elemento XAdES
      	Element QualifyingProperties=docToBeSigned.createElementNS("http://uri.etsi.org/01903/v1.2.2#", XADES_QUALIFYING_PROPERTIES);
		QualifyingProperties.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:xades", "http://uri.etsi.org/01903/v1.2.2#");
    	QualifyingProperties.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:ds", "http://www.w3.org/2000/09/xmldsig#");
		QualifyingProperties.setAttribute("Target","#"+target);
		QualifyingProperties.setAttribute("Id", "QualifyingProperties");
		object.appendChild(QualifyingProperties);
		
        // Elemento UnsignedProperties
      	Element UnSignedProperties=docToBeSigned.createElementNS("http://uri.etsi.org/01903/v1.2.2#", XADES_UNSIGNED_PROPERTIES);
		UnSignedProperties.setAttribute("Id", "UnsignedProperties");
		QualifyingProperties.appendChild(UnSignedProperties);		
      	Element UnSignedSignatureProperties=docToBeSigned.createElementNS("http://uri.etsi.org/01903/v1.2.2#", XADES_UNSIGNED_SIGNATURE_PROPERTIES);
		UnSignedProperties.appendChild(UnSignedSignatureProperties);		
		
        // Elemento SignedProperties
      	Element SignedProperties=docToBeSigned.createElementNS("http://uri.etsi.org/01903/v1.2.2#", XADES_SIGNED_PROPERTIES);
		// This Id must equal the URI of the reference added at the end. For example, target
		// "Signature-1" gives "Signature-1-SignedProperties".
		SignedProperties.setAttribute("Id", target+"-SignedProperties");
		QualifyingProperties.appendChild(SignedProperties);
		
        // SignedSignatureProperties
      	Element SignedSignatureProperties=docToBeSigned.createElementNS("http://uri.etsi.org/01903/v1.2.2#", XADES_SIGNED_SIGNATURE_PROPERTIES);
		SignedProperties.appendChild(SignedSignatureProperties);	
		
		// SignedSignatureProperties->SigningTime
		Element SigningTime=docToBeSigned.createElementNS("http://uri.etsi.org/01903/v1.2.2#", XADES_SIGNING_TIME);
		Node time = docToBeSigned.createTextNode(formatDate(new Date()));
		SigningTime.appendChild(time);
		SignedSignatureProperties.appendChild(SigningTime);
		
		// SignedSignatureProperties->SigningCertificate
		Element SigningCertificate = docToBeSigned.createElementNS("http://uri.etsi.org/01903/v1.2.2#", XADES_SIGNING_CERTIFICATE);
		SigningCertificate.appendChild(createCertficateElement(docToBeSigned,getSigningCert().cert));
		SignedSignatureProperties.appendChild(SigningCertificate);
		
		// SignedSignatureProperties->SignaturePolicy
		addEPESProperties(docToBeSigned, SignedSignatureProperties);
		
		// SignedSignatureProperties->SignerRole
		if ( Parameter.get("signature-signerrole").length()>0 )
		{
			Element SignerRole = docToBeSigned.createElementNS("http://uri.etsi.org/01903/v1.2.2#", XADES_SIGNER_ROLE);
			SignedSignatureProperties.appendChild(SignerRole);
			Element ClaimedRoles = docToBeSigned.createElementNS("http://uri.etsi.org/01903/v1.2.2#", XADES_CLAIMED_ROLES);
			SignerRole.appendChild(ClaimedRoles);
			Element ClaimedRole = docToBeSigned.createElementNS("http://uri.etsi.org/01903/v1.2.2#", XADES_CLAIMED_ROLE);
			Node role = docToBeSigned.createTextNode(Parameter.get("signature-signerrole"));
			ClaimedRole.appendChild(role);
			ClaimedRoles.appendChild(ClaimedRole);
		}				
		
		// Firmar el elemento SignedProperties
		sig.appendObject(object);
		// This reference always uses SHA-1 and no transforms, whatever signature-hashalgo is set
		// to.
		sig.addDocument("#"+target+"-SignedProperties", null, AlgorithmIDtoURN(hashAlgorithmID), target+"-SignedProperties-Ref", "http://uri.etsi.org/01903/v1.2.2#SignedProperties");
	}
	
	/**
	 * Anyade propiedades EPES al XML
	 * @param docToBeSigned XML 
	 * @param signedSignatureProperties Elemento XAdES
	 * @throws Exception Si falta algun parametro de la politica de firma
	 */
	private void addEPESProperties(Document docToBeSigned,Element signedSignatureProperties) throws Exception
	{
		// Politica de firma
		if ( (Parameter.get("ades-add-policy")).equals("1") )
		{						
			String policyId=Parameter.get("xades-signature-policy-id-identifier");
			String policyDescription=Parameter.get("xades-signature-policy-id-description");
			String policyHash=Parameter.get("xades-signature-policy-hash");
			String policyHashAlgorithmID=Parameter.get("xades-signature-policy-hashalgo");
			String policyQualifierURL=Parameter.get("xades-signature-policy-qualifier-uri");
			// All five policy parameters are checked before any element is created. A missing one
			// throws and leaves no partial SignaturePolicyIdentifier in the document.
			if ( policyId==null )
				throw new Exception("xades-signature-policy-id-identifier is null");
			if ( policyDescription==null )
				throw new Exception("xades-signature-policy-id-description is null");
			if ( policyHash==null )
				throw new Exception("xades-signature-policy-hash is null");
			if ( policyHashAlgorithmID==null )
				throw new Exception("xades-signature-policy-hashalgo is null");
			if ( policyQualifierURL==null )
				throw new Exception("xades-signature-policy-qualifier-uri is null");
				
			Element policy = docToBeSigned.createElementNS("http://uri.etsi.org/01903/v1.2.2#", XADES_SIGNATURE_POLICY_IDENTIFIER);
			signedSignatureProperties.appendChild(policy);
			Element SignaturePolicyId = docToBeSigned.createElementNS("http://uri.etsi.org/01903/v1.2.2#", XADES_SIGNATURE_POLICY_ID);
			policy.appendChild(SignaturePolicyId);
			Element SigPolicyIdDescription = docToBeSigned.createElementNS("http://uri.etsi.org/01903/v1.2.2#", XADES_DESCRIPTION);
			Node SigPolicyIdDescriptionValue = docToBeSigned.createTextNode(policyDescription);

			SigPolicyIdDescription.appendChild(SigPolicyIdDescriptionValue);
			Element SigPolicyIdId = docToBeSigned.createElementNS("http://uri.etsi.org/01903/v1.2.2#", XADES_IDENTIFIER);
			Node SigPolicyIdIdValue = docToBeSigned.createTextNode(policyId);
			SigPolicyIdId.appendChild(SigPolicyIdIdValue);			
			Element SigPolicyId = docToBeSigned.createElementNS("http://uri.etsi.org/01903/v1.2.2#", XADES_SIG_POLICY_ID);
			SigPolicyId.appendChild(SigPolicyIdDescription);
			SigPolicyId.appendChild(SigPolicyIdId);
			SignaturePolicyId.appendChild(SigPolicyId);
			Element SigPolicyHash = docToBeSigned.createElementNS("http://uri.etsi.org/01903/v1.2.2#", XADES_SIG_POLICY_HASH);
			SignaturePolicyId.appendChild(SigPolicyHash);
			Element SigDigestMethod = docToBeSigned.createElementNS("http://www.w3.org/2000/09/xmldsig#", "ds:"+DS_DIGESTMETHOD);
			SigDigestMethod.setAttribute("Algorithm", AlgorithmIDtoURN(policyHashAlgorithmID));
			SigPolicyHash.appendChild(SigDigestMethod);
			Element SigDigestValue = docToBeSigned.createElementNS("http://www.w3.org/2000/09/xmldsig#", "ds:"+DS_DIGESTVALUE);
			// The policy hash is written exactly as configured, with no encoding or computation.
			Node SigDigestValueText = docToBeSigned.createTextNode(policyHash); 
			SigDigestValue.appendChild(SigDigestValueText);
			SigPolicyHash.appendChild(SigDigestValue);
			Element SigPolicyQualifiers = docToBeSigned.createElementNS("http://uri.etsi.org/01903/v1.2.2#", XADES_SIG_POLICY_QUALIFIERS);
			SignaturePolicyId.appendChild(SigPolicyQualifiers);
			Element SigPolicyQualifier = docToBeSigned.createElementNS("http://uri.etsi.org/01903/v1.2.2#", XADES_SIG_POLICY_QUALIFIER);
			SigPolicyQualifiers.appendChild(SigPolicyQualifier);
			Element SPURI = docToBeSigned.createElementNS("http://uri.etsi.org/01903/v1.2.2#", XADES_SPURI);
			Node SPURIValueText = docToBeSigned.createTextNode(policyQualifierURL);
			SPURI.appendChild(SPURIValueText);
			SigPolicyQualifier.appendChild(SPURI);
		}		
	}
	
	/**
	 * Anyade las propiedades XAdES-T
	 * 
	 * @param docToBeSigned Documento firmado.
	 * @param sig Objeto de firma Apache.
	 */
	private void addTProperties(Document docToBeSigned,XMLSignature sig) throws Exception
	{
		// Localizar el unsignedSignatureProperties
		Element UnSignedSignatureProperties=getElementById(sig.getElement(), XADES_UNSIGNED_SIGNATURE_PROPERTIES, null);
		
		// Crear elemento SignatureTimeStamp
		Element SignatureTimeStamp = docToBeSigned.createElementNS("http://uri.etsi.org/01903/v1.2.2#", XADES_SIGNATURE_TIME_STAMP);
		SignatureTimeStamp.setAttribute("Id", "SignatureTimeStamp");
		UnSignedSignatureProperties.appendChild(SignatureTimeStamp);
		
		Element Include = docToBeSigned.createElementNS("http://uri.etsi.org/01903/v1.2.2#", XADES_INCLUDE);
		Include.setAttribute("referencedData", "false");
		Include.setAttribute("URI", "#"+((Element)sig.getElement().getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "SignatureValue").item(0)).getAttribute("Id"));
		SignatureTimeStamp.appendChild(Include);
		Element CanonicalizationMethod = docToBeSigned.createElementNS("http://www.w3.org/2000/09/xmldsig#", "ds:CanonicalizationMethod");
		// Declares inclusive C14N without comments. A verifier re-canonicalizes SignatureValue
		// with this method, so calculateDigest must produce the bytes the same way.
		CanonicalizationMethod.setAttribute("Algorithm", "http://www.w3.org/TR/2001/REC-xml-c14n-20010315");
		SignatureTimeStamp.appendChild(CanonicalizationMethod);		
		
		// EncapsulatedTimeStamp
		Element EncapsulatedTimeStamp = docToBeSigned.createElementNS("http://uri.etsi.org/01903/v1.2.2#", "xades:EncapsulatedTimeStamp");
		SignatureTimeStamp.appendChild(EncapsulatedTimeStamp);
		// The timestamp hash comes from timestamp-hashalgo, which may differ from the signature
		// hash. The digest covers SignatureValue only.
		byte[] digest=calculateDigest(sig, Parameter.get("timestamp-hashalgo"));	        
		byte[] timestamp = RFC3161.timestamp(digest).getEncoded();		
		EncapsulatedTimeStamp.setTextContent(new String(Base64.encode(timestamp)));
	}
	
	/**
	 * Anyade las propiedades XAdES-C
	 * 
	 * @param docToBeSigned Documento firmado.
	 * @param sig Objeto de firma Apache.
	 */
	private void addCProperties(Document docToBeSigned,XMLSignature sig) throws Exception
	{
		String hashAlgorithmID=Parameter.get("signature-hashalgo");
		
		// Level C needs an OCSP response and a certification chain for the signing certificate.
		OCSPResp ocspResp=getSigningCert().getOCSPResp();
		Certificate certs[]=getSigningCert().getCertificationChain();
		BasicOCSPResp ocsp = (BasicOCSPResp)ocspResp.getResponseObject();
		
		// Localizar el UnsignedSignatureProperties
		Element unSignedSignatureProperties=getElementById(sig.getElement(), XADES_UNSIGNED_SIGNATURE_PROPERTIES, null);
							
		// CompleteCertificateRefs
		Element completeCertificateRefs = docToBeSigned.createElementNS(NS_XAdES, XADES_COMPLETECERTIFICATEREFS);
		completeCertificateRefs.setAttribute("Id", "CompleteCertificateRefs");
		unSignedSignatureProperties.appendChild(completeCertificateRefs);
		Element certRefs = docToBeSigned.createElementNS(NS_XAdES, XADES_CERTREFS);
		completeCertificateRefs.appendChild(certRefs);
		// Every certificate in the chain is referenced, each with the SHA-1 digest from
		// createCertficateElement.
		for ( Certificate certificate : certs )
		{
			certRefs.appendChild(createCertficateElement(docToBeSigned,(X509Certificate)certificate));
			Tracer.trace("XAdES_C_AddedCertificate="+((X509Certificate)certificate).getSubjectDN().getName());
		}
				
		// CompleteRevocationRefs
		Element completeRevocationRefs = docToBeSigned.createElementNS(NS_XAdES, XADES_COMPLETEREVOCATIONREFS);
		completeRevocationRefs.setAttribute("Id", "CompleteRevocationRefs");
		unSignedSignatureProperties.appendChild(completeRevocationRefs);
		Element oCSPRefs = docToBeSigned.createElementNS(NS_XAdES, XADES_OCSPREFS);
		completeRevocationRefs.appendChild(oCSPRefs);
		Element oCSPRef = docToBeSigned.createElementNS(NS_XAdES, XADES_OCSPREF);
		oCSPRefs.appendChild(oCSPRef);
		
		Element oCSPIndentifier = docToBeSigned.createElementNS(NS_XAdES, XADES_OCSPIDENTIFIER);
		oCSPRef.appendChild(oCSPIndentifier);
		Element responderID = docToBeSigned.createElementNS(NS_XAdES, XADES_RESPONDERID);
		oCSPIndentifier.appendChild(responderID);		
		// The responder is identified either by name, written in RFC 2253 form, or else by the key
		// hash.
		if ( ((ASN1TaggedObject)ocsp.getResponderId().toASN1Object().toASN1Object()).getTagNo()==1 )
		{
			X509Name name=X509Name.getInstance((ASN1TaggedObject)ocsp.getResponderId().toASN1Object().toASN1Object(),true);
			Element byName = docToBeSigned.createElementNS(NS_XAdES, XADES_BYNAME);
			responderID.appendChild(byName);	
			byName.setTextContent(name.toString(false,X509Name.RFC2253Symbols));
			Tracer.trace("XAdES_C_AddedOCSP="+name.toString(false,X509Name.RFC2253Symbols));
		}
		else
		{
			ASN1OctetString kh=ASN1OctetString.getInstance((ASN1TaggedObject)ocsp.getResponderId().toASN1Object().toASN1Object(),true);
			Element keyHash = docToBeSigned.createElementNS(NS_XAdES, XADES_KEYHASH);
			responderID.appendChild(keyHash);
			keyHash.setTextContent(new String(Base64.encode(kh.getOctets())));
			Tracer.trace("XAdES_C_AddedOCSPKeyhash="+kh.toString());
		}
				
		Element producedAt = docToBeSigned.createElementNS(NS_XAdES, XADES_PRODUCEDAT);
		oCSPIndentifier.appendChild(producedAt);
		producedAt.setTextContent(formatDate(ocsp.getProducedAt()));
		
		// OCSPRef->DigestAlgAndValue
		Element digestAndValue = docToBeSigned.createElementNS(NS_XAdES, "xades:"+DS_DIGESTALGANDVALUE);
		oCSPRef.appendChild(digestAndValue);
		
		Element digestMethod = docToBeSigned.createElementNS("http://www.w3.org/2000/09/xmldsig#", "ds:"+DS_DIGESTMETHOD);
		digestMethod.setAttribute("Algorithm", AlgorithmIDtoURN(hashAlgorithmID));
		digestAndValue.appendChild(digestMethod);
		
		Element digestValue = docToBeSigned.createElementNS("http://www.w3.org/2000/09/xmldsig#", "ds:"+DS_DIGESTVALUE);
		// The OCSP response digest uses signature-hashalgo, unlike the certificate references,
		// which use SHA-1.
		digestValue.setTextContent(new String(Base64.encode(HASH.hash(ocsp.getEncoded(), hashAlgorithmID))));
		digestAndValue.appendChild(digestValue);
	}
	
	/**
	 * Calcula el digest de SignatureValue
	 * @param sig objeto de firma
	 * @param hashAlgorithmID id algoritmo de resumen
	 * @return resumen del elemento SignatureValue
	 */
	private byte[] calculateDigest(XMLSignature sig, String hashAlgorithmID) throws ReferenceNotInitializedException, XMLSignatureException, CanonicalizationException, IOException
	{
		// Recoger el elemento signatureValue (valor de la firma)
		Document signature=sig.getDocument();
		Element signatureValue=(Element)sig.getElement().getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "SignatureValue" ).item(0);
		MessageDigestAlgorithm mda=MessageDigestAlgorithm.getInstance(signature, AlgorithmIDtoURN(hashAlgorithmID));
		mda.reset();
		DigesterOutputStream diOs = new DigesterOutputStream(mda);
        OutputStream os = new UnsyncBufferedOutputStream(diOs);
        XMLSignatureInput output = new XMLSignatureInput(signatureValue);
	    output.updateOutputStream(os);
	    os.flush();
	    return diOs.getDigestValue();		
	}
	
	/**
	 * Calcula el resumen de manera especial (normalizando en XML los documentos XML)
	 * @param doc datos a resumir
	 * @return resumen
	 * @throws Exception en caso de error
	 */
	private byte[] calculateDigest(byte[] doc, String hashAlgorithmID) throws Exception
	{
		// Obtener el elemento xml (si lo hubiera)
		Element xmldoc=parseXML(Utils.byteArrayToStream(doc));		
		// The XML check here must match the one in the enveloping branch of sign(). Input that
		// does not parse, including empty input, is digested as raw bytes.
		if ( xmldoc!=null )
		{
			// Metodo de canonizacion
			String canonicalTransform="";
			if ( (Parameter.get("signature-canonizexmlwithcomments").equals("1")) )
				canonicalTransform=Transforms.TRANSFORM_C14N_WITH_COMMENTS;
			else
				canonicalTransform=Transforms.TRANSFORM_C14N_OMIT_COMMENTS;
			
			// XML parser for input document
		    DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		    docFactory.setNamespaceAware(true);
		    docFactory.setAttribute("http://java.sun.com/xml/jaxp/properties/schemaLanguage", "http://www.w3.org/2001/XMLSchema");
		    DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
		    MessageDigestAlgorithm mda=MessageDigestAlgorithm.getInstance(xmldoc.getOwnerDocument(), AlgorithmIDtoURN(hashAlgorithmID));
			mda.reset();
			DigesterOutputStream diOs = new DigesterOutputStream(mda);
	        OutputStream os = new UnsyncBufferedOutputStream(diOs);	      
	        
	        // Canonizar
            XMLSignatureInput signatureInput=new XMLSignatureInput(xmldoc);
            // Transforms needs an owner document. A scratch document keeps the transform element
            // out of the input.
            Document transformDoc=docBuilder.newDocument();
            Transforms c14nTrans = new Transforms( transformDoc );
            transformDoc.appendChild(c14nTrans.getElement());
            c14nTrans.addTransform(canonicalTransform);
            XMLSignatureInput c14nResult = c14nTrans.performTransforms(signatureInput);
            
            // Obtener la salida
		    c14nResult.updateOutputStream(os);
		    os.flush();
		    return diOs.getDigestValue();		    
		}
		else
			return MessageDigest.getInstance(hashAlgorithmID).digest(doc);
	}
	
	/**
	 * Obtiene el elemento raiz del XML que hubiera en un flujo de bytes.
	 * Si el contenido no es XML, devuelve null.
	 * 
	 * @param content contenido
	 * @return Objeto XML o nulo.
	 */
	private Element parseXML(InputStream content)
	{
		// Cargar el xml
	    DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder docBuilder;
        Document originalXML;
        try 
        {
        	docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        	docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        	docBuilder = docFactory.newDocumentBuilder();
        	originalXML = docBuilder.parse(content);
        } 
        catch (Exception e) 
        {
        	// Any parse failure counts as "not XML" and gives null. Callers use that to switch to
        	// raw-byte handling.
        	return null;
        }
        return originalXML.getDocumentElement();
	}
	
	/**
	 * Convierte la id de un algoritmo de resumen Java al algoritmo de resumen URN
	 * 
	 * @return Identificador del algoritmo en URN
	 */
	private String AlgorithmIDtoURN(String ID)
	{
		// An ID that is not one of the three known names is returned unchanged, so a full
		// algorithm URI can be configured directly. For example, "SHA-256" becomes the
		// xmlenc#sha256 URI.
		String hashURN=ID;
		if ( ID.equals("SHA-1") )
			hashURN=SHA1URN;
		else if ( ID.equals("SHA-256") )
			hashURN=SHA256URN;
		else if ( ID.equals("SHA-512") )
			hashURN=SHA512URN;
		return hashURN;
	}
	
	/**
	 * Convierte la id de un algoritmo de resumen MessageDigest al algoritmo de firma RSA correspondiente
	 * 
	 * @return Identificador del algoritmo en URN
	 */
	private String AlgorithmIDtoRSASignatureAlgorithmID(String ID)
	{
		// Only RSA signature URIs are produced. Unknown IDs pass through unchanged, as in
		// AlgorithmIDtoURN.
		String algoId=ID;
		if ( ID.equals("SHA-1") )
			algoId="http://www.w3.org/2000/09/xmldsig#rsa-sha1";
		else if ( ID.equals("SHA-256") )
			algoId="http://www.w3.org/2001/04/xmldsig-more#rsa-sha256";
		else if ( ID.equals("SHA-512") )
			algoId="http://www.w3.org/2001/04/xmldsig-more#rsa-sha512";
		return algoId;
	}
	
	/**
	 * Funcion auxiliar
	 * @param i entero
	 * @param length longitud
	 * @return cadena con la representacion formateada con ceros a la izquierda longitud <code>length</code>
	 */
	private String fill(int i, int length)
	{
		StringBuffer tmp=new StringBuffer();
		tmp.append(i);
		// Pads on the left and then truncates to length, keeping the leftmost characters. For
		// example, fill(7,2) gives "07" and fill(5,3) gives "005".
		while( tmp.length()<length )
			tmp.insert(0,"0");
		tmp.setLength(length);
		return tmp.toString();
	}
	
	/**
	 * Convierte una fecha a un string con un formato adecuado
	 * 
	 * @param date fecha a formatear
	 * @return cadena 
	 */
	private String formatDate(Date date)
	{
        // Always GMT, ending in "Z". A null date formats the current time.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        if ( date!=null )
        	cal.setTime(date);
        StringBuffer dateBuffer = new StringBuffer( Integer.toString( cal.get(Calendar.YEAR) ) );
        // Calendar.MONTH counts from 0, hence the +1.
        int month=(1+cal.get(Calendar.MONTH));
        dateBuffer.append( "-" + fill(month,2) );
        dateBuffer.append( "-" + fill(cal.get(Calendar.DAY_OF_MONTH),2) );
        dateBuffer.append( "T" + fill(cal.get(Calendar.HOUR_OF_DAY),2) );
        dateBuffer.append( ":" + fill(cal.get(Calendar.MINUTE),2) );
        dateBuffer.append( ":" + fill(cal.get(Calendar.SECOND),2) );
        // Milliseconds are padded to three digits, so 5 ms gives ".005". The year is not padded.
        dateBuffer.append( "." + fill(cal.get(Calendar.MILLISECOND),3) + "Z" );
        return dateBuffer.toString();
	}
	
}
