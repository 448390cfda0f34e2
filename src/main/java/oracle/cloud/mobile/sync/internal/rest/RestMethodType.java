/*
 * Converts between the int method types a Request carries and HTTP verb strings, using each verb's
 * position in a single array.
 */
package oracle.cloud.mobile.sync.internal.rest;

import java.util.Arrays;

/**
 * The HTTP methods as the int types that a Request carries.
 */
public class RestMethodType {
  public static final int GET = 0;
  public static final int PUT = 1;
  public static final int POST = 2;
  public static final int DELETE = 3;
  public static final int PATCH = 4;

  /**
   * The order must match the constants, because each constant is its verb's index: POST = 2 picks
   * VERBS[2], which is "POST".
   */
  private static final String[] VERBS = {"GET", "PUT", "POST", "DELETE", "PATCH"};

  /**
   * A type outside 0 to 4 throws ArrayIndexOutOfBoundsException.
   */
  public static String getVerbFromType(int type) {
    return VERBS[type];
  }

  /**
   * Matching is exact and case-sensitive, so "get" or an unknown verb returns -1.
   */
  public static int getTypeFromVerb(String verb) {
    return Arrays.asList(VERBS).indexOf(verb);
  }
}
