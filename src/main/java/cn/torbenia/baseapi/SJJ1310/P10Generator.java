/*
 * Builds a PKCS#10 certificate signing request as PEM text. The subject DN string is parsed into
 * an X500Name, and a PKCS10CertificationRequest is built from it with a key identifier, a HardLib
 * object, and either an algorithm number or a key index with a password. The request is
 * DER-encoded, then Base64-encoded, and the result is split into 76-character lines between BEGIN
 * and END CERTIFICATE REQUEST markers. Loading the class registers the Bouncy Castle provider with
 * java.security.Security.
 */
package cn.torbenia.baseapi.SJJ1310;

import org.bouncycastle.asn1.DEROutputStream;
import org.bouncycastle.asn1.x500.X500Name;
import cn.torbenia.exceptions.TAException;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;

public class P10Generator {
    public static final String BEGIN_CERT = "-----BEGIN CERTIFICATE-----";
    public static final String END_CERT = "-----END CERTIFICATE-----";
    public static final int CERT_LINE_LENGTH = 64;
    public static final String BEGIN_CERT_REQ = "-----BEGIN CERTIFICATE REQUEST-----";
    public static final String END_CERT_REQ = "-----END CERTIFICATE REQUEST-----";
    public static final int CERT_REQ_LINE_LENGTH = 76;



    static {
        // Runs once when the class is loaded; addProvider leaves the provider list unchanged if
        // one with the same name is already installed.
        Security.addProvider(new BouncyCastleProvider());
    }

    public static String CreateSigningRequest(String sigKeyID, String subDN, int alg, HardLib strCertData) throws InvalidKeyException,
            NoSuchAlgorithmException,
            NoSuchProviderException, SignatureException, InvalidKeySpecException,
            TAException, IOException {
        StringBuilder builder = new StringBuilder();
        // subDN is parsed as a comma-separated DN string such as "CN=a,O=b"; a malformed string
        // makes this constructor throw.
        X500Name dname = new X500Name(subDN);
        PKCS10CertificationRequest request = null;
        request = new PKCS10CertificationRequest(sigKeyID, dname, null, alg, strCertData);

        ByteArrayOutputStream bOut = new ByteArrayOutputStream();

        DEROutputStream dOut = new DEROutputStream(bOut);

        try {
            dOut.writeObject(request);
        } catch (IOException e) {
            dOut.close();
            e.printStackTrace();
        }
        // Base64.encode returns ASCII bytes, which become the single unbroken text that the loop
        // below splits.
        String certReq = new String(Base64.encode(bOut.toByteArray()));
        builder.append(BEGIN_CERT_REQ + "\n");
        // 每行输出76个字符
        for (int i = 0; i < certReq.length(); i += CERT_REQ_LINE_LENGTH) {
            int len = CERT_REQ_LINE_LENGTH;
            if (i + CERT_REQ_LINE_LENGTH > certReq.length()) {
                len = certReq.length() - i;
            }
            // The end index i + len never passes the string length, because len is cut down for
            // the final chunk.
            builder.append(certReq.substring(i, i + len)).append("\n");
        }
        builder.append(END_CERT_REQ + "\n");

        dOut.close();
        return builder.toString();
    }

    public static String CreateSigningRequest(String sigKeyID,
                                              String subDN, byte[] pucKeyIndex, byte[] passwd, HardLib strCertData) throws Exception {
        StringBuilder builder = new StringBuilder();
        X500Name dname = new X500Name(subDN);
        PKCS10CertificationRequest request = null;
        // Same encoding and wrapping as the other overload, but here the signing key is named by
        // an index and password, and any exception from writeObject reaches the caller.
        request = new PKCS10CertificationRequest(sigKeyID, dname, null, pucKeyIndex, passwd, strCertData);

        ByteArrayOutputStream bOut = new ByteArrayOutputStream();

        DEROutputStream dOut = new DEROutputStream(bOut);


        dOut.writeObject(request);

        String certReq = new String(Base64.encode(bOut.toByteArray()));
        builder.append(BEGIN_CERT_REQ + "\n");

        for (int i = 0; i < certReq.length(); i += CERT_REQ_LINE_LENGTH) {
            int len = CERT_REQ_LINE_LENGTH;
            if (i + CERT_REQ_LINE_LENGTH > certReq.length()) {
                len = certReq.length() - i;
            }
            builder.append(certReq.substring(i, i + len)).append("\n");
        }
        builder.append(END_CERT_REQ + "\n");

        return builder.toString();
    }
}
