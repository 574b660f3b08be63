/*
 * Renders list entries by looking up each value's text in the FileListModel. A matched file shows
 * as its absolute path, as a path relative to its base directory, or as its bare name, depending
 * on the chosen style, and can carry an absolute-path tooltip. An unselected encrypted file uses a
 * configurable foreground color. A value with no match shows its own text.
 */
package landelia.ui.filelist;

import landelia.io.EWFile;

import java.awt.Color;
import java.awt.Component;
import java.util.logging.Logger;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

public class FileListCellRenderer extends DefaultListCellRenderer {
	
	public enum NameStyle { PATH, RELATIVE_PATH, NAME };

	private boolean _showTooltip = false;
	private Color encryptedColor = null;
	private NameStyle _nameStyle = null;
	private FileListModel _model = null;
	
	private static final Logger _LOG = Logger.getLogger("landelia.ui.FileListCellRenderer");
	
	public FileListCellRenderer(FileListModel model) {
		super();
		this.setOpaque(true);
		
		this._model = model;
		
		this._nameStyle = FileListCellRenderer.NameStyle.PATH;
	}

	public void setEncryptedColor(Color color) {
		this.encryptedColor = color;
	}
	
	/**
	 * A null style falls back to PATH, so _nameStyle is never null once built.
	 */
	public void setNameStyle(NameStyle style) {
		if (style == null)
			this._nameStyle = NameStyle.PATH;
		else
			this._nameStyle = style;
	}
	
	public NameStyle getNameStyle() {
		return this._nameStyle;
	}
	
	public void setTooltipVisible(boolean tooltipVisible) {
		this._showTooltip = tooltipVisible;
	}
	
	public boolean isTooltipVisible() {
		return this._showTooltip;
	}

	@Override
	public Component getListCellRendererComponent(JList list, Object value,
			int index, boolean selected, boolean hasFocus) {
		EWFile encFile = this._model.findMatchingFile(value.toString());
		Color fgColor;
		
		// Opaque when selected, so the selection background still paints on a non-opaque list.
		setOpaque(selected || list.isOpaque());
		
		if (this._showTooltip && encFile != null)
			this.setToolTipText(encFile.getFile().getAbsolutePath());
		else
			this.setToolTipText(null);
		
		String name = null;
		
		if (encFile == null) {
			name = value.toString();
		}
		else if (this._nameStyle.equals(NameStyle.NAME)) {
			name = encFile.getFile().getName();
		}
		else {
			name = encFile.getFile().getAbsolutePath();
			
			if (this._nameStyle.equals(NameStyle.RELATIVE_PATH)) {
				// we're assuming it's a subdirectory
				String base = encFile.getBaseDirectory().getAbsolutePath();
				
				// A file under the base loses that prefix: base /data and file /data/a/b.txt give
				// /a/b.txt and then a/b.txt. Otherwise the absolute path is kept.
				if (encFile.getFile().getAbsolutePath().startsWith(base)) {
					name = encFile.getFile().getAbsolutePath().substring(base.length());
					
					if (name.startsWith("\\") || name.startsWith("/"))
						name = name.substring(1);
				}
			}
		}
		
		setText(name);
		
		if (selected) {
			setBackground(list.getSelectionBackground());
			setForeground(list.getSelectionForeground());
		}
		else {
			fgColor = list.getForeground();
			
			// The encrypted color applies only to unselected cells; selection colors take
			// precedence.
			if (encFile != null && encFile.isEncrypted())
				fgColor = encryptedColor;
			
			setBackground(list.getBackground());
			setForeground(fgColor);
		}
		
		return this;
	}
	
}
