package ch.dranera.taporder;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ch.dranera.taporder";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 37;
  public static final String VERSION_NAME = "1.2.17";
  public static final boolean SIMULATED_TAP_TO_PAY = false;
  // Host of the backend WebSocket (wss://API_DOMAIN/ws).
  public static final String API_DOMAIN = "ws.dranera.ch";
}
