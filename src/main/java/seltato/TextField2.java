/*
 * Sets a text form field's value and rebuilds its visible appearance. setValue reads Rect and the
 * DA string, refits the font size to the rectangle, and finds a resource dictionary that holds the
 * DA font or a fallback font key. It then either builds a new appearance XObject or rewrites the
 * text operations inside the existing stream. If another text field shares that stream object, the
 * result is stored as a new copy so the other field keeps its look. Finally it sets V and DV and
 * registers the field dictionary.
 */
package seltato;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TextField2 extends FormField3 {
	/**
	 * A zero height (auto size in DA) becomes three quarters of the rect height, and the available
	 * width is the rect width minus both paddings, cut to int. A 100 by 20 rect with padding 1 on
	 * each side and DA size 0 fits the text into width 98 and height 15.
	 */
	public static float computeFontSize(float height, float paddingLeft, float paddingRight, PdfFieldParent rect,
			String text) {
		if (height == 0.0f)
			height = rect.height * 0.75f;

		return PdfStrings.fitFontSize(text, (int) (rect.width - (paddingLeft + paddingRight)), height);
	}
	
	public TextField2(PdfDictionary dictionary) throws ParseException
	{
		super(dictionary);
	}

	/**
	 * A rect height of 20 with a text height of 15 gives an offset of 2.5.
	 */
	public static float centerOffset(float textAreaHeight, PdfFieldParent rect) {
		return (rect.height - textAreaHeight) * 0.5f;
	}

	public void setValue(PdfDocument pdfDoc, String newValue) throws ParseException, PdfException
	{
		PdfBaseObject rectObj = pdfDoc.getValue(dictionary, "Rect");
		if (rectObj == null)
			throw new PdfException(
					"No Rect found while setting value of form textfield (" + getFullName() + ")");
		if (!(rectObj instanceof PdfArray)) {
			throw new PdfException(
					"Rect is not an array while setting value of form textfield (" + getFullName() + ")");
		}
		PdfFieldParent rect = PdfFieldParent.fromArray((PdfArray) rectObj);

		PdfBaseObject daObj = pdfDoc.getValue(dictionary, "DA");
		if (daObj == null) {
			daObj = pdfDoc.getValue(pdfDoc.getAcroForm(), "DA");
		}

		if (daObj == null) {
			throw new PdfException("No DA found while setting value of form textfield (" + getFullName() + ")");
		}

		if (!(daObj instanceof PdfValue)) {
			throw new PdfException("DA is not an string while setting value of form textfield (" + getFullName() + ")");
		}

		String da = ((PdfValue) daObj).textValue();
		// Tokens are split on spaces with empty ones dropped. The first token starting with a
		// slash is the font key and the next token is its size. A font token at the end throws
		// ArrayIndexOutOfBoundsException, and a non-numeric size throws NumberFormatException.
		String[] fontDa = Arrays.stream(da.split(" ")).filter(p -> !p.isEmpty()).toArray(String[]::new); // /Helv 0 Tf 0 g
		int fontDaFont = 0;
		int fontDaSize = 0;
		String pdfBoxFontKey = null;
		float fontSize = 0.0f;
		for (int i = 0; i < fontDa.length; i++) {
			String part = fontDa[i];
			if (part.startsWith("/")) {
				fontDaFont = i;
				fontDaSize = i + 1;

				pdfBoxFontKey = part.substring(1);
				fontSize = Float.valueOf(fontDa[fontDaSize]);
				break;
			}
		}

		if (pdfBoxFontKey == null) 
		{
			throw new PdfException(
					"DA has no font key while setting value of form textfield (" + getFullName() + ")");
		}

		float padding = 1.0f;
		float newFontSize = computeFontSize(fontSize, padding, padding, rect, newValue);
		float yPos = centerOffset(newFontSize, rect);
		// The fitted size is written back into the DA tokens, so the font operator in the built
		// stream uses it.
		fontDa[fontDaSize] = String.valueOf(newFontSize);

		// This escaped literal string is used unless a font is found below, which replaces it with
		// glyph text.
		String pdfBoxContentText = "(" + PdfEncryption.escapeString(newValue) + ")";

		// When no DR holds the DA font, a fallback key is substituted into the DA tokens and
		// resources are looked up again. A PdfException from that fallback is logged and
		// swallowed, which leaves resources null and the literal text in use.
		PdfDictionary pdfBoxResources = findDefaultResources(pdfDoc, pdfBoxFontKey);
		if( pdfBoxResources == null)
		{
			try
			{
				pdfBoxFontKey = findFallbackFontKey(pdfDoc);
				if (pdfBoxFontKey == null)
				{
					throw new PdfException("Cannot find a fallback font key while setting value of form textfield (\""+getFullName()+"\")");
				}
				
				//Use this font-key in the da-string
				fontDa[fontDaFont] = "/" + pdfBoxFontKey;
				
				pdfBoxResources = findDefaultResources(pdfDoc, pdfBoxFontKey);
				
			}
			catch (PdfException e)
			{
				Logger.logException(e);
			}
		}
			
		
		PdfFont font = null;

		if (pdfBoxResources != null)
		{
			PdfBaseObject fontDic = pdfDoc.getValue(pdfBoxResources, "Font");
			PdfBaseObject fontObj = pdfDoc.getValue((PdfDictionary) fontDic, pdfBoxFontKey);
			font = pdfDoc.getPage((PdfDictionary) fontObj);

			pdfBoxContentText = font.toGlyphText(newValue);
		}
		
		StringBuilder appearance = new StringBuilder();
		
		// Multiline fields are drawn by AppearanceStreamBuilder with fixed border width 1, font
		// size 5 and margin 10, and they ignore the DA tokens. Single-line fields use
		// buildContentStream.
		if (isMultiline())
		{	
			float borderWidth = 1;
			float fontSize2 = 5;
			float textMargin = 10;
			
			String fontFamily = font == null ? null : font.getBaseFontName();
			
			appearance.append(AppearanceStreamBuilder.buildAppearance(newValue, rect, borderWidth, fontSize2, textMargin, fontFamily, null));
		}
		else
		{
			appearance.append(buildContentStream(pdfBoxContentText, rect, padding, yPos, fontDa));
		}

		PdfDictionary appearanceDic = pdfDoc.getTypedValue(dictionary, "AP", PdfDictionary.class);
		
		PdfDictionary streamDic;

		if (appearanceDic != null) 
		{
			streamDic = pdfDoc.getTypedValue(appearanceDic, "N", PdfDictionary.class);
		} 
		else
		{
			streamDic = null;
		}
		
		// A fresh appearance is built when AP or N is missing, when N has no stream data, or when
		// the field's SSCF entry is true.
		if (appearanceDic == null || streamDic == null)
		{
			appearanceDic = createAppearance(pdfDoc, rect, pdfBoxResources, appearance);
			dictionary.put("AP", appearanceDic);
		} 
		else 
		{
			byte[] sourceStream = streamDic.getStreamData();
			PdfBaseObject sscf = dictionary.get("SSCF");
			
			if (sourceStream == null || sscf instanceof PdfBoolean && ((PdfBoolean) sscf).booleanValue()) 
			{
				appearanceDic = createAppearance(pdfDoc, rect, pdfBoxResources, appearance);
				dictionary.put("AP", appearanceDic);
			}
			else
			{
				// The old stream is parsed into operations. The first text-showing operation is
				// replaced by the new text and every later one is dropped. When the stream has
				// none, the new appearance is appended after the old stream bytes instead.
				List<ContentOperation> parts = ListUtils.parse(sourceStream);
				
				// Instructions for drawing the text (Tj)
				ContentOperation newContent = new ContentOperation(21610, pdfBoxContentText.getBytes(StandardCharsets.UTF_8));
				
				// Try to replace the existing Tj-operation.
				List<ContentOperation> replaced = new ArrayList<>(parts.size());
				
				boolean handled = false;
				
				for (final ContentOperation op : parts)
				{
					if (op.opcode==21610 || op.opcode==21578)//Tj / TJ
					{
						if (!handled)
						{
							replaced.add(newContent);
							handled=true;
						}
					}
					else
					{
						replaced.add(op);
					}
				}
				
				parts.clear();
				
				if (!handled)
				{
					appearance.insert(0, new String(sourceStream, StandardCharsets.UTF_8));
				}
				else
				{
					String out = ListUtils.serialize(replaced);
					appearance = new StringBuilder(out);
				}
			}
			
			streamDic.setStreamData(appearance.toString().getBytes(StandardCharsets.UTF_8), true);
			
			// Check whether another text field shares this appearance stream
			boolean found = false;
			// Any other Tx field with a different full name whose N has the same object number
			// shares this stream.
			for (FormField3 other : pdfDoc.getFormFields())
			{
				if (!other.hasType("Tx")) 
				{
					continue;
				}
				
				if (other.getFullName().equals(this.getFullName()))
				{
					continue;
				}
				
				PdfBaseObject normalAppearance = other.getNormalAppearance();
			
				if (normalAppearance != null)
				{
					if (normalAppearance.getObjectNumber() == streamDic.getObjectNumber())
					{
						found = true;
						break;
					}
				}
			}
			
			// For a shared stream, this field's AP gets a registered copy as N and the AP
			// dictionary is registered; otherwise the stream is updated in place.
			if (found) {
				PdfReferenceSource entry = pdfDoc.createEntryWithOption(streamDic.copy(), true);
				appearanceDic.put("N", new PdfIndirectReference(entry));
				pdfDoc.createEntry(appearanceDic);
			}
			else
			{
				pdfDoc.createEntry(streamDic);
			}
		}

		// V and DV both receive the new value.
		dictionary.put("V", new PdfString(newValue));
		dictionary.put("DV", new PdfString(newValue));
		pdfDoc.createEntry(dictionary);
	}

	/**
	 * Clips drawing to the rect at the origin, places the text matrix at (padding, centerOffset),
	 * then emits the DA tokens and the text shown with Tj.
	 */
	private final StringBuilder buildContentStream(String pdfBoxContentText, PdfFieldParent rect, float padding,
			float centerOffset, String[] fontDa) {
		StringBuilder appearance = new StringBuilder();
		// ISO 32000-2:2017(E) 14.6 Marked content
		appearance.append("/Tx BMC\n");

		// ISO 32000-2:2017(E) 8.5.2 Path construction operators and ISO 32000-2:2017(E)
		// 8.5.3 Path painting operators
		appearance.append("q\n");
		appearance.append("0 0 ").append(rect.width).append(" ").append(rect.height).append(" re\n");
		appearance.append("W\n");
		appearance.append("n\n");

		// ISO 32000-2:2017(E) 9.4 Text objects
		appearance.append("BT\n");
		appearance.append("1 0 0 1 ").append(padding).append(" ").append(centerOffset).append(" Tm").append("\n");
		appearance.append(String.join(" ", fontDa)).append("\n");
		appearance.append(pdfBoxContentText).append(" Tj\n");
		appearance.append("ET\n");

		// ISO 32000-2:2017(E) 8.4.4 Graphics state operators
		appearance.append("Q\n");

		// ISO 32000-2:2017(E) 14.6 Marked content
		appearance.append("EMC\n");

		return appearance;
	}

	/**
	 * Builds a form XObject with a BBox of the rect size at the origin, an identity matrix and a
	 * copy of the found resources. It registers the XObject and returns a new AP dictionary whose
	 * N refers to it; the caller stores that dictionary as AP.
	 */
	private final PdfDictionary createAppearance(PdfDocument pdfDoc, PdfFieldParent rect, PdfDictionary pdfBoxResources,
			StringBuilder appearance) throws ParseException {
		PdfDictionary appearanceDic = new PdfDictionary(pdfDoc.getFile());

		PdfDictionary streamDic = new PdfDictionary(pdfDoc.getFile()); // Form XObject
		streamDic.put("BBox", new PdfArray(new PdfFieldParent(0.0f, 0.0f, rect.width, rect.height).toArray()));
		streamDic.put("Matrix", new PdfArray(new int[] { 1, 0, 0, 1, 0, 0 }));
		streamDic.put("Resources", PdfDictionary.copyOf(pdfBoxResources));
		streamDic.put("Subtype", PdfName.FORM);
		streamDic.put("Type", PdfName.XOBJECT);
		streamDic.setStreamData(appearance.toString().getBytes(StandardCharsets.UTF_8), true);

		PdfReferenceSource entryToFree = pdfDoc.createEntry(streamDic);
		appearanceDic.put("N", new PdfIndirectReference(entryToFree));

		return appearanceDic;
	}

	
	/**
	 * Multiline is Ff bit 13, the value 4096.
	 */
	public boolean isMultiline()
	{
		return hasFlag(1 << 12);
	}

	
	/**
	 * DR is searched in this order: the field's own DR, then the AcroForm's DR, then the Resources
	 * of the first AP entry that has them. It throws when none is found or the result is not a
	 * dictionary. If that DR lacks the font key, the AcroForm's DR is tried, and the method
	 * returns null when it lacks the key too.
	 */
	private final PdfDictionary findDefaultResources(PdfDocument pdfDoc, String pdfBoxFontKey) throws ParseException, PdfException
	{
		PdfBaseObject stylesObj = dictionary.resolve("DR");
		if (stylesObj == null) {
			stylesObj = pdfDoc.getValue(pdfDoc.getAcroForm(), "DR");
		}

		if (stylesObj == null) {
			Logger.logVerbose("Couldn't find DR while setting value of form textfield (" + getFullName()
					+ "). Trying to search for existing resources in AP");
			PdfDictionary apDict = dictionary.getTyped("AP", PdfDictionary.class);
			if (apDict != null) {
				for (String s : apDict.getKeys()) {
					PdfDictionary dict = apDict.getTyped(s, PdfDictionary.class);
					if (dict != null) {
						PdfDictionary res = dict.getTyped("Resources", PdfDictionary.class);
						if (res != null) {
							stylesObj = res;
							break;
						}
					}
				}
			}

		}

		if (stylesObj == null) {
			throw new PdfException(
					"No DR found while setting value of form textfield (" + getFullName() + ")");
		}

		if (!(stylesObj instanceof PdfDictionary)) {
			throw new PdfException(
					"DR is not a dictionary while setting value of form textfield (" + getFullName() + ")");
		}

		if (!hasFontKey(pdfDoc, (PdfDictionary) stylesObj, pdfBoxFontKey)) {
			stylesObj = pdfDoc.getValue(pdfDoc.getAcroForm(), "DR");
		}

		if (stylesObj instanceof PdfDictionary && hasFontKey(pdfDoc, (PdfDictionary) stylesObj, pdfBoxFontKey)) {
			return (PdfDictionary) stylesObj;
		}

		Logger.logVerbose("Cannot find a DR with font key \"" + pdfBoxFontKey
				+ "\" while setting value of form textfield (" + getFullName() + ")");
		return null;

	}

	/**
	 * Uses the same DR search as findDefaultResources and returns the first font key found. When
	 * that DR has no fonts it falls back to the AcroForm's DR, and it throws if that one has none
	 * either.
	 */
	private final String findFallbackFontKey(PdfDocument pdfDoc) throws ParseException, PdfException {
		PdfBaseObject stylesObj = dictionary.resolve("DR");
		if (stylesObj == null) {
			stylesObj = pdfDoc.getValue(pdfDoc.getAcroForm(), "DR");
		}

		if (stylesObj == null) {
			Logger.logVerbose("Couldn't find DR while setting value of form textfield (" + getFullName()
					+ "). Trying to search for existing resources in AP");
			PdfDictionary apDict = dictionary.getTyped("AP", PdfDictionary.class);
			if (apDict != null) {
				for (String s : apDict.getKeys()) {
					PdfDictionary dict = apDict.getTyped(s, PdfDictionary.class);
					if (dict != null) {
						PdfDictionary res = dict.getTyped("Resources", PdfDictionary.class);
						if (res != null) {
							stylesObj = res;
							break;
						}
					}
				}
			}

		}

		if (stylesObj == null) {
			throw new PdfException(
					"No DR found while setting value of form textfield (" + getFullName() + ")");
		}

		if (!(stylesObj instanceof PdfDictionary)) {
			throw new PdfException(
					"DR is not a dictionary while setting value of form textfield (" + getFullName() + ")");
		}
		List<String> fontKeys = getFontKeys(pdfDoc, (PdfDictionary) stylesObj);

		if (fontKeys.isEmpty()) {
			stylesObj = pdfDoc.getValue(pdfDoc.getAcroForm(), "DR");
			if (!(stylesObj instanceof PdfDictionary)) {
				throw new PdfException(
						"DR is not a dictionary while searching for a fallback font-key and setting the value of form textfield ("
								+ getFullName() + ")");
			}

			fontKeys = getFontKeys(pdfDoc, (PdfDictionary) stylesObj);

			if (fontKeys.isEmpty()) {
				throw new PdfException(
						"Cannot find a DR with a font key while searching for a fallback font-key and setting the value of form textfield ("
								+ getFullName() + ")");
			}
		}

		return fontKeys.get(0);
	}

	/**
	 * Returns an empty list when there is no Font entry or Font is not a dictionary.
	 */
	private static List<String> getFontKeys(PdfDocument pdfDoc, PdfDictionary stylesObj) throws ParseException {
		if (!stylesObj.containsKey("Font"))
			return new ArrayList<>();

		PdfBaseObject fontDic = pdfDoc.getValue(stylesObj, "Font");

		if (fontDic instanceof PdfDictionary) {
			return ((PdfDictionary) fontDic).getKeys();
		}

		return new ArrayList<>();
	}

	private static boolean hasFontKey(PdfDocument pdfDoc, PdfDictionary stylesObj, String pdfBoxFontKey)
			throws ParseException {
		return getFontKeys(pdfDoc, stylesObj).stream().anyMatch(keyName -> keyName.equals(pdfBoxFontKey));
	}
}
