/*
 * Feeds NSLGCrypto.main one line on standard input and checks its printout: a six-digit code
 * encrypts to 18 hex digits and decrypts back, and other input gives empty results.
 */
package com.velmetia.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import org.junit.Test;

/** The NSLGCrypto command, fed on standard input. */
public class NSLGCryptoTest {

    /**
     * Swaps System.in and System.out for main and restores both in finally, even if main throws.
     */
    static String run(String input) {
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        try {
            System.setIn(new ByteArrayInputStream(input.getBytes()));
            System.setOut(new PrintStream(printed, true));
            NSLGCrypto.main(new String[0]);
        } finally {
            System.setIn(in);
            System.setOut(out);
        }
        return printed.toString();
    }

    @Test
    public void sixDigitCodesRoundTripAndOthersDoNot() {
        String out = run("907123\n");
        // (?s) lets .* match across the lines printed before the result.
        assertTrue(out, out.matches("(?s).*Encrypted: [0-9A-F]{18}\\s+Decrypted: 907123\\s+Samples match!\\s*"));
        out = run("12345\n");
        assertTrue(out, out.matches("(?s).*Encrypted: \\s+Decrypted: \\s+Samples don't match\\s*"));
        // A short hex string decrypts to the empty string.
        assertEquals("", NSLGCrypto.Decrypt("0000"));
    }
}
