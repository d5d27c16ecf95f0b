/*
 * Pairs the raw string of one text operation and its font with the glyphs rendered from it, so the
 * text can be searched and rewritten. Glyph text is joined from the glyphs and cached until
 * another glyph arrives. Replacements are recorded as ranges of glyph tokens, then spliced into
 * the raw string and re-encoded through the font.
 */
package seltato;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

public class TextRun {
  private PdfFont font;
  
  private String text;
  
  private List<TextGlyph> glyphs;
  
  private List<Quad<CharPosition, CharPosition, String, String>> replacements;
  
  private String cachedText;
  
  private String lowerCaseText;
  
  public TextRun(String text, PdfFont font) {
    this.font = font;
    this.text = text;
    this.glyphs = new ArrayList<>(100);
  }
  
  public void addGlyph(TextGlyph glyph) {
    this.glyphs.add(glyph);
    this.cachedText = null;
  }
  
  public String getGlyphText() {
    if (this.cachedText == null)
      this.cachedText = this.glyphs.stream().map(String::valueOf).collect(Collectors.joining()); 
    return this.cachedText;
  }
  
  /**
   * Search resumes one character after each hit, so overlapping matches are all returned: "aa" in
   * "aaa" gives 0 and 1. Indexes refer to the joined glyph text, and callers use them as glyph
   * positions in getGlyphRange.
   */
  public List<Integer> findOccurrences(String lcPattern) {
    if (this.lowerCaseText == null)
      this.lowerCaseText = getGlyphText().toLowerCase(); 
    List<Integer> list = new ArrayList<>();
    int idx = getGlyphText().toLowerCase().indexOf(lcPattern);
    while (idx != -1) {
      list.add(Integer.valueOf(idx));
      idx = getGlyphText().toLowerCase().indexOf(lcPattern, idx + 1);
    } 
    return list;
  }
  
  public int indexOfText(String pattern) {
    return getGlyphText().indexOf(pattern);
  }
  
  /**
   * Only the first case-sensitive match is recorded, and a pattern that is not found is ignored.
   * The tokens of its first and last glyph carry the raw-text offsets that applyReplacements uses.
   */
  public void addReplacement(String pattern, String replacement) {
    int pos = indexOfText(pattern);
    if (pos < 0)
      return; 
    CharPosition start = this.glyphs.get(pos).getToken();
    CharPosition end = this.glyphs.get(pos + pattern.length() - 1).getToken();
    if (this.replacements == null)
      this.replacements = new ArrayList<>(); 
    this.replacements.add(Quad.of(start, end, pattern, replacement));
  }
  
  public boolean hasReplacements() {
    return CollectionUtils.isNotEmpty(this.replacements);
  }
  
  public void snapshotReplacements() {
    this.replacements = CollectionUtils.clear(this.replacements);
  }
  
  /**
   * Replacements are sorted by their start offset and must not overlap, since a start before the
   * cursor makes StringBuilder.append throw. Text between them is copied unchanged. Each
   * replacement is written hex-encoded in angle brackets when its first character was hex-encoded,
   * otherwise as character codes in parentheses. Copying resumes at the end token's offset plus
   * its length.
   */
  public String applyReplacements() {
    if (CollectionUtils.isNullOrEmpty(this.replacements))
      return this.text; 
    this.replacements.sort(Comparator.comparingInt(it -> it.getFirst().getTextOffset()));
    if (this.replacements
      .stream().anyMatch(it -> (it.getFirst().getRunNumber() != it.getSecond().getRunNumber())));
    StringBuilder sb = new StringBuilder();
    int cusrsor = 0;
    for (Quad<CharPosition, CharPosition, String, String> replacement : this.replacements) {
      sb.append(this.text, cusrsor, replacement.getFirst().getTextOffset());
      boolean wasEncoded = replacement.getFirst().isHexEncoded();
      if (replacement.getFirst().isHexEncoded() != replacement.getSecond().isHexEncoded())
        Logger.logWarning("The first charactrer of pattern is encoded differently than the last character of the pattern."); 
      String repl = StringUtils.normalize(replacement.getFourth());
      if (wasEncoded) {
        sb.append(StringUtils.wrap(this.font.toGlyphText(repl), '<', '>'));
      } else {
        sb.append(StringUtils.wrap(this.font.toCharCodes(repl), '(', ')'));
      } 
      cusrsor = replacement.getSecond().getTextOffset() + replacement.getSecond().getLength();
    } 
    sb.append(this.text.substring(cusrsor));
    return sb.toString();
  }
  
  public String getOriginalText() {
    return this.text;
  }
  
  public List<TextGlyph> getGlyphRange(int startingIndex, int length) {
    return this.glyphs.subList(startingIndex, startingIndex + length);
  }
  
  @Override
  public String toString() {
    return getGlyphText();
  }
  
  /**
   * Leaves the run with no glyphs, font or text, so it must not be used afterwards.
   */
  public void release() {
    snapshotReplacements();
    this.glyphs = CollectionUtils.clear(this.glyphs);
    this.font = null;
    this.text = null;
    this.cachedText = null;
  }
}
