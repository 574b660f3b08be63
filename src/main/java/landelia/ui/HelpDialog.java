/*
 * Shows HTML help pages in a dialog with Home, Back and Forward toolbar actions. init() builds the
 * toolbar and a read-only JTextPane whose documents load synchronously, then loads the given page,
 * which becomes home. Navigation keeps two LinkedLists used as stacks: following a link or going
 * home pushes the current page on _backStack and clears _nextStack, while Back and Forward move
 * the current page between the two stacks. Each navigation method also enables or disables the
 * three actions to match the stacks and whether home is showing.
 */
package landelia.ui;

import landelia.util.GuiUtils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.LinkedList;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.plaf.basic.BasicSeparatorUI;
import javax.swing.text.Document;
import javax.swing.text.EditorKit;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;

public class HelpDialog extends JDialog
{
    /**
     * Both lists are used as stacks through addLast and removeLast; the last element is the page
     * Back or Forward goes to next.
     */
    private LinkedList<URL>         _backStack = null;   // back history
    private LinkedList<URL>         _nextStack = null;   // forward history
    private JTextPane               _html = null;
    private Action                  _backAction = null;
    private Action                  _nextAction = null;
    private Action                  _homeAction = null;
    private URL                     _home = null;
    private static final Logger _LOG = Logger.getLogger("landelia.ui.HelpDialog");

    public HelpDialog( JFrame owner, URL helpfile ) throws IOException
    {
        init(helpfile);
    }

    public HelpDialog( JFrame owner, String helpfile ) throws IOException
    {
        // Turns a file-system path into a file: URL; a relative path is resolved against the
        // working directory.
        this(owner, new File(helpfile).toURI().toURL() );
    }

    protected void init( final URL helpFile ) throws IOException
    {
        setTitle("Encryption Wizard Help");
        setLayout( new BorderLayout() );
        ((JComponent)getContentPane()).setDoubleBuffered(true);
        
        // determine the document base
        String s = helpFile.toString();
        String bp = null;
        try
        {
            int slash = s.lastIndexOf('/');
            s = s.substring(0,slash);
        }
        catch(StringIndexOutOfBoundsException sioobe)
        {
            try
            {
                bp = s.substring(0,s.lastIndexOf('.',s.lastIndexOf('.')-1)) + ".";
            }
            catch(StringIndexOutOfBoundsException ioobe)
            {
                throw new IOException("Could not set base path for help file");
            }
        }

        // keep track of home
        _home = helpFile;
        
        _nextStack = new LinkedList<URL>();
        _backStack = new LinkedList<URL>();
        _homeAction = new AbstractAction( "Home",GuiUtils.loadImageIcon("res/g_home.png") )
        {   public void actionPerformed(ActionEvent ev ) { doGoHome(); } };
        // All three actions start disabled because the first page is home and both histories are
        // empty.
        _homeAction.setEnabled(false);
        
        _backAction = new AbstractAction( "Back",GuiUtils.loadImageIcon("res/g_back.png") )
        {   public void actionPerformed(ActionEvent ev ) { doGoBack(); } };
        _backAction.setEnabled(false);
        
        _nextAction = new AbstractAction( "Forward",GuiUtils.loadImageIcon("res/g_forward.png") )
        {   public void actionPerformed(ActionEvent ev ) { doGoForward(); } };
        _nextAction.setEnabled(false);
 
        final JToolBar toolBar = new JToolBar();
        toolBar.setRollover(true);
        toolBar.setFloatable(false);
        
        JPanel tbPanel = new JPanel( new BorderLayout() );
        add(tbPanel,BorderLayout.PAGE_START);
        tbPanel.add(toolBar,BorderLayout.CENTER);
        
        JSeparator hs = new JSeparator(JSeparator.HORIZONTAL);
        hs.setUI( new BasicSeparatorUI() );
        tbPanel.add(hs,BorderLayout.PAGE_END);
        
        JButton home = new JButton();
        home.setAction( _homeAction );
        toolBar.add(home);
        JButton back= new JButton();
        back.setAction( _backAction );
        toolBar.add(back);
        JButton next = new JButton();
        next.setAction( _nextAction );
        toolBar.add(next);

        // A negative asynchronous load priority makes setPage load the document before returning,
        // so getPage() and any IOException reflect the new page at once, which the history code
        // relies on.
        _html = new JTextPane()
        {
            // load pages synchronously
            @Override protected EditorKit createDefaultEditorKit()
            {
                return new HTMLEditorKit()
                {
                    @Override public Document createDefaultDocument()
                    {
                        Document d = super.createDefaultDocument();
                        ((HTMLDocument)d).setAsynchronousLoadPriority(-1);
                        return d;
                    }
                };
            }
        };
        
        // enable hyperlinks
        _html.addHyperlinkListener( new HyperlinkListener()
        {
            public void hyperlinkUpdate( HyperlinkEvent e)
            {
               // Only clicks navigate; hover events entering or leaving a link are ignored.
               if ( e.getEventType() == HyperlinkEvent.EventType.ACTIVATED )
               {    
                  try 
                  {
                      // Implement hyperlink history
                      _nextStack.clear(); 
                      // A new link discards forward history, and the page being left becomes the
                      // top of the back stack.
                      _backStack.addLast(_html.getPage());
                      _html.setPage( e.getURL() );
                      _nextAction.setEnabled(false);
                      _backAction.setEnabled(true);
                      _homeAction.setEnabled(true);
                  } 
                  catch (Exception e2) 
                  { 
                      // A failed load is logged and reported to the user in a dialog.
                      _LOG.warning("Error accessing help page: " + e2);
                      JOptionPane.showMessageDialog( HelpDialog.this,"Could not access help file","Error",JOptionPane.ERROR_MESSAGE);
                  }
               }
            }
         }); 
        
        _html.setEditable(false);
        _html.setBorder( BorderFactory.createEmptyBorder(8,16,16,16) );
        // This first load may throw IOException out of init() and so out of the constructor.
        _html.setPage( helpFile );
        
        // help to keep colors in sync with the rest of the application.
        setBackground( _html.getBackground() );
  
        JScrollPane htmlScrollPane = new JScrollPane( _html );
        htmlScrollPane.setBorder(null);
        add( htmlScrollPane,BorderLayout.CENTER);
        
        setPreferredSize( new Dimension(550,600) );
        pack();
        setLocationByPlatform(true);  // let the OS decide
                        
        // action that hides the dialog, bound to keys below
        AbstractAction closeAction = new AbstractAction( "Close" )
        {
            public void actionPerformed( ActionEvent ev )
            {
                 // Hides rather than disposes, so the dialog and its history can be shown again.
                 setVisible(false);
            }
        };
        
        // add accelerator bindings to the layered pane to "activate" actions when
        // the child components have focus.
        getLayeredPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
            KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE,0), "closeAction");
        // Bindings sit on the layered pane with WHEN_IN_FOCUSED_WINDOW, so Escape or plain Q
        // closes the dialog whichever child has focus.
        getLayeredPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
            KeyStroke.getKeyStroke(KeyEvent.VK_Q,0), "closeAction");
        getLayeredPane().getActionMap().put("closeAction",closeAction);
    }

    public void doGoHome() 
    {
        // Going home while home is shown does nothing, so no duplicate history entry is made.
        if ( _html.getPage().equals(_home) ) return;
        URL currentPage = _html.getPage();
        try
        {
            // setPage runs before the stacks change, so if it throws, the empty catch leaves
            // history and actions as they were.
            _html.setPage( _home );
            _backStack.addLast( currentPage );
            _nextStack.clear();
            _backAction.setEnabled(true);
            _homeAction.setEnabled(false);
            _nextAction.setEnabled(false);
        }
        catch( IOException ioe ) {};
    }

    public void doGoBack()
    {
        // Example: home H, follow A then B gives back [H, A]. Back loads A, leaving back [H] and
        // next [B]; Back again loads H, empties back and disables Back, leaving next [B, A];
        // Forward then takes A from the end.
        if ( _backStack.isEmpty() ) return;
        URL currentPage = _html.getPage();
        try
        {
            _html.setPage( _backStack.removeLast() );
            if ( _backStack.isEmpty() ) _backAction.setEnabled(false);
            // The page left behind goes on the forward stack so Forward can return to it.
            _nextStack.addLast( currentPage );
            _nextAction.setEnabled(true);
            if ( _html.getPage() == _home ) _homeAction.setEnabled(false); 
            else _homeAction.setEnabled(true);
        }
        catch( IOException ioe ) {};
    }

    public void doGoForward()
    {
        // Mirror of doGoBack with the two stacks swapped.
        if ( _nextStack.isEmpty() ) return;
        URL currentPage = _html.getPage();
        try
        {
            _html.setPage( _nextStack.removeLast() );
            if ( _nextStack.isEmpty() ) _nextAction.setEnabled(false);
            _backStack.addLast( currentPage );
            _backAction.setEnabled(true);
            if ( _html.getPage() == _home ) _homeAction.setEnabled(false);
            else _homeAction.setEnabled(true);
        }
        catch( IOException ioe ) {};
    }
}
