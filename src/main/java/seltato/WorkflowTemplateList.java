/*
 * Holds WorkflowTemplate objects in an ArrayList subtype, built by copying a given collection
 * directly or through of.
 */
package seltato;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WorkflowTemplate;

/**
 * Type-safe collection specialization of a set of templates.
 * 
 */
public class WorkflowTemplateList extends ArrayList<WorkflowTemplate> {

	private static final long serialVersionUID = -1041576156592107270L;

	@NotNull
	public static WorkflowTemplateList of(List<WorkflowTemplate> templates) {
		return new WorkflowTemplateList(templates);
	}

	public WorkflowTemplateList(Collection<WorkflowTemplate> templates) {
		// An empty input gives an empty list; a null one makes addAll throw.
		addAll(templates);
	}
}
