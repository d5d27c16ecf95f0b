/*
 * A positioned text annotation on a page: position, font size and alignment go to PdfSigPosition,
 * while the content and optional metadata such as author, timestamps, subject, URI, MIME type,
 * size and the locked and hidden flags are held here.
 */
package seltato;

import java.awt.geom.Rectangle2D;

public class TextAnnotation extends PdfSigPosition {
  private String content;
  
  private String author;
  
  /**
   * Boxed types let null mean not set; isLocked and isHidden then return null rather than false,
   * so unboxing their result directly throws NullPointerException.
   */
  private Boolean locked;
  
  private Long createdTime;
  
  private Long modifiedTime;
  
  private String subject;
  
  private String uri;
  
  private String mimeType;
  
  private Long size;
  
  private Boolean hidden;
  
  /**
   * Only the content is set here; every metadata field starts as null until its setter is called.
   */
  public TextAnnotation(PageTextIndex pageIndex, Rectangle2D box, float fontSize, HorizontalAlignment horizontalAlignment, VerticalAlignment verticalAlignment, String content) {
    super(pageIndex, box, fontSize, horizontalAlignment, verticalAlignment);
    this.content = content;
  }
  
  public String getContent() {
    return this.content;
  }
  
  public void setContent(String content) {
    this.content = content;
  }
  
  public String getAuthor() {
    return this.author;
  }
  
  public void setAuthor(String author) {
    this.author = author;
  }
  
  public void setLocked(Boolean locked) {
    this.locked = locked;
  }
  
  public Boolean isLocked() {
    return this.locked;
  }
  
  public void setCreatedTime(Long createdTime) {
    this.createdTime = createdTime;
  }
  
  public Long getCreatedTime() {
    return this.createdTime;
  }
  
  public void setModifiedTime(Long modifiedTime) {
    this.modifiedTime = modifiedTime;
  }
  
  public Long getModifiedTime() {
    return this.modifiedTime;
  }
  
  public void setSubject(String subject) {
    this.subject = subject;
  }
  
  public String getSubject() {
    return this.subject;
  }
  
  public void setSize(Long size) {
    this.size = size;
  }
  
  public Long getSize() {
    return this.size;
  }
  
  public String getUri() {
    return this.uri;
  }
  
  public void setUri(String uri) {
    this.uri = uri;
  }
  
  public String getMimeType() {
    return this.mimeType;
  }
  
  public void setMimeType(String mimeType) {
    this.mimeType = mimeType;
  }
  
  public Boolean isHidden() {
    return this.hidden;
  }
  
  public void setHidden(Boolean hidden) {
    this.hidden = hidden;
  }
}
