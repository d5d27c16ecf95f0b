package seltato;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Class representing an instance, which can optionally have children.
 * A child is any instance which needs to be resolved prior to this node.
 *
 */
public class DependencyNode {

	private Object value;
	private List<DependencyNode> children = new ArrayList<>();

	public DependencyNode() {
	}

	public void setValue(Object value) {
		this.value = value;
	}

	/**
	 * Checks if an instance is already present in the dependency tree
	 *
	 */
	public boolean hasDuplicate(Object value) {
		// The node holding the value counts once itself, so only a second match counts as a
		// duplicate.
		return countOccurrences(value) > 1;
	}

	private final long countOccurrences(Object value) {
		AtomicLong occurrences = new AtomicLong(0L);
		visit(new NodeVisitor() {
			@Override
			public void visit(DependencyNode node) {
				if (value.equals(node.value)) {
					occurrences.incrementAndGet();
				}
			}
		});
		return occurrences.get();
	}

	public void addChild(DependencyNode child) {
		children.add(child);
	}

	/**
	 * Visits this node first, then its children depth-first. During resolution the children are
	 * the owning nodes, so the walk goes from the newest dependency back to the root.
	 */
	private final void visit(NodeVisitor visitor) {
		visitor.visit(this);
		for (DependencyNode child : children) {
			child.visit(visitor);
		}
	}

	/**
	 * Describes the dependency tree as concatenation of class names
	 *
	 */
	public String describePath(Object incomingInstance) {
		String separator = " -> ";
		StringBuilder paths = new StringBuilder();
		visit(new NodeVisitor() {
			@Override
			public void visit(DependencyNode node) {
				// Every node equal to the incoming instance is bracketed. If dependency B is
				// already held by owner A, the result is "[B] -> A -> ..." with B bracketed again
				// further down.
				boolean incoming = incomingInstance.equals(node.value);
				if (incoming) {
					paths.append("[");
				}
				paths.append(node.value.getClass().getName());
				if (incoming) {
					paths.append("]");
				}
				if (paths.length() != 0) {
					paths.append(separator);
				}
			}
		});
		// A separator follows every name, including the last one, so the trailing " -> " is cut
		// off here.
		return paths.substring(0, paths.length() - separator.length());
	}

	abstract class NodeVisitor {
		public abstract void visit(DependencyNode node);
	}

	@Override
	public String toString() {
		return "DependencyNode [instance=" + value + "]";
	}

	public Object getValue() {
		return value;
	}

}
