/*
 * Pairs a title with a list of id and label items; the list is held as passed in, not copied.
 */
package seltato;

import java.util.List;

public class NamedListTO extends TransferObject
{
	private List<KeyLabelTO> items;
	private String title;

	public NamedListTO(String title, List<KeyLabelTO> items)
	{
		this.items = items;
		this.title = title;
	}

	public List<KeyLabelTO> getItems()
	{
		return this.items;
	}

	public String getTitle()
	{
		return this.title;
	}
}
