/*
 * Mutable holder for an object's content type, disposition, encoding and length. Each setter
 * returns this, so calls can be chained.
 */
package com.mitador.spectre.util;

public class ObjectMetadata {

  private String contentType = null;
  private String contentDisposition = null;
  private String contentEncoding = null;
  /**
   * -1 means no length was set; the string fields stay null until set.
   */
  private long contentLength = -1;

  public String getContentEncoding() {
    return contentEncoding;
  }

  public ObjectMetadata setContentEncoding(String contentEncoding) {
    this.contentEncoding = contentEncoding;
    return this;
  }

  public String getContentType() {
    return contentType;
  }

  public ObjectMetadata setContentType(String contentType) {
    this.contentType = contentType;
    return this;
  }

  public String getContentDisposition() {
    return contentDisposition;
  }

  public ObjectMetadata setContentDisposition(String contentDisposition) {
    this.contentDisposition = contentDisposition;
    return this;
  }

  public long getContentLength() {
    return contentLength;
  }

  public ObjectMetadata setContentLength(long contentLength) {
    this.contentLength = contentLength;
    return this;
  }
}
