package com.talnevex.yocard.ui.view.dgv;

public interface DraggableGridViewCell {
	/**
	 * 
	 * @return the position (integer) of this cell when in data
	 * @throws CellDataNotSetException If this cell has null data
	 */
	public int getPositionInData()throws CellDataNotSetException;
	
	public String getConvertIdentifier();
	
	/**
	 * Checked exception, so every caller must handle a cell that has no data bound to it.
	 */
	public class CellDataNotSetException extends Exception {
		public CellDataNotSetException(String message) {
			super(message);
		}
	}
}
