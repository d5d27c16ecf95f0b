/*
 * Holds WflPfStepSigner entries in an ArrayList subtype; the of factory forwards to the
 * constructor, which copies the given elements.
 */
package seltato;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WflPfStepSigner;

/**
 * Type-safe collection specialization of a set of signers.
 */
public class SignerList extends ArrayList<WflPfStepSigner> {

	private static final long serialVersionUID = 3897612426174221721L;

	@NotNull
	public static SignerList of(List<WflPfStepSigner> templates) {
		return new SignerList(templates);
	}

	public SignerList(Collection<WflPfStepSigner> templates) {
		// Elements are copied in the source's iteration order, duplicates included.
		addAll(templates);
	}
}
