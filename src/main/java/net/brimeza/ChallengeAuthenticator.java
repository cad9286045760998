package net.brimeza;

import javax.annotation.Nullable;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

/** Responds to authentication challenges. */
public interface ChallengeAuthenticator {
  /** An authenticator that makes no attempt to authenticate. */
  ChallengeAuthenticator NONE = new ChallengeAuthenticator() {
    // Returning null means the challenge cannot be met, so the challenged response is left as the
    // result.
    @Override public Request authenticate(Route route, Response response) {
      return null;
    }
  };

  /**
   * Returns a request that satisfies the challenge in {@code response}, or null if it cannot be
   * satisfied.
   */
  @Nullable Request authenticate(Route route, Response response);
}
