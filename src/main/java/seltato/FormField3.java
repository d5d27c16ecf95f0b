/*
 * Wraps one PDF form field dictionary. The constructor reads the name, type, rectangle, flags and
 * page once into fields, and the getters return those cached values. The static create method
 * picks a subclass from the FT entry. getValue and the appearance helpers read the dictionary on
 * each call. setReadOnly changes the cached flags, writes them back as Ff and registers the
 * dictionary with the document.
 */
package seltato;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

public class FormField3
{
	protected final PdfDictionary dictionary;

	
	/**
	 * The name is T joined with its ancestors' T entries, otherwise TU. A field with neither keeps
	 * a null name, and toString then prints the raw dictionary.
	 */
	public FormField3(PdfDictionary dictionary) throws ParseException
	{
		this.dictionary = dictionary;

		// Name
		if (dictionary.get("T")!=null)
		{
			this.fullName = buildFullName();
		}
		else
		{
			PdfBaseObject v = dictionary.get("TU");
			if (v != null)
			{
				if (v instanceof PdfString)
				{
					this.fullName = ((PdfString)v).getRawString();
				}
				else this.fullName = v.toString();
			}
		}
		
		// Type
		if (dictionary.get("FT")!=null) this.fieldType = dictionary.get("FT").toString();

		// Rectangle
		PdfArray rectArr = (PdfArray) dictionary.resolve("Rect");
		// Rect is optional; without it rect stays null.
		if (rectArr!=null) this.rect = PdfFieldParent.fromArray(rectArr);		
		
		// Flags
		if (dictionary.containsKey("Ff")) 
			this.flags = ((PdfNumber)dictionary.resolve("Ff")).intValue();
		else
			this.flags = 0;
		
		// Prop_NumberOfPage may be missing; fall back to the page number of the dictionary.
		if (dictionary.containsKey("Prop_NumberOfPage")) 
			this.pageNumber = ((PdfNumber)dictionary.resolve("Prop_NumberOfPage")).intValue();
		else
			this.pageNumber = dictionary.getPageNumber();

		// A page of -1 from either source starts a search of the document for the page that holds
		// this dictionary.
		if (pageNumber==-1)
		{
			this.pageNumber = dictionary.findPageNumber();
		}
	}
	
	
	/**
	 * Only a parent's Btn type is inherited. A widget with no FT whose parent has FT Btn goes to
	 * createButtonField, but one whose parent has Tx still becomes a plain FormField3.
	 */
	public static FormField3 create(PdfDictionary dictionary) throws ParseException
	{
		String ft = "";

		PdfBaseObject ftObj = dictionary.get("FT");
		if(ftObj != null)
			ft = ftObj.toString();
		
		if( StringUtils.isNullOrEmpty(ft)) 
		{
			PdfDictionary parent = dictionary.getTyped("Parent", PdfDictionary.class);

			if (parent != null)
			{
				PdfBaseObject ft2Obj = parent.get("FT");				
				if (ft2Obj!=null)
				{
					if (ft2Obj.toString().equals("Btn")) ft="Btn";
				}
			}	
		}
	
		switch (ft)
		{
		case "Btn": return FormField2.createButtonField(dictionary);
		case "Tx": return new TextField2(dictionary);
		case "Ch": return new ChoiceOptionsReader(dictionary);
		case "Sig": return new SignatureField(dictionary);
		default: return new FormField3(dictionary);
		}
	}


	public PdfDictionary getDictionary()
	{
		return dictionary;
	}


	public int getPageNumber()
	{
		return pageNumber;
	}
	

	public String getFullName()
	{
		return fullName;
	}



	public String getFieldType()
	{
		return fieldType;
	}


	public boolean hasType(String type)
	{
		return SoapRequestUtils.equalsNullSafe(this.fieldType, type);
	}


	public PdfFieldParent getRect()
	{
		return rect;
	}


	public boolean hasValue()
	{
		return dictionary.containsKey("V");
	}
	

	public boolean hasValueOrDefault()
	{
		return dictionary.containsKey("V") || dictionary.containsKey("DV");
	}
	

	/**
	 * Falls back from V to DV to AS. Each entry counts only if it is a text value or a name; any
	 * other object type is treated as missing, and the method returns null if none of the three
	 * qualifies.
	 */
	public String getValue()
	{
		String val = getStringEntry("V");
		
		if (val==null)
		{
			val = getStringEntry("DV");
			
			if (val==null)
			{
				val = getStringEntry("AS");	
			}
		}
		
		return val;
	}
		
	
	/**
	 * Returns N only when it is a dictionary, while getNormalAppearance below returns N as any
	 * object; both return null when there is no AP.
	 */
	protected PdfDictionary getNormalAppearanceDict() throws ParseException
	{
		PdfDictionary apDict = this.dictionary.getTyped("AP", PdfDictionary.class);
		
		//No AP dict found? The appearance dict is optional.
		if (apDict==null)
		{
			return null;
		}
		
		return apDict.getTyped("N", PdfDictionary.class);
	}
	
	
	protected PdfBaseObject getNormalAppearance() throws ParseException
	{
		PdfDictionary apDict = this.dictionary.getTyped("AP", PdfDictionary.class);
		
		if (apDict==null) 
		{			
			return null;
		}
		
		return apDict.get("N");
	}

	
	/**
	 * Bit 1 of Ff is ReadOnly. Clearing it keeps the other bits, so flags 5 become 4. The cached
	 * flags and the Ff entry are updated together before the dictionary is registered with the
	 * document.
	 */
	public void setReadOnly(PdfDocument pdfDocument, boolean readOnly)
	{
		if (readOnly)
			flags = flags | 1;
		else 
			flags = flags & ~1;
			
		dictionary.put("Ff", new PdfInteger(flags));
		
		pdfDocument.createEntry(dictionary);
	}

	
	public boolean hasFlags()
	{
		return flags != 0;
	}
	

	/**
	 * True only when every bit of flag is set; a flag of zero always gives true.
	 */
	protected boolean hasFlag(int flag)
	{
		return (flags & flag) == flag;
	}
	
	
	protected void setFullName(String fullName)
	{
		this.fullName = fullName;
	}

	
	private final String getStringEntry(String entryName)
	{
		PdfBaseObject v = dictionary.get(entryName);
		if (v!=null)
		{
			if (v instanceof PdfValue)
			{
				return ((PdfValue)v).textValue();
			}
			else if (v instanceof PdfName)
			{
				return ((PdfName)v).getName();
			}
		}
		
		return null;
	}
	
	
	/**
	 * Parts arrive child first, so they are joined in reverse. A widget with T "c" under "b" under
	 * "a" yields "a.b.c".
	 */
	private final String buildFullName() throws ParseException
	{
		List<String> parts = collectNameParts(this.dictionary, null);
		
		StringBuilder fullName = new StringBuilder();
		
		for (int i = parts.size()-1; i >= 0; i--)
		{
			String name = parts.get(i);
			fullName.append(name);
			
			if (i != 0) fullName.append(".");
		}
		
		return fullName.toString();
	}
	
	
	/**
	 * Climbing stops at the first ancestor that has no T or whose Parent does not resolve to a
	 * dictionary.
	 */
	private static List<String> collectNameParts(PdfDictionary dictionary, List<String> list) throws ParseException
	{		
		if (list==null) list = new ArrayList<String>();
		
		PdfBaseObject nameObj = dictionary.get("T");
		if (nameObj!=null)
		{
			String name = nameObj instanceof PdfValue?((PdfValue)nameObj).textValue():nameObj.toString();
			list.add(name);
			
			PdfObject parent = dictionary.resolve("Parent");
			if (parent instanceof PdfDictionary) collectNameParts((PdfDictionary)parent, list);
		}
		
		
		return list;
	}
	
	
	@Override
	public String toString()
	{
		if (fullName==null) return dictionary.toString();
		else return fullName + " " + rect + " @ page " + pageNumber;
	}


	public static String describe(FormField3 formField)
	{
        return PdfObjectFormatter.format(formField.dictionary);
	}

	
	private String fullName;
	private int pageNumber;
	private int flags;
	private String fieldType;

	private PdfFieldParent rect;
}
