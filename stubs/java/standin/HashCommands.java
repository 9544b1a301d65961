package standin;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.math.ec.ECPoint;

/**
 * Part of the STAND-IN HSM: the hash commands: digests and HMAC. H1/H2/H3 carry the
 * context "hash flag (2 digits) + number (8 digits)" naming a running digest the device keeps
 * (for SM3 with a user ID and public key, Z first), finished and forgotten by H3. 3C digests in
 * one call, GM too (flags 20 and 21 shaped), LR/HX give the HMAC with a key sent in clear or a key under the LMK.
 */
public class HashCommands {

	static void register(Device device) {
		device.commands.put("H1", r -> {
			int flag = r.dec(2);
			MessageDigest digest = MessageDigest.getInstance(Crypto.hashName(flag), "BC");
			digest.update(flag == 20 && r.remain() > 0 ? z(r.bytes(r.dec(4)), r.bytes(r.dec(4))) : new byte[0]);
			int number = device.nextDigest.incrementAndGet();
			device.digests.put(number, digest);
			r.counted(String.format("%02d%08d", flag, number).getBytes());
		});
		device.commands.put("H2", r -> {
			byte[] context = r.bytes(r.dec(4));
			running(device, context, false).update(r.bytes(r.dec(4)));
			r.counted(context);
		});
		device.commands.put("H3", r -> {
			digest(r, running(device, r.bytes(r.dec(4)), true).digest());
		});
		device.commands.put("3C", r -> {
			int flag = r.dec(2);
			byte[] data = r.bytes(r.dec(4));
			r.text(1);
			byte[] z = flag == 20 ? z(r.bytes(r.dec(4)), r.bytes(r.dec(4))) : new byte[0];
			byte[] all = new byte[z.length + data.length];
			System.arraycopy(z, 0, all, 0, z.length);
			System.arraycopy(data, 0, all, z.length, data.length);
			digest(r, Crypto.digest(Crypto.hashName(flag), all));
		});
		device.commands.put("GM", r -> {
			int flag = r.dec(2);
			byte[] data = r.bytes(r.dec(5));
			r.put(flag == 20 || flag == 21 ? r.shapeBytes(32) : Crypto.digest(Crypto.hashName(flag), data));
		});
		device.commands.put("LR", r -> {
			int flag = r.dec(2);
			byte[] key = r.bytes(r.dec(4));
			r.text(1);
			hmac(r, flag, key, r.bytes(r.dec(4)));
		});
		device.commands.put("HX", r -> {
			int flag = r.dec(2);
			r.hex(3);
			byte[] key = Keys.read(r).value;
			hmac(r, flag, key, r.bytes(r.dec(4)));
		});
	}

	/**
	 * The running digest a context "hash flag (2 digits) + number (8 digits)" names; forgotten
	 * when finished.
	 */
	private static MessageDigest running(Device device, byte[] context, boolean finish) throws Device.Refused {
		MessageDigest digest = null;
		try {
			int number = Integer.parseInt(new String(context, 2, context.length - 2, "ISO-8859-1"));
			digest = finish ? device.digests.remove(number) : device.digests.get(number);
		} catch (Exception e) {
			// no number
		}
		if (context.length != 10 || digest == null) {
			throw new Device.Refused("15");
		}
		return digest;
	}

	private static void digest(Request r, byte[] hash) {
		r.put(String.format("%02d", hash.length)).put(hash);
	}

	private static void hmac(Request r, int flag, byte[] key, byte[] data) throws Exception {
		String name = "Hmac" + Crypto.hashName(flag).replace("-", "");
		Mac mac = Mac.getInstance(name, "BC");
		mac.init(new SecretKeySpec(key, name));
		byte[] out = mac.doFinal(data);
		r.counted(out);
	}

	/**
	 * SM2's Z of a user ID and a public key (x || y, or 04 || x || y) per GM/T 0009; empty when
	 * either is empty (plain SM3).
	 */
	static byte[] z(byte[] id, byte[] key) throws Device.Refused {
		if (id.length == 0 || key.length == 0) {
			return new byte[0];
		}
		X9ECParameters sm2 = GMNamedCurves.getByName("sm2p256v1");
		ECPoint q;
		try {
			byte[] point = key;
			if (key.length == 64) {
				point = new byte[65];
				point[0] = 4;
				System.arraycopy(key, 0, point, 1, 64);
			}
			q = sm2.getCurve().decodePoint(point).normalize();
		} catch (RuntimeException e) {
			throw new Device.Refused("15");
		}
		ByteArrayOutputStream in = new ByteArrayOutputStream();
		in.write(id.length * 8 >> 8);
		in.write(id.length * 8);
		in.write(id, 0, id.length);
		ECPoint g = sm2.getG();
		for (byte[] b : new byte[][] { sm2.getCurve().getA().getEncoded(), sm2.getCurve().getB().getEncoded(),
				g.getAffineXCoord().getEncoded(), g.getAffineYCoord().getEncoded(),
				q.getAffineXCoord().getEncoded(), q.getAffineYCoord().getEncoded() }) {
			in.write(b, 0, b.length);
		}
		return Crypto.digest("SM3", in.toByteArray());
	}
}
