/*
 * Holds, per display type, an in-memory makeup category tree built from the server's tree
 * response, together with the two stamps used to judge whether it is stale. update replaces one
 * type's tree whole: build recurses through categories and, in the same pass, fills the roots, the
 * item-to-category map and the newest modification stamp. isUpToDate compares the held stamps with
 * the server's, getIdMap merges the item maps of every held tree, and clear drops them all. All
 * public methods synchronize on the single enum instance, and a new tree is stored only once it is
 * fully built, so a reader never sees one half built.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.networkcache;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.CategoryListResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.GetTreeResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The makeup item tree the server sends (categories, sub-categories and their items), kept in
 * memory per display type with the time stamps it was built from.
 */
public enum MakeupItemTreeManager {
    INSTANCE;

    /** Where the tree is shown: the editor, the live camera, or both. */
    public enum DisplayMakeupType {
        All, Edit, Live;

        /** The cache that keeps the tree of this type. */
        com.pf.common.cache.provider.JsonPreferenceCacheProvider getKey() {
            // All goes to the default branch and gets the full tree's cache; only Edit and Live
            // have caches of their own.
            switch (this) {
                case Edit:
                    return CacheProviders.JSONCacheProviders.INSTANCE.editTree;
                case Live:
                    return CacheProviders.JSONCacheProviders.INSTANCE.liveTree;
                default:
                    return CacheProviders.JSONCacheProviders.INSTANCE.fullTree;
            }
        }
    }

    /** A node of the tree with the server id. */
    public static class TreeNode {
        public final long id;
        public final long lastModified;

        TreeNode(long id, long lastModified) {
            this.id = id;
            this.lastModified = lastModified;
        }
    }

    /** A category with its sub-categories and items. */
    public static class CategoryTreeNode extends TreeNode {
        public final List<CategoryTreeNode> children = new ArrayList<>();
        public final List<DisplayTreeNode> items = new ArrayList<>();

        CategoryTreeNode(long id, long lastModified) {
            super(id, lastModified);
        }
    }

    /** A makeup item shown in a category. */
    public static class DisplayTreeNode extends TreeNode {
        public final String guid;
        public final long categoryId;

        DisplayTreeNode(long id, String guid, long lastModified, long categoryId) {
            super(id, lastModified);
            this.guid = guid;
            this.categoryId = categoryId;
        }
    }

    /**
     * The state of one display type, built in a single update pass and not changed after it is
     * stored.
     */
    private static final class Tree {
        final List<CategoryTreeNode> roots = new ArrayList<>();
        /**
         * Maps an item id to the id of the category that directly holds it; if an item id appears
         * twice, the category it was built under last wins.
         */
        final Map<Long, Long> categoryOfItem = new HashMap<>();
        /**
         * The category list's stamp, or 0 when update got no category list.
         */
        long categoryTimestamp;
        /**
         * The largest lastModified over every category and item in the tree, or 0 when the tree is
         * empty.
         */
        long treeTimestamp;
    }

    /**
     * Holds at most one tree per display type; a missing key means the type was never built or has
     * been cleared.
     */
    private final Map<DisplayMakeupType, Tree> trees = new EnumMap<>(DisplayMakeupType.class);

    /**
     * Rebuilds the tree of the display type from the server's tree; the category list's stamp and
     * the newest stamp in the tree are kept for {@link #isUpToDate}.
     */
    public synchronized void update(DisplayMakeupType type, CategoryListResponse categories, GetTreeResponse.MakeupItemTree serverTree) {
        // A fresh Tree replaces the old one, so categories the server no longer sends don't
        // linger.
        Tree tree = new Tree();
        // With a null category list the stamp stays 0, so isUpToDate then holds only against a
        // server category stamp of 0 or less.
        tree.categoryTimestamp = categories != null ? categories.getLastModified() : 0L;
        if (serverTree != null && serverTree.getCategories() != null) {
            for (GetTreeResponse.MakeupItemCategory category : serverTree.getCategories()) {
                tree.roots.add(build(category, tree));
            }
        }
        trees.put(type, tree);
    }

    private static CategoryTreeNode build(GetTreeResponse.MakeupItemCategory category, Tree tree) {
        CategoryTreeNode node = new CategoryTreeNode(category.getCategoryId(), category.getLastModified());
        // Example: a category stamped 100 whose items are stamped 120 and 90 leaves treeTimestamp
        // at 120, unless a sibling or sub-category is newer.
        tree.treeTimestamp = Math.max(tree.treeTimestamp, category.getLastModified());
        if (category.getMakeupItems() != null) {
            for (GetTreeResponse.MakeupItem item : category.getMakeupItems()) {
                node.items.add(new DisplayTreeNode(item.getMkId(), item.getGuid(), item.getLastModified(), node.id));
                tree.categoryOfItem.put(item.getMkId(), node.id);
                tree.treeTimestamp = Math.max(tree.treeTimestamp, item.getLastModified());
            }
        }
        if (category.getSubCategories() != null) {
            for (GetTreeResponse.MakeupItemCategory sub : category.getSubCategories()) {
                // Recursion goes as deep as the sub-categories nest, and each child node is fully
                // built before it is added.
                node.children.add(build(sub, tree));
            }
        }
        return node;
    }

    /**
     * True when a tree of the type is held and neither the category list nor the tree changed on
     * the server since (the server stamps are not newer than the held ones).
     */
    public synchronized boolean isUpToDate(DisplayMakeupType type, long serverCategoryTimestamp, long serverTreeTimestamp) {
        Tree tree = trees.get(type);
        // Example: held stamps 50 and 120 against server stamps 50 and 130 give false, because the
        // tree changed on the server.
        return tree != null && tree.categoryTimestamp >= serverCategoryTimestamp && tree.treeTimestamp >= serverTreeTimestamp;
    }

    /** The category of each makeup item id, over all trees held. */
    public synchronized Map<Long, Long> getIdMap() {
        Map<Long, Long> map = new HashMap<>();
        for (Tree tree : trees.values()) {
            // EnumMap iterates in All, Edit, Live order, so when several trees hold the same item
            // id, the later tree's category overwrites the earlier one.
            map.putAll(tree.categoryOfItem);
        }
        // The result is a new map wrapped read-only, so callers can't change the held per-tree
        // maps.
        return Collections.unmodifiableMap(map);
    }

    /** Drops every tree; the next query builds them again. */
    public synchronized void clear() {
        trees.clear();
    }
}
