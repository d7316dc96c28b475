/*
 * Builds and reads encrypted request payloads. GetAes, also reached through Encrypt, merges the
 * caller's parameters with a signature block and serializes the map to JSON. It then encrypts the
 * JSON with AES in CBC mode with PKCS5 padding and returns it as lowercase hex. The signature is
 * an uppercase SHA-1 hex digest over UpdateModule's key fields, a fresh nonce and the current time
 * in milliseconds. Decrypt reverses the path: it parses hex to bytes, decrypts under the same
 * PublicKey and IV from UpdateModule, and decodes the result as UTF-8.
 */
package com.vector.update_app.utils;

import com.vector.update_app.UpdateModule;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public class HttpDataUtil {
    private static String Algorithm = "AES";
    private static String AlgorithmProvider = "AES/CBC/PKCS5Padding";

    /**
     * Produces the raw encoding of a newly generated 256-bit AES key, which is 32 bytes.
     */
    public static byte[] generatorKey() throws NoSuchAlgorithmException {
        KeyGenerator kgen = KeyGenerator.getInstance(Algorithm);
        kgen.init(256);
        SecretKey secretKey = kgen.generateKey();
        byte[] byteKey = secretKey.getEncoded();
        return byteKey;
    }

    /**
     * AES in CBC mode needs a 16-byte IV, so UpdateModule.iv must encode to exactly 16 UTF-8 bytes
     * or cipher init throws InvalidAlgorithmParameterException.
     */
    public static IvParameterSpec getIv() throws UnsupportedEncodingException {
        byte[] ivData = UpdateModule.iv.getBytes("utf-8");
        IvParameterSpec iv = new IvParameterSpec(ivData);
        return iv;
    }

    /**
     * The key string's UTF-8 bytes are used directly as the AES key, so they must be 16, 24 or 32
     * bytes long or init throws InvalidKeyException. PKCS5 padding always adds 1 to 16 bytes, so
     * 20 bytes of text become 32 bytes of ciphertext.
     */
    public static byte[] encrypt(String text, String key) throws NoSuchAlgorithmException,
            NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException,
            UnsupportedEncodingException, InvalidAlgorithmParameterException {
        byte[] keyData = key.getBytes("utf-8");
        SecretKey secretKey = new SecretKeySpec(keyData, Algorithm);
        IvParameterSpec iv = getIv();
        byte[] bytesText = text.getBytes(Charset.forName("utf-8"));
        Cipher cipher = Cipher.getInstance(AlgorithmProvider);
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, iv);
        byte[] byteEncrypt = cipher.doFinal(bytesText);
        return byteEncrypt;
    }

    /**
     * The text is hex as produced by byteToHexString. Once parsed, its byte length must be a
     * multiple of 16, or doFinal throws IllegalBlockSizeException.
     */
    public static byte[] decrypt(String text, String key) throws Exception {

        byte[] keyData = key.getBytes("utf-8");
        SecretKey secretKey = new SecretKeySpec(keyData, Algorithm);
        IvParameterSpec iv = getIv();
        Cipher cipher = Cipher.getInstance(AlgorithmProvider);
        cipher.init(Cipher.DECRYPT_MODE, secretKey, iv);
        byte[] byteDecrypt = cipher.doFinal(hexStringToBytes(text));

        return byteDecrypt;
    }

    /**
     * The field order in the signed string is fixed, so the receiver must rebuild the identical
     * string to check the signature. The result is always 40 uppercase hex characters.
     */
    public static String GetSign(String nonceStr, String timestamp) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        String signParams = "PrivateKey=" + UpdateModule.PrivateKey + "&PublicKey=" + UpdateModule.PublicKey + "&NonceStr=" + nonceStr
                + "&TimeStamp=" + timestamp;
        String signature = sha1(signParams).toUpperCase();
        return signature;
    }

    public static String sha1(String input) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        MessageDigest digest = MessageDigest.getInstance("SHA1");
        byte[] bytes = digest.digest(input.getBytes("utf-8"));
        StringBuffer hexstr = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            // Adding 0x100 forces three hex digits, and substring(1) keeps the last two. For
            // example, byte 0x0A becomes 0x10A, which is "10a" and then "0a".
            hexstr.append(Integer.toString((bytes[i] & 0xFF) + 0x100, 16).substring(1));
        }
        return hexstr.toString();
    }

    public static String GetAes(HashMap mapParams) {
        // The nonce and timestamp are fresh on every call, so two calls with identical parameters
        // give different ciphertext.
        String nonceStr = RandomString(32);
        String timeStamp = String.valueOf(new Date().getTime());
        String signature = null;
        try {
            // If hashing throws, the stack trace is printed and signature stays null when it is
            // put into mapSign.
            signature = GetSign(nonceStr, timeStamp);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        Map<String, String> mapSign = new HashMap<>();
        mapSign.put("PrivateKey", UpdateModule.PrivateKey);
        mapSign.put("NonceStr", nonceStr);
        mapSign.put("TimeStamp", timeStamp);
        mapSign.put("Signature", signature);

        // mapSign is added second, so its four keys overwrite any caller parameter with the same
        // name.
        Map<String, String> mapAll = new HashMap<>();
        mapAll.putAll(mapParams);
        mapAll.putAll(mapSign);

        // If any step of encryption throws, its stack trace is printed and retStr is returned as
        // null.
        String enP = MapToString(mapAll);
        String retStr = null;
        try {
            byte[] enText = encrypt(enP, UpdateModule.PublicKey);
            retStr = byteToHexString(enText);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        }


        return retStr;
    }

    public static String MapToString(Map<String, String> mapParams) {
        JSONObject m2 = new JSONObject(mapParams);
        return m2.toString();
    }

    public static String RandomString(int length) {
        String str = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        Random random = new SecureRandom();
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < length; i++) {
            int num = random.nextInt(62);
            buf.append(str.charAt(num));
        }

        // Uppercasing happens after the characters are picked, so the output holds only uppercase
        // letters and digits.
        return buf.toString().toUpperCase();
    }

    public static String byteToHexString(byte[] bytesin) {
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < bytesin.length; i++) {
            // Masking with 0xFF maps negative bytes into 0 to 255. A single-digit value gets a
            // leading zero, so 0x05 becomes "05" and the output is always twice the input length.
            int v = bytesin[i] & 0xFF;
            String hv = Integer.toHexString(v);
            if (hv.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hv);
        }
        return stringBuilder.toString();
    }

    public static byte[] hexStringToBytes(String hexString) {
        // Uppercasing lets the lowercase hex from byteToHexString match charToByte's uppercase
        // lookup. Integer division drops an odd trailing character, so "abc" gives the single byte
        // 0xAB.
        hexString = hexString.toUpperCase();
        byte[] bytes;
        int length = hexString.length() / 2;
        char[] chars = hexString.toCharArray();
        bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            // high nibble from the first char, low nibble from the second
            int k = charToByte(chars[2 * i]) << 4;
            k |= charToByte(chars[2 * i + 1]);
            bytes[i] = (byte) k;
        }
        return bytes;
    }

    /**
     * Gives the character's position in the uppercase hex digit string, or -1 when the character
     * is not found there.
     */
    private static byte charToByte(char c) {
        byte b = (byte) "0123456789ABCDEF".indexOf(c);
        return b;
    }

    public static String Encrypt(HashMap mapParams) {
        return GetAes(mapParams);
    }

    public static String Decrypt(String str) {
        String sOut = "";
        try {
            byte[] dec = decrypt(str, UpdateModule.PublicKey);
            sOut = new String(dec, "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
            // Decryption failures are rethrown as IllegalArgumentException carrying the cause,
            // whereas GetAes returns null on failure.
            throw new IllegalArgumentException(e.toString(), e);
        }

        return sOut;
    }
}
