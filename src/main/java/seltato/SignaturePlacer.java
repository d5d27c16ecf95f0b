/*
 * Finds positions for signatures in a PDF by running placement methods over per-page text indexes
 * from a BlockIndexer, which is built from raw bytes or an open document. The place methods call
 * placeBest on each page, leaving the chosen and overall best positions inside each method, while
 * the find methods collect every candidate. Static helpers align candidates into rows, order
 * placement maps by page, then y, then x, and convert positions to maps; close releases the
 * indexer.
 */
package seltato;

import java.awt.geom.Rectangle2D;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.jetbrains.annotations.NotNull;

public class SignaturePlacer {
    /**
     * Splits the instruction into words, and the word count sets the batch size in alignByRows.
     */
    private static final Pattern WHITESPACE_PATTERN = Pattern.compile("\\s+");
    private BlockIndexer indexer;

    public SignaturePlacer(byte[] inputData) throws ParseException, PdfException {
        this.indexer = new BlockIndexer(inputData);
    }

    public SignaturePlacer(PdfDocument2 doc) {
        this.indexer = new BlockIndexer(doc);
    }

    public void placeOnPages(List<? extends Number> pages, PlacementMethod method) {
        if(method == null) {
            return;
        }

        // Duplicates are never allowed here, so each page's pick is remembered in the method, and
        // the overall best is read afterwards through method.getBest(). A null method does
        // nothing.
        Consumer<PageTextIndex> action = page -> method.placeBest(page, false);
        this.indexer.forEachPage(pages, action);
    }

    public void placeOnAllPages(PlacementMethod method) throws ParseException {
        List<? extends Number> pages = CollectionUtils.range(0, getPageCount());
        this.placeOnPages(pages, method);
    }

    public void placeOnPage(int pageIndex, PlacementMethod method) throws ParseException {
        List<? extends Number> pages = CollectionUtils.singleton(pageIndex);
        this.placeOnPages(pages, method);
    }

    public void placeAllMethods(Collection<? extends PlacementMethod> methods) {
        if(CollectionUtils.isNullOrEmpty(methods)) {
            return;
        }

        List<? extends Number> pages = CollectionUtils.range(0, getPageCount());
        Consumer<PageTextIndex> action = page -> {
            // Methods run per page in the collection's order, and each keeps its own used
            // positions, so two methods may still pick the same box. A null or empty collection
            // does nothing.
            for (PlacementMethod method : methods) {
                method.placeBest(page, false);
            }
        };
        this.indexer.forEachPage(pages, action);
    }

    public List<? extends PdfSigPosition> findMatches(Collection<? extends PlacementMethod> methods) {
        ArrayList<PdfSigPosition> positions = new ArrayList<>();

        if(CollectionUtils.isNullOrEmpty(methods)) {
            return positions;
        }

        List<? extends Number> pages = CollectionUtils.range(0, getPageCount());
        // Candidates are collected page by page and, within a page, method by method.
        Consumer<PageTextIndex> action = (page) -> {
            for (PlacementMethod method : methods) {
                positions.addAll(method.findCandidates(page));
            }
        };
        this.indexer.forEachPage(pages, action);

        return positions;
    }

    /**
     * Every candidate of one method on all pages, ordered by page.
     */
    public List<PdfSigPosition> findMatches(PlacementMethod method) throws ParseException {
        List<? extends PdfSigPosition> found = findOnAllPages(method);
        // findOnPages returns null only for a null method, which becomes an empty list here; the
        // result is always a new mutable list.
        return found == null ? new ArrayList<>() : new ArrayList<>(found);
    }

    public List<? extends PdfSigPosition> findOnPages(List<Integer> pages, PlacementMethod method) {
        if(method == null) {
            return null;
        }

        // Returns null for a null method instead of an empty list.
        return this.indexer.flatMapPages(pages, method::findCandidates);
    }

    public List<? extends PdfSigPosition> findOnPage(int pageIndex, PlacementMethod method) throws ParseException {
        List<Integer> pages = CollectionUtils.singleton(pageIndex);
        return findOnPages(pages, method);
    }

    public List<? extends PdfSigPosition> findOnAllPages(PlacementMethod method) throws ParseException {
        List<Integer> pages = CollectionUtils.range(0, getPageCount());
        return findOnPages(pages, method);
    }

    public void setCacheEnabled(boolean caching) {
        this.indexer.setCaching(caching);
    }

    public void close() {
        this.indexer.close();
    }

    public int getPageCount() {
        return this.indexer.getCount();
    }

    public PageTextIndex getPage(int index) {
        return this.indexer.getCachedPage(index);
    }

    public AbstractJsonObject getMetadata() {
        return this.indexer.getSource();
    }

    public AbstractJsonObject getContentIndex() {
        // Returns the same object as getMetadata.
        return this.indexer.getSource();
    }

    // Splits the candidates into batches sized by the word count of the instruction and aligns each batch row by row.
    public static void alignByRows(String instruction, List<? extends PdfSigPosition> candidates) {
        // Example: "sign here please" has three words, so seven candidates form (7 + 3 - 1) / 3 =
        // 3 batches of 3, 3 and 1.
        int size = WHITESPACE_PATTERN.split(instruction).length;
        int batchCount = (candidates.size() + size - 1) / size;
        List<List<? extends PdfSigPosition>> batches = IntStream.range(0, batchCount)
                .mapToObj(i -> candidates.subList(i * size, Math.min((i + 1) * size, candidates.size())))
                .collect(Collectors.toList());
        for (List<? extends PdfSigPosition> batch : batches) {
            Map<Integer, List<PdfSigPosition>> rows = groupIntoRows(batch);
            alignRowHeights(rows);
        }
    }

    // A position joins the first row whose first entry lies within 3 units of its y coordinate;
    // otherwise it starts a new row.
    private static Map<Integer, List<PdfSigPosition>> groupIntoRows(List<? extends PdfSigPosition> rowPackage) {
        double epsilon = 3.0;
        Map<Integer, List<PdfSigPosition>> rowGroups = new HashMap<>();

        for (PdfSigPosition placement : rowPackage) {
            Rectangle2D bounds = placement.getBounds();
            double y = bounds.getY();
            boolean added = false;

            for (Map.Entry<Integer, List<PdfSigPosition>> entry : rowGroups.entrySet()) {
                List<PdfSigPosition> rowPlacement = entry.getValue();
                // A new position is compared only with the first entry of each row. A row starting
                // at y 100 therefore accepts both 103 and 97, whose members then differ by 6.
                if (!rowPlacement.isEmpty()) {
                    Rectangle2D refBounds = rowPlacement.get(0).getBounds();
                    double delta = Math.abs(y - refBounds.getY());
                    if (delta <= epsilon) {
                        rowPlacement.add(placement);
                        added = true;
                        break;
                    }
                }
            }

            if (!added) {
                // Row keys are 0, 1, 2 and so on, in order of creation.
                int nextRowIndex = rowGroups.size();
                List<PdfSigPosition> placements = new ArrayList<>();
                placements.add(placement);
                rowGroups.put(nextRowIndex, placements);
            }
        }

        return rowGroups;
    }

    private static void alignRowHeights(Map<Integer, List<PdfSigPosition>> positions) {
        for (List<PdfSigPosition> rowPlacements : positions.values()) {
            double totalHeight = 0.0;
            double totalX = 0.0;
            for (PdfSigPosition position : rowPlacements) {
                totalHeight += position.getBounds().getHeight();
                totalX += position.getBounds().getY();
            }

            // Each row from groupIntoRows holds at least one entry, so the averages never divide
            // by zero.
            double avgHeight = totalHeight / rowPlacements.size();
            // avgX is the mean of the y coordinates: rows at y 100 and 102 with heights 10 and 14
            // get y 101 and height 12.
            double avgX = rowPlacements.isEmpty() ? 0.0 : totalX / rowPlacements.size();

            for (PdfSigPosition p : rowPlacements) {
                // Keeps each x and width, and sets y and height to the row averages on the
                // rectangle returned by getBounds.
                p.getBounds().setRect(p.getBounds().getX(), avgX, p.getBounds().getWidth(), avgHeight);
            }
        }
    }

    public static int comparePositions(Map<String, Object> a, Map<String, Object> b) {
        // Orders by page first, then by y, then by x, each floored to two decimals, so y 10.456
        // and 10.459 tie at 10.45 and x decides. The maps need the layout toPlacementMap builds,
        // with an Integer pageIndex and bounds held in a HashMap of doubles.
        int pageA = (int) a.get("pageIndex");
        int pageB = (int) b.get("pageIndex");
        if (pageA != pageB) {
            return Integer.compare(pageA, pageB);
        }

        HashMap<String, Double> boundsA = (HashMap<String, Double>) a.get("bounds");
        HashMap<String, Double> boundsB = (HashMap<String, Double>) b.get("bounds");

        double yA = boundsA.get("y");
        double yB = boundsB.get("y");
        double roundedYA = Math.floor(yA * 100) / 100;
        double roundedYB = Math.floor(yB * 100) / 100;
        if (roundedYA != roundedYB) {
            return Double.compare(roundedYA, roundedYB);
        }

        double xA = boundsA.get("x");
        double xB = boundsB.get("x");
        double roundedXA = Math.floor(xA * 100) / 100;
        double roundedXB = Math.floor(xB * 100) / 100;
        return Double.compare(roundedXA, roundedXB);
    }

    @NotNull
    public static Map<String, Object> toPlacementMap(PdfSigPosition position) {
        // Builds the layout comparePositions reads: bounds as x, y, w and h, plus pageIndex,
        // pageHeight and pageWidth.
        Map<String, Object> innerPlacementMap = new HashMap<>();

        Map<String, Object> boundsMap = new HashMap<>();
        Rectangle2D bounds = position.getBounds();
        boundsMap.put("x", bounds.getX());
        boundsMap.put("y", bounds.getY());
        boundsMap.put("w", bounds.getWidth());
        boundsMap.put("h", bounds.getHeight());

        innerPlacementMap.put("bounds", boundsMap);
        innerPlacementMap.put("pageIndex", position.getPage());
        innerPlacementMap.put("pageHeight", position.getPageHeight());
        innerPlacementMap.put("pageWidth", position.getPageWidth());

        return innerPlacementMap;
    }

    @NotNull
    public static Map<KeywordPlacement, Map<String, Object>> createSearchParams(String searchPhrase) {
        // Returns one entry, keyed by a new KeywordPlacement for the phrase, whose parameters are
        // searchphrase and pagemode "all". Keys compare by identity, because neither placement
        // class overrides equals.
        Map<String, Object> placementParams = new HashMap<>();
        placementParams.put("searchphrase", searchPhrase);
        placementParams.put("pagemode", "all");
        KeywordPlacement keywordMethod = new KeywordPlacement(searchPhrase);
        Map<KeywordPlacement, Map<String, Object>> placementListMap = new HashMap<>();
        placementListMap.put(keywordMethod, placementParams);

        return placementListMap;
    }
}
