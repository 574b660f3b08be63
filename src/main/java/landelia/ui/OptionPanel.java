package landelia.ui;

import landelia.util.GuiUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * OptionPanel
 *
 * Option Panel that makes use of JButtons to get user responses. 
 * Up to caller to Render and show and wait for result, then hide.
 */
public class OptionPanel extends GlassPanel implements ActionListener
{
    //----------------------------------------------------------------------------
    //                              INTERNAL MEMBERS
    //----------------------------------------------------------------------------
    
    protected volatile int   result = 0;    // zero means action has yet to be taken
    private JLabel          message        = null;
    private JLabel          help           = null;
    private JPanel          content        = null;
    private JPanel          buttons        = null;
    private String           selectedOption;
    private List<JButton> options;
    
    //----------------------------------------------------------------------------
    //                              PUBLIC API
    //----------------------------------------------------------------------------

    protected OptionPanel()
    {
        setDoubleBuffered(true);
    }
    
    public OptionPanel( final JComponent content,
                        final String message,
                        final List<JButton> buttons,
                        final String help )
    {
        initialize(content,message,buttons,help);
    }
    
    /**
     * Constructs an "option panel" for collecting user choices, if more than one
     * choice is available.
     * @param optionList list of options from which the user will select one
     * @param message message to display above selection panel
     * @param extraButtons extra buttons to display at the bottom (e.g. Cancel)
     * @param help optional help text to display in the lower-left corner.
     */
    public OptionPanel( final List<String> optionList,
                        final String message,
                        final int extraButtons,
                        final String help)
    {
        // One row per option with 16 px vertical gaps; an empty optionList gives a GridLayout with
        // 0 rows.
        JPanel content = new JPanel(new GridLayout(optionList.size(),1,0,16));
        content.setOpaque(false);

        options=new LinkedList<JButton>();
        for ( final String currentOption : optionList)
        {
            final JButton optionButton = new JButton(currentOption);
            options.add(optionButton);
            optionButton.addActionListener( new ActionListener()
            {
                public void actionPerformed(ActionEvent ev)
                {
                    setResult(OK);
                    // Result is set before hiding, so the woken caller sees OK and the chosen
                    // label.
                    selectedOption=optionButton.getText();
                    setVisible(false);
                }
            });
            content.add( optionButton );
        }
        
        initialize(content,message,createButtons(extraButtons),help);
    }
    
    /**
     * Constructs an "option panel" for collecting user choices, if more than one
     * choice is available.
     * @param optionList list of options from which the user will select one
     * @param message message to display above selection panel
     * @param extraButtons extra buttons to display at the bottom (e.g. Cancel)
     */
    public OptionPanel( final List<String> optionList,
                        final String message,
                        final int extraButtons)
    {
        this(optionList,message,extraButtons,null);
    }
    
    public OptionPanel( final JComponent content,
                        final String message,
                        final List<JButton> buttons )
    {
        initialize(content,message,buttons,null);
    }
    
    public OptionPanel( final JComponent content, 
                        final String message, 
                        final int extraButtons,
                        final String help)
    {
        initialize(content,message,createButtons(extraButtons),help);
    }
    
    public OptionPanel( final JComponent content, 
                        final String message, 
                        final int extraButtons)
    {
        initialize(content,message,createButtons(extraButtons),null);
    }
    
    protected void initialize( final JComponent content,
                               final String message,
                               final List<JButton> buttons,
                               final String help )
    {
        setDoubleBuffered(true);
        
        setLayout( new BorderLayout() );
        setBorder( BorderFactory.createEmptyBorder(16,16,16,16));
        
        Box v = Box.createVerticalBox();
        add( v,BorderLayout.CENTER );

        JPanel p1 = new JPanel( new BorderLayout() ); // message box..
        p1.setOpaque(false);
        v.add(p1);
        p1.add( Box.createVerticalGlue(), BorderLayout.CENTER);
        this.message = new JLabel("",SwingConstants.CENTER);
        this.message.setAlignmentX( .5f );
        Font f = this.message.getFont();
        this.message.setFont( f.deriveFont( f.getSize2D()*1.25f ));
        p1.add( this.message, BorderLayout.PAGE_END );
        
        // Make a horizontal box to put glue around the content box
        Box hb = Box.createHorizontalBox();
        hb.add(Box.createHorizontalGlue());
        v.add( hb );
        

        // Create content - initialized with a placeholder that setContent() replaces
        this.content = new JPanel(new GridLayout(1,0));
        this.content.setOpaque(false);
        this.content.setBorder( BorderFactory.createEmptyBorder(32,16,32,16));
        // Placeholder that setContent removes at index 0; without it the first setContent would
        // find nothing to remove.
        this.content.add(Box.createRigidArea(new Dimension(0,0)));  // HACK to avoid getting maximized
        hb.add( this.content );

        hb.add( Box.createHorizontalGlue() );
  
        // create second box for help and button
        JPanel p2 = new JPanel( new BorderLayout() ); // help box..
        p2.setOpaque(false);
        v.add(p2);
        
        Box hb2 = Box.createHorizontalBox();
        hb2.add( Box.createRigidArea( new Dimension(16,0) ) );
        this.help = new JLabel("",SwingConstants.CENTER);
        this.help.setAlignmentX(.0f);
        hb2.add( this.help );
        hb2.add( Box.createRigidArea( new Dimension(16,0) ) );
        p2.add(hb2,BorderLayout.PAGE_START);
        p2.add( Box.createVerticalGlue(), BorderLayout.CENTER);
        
        this.buttons = new JPanel(new GridLayout(1,0,8,0));
        this.buttons.setOpaque(false);
        Box hb3 = Box.createHorizontalBox();
        hb3.add( Box.createHorizontalGlue() );
        hb3.add( this.buttons );
        hb3.add( Box.createHorizontalGlue() );
        add( hb3, BorderLayout.PAGE_END );
       
        // install _content, _buttons, and _message
        setMessage( message );
        setContent( content );
        setButtons( buttons );
        setHelpText( help );
    }

    /**
     * Powers of two so they can be OR-ed into the extraButtons mask of createButtons.
     */
    public static final int OK = 2;
    public static final int CANCEL = 4;
    public static final int YES = 8;
    public static final int YES_ALL = 16;
    public static final int NO = 32;
    public static final int NO_ALL = 64;
    public static final int ERROR = 128;

    public static final String OPT_ENC_CERT = "PKI certificate(s)";
    public static final String OPT_ENC_PASS = "Passphrase";
    public static final String OPT_ENC_BOTH = "Both";
    public static final String OPT_DEC_CKEY = "CAC";
    public static final String OPT_DEC_FKEY = "Private key file";
    public static final String OPT_DEC_PASS = "Passphrase";

    
    protected List<JButton> createButtons( int buttons )
    {
        // Order is fixed as Cancel, Ok, Yes, Yes to all, No, No to all, whatever order the flags
        // were OR-ed in.
        List<JButton> l = new LinkedList<JButton>();
        
        JButton b;
        if ( (buttons & OptionPanel.CANCEL) != 0 )
        {
            b = new IdButton( "Cancel",CANCEL );
            b.addActionListener(this);
            l.add(b);
        }
        if ( (buttons & OptionPanel.OK) != 0 )
        {
            b = new IdButton( "Ok",OK);
            b.addActionListener(this);
            l.add(b);
        }
        if ( (buttons & OptionPanel.YES) != 0 )
        {
            b = new IdButton( "Yes",YES);
            b.addActionListener(this);
            l.add(b);
        }
        if ( (buttons & OptionPanel.YES_ALL) != 0 )
        {
            b = new IdButton( "Yes to all",YES_ALL);
            b.addActionListener(this);
            l.add(b);
        }
        if ( (buttons & OptionPanel.NO) != 0 )
        {
            b = new IdButton( "No",NO );
            b.addActionListener(this);
            l.add(b);
        }
        if ( (buttons & OptionPanel.NO_ALL) != 0 )
        {
            b = new IdButton( "No to all",NO_ALL);
            b.addActionListener(this);
            l.add(b);
        }
        return l;
    }
    
    protected synchronized void setResult(int value)
    {
        this.result=value;
    }

    public String getSelectedOption()
    {
        return this.selectedOption;
    }
    
    public void setMessage( final String msg )
    {
        if ( msg == null ) this.message.setVisible(false);
        else
        {
            this.message.setText("<html><center>" + msg + "</center></html>");
            this.message.setVisible(true);
        }
    }
    
    public void setHelpText( final String msg )
    {
        if ( msg == null ) this.help.setVisible(false);
        else
        {
            this.help.setText("<html>" + msg + "</html>");
            this.help.setVisible(true);
        }
    }
    
    public void setContent( final JComponent com )
    {
        // Removes the current child, if any; after a null content nothing is left to remove.
        this.content.removeAll(); 
        if ( com == null ) this.content.setVisible(false);
        else
        {
            this.content.add(com);
            GuiUtils.fixMaxHeight( this.content );
            this.content.setVisible(true);
        }
    }
    
    /** adds a button at the given position of the button array. */
    protected void addButton( final JButton b, final int pos )
    {
        this.buttons.add( b,pos );
        GuiUtils.fixMaxSize(this.buttons);
    }
    
    /** adds a button to the end(last) of the button array. */
    protected void addButton( final JButton b )
    {
        this.buttons.add(b);
        GuiUtils.fixMaxSize(this.buttons);
    }
    
    protected void removeButton( final JButton b )
    {
        this.buttons.remove(b);
        GuiUtils.fixMaxSize(this.buttons);
    }
    
    protected boolean isButtonInstalled( final JButton b )
    {
        return this.buttons.isAncestorOf(b);
    }
        
    public void setButtons( final List<JButton> buttons )
    {
        // Replaces, not appends; a null list hides the row until a later list shows it again.
        this.buttons.removeAll(); // clear current state!
        
        if ( buttons == null ) this.buttons.setVisible(false);
        else
        {
            for( final JButton b  : buttons )
            {
                this.buttons.add(b);
            }
            GuiUtils.fixMaxSize(this.buttons);
            this.buttons.setVisible(true);
        }
    }
   
    //-----------------------------------------------------------------------------
    //                             EVENT HANDLING
    //-----------------------------------------------------------------------------
      
    /**
     * Process internal ActionEvents.
     */
    @Override public void actionPerformed(ActionEvent ev)
    {
        // Only IdButtons carry a result; other buttons added with this listener are ignored.
        if ( !(ev.getSource() instanceof IdButton)) return;
        setResult( ((IdButton)ev.getSource()).getId() );
        hidePanel();
    }

    public void hidePanel()
    {
        // stopModal before setVisible(false); setVisible then calls it again, which is harmless.
        stopModal();
        setVisible(false);
    }
 
    /** 
     * Displays the OptionPanel and suspends the calling thread, until the user
     * has interacted with the panel.
     *
     * @param focusRequestHint set focus to the component preemptively
     */
    protected int showPanel( final Component focusRequestHint )     
    {
        // Made visible first; startModal returns at once if the panel is not showing.
        setVisible(true);
        // A null hint throws here before the modal loop starts.
        focusRequestHint.requestFocusInWindow();
        startModal(); // wait until we get re-hidden       
        // Gives 0 if the panel was hidden without a button, for example after an interrupt.
        return result; // result is changed by actionPerformed() running on the event-dispatch thread.
    }
    
    public int showPanel( final String selectedOption )     
    {
        // options is set only by the List<String> constructors; with other constructors this
        // throws NullPointerException.
        for ( final JButton b : this.options )
        {
            if ( b.getText().equals(selectedOption) )
                return showPanel(b);
        }
        // No matching label: shown without moving focus.
        return showPanel();
    }
    
    public int showPanel()     { setVisible(true); startModal(); return result; }

    //-----------------------------------------------------------------------------
    //                                  BUTTON HELPERS
    //-----------------------------------------------------------------------------

    protected IdButton getButton( final int id )
    {
        // Looks only at direct children of the button row; the first button with the id wins.
        Component[] com = buttons.getComponents();
        for (int i=0;i<com.length;++i)
        {
            if ( com[i] instanceof IdButton )
            {
                IdButton b = (IdButton)com[i];
                if ( b.getId() == id ) return b;
            }
        }
        return null;        
    }
    
    public boolean isButtonEnabled( int id )
    {
        // getButton returns null for an id not installed, so this throws where
        // enable/disableButton just return.
        return getButton(id).isEnabled();
    }

    public void enableButton( final int id )
    {
        IdButton b = getButton(id);
        if (b==null) return;
        b.setEnabled( true );
    }

    public void disableButton( final int id )
    {
        IdButton b = getButton(id);
        if (b==null) return;
        b.setEnabled( false );
    }

	private static final Logger LOG = Logger.getLogger("landelia.ui.OptionPanel");
    
    //----------------------------------------------------------------------------
    //                             CUSTOM BUTTON CLASS
    //----------------------------------------------------------------------------
  
    class IdButton extends GlassButton
    {
        /**
         * -1 matches none of the result flags.
         */
        private int id = -1;
        public IdButton( String label, int id )
        {
            super(label);
            this.id = id;
        }
        public int getId()
        {
            return id;
        }
    }
}
