/*
 * Keeps how a module settled the promise in public fields for tests to read, where React Native's
 * own promise passes the result to JS.
 */
package io.solbedor.development;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.WritableMap;

/**
 * The bridge's part of a promise: records how a module settled it, as JS would receive it.
 */
public class HostPromise implements Promise {
  public Object value;
  public String code;
  public String message;
  private boolean settled;

  /** Idles the main looper until the promise is settled. */
  public HostPromise await() throws Exception {
    HostApplication.idleUntil(() -> settled);
    return this;
  }

  @Override
  public void resolve(Object value) {
    this.value = value;
    settled = true;
  }

  @Override
  public void reject(String code, String message, Throwable throwable, WritableMap userInfo) {
    this.code = code;
    this.message = message != null ? message : throwable != null ? throwable.getMessage() : null;
    settled = true;
  }

  @Override public void reject(String code, String message) { reject(code, message, null, null); }
  @Override public void reject(String code, Throwable throwable) { reject(code, null, throwable, null); }
  @Override public void reject(String code, String message, Throwable throwable) { reject(code, message, throwable, null); }
  /**
   * A null code stays null here, whereas React Native's own promise puts a default code in its
   * place.
   */
  @Override public void reject(Throwable throwable) { reject(null, null, throwable, null); }
  @Override public void reject(Throwable throwable, WritableMap userInfo) { reject(null, null, throwable, userInfo); }
  @Override public void reject(String code, WritableMap userInfo) { reject(code, null, null, userInfo); }
  @Override public void reject(String code, Throwable throwable, WritableMap userInfo) { reject(code, null, throwable, userInfo); }
  @Override public void reject(String code, String message, WritableMap userInfo) { reject(code, message, null, userInfo); }
  @Override public void reject(String message) { reject(null, message, null, null); }
}
