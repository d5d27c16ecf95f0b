/*
 * An ArrayList of text annotations, built by copying every element of a given collection, either
 * directly or through the fromList factory.
 */
package seltato;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class AnnotationList extends ArrayList<TextAnnotation> {
  private static final long serialVersionUID = -8267446970754636927L;
  
  @NotNull
  public static AnnotationList fromList(List<TextAnnotation> list) {
    return new AnnotationList(list);
  }
  
  public AnnotationList(Collection<TextAnnotation> c) {
    addAll(c);
  }
}
