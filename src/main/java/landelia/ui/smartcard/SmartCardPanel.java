package landelia.ui.smartcard;

import landelia.bean.SmartCardAlias;
import landelia.ui.ComponentManager;
import landelia.ui.DecoratedPanel;
import landelia.ui.filelist.FastList;
import landelia.ui.smartcard.config.SCConfigDialog;
import landelia.util.AudibleValues;
import landelia.util.Pkcs11EWProvider;
import landelia.util.SmartCard;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Logger;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.PasswordCallback;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class SmartCardPanel extends JPanel implements CallbackHandler
{
	private ArrayList<ActionListener> listeners;
	
	private DecoratedPanel deco;
	private String actionString;
	
	private DefaultListModel listModel;
	private FastList list;
	private JPanel buttonGrid;
	private JButton access;
	
	private AudibleValues<Boolean> flags;
	private TimerTask checkTask;
	private boolean pinRequested;
	
	private SmartCard sc;
	private Certificate certificate;
	private Pkcs11EWProvider provider;
	private KeyPair keyPair;
	private String certAlias;
			
	private static final long serialVersionUID = -6640548979370548491L;
	private static final Logger LOG = Logger.getLogger("landelia.ui.SmartCardPanel");
	
	
	private SmartCardPanel(String actionString)
	{
		deco = null;
		
		this.actionString = null;
		this.list = null;
		this.listModel = null;
		this.buttonGrid = null;
		this.access = null;
		this.flags = new AudibleValues<Boolean>(this);
		this.checkTask = null;
		this.sc = null;
		this.certificate = null;
		this.provider = null;
		this.keyPair = null;
		this.certAlias = null;
		
		this.listeners = new ArrayList<ActionListener>();
		
		JPanel panel = null;
		Box box = null;
		
		//
		// create the screen
		
		this.actionString = actionString;
				
		setLayout(new BorderLayout());
		
		// deco is the decorated panel, which contains the components.

		deco = new DecoratedPanel();
		deco.setLayout(new BorderLayout());
		add(deco, BorderLayout.CENTER);
		
		// this note displays on top of the decorated panel when the
		// rest of the components on deco aren't meaningful.
		// in this case, when there is no appropriate smart card inserted
		// or accessible.
		
		deco.setNote("<html><center>" + this.actionString + 
				" with your certificate key<br>" +
				"from your Smart Card.</center></html>");
		deco.setForeground(Color.GRAY);
		
		// create the list that will show the certs on the smart card
		
		listModel = new DefaultListModel();
		list = new FastList(listModel);
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		list.setOpaque(false);
		list.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
		
		JScrollPane pane = new JScrollPane(list);
		pane.setOpaque(false);
		pane.getViewport().setOpaque(false);
		pane.setBorder(BorderFactory.createEmptyBorder());
		deco.add(pane, BorderLayout.CENTER);
		
		// create button panel at bottom
		
		box = Box.createVerticalBox();
		
		box.add(new JSeparator());
        
		panel = new JPanel(new FlowLayout());		
        
        buttonGrid = new JPanel(new GridLayout(1, 0, 8, 0));
        buttonGrid.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
                
        access = new JButton("Access");
        access.addActionListener(new ActionListener()
    	{
    		public void actionPerformed(ActionEvent ave)
    		{
    			// poll the card once a second, giving up after 10 tries
    			accessSmartCard(10);
    		}    		
    	});
        buttonGrid.add(access);
        
		final JButton configure = new JButton("Configure");
		buttonGrid.add(configure);
        
		configure.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ave)
			{
				// this brings up the config dialog.
				
				new SCConfigDialog(null, 
						SmartCardPanel.this).setVisible(true);
			}
		});
		
		final JButton ok = new JButton();
		
		// Only the exact action string "Encrypt" labels this button "Add".
		if (this.actionString.equals("Encrypt"))
			ok.setText("Add");
		else
			ok.setText("OK");
		
        ok.addActionListener(new ActionListener()
    	{
    		public void actionPerformed(ActionEvent ave)
    		{
    			doOkAction();
    		}
    	});
        // OK stays disabled until a certificate is selected or added.
        ok.setEnabled(false);
        buttonGrid.add(ok);
        
        list.addListSelectionListener(new ListSelectionListener() {
			
			@Override
			public void valueChanged(ListSelectionEvent lsev) {
				if (list.getSelectedIndices().length > 0)
				{
					ok.setEnabled(true);
				}
				else
				{
					ok.setEnabled(false);
				}
			}
		});
        
		panel.add(buttonGrid);
		
		box.add(panel);		
		add(box, BorderLayout.SOUTH);
		
		//
		// register action listeners, etc to the components
		
		list.addMouseListener(new MouseAdapter()
    	{
    		public void mouseClicked(MouseEvent mev)
    		{
    			// A double click on an empty area below the rows maps to -1 and is ignored.
    			if (mev.getClickCount() == 2)
    			{
    				if (list.locationToIndex(mev.getPoint()) != -1)
    				{
    					doOkAction();
    				}
    			}
    		}
    	});
		
		// listen to the list to update the buttons
		list.getModel().addListDataListener(new ListDataListener()
		{
			public void contentsChanged(ListDataEvent e) {}

			// Any added row enables OK, even with nothing selected.
			public void intervalAdded(ListDataEvent e)
			{
				ok.setEnabled(true);
			}

			public void intervalRemoved(ListDataEvent e)
			{
				// The note returns only once the last row is removed, so clearing the whole model
				// restores the "insert card" message.
				if (((ListModel)e.getSource()).getSize() == 0)
				{
					deco.setNote("<html><center>" + SmartCardPanel.this.actionString + 
							" with your certificate key<br>" +
							"from your Smart Card.</center></html>");
					deco.setNoteVisible(true);
					deco.repaint();

					ok.setEnabled(false);
				}
			}			
		});
		
		// set up the flags, and the listener for them
		
		flags.setValue("smartcard_available", false);
		flags.setValue("access_check_active", false);
		
		flags.addPropertyChangeListener("access_check_active", new PropertyChangeListener() {
			
			@Override
			public void propertyChange(final PropertyChangeEvent pcev) {
				// A check ending on the timer thread is handled on the event thread.
				if (!SwingUtilities.isEventDispatchThread())
				{
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							propertyChange(pcev);
						}
					});
					return;
				}
				if (pcev.getNewValue().equals(false))
				{
					
					LOG.fine("access check state change");
					
					if (flags.getValue("smartcard_available") == false)
					{
						LOG.fine("smart card was unavailable");
						handleUnavailableCard();
					}
					else
					{
						LOG.fine("smart card was available");
						handleAvailableCard();
					}
				}
			}
		});
	}
	
	//
	// factory methods
	//
	
	public static SmartCardPanel getSmartCardPanel(final String actionStr)
	{
		SmartCardPanel scp = null;
		
		// One panel is cached per action string; later requests reuse and reset it instead of
		// building a new one.
		if (ComponentManager.getManager().containsKey("smart card panel-"
				+ actionStr) == false)
		{
			scp = new SmartCardPanel(actionStr);

			scp.setVisible(true);

			ComponentManager.getManager().put("smart card panel-"
					+ actionStr, scp);
		}
		else
		{
			scp = (SmartCardPanel)ComponentManager.getManager().get("smart card panel-"
					+ actionStr);
			
			// clear it out, so the smart card can be read again.
			
			scp.clearSmartCard();
			
			// re-validate the layout.
			
			scp.validate();
		}
		
		return scp;
	}

	/**
	 * resets the panel to its original state.
	 */
	public void clearSmartCard()
	{
		// drop the handle to the smart card
		
		sc = null;
		
		// invalidate the list of certs, clear it fully

		listModel.clear();
		
		// put up the note indicating that a smart card should be inserted.
		
		deco.setNote("<html><center>" + actionString + 
				" with your certificate key<br>" +
				"from your Smart Card.</center></html>");
		deco.setNoteVisible(true);
		
		// view the button indicating that the smart card should be read again
		
		access.setVisible(true);
		access.setEnabled(true);
		buttonGrid.validate();
		
		// ensure the component display updates
		deco.repaint();
	}
	
	/**
	 * polls the smart card once a second until it is available or the
	 * number of tries runs out.
	 * 
	 * @param secondsToWait
	 */
	private void accessSmartCard(final int secondsToWait)
	{
		flags.setValue("access_check_active", true);
		pinRequested = false;
		
		try
		{
			this.checkTask = new TimerTask()
			{
				private int count = 0;
				public void run()
				{		
					LOG.fine("Checking availability...");
					
					try
					{
						// get a handle to the card.
						if (null == sc)
						{
							sc = SmartCard.getSmartCard();
							sc.setCallbackHandler(SmartCardPanel.this);
						}
						
						if (sc.isAvailable() == false)
						{
							LOG.fine("Unavailable");
							
							// waited long enough, or was the PIN refused? Then stop...
							if (++count >= secondsToWait || pinRequested)
							{
								LOG.fine("Timeout");

								// turn off checking and leave.
								flags.setValue("access_check_active", false);
								cancel();
							}
						}
						else
						{
							// turn off checking and leave.
							flags.setValue("smartcard_available", true);
							flags.setValue("access_check_active", false);
							cancel();
						}
						
					}
					catch (Exception e)
					{
						LOG.warning("Exception while checking for smart card: " + e);
						
						flags.setValue("access_check_active", false);
						cancel();
					}
				}
			};
			
			deco.setNote("<html><center>Attempting to access smart card...</center></html>");
			access.setEnabled(false);
			deco.repaint();
			
			// First check runs at once, then every 1000 ms; a fresh Timer thread is created per
			// Access click.
			new Timer().schedule(checkTask, 0, 1000);
		}
		catch (Exception e)
		{
			flags.setValue("access_check_active", false);
		}
	}

	/**
	 * handle the card being available.
	 */
	private void handleAvailableCard()
	{
		try
		{
			//
			// at this point the smartcard is available and hopefully readable
			
			deco.setNote("<html><center>Reading certificates...</center></html>");
			deco.repaint();
			LOG.fine("Reading certificates...");
			
			List<SmartCardAlias> certAliases = sc.listCertAliases();
			
			LOG.fine("Read " + certAliases.size() + " certificates");
			
			// Aliases are appended without clearing first; clearSmartCard is what empties the
			// model before another read.
			for (SmartCardAlias ca : certAliases)
			{
				listModel.addElement(ca);
			}
			
			SmartCardAlias caToSelect = null;
			for (SmartCardAlias ca : certAliases)
			{
				// When several aliases match, the last matching one is selected; if none match,
				// null is passed and nothing is selected.
				if (ca.getAlias().contains("Encryption") ||
					ca.getAlias().contains("Key Management"))
				{
					caToSelect = ca;
				}
			}
			
			list.setSelectedValue(caToSelect, true);
			
			LOG.fine("Added certs to list");
			
			deco.setNoteVisible(false);
			access.setVisible(false);
			buttonGrid.validate();
			deco.validate();
		}
		catch (Exception e1)
		{
			// something went wrong.
			LOG.warning("Error in SmartCardDialog(): caught " + e1);
			
			// get the access button. put it back in play.
			// invite user to click it.
			buttonGrid.add(access, 0);
			String buttonText = access.getText();
			
			deco.setNote("<html><center>A problem occurred - please click " + 
					buttonText + "</center></html>");
			deco.setNoteVisible(true);
			access.setVisible(true);
			buttonGrid.validate();
			
			deco.repaint();
		}
	}
	
	/**
	 * handle the smart card not being available.
	 */
	private void handleUnavailableCard()
	{
		LOG.warning("CAC/PIV card not inserted");
		
		String buttonText = access.getText();
		
		deco.setNote("<html><center>Please insert your CAC/PIV and click the " + 
				buttonText + " button</center></html>");
		deco.setNoteVisible(true);
		access.setEnabled(true);

		deco.repaint();		
	}
	
	//
	// utilities
	//
	
	protected void doOkAction()
	{
		// Listeners are notified only when reading worked.
		if (readCert())
			throwAction(new ActionEvent(this,
					ActionEvent.ACTION_PERFORMED, "certificate selected"));
	}
	
	/**
	 * reads the certificate and private key handle of the selected alias.
	 */
	protected boolean readCert()
	{
		try {
			Object[] selected = list.getSelectedValues();

			if (selected != null) {

				// Only the first selected value is used; the list allows a single selection.
				SmartCardAlias ca = (SmartCardAlias) selected[0];

				certificate = sc.getCertificate(ca.getAlias(), ca.getProvider().getBuilder());
				certAlias = ca.getAlias();
				
				PrivateKey privateKey = sc.getPrivateKeyHandle(ca);
				
				LOG.fine("read private key: " + privateKey.getClass());
				
				// The public key comes from the certificate and the private key is the card's
				// handle, so the pair is only as consistent as that certificate and alias.
				keyPair = new KeyPair(certificate.getPublicKey(), privateKey);

				provider = ca.getProvider();
			}

		} catch (Exception e) { 
			LOG.warning("Unable to read the certificate: " + e);
			return false;
        }

		return true;
	}
	
	//
	// interface implementations
	//
	
	public void handle(Callback[] cba)
	{
		for (Callback cb : cba)
		{
	      if (cb instanceof PasswordCallback)
	      {
	    	  LOG.info("Requesting PIN");
	    	  
	        // We have a pin request
	        // turn off the timer, so the user can enter the pin
	        // without the timer cutting off his request.
	    	  
	        if (null != checkTask)
	        {
	        	checkTask.cancel();	
	        }
	        pinRequested = true;
	        
	        Window w = (Window)getTopLevelAncestor();
	    	
	    	PinDialog pd = new PinDialog(w);
	
	    	// If the dialog is not confirmed, no password is set on the callback.
	    	if (pd.showPinDialog())
	    	{
	    		((PasswordCallback)cb).setPassword(pd.getPassword());
	    	}
	      }
	      else
	      {
	    	  LOG.info("Requesting something else");
	      }
		}
	}
	
	
	//
	// accessors
	//
	
	public void addActionListener(ActionListener al)
	{
		listeners.add(al);
	}
	
	public void clearActionListeners()
	{
		// Empties the listener list; addActionListener accepts duplicates, and each copy is
		// notified.
		listeners.removeAll(listeners);
	}
	
	/**
	 * throws an action event to all interested parties, indicating that
	 * the user has selected a certificate.
	 */
	private void throwAction(ActionEvent ave)
	{
		// Listeners run in registration order on the caller's thread.
		for (ActionListener al : listeners)
		{
			al.actionPerformed(ave);
		}
	}
	
	public KeyPair getKeyPair()
	{
		return keyPair;
	}
	
	public Certificate getCertificate()
	{
		return certificate;
	}
	
	public String getCertAlias()
	{
		return certAlias;
	}
	
	public Pkcs11EWProvider getProvider()
	{
		return provider;
	}
}
