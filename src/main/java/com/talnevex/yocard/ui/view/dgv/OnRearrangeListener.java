package com.talnevex.yocard.ui.view.dgv;

/**
 * Gets both outcomes of a drag: a plain move, or a merge of two items into a category.
 */
public interface OnRearrangeListener {
	/**
	 * The convert item in position 1 has been moved to position 2
	 * 
	 * @param oldIndex The previous index of the item before moved
	 * @param newIndex The position where the item is now located
	 */
    public void onRearrange(int oldIndex, int newIndex);
	/**
	 * The convert item in position 1 has been combined with the item in position 2
	 * 
	 * @param oldIndex The previous index of the parent item before merge
	 * @param newIndex The position where the combined item is now located
	 */
    public void onCreateCategory(int oldIndex, int newIndex);
}
