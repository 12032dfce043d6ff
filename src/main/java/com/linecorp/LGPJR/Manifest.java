/*
 * Exposes the package's C2D_MESSAGE permission name as a constant.
 */
package com.linecorp.LGPJR;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.linecorp.LGPJR.permission.C2D_MESSAGE";
  }
}
