/*
 * Collects application constants, desktop details, environment variables, system properties, smart
 * card library settings and smart card providers into one HTML string, and shows it in a modal
 * dialog inside a scrolling label. init builds the string first through createSystemInfo, which
 * wraps every line with createRow and every section title with createHeader. The Save button later
 * reuses that same stored string, stripping the tags those helpers add and writing plain text to a
 * file the user picks. Close only hides the dialog.
 */
package landelia.ui;

import landelia.Constants;
import landelia.io.jaxb.SmartCardLibraries;
import landelia.io.jaxb.SmartCardLibrary;
import landelia.util.CryptoJManager;
import landelia.util.Pkcs11EWProvider;
import landelia.util.SmartCard;
import landelia.util.desktop.DesktopProvider;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class SystemInfoDialog extends JDialog implements ActionListener {
	private static final long serialVersionUID = -3998927692883634796L;
	private static final Logger LOG = Logger.getLogger("landelia.ui.SystemInfoDialog");
//hold the information 
	String currentSystemInfo = null;
	
    
    public SystemInfoDialog(Dialog parent) {
        super(parent, "System Information", true);
        init();
    }
    
    public SystemInfoDialog(Frame parent) {
        super(parent, "System Information", true);
        init();
    }
    
    private void init() {        
        JPanel mainPanel = new JPanel(new BorderLayout());
        
        // Must run before the label is created, because the label takes its text from
        // currentSystemInfo.
        createSystemInfo();
        
        JLabel systemInfoLabel = new JLabel(currentSystemInfo);
        
        
        //Make a scroll pane to display the information.
        JScrollPane scrollPane = new JScrollPane(systemInfoLabel);
        mainPanel.add(scrollPane, BorderLayout.CENTER);
        
        // One row with as many columns as added and a 10 pixel gap; GridLayout gives every cell
        // equal width, so the glue at each end centres the two buttons.
        JPanel options = new JPanel(new GridLayout(1,0,10,0));
        //create buttons
        options.add(Box.createHorizontalGlue());
        JButton saveButton = new JButton("Save");
        saveButton.setActionCommand("save");
        saveButton.addActionListener(this);
        options.add(saveButton);
        JButton closeButton = new JButton("Close");
        closeButton.setActionCommand("close");
        closeButton.addActionListener(this);
        options.add(closeButton);
        options.add(Box.createHorizontalGlue());
        
        
        mainPanel.add(options, BorderLayout.SOUTH);
        
       getContentPane().add(mainPanel);
       // The preferred size is set before pack so that pack sizes the dialog to 500 by 400.
       this.setPreferredSize(new Dimension(500,400));
       this.setLocationRelativeTo(getParent());
       this.pack();
    }
    
    private void createSystemInfo() {
    	StringBuffer info = new StringBuffer();
    	
    	info.append("<html>");
    	
    	info.append(this.createRow("Implementation: " + Constants.IMPLEMENTATION));
    	info.append(this.createRow("Version: " + Constants.VERSION));
    	info.append(this.createRow("Short Name: " + Constants.CONFIG_TAG));
    	info.append(this.createRow("CryptoJ library loaded: " + Boolean.toString(CryptoJManager.isLoaded)));
    	info.append(this.createRow("Desktop Path: " + DesktopProvider.getInstance().getDesktopPath()));
    	info.append(this.createRow("OS Family: " + DesktopProvider.getInstance().osFamily()));     
    	
    	Map<String,String> envVars = System.getenv();
    	
    	// Each later section is added only when it has entries, and each one after the environment
    	// section starts with two line breaks.
    	if (envVars.size() > 0) {
    		info.append(this.createHeader("Environment Variables"));
    		
    		// Rows follow the map's own key order; nothing is sorted.
    		for (String key: envVars.keySet())
    			info.append(this.createRow(key + "=" + envVars.get(key)));
    	}
    	
    	Properties props = System.getProperties();
    	
    	if (props.size() > 0) {
    		info.append("<br><br>");
    		info.append(this.createHeader("System Properties"));
    		
    		for (Object key : props.keySet())
    			info.append(this.createRow((String) key + "=" + props.getProperty((String) key)));
    	}
    	
    	// get current set of library configurations
    	SmartCardLibraries libs = null;
    	
    	// A failure to read the configuration is logged and only this section is skipped; libs
    	// stays null and the null check below covers it.
    	try {
    		libs = SmartCard.getSmartCard().getSmartCardLibs();
    	}
    	catch (GeneralSecurityException gse) {
    		LOG.warning("Unable to obtain smart card configuration data");
    	}
    	
    	if (libs != null && libs.getLibrary().size() > 0) {
    		info.append("<br><br>");
    		info.append(this.createHeader("Smart Card Library Configuration"));
    		
    		// Each library gives three rows followed by a blank line.
    		for (SmartCardLibrary lib : libs.getLibrary()) {
    			info.append(this.createRow("Name:" + lib.getName()));
    			info.append(this.createRow("Path:" + lib.getPath()));
    			info.append(this.createRow("OS:" + lib.getOs()));
    			info.append("<br>");
    		}
    	}
    	
    	// get current set of providers
    	ArrayList<Pkcs11EWProvider> provs = null;
    	
    	try {
    		// Read separately from the libraries, so one failing lookup does not hide the other
    		// section.
    		provs = SmartCard.getSmartCard().getProviders();
    	}
    	catch (GeneralSecurityException gse) {
    		LOG.warning("Unable to obtain smart card configuration data");
    	}
    	
    	if (provs != null && provs.size() > 0) {
    		info.append("<br><br>");
    		info.append(this.createHeader("Smart Card Providers"));
    		
    		for (Pkcs11EWProvider prov : provs) {
    			info.append(this.createRow("Name:" + prov.getProvider().getName()));
    			info.append(this.createRow("Path:" + prov.getLibraryPath()));
    			info.append(this.createRow(prov.getProvider().getInfo()));
    			info.append("<br>");
    		}
    	}
    	
    	info.append("</html>");
    	
    	this.currentSystemInfo = info.toString();
    }
    
    /**
     * save strips exactly these opening and closing tags, so any change here must also change the
     * replace calls in actionPerformed.
     */
    private String createHeader(String hdr) {
    	StringBuffer buf = new StringBuffer();
    	
    	buf.append("<center><b>").append(hdr).append("</b></center><br>");
    	
    	return buf.toString();
    }
    
    /**
     * Splits the text into 100 character chunks, each followed by a line break. A 250 character
     * string gives chunks 0 to 100, 100 to 200 and 200 to 250. A string of exactly 100 characters
     * also gets a trailing empty chunk, and an empty string gives a single break.
     */
    private String createRow(String data) {
    	StringBuffer buf = new StringBuffer();
    	for (int i = 0; i <= (data.length() / 100); i++) {
    		int start = 100 * i;
    		int end = 100* (i + 1);
    		
    		if (end > data.length())
    			end = data.length();
    		
    		buf.append(data.substring(start, end)).append("<br>");
    	}
    	
    	return buf.toString();
    }

	@Override
	public void actionPerformed(ActionEvent arg0) {
		// The commands match those set on the buttons in init.
		if(arg0.getActionCommand().equals("close")){
			this.setVisible(false);
		}
		else if(arg0.getActionCommand().equals("save")){

			// The chooser opens in the process's working directory.
			JFileChooser fileChooser = new JFileChooser(".");       

			int result = fileChooser.showSaveDialog(this);
			
			if (result == JFileChooser.APPROVE_OPTION) {
				File file = fileChooser.getSelectedFile();
				DataOutputStream fos = null;
				try {
					fos = new DataOutputStream(new FileOutputStream(file));
					// Line breaks become newlines and the other tags are removed. writeBytes keeps
					// only the low byte of each character.
					fos.writeBytes(currentSystemInfo.replace("<br>","\n").replace("<html>","").replace("</html>","").
							replace("<center><b>", "").replace("</b></center>", ""));
					fos.close();
					fos = null;
					JOptionPane.showMessageDialog(this,
							"Successfully saved System Info Data to file.");
				} catch (FileNotFoundException e) {
					LOG.severe("Unable to find the file: " + file.getAbsolutePath() + " for write.");
					JOptionPane.showMessageDialog(this,
							"Unable to save System Info Data to file.\nCould not find file chosen to write to.");
				} catch (IOException e) {
					LOG.severe("Unable to write to file: " + file.getAbsolutePath());
					JOptionPane.showMessageDialog(this,
							"Unable to save System Info Data to file.\n" +
							"Could not write to the file chosen.");
				}

			} 
		}

	}

}
