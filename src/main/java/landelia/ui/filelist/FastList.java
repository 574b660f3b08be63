/*
 * A JList that removes its default key listeners when built, and adds helpers that add or drop a
 * single index from a multiple selection. Both helpers build a new index array and pass it to the
 * overridden setSelectedIndices, which clears the selection model and re-adds each run of
 * consecutive indices as one interval.
 */
package landelia.ui.filelist;

import java.awt.event.KeyListener;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.JList;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;

public class FastList extends JList {
	
	public FastList(ListModel dataModel) {
		super(dataModel);
		this.init();
	}

	public FastList(Object[] listData) {
		super(listData);
		this.init();
	}

	public FastList(Vector<?> listData) {
		super(listData);
		this.init();
	}

	public FastList() {
		super();
		this.init();
	}

	/**
	 * Called from every constructor; only listeners present at that point are removed, and any
	 * added later stay.
	 */
	protected void init() {
		// remove all default key listeners
		KeyListener[] ls = this.getKeyListeners();

		for (KeyListener l : ls)
			this.removeKeyListener(l);
	}

	

	public void deselectIndex(int index) {
		if (!this.isSelectionEmpty() && isSelectedIndex(index)) {
			int[] curSelected = this.getSelectedIndices();
			
			if (curSelected.length == 1)
				this.clearSelection();
			else if (curSelected.length == 2) {
				// With two selected, the selection becomes the one that remains.
				this.setSelectedIndex(curSelected[0] == index ?
							curSelected[1] : curSelected[0]);
			}
			else {
				// Relies on getSelectedIndices returning ascending order, and the earlier
				// isSelectedIndex check ensures the index is found. Removing 7 from [2, 5, 7, 9]
				// gives an offset of 2, and the two copies produce [2, 5, 9].
				int offset = Arrays.binarySearch(curSelected, index);
				
				int[] newSelected = new int[curSelected.length - 1];
				
				System.arraycopy(curSelected, 0, newSelected, 0, offset);
				System.arraycopy(curSelected, offset + 1, newSelected, offset, newSelected.length - offset);
				
				this.setSelectedIndices(newSelected);
			}
		}
	}
	
	public void selectIndex(int index) {
		// check to see if the index is already selected
		int[] curSelected = this.getSelectedIndices();
		
		for (int i = 0; i < curSelected.length; i++) {
			if (curSelected[i] == index) {
				return;
			}
		}
		
		// The new index goes at the end, so the array may be out of order; setSelectedIndices then
		// treats every step that is not +1 as a separate interval.
		int[] newSelected = new int[curSelected.length + 1];
		System.arraycopy(curSelected, 0, newSelected, 0, curSelected.length);
		newSelected[newSelected.length - 1] = index;
		
		this.setSelectedIndices(newSelected);
	}
	
	public void setSelectedIndices(int[] indices) {
		// An empty array returns without clearing, so the current selection is kept.
		if (indices.length == 0)
			return;
		
		ListSelectionModel sm = this.getSelectionModel();
		sm.clearSelection();
		
		// add each run of consecutive indices as one interval
		int istart, iend;
		istart = iend = 0;
		// For [3, 4, 5, 8], iend grows to 2; at i = 2 the next value 8 is not 6, so 3 to 5 is
		// added and both markers move to 3; the last element then adds 8 to 8.
		for (int i = 0; i < indices.length; i++) {
			if (i == (indices.length - 1)) {
				sm.addSelectionInterval(indices[istart], indices[i]);
			}
			else {
				if (indices[i + 1] != indices[iend] + 1) {
					sm.addSelectionInterval(indices[istart], indices[iend]);
					istart = i + 1;
					iend = i + 1;
				}
				else
					iend++;
			}
		}
	}
}
