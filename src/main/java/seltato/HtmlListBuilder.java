package seltato;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a three-level HTML list: root items, their children, and items nested in the last child.
 * Item text is appended verbatim, so it must already be valid HTML.
 */
public class HtmlListBuilder {
    private StringBuilder html = new StringBuilder();
    private List<ListItem> items = new ArrayList<>();
    private ListItem currentItem;

    /**
     * Add root-level item.
     * 
     * @param text The text to show for this item.
     * @return The builder
     */
    public HtmlListBuilder addItem(String text) {
        ListItem item = new ListItem(text);
        items.add(item);
        currentItem = item;
        return this;
    }

    /**
     * Add a child-level item, belonging to the latest root element, i.e. the latest
     * item call.
     * 
     * @param text The text to show for this item.
     * @return The builder
     */
    public HtmlListBuilder addChild(String text) {
        // Ignored when no root item was added yet.
        if (currentItem != null) {
            currentItem.addChild(new ListItem(text));
        }
        return this;
    }

    /**
     * Add another nested list item within the last child item.
     * 
     * @param text The text to show for this nested list item.
     * @return The builder
     */
    public HtmlListBuilder addNestedItem(String text) {
        // Ignored unless the current root item already has a child. It attaches to that root's
        // most recent child.
        if (currentItem != null && !currentItem.children.isEmpty()) {
            // Add the nested item to the last added child item
            ListItem lastChild = currentItem.children.get(currentItem.children.size() - 1);
            lastChild.addChild(new ListItem(text));
        }
        return this;
    }

    /**
     * @return The built list.
     */
    public String build() {
        html.setLength(0);
        html.append("<ul>");
        for (ListItem item : items) {
            appendItem(item);
        }
        html.append("</ul>");
        return html.toString();
    }

    /**
     * Recursive. An item without children gets no inner ul.
     */
    private final void appendItem(ListItem item) {
        html.append("<li>").append(item.text);
        if (!item.children.isEmpty()) {
            html.append("<ul>");
            for (ListItem child : item.children) {
                appendItem(child);
            }
            html.append("</ul>");
        }
        html.append("</li>");
    }

    @Override
    public String toString() {
        return build();
    }

    private static class ListItem {
        String text;
        List<ListItem> children;

        ListItem(String text) {
            this.text = text;
            this.children = new ArrayList<>();
        }

        final void addChild(ListItem child) {
            children.add(child);
        }
    }
}
