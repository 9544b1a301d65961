/*
 * Holds the fields read from one X.509 certificate (version, serial number, signature algorithm
 * name, issuer and subject names, validity dates, encoded public key and full DER encoding) as a
 * mutable bean with a getter and setter per field. The readers in Certificates build one of these
 * for each certificate they parse.
 */
package cn.torbenia.baseapi.SJJ1310;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.Date;

public class CertificateAttr {
	private int version; // 证书版本号
	private BigInteger SerialNumber; // 证书序列号-bigint
	private String SignatureAlgorithm; // 签名算法-string
	private String Issuer; // 颁发者-String
	private String Subject; // 主题-String
	private Date StartDate; // 有效期起始日期-Date
	private Date EndDate; // 有效期截止日期-Date
	private byte[] publicKey; // 公钥-DER格式
	private byte[] certInfo; // 证书的DER编码

	/**
	 * Full constructor. Every argument is stored as given, byte arrays included, so this object
	 * shares those arrays with the caller.
	 */
	public CertificateAttr( int version, BigInteger serialNumber, String signatureAlgorithm, String issuer, String subject, Date startDate,
			Date endDate, byte[] publicKey, byte[] certInfo) {
		this.version = version;
		SerialNumber = serialNumber;
		SignatureAlgorithm = signatureAlgorithm;
		Issuer = issuer;
		Subject = subject;
		StartDate = startDate;
		EndDate = endDate;
		this.publicKey = publicKey;
		this.certInfo = certInfo;
	}

	/**
	 * Same as the full constructor but without the DER encoding. certInfo stays null, so
	 * getCertInfo returns null until setCertInfo is called.
	 */
	public CertificateAttr(int version,BigInteger serialNumber, String signatureAlgorithm, String issuer, String subject, Date startDate,
			Date endDate, byte[] publicKey) {
		this.version = version;
		SerialNumber = serialNumber;
		SignatureAlgorithm = signatureAlgorithm;
		Issuer = issuer;
		Subject = subject;
		StartDate = startDate;
		EndDate = endDate;
		this.publicKey = publicKey;
	}

	public int getVersion() {
		return version;
	}

	public BigInteger getSerialNumber() {
		return SerialNumber;
	}

	public String getSignatureAlgorithm() {
		return SignatureAlgorithm;
	}

	public String getIssuer() {
		return Issuer;
	}

	public String getSubject() {
		return Subject;
	}

	public Date getStartDate() {
		return StartDate;
	}

	public Date getEndDate() {
		return EndDate;
	}

	/**
	 * Returns the stored array itself, so changes the caller makes to it show up in this object.
	 */
	public byte[] getPublicKey() {
		return publicKey;
	}

	public byte[] getCertInfo() {
		return certInfo;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public void setSerialNumber(BigInteger serialNumber) {
		SerialNumber = serialNumber;
	}

	public void setSignatureAlgorithm(String signatureAlgorithm) {
		SignatureAlgorithm = signatureAlgorithm;
	}

	public void setIssuer(String issuer) {
		Issuer = issuer;
	}

	public void setSubject(String subject) {
		Subject = subject;
	}

	public void setStartDate(Date startDate) {
		StartDate = startDate;
	}

	public void setEndDate(Date endDate) {
		EndDate = endDate;
	}

	public void setPublicKey(byte[] publicKey) {
		this.publicKey = publicKey;
	}

	public void setCertInfo(byte[] certInfo) {
		this.certInfo = certInfo;
	}

	@Override
	public String toString() {
		// Byte arrays print through Arrays.toString as signed decimal lists such as [48, -126,
		// ...], and a null array prints as null.
		return "CertificateAttr [EndDate=" + EndDate
				+ ", Issuer=" + Issuer + ", SerialNumber=" + SerialNumber
				+ ", SignatureAlgorithm=" + SignatureAlgorithm + ", StartDate="
				+ StartDate + ", Subject=" + Subject + ", certInfo="
				+ Arrays.toString(certInfo) + ", publicKey="
				+ Arrays.toString(publicKey) + ", version=" + version + "]";
	}
}
