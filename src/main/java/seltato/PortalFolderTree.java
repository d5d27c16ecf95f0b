/*
 * Builds an in-memory folder hierarchy from a flat list so that paths and nested maps can be
 * produced. The constructor indexes every folder by ID, then attaches each one to its parent's
 * sub-folder list, and the folder without a parent becomes the root. getFolderPath walks parent
 * links up to the root. buildTree walks sub-folders down from the root, letting a caller-supplied
 * function render each node.
 */
package seltato;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.portal.bo.PortalFolder;

public class PortalFolderTree {
    
    private PortalFolder rootFolder;

    @NotNull
    private Map<Long, PortalFolder> foldersById;

    public PortalFolderTree(@NotNull final List<PortalFolder> folders) {
        Objects.requireNonNull(folders, "Cannot create portal folder tree. Folder list is null");
        // Collectors.toMap throws IllegalStateException on duplicate IDs. The index must be
        // complete before addFolder runs, because a child may come before its parent in the list.
        foldersById = folders.stream().collect(Collectors.toMap(Entity::getId, Function.identity()));

        folders.forEach(this::addFolder);

        if ( rootFolder == null ) {
            throw new NullPointerException("Cannot create portal folder tree. Root folder not found.");
        }
    }

    /**
     * If several folders have no parent, the last one in the list becomes the root. A parent ID
     * that is not in the list makes getFolder throw.
     */
    private final void addFolder(@NotNull final PortalFolder folder) {
        Objects.requireNonNull(folder, "Cannot add null to portal folder tree.");
        if ( folder.getParentFolderId() == null ) {
            rootFolder = folder;
        } else {
            getFolder(folder.getParentFolderId()).addSubFolder(folder);
        }
    }

    @NotNull
    private final PortalFolder getFolder(final Long folderId) {
        final PortalFolder folder = foldersById.get(folderId);
        return Objects.requireNonNull(folder, "No portal folder with ID '" + folderId + "' in portal folder tree.");
    }

    @NotNull
    public List<String> getFolderPath(final Long folderId) {
        // Names are added at the front while walking up, so for folder B under A under root R the
        // result is [R, A, B].
        final LinkedList<String> folderPath = new LinkedList<>();
        PortalFolder folder = getFolder(folderId);

        folderPath.addFirst(folder.getName());

        // Walk up to the root; a folder that is its own parent also ends the walk
        while ( folder.getParentFolderId() != null && !Objects.equals(folder.getParentFolderId(), folder.getId()) ) {
            folder = getFolder(folder.getParentFolderId());
            folderPath.addFirst(folder.getName());
        }

        return folderPath;
    }

    @NotNull
    public Map<String, Object> buildTree(final Function<PortalFolder, Map<String, Object>> jsonDecorator) {
        final Map<String, Object> tree = new LinkedHashMap<>();
        tree.putAll(buildNode(rootFolder, jsonDecorator));
        return tree;
    }

    @NotNull
    private final Map<String, Object> buildNode(final PortalFolder folder,
                                                final Function<PortalFolder, Map<String, Object>> jsonDecorator) {
        if ( folder == null ) {
            return Collections.emptyMap();
        }

        // The map the decorator returns gets a "children" entry added, so the decorator must
        // return a mutable map. Sub-folders are rendered recursively through buildChildren.
        final Map<String, Object> node = jsonDecorator.apply(folder);
        node.put("children", buildChildren(folder.getSubFolders(), jsonDecorator));

        return node;
    }

    @NotNull
    private final List<Map<String, Object>> buildChildren(final List<PortalFolder> folders,
                                                          final Function<PortalFolder, Map<String, Object>> jsonDecorator) {
        if ( folders == null ) {
            return Collections.emptyList();
        }

        final List<Map<String, Object>> children = new ArrayList<>(folders.size());
        for (final PortalFolder folder : folders) {
            children.add(buildNode(folder, jsonDecorator));
        }

        return children;
    }

}
