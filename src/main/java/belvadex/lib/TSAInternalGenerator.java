/*
 * Produces RFC 3161 time-stamp tokens locally, signed by a key generated inside the process. The
 * constructor registers the BouncyCastle provider, creates a fresh RSA key pair and a self-signed
 * certificate for it, then configures a token generator that signs with that key and embeds the
 * certificate. timestampHash wraps a given SHA-1 digest in a request with a random nonce. It
 * returns a token carrying the caller's time and the next serial number. Each instance has its own
 * key, certificate and serial counter.
 */
package belvadex.lib;

import embed.org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import embed.org.bouncycastle.asn1.x509.KeyPurposeId;
import embed.org.bouncycastle.asn1.x509.KeyUsage;
import embed.org.bouncycastle.asn1.x509.X509Extensions;
import embed.org.bouncycastle.cms.CMSSignedGenerator;
import embed.org.bouncycastle.jce.provider.BouncyCastleProvider;
import embed.org.bouncycastle.tsp.TSPAlgorithms;
import embed.org.bouncycastle.tsp.TimeStampRequest;
import embed.org.bouncycastle.tsp.TimeStampRequestGenerator;
import embed.org.bouncycastle.tsp.TimeStampToken;
import embed.org.bouncycastle.tsp.TimeStampTokenGenerator;
import embed.org.bouncycastle.x509.X509V3CertificateGenerator;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.CertStore;
import java.security.cert.CertStoreParameters;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

import javax.security.auth.x500.X500Principal;

/**
 *	SOFTWARE TSA generator
 *	Allow signing and timestamping at the same time by generating dinamically the self
 *	signed certificate and the TSA signature
 */
//*******************************************************************
public class TSAInternalGenerator 
{
    //TSA generator
    //***************************************************************
    TimeStampTokenGenerator m_tsaGen;
    /**
     * Builds the request objects that are passed to m_tsaGen; it is set to ask for the certificate
     * in the response.
     */
    TimeStampRequestGenerator m_tsaReq;
    /**
     * Self-signed certificate and its private key, created together by
     * createSelfSignedTSACertificate; the constructor needs both before it builds m_tsaGen.
     */
    X509Certificate m_tsaCert;
    PrivateKey m_tsaPvk; 
    /**
     * Source of nonces. m_serial counts the tokens issued by this instance and starts at zero, so
     * the first token gets serial 1.
     */
    Random m_rnd;
    BigInteger m_serial;
    
    /**
     * Issuer and subject are the same name, and the certificate is signed with its own private
     * key. Both extensions are marked critical, so a verifier must honour them: extended key usage
     * is limited to time-stamping and key usage to digital signature.
     */
    private void createSelfSignedTSACertificate() throws Exception
    {
        // Fixed start of validity. The end is one year after creation, so tokens dated outside
        // that window fall outside the certificate's validity.
        Date startDate = new Date(90,1,1);
        // getTime() is in milliseconds, so this adds one year to the current time.
        Date expiryDate =  new Date(new Date().getTime() + 365L * 24L * 60L * 60L * 1000L);                          
                              
        KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
        keyGen.initialize(1024, new SecureRandom());

        KeyPair keyPair = keyGen.generateKeyPair();

        X509V3CertificateGenerator certGen = new X509V3CertificateGenerator();
        // Appending the current milliseconds makes the name differ between instances created at
        // different moments.
        X500Principal dnName = new X500Principal("CN=Test TSA Certificate "+new Date().getTime());

        // The serial is always 1, so certificates from different instances are told apart by name
        // and key rather than by serial.
        certGen.setSerialNumber(BigInteger.ONE);
        certGen.setIssuerDN(dnName);
        certGen.setNotBefore(startDate);
        certGen.setNotAfter(expiryDate);
        certGen.setSubjectDN(dnName);
        certGen.setPublicKey(keyPair.getPublic());
        certGen.setSignatureAlgorithm("SHA1withRSA");

        ExtendedKeyUsage extendedKeyUsage = new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping);
        certGen.addExtension(X509Extensions.ExtendedKeyUsage, true, extendedKeyUsage);        

        KeyUsage keyUsage = new KeyUsage(KeyUsage.digitalSignature);
        certGen.addExtension(X509Extensions.KeyUsage, true, keyUsage);

        // "BC" selects the provider registered in the constructor, so this method must run after
        // Security.addProvider.
        m_tsaCert = certGen.generate(keyPair.getPrivate(), "BC");
        m_tsaPvk = keyPair.getPrivate(); 
    }
     
     public TSAInternalGenerator() throws Exception
     {
         // Security.addProvider leaves the provider list unchanged and returns -1 when a provider
         // of the same name is already installed, so creating several instances does not stack
         // providers.
         Security.addProvider(new BouncyCastleProvider());

         //creamos el tsagenerator 
         createSelfSignedTSACertificate();          
         // Tokens are signed with SHA-1 digests under the policy identifier given here.
         m_tsaGen = new TimeStampTokenGenerator(m_tsaPvk, m_tsaCert, CMSSignedGenerator.DIGEST_SHA1, "1.1.1.1");
         m_tsaReq = new TimeStampRequestGenerator();
         m_tsaReq.setCertReq(true);
         m_rnd = new Random();
         m_serial = BigInteger.ZERO;
         // Placing the certificate in a collection store lets the generator include it in every
         // token, so verifiers can find the signer certificate.
         List<X509Certificate> certList = new ArrayList<X509Certificate>();
         certList.add(m_tsaCert);
         CertStoreParameters storeParams = new CollectionCertStoreParameters(certList);
         CertStore certStore = CertStore.getInstance("Collection", storeParams);
         m_tsaGen.setCertificatesAndCRLs(certStore);
    } 

     /**
      * data is the digest to stamp and is declared as SHA-1 in the request. d becomes the token's
      * time exactly as given, not the current clock.
      */
     public TimeStampToken timestampHash(byte [] data,Date d) throws Exception
	{
            // Random non-negative nonce of at most 9 bits, in the range 0 to 511.
            BigInteger rndNonce = new BigInteger(9,m_rnd);
            TimeStampRequest request = m_tsaReq.generate(TSPAlgorithms.SHA1, data, rndNonce);
           // The serial is incremented before use: the first call yields 1 and the second yields
           // 2.
           m_serial = m_serial.add(BigInteger.ONE);
           return m_tsaGen.generate(request, m_serial,  d, "BC");
    } 
}
