/*
 * Checks hashing and HMAC: one-call digests and the H1/H2/H3 init-update-final chain, where each
 * call returns the context the next one consumes. It also runs the same chain on HardDefine and
 * JCEProviderBase, and HMAC with a clear key or a key reference. Results are compared with
 * published test vectors and with JDK or BouncyCastle computations. SM3 with a user ID and public
 * key is checked by verifying an SM2 signature with the resulting digest.
 */
package cn.torbenia.baseapi;

import static cn.torbenia.StandIn.refused;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.SecureRandom;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithID;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;

import cn.torbenia.StandIn;
import cn.torbenia.baseapi.SJJ1310.HardDefine;
import cn.torbenia.baseapi.SJJ1310.HardLib;
import cn.torbenia.baseapi.SJJ1310.JCEProviderBase;

/** Hashes: digests in one call or in steps, and HMAC, against the stand-in. */
public class HashTest {
	/**
	 * Published SHA-256 and SM3 digests of "abc".
	 */
	private static final byte[] ABC = "abc".getBytes();
	private static final byte[] SHA256 = Hex.decode("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad");
	private static final byte[] SM3 = Hex.decode("66c7f0f462eeedd9d1f2d46bdc10e4e24167c4875cf2f7a2297da02b8f4ba8e0");

	@Test
	public void abcHashesToTheStandardDigestsAndHmacToTheRfcValue() throws Exception {
		HardLib lib = HardLib.getInstance(StandIn.configuration());
		// 40 000 bytes in ten updates of at most 4096
		byte[] large = new byte[40000];
		new SecureRandom().nextBytes(large);
		// Flag 6 with an empty ID and key; the returned context must be passed to every later
		// call.
		byte[] context = lib.H1_hashInit(6, new byte[0], new byte[0]);
		for (int i = 0; i < 10; i++) {
			// Each update replaces context with the one it returns. Slice i covers bytes 4000*i to
			// 4000*i+4000, so i = 9 ends at 40000.
			context = lib.H2_hashUpdate(context, Arrays.copyOfRange(large, 4000 * i, 4000 * i + 4000));
		}
		// Matching the JDK's SHA-256 of the whole input shows that flag 6 selects SHA-256.
		assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(large), lib.H3_hashFinal(context));
		// 0x14 is 20, the flag used on the next line.
		assertArrayEquals(SM3, lib.H3_hashFinal(lib.H2_hashUpdate(lib.H1_hashInit(0x14, new byte[0], new byte[0]), ABC)));
		assertArrayEquals(SM3, lib.singlePackageHash_3C(20, ABC, null, null));
		// This is the published SHA-1 digest of "abc".
		assertArrayEquals(Hex.decode("a9993e364706816aba3e25717850c26c9cd0d89d"), lib.inDataHash_GM(1, ABC, null, null));

		HardDefine define = HardDefine.getInstance(StandIn.CONF);
		assertArrayEquals(SM3, define.hashFinal(define.hashUpdate(define.hashInit(20, null, null), ABC)));
		JCEProviderBase jce = new JCEProviderBase();
		jce.initialize(StandIn.configuration());
		assertArrayEquals(SHA256, jce.hashFinal(jce.hashUpdate(jce.hashInit("SHA-256"), ABC)));

		// RFC 4231 test case 2, with the key sent in clear (LR) and as a key under the LMK (HX)
		byte[] data = "what do ya want for nothing?".getBytes();
		assertArrayEquals(Hex.decode("5bdcc146bf60754e6a042426089575c75a003f089d2739839dec58b964ec3843"),
				lib.LR_calcHMAC(6, "Jefe".getBytes(), data));
		byte[] key = Hex.decode("000102030405060708090A0B0C0D0E0F");
		// Here the key goes by reference as "R" followed by its hex, and the result must equal the
		// clear-key HMAC.
		assertArrayEquals(lib.LR_calcHMAC(6, key, data), lib.HX_calcHMAC(6, 0, "R" + Hex.toHexString(key), data));
	}

	/** SM3 with a user ID and public key prepends SM2's Z: the digest verifies a BouncyCastle SM2 signature. */
	@Test
	public void sm3WithUserIdAndKeyGivesTheDigestSm2Signs() throws Exception {
		X9ECParameters sm2 = GMNamedCurves.getByName("sm2p256v1");
		ECDomainParameters domain = new ECDomainParameters(sm2.getCurve(), sm2.getG(), sm2.getN());
		ECKeyPairGenerator generator = new ECKeyPairGenerator();
		generator.init(new ECKeyGenerationParameters(domain, new SecureRandom()));
		AsymmetricCipherKeyPair pair = generator.generateKeyPair();
		ECPoint q = ((ECPublicKeyParameters) pair.getPublic()).getQ();
		byte[] id = "ALICE123@YAHOO.COM".getBytes();
		SM2Signer signer = new SM2Signer();
		signer.init(true, new ParametersWithID(pair.getPrivate(), id));
		signer.update(ABC, 0, ABC.length);
		ASN1Sequence signature = ASN1Sequence.getInstance(signer.generateSignature());
		BigInteger r = ASN1Integer.getInstance(signature.getObjectAt(0)).getValue();
		BigInteger s = ASN1Integer.getInstance(signature.getObjectAt(1)).getValue();

		// the key as x || y; JCEProviderBase.hashInit(key, uid) once sent them the wrong way round
		byte[] publicKey = Arrays.copyOfRange(q.getEncoded(false), 1, 65);
		JCEProviderBase jce = new JCEProviderBase();
		jce.initialize(StandIn.configuration());
		byte[] e = jce.hashFinal(jce.hashUpdate(jce.hashInit(publicKey, id), ABC));
		// SM2 verification: with t = (r + s) mod n, the x coordinate x1 of sG + tQ must satisfy (e
		// + x1) mod n = r.
		ECPoint p = sm2.getG().multiply(s).add(q.multiply(r.add(s).mod(sm2.getN()))).normalize();
		assertEquals(r, new BigInteger(1, e).add(p.getAffineXCoord().toBigInteger()).mod(sm2.getN()));
		// The one-call 3C command with the same ID and key gives the same digest.
		assertArrayEquals(e, HardLib.getInstance(StandIn.configuration()).singlePackageHash_3C(20, ABC, id, publicKey));
		// It differs from plain SM3 of "abc", so the ID-and-key prefix really was hashed in.
		assertFalse(Arrays.areEqual(SM3, e));
	}

	@Test
	public void argumentsOutOfRangeAreRefusedBeforeSending() throws Exception {
		HardLib lib = HardLib.getInstance(StandIn.configuration());
		JCEProviderBase jce = new JCEProviderBase();
		jce.initialize(StandIn.configuration());
		refused("Value of parameter hashAlgFlag <4> Invalid.", () -> lib.H1_hashInit(4, new byte[0], new byte[0]));
		// 33 bytes, one over a 32-byte user ID limit.
		refused("Length of parameter userId <33> Invalid.", () -> lib.H1_hashInit(0x14, new byte[33], new byte[64]));
		// 4097 bytes, one over the 4096-byte limit per update.
		refused("Length of parameter data <4097> Invalid.", () -> lib.H2_hashUpdate(new byte[2], new byte[4097]));
		refused("Length of parameter ID <33> Invalid.", () -> lib.singlePackageHash_3C(20, ABC, new byte[33], new byte[64]));
		refused("Length of parameter key <0> Invalid.", () -> lib.LR_calcHMAC(6, new byte[0], ABC));
		refused("Value of parameter key <-1> Invalid.", () -> lib.HX_calcHMAC(6, 0, -1, ABC));
		// Unknown algorithm names are refused, with the flag shown as 0.
		refused("Value of parameter hashAlgFlag <0> Invalid.", () -> jce.hashInit("SHA-3"));
		refused("Invalid context<null>.", () -> jce.hashFinal(null));
	}
}
