/*
 * Stand-in for Jenkins core's hudson.util.Secret: holds the value, which Jenkins would keep
 * encrypted.
 */
package hudson.util;

import edu.umd.cs.findbugs.annotations.NonNull;

public final class Secret {
  private final String value;

  private Secret(String value) {
    this.value = value;
  }

  public static @NonNull Secret fromString(@NonNull String data) {
    // Kept exactly as given, whereas Jenkins core first tries to decrypt an encrypted value.
    return new Secret(data);
  }

  public @NonNull String getPlainText() {
    return value;
  }
}
