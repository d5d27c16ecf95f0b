/*
 * Collects the rendered glyphs, spaces and text runs of one page, groups the glyphs into words and
 * searches the page for text. A run must be added with addTextRun before the glyphs drawn from it,
 * since addCharacter attaches each glyph to the latest run. Grouping buckets glyphs into rows,
 * orders each row and splits it into words, which are cached and appended to the item list. Search
 * tries run text first and falls back to grouped words only when the runs give no hit.
 */
package seltato;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public class PageTextIndex {
  private final int pageIndex;
  
  private final int pageRotation;
  
  private final int pageHeight;
  
  private int itemCounter;
  
  private final List<LayoutNode> items;
  
  private final List<TextWord> words;
  
  public PageTextIndex(int pageIndex, int pageRotation, int pageHeight) {
    this.pageIndex = pageIndex;
    this.pageRotation = pageRotation;
    this.pageHeight = pageHeight;
    this.items = new ArrayList<>(4096);
    this.words = new ArrayList<>(796);
    this.textRuns = new ArrayList<>(512);
    this.itemCounter = 0;
  }
  
  /**
   * The glyph is attached to the most recently added run, and the token records that run's 1-based
   * number. With no run added yet, get(-1) throws IndexOutOfBoundsException.
   */
  public void addCharacter(Graphics2D graphics, Shape shape, CharPosition token) {
    TextGlyph glyph = new TextGlyph(toDeviceBounds(graphics, shape), this.itemCounter++, token);
    this.items.add(glyph);
    token.setRunNumber(this.textRuns.size());
    this.textRuns.get(token.getRunNumber() - 1).addGlyph(glyph);
  }
  
  public void addSpace(Graphics2D graphics, Shape shape) {
    LayoutNode glyph = new LayoutNode(toDeviceBounds(graphics, shape), this.itemCounter++);
    this.items.add(glyph);
  }
  
  /** Groups the glyphs of the page into words (see {@link #groupWords()}). */
  public void parse() {
    groupWords();
  }

  /**
   * Returns the cached words when any exist. Otherwise each glyph node gets a row from
   * RowAllocator, glyphs with a negative row are dropped, and layoutLine splits each row into
   * words. Rows sit in a HashMap, so words follow its iteration order rather than row number. The
   * words are also appended to items, so findItemsIn and getItems return them.
   */
  public List<TextWord> groupWords() {
    if (!this.words.isEmpty())
      return this.words; 
    Map<Integer, List<TextGlyph>> rows = new HashMap<>();
    RowAllocator rowAlloc = new RowAllocator();
    for (LayoutNode item : this.items) {
      // weight 2 marks glyph nodes
      if (item.weight != 2)
        continue; 
      int row = rowAlloc.assignRow(item.getBounds());
      if (row < 0)
        continue; 
      rows.computeIfAbsent(Integer.valueOf(row), key -> new ArrayList<>()).add((TextGlyph)item);
      item.setDepth(row);
    } 
    rows.entrySet().stream().forEach(it -> layoutLine(it.getKey(), it.getValue()));
    this.items.addAll(this.words);
    return this.words;
  }
  
  /**
   * First pass stacks overlapping glyphs into sub-lines: a non-space glyph for which
   * findOverlapping returns an earlier glyph takes that glyph's index plus one; any other glyph
   * after the first takes the last seen glyph's index. Glyphs are then ordered by sub-line and
   * horizontal center and read into words, which end at a space, at the last glyph, at a sub-line
   * change or at a gap.
   */
  private final void layoutLine(Integer rowNumber, List<TextGlyph> chars) {
    LinkedList<TextGlyph> overlapping = new LinkedList<>();
    for (TextGlyph item : chars) {
      TextGlyph overlapped = item.findOverlapping(overlapping);
      if (!item.isSpace() && overlapped != null) {
        item.setIndex(overlapped.getIndex() + 1);
      } else if (!overlapping.isEmpty()) {
        item.setIndex(overlapping.getLast().getIndex());
      } 
      overlapping.add(item);
    } 
    chars.sort(Comparator.comparingInt(TextGlyph::getIndex).thenComparingDouble(LayoutNode::getCenterX));
    int row = rowNumber.intValue();
    int size = chars.size();
    int wordIndex = 0;
    StringBuilder token = new StringBuilder();
    for (int i = 0; i < size; i++) {
      TextGlyph glyph = chars.get(i);
      if (glyph.isSpace()) {
        // wordIndex holds the position after the last flush, so the next word's glyph range starts
        // there; a space glyph falls inside the range of the word it ends.
        wordIndex = flushWord(token, row, wordIndex, i, chars);
        continue;
      } 
      token.append(glyph.getInitial());
      TextGlyph nextGlyph = (i == size - 1) ? null : chars.get(i + 1);
      if (nextGlyph == null || 
        isDifferentLine(glyph, nextGlyph) || 
        isGapBetween(glyph, nextGlyph))
        wordIndex = flushWord(token, row, wordIndex, i, chars); 
    } 
  }
  
  private final boolean isGapBetween(TextGlyph current, TextGlyph next) {
    if (current == null || next == null)
      return true; 
    if (next.isSpace())
      return false; 
    // The threshold is three glyph widths from the current glyph's left edge: x 10 and width 4
    // give 22, so a next glyph at x 23 starts a new word and one at x 22 does not.
    double charWidth = current.getBounds().getX() + 3.0D * current.getBounds().getWidth();
    return (charWidth < next.getBounds().getX());
  }
  
  private final boolean isDifferentLine(TextGlyph current, TextGlyph next) {
    if (current == null || next == null)
      return false; 
    return (current.getIndex() != next.getIndex());
  }
  
  /**
   * Returns i + 1 in both branches, so blank text still moves the start of the next range forward;
   * the builder is reset only when a word is stored.
   */
  private final int flushWord(StringBuilder word, int rowNumber, int prevCaretPosition, int i, List<TextGlyph> chars) {
    String token = word.toString().trim();
    if (StringUtils.isEmpty(token))
      return i + 1; 
    TextWord textWord = new TextWord(token, rowNumber, chars.subList(prevCaretPosition, i + 1));
    this.words.add(textWord);
    word.setLength(0);
    return i + 1;
  }
  
  /**
   * The query is lowercased, split on single spaces and stripped of blank pieces. One remaining
   * word searches as a word, several as a phrase. Empty input, or a query with no words left,
   * returns an empty list.
   */
  public List<TextLine> search(String text) {
    if (StringUtils.isEmpty(text))
      return Collections.emptyList(); 
    String lcText = text.toLowerCase();
    String[] words = StringUtils.removeBlank(lcText.split(" "));
    if (words == null || words.length == 0)
      return Collections.emptyList(); 
    if (words.length == 1)
      return searchSingleWord(lcText, words); 
    return searchPhrase(lcText, words);
  }
  
  @NotNull
  private final List<TextLine> searchSingleWord(String lcText, String[] words) {
    List<TextLine> list1 = findInRuns(lcText, words);
    if (!CollectionUtils.isNullOrEmpty(list1))
      return list1; 
    return searchWordList(lcText, words);
  }
  
  /**
   * Every occurrence in every run becomes a one-word TextLine built from the matching glyph range;
   * only words[0] is matched, and lcText is passed on as the full query.
   */
  @NotNull
  private final List<TextLine> findInRuns(String lcText, String[] words) {
    List<TextLine> list = new LinkedList<>();
    TextWord textWord = null;
    for (TextRun textRun : this.textRuns) {
      List<Integer> occurrences = textRun.findOccurrences(words[0]);
      if (occurrences.isEmpty())
        continue; 
      for (Integer start : occurrences) {
        List<TextGlyph> chars = textRun.getGlyphRange(start.intValue(), words[0].length());
        textWord = new TextWord(words[0], 0, chars);
        TextLine line = new TextLine(lcText, textWord);
        list.add(line);
      } 
    } 
    return list;
  }
  
  /**
   * Substring match: every grouped word whose lowercase text contains the query yields its own
   * line, so "cat" also matches "concatenate".
   */
  @NotNull
  private final List<TextLine> searchWordList(String lcText, String[] words) {
    List<TextLine> lines = new LinkedList<>();
    TextWord lastWord = null;
    List<TextWord> list = groupWords();
    for (TextWord word : list) {
      lastWord = word;
      if (lastWord != null && lastWord.getLowerCaseText() != null && lastWord.getLowerCaseText().contains(words[0])) {
        TextLine line = new TextLine(lcText, lastWord);
        lines.add(line);
      } 
    } 
    return lines;
  }
  
  @NotNull
  private final List<TextLine> searchPhrase(String lcText, String[] words) {
    List<TextLine> list1 = findPhraseInRuns(lcText, words);
    if (!CollectionUtils.isNullOrEmpty(list1))
      return list1; 
    return findPhraseInWords(lcText, words);
  }
  
  /**
   * For each occurrence of the first word, walks the runs character by character against the
   * space-joined phrase, ignoring case and moving to the next run when one ends. At each pattern
   * space, or at its last character, the finished word is cut from its run's glyphs. Example: run
   * "xfoo bar", phrase "foo bar": start 1; at the space charIdx is 4, so "foo" is glyphs 1..3; at
   * the final "r" charIdx is 7, so "bar" starts at 7 - 2 = 5. Lines, one per word, are added only
   * if every word was found.
   */
  @NotNull
  private final List<TextLine> findPhraseInRuns(String lcText, String[] words) {
    List<TextLine> lines = new LinkedList<>();
    for (int curRunIdx = 0; curRunIdx < this.textRuns.size(); curRunIdx++) {
      List<Integer> occurrences = this.textRuns.get(curRunIdx).findOccurrences(words[0]);
      if (!occurrences.isEmpty())
        for (Integer start : occurrences) {
          List<TextWord> foundWords = new ArrayList<>();
          int runIdx = curRunIdx;
          int wordIdx = 0;
          int charIdx = start.intValue();
          int patternIdx = 0;
          String pattern = String.join(" ", words);
          boolean matched = true;
          while (matched) {
            char nextChar = this.textRuns.get(runIdx).getGlyphText().charAt(charIdx);
            if (Character.toLowerCase(nextChar) == Character.toLowerCase(pattern.charAt(patternIdx))) {
              String wordText;
              List<TextGlyph> glyphs;
              int j = runIdx;
              int i = charIdx - words[wordIdx].length();
              if (pattern.charAt(patternIdx) == ' ' || patternIdx == pattern.length() - 1) {
                if (" ".equals(this.textRuns.get(runIdx).getGlyphText())) {
                  j = runIdx - 1;
                  i = 0;
                } 
                if (patternIdx == pattern.length() - 1)
                  i = charIdx - (words[wordIdx].length() - 1); 
                glyphs = this.textRuns.get(j).getGlyphRange(i, words[wordIdx].length());
                wordText = words[wordIdx];
                TextWord textWord = new TextWord(wordText, i, glyphs);
                foundWords.add(textWord);
                wordIdx++;
              } 
              charIdx++;
              patternIdx++;
              if (charIdx >= this.textRuns.get(runIdx).getGlyphText().length()) {
                runIdx++;
                charIdx = 0;
              } 
              if (patternIdx == pattern.length())
                break; 
              if (runIdx >= this.textRuns.size())
                break; 
              continue;
            } 
            matched = false;
          } 
          if (foundWords.size() == words.length)
            for (TextWord foundWord : foundWords)
              lines.add(new TextLine(lcText, foundWord));  
        }  
    } 
    return lines;
  }
  
  /**
   * Slides a window over the grouped words; each phrase word must be contained in the word at the
   * same offset. A match becomes one TextLine over the whole window and the scan jumps past it, so
   * matches never overlap.
   */
  @NotNull
  private final List<TextLine> findPhraseInWords(String lcText, String[] words) {
    List<TextLine> lines = new ArrayList<>();
    List<TextWord> textWords = groupWords();
    for (int i = 0; i < textWords.size(); ) {
      boolean matched = true;
      for (int j = 0; j < words.length; j++) {
        int idx = i + j;
        if (idx > textWords.size() - 1) {
          matched = false;
          break;
        } 
        TextWord textWord = textWords.get(idx);
        if (textWord == null || !textWord.getLowerCaseText().contains(words[j])) {
          matched = false;
          break;
        } 
      } 
      if (matched) {
        List<TextWord> foundWords = textWords.subList(i, i + words.length);
        lines.add(new TextLine(lcText, foundWords));
        i += words.length;
        continue;
      } 
      i++;
    } 
    return lines;
  }
  
  public List<LayoutNode> findItemsIn(Rectangle2D boundary) {
    return this.items.stream()
      .filter(item -> boundary.intersects(item.getBounds()))
      .collect(Collectors.toList());
  }
  
  private final List<TextRun> textRuns;
  
  public List<LayoutNode> getItems() {
    return this.items;
  }
  
  /**
   * Position comes only from the transform's translation and size from the shape's size times the
   * scale, so the shape's own x and y and any rotation or shear are ignored. Example: translate
   * (100, 200), scale 2 and a 5 by 10 shape give a 10 by 20 box at (100, 200).
   */
  private static Rectangle2D toDeviceBounds(Graphics2D graphics, Shape shape) {
    Rectangle2D bounds2d = shape.getBounds2D();
    AffineTransform txt = graphics.getTransform();
    return new Rectangle2D.Double(txt.getTranslateX(), txt.getTranslateY(), bounds2d
        .getWidth() * txt.getScaleX(), bounds2d.getHeight() * txt.getScaleY());
  }
  
  public int getPageIndex() {
    return this.pageIndex;
  }
  
  public int getPageRotation() {
    return this.pageRotation;
  }
  
  public int getPageHeight() {
    return this.pageHeight;
  }
  
  /**
   * Disposes every non-null item, clears the words and releases every run, leaving the index
   * empty; after new items are added, groupWords groups again from scratch.
   */
  public void sortItems() {
    CollectionUtils.forEachNonNullThenClear(this.items, LayoutNode::dispose);
    CollectionUtils.clear(this.words);
    CollectionUtils.forEachNonNullThenClear(this.textRuns, TextRun::release);
  }
  
  /**
   * Null text or font throws NullPointerException; glyphs added afterwards attach to this run.
   */
  public void addTextRun(@NotNull String text, @NotNull PdfFont font) {
    Objects.requireNonNull(text, "Cannot add new rendered text. tj command parameter are null.");
    Objects.requireNonNull(font, "Cannot add new rendered text. PDFFont is null.");
    this.textRuns.add(new TextRun(text, font));
  }
  
  public List<TextRun> getTextRuns() {
    return this.textRuns;
  }
}
