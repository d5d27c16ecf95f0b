/*
 * Turns a page-based JSON source into a Document3 with one section per page index, and fills each
 * section with the string form of that page's text runs. Page indices are streamed into loadPage,
 * which reads each page from the source and, when caching is on, keeps it in a concurrent map. The
 * stream runs in parallel when the source is a SynchronizedJsonObject. When caching is off, each
 * page is sorted right after the consumer sees it; otherwise sorting waits for close, which drains
 * the cache through sortItems and then closes the source.
 */
package seltato;

import java.text.ParseException;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class BlockIndexer extends DataIndexer {

    private final AbstractJsonObject source;
    /**
     * Keyed by page index; a ConcurrentHashMap because loadPage may run from parallel stream
     * threads.
     */
    private ConcurrentMap<Integer, PageTextIndex> pageCache;
    /**
     * Defaults to false, so pages are neither cached nor left unsorted unless setCaching(true) is
     * called first.
     */
    private boolean cachingEnabled;

    static Document3 indexData(byte[] data) {
        BlockIndexer indexer = null;

        // A null array fails here with NullPointerException, before any indexer is built, so
        // finally has nothing to close.
        Objects.requireNonNull(data, "Cannot index data. Given data is null.");
        try {
            indexer = new BlockIndexer(data);
            return indexer.index();

        } catch (PdfException | ParseException e) {
            // Parse and PDF failures are logged and reported as a null document; the finally block
            // still closes the indexer if its constructor succeeded.
            Logger.logException(e);
            return null;
        }
        finally { if (indexer != null) indexer.close(); }
    }

    public BlockIndexer(byte[] data) throws ParseException, PdfException {
        this(new SynchronizedJsonObject(data));
    }

    public BlockIndexer(PdfDocument2 document) {
        this(new SynchronizedJsonObject(document));
    }

    /***
     * Creates an indexer that reads its pages from the given source.
     * <p></p>
     * @param source The JSON source object to be indexed into a structured document.
     *
     */
    public BlockIndexer(AbstractJsonObject source) {
        this.source = source;
        // Starts empty; pages enter it only through loadPage while caching is enabled.
        this.pageCache = new ConcurrentHashMap<>();
    }

    public int getCount() {
        return this.source.getPageCount();
    }

    public AbstractJsonObject getSource() {
        return this.source;
    }

    private Stream<? extends Number> streamOf(List<? extends Number> selection) {

        // A null or empty selection yields an empty stream, so no page is loaded.
        if (CollectionUtils.isNullOrEmpty(selection))
            return Stream.empty();

        // Only a SynchronizedJsonObject source is read from several threads at once; any other
        // source is read in list order on one thread.
        if (this.source instanceof SynchronizedJsonObject)
            return selection.parallelStream();
        else return selection.stream();
    }

    private Stream<PageTextIndex> pageStream(List<? extends Number> selection) {

        return streamOf(selection)
                .map(index -> this.loadPage(index.intValue()));
    }

    private List<Integer> allIndices() {
        return CollectionUtils.range(0, this.getCount());
    }

    /**
     * Build a Document object from the text of all pages of the source.
     *
     * @return the Document object with one section per page.
     */
    public Document3 index() {
        return buildDocument(allIndices());
    }

    public Document3 buildDocument(List<? extends Number> selection) {

        // The highest selected index sets the section count; for example [0, 3] gives 4 slots, and
        // slots 1 and 2 stay null. An empty selection makes getAsInt throw NoSuchElementException.
        int count = selection.stream().mapToInt(Number::intValue).max().getAsInt() + 1;

        DocumentBuilder builder
                = new DocumentBuilder(count, count);

        forEachPage(selection,
                page -> {
                    // Pages may arrive in any order from a parallel stream, so each one writes its
                    // own slot by index rather than appending.
                    Paragraph paragraph = builder.replaceSection(page.getPageIndex());

                    page.getTextRuns().forEach(runSpan -> paragraph.addString(runSpan.toString()));
                });

        // Runs once, after every selected page has been visited.
        this.source.reset();

        return builder.getDocument();
    }

    public void forEachPage(List<? extends Number> selection,
                            Consumer<PageTextIndex> consumer)
    {
        Consumer<PageTextIndex> action;
        // With caching on, pages stay unsorted in the cache until close sorts them.
        if (this.cachingEnabled)
            action = consumer;
        else action = consumer.andThen(PageTextIndex::sortItems);

        pageStream(selection).forEach(action);
    }

    public <R> List<R> flatMapPages(List<? extends Number> selection,
                                    Function<PageTextIndex, List<R>> mapper)
    {
        Function<PageTextIndex, List<R>> action;
        action = (PageTextIndex page) -> {

            List<R> values;
            values = mapper.apply(page);

            // Sorting happens after the mapper runs, so the mapper sees the page before sortItems
            // is applied.
            if (!this.cachingEnabled)
                page.sortItems();

            return values; };

        return pageStream(selection)
                .flatMap((page) -> action.apply(page).stream())
                .collect(Collectors.toList());
    }

    public PageTextIndex getCachedPage(int pageIndex) {
        return this.pageCache.get(pageIndex);
    }

    /**
     *  Loads the page at the given index from the text page source.
     * @param pageIndex The index of the requested page.
     * @return the loaded page.
     */
    private PageTextIndex loadPage(int pageIndex) {

        // A cache hit skips the source entirely, including any parse error the source would raise.
        PageTextIndex page = this.pageCache.get(pageIndex);
        if (page == null) {
            try { page = this.source.readPage(pageIndex); }

            catch (ParseException e) {
                Logger.logException(e);

                // A page that fails to parse becomes an empty placeholder with the same index and
                // is returned without being cached, so a later call reads the source again.
                page = new PageTextIndex(pageIndex,0,0);
                return page;
            }

            if (this.cachingEnabled)
                this.pageCache.put(pageIndex, page);
        }
        return page;
    }

    public void close() {
        // The drained map replaces the cache, and sortItems is passed in for the cached pages,
        // which forEachPage left unsorted while caching was on.
        this.pageCache = MapValues.drainMap(this.pageCache, PageTextIndex::sortItems);
        this.source.close();
    }

    public void setCaching(boolean flag) {
        // Takes effect for pages loaded after the call; pages already cached stay in the map.
        this.cachingEnabled = flag;
    }
}
