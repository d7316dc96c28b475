/*
 * Checks that HttpDataUtil.Decrypt undoes Encrypt. The decrypted payload must carry the caller's
 * params, the PrivateKey from UpdateModule, and a Signature equal to GetSign over its own NonceStr
 * and TimeStamp.
 */
package com.vector.update_app.utils;

import static org.junit.Assert.assertEquals;

import com.vector.update_app.UpdateModule;

import org.json.JSONObject;
import org.junit.Test;

import java.util.HashMap;

public class HttpDataUtilTest {

    @Test
    public void encryptSignsParamsAndDecryptReadsThemBack() throws Exception {
        // The payload picks up these static UpdateModule settings, so they are set before the
        // round trip.
        UpdateModule.iv = "abcdef9876543210";
        UpdateModule.PublicKey = "0123456789abcdef";
        UpdateModule.PrivateKey = "private";
        HashMap<String, String> params = new HashMap<>();
        params.put("RunTime", "demo");

        JSONObject sent = new JSONObject(HttpDataUtil.Decrypt(HttpDataUtil.Encrypt(params)));
        assertEquals("demo", sent.getString("RunTime"));
        assertEquals("private", sent.getString("PrivateKey"));
        assertEquals(HttpDataUtil.GetSign(sent.getString("NonceStr"), sent.getString("TimeStamp")),
                sent.getString("Signature"));
    }
}
