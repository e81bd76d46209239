package com.norritro.duo;

/**
 * Constantes de build propres à la variante Capacitor.
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.norritro.duo.cuisine";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "cuisine";
  public static final int VERSION_CODE = 5;
  public static final String VERSION_NAME = "1.4.0";
  public static final String DUO_API_URL = "https://api.pairing.example";
  public static final String DUO_VARIANT = "cuisine";
}
