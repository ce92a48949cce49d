package com.welbelix.solsaza;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.welbelix.solsaza";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 133;
  public static final String VERSION_NAME = "0.9.0-beta3.133";
  public static final Boolean BASIC_ONLY = false;
  public static final Boolean ENABLE_DIAGNOSTICS_SURFACES = true;
  public static final Boolean ENABLE_FIRST_RUN_ONBOARDING = true;
  public static final Boolean ENABLE_STRESS_FIXTURES = true;
  public static final Boolean PREMIUM_TEST_BUILD = true;
  public static final long PUBLIC_BASIC_EVALUATION_END_AT_EPOCH_MS = 1785560460000L;
  public static final long PREMIUM_TEST_EXPIRY_AT_EPOCH_MS = 1785560460000L;
  public static final String TEST_ASSUMED_USER_TIER = "PREMIUM";
  public static final Boolean SKIP_LEGAL_ACCEPTANCE_GATE = true;
  public static final String NIVO78_HOSTED_DOCUMENT_UPLOAD_URL = "http://127.0.0.1:8765/n78ops/api/v1/document.php";
  public static final String NIVO78_HOSTED_DOCUMENT_SESSION_URL = "http://127.0.0.1:8765/n78ops/api/v1/upload_session.php";
  public static final String NIVO78_DOC_UPLOAD_CLIENT_ID = "YOUR_CLIENT_ID";
  public static final String NIVO78_DOC_UPLOAD_CLIENT_SECRET = "YOUR_CLIENT_SECRET";
}
