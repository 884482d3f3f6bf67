package com.aldatix.models;

/**
 * A row of ItemAdapter: type 0 is a category title, 1 an item, 2 a search group title.
 */
public class ListItem {
    public int type;
    public Item item;
    public Category category;
    /** Position of the item among its category's items. */
    public int index;
    /** Category path, "Parent > Child". */
    public String subCategoryName;
}
