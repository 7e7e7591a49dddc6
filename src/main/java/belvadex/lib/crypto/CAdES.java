/*
 * Creates, extends, verifies and describes CMS signatures with the embedded Bouncy Castle library,
 * using the level and signing certificate held by the AdES base class. Both single-signer entry
 * points go through sign, which collects signed attributes for the level and generates the CMS.
 * Above BES it then adds a signature timestamp, and at level C it also adds certificate and
 * revocation references as unsigned attributes. Cosigning and countersigning rebuild an existing
 * CMS around one more signer, while verifyCMS and dumpSignatures walk each signer of a parsed
 * structure.
 */
package belvadex.lib.crypto;

import embed.org.bouncycastle.asn1.ASN1EncodableVector;
import embed.org.bouncycastle.asn1.ASN1InputStream;
import embed.org.bouncycastle.asn1.DEREncodableVector;
import embed.org.bouncycastle.asn1.DERGeneralizedTime;
import embed.org.bouncycastle.asn1.DERObject;
import embed.org.bouncycastle.asn1.DERObjectIdentifier;
import embed.org.bouncycastle.asn1.DEROctetString;
import embed.org.bouncycastle.asn1.DERSequence;
import embed.org.bouncycastle.asn1.DERSet;
import embed.org.bouncycastle.asn1.DERTaggedObject;
import embed.org.bouncycastle.asn1.DERUTCTime;
import embed.org.bouncycastle.asn1.cms.Attribute;
import embed.org.bouncycastle.asn1.cms.AttributeTable;
import embed.org.bouncycastle.asn1.esf.OtherHashAlgAndValue;
import embed.org.bouncycastle.asn1.esf.SignaturePolicyId;
import embed.org.bouncycastle.asn1.esf.SignaturePolicyIdentifier;
import embed.org.bouncycastle.asn1.ess.ESSCertID;
import embed.org.bouncycastle.asn1.ess.SigningCertificate;
import embed.org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import embed.org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import embed.org.bouncycastle.cms.CMSProcessable;
import embed.org.bouncycastle.cms.CMSProcessableByteArray;
import embed.org.bouncycastle.cms.CMSSignedData;
import embed.org.bouncycastle.cms.CMSSignedDataGenerator;
import embed.org.bouncycastle.cms.SignerInformation;
import embed.org.bouncycastle.cms.SignerInformationStore;
import embed.org.bouncycastle.ocsp.BasicOCSPResp;
import embed.org.bouncycastle.ocsp.OCSPResp;
import embed.org.bouncycastle.tsp.TimeStampToken;

import belvadex.lib.Parameter;
import belvadex.lib.Tracer;
import belvadex.lib.utils.Base64;
import belvadex.lib.utils.Utils;

import java.security.MessageDigest;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;

public class CAdES extends AdES {

	/**
	 * Builds the complete-revocation-references attribute from one OCSP response, identified by
	 * responder id and production time and bound by a SHA-1 hash. The value nests as attribute
	 * set, completeRevocationRefs sequence, sequence holding the [1]-tagged item, OCSP list, and
	 * one responses-ID entry; each wrapping sequence below supplies one of those levels, so
	 * removing one changes the encoding.
	 */
	private Attribute getAttributeRevocationRefs(OCSPResp ocspResponse) throws Exception {
		BasicOCSPResp brep = (BasicOCSPResp) ocspResponse.getResponseObject();

		ASN1EncodableVector ocspIdentifier = new ASN1EncodableVector();
		ocspIdentifier.add(brep.getResponderId().toASN1Object().getDERObject());
		ocspIdentifier.add(new DERGeneralizedTime(brep.getProducedAt()));

		// each entry in SequenceOfOCSPResponsesID has the following structure:
		// {ocspIdentifier, ocspRepHash}
		ASN1EncodableVector ocspResponsesID = new ASN1EncodableVector();
		ocspResponsesID.add(new DERSequence(ocspIdentifier));
		// The hash covers the full OCSPResp encoding, outer status wrapper included, not just the
		// basic response.
		ocspResponsesID.add(new DEROctetString(HASH.hash(ocspResponse.getEncoded(), "SHA-1")));

		ASN1EncodableVector ocspListID = new ASN1EncodableVector();
		ocspListID.add(new DERSequence(ocspResponsesID)); // sequenceOfOCSPResponsesID

		ASN1EncodableVector ocspListIDBag = new ASN1EncodableVector();
		ocspListIDBag.add(new DERSequence(ocspListID));

		// tagged as number 1
		ASN1EncodableVector crlOcspRef = new ASN1EncodableVector();
		crlOcspRef.add(new DERTaggedObject(1, new DERSequence(ocspListIDBag)));

		// completeRevocationRefs
		ASN1EncodableVector completeRevocationRefs = new ASN1EncodableVector();
		completeRevocationRefs.add(new DERSequence(crlOcspRef));

		ASN1EncodableVector attributeSet = new ASN1EncodableVector();
		attributeSet.add(new DERSequence(completeRevocationRefs));

		DERObjectIdentifier id_aa_ets_revocationRefs = new DERObjectIdentifier("1.2.840.113549.1.9.16.2.22");
		Attribute attr = new Attribute(id_aa_ets_revocationRefs, new DERSet(attributeSet));
		Tracer.trace("CAdES_C_AddedOCSP=" + brep.getProducedAt());

		return attr;
	}

	/**
	 * Emits one OtherCertID per certificate of the signing chain, in chain order, by wrapping each
	 * certificate in a temporary CertKey with an empty alias and the signer's key store; an empty
	 * chain yields an empty sequence.
	 */
	private Attribute getAttributeCertificateRefs() throws Exception {
		Certificate[] certificates = getSigningCert().getCertificationChain();

		ASN1EncodableVector completeCertificateRefs = new ASN1EncodableVector();

		for (Certificate cert : certificates) {
			Tracer.trace("CAdES_C_AddedCertificate=" + ((X509Certificate) cert).getSubjectDN().getName());
			completeCertificateRefs.add(new CertKey((X509Certificate) cert, "", getSigningCert().certKeyStore)
					.getOtherCertID().toASN1Object());
		}

		DERObjectIdentifier id_aa_ets_certificateRefs = new DERObjectIdentifier("1.2.840.113549.1.9.16.2.21");
		return new Attribute(id_aa_ets_certificateRefs, new DERSet(new DERSequence(completeCertificateRefs)));
	}

	public byte[] signAttached(byte[] documentToSign) throws Exception {
		return sign(documentToSign, false, true, false);
	}

	/**
	 * Adds a parallel signer: the generator is given the document's content, certificates, CRLs,
	 * attribute certificates and existing signer infos plus this signer's chain and certificate,
	 * then regenerates with the content encapsulated. None of the addAttributes helpers run here,
	 * so the AdES level has no effect.
	 */
	public byte[] cosignAttached(byte[] cmsDocumentToSign) throws Exception {
		CMSSignedDataGenerator signGen = new CMSSignedDataGenerator();
		signGen.addSigner(getSigningCert().getPrivateKey(), getSigningCert().cert, Utils.algorithmID2OID(Parameter
				.get("signature-hashalgo")));

		// the reason we are doing this is to get the encoded content
		// and the certificates and CRLs
		CMSSignedData signedData = new CMSSignedData(cmsDocumentToSign);
		CMSProcessable content = signedData.getSignedContent();

		// get all certificates and crls
		signGen.addCertificatesAndCRLs(signedData.getCertificatesAndCRLs("Collection", "BC"));

		// get my certificate chain
		CertStore certStore = CertStore.getInstance("Collection", new CollectionCertStoreParameters(Arrays
				.asList(getSigningCert().getCertificationChain())), "BC");

		// add them to the others, with my own certificate
		signGen.addCertificatesAndCRLs(certStore);
		signGen.addCertificatesAndCRLs(CertStore.getInstance("Collection", new CollectionCertStoreParameters(Arrays
				.asList(getSigningCert().cert)), "BC"));

		signGen.addCertificatesAndCRLs(signedData.getCertificatesAndCRLs("Collection", "BC"));
		signGen.addAttributeCertificates(signedData.getAttributeCertificates("Collection", "BC"));

		// add the signed signers to the collection
		signGen.addSigners(signedData.getSignerInfos());

		signedData = signGen.generate(content, true, "BC");

		return signedData.getEncoded();
	}

	/**
	 * Countersigns the signer at index 0 of getSigners order and returns a rebuilt CMS whose
	 * certificate set also holds the countersigner's certificate and chain.
	 */
	public byte[] countersignAttached(byte[] cmsDocumentToSign) throws Exception {

		int signatureNo = 0; // countersign signature at position 0

		CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
		gen.addSigner(getSigningCert().getPrivateKey(), getSigningCert().cert, Utils.algorithmID2OID(Parameter
				.get("signature-hashalgo")));

		CertStore certStore = CertStore.getInstance("Collection", new CollectionCertStoreParameters(Arrays
				.asList(getSigningCert().getCertificationChain())), "BC");
		gen.addCertificatesAndCRLs(certStore);

		CMSSignedData signedData = new CMSSignedData(cmsDocumentToSign);
		// toArray()[0] throws when the document has no signers.
		SignerInformation origSigner = (SignerInformation) signedData.getSignerInfos().getSigners().toArray()[signatureNo];
		SignerInformationStore counterSigners = gen.generateCounterSigners(origSigner, "BC");
		// addCounterSigners returns a new signer carrying the countersignatures; origSigner is
		// left as it was.
		SignerInformation signer = SignerInformation.addCounterSigners(origSigner, counterSigners);

		// keep every signer except the countersigned one, which is replaced
		ArrayList<Object> newSignersCollection = new ArrayList<Object>();
		int i = 0;
		// it.next() runs in both branches so i stays aligned with the iterator. With signers A, B,
		// C and signatureNo 0, B and C are kept and the updated A is appended after them, moving
		// it to the end.
		for (Iterator<?> it = signedData.getSignerInfos().getSigners().iterator(); it.hasNext(); i++)
			if (i != signatureNo)
				newSignersCollection.add(it.next());
			else
				it.next();
		newSignersCollection.add(signer);
		CMSSignedData newSignedData = CMSSignedData.replaceSigners(signedData, new SignerInformationStore(
				newSignersCollection));
		// the countersigner's certificate and chain join the document's certificates
		LinkedHashSet<Object> certificates = new LinkedHashSet<Object>(signedData.getCertificatesAndCRLs("Collection", "BC")
				.getCertificates(null));
		// The LinkedHashSet keeps the document's certificate order and ignores ones already
		// present.
		certificates.add(getSigningCert().cert);
		certificates.addAll(certStore.getCertificates(null));
		newSignedData = CMSSignedData.replaceCertificatesAndCRLs(newSignedData, CertStore.getInstance("Collection",
				new CollectionCertStoreParameters(certificates), "BC"));
		return newSignedData.getEncoded();
	}

	/**
	 * Detached signature over a precomputed hash: the hash goes into the message-digest attribute
	 * and the data is not embedded.
	 */
	public byte[] signHashDettached(byte[] hashData) throws Exception {
		return sign(hashData, true, false, false);
	}

	/**
	 * Names a signer by the subject DN of the first store certificate matching its SID, or by the
	 * SID's issuer and serial number when none matches.
	 */
	private String siInfo(CertStore certificateStore, SignerInformation signerInformation) throws Exception {
		Collection<?> counterCertCollection = certificateStore.getCertificates(signerInformation.getSID());
		if (counterCertCollection.size() > 0) {
			X509Certificate counterCert = (X509Certificate) counterCertCollection.iterator().next();
			return counterCert.getSubjectDN().toString();
		} else {
			return "(issuer:" + signerInformation.getSID().getIssuerAsString() + " serial:"
					+ signerInformation.getSID().getSerialNumber() + ")";
		}
	}

	/**
	 * Calls verify for each signer with the public key of the first embedded certificate matching
	 * its SID.
	 */
	public void verifyCMS(byte[] cmsSignatureToVerify, byte[] originalDettachedData) throws Exception {
		CMSSignedData signedData;
		HashMap<String, byte[]> hashMap = null;
		// For detached input the data is hashed once with the first signer's digest algorithm and
		// passed to CMSSignedData as a digest map keyed by that algorithm's OID.
		if (originalDettachedData != null) {
			hashMap = new HashMap<String, byte[]>();
			SignerInformation firstSI = (SignerInformation) (new CMSSignedData(cmsSignatureToVerify)).getSignerInfos()
					.getSigners().iterator().next();
			hashMap.put(firstSI.getDigestAlgOID(), HASH.hash(originalDettachedData, Utils.oID2algorithmID(firstSI
					.getDigestAlgOID())));
			signedData = new CMSSignedData(hashMap, cmsSignatureToVerify);
		} else {
			signedData = new CMSSignedData(cmsSignatureToVerify);
		}

		CertStore certs = signedData.getCertificatesAndCRLs("Collection", "BC");
		CMSProcessable content = signedData.getSignedContent();
		for (Iterator<?> sit = signedData.getSignerInfos().getSigners().iterator(); sit.hasNext();) {
			SignerInformation si = (SignerInformation) sit.next();
			// An empty match set makes next() throw NoSuchElementException.
			X509Certificate cert = (X509Certificate) certs.getCertificates(si.getSID()).iterator().next();
			// Null content marks a detached signature, so the supplied data is rehashed with this
			// signer's digest algorithm and compared with the signer's content digest.
			if (content == null) {
				si.verify(cert.getPublicKey(), "BC");
				if (originalDettachedData == null)
					throw new Exception("trying to verify a dettached pkcs#7 as an attached pkcs#7");
				byte[] digest = HASH.hash(originalDettachedData, Utils.oID2algorithmID(si.getDigestAlgOID()));
				if (!Arrays.equals(digest, si.getContentDigest()))
					throw new Exception("CMS digest and dettached digest is not the same");
			} else {
				si.verify(cert.getPublicKey(), "BC");
			}

		}
	}

	/**
	 * Produces one line per top-level signer, with its countersigners appended to the same line.
	 */
	public String dumpSignatures(byte[] data) throws Exception {
		StringBuffer sb = new StringBuffer();
		CMSSignedData signedData = new CMSSignedData(data);
		CertStore certs = signedData.getCertificatesAndCRLs("Collection", "BC");
		for (Iterator<?> sit = signedData.getSignerInfos().getSigners().iterator(); sit.hasNext();) {
			SignerInformation si = (SignerInformation) sit.next();
			sb.append("signed by: " + siInfo(certs, si));
			if (si.getCounterSignatures() != null) {
				for (Iterator<?> csit = si.getCounterSignatures().getSigners().iterator(); csit.hasNext();) {
					SignerInformation counterSignatureSI = (SignerInformation) csit.next();
					sb.append("  counterSigned by: " + siInfo(certs, counterSignatureSI));
				}
			}
			sb.append("\n");
		}
		return sb.toString();
	}

	/**
	 * dataToSignIsHash marks dataToSign as a digest rather than content, and attachedSignature
	 * decides whether that data is embedded. The CMS carries one signer and only the signing
	 * certificate; unsigned attributes follow according to the level.
	 */
	private byte[] sign(byte[] dataToSign, boolean dataToSignIsHash, boolean attachedSignature, boolean timeStamped)
			throws Exception {
		CMSSignedDataGenerator signGen = new CMSSignedDataGenerator();
		CMSProcessable content = new CMSProcessableByteArray(dataToSign);

		AttributeTable signedAttributes = new AttributeTable(new DEREncodableVector());
		if (dataToSignIsHash)
			// this is for a dettached signature, hash received, we need to add
			// it to the allowable attributes
			signedAttributes = addAttributesMessageDigest(signedAttributes, dataToSign);
		// Any level but none adds the signing-certificate attribute, plus the signature policy
		// when ades-add-policy is "1", whose three parameters must each be non-null.
		if (getAdESLevel() != AdES_NONE) {
			signedAttributes = addAttributesDefault(signedAttributes);
			signedAttributes = addAttributesCAdES(signedAttributes, getSigningCert().cert);
			if (Parameter.get("ades-add-policy").equals("1")) {
				String policyOID = Parameter.get("cades-signature-policy-oid");
				String policyHash = Parameter.get("cades-signature-policy-hash");
				String policyHashAlgo = Parameter.get("cades-signature-policy-hashalgo");
				if (policyOID == null)
					throw new Exception("cades-signature-policy-oid is null");
				if (policyHash == null)
					throw new Exception("cades-signature-policy-hash is null");
				if (policyHashAlgo == null)
					throw new Exception("cades-signature-policy-hashalgo is null");
				signedAttributes = addAttributesEPES(signedAttributes, policyOID, policyHash, policyHashAlgo);
			}
		} else
			signedAttributes = addAttributesDefault(signedAttributes);

		signGen.addSigner(getSigningCert().getPrivateKey(), getSigningCert().cert, Utils.algorithmID2OID(Parameter
				.get("signature-hashalgo")), signedAttributes, null);

		// add the certificates to the collection
		CertStore certStore = CertStore.getInstance("Collection", new CollectionCertStoreParameters(Arrays
				.asList(new Certificate[] { getSigningCert().cert })), "BC");
		signGen.addCertificatesAndCRLs(certStore);
		// Generation uses the key store's provider name, except that SunJSSE or SUN, in any case,
		// becomes BC.
		String provider = getSigningCert().getKeyStore().getProvider().getName();
		if (provider.equalsIgnoreCase("SunJSSE") || provider.equalsIgnoreCase("SUN"))
			provider = "BC";
		CMSSignedData signedData = signGen.generate(CMSSignedDataGenerator.DATA, content, attachedSignature, provider,
				true);
		// && binds tighter than ||, so levels T and C are timestamped, and level none only when
		// timeStamped is set, which neither public caller does. For level C (3 > 1) the timestamp
		// is added before the references below.
		if (getAdESLevel() > AdES_BES || getAdESLevel() == AdES_NONE && timeStamped) {
			signedData = addTimeStampToSignedData(signedData);
		}
		// Level C needs the signing certificate's OCSP response.
		if (getAdESLevel() == AdES_C) {
			Attribute revocationRefs = getAttributeRevocationRefs(getSigningCert().getOCSPResp());
			Attribute certificateRefs = getAttributeCertificateRefs();
			signedData = addUnsignedAttributesToSignedData(signedData, new Attribute[] { revocationRefs,
					certificateRefs });
		}
		return signedData.getEncoded();
	}

	/**
	 * Appends to a copy of the table a signing-time attribute set to the current clock as UTCTime
	 * and a content-type attribute with a fixed value.
	 */
	private AttributeTable addAttributesDefault(AttributeTable signedAttributes) {
		DEREncodableVector dv = signedAttributes.toASN1EncodableVector();

		DERSet ds = new DERSet(new DERUTCTime(new Date()));
		Attribute signingTime = new Attribute(new DERObjectIdentifier("1.2.840.113549.1.9.5"), ds);
		dv.add(signingTime);

		ds = new DERSet(new DERObjectIdentifier("1.2.840.113549.1.7.1"));
		Attribute content_type = new Attribute(new DERObjectIdentifier("1.2.840.113549.1.9.3"), ds);
		dv.add(content_type);

		return new AttributeTable(dv);
	}

	/**
	 * Appends a message-digest attribute holding hashToAdd unchanged.
	 */
	private AttributeTable addAttributesMessageDigest(AttributeTable signedAttributes, byte[] hashToAdd) {
		DEREncodableVector dv = signedAttributes.toASN1EncodableVector();
		DERSet ds = new DERSet(new DEROctetString(hashToAdd));
		Attribute message_digest = new Attribute(new DERObjectIdentifier("1.2.840.113549.1.9.4"), ds);
		dv.add(message_digest);
		return new AttributeTable(dv);
	}

	/**
	 * The ESSCertID holds only a SHA-1 digest of the DER certificate, computed through the BC
	 * provider after mapping the algorithm name to its OID.
	 */
	private AttributeTable addAttributesCAdES(AttributeTable signedAttributes, X509Certificate certificate)
			throws Exception {
		ESSCertID essCertid = new ESSCertID(MessageDigest.getInstance(Utils.algorithmID2OID("SHA-1"), "BC").digest(
				certificate.getEncoded()));
		DERSet ds = new DERSet(new SigningCertificate(essCertid));

		Attribute signingCert = new Attribute(PKCSObjectIdentifiers.id_aa_signingCertificate, ds);

		DEREncodableVector dv = signedAttributes.toASN1EncodableVector();
		dv.add(signingCert);
		return new AttributeTable(dv);
	}

	/**
	 * policyHash arrives as Base64 and is decoded into the hash value, and the algorithm name is
	 * mapped to an OID. A null table starts a fresh vector.
	 */
	private AttributeTable addAttributesEPES(AttributeTable signedAttributes, String policyID, String policyHash,
			String algortithm_identifierID) throws Exception {
		OtherHashAlgAndValue otherHashAlgAndValue = new OtherHashAlgAndValue(new AlgorithmIdentifier(Utils
				.algorithmID2OID(algortithm_identifierID)), new DEROctetString(Base64.decode(policyHash)));
		SignaturePolicyId signaturePolicyId = new SignaturePolicyId(
				new DERObjectIdentifier(policyID), otherHashAlgAndValue);
		SignaturePolicyIdentifier policyIdentifier = new SignaturePolicyIdentifier(signaturePolicyId);
		DERSet ds = new DERSet(policyIdentifier);
		Attribute policyIdent = new Attribute(PKCSObjectIdentifiers.id_aa_sigPolicyId, ds);
		DEREncodableVector dv;
		if (signedAttributes == null) {
			dv = new DEREncodableVector();
		} else {
			dv = signedAttributes.toASN1EncodableVector();
		}
		dv.add(policyIdent);
		return new AttributeTable(dv);
	}

	/**
	 * Timestamps the first signer's signature value: it is hashed with the RFC3161 helper's
	 * algorithm, sent to RFC3161.timestamp, and the token is re-read as a DER object to form the
	 * timeStampToken attribute. The new unsigned table holds only that attribute, replacing any
	 * the signer had.
	 */
	private CMSSignedData addTimeStampToSignedData(CMSSignedData signedData) throws Exception {
		DERObjectIdentifier id_aa_timeStampToken = new DERObjectIdentifier("1.2.840.113549.1.9.16.2.14");

		Collection ss = signedData.getSignerInfos().getSigners();
		SignerInformation si = (SignerInformation) ss.iterator().next();

		// hashing the signature value
		byte[] hash = MessageDigest.getInstance(RFC3161.getHashAlgo(), "BC").digest(si.getSignature());

		TimeStampToken tok = RFC3161.timestamp(hash);

		// load tst as DER sequence
		ASN1InputStream asn1InputStream = new ASN1InputStream(tok.getEncoded());
		DERObject tstDER = asn1InputStream.readObject();

		// put back into SI
		DERSet ds = new DERSet(tstDER);
		Attribute timeStampAttr = new Attribute(id_aa_timeStampToken, ds);

		// unsigned attributes...
		DEREncodableVector dv = new DEREncodableVector();
		dv.add(timeStampAttr);
		AttributeTable at = new AttributeTable(dv);

		// add... create new si
		si = SignerInformation.replaceUnsignedAttributes(si, at);

		// create new si store to be able to replace signer
		ss.clear();
		ss.add(si);
		SignerInformationStore sis = new SignerInformationStore(ss);
		signedData = CMSSignedData.replaceSigners(signedData, sis);

		return signedData;
	}

	/**
	 * Appends to the first signer's existing unsigned attributes instead of replacing them, so the
	 * earlier timestamp stays. At level C the timestamp step always runs first, so an unsigned
	 * table is present.
	 */
	private CMSSignedData addUnsignedAttributesToSignedData(CMSSignedData signedData, Attribute[] attrs)
			throws Exception {
		Collection<Object> ss = signedData.getSignerInfos().getSigners();
		SignerInformation si = (SignerInformation) ss.iterator().next();

		// generate unsigned attribute vector
		DEREncodableVector dv = si.getUnsignedAttributes().toASN1EncodableVector();

		// add atribute to the signer
		for (Attribute attr : attrs) {
			dv.add(attr);
		}

		// add... create new si
		si = SignerInformation.replaceUnsignedAttributes(si, new AttributeTable(dv));

		// create new si store to be able to replace signer
		ss.clear();
		// As in the timestamp step, the rebuilt CMS keeps only this signer.
		ss.add(si);
		SignerInformationStore sis = new SignerInformationStore(ss);
		signedData = CMSSignedData.replaceSigners(signedData, sis);

		return signedData;
	}
}
