// Stand-in for an ePassport chip: card side of BAC and 3DES secure messaging, with EF.COM, DG1, DG2 and EF.SOD made by JMRTD.
package standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import net.sf.scuba.data.Gender;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.crypto.engines.DESEngine;
import org.bouncycastle.crypto.macs.ISO9797Alg3Mac;
import org.bouncycastle.crypto.paddings.ISO7816d4Padding;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.jmrtd.Util;
import org.jmrtd.lds.LDSFile;
import org.jmrtd.lds.SODFile;
import org.jmrtd.lds.icao.COMFile;
import org.jmrtd.lds.icao.DG1File;
import org.jmrtd.lds.icao.DG2File;
import org.jmrtd.lds.icao.MRZInfo;
import org.jmrtd.lds.iso19794.FaceImageInfo;
import org.jmrtd.lds.iso19794.FaceInfo;

/**
 * Unlike a real eMRTD chip, this stub answers only SELECT, GET CHALLENGE and MUTUAL AUTHENTICATE
 * in plain. Under secure messaging it answers only READ BINARY by short file identifier, for
 * EF.COM, DG1, DG2 and EF.SOD. Any other instruction gives 6D00, including SELECT of an elementary
 * file by identifier, which a real chip accepts.
 */
public class PassportChip implements SmartCard {
    private static final byte[] OK = {(byte) 0x90, 0x00};
    private static final SecureRandom RANDOM = new SecureRandom();
    private final Map<Integer, byte[]> files = new HashMap<>();
    private final byte[] keySeed;
    private final byte[] face;
    private byte[] rndIC;
    private SecretKey ksEnc;
    private SecretKey ksMac;
    private byte[] ssc;
    private int selected;

    /** A TD3 passport of the given holder; its DG2 holds one face image, made from the holder's name. */
    public PassportChip(String documentNumber, String dateOfBirth, String dateOfExpiry, String surname, String givenNames,
                        String nationality, Gender gender) throws Exception {
        MRZInfo mrz = new MRZInfo("P", nationality, surname, givenNames, documentNumber, nationality, dateOfBirth,
                gender, dateOfExpiry, "");
        // The DG2 image bytes are a short text, not a decodable picture as on a real chip.
        face = ("\u00ff\u00d8face of " + givenNames + " " + surname).getBytes(StandardCharsets.ISO_8859_1);
        FaceImageInfo image = new FaceImageInfo(gender, FaceImageInfo.EyeColor.UNSPECIFIED, 0, 0, 0, new int[3], new int[3],
                FaceImageInfo.FACE_IMAGE_TYPE_BASIC, FaceImageInfo.IMAGE_COLOR_SPACE_RGB24, FaceImageInfo.SOURCE_TYPE_UNSPECIFIED,
                0, 0, new FaceImageInfo.FeaturePoint[0], 1, 1, new ByteArrayInputStream(face), face.length,
                FaceImageInfo.IMAGE_DATA_TYPE_JPEG);
        byte[] dg1 = new DG1File(mrz).getEncoded();
        byte[] dg2 = new DG2File(List.of(new FaceInfo(List.of(image)))).getEncoded();
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        Map<Integer, byte[]> hashes = Map.of(1, sha.digest(dg1), 2, sha.digest(dg2));
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        KeyPair pair = kpg.generateKeyPair();
        X500Name name = new X500Name("CN=Document Signer, C=" + nationality.substring(0, 2));
        // The Document Signer certificate is self-signed with a fresh key per chip and lasts one
        // day, unlike a real one, which a country's CSCA issues.
        X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
                BigInteger.ONE, new Date(), new Date(System.currentTimeMillis() + 86400000L), name, pair.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
        files.put(0x1E, new COMFile("1.7", "4.0.0", new int[]{LDSFile.EF_DG1_TAG, LDSFile.EF_DG2_TAG}).getEncoded());
        files.put(0x01, dg1);
        files.put(0x02, dg2);
        files.put(0x1D, new SODFile("SHA-256", "SHA256withRSA", hashes, pair.getPrivate(), cert).getEncoded());
        keySeed = Util.computeKeySeed(String.format("%-9s", documentNumber).replace(' ', '<'), dateOfBirth, dateOfExpiry, "SHA-1", true);
    }

    /** The face image DG2 holds. */
    public byte[] face() {
        return face.clone();
    }

    @Override
    public synchronized byte[] process(byte[] apdu) {
        try {
            if ((apdu[0] & 0x0C) == 0x0C && ksEnc != null) {
                return secure(apdu);
            }
            ksEnc = null;
            switch (apdu[1] & 0xFF) {
                // Any SELECT gets 9000 whatever it names, where a real chip answers 6A82 for an
                // unknown application.
                case 0xA4: // SELECT the applet
                    return OK;
                case 0x84: // GET CHALLENGE
                    rndIC = new byte[8];
                    RANDOM.nextBytes(rndIC);
                    return concat(rndIC, OK);
                case 0x82: // MUTUAL AUTHENTICATE
                    return mutualAuthenticate(Arrays.copyOfRange(apdu, 5, 5 + 40));
                default:
                    return new byte[]{0x6D, 0x00};
            }
        } catch (Exception e) {
            return new byte[]{0x6F, 0x00};
        }
    }

    private byte[] mutualAuthenticate(byte[] data) throws Exception {
        SecretKey kEnc = Util.deriveKey(keySeed, Util.ENC_MODE);
        SecretKey kMac = Util.deriveKey(keySeed, Util.MAC_MODE);
        byte[] eIFD = Arrays.copyOf(data, 32);
        if (rndIC == null || !Arrays.equals(mac(kMac, eIFD), Arrays.copyOfRange(data, 32, 40))) {
            return new byte[]{0x63, 0x00};
        }
        byte[] s = des(Cipher.DECRYPT_MODE, kEnc, eIFD);
        if (!Arrays.equals(Arrays.copyOfRange(s, 8, 16), rndIC)) {
            return new byte[]{0x63, 0x00};
        }
        byte[] rndIFD = Arrays.copyOf(s, 8);
        byte[] kIC = new byte[16];
        RANDOM.nextBytes(kIC);
        byte[] eIC = des(Cipher.ENCRYPT_MODE, kEnc, concat(rndIC, rndIFD, kIC));
        byte[] seed = new byte[16];
        for (int i = 0; i < 16; i++) {
            seed[i] = (byte) (s[16 + i] ^ kIC[i]);
        }
        ksEnc = Util.deriveKey(seed, Util.ENC_MODE);
        ksMac = Util.deriveKey(seed, Util.MAC_MODE);
        ssc = concat(Arrays.copyOfRange(rndIC, 4, 8), Arrays.copyOfRange(rndIFD, 4, 8));
        return concat(eIC, mac(kMac, eIC), OK);
    }

    /** A command under secure messaging: checks its MAC, runs it and wraps the answer. */
    private byte[] secure(byte[] apdu) throws Exception {
        increment();
        Map<Integer, byte[]> dos = new HashMap<>();
        ByteArrayOutputStream macInput = new ByteArrayOutputStream();
        macInput.write(ssc);
        macInput.write(Util.pad(Arrays.copyOf(apdu, 4), 8));
        for (int i = 5, end = 5 + (apdu[4] & 0xFF); i < end; ) {
            int tag = apdu[i] & 0xFF;
            int len = apdu[i + 1] & 0xFF;
            int head = 2;
            if (len == 0x81) {
                len = apdu[i + 2] & 0xFF;
                head = 3;
            }
            dos.put(tag, Arrays.copyOfRange(apdu, i + head, i + head + len));
            if (tag != 0x8E) {
                macInput.write(apdu, i, head + len);
            }
            i += head + len;
        }
        if (!dos.containsKey(0x8E) || !Arrays.equals(mac(ksMac, macInput.toByteArray()), dos.get(0x8E))) {
            ksEnc = null;
            return new byte[]{0x69, (byte) 0x88};
        }
        byte[] data = new byte[0];
        byte[] sw = OK;
        int le = dos.containsKey(0x97) ? dos.get(0x97)[dos.get(0x97).length - 1] & 0xFF : 0;
        // Only READ BINARY is served here, so a SELECT by file identifier under secure messaging
        // fails with 6D00.
        if ((apdu[1] & 0xFF) != 0xB0) {
            sw = new byte[]{0x6D, 0x00};
        } else {
            int p1 = apdu[2] & 0xFF;
            int offset = apdu[3] & 0xFF;
            if ((p1 & 0x80) != 0) {
                selected = p1 & 0x1F;
            } else {
                offset |= p1 << 8;
            }
            byte[] file = files.get(selected);
            if (file == null) {
                sw = new byte[]{0x6A, (byte) 0x82};
            } else if (offset > file.length) {
                sw = new byte[]{0x6B, 0x00};
            } else {
                data = Arrays.copyOfRange(file, offset, Math.min(file.length, offset + (le == 0 ? 256 : le)));
            }
        }
        increment();
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        if (data.length > 0) {
            answer.write(tlv(0x87, concat(new byte[]{1}, des(Cipher.ENCRYPT_MODE, ksEnc, Util.pad(data, 8)))));
        }
        answer.write(tlv(0x99, sw));
        answer.write(tlv(0x8E, mac(ksMac, concat(ssc, answer.toByteArray()))));
        answer.write(OK);
        return answer.toByteArray();
    }

    private void increment() {
        for (int i = ssc.length - 1; i >= 0 && ++ssc[i] == 0; i--) {
            // carry
        }
    }

    private static byte[] tlv(int tag, byte[] value) {
        byte[] len = value.length < 0x80 ? new byte[]{(byte) value.length} : new byte[]{(byte) 0x81, (byte) value.length};
        return concat(new byte[]{(byte) tag}, len, value);
    }

    private static byte[] des(int mode, SecretKey key, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("DESede/CBC/NoPadding");
        cipher.init(mode, key, new IvParameterSpec(new byte[8]));
        return cipher.doFinal(data);
    }

    private static byte[] mac(SecretKey key, byte[] data) {
        ISO9797Alg3Mac mac = new ISO9797Alg3Mac(new DESEngine(), new ISO7816d4Padding());
        mac.init(new KeyParameter(key.getEncoded()));
        mac.update(data, 0, data.length);
        byte[] out = new byte[8];
        mac.doFinal(out, 0);
        return out;
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            out.write(p, 0, p.length);
        }
        return out.toByteArray();
    }
}
