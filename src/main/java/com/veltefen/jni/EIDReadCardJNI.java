package com.veltefen.jni;

import android.nfc.tech.IsoDep;

import com.veltefen.idocr.card.AppConfig;
import com.veltefen.idocr.card.AppLog;
import com.veltefen.idocr.card.ByteUtils;
import com.veltefen.idocr.card.CryptoClient;
import com.veltefen.idocr.card.NfcReaderManager;

import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;

import java.util.Arrays;
/** The SDK's crypto and card bridge: SM4 (ECB, PKCS#7) with the shared key, APDUs to the ID card, eID data to the server. */
public class EIDReadCardJNI {
    private static final EIDReadCardJNI INSTANCE = new EIDReadCardJNI();

    public static EIDReadCardJNI getInstance() {
        return INSTANCE;
    }

    /** Sends an APDU to the ID card (connecting first when asked); an empty answer when it fails. */
    public byte[] apduFun(byte[] apdu, boolean connect) {
        try {
            IsoDep reader = NfcReaderManager.reader;
            if (connect && !reader.isConnected()) {
                reader.connect();
            }
            return reader.transceive(apdu);
        } catch (Exception e) {
            AppLog.logException(e);
            return new byte[0];
        }
    }

    /** SM4 of the hex data with the hex key, mode 1 encrypting and 0 decrypting; the hex result, or the error code -13009. */
    public String encryptJNI(String hexData, int mode, String key) {
        try {
            return ByteUtils.bytesToHex(sm4(mode == 1, ByteUtils.hexToBytes(key), ByteUtils.hexToBytes(hexData)));
        } catch (Exception e) {
            AppLog.logException(e);
            return "-13009";
        }
    }

    /** SM4 of the hex data with AppConfig.encryptKey, mode 1 encrypting and 0 decrypting; empty when it fails. */
    public byte[] SM4DecryptJNI(String hexData, int mode) {
        try {
            return sm4(mode == 1, ByteUtils.hexToBytes(AppConfig.encryptKey), ByteUtils.hexToBytes(hexData));
        } catch (Exception e) {
            AppLog.logException(e);
            return new byte[0];
        }
    }

    /** Sends the eID's hex data of the read AppConfig.reqId to the server; its answer, "" when not reached. */
    public String eidSendOUT(String hexData) {
        return CryptoClient.answer(CryptoClient.serverUrl("/auth/out?id=" + AppConfig.reqId), hexData);
    }

    private static byte[] sm4(boolean encrypt, byte[] key, byte[] data) throws Exception {
        PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(new SM4Engine(), new PKCS7Padding());
        cipher.init(encrypt, new KeyParameter(key));
        byte[] out = new byte[cipher.getOutputSize(data.length)];
        int n = cipher.processBytes(data, 0, data.length, out, 0);
        n += cipher.doFinal(out, n);
        return Arrays.copyOf(out, n);
    }
}
