/*
 * Build version: CODE is compared in update checks, and NAME labels requests.
 */
package ru.fenlazo.app;

public final class Version {
  private Version() {}

  public static final int    CODE = 40;
  public static final String NAME = "1.6.17";
}
