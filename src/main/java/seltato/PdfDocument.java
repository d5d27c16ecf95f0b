/*
 * Wraps a parsed PDF file, or builds a blank one, and collects new or changed objects so they can
 * be written as an incremental update. Changes go through createEntry and registerEntry into
 * xrefEntries, keyed by object number. getObject and fetchObject look in that map before the file,
 * so edited objects are found before stored ones. Page, font and form-field helpers build
 * dictionaries, register them and link them into the catalog's Pages tree and AcroForm. For a read
 * file, toBytes appends the encoded entries to the original bytes; for a new document, buildFile
 * serializes the whole file instead.
 */
package seltato;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Nullable;

import seltato.Fonts.StandardFont;

public class PdfDocument {

    /**
     * The underlying file that parses stored objects, hands out object numbers and encodes output;
     * a new document gets a fresh one in initNewDocument.
     */
    private PdfDocument2 file;

    /**
     * Trailer from the file's cross-reference data for a read file, or the trailer built in
     * initNewDocument.
     */
    private PdfDictionary trailer;

    /**
     * Document catalog resolved from the trailer's Root entry; page and form helpers attach their
     * changes to it.
     */
    private PdfDictionary root;

    /**
     * Pages made by addPage, in order, created on first use; in a new document it is the only page
     * source for getPageCount and getPageDictionaryAt.
     */
    private List<PdfDictionary> newPages;

    /**
     * Wrappers built by getPage, keyed by the page dictionary's object number, so a page with a
     * given number is wrapped once.
     */
    private HashMap<Integer, PdfFont> pageCache;

    /**
     * Font dictionaries by fontKey, so a standard font is created once per document and reused
     * across resource dictionaries.
     */
    private HashMap<String, PdfDictionary> fontCache;

    /**
     * Objects to write in the update, keyed by object number; registering a number again replaces
     * the entry but keeps its first insertion position.
     */
    private final LinkedHashMap<Integer, PdfReferenceSource> xrefEntries;

    /**
     * Full names of fields in the file plus those added by addFormFieldAt; loaded on first use by
     * getFieldNames.
     */
    private Set<String> fieldNames;

    /**
     * True only for the no-argument constructor; it switches registration, page count, page lookup
     * and buildFile to their new-document paths.
     */
    private final boolean newDocument;

    /**
     * Reads the trailer and catalog from the file and registers the catalog at once, so the
     * catalog is part of the update.
     */
    public PdfDocument(PdfDocument2 file) throws ParseException {

        this.file = file;

        this.trailer = file.objectTable.getXref().getTrailer();
        // The cast throws ClassCastException if Root does not resolve to a dictionary.
        this.root = (PdfDictionary) trailer.lookup("Root").resolve();

        this.xrefEntries = new LinkedHashMap<>();
        this.pageCache = new HashMap<>();
        this.fontCache = new HashMap<>();

        this.newDocument = false;

        addRoot();
    }

    public PdfDocument(byte[] data) throws ParseException, PdfException {

        this(new PdfDocument2(data));
    }

    /**
     * Starts a blank document whose file, trailer, catalog and empty page tree come from
     * initNewDocument.
     */
    public PdfDocument() {

        this.xrefEntries = new LinkedHashMap<>();
        this.pageCache = new HashMap<>();
        this.fontCache = new HashMap<>();

        this.newDocument = true;

        initNewDocument();
    }

    /**
     * Registers an object from another numbering by adding referenceStart to its own number and to
     * every indirect reference nested in it. Example: with referenceStart 100, object 5 is
     * registered as 105 and a nested reference to 7 becomes 107. The nested references are changed
     * in the passed object itself.
     */
    public int insertObject(PdfObject item, int referenceStart) {

        int reference = item.getObjectNumber() + referenceStart;

        boolean isPage = item.getClass() == PdfDictionary.class && ((PdfDictionary) item).isType("Page");

        // The shifted entry always gets generation 0.
        PdfReferenceSource referenceSource = new PdfReferenceSource(item, reference, 0);
        xrefEntries.put(referenceSource.getObjectNumber(), referenceSource);

        if (item.getClass() == PdfArray.class) {

            shiftArray((PdfArray) item, referenceStart, isPage);

        } else if (item.getClass() == PdfDictionary.class) {

            shiftDictionary((PdfDictionary) item, referenceStart, isPage);
        }

        return reference;
    }

    /**
     * Recursively walks nested dictionaries and arrays, adding referenceStart to each indirect
     * reference; null values are skipped, and the exact-class checks mean subclasses are not
     * walked.
     */
    private final void shiftDictionary(PdfDictionary dictionary, int referenceStart, boolean isPage) {

        for (String key : dictionary.getEntries().keySet()) {

            PdfBaseObject subitem = dictionary.get(key);
            if (subitem == null) {
                continue;
            }

            if (subitem.getClass() == PdfIndirectReference.class) {

                PdfIndirectReference reference = (PdfIndirectReference) subitem;
                reference.setObjectNumber(reference.getObjectNumber() + referenceStart);

            } else if (subitem.getClass() == PdfDictionary.class) {

                shiftDictionary((PdfDictionary) subitem, referenceStart, isPage);

            } else if (subitem.getClass() == PdfArray.class) {

                shiftArray((PdfArray) subitem, referenceStart, isPage);
            }
        }
    }

    /**
     * Same walk as shiftDictionary applied to array elements, so references at any nesting depth
     * get shifted.
     */
    private final void shiftArray(PdfArray array, int referenceStart, boolean isPage) {

        for (PdfBaseObject item : array) {

            if (item == null) {
                continue;
            }

            if (item.getClass() == PdfIndirectReference.class) {

                PdfIndirectReference reference = (PdfIndirectReference) item;
                reference.setObjectNumber(reference.getObjectNumber() + referenceStart);

            } else if (item.getClass() == PdfDictionary.class) {

                shiftDictionary((PdfDictionary) item, referenceStart, isPage);

            } else if (item.getClass() == PdfArray.class) {

                shiftArray((PdfArray) item, referenceStart, isPage);
            }
        }

    }

    public PdfReferenceSource createEntry(PdfObject object) {

        return createEntryWithOption(object, false);
    }

    /**
     * With ignoreStored true the object is stored again and takes a new number from the file even
     * if it already had one.
     */
    public PdfReferenceSource createEntryWithOption(PdfObject object, boolean ignoreStored) {

        PdfReferenceSource entry = new PdfReferenceSource(object);

        registerEntryWithOption(entry, ignoreStored);

        return entry;
    }

    public void registerEntry(PdfReferenceSource entry) {

        registerEntryWithOption(entry, false);
    }

    /**
     * Gives the entry an object number and, unless it was added straight to a new document's file,
     * records it in xrefEntries for the update.
     */
    public void registerEntryWithOption(PdfReferenceSource entry, boolean ignoreStored) {

        PdfObject item = entry.getObject();

        // In a new document an unnumbered entry becomes an object of the file itself and is not
        // put in xrefEntries, because buildFile writes the whole file.
        if (newDocument && entry.getObjectNumber() == 0) {

            PdfIndirectReference reference = file.addObject(item);
            entry.objectNumber = reference.getObjectNumber();
            entry.generation = reference.getGeneration();

        } else {

            // Unnumbered or forced objects get a number from storeObject; the entry copies number
            // and generation so it matches the map key.
            if (item.getObjectNumber() == 0 || ignoreStored) {
                file.storeObject(item);
                entry.objectNumber = entry.getObject().getObjectNumber();
                entry.generation = entry.getObject().getGeneration();
            }

            // A later registration of the same number overwrites this entry.
            xrefEntries.put(item.getObjectNumber(), entry);
        }
    }

    public void addRoot() {

        createEntry(getRoot());
    }

    public String addFont(PdfDictionary resources, StandardFont font) {

        return addFontWithOption(resources, font, false);
    }

    /**
     * Puts a standard font into a resource dictionary under its fontKey unless the key is already
     * there, and returns the key either way. For AcroForm resources the font is registered as its
     * own object and linked by reference; otherwise the dictionary is embedded inline. A cached
     * font first used inline is registered when a form later needs it and its number is still 0.
     */
    public String addFontWithOption(PdfDictionary resources, StandardFont font, boolean forAcroForm) {

        String key = fontKey(font);

        if (!resources.containsKey(key)) {

            try {

                PdfDictionary fontDictionary;
                if (fontCache.containsKey(key)) {

                    fontDictionary = fontCache.get(key);

                    if (forAcroForm && fontDictionary.getObjectNumber() == 0) {
                        createEntry(fontDictionary);
                    }

                } else {

                    fontDictionary = Fonts.createStandardFont(font, key, file);

                    if (forAcroForm) {
                        createEntry(fontDictionary);
                    }

                    fontCache.put(key, fontDictionary);
                }

                if (forAcroForm) {
                    resources.put(key, fontDictionary.toReference());
                } else {
                    resources.put(key, fontDictionary);
                }

            } catch (ParseException e) {

                // A parse failure is only logged; the key is still returned although nothing was
                // added.
                Logger.logError("Cannot add font '" + font.getPdfName() + "' to dictionary!");
            }
        }

        return key;
    }

    /**
     * Example: a font named /Helvetica whose hashCode is 42 gives the key Helvetica-42.
     */
    public static String fontKey(StandardFont font) {

        return StringUtils.remove(font.getPdfName(), '/') + "-" + font.hashCode();
    }

    /**
     * Digests 16 random salt bytes followed by the current time and free memory as text; the
     * result fills both ID entries of a new file and the second ID entry in updateFileId.
     */
    public static final byte[] generateDocumentId() {

        long now = System.currentTimeMillis();
        long free = Runtime.getRuntime().freeMemory();

        String value = now + "+" + free;

        byte[] salt = new byte[16];
        new Random().nextBytes(salt);

        Digest2 digest = new Digest2();
        digest.update(salt);

        return digest.digest(value.getBytes());
    }

    /**
     * Builds a page with MediaBox [0 0 width height], its own Font and XObject resource
     * dictionaries and an empty contents dictionary, then appends it to the catalog's Pages Kids
     * and resets Count. The page is registered before its keys are set; the entry holds the same
     * dictionary object, so later puts are still written.
     */
    public PdfDictionary addPage(int width, int height) {

        if (newPages == null) {
            newPages = new ArrayList<>();
        }

        PdfArray mediaBox = new PdfArray();
        mediaBox.add(PdfInteger.ZERO);
        mediaBox.add(PdfInteger.ZERO);
        mediaBox.add(new PdfInteger(width));
        mediaBox.add(new PdfInteger(height));

        PdfDictionary fonts = new PdfDictionary(file);
        PdfDictionary xobjects = new PdfDictionary(file);

        PdfDictionary resourcesDictionary = new PdfDictionary(file);

        // The resource dictionaries are registered first so toReference has a number to point at.
        resourcesDictionary.put("Font", createEntry(fonts).toReference());
        resourcesDictionary.put("XObject", createEntry(xobjects).toReference());

        PdfDictionary pageDictionary = new PdfDictionary(file);

        createEntry(pageDictionary);

        pageDictionary.put("Type", PdfName.PAGE);
        // Copies the catalog's Pages value, the link to the page tree, as the page's Parent.
        pageDictionary.put("Parent", root.get("Pages"));
        pageDictionary.put("MediaBox", mediaBox);
        pageDictionary.put("Resources", createEntry(resourcesDictionary).toReference());
        // The contents dictionary goes through file.addObject, not createEntry, so it is not put
        // in xrefEntries.
        pageDictionary.put("Contents", file.addObject(new PdfDictionary(file)));

        try {

            PdfDictionary pages = getTypedValue(root, "Pages", PdfDictionary.class);
            if (pages == null) {

                Logger.logError("Did not find a Pages dictionery in the document trailer.");

            } else {

                PdfArray kids = getTypedValue(pages, "Kids", PdfArray.class);
                if (kids == null) {

                    kids = new PdfArray();

                    pages.put("Kids", kids);
                }

                kids.add(pageDictionary.toReference());

                // Count follows the Kids size; example: a tree with two kids has Count 3 after
                // this page.
                pages.put("Count", new PdfInteger(kids.size()));

                // Pages is registered again so the changed Kids and Count are written.
                createEntry(pages);
            }

        } catch (ParseException e) {

            Logger.logException(e);
        }

        // The page is recorded even when it could not be linked into a page tree.
        newPages.add(pageDictionary);

        return pageDictionary;
    }

    /**
     * Places a widget field on its page with its rect as parent; a null field is ignored.
     */
    public void addFormField(WidgetField field) throws ParseException, PdfException {

        if (field == null) {
            return;
        }

        addFormFieldAt(field.toAnnotation(), field.getPageNumber(), field.getRect());
    }

    public void addFormFieldAt(FormField field, int page, PdfFieldParent parent) throws ParseException, PdfException {

        addFormFieldAt(field, page, parent, Boolean.FALSE);
    }

    /**
     * Ensures an AcroForm with DR resources and a DR Font dictionary, adds the field's font there,
     * creates the widget and lists its reference in both Fields and the page's Annots. A name
     * already in the file or added earlier throws PdfException; the name is recorded only after
     * everything else succeeded.
     */
    public void addFormFieldAt(FormField field, int page, PdfFieldParent parent, Boolean readonly)
            throws ParseException, PdfException {

        if (field == null) {
            return;
        }

        Set<String> names = getFieldNames();

        if (names.contains(field.getFieldName())) {
            throw new PdfException("A formfield with name '" + field.getFieldName()
                    + "' already exist in PDF document or was already added.");
        }

        boolean acroFormAdded = false;

        PdfDictionary pageDictionary = getPageDictionary(page);

        // A missing AcroForm, or one that is not a dictionary, is replaced by a new registered one
        // linked from the catalog.
        PdfDictionary acroForm = getTypedValue(getRoot(), "AcroForm", PdfDictionary.class);

        if (acroForm == null) {

            acroForm = new PdfDictionary(getFile());
            createEntry(acroForm);

            PdfIndirectReference reference = acroForm.toReference();
            getRoot().put("AcroForm", reference);

            acroFormAdded = true;
        }

        PdfDictionary formResources = getTypedValue(acroForm, "DR", PdfDictionary.class);
        if (formResources == null) {

            formResources = new PdfDictionary(getFile());
            createEntry(formResources);

            acroForm.put("DR", formResources.toReference());
        }

        PdfDictionary acroFormFonts = getTypedValue(formResources, "Font", PdfDictionary.class);
        if (acroFormFonts == null) {

            acroFormFonts = new PdfDictionary(getFile());
            createEntry(acroFormFonts);

            formResources.put("Font", acroFormFonts.toReference());
        }

        addFontWithOption(acroFormFonts, field.getFont(), true);

        PdfArray fields = getTypedValue(acroForm, "Fields", PdfArray.class);
        if (fields == null) {

            // A new Fields array is stored inline in the form dictionary.
            fields = new PdfArray();
        }

        // A newly created AcroForm is already registered, so it is only registered again when
        // an existing form gets a changed Fields array.
        if (!acroFormAdded) {
            createEntry(acroForm);
        }

        acroForm.put("Fields", fields);

        // Whether Annots is indirect decides what to register: an indirect array is its own
        // object, while an inline array is written only with its page.
        boolean hasAnnots = pageDictionary.isIndirect("Annots");

        PdfArray annots = getTypedValue(pageDictionary, "Annots", PdfArray.class);
        if (annots == null) {

            annots = new PdfArray();
            pageDictionary.put("Annots", annots);

            createEntry(pageDictionary);

        } else if (hasAnnots) {

            createEntry(annots);

        } else {

            createEntry(pageDictionary);
        }

        // The arrays are inside registered objects, and entries hold the same objects, so the
        // references added below still reach the output.
        PdfDictionary widget = field.createWidget(this, page, parent, readonly);

        fields.add(widget.toReference());

        annots.add(widget.toReference());

        names.add(field.getFieldName());
    }

    /**
     * Built from the file's fields on first call; addFormFieldAt adds to the same set, so repeats
     * within one session are caught too.
     */
    private final Set<String> getFieldNames() throws ParseException {

        if (fieldNames == null) {

            fieldNames = file.getFormFields().stream().map(FormField3::getFullName).collect(Collectors.toSet());
        }

        return fieldNames;
    }

    /**
     * A new document gets an A4 page if it has none and is reparsed from its full serialization; a
     * read file has the update appended to its bytes and is reparsed with its label kept.
     */
    public PdfDocument2 buildFile() throws ParseException, IOException, PdfException {

        if (newDocument) {

            PdfDictionary pages = getTypedValue(root, "Pages", PdfDictionary.class);
            PdfArray kids = getTypedValue(pages, "Kids", PdfArray.class);

            if (kids == null || kids.size() == 0) {

                // A4 in points
                addPage(595, 842);
            }

            return new PdfDocument2(file.toByteArray());
        }

        byte[] data = toBytes();

        PdfDocument2 written = new PdfDocument2(data);
        written.setName(file.getLabel());

        return written;
    }

    /**
     * Example: a 1000-byte file and a 300-byte update give 1300 bytes, the update starting at
     * offset 1000, which is the position handed to encodeNewObjects.
     */
    public byte[] toBytes() throws IOException, ParseException {

        int len = file.data.length;
        byte[] update = encodeNewObjects(len);

        final byte[] combined = new byte[len + update.length];
        System.arraycopy(file.data, 0, combined, 0, len);
        System.arraycopy(update, 0, combined, len, update.length);

        return combined;
    }

    /**
     * Registers the catalog again, then encodes all entries with the trailer, the root reference,
     * the start offset and the first non-negative cross-reference offset of the file.
     */
    public byte[] encodeNewObjects(int filePos) throws IOException, ParseException {

        Logger.logVerbose("Encoding new objects for new PDF document version.");

        long start = System.currentTimeMillis();

        PdfDictionary rootEntry = getRoot();

        PdfDictionary writeTrailer = getTrailer();

        createEntry(rootEntry);

        // get() throws NoSuchElementException when no offset is non-negative.
        Integer xrefPos = file.xrefOffsets.stream().filter(i -> i >= 0).findFirst().get();

        byte[] newObjects =
                file.encodeUpdate(xrefEntries, writeTrailer, rootEntry.toReference(), filePos, xrefPos);

        long elapsed = System.currentTimeMillis() - start;

        Logger.logVerbose("Encoding of new objects for new PDF document version took " + elapsed + "ms.");

        return newObjects;
    }

    /**
     * Creates a catalog, an info dictionary and an empty Pages tree as file objects, plus a
     * trailer that links them and holds a fresh ID twice. root must be set here, since addPage and
     * buildFile read it.
     */
    private final void initNewDocument() {

        file = new PdfDocument2();

        trailer = new PdfDictionary(file);

        PdfDictionary rootDictionary = new PdfDictionary(file);
        PdfDictionary infoDictionary = new PdfDictionary(file);
        PdfDictionary pageDictionary = new PdfDictionary(file);

        pageDictionary.put("Type", PdfName.PAGES);
        pageDictionary.put("Kids", new PdfArray());

        byte[] fileId = generateDocumentId();

        // addObject returns indirect references, so the trailer links the objects rather than
        // embedding them.
        trailer.put("Root", file.addObject(rootDictionary));
        trailer.put("Info", file.addObject(infoDictionary));
        trailer.put("ID", new PdfArray(fileId, fileId));

        rootDictionary.put("Type", PdfName.CATALOG);
        rootDictionary.put("Pages", file.addObject(pageDictionary));

        root = rootDictionary;

        infoDictionary.put("Creator", new PdfString("Example PDF Producer"));
        infoDictionary.put("Producer", new PdfString("Example PDF Producer"));

        Date now = new Date();

        infoDictionary.put("CreationDate", PdfDateUtils.toPdfDate(now));
        infoDictionary.put("ModDate", PdfDateUtils.toPdfDate(now));

        // The trailer is stored in the file last, after all its entries are set.
        file.storeObject(trailer);
    }

    public String getLabel() {

        return file.getLabel();
    }

    /**
     * The bytes of the file: the signed file once a signature was put in, else the file as read.
     */
    public byte[] getRawBytes() {

        return file.getRawBytes();
    }

    /**
     * The number of pages; in a new document the pages added so far.
     */
    public int getPageCount() throws ParseException {

        if (newDocument) {
            return newPages == null ? 0 : newPages.size();
        }

        return file.getPageCount();
    }

    /**
     * Frees the objects read from the file.
     */
    public void reset() {

        file.reset();
    }

    /**
     * Validates the file structure of the document as PDF/A ({@link PdfDocument2#checkPdfA(List)}).
     * The flags describe what the caller knows of the document; they are not read here.
     *
     * @param findings list the findings are added to, null to drop them
     * @return true when nothing was found; false too when the file cannot be read
     */
    public boolean validate(@Nullable List<ErrorInfo> findings, boolean repair, boolean valid, boolean broken) {
        List<ErrorInfo> errors = null == findings ? new ArrayList<>() : findings;
        try {
            return file.checkPdfA(errors);
        } catch (ParseException e) {
            errors.add(new ErrorInfo(0, "The file cannot be read: " + e.getMessage()));
            return false;
        }
    }

    public PdfDocument2 getFile() {

        return file;
    }

    public PdfDictionary getTrailer() {

        return trailer;
    }

    public PdfDictionary getRoot() {

        return root;
    }

    public PdfDictionary getAcroForm() {

        PdfDictionary form;

        try {

            form = getTypedValue(getRoot(), "AcroForm", PdfDictionary.class);

        } catch (ParseException e) {

            form = null;
        }

        return form;
    }

    /**
     * Returns the wrapper cached for the dictionary's object number, building it on first request;
     * dictionaries with the same number share one wrapper.
     */
    public PdfFont getPage(PdfDictionary pageDictionary) throws ParseException {

        Integer nr = pageDictionary.getObjectNumber();

        PdfFont page = pageCache.get(nr);
        if (page == null) {

            page = new PdfFont(getFile(), pageDictionary);
            pageCache.put(nr, page);
        }

        return page;
    }

    /**
     * Looks only in the update's entries; returns null when the number was not registered.
     */
    public PdfObject getObject(int reference) {

        PdfReferenceSource source = xrefEntries.get(Integer.valueOf(reference));
        if (source == null) {
            return null;
        }

        return source.getObject();
    }

    /**
     * A registered, possibly edited object is returned before the file's stored copy of the same
     * number.
     */
    public PdfObject fetchObject(int reference) throws ParseException {

        PdfObject sourceObject = getObject(reference);
        if (sourceObject == null) {

            sourceObject = file.getObject(reference);
        }

        return sourceObject;
    }

    /**
     * Resolves one level of indirection through fetchObject; direct values and missing keys come
     * back unchanged.
     */
    public PdfBaseObject getValue(PdfDictionary parent, String key) throws ParseException {

        PdfBaseObject value = parent.get(key);

        if (value != null && value.getClass() == PdfIndirectReference.class) {

            int reference = value.getObjectNumber();
            value = fetchObject(reference);
        }

        return value;
    }

    /**
     * Requires an exact class match, so a subclass of type yields null, as does a missing key.
     */
    @Nullable
    public <T extends PdfBaseObject> T getTypedValue(PdfDictionary base, String key, Class<T> type)
            throws ParseException {

        PdfBaseObject object = getValue(base, key);

        if (object == null || object.getClass() != type) {
            return null;
        }

        return (T) object;
    }

    /**
     * Replaces the second trailer ID with the document info's QR code image bytes if set, else
     * with a new generated ID that is then stored in the info. Nothing changes without an ID, for
     * linearized files, or unless ID is a two-element array whose second item is a hex string; on
     * change the trailer is registered.
     */
    public void updateFileId(DocumentInfo documentInfo) {

        PdfDictionary trailer = getTrailer();

        if (!trailer.containsKey("ID") || file.isLinearized()) {
            return;
        }

        PdfBaseObject idObject = trailer.get("ID");
        if (idObject.getClass() != PdfArray.class) {
            return;
        }

        if (((PdfArray) idObject).size() != 2 || ((PdfArray) idObject).get(1).getClass() != PdfHexString.class) {
            return;
        }

        if (documentInfo != null && documentInfo.getQrCodeImage() != null) {

            ((PdfArray) idObject).set(1, new PdfHexString(documentInfo.getQrCodeImage()));

        } else {

            byte[] newFileId = generateDocumentId();

            ((PdfArray) idObject).set(1, new PdfHexString(newFileId));

            if (documentInfo != null) {

                documentInfo.setQrCodeImage(newFileId);
            }
        }

        createEntry(trailer);
    }

    /**
     * The missing page's index is passed as the exception's error offset.
     */
    public PdfPage2 getPageObject(int index) throws ParseException {

        PdfPage2 object = getFile().getPage(index);
        if (object == null) {
            throw new ParseException(
                    "Cannot find page dictionary. PDF page object is null or number of pages is smaller than requested index.",
                    index);
        }

        return object;
    }

    /**
     * @param pageNr starts with 0
     */
    public PdfDictionary getPageDictionary(int pageNr) throws ParseException {

        return getPageDictionaryAt(pageNr, false);
    }

    /**
     * Zero-based. In a new document pages come from newPages; otherwise from the file, where
     * returnInstantly fetches the page by number so a registered, edited copy is returned before
     * the file's dictionary.
     */
    public PdfDictionary getPageDictionaryAt(int index, boolean returnInstantly) throws ParseException {

        if (newDocument) {

            if (newPages == null || newPages.size() <= index) {

                throw new ParseException(
                        "Cannot find page dictionary. New pages list is null or smaller than requested index.",
                        index);
            }

            return newPages.get(index);
        }

        PdfPage2 object = getFile().getPage(index);
        if (object == null) {
            throw new ParseException(
                    "Cannot find page dictionary. PDF page object is null or number of pages is smaller than requested index.",
                    index);
        }

        if (returnInstantly) {

            return (PdfDictionary) fetchObject(object.getObjectNumber());
        }

        return object.getDictionary();
    }

    public List<FormField3> getFormFields() throws ParseException {

        return file.getFormFields();
    }

    /**
     * Replaces placeholder text with values: the map's keys are searched in the page text, and
     * each page with matches gets its text runs rewritten as byte replacements in the contents
     * stream. Pages without a direct contents dictionary or without text-showing content parts are
     * skipped. On change a copied contents dictionary with the new data is registered, and so is
     * the page.
     */
    public void fillForm(Map<String, String> fields) throws ParseException, PdfException {

        if (MapValues.isMapEmpty(fields)) {
            return;
        }

        SignaturePlacer finder = new SignaturePlacer(file.getBytes());
        finder.setCacheEnabled(true);

        Map<Integer, List<TextAnnotation>> annotations = new HashMap<>();
        Map<Integer, Set<String>> keysForPage = new HashMap<>();

        // Empty keys are dropped before searching.
        List<KeywordPlacement> keywords =
                fields.keySet().stream().filter(StringUtils::isNotEmpty).map(KeywordPlacement::new).collect(Collectors.toList());

        @SuppressWarnings("unchecked")
        List<TextAnnotation> found = (List<TextAnnotation>) finder.findMatches(keywords);

        for (TextAnnotation annotation : found) {

            List<TextAnnotation> pageanno = annotations.computeIfAbsent(annotation.getPage(), k -> new ArrayList<>());

            pageanno.add(annotation);

            Set<String> pagekeys = keysForPage.computeIfAbsent(annotation.getPage(), k -> new HashSet<>());

            pagekeys.add(annotation.getContent());
        }

        Set<Map.Entry<Integer, Set<String>>> pageEntries = keysForPage.entrySet();
        for (Map.Entry<Integer, Set<String>> pageEntry : pageEntries) {

            int page = pageEntry.getKey();

            PdfDictionary dictionary = getPageDictionary(page);
            PdfDictionary contents = dictionary.getAs("Contents", PdfDictionary.class);

            if (contents == null) {
                continue;
            }

            PageTextIndex index = finder.getPage(page);

            // text showing operators Tj and TJ
            List<PdfContent> contentParts = finder.getContentIndex()
                    .find(page, t -> t.operator == 21610 || t.operator == 21578);

            if (CollectionUtils.isNullOrEmpty(contentParts)) {
                continue;
            }

            ListUtils.sort(contentParts);

            byte[] destination = contents.getData();

            boolean changed = false;

            for (TextRun run : index.getTextRuns()) {

                for (String key : pageEntry.getValue()) {

                    String value = fields.get(key);
                    run.addReplacement(key, value);
                }

                if (run.hasReplacements()) {

                    String from = run.getOriginalText();
                    String to = run.applyReplacements();

                    // Both texts are encoded as UTF-8 and replaced in the raw stream bytes, so a
                    // run changes only where that byte form appears in the stream.
                    byte[] fromBytes = from.getBytes(StandardCharsets.UTF_8);
                    byte[] toBytes = to.getBytes(StandardCharsets.UTF_8);

                    destination = ByteUtils.replace(destination, fromBytes, toBytes);
                    changed = true;
                }

                run.snapshotReplacements();
            }

            if (changed) {

                PdfDictionary update = contents.copy();

                update.setData(destination);

                createEntry(update);

                createEntry(dictionary);
            }
        }

    }

    /**
     * Returns data as is when it ends in LF (10) or CR (13), else a copy with CR appended; empty
     * data throws ArrayIndexOutOfBoundsException.
     */
    static byte[] appendNewline(byte[] data) {

        int len = data.length;

        byte lastByte = data[len - 1];
        if (lastByte == 10 || lastByte == 13) {
            return data;
        }

        byte[] newData = new byte[len + 1];
        System.arraycopy(data, 0, newData, 0, len);

        newData[newData.length - 1] = 13;

        return newData;
    }
}
