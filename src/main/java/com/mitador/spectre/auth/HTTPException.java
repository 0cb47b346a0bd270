/*
 * Unchecked exception that carries an HTTP status code, thrown by AuthenticatedFetch.fetch for
 * unsuccessful responses.
 */
package com.mitador.spectre.auth;

public class HTTPException extends RuntimeException {
  private int code;
  private String message;
  public HTTPException(int code) {
    super(String.format("Error: %d", code));
    this.code = code;
  }
  public HTTPException(int code, String message) {
    super(String.format("Error: %d, %s", code, message));
    this.code = code;
    this.message = message;
  }

  public int getCode() {
    return code;
  }

  /**
   * Returns only the raw message from the two-argument constructor, or null for the one-argument
   * one; the formatted text passed to super is hidden.
   */
  @Override
  public String getMessage() {
    return message;
  }
}
