/*
 * An empty public class that declares no fields or methods.
 */
package seltato;

public class WorkflowConstants {
}
