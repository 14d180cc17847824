/*
 * Android resource ID of an XML configuration resource, read through Resources.getXml.
 */
package com.belronia.libs.recover;

public final class R$xml {
    public static final int config_recover = 2132082692;
}
