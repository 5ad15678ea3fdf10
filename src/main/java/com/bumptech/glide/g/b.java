package com.bumptech.glide.g;

import com.bumptech.glide.load.Key;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;

/**
 * A basic {@link Key} object that just updates a digest based on a provided string signature.
 */
public class b implements Key {
    /**
     * Never null, so equals, hashCode and the disk cache digest can use it without checks.
     */
    private final String a;

    /**
     * Constructor takes a signature {@link String} to update the digest with when
     * {@link #updateDiskCacheKey(java.security.MessageDigest)} is called.
     *
     * @param signature A non-null {@link String} signature based on the object identity.
     */
    public b(String signature) {
        if (signature == null) {
            throw new NullPointerException("Signature cannot be null!");
        }
        this.a = signature;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        b that = (b) o;

        // Equality and hashCode both rest only on the signature text, so two instances built from
        // the same string are the same cache key.
        return this.a.equals(that.a);
    }

    @Override
    public int hashCode() {
        return a.hashCode();
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) throws UnsupportedEncodingException {
        // Fixed UTF-8 keeps the digest bytes independent of the device's default charset.
        messageDigest.update(a.getBytes("UTF-8"));
    }

    @Override
    public String toString() {
        return "StringSignature{" +
                "signature='" + a + '\'' +
                '}';
    }
}
