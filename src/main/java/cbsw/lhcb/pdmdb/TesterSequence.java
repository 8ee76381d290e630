/*
 * Drives a module tester from a list of commands read from XML. It builds a Swing panel with one
 * button and status field per command, and runs the list either one step at a time or repeatedly
 * on a single worker thread. The static handlers that take a String array return an OK or FAIL
 * status string, or throw RuntimeException. They share static state: the message area, the open
 * run directory with its command response and TestSummary.xml writers, and the loaded inventory
 * DOM with its selected record. prepareTests must open a run before xml() and logMessage() write
 * to files, and endOfTests closes the summary; identify needs loadInventory first, and scan and
 * programFpga update the record that identify selected.
 */
package cbsw.lhcb.pdmdb;

import cbsw.gui.GuiJPanel;
import cbsw.gui.Histogram2D;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingWorker;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * With access type NONE, only annotated fields such as commandList are filled when a
 * testerSequence element is unmarshalled; every other field starts from its initialiser.
 */
@XmlAccessorType(XmlAccessType.NONE)
@XmlRootElement(name="testerSequence")
public class TesterSequence {
	/**
	 * Static handlers have no instance, so they reopen this same node by package and name;
	 * chooser.tester.dir and fusing-expiry are both read from it.
	 */
	private Preferences prefs;
	/**
	 * Positions in this list are the indices goTo jumps to. makePanel, prepare, step, go and
	 * TestTask all walk it in this order, so it must be populated before any of them runs.
	 */
	@XmlElement(name="command")
	private ArrayList<Command> commandList;
	/**
	 * Loop counter owned by goTo: zero means no loop is active, goTo sets it from its second
	 * argument on the first visit, and later visits count it down.
	 */
	private int iterations;
	/**
	 * Cursor shared by step, prepare, TestTask and goTo. goTo replaces it mid-run, and TestTask
	 * picks up the replacement because it rereads the field on every hasNext call.
	 */
	private ListIterator<Command> it;
	/**
	 * Volatile because pause() sets it on the Swing event thread while TestTask polls it on the
	 * executor thread; polling happens only between commands.
	 */
	private volatile boolean suspend=false;
	/**
	 * Runs one TestTask at a time; a task started while another runs waits for it to end.
	 */
	private final ExecutorService testTasks=Executors.newSingleThreadExecutor();
	private JTextField cmdTF;
	/**
	 * Static so that static handlers and logMessage can reach the panel's message area; it is null
	 * until makePanel has run.
	 */
	static JTextArea textArea;
	private JScrollPane textSP;
	private JButton recordingButton;
	private boolean recording=false;
	/**
	 * Only displays the chosen data root; prepareTests reads the root from preferences, not from
	 * this field.
	 */
	static JTextField rootDirectoryTF;
	static String testSubdirectory;
	/**
	 * Non-null only between prepareTests and endOfTests. logMessage, xml, getAdc, doEyeScan,
	 * doDacScan and doPhaseScan test it to decide whether output goes to files.
	 */
	static Path testDirectory;
	static BufferedWriter commandResponseFile;
	/**
	 * Holds an open test element from prepareTests until endOfTests appends the closing tag, so
	 * every element xml() writes lands inside it.
	 */
	static BufferedWriter testSummaryXml;
	static Path eyeScanDataDirectory;
	/**
	 * Loaded by loadInventory. Its pdmdb elements have assemblyDate registered as the ID
	 * attribute, which identify relies on when it calls getElementById.
	 */
	static Document inventory;
	/**
	 * Record selected or created by identify. scan, programFpga and the SEAF post handlers write
	 * attributes only while it is non-null.
	 */
	static Element currentElement;
	/**
	 * Set by the constructor so that static handlers such as goTo can reach this instance's
	 * iterator and counter; the most recently constructed instance wins.
	 */
	static TesterSequence staticThis;

	// Default constructor.
	public TesterSequence() {
		// This is the same node that prepareTests and fuseMasterGbtx reopen statically, so a
		// directory chosen here is the one the next run uses.
		prefs=Preferences
			.userNodeForPackage(TesterSequence.class)
			.node("JPDMDBDepp");
		staticThis=this;
	}

	
	/**
	 * Builds every section from commandList. Each section is added with gridwidth REMAINDER so it
	 * takes a full row. The one GridBagConstraints object is reused, so a setting changed for one
	 * section, such as fill, carries into the sections after it.
	 */
	public JPanel makePanel() {
		JPanel panel,panelC;
		GridBagLayout layoutC;
		GridBagConstraints dataC;
		
		panel=new JPanel();
		layoutC=new GridBagLayout();
		panel.setLayout(layoutC);
		dataC=new GridBagConstraints();
		dataC.fill=GridBagConstraints.BOTH;
		dataC.anchor=GridBagConstraints.CENTER;
		dataC.insets=new Insets(1,1,1,1);
		dataC.weightx=1.0;
		dataC.weighty=1.0;

		// Test data destination directory
		{
			panelC=new JPanel();
			panelC.setBorder(BorderFactory.createTitledBorder("Test data root"));
			{
				// The default ModuleTestData is a relative path, resolved against the working
				// directory when prepareTests creates a run directory.
				rootDirectoryTF=new JTextField(prefs.get("chooser.tester.dir","ModuleTestData"));
				rootDirectoryTF.setEditable(false);
				panelC.add(rootDirectoryTF);
				JButton button=new JButton("Change");
				button.addActionListener((ActionEvent e)->{
					chooseDataDirectory();
				});
				panelC.add(button);
			}
			dataC.gridwidth=GridBagConstraints.REMAINDER;
			panel.add(panelC,dataC);
		}

		// Custom commands from the XML file
		{
			panelC=new JPanel();
			// Zero rows and two columns make each command fill one row, with its button on the
			// left and its status field on the right.
			panelC.setLayout(new GridLayout(0,2));
			for (Command cmd:commandList) {
				// Add a button
				JButton button=new JButton(cmd.label);
				button.addActionListener( (ActionEvent e) -> {
					try {
						// Runs the command on the event thread, so the panel does not respond
						// until the command returns; an exception flushes the receive pipe and is
						// appended to the message area.
						cmd.go();
					} catch (Exception ex) {
						PdmdbModuleTester.readFlush();
						textArea.append("TesterSequence.makePanel(): "+ex+"\n");
					}
				} );
				panelC.add(button);
				// Add the matching status text field
				JTextField tf=new JTextField(60);
				tf.setEditable(false);
				tf.setFont(new Font(Font.MONOSPACED,Font.PLAIN,12));
				// With its own field and button, the command can report status in the row beside
				// the button that started it.
				cmd.setStatusTextField(tf);
				cmd.setButton(button);
				panelC.add(tf);
			}
			dataC.gridwidth=GridBagConstraints.REMAINDER;
			panel.add(panelC,dataC);
		}

		// Interactive command
		{
			cmdTF=new JTextField(80);
			cmdTF.addActionListener((ActionEvent ev)->{
				// Enter sends the typed text straight to the tester, outside the command list and
				// its status fields.
				PdmdbModuleTester.exec(cmdTF.getText());
			});
			cmdTF.setFont(new Font(Font.MONOSPACED,Font.PLAIN,12));
			dataC.gridwidth=GridBagConstraints.REMAINDER;
			panel.add(GuiJPanel.addBorder(cmdTF,"Command"),dataC);
		}

		// Text area for messages
		{
			textArea=new JTextArea(10,10);
			textArea.setEditable(false);
			textArea.setFont(new Font(Font.MONOSPACED,Font.PLAIN,12));
			textSP=new JScrollPane(textArea);
			dataC.gridwidth=GridBagConstraints.REMAINDER;
			// fill switches to HORIZONTAL here and stays that way for the control button row added
			// below.
			dataC.fill=GridBagConstraints.HORIZONTAL;
			panel.add(textSP,dataC);
		}

		// Control buttons
		{
			panelC=new JPanel();

			{
				JButton button=new JButton("Play");
				button.addActionListener((ActionEvent e)->{
					// Play clears all statuses, resets the iterator to the first command and
					// queues a worker. Pressing Play while a worker runs queues a second one that
					// starts after the first stops.
					prepare();
					resume();
				});
				panelC.add(button);
			}
			
			{
				JButton button=new JButton("Pause");
				button.addActionListener((ActionEvent e)->{
					pause();
				});
				panelC.add(button);
			}

			{
				JButton button=new JButton("Resume");
				button.addActionListener((ActionEvent e)->{
					// Resume queues a worker without calling prepare. Because TestTask resets the
					// iterator when it is paused, the new worker starts at the first command.
					resume();
				});
				panelC.add(button);
			}
	
			{
				recordingButton=new JButton("Record");
				recordingButton.addActionListener((ActionEvent e)->{
					recording();
				});
				panelC.add(recordingButton);
			}
	
			{
				JButton button=new JButton("First step");
				button.addActionListener((ActionEvent e)->{
					// First step resets to the start and runs one command synchronously; each
					// later Step press advances one command.
					prepare();
					step();
				});
				panelC.add(button);
			}
	
			{
				JButton button=new JButton("Step");
				button.addActionListener((ActionEvent e)->{
					step();
				});
				panelC.add(button);
			}
	
			{
				JButton button=new JButton("Flush RX pipe");
				button.addActionListener((ActionEvent e)->{
					PdmdbModuleTester.readFlush();
				});
				panelC.add(button);
			}
	
			dataC.gridwidth=GridBagConstraints.REMAINDER;
			panel.add(panelC,dataC);
		}

		return panel;
	}

	/*
	 * Select a data directory.
	 */
	public void chooseDataDirectory() {
		// Opens at the stored root. Cancelling, or choosing something that is not an existing
		// directory, leaves both the preference and the text field unchanged.
		JFileChooser chooser = new JFileChooser(prefs.get("chooser.tester.dir","ModuleTestData"));
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		int choice = chooser.showOpenDialog(null);
		if(choice != JFileChooser.APPROVE_OPTION) 
			return;
		if(!chooser.getSelectedFile().isDirectory())
			return;
		// Stores the absolute path, so later runs do not depend on the working directory.
		prefs.put("chooser.tester.dir",chooser.getSelectedFile().getAbsolutePath());
		rootDirectoryTF.setText(prefs.get("chooser.tester.dir","ModuleTestData"));
	}
	
	/*
	 * Write message to the central text area. Also append output to the command response file if there is one.
	 */
	public static void logMessage(CharSequence s) {
		// The text always appears on screen. A file copy is made only while a run is open, and
		// both testDirectory and the writer are checked because endOfTests clears testDirectory
		// before it closes the writer.
		textArea.append(s.toString());
		if (testDirectory==null)
			return;
		if (commandResponseFile==null)
			return;
		try {
			commandResponseFile.write(s.toString());
			// Flushing after each message keeps CommandResponse.txt complete up to the last
			// message. An IOException reaches the caller as a RuntimeException.
			commandResponseFile.flush();
		} catch (IOException e) {
			throw new RuntimeException("TesterSequence.logMessage()|"+e);
		}
	}

	/*
	 * Request a barcode scan from a modal Swing dialog.
	 */
	static String scanModule(String module) {
		// The modal dialog blocks the calling thread until it closes, and the entered text is
		// upper-cased before it is checked.
		JOptionPane dialog=new JOptionPane("Scan "+module,JOptionPane.PLAIN_MESSAGE,JOptionPane.DEFAULT_OPTION,null,null);
		dialog.setWantsInput(true);
		dialog.createDialog(null,module).setVisible(true);
		String result=((String)dialog.getInputValue()).toUpperCase();
		// matches() must cover the whole input, so extra trailing characters fail. This broad
		// pattern accepts any module kind; on a mismatch it returns an empty string, which every
		// pattern in scan also rejects.
		if (result.matches("^4RXCAMDB[DTRH][TC1][0-1][0-9][0-9][0-9]"))
			return result;
		else
			return "";
	}

	/*
	 * Get the serial number and various submodule serial numbers by scanning.
	 */
	/* Example
	 * <pdmdb serialNumber="0000000000" tcm="4RXCAMDBTC0000" dtm0="4RXCAMDBDT0000" dtm1="4RXCAMDBDT0000" dtm2="4RXCAMDBDT0000" location="Cambridge" comments=""/>
	 * 
	 */
	public static String scan(String[] c) {
		try {
			// With no selected inventory record, no dialog is shown and OK is still returned.
			if (currentElement!=null) {
				System.err.println("TesterSequence.scan(): Scan barcodes");

				// PDMDB
				{
					// A part is asked for only when its stored attribute does not already match. A
					// missing attribute reads as an empty string, which never matches, so a new
					// record prompts for every part; 4RXCAMDBR10312, for example, passes both this
					// check and the broad one in scanModule.
					if (!currentElement.getAttribute("serialNumber").matches("^4RXCAMDB[RH]10[0-4][0-9][0-9]")) {
						String result=scanModule("PDMDB");
						if (result.matches("^4RXCAMDB[RH]10[0-4][0-9][0-9]"))
							currentElement.setAttribute("serialNumber",result);
						else
							System.err.println("TesterSequence.scan(): "+result+" does not match pattern");
					}
				}
	
				// TCM
				{
					if (!currentElement.getAttribute("tcm").matches("^4RXCAMDBTC[0-1][0-9][0-9][0-9]")) {
						String result=scanModule("TCM");
						if (result.matches("^4RXCAMDBTC[0-1][0-9][0-9][0-9]"))
							currentElement.setAttribute("tcm",result);
						else
							System.err.println("TesterSequence.scan(): "+result+" does not match pattern");
					}
				}
	
				// Three DTMs
				{
					// DTM0
					if (!currentElement.getAttribute("dtm0").matches("^4RXCAMDBDT[0-1][0-9][0-9][0-9]")) {
						String result=scanModule("DTM0");
						if (result.matches("^4RXCAMDBDT[0-1][0-9][0-9][0-9]"))
							currentElement.setAttribute("dtm0",result);
						else
							System.err.println("TesterSequence.scan(): "+result+" does not match pattern");
					}
		
					// DTM1
					if (currentElement.getAttribute("type").equals("r1"))
					if (!currentElement.getAttribute("dtm1").matches("^4RXCAMDBDT[0-1][0-9][0-9][0-9]")) {
						// Reached only for records of type r1, so an h1 record is never asked for
						// DTM1 and keeps whatever dtm1 value it has.
						String result=scanModule("DTM1");
						if (result.matches("^4RXCAMDBDT[0-1][0-9][0-9][0-9]"))
							currentElement.setAttribute("dtm1",result);
						else
							System.err.println("TesterSequence.scan(): "+result+" does not match pattern");
					}
		
					// DTM2
					if (!currentElement.getAttribute("dtm2").matches("^4RXCAMDBDT[0-1][0-9][0-9][0-9]")) {
						String result=scanModule("DTM2");
						if (result.matches("^4RXCAMDBDT[0-1][0-9][0-9][0-9]"))
							currentElement.setAttribute("dtm2",result);
						else
							System.err.println("TesterSequence.scan(): "+result+" does not match pattern");
					}
				}
			}
			// A rejected scan is only logged, so OK means the dialogs completed, not that every
			// code was stored; only an exception produces FAIL.
			return "OK|TesterSequence.scan";
		} catch (Exception e) {
			return "FAIL|TesterSequence.scan|"+e;
		}		
	}

	/*
	 * Load the PDMDB inventory file, or write it out if it is already loaded.
	 */
	public static String loadInventory(String[] c) {
		try {
			// The same command loads the inventory on its first call and saves a timestamped copy
			// on later calls; c[0] is the directory in both cases.
			if (inventory!=null) {
				// In this pattern A is the milli-of-day field, so saves made at different
				// milliseconds of one day get different names; noon gives the suffix 43200000. The
				// source PDMDB-Inventory.xml is never overwritten.
				TransformerFactory.newInstance().newTransformer().transform
					(new DOMSource(inventory),new StreamResult(new File(c[0]+"/PDMDB-Inventory-"+LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-A"))+".xml")));
			} else {
				System.err.println("Loading "+c[0]+"/PDMDB-Inventory.xml");
				DocumentBuilderFactory dbf=DocumentBuilderFactory.newInstance();
				// Do not resolve external entities or DTDs
				dbf.setFeature("http://xml.org/sax/features/external-general-entities",false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities",false);
				dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd",false);
				inventory=dbf.newDocumentBuilder().parse(new File(c[0]+"/PDMDB-Inventory.xml"));
				NodeList pdmdbList=inventory.getElementsByTagName("pdmdb");
				System.out.println("Found "+pdmdbList.getLength()+" PDMDBs");
				for (int i=0;i<pdmdbList.getLength();i++) {
					Element e=(Element)pdmdbList.item(i);
					try {
						// Declaring assemblyDate as an ID attribute is what lets identify find a
						// record with getElementById. An element without that attribute throws a
						// DOMException, which is logged, and that element cannot then be found by
						// ID.
						e.setIdAttribute("assemblyDate",true);
					} catch (DOMException ex) {
						System.err.println("Node "+i+" has no assembly attribute.");
					}
				}
			}
			// Any failure, including a missing file, is thrown as RuntimeException rather than
			// returned as FAIL, and inventory stays null after a failed parse.
			return "OK|TesterSequence.loadInventory()";
		} catch (Exception e) {
			throw new RuntimeException("TesterSequence.loadInventory()|"+e);
		}
	}


	/*
	 * Write to PDMDB inventory file.
	 */
	public static String writeInventory(String[] c) {
		try{
			// Writes the loaded DOM to a new timestamped file, so loadInventory must have run
			// first; a failure is thrown rather than returned.
			TransformerFactory.newInstance().newTransformer().transform
				(new DOMSource(inventory),new StreamResult(new File(c[0]+"/PDMDB-Inventory-"+LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-A"))+".xml")));
			return "OK|TesterSequence.writeInventory()";
		} catch (Exception e) {
			throw new RuntimeException("TesterSequence.writeInventory()|"+e);
		}
	}

	
	/*
	 * Perform a type number scan and select the serial number from the inventory.
	 */
	public static String identify(String[] c) {
		JOptionPane dialog=new JOptionPane("Identify",JOptionPane.PLAIN_MESSAGE,JOptionPane.DEFAULT_OPTION,null,null);
		dialog.setWantsInput(true);
		dialog.createDialog(null,"Identify").setVisible(true);
		// The input is upper-cased, so a lower-case r or h prefix is also accepted.
		String serialNumber=((String)dialog.getInputValue()).toUpperCase();
		// Only R or H, then two zeros, a digit from 0 to 4 and two more digits will pass, for
		// example R00312; anything else throws instead of returning FAIL.
		if (!serialNumber.matches("^[RH]00[0-4][0-9][0-9]"))
			throw new RuntimeException("Invalid identifier");
		// The typed identifier is compared against assemblyDate values, through the ID that
		// loadInventory registered, so the inventory must already be loaded.
		currentElement=inventory.getElementById(serialNumber);
		// If there is an inventory file and no matching record exists, create a new one.
		Element root=inventory.getDocumentElement();
		if (root!=null && currentElement==null) {
			System.err.println("TesterSequence.identify(): Creating new <pdmdb> element for "+serialNumber);
			currentElement=inventory.createElement("pdmdb");
			try {
				// A new record stores the identifier as assemblyDate and registers it as the ID,
				// so a later identify with the same value finds this element instead of creating
				// another.
				currentElement.setAttribute("assemblyDate",serialNumber);
				currentElement.setIdAttribute("assemblyDate",true);
			} catch (DOMException e) {
				System.err.println("TesterSequence.identify(): "+e);
			}
			root.appendChild(currentElement);
		}
		// The first letter sets the type, and scan checks that type to decide whether to ask for
		// DTM1.
		if (serialNumber.charAt(0)=='R') {
			currentElement.setAttribute("type","r1");
		}
		if (serialNumber.charAt(0)=='H') {
			currentElement.setAttribute("type","h1");
		}
		currentElement.setAttribute("location","Cambridge");
		return "OK|TesterSequence.identify|pdmdb="+serialNumber;
	}
	
	/*
	 * Create and open result files and directories.
	 */
	public static String prepareTests(String[] c) {
		// Read straight from preferences because this method is static; this is the directory that
		// chooseDataDirectory stored.
		String dataRoot=Preferences.userNodeForPackage(TesterSequence.class).node("JPDMDBDepp").get("chooser.tester.dir","ModuleTestData"); 
		// Close the files of a run that ended before endOfTests.
		if (testDirectory!=null)
			endOfTests(c);
		try {
			// Run directories use the same milli-of-day suffix as the inventory copies, so several
			// runs on one day each get their own directory.
			testSubdirectory="TestData-"+LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-A"));
			testDirectory=Files.createDirectories(Path.of(dataRoot+File.separator+testSubdirectory));
			System.err.println("Test output directory is "+testDirectory.toString());
			// CREATE_NEW makes the open fail if the file already exists, and that failure leaves
			// this method as a RuntimeException.
			commandResponseFile=Files.newBufferedWriter
				(testDirectory.resolve(Path.of("CommandResponse.txt")),StandardOpenOption.CREATE_NEW,StandardOpenOption.WRITE);
			testSummaryXml=Files.newBufferedWriter
				(testDirectory.resolve(Path.of("TestSummary.xml")),StandardOpenOption.CREATE_NEW,StandardOpenOption.WRITE);
			// Only the prolog and an opening test element are written here; the element stays open
			// for xml() until endOfTests appends the closing tag.
			testSummaryXml.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n");
			testSummaryXml.write("<test xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">\n");
			// doEyeScan writes into this subdirectory, and checks that it is non-null before doing
			// so.
			eyeScanDataDirectory=Files.createDirectories(testDirectory.resolve(Path.of("EyeScanData")));
			return "OK|TesterSequence.prepareTests";
		} catch (IOException e) {
			throw new RuntimeException("TesterSequence.prepareTests()|"+e);
		}
	}

	/**
	 * Clears testDirectory and eyeScanDataDirectory before closing the writers, so logMessage, xml
	 * and the scans stop using the files first. It expects both writers to be open, as
	 * prepareTests leaves them, and prepareTests itself calls it to close a previous run.
	 */
	public static String endOfTests(String[] c) {
		try {
			testDirectory=null;
			eyeScanDataDirectory=null;
			commandResponseFile.close();
			commandResponseFile=null;
			testSummaryXml.write("</test>\n");
			testSummaryXml.close();
			testSummaryXml=null;
		} catch (IOException e) {
			throw new RuntimeException("TesterSequence.endOfTests()|"+e);
		}
		return "OK|TesterSequence.endOfTests";
	}

	
	/*
	 * Write content to the test summary file.
	 */
	public static void xml(CharSequence s) {
		// Output is silently dropped while no run is open, so the summary handlers also work
		// without a test directory.
		if (testDirectory==null)
			return;
		if (testSummaryXml==null)
			return;
		try {
			// Flushing after each write keeps the summary file up to date with every element
			// written so far.
			testSummaryXml.write(s.toString());
			testSummaryXml.flush();
		} catch (IOException e) {
			throw new RuntimeException("TesterSequence.xml(): "+e);
		}
	}
	
	/*
	 * Configure a DTM.
	 * Write all GBTxs.
	 * Report state/ID back to caller.
	 * 
	 */
	public static String configureDtm(String[] c) {
		try {
			StringBuffer sb=new StringBuffer();
			// Integer.decode accepts decimal, 0x hex and leading-zero octal, so 2, 0x2 and 02 all
			// select index 2 of dtmList.
			int dtm=Integer.decode(c[0]);
			DtmControl dtmControl=PdmdbMaster.pdmdbMaster.dtmList.get(dtm);
			
			// Write all GBTxs
			dtmControl.configure();

			// Wait for configuration to be latched
			Thread.sleep(1000);

			// Force GBTxs into training
			for (GbtxControl gbtx:dtmControl.gbtxList) {
				// For each GBTx, trains the E-ports and then pulses that GBTx's MGT rxreset by
				// writing true followed by false.
				gbtx.trainEports();
				System.err.println("Resetting MGT "+gbtx.mgt);
				MuDaq.cfg.put("gt."+gbtx.mgt+".rxreset",true,MuDaq.muDaq.io);
				MuDaq.cfg.put("gt."+gbtx.mgt+".rxreset",false,MuDaq.muDaq.io);
			}
			
			// Refresh the status cache
			MuDaq.status.cache(MuDaq.muDaq.io);
			// Read GBTx ID and state
			String[] state=new String[2];
			sb.append(String.format("<dtm testerModule=\"dtm%d\"", dtmControl.dtm));
			for (GbtxControl gbtx:dtmControl.gbtxList) {
				// The header values come from the status cache refreshed above, after all of the
				// resets.
				String gbtHeader=MuDaq.status.get("gbt."+gbtx.mgt+".mgt.rx.header");
				String result=gbtx.verify();
				// state has two slots indexed by GBTx number, so the returned message always lists
				// GBTX0 and then GBTX1, whatever order gbtxList uses.
				state[gbtx.gbtx]="DTM"+dtmControl.dtm+".GBTX"+gbtx.gbtx+"|"+result+"|gbtHeader="+gbtHeader;
				// verify() returns a bar-separated string. When its first token is OK, the second
				// token is stored as this GBTx's ID; the second and third tokens become the
				// gbtxNId and gbtxNState attributes.
				String[] token=result.split("\\|");
				if (token.length>1) {
					if (token[0].equals("OK")) {
						PdmdbModuleTester.dtmGbtxId[dtmControl.dtm][gbtx.gbtx]=token[1];
					}
				}
				sb.append(String.format(" gbtx%dId=\"%s\" gbtx%dState=\"%s\"",gbtx.gbtx,token[1],gbtx.gbtx,token[2]));
			}
			sb.append(" />\n");
			xml(sb.toString());
			return "OK|TesterSequence.configureDtm|"+state[0]+"|"+state[1];
		} catch (Exception e) {
			// Do not add stack trace.
			return "FAIL|TesterSequence.configureDtm()|"+e;
		}
	}
	
	/*
	 * Train eports.
	 */
	public static String trainEports(String[] c) {
		try {
			int dtm=Integer.decode(c[0]);
			DtmControl dtmControl=PdmdbMaster.pdmdbMaster.dtmList.get(dtm);

			// Disable TFCs.
			MuDaq.cfg.put("tfctog-enable","0",MuDaq.muDaq.io);
			MuDaq.cfg.put("tfc-d","A",MuDaq.muDaq.io);
			
			// Enable the training pattern.
			byte[] txByte=new byte[]{1,(byte)0xAA,(byte)0xAA};
			// Offset 0 receives three bytes with the first one set. The later write with txByte[0]
			// cleared turns the pattern off while the other two bytes keep their values.
			dtmControl.put(txByte,0);
			
			// Train E-ports and generate a string of phase results
			for (GbtxParent gbtxParent:dtmControl.gbtxList) {
				byte[] rxByte=gbtxParent.trainEports();
				StringBuffer sb=new StringBuffer();
				sb.append("<eportPhase testerModule=\"dtm"+dtmControl.dtm+"\" gbtx=\""+gbtxParent.gbtx+"\" ");
				sb.append("timestamp=\""+LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-A"))+"\" ");
				for (int egroup=0;egroup<7;egroup++) {
					// For each of the seven egroups, bytes 4*egroup and 4*egroup+2 of the reply,
					// masked to their low four bits, give the phases of eport 0 and eport 4.
					// Egroup 3, for example, reads bytes 12 and 14.
					sb.append(String.format("egroup"+egroup+"Eport0=\"%d\" egroup"+egroup+"Eport4=\"%d\" ",rxByte[4*egroup]&0x0F,rxByte[4*egroup+2]&0x0F));
				}
				sb.append("/>\n");
				xml(sb);
			}
			txByte[0]=0;
			dtmControl.put(txByte,0);
			return "OK|TesterSequence.trainEports";
		} catch (Exception e) {
			// Do not add stack trace.
			return "FAIL|TesterSequence.trainEports()|"+e;
		}
	}
	
	
	/*
	 * Run test to detect shorts in SEAF modules. Only for testing.
	 */

	public static String seafTest(String[] c) {
		try {
			byte[] txByte=new byte[]{0x1};
			for (DtmControl dtm:PdmdbMaster.pdmdbMaster.dtmList)
				dtm.put(txByte,1);
			// Unlike seafShortsTest, this touches every DTM, and writes at offset 1 rather than
			// offset 0.
			ScaDepp.staticThis.setSpiSs(255);
			return "OK|TesterSequence.seafTest";
		} catch (Exception e) {
			return "FAIL|TesterSequence.seafTest()|"+e;
		}
	}
	
	public static String seafShortsTest(String[] c) {
		try {
			int dtm=Integer.decode(c[0]);
			DtmControl dtmControl=PdmdbMaster.pdmdbMaster.dtmList.get(dtm);
			byte[] txByte=new byte[]{0x1};
			dtmControl.put(txByte,0);
			System.out.println("DTM."+dtmControl.dtm);
			byte[] rxByte=new byte[16];
			// Writes 2 at offset 0 on each of 174 passes, waits 50 ms and assembles 22 bytes: 16
			// from offset 256 and 6 from offset 272. Results go only to standard output, never to
			// the summary file.
			for (int i=0;i<174;i++) {
				txByte[0]=2;
				dtmControl.put(txByte,0);
				try {
					Thread.sleep(50);
				} catch (InterruptedException ex) {
				}
				byte[] netBytes=new byte[22];
				dtmControl.get(rxByte,256);
				System.arraycopy(rxByte,0,netBytes,0,rxByte.length);
				dtmControl.get(rxByte,272);
				System.arraycopy(rxByte,0,netBytes,16,6);
				// BitSet.valueOf is little-endian, so bit 0 is the lowest bit of byte 0, and 22
				// bytes give bits 0 to 175. Flipping bits 0 to 172 turns each zero pin into a set
				// bit, so cardinality counts pins that read zero, plus any set bits from 173 to
				// 175.
				BitSet bits=BitSet.valueOf(netBytes);
				// Flip bits to count zero pins
				bits.flip(0,173);
				// Any count other than one also prints the indices of the set bits.
				if (bits.cardinality()!=1)
					System.out.println(bits);
				System.out.println(i+"#bits="+bits.cardinality());
			}
			return "OK|TesterSequence.seafTest";
		} catch (Exception e) {
			return "FAIL|TesterSequence.seafTest()|"+e;
		}
	}
	
	/*
	 * Send the given bytes and read them back.
	 */
	public static String pdSignalTest(String[] c) {
		StringBuffer sb=new StringBuffer();
		try {
			int dtm=Integer.decode(c[0]);
			DtmControl dtmControl=PdmdbMaster.pdmdbMaster.dtmList.get(dtm);
			// c[1] is a comma list; each item goes through Integer.decode and keeps its low byte,
			// so 0x12,0x34 gives the bytes 0x12 and 0x34, which are written at offset 16.
			String[] spiWrBuf=c[1].split(",");
			byte[] txByte=new byte[spiWrBuf.length];
			ByteBuffer bb=ByteBuffer.wrap(txByte);
			for (String data:spiWrBuf)
				bb.put(Integer.decode(data).byteValue());
			dtmControl.put(txByte,16);
			byte[] rxByte=new byte[txByte.length];
			// A zero-filled buffer of the same length goes to offset 32, and 100 ms later the
			// reply is read from offset 282. The same steps are then repeated with 0xFF bytes at
			// offset 32 and a read from offset 268.
			dtmControl.put(rxByte,32);
			try {
				Thread.sleep(100);
			} catch (InterruptedException ex) {
			}
			byte[] readByte=new byte[txByte.length];
			dtmControl.get(readByte,282);
			// Each byte is inserted at the front, so the hex string lists bytes from last to
			// first, and 0x12,0x34 reads as 3412. %02x applied to a Byte gives two digits even
			// when the value is negative, so 0xFF prints as ff.
			for (byte b:readByte)
				sb.insert(0,String.format("%02x",b));
			for (int i=0;i<rxByte.length;i++)
				rxByte[i]=(byte)0xFF;
			dtmControl.put(rxByte,32);
			try {
				Thread.sleep(100);
			} catch (InterruptedException ex) {
			}
			dtmControl.get(readByte,268);
			// This is also inserted at the front, so the final text is the offset-268 read, then a
			// bar, then the offset-282 read.
			sb.insert(0,"|");
			for (byte b:readByte)
				sb.insert(0,String.format("%02x",b));				
		} catch (Exception e) {
			return "FAIL|TesterSequence.pdSignalTest()|"+e;
		}
		return "OK|TesterSequence.pdSignalTest()|"+sb;
	}


	/*
	 * Program FPGA
	 */
	public static String programFpga(String[] c) {
		int dtm=Integer.decode(c[0]);
		DtmControl dtmControl=PdmdbMaster.pdmdbMaster.dtmList.get(dtm);
		XilS7Control xilS7=dtmControl.xilS7;
		// A second argument is passed to prefsSetFilename before programming. Nothing in this
		// method catches exceptions, so a programming failure reaches the caller as an exception
		// rather than as FAIL.
		if (c.length>1)
			xilS7.prefsSetFilename(c[1]);
		xilS7.program();
		HashMap<String,String> status=xilS7.getStatus();
		StringBuffer sb=new StringBuffer();
		sb.append("<fpga testerModule=\"dtm"+dtmControl.dtm+"\" ");
		// Each status entry becomes an attribute. HashMap order is unspecified, so attribute order
		// can differ from one run to the next.
		status.forEach((k,v)->{sb.append(k+"=\""+v+"\" ");});
		sb.append("/>");
		xml(sb);

		if (currentElement!=null) { // Update DNA attribute in the inventory file
			try {
				String currentDna=currentElement.getAttribute("fpga"+dtmControl.dtm);
				if (currentDna==null)
					System.err.println("currentDna is null");
				// A stored value of exactly 16 lower-case hex digits is kept. Anything else,
				// including the empty string that DOM returns for a missing attribute, is replaced
				// by the dna status entry.
				if (!currentDna.matches("^[0123456789abcdef]{16}"))
					currentElement.setAttribute("fpga"+dtmControl.dtm,status.get("dna"));
			} catch (DOMException e) {
				System.err.println("TesterSequence.programFpga(): "+e);
			}
		}
		
		return "OK|TesterSequence.programFpga";
	}

	
	/*
	 * Configure MuDaq
	 */
	public static String configureMuDaq(String[] c) {
		// Set and write configuration
		for (MGTControl control:MuDaq.muDaq.mgts)
			control.setStateFromPreferences();
		// Per-MGT settings are loaded from preferences first, so the configuration written below
		// includes them in a single put at the base address.
		MuDaq.muDaq.setStateConfigure();
		try {
			// Only a failed write returns FAIL; the reset and the delay run only after a
			// successful write.
			MuDaq.muDaq.io.put(MuDaq.cfg.getBaseAddress(),0,MuDaq.cfg.toByteArray(4));
		} catch (Exception e) {
			System.err.println("Mudaq.configure(): "+e);
			return "FAIL|MuDaq.configure";
		}
		// Reset everything to ensure idle status on MuDaq
		MuDaq.muDaq.reset();
		// Small delay before other commands
		try {
			Thread.sleep(100);
		} catch (InterruptedException ex) {
		}
		return "OK|TesterSequence.configureMuDaq";
	}


	/*
	 * Reset MuDaq.
	 */
	public static String resetMuDaq(String[] c) {
		try {
			MuDaq.muDaq.reset();
			return "OK|TesterSequence.resetMuDaq()";
		} catch (Exception e) {
			return "FAIL|TesterSequence.resetMuDaq()|"+e;
		}
	}


	/*
	 * Turn Mgt On Off
	 */
	public static String setMgtOnOff(String[] c) {
		try {
			int mgt=Integer.decode(c[0]);
			// Arguments are the MGT number, then the TX and RX flags. Only the value 1 switches a
			// direction on, and any other number switches it off; RX is written before TX.
			boolean txOn=(Integer.decode(c[1])==1);
			boolean rxOn=(Integer.decode(c[2])==1);
			MuDaq.cfg.put("gt."+mgt+".rxon",rxOn,MuDaq.muDaq.io);
			MuDaq.cfg.put("gt."+mgt+".txon",txOn,MuDaq.muDaq.io);
			return "OK|TesterSequence.setMgtOnOff()";
		} catch (Exception e) {
			throw new RuntimeException("TesterSequence.setMgtOnOff(): "+e);			
		}
	}

	/*
	 * Reset Mgt
	 */
	public static String setMgtReset(String[] c) {
		try {
			int mgt=Integer.decode(c[0]);
			boolean txReset=(Integer.decode(c[1])==1);
			boolean rxReset=(Integer.decode(c[2])==1);
			// Values stay as written until the next call, so a reset set with 1 remains asserted
			// until this is called again with 0. configureDtm pulses rxreset on its own instead.
			MuDaq.cfg.put("gt."+mgt+".rxreset",rxReset,MuDaq.muDaq.io);
			MuDaq.cfg.put("gt."+mgt+".txreset",txReset,MuDaq.muDaq.io);
			return "OK|TesterSequence.setMgtReset()";
		} catch (Exception e) {
			throw new RuntimeException("TesterSequence.setMgtReset(): "+e);			
		}
	}

	
	/*
	 * Configure the master link (server end).
	 * 
	 */

	public static String configureMasterLink(String[] c) {
		try {
			// An argument of i2c selects gbtxI2c; any other value selects gbtx, and only gbtx gets
			// the 500 ms wait below.
			GbtxParent gbtxParent=c[0].equals("i2c")?MuDaq.muDaq.gbtxI2c:MuDaq.muDaq.gbtx;
			// Load file, write all of Gbtx registers
			gbtxParent.readConfigurationFile();
			gbtxParent.configure();
			// Wait for configuration to be latched
			if (!c[0].equals("i2c")) {
				Thread.sleep(500);
			}
			// Verify TCM GBTx
			gbtxParent.verify();
			// The fuse serial is stored globally, and the tcm element is written, before any check
			// runs, so TestSummary.xml records the ID and FSM state even when the link then fails.
			PdmdbModuleTester.tcmGbtxId=gbtxParent.get("fuse.serial");
			String fsmState=gbtxParent.get("powerup-fsm-state");
			String a5Verify=gbtxParent.get("a5");
			xml(String.format("<tcm testerModule=\"tcm\" gbtxId=\"%s\" gbtxState=\"%s\" />\n",PdmdbModuleTester.tcmGbtxId,fsmState));
			// Three checks run in order: a5 must read back as a5, powerup-fsm-state must be 18,
			// and after a further 500 ms the cached gbt.0.mgt.rx.header must be 05. The first
			// check that fails decides the message.
			if (!a5Verify.equals("a5"))
				return "FAIL|TesterSequence.configureMasterLink()|a5!="+a5Verify;
			if (!fsmState.equals("18"))
				return "FAIL|TesterSequence.configureMasterLink()|NOT_IDLE|FSM="+fsmState;
			// Pause to let header lock
			Thread.sleep(500);
			// Verify header
			MuDaq.status.cache(MuDaq.muDaq.io);
			if (!MuDaq.status.get("gbt.0.mgt.rx.header").equals("05"))
				return "FAIL|TesterSequence.configureMasterLink()|HEADER_INVALID";
			else
				return "OK|TesterSequence.configureMasterLink()|TCM.GBTX|0x"+PdmdbModuleTester.tcmGbtxId;
		} catch (Exception e) {
			// Only the word Exception goes into the result; the details go to standard error.
			System.err.println("TesterSequence.configureMasterLink(): "+e);
			return "FAIL|TesterSequence.configureMasterLink()|Exception";
		}
	}


	/*
	 * Fuse the TCM GBTx.
	 * 
	 */
	public static String fuseMasterGbtx(String[] c) {
		try {
			// Get state and verify a5
			MuDaq.muDaq.gbtxI2c.verify();
			// verify() fills the I2C controller's buffers, and both the a5 check and the register
			// read below use them.
			BitSet rdBitSet=MuDaq.muDaq.gbtxI2c.rdBitSet;
			String a5Verify=Gbtx.get("a5").get(rdBitSet);
			if (!a5Verify.equals("a5"))
				return "FAIL|TesterSequence.fuseMasterGbtx()|a5!="+a5Verify;
			// Check if fusing enable is set
			if (MuDaq.muDaq.gbtxI2c.gbtxReadBuf.length<0x16F)
				return "FAIL|TesterSequence.fuseMasterGbtx()|Wrong register buffer length";
			// The length check above guarantees that index 0x16E exists. A value of 7 returns OK
			// unless c[0] is force, 0 goes on to fusing, and any other value fails.
			byte fusingEnable=MuDaq.muDaq.gbtxI2c.gbtxReadBuf[0x16E];
			// If fusing is done and no force then return
			if (fusingEnable==(byte)0x7 && !c[0].equals("force"))
				return "OK|TesterSequence.fuseMasterGbtx()|efuse.update.enable="+fusingEnable;
			// Any other unexpected value: exit
			if (fusingEnable!=(byte)0x0 && fusingEnable!=(byte)0x7)
				return "FAIL|TesterSequence.fuseMasterGbtx()|efuse.update.enable="+fusingEnable;
			// The fuser only toggles gbtx.efuse-program, and it runs only when passed to fuse
			// below.
			Runnable fuser=()->{MuDaq.muDaq.toggle("gbtx.efuse-program");};
			// Check if there is a fusing token - stored in preferences, expiry date.
			LocalDateTime fusingExpiry=LocalDateTime.parse(Preferences.userNodeForPackage(TesterSequence.class).node("JPDMDBDepp").get("fusing-expiry","2000-01-01T12:00:00"));
			// until with HOURS truncates, so an expiry 30 minutes away gives 0 hours and is
			// refused just like an expired token; fusing needs at least one whole hour left.
			long hours=LocalDateTime.now().until(fusingExpiry,ChronoUnit.HOURS);
			// Fire the fuse.
			if (c[0].equals("enable") || c[0].equals("force")) {
				if (hours>0) {
					// Power enable is raised only around the fuse call and lowered in finally, so
					// it is cleared even when fuse throws.
					MuDaq.cfg.put("gbtx.efuse-power-enable","1",MuDaq.muDaq.io);
					try {
						MuDaq.muDaq.gbtxI2c.fuse(fuser);
					} finally {
						MuDaq.cfg.put("gbtx.efuse-power-enable","0",MuDaq.muDaq.io);
					}
					return "OK|TesterSequence.fuseMasterGbtx()|Fusing done.";
				} else {
					return "FAIL|TesterSequence.fuseMasterGbtx()|Fusing skipped. Fusing token has expired.";				
				}
			} else {
				// Any argument other than enable or force ends here, so fusing needs both an
				// explicit request and a live token.
				return "OK|TesterSequence.fuseMasterGbtx()|Fusing skipped. Not enabled.";
			}
		} catch (Exception e) {
			System.err.println("TesterSequence.fuseMasterGbtx(): "+e);
			return "FAIL|TesterSequence.fuseMasterGbtx()|Exception during fusing";
		}
	}

	/*
	 * Configure the SCA
	 */
	public static String setupSca(String[] c) {
		try {
			String scaId=ScaDepp.staticThis.configure();
			xml(String.format("<sca id=\"%s\"/>\n",scaId));
			return "OK|TesterSequence.setup()|scaId="+scaId;
		} catch (Exception e) {
			return "FAIL|TesterSequence.setupSca()|"+e;
		}
	}


	/*
	 * Set DAC voltage
	 */
	public static String setDac(String[] c) {
		int channel=Integer.decode(c[0]);
		// Only the low eight bits are kept: 200 becomes the byte -56, bit pattern 0xC8, and 0x1FF
		// becomes -1.
		byte value=(byte)(Integer.decode(c[1]).intValue());
		ScaDepp.staticThis.setDac(channel,value);
		return "OK|TesterSequence.setDac";
	}


	/*
	 * Set GPIO
	 */
	public static String setGpio(String[] c) {
		int pin=Integer.decode(c[0]);
		int state=Integer.decode(c[1]);
		ScaDepp.staticThis.setGpio(pin,state);
		return "OK|TesterSequence.setGpio";
	}


	/*
	 * Set GPIO direction
	 */
	public static String setGpioDirection(String[] c) {
		int pin=Integer.decode(c[0]);
		int direction=Integer.decode(c[1]);
		ScaDepp.staticThis.setGpioDirection(pin,direction);
		return "OK|TesterSequence.setGpioDirection";
	}


	/*
	 * Control multiple GPIO pins
	 */
	/*
	 * <command label="FPGA verdict" content="gpioControl PWR_GOOD:1 30:1 vol"/>
	 */
	public static String gpioControl(String[] c) {
		// c[0] is name:expected, for example PWR_GOOD:1. The remaining items are pin:state pairs
		// passed to the SCA, and only their pin parts are used for the readback below.
		String[] gpioPins=Arrays.copyOfRange(c,1,c.length);
		ScaDepp.staticThis.gpioControl(gpioPins);
		// Short delay before reading back
		try {
			Thread.sleep(30);
		} catch (InterruptedException e) {
		}
		BitSet bs=ScaDepp.staticThis.getGpioState();
		// Parse result
		boolean allExpectedState=true;
		StringBuffer sb=new StringBuffer("OK|TesterSequence.gpioControl");
		String[] testName=c[0].split(":");
		for (String gpioCommand:gpioPins) {
			String[] command=gpioCommand.split(":");
			// Every pin is compared with the single expected level from c[0], not with its own
			// requested state, and an expected value other than 0 or 1 never fails. With
			// PWR_GOOD:1 30:1 31:1, pin 30 high and pin 31 low give |1|0 in the result and
			// pass=false in the summary.
			if (bs.get(Integer.decode(command[0]))) { // Pin is HI
				if (testName[1].equals("0"))
					allExpectedState=false;
				sb.append("|1");
			} else { // Pin is LO
				if (testName[1].equals("1"))
					allExpectedState=false;
				sb.append("|0");
			}
		}
		// Write test result record to the XML file
		xml(String.format("<gpio test=\"%s\" pass=\"%b\" />\n",testName[0],allExpectedState));
		// The result is OK even when pins disagree; the verdict is recorded only in the summary's
		// pass attribute.
		return sb.toString();
	}


	/*
	 * Set ADC current source
	 */
	public static String setAdcCurrentSource(String[] c) {
		int channel=Integer.decode(c[0]);
		int value=Integer.decode(c[1]);
		ScaDepp.staticThis.setAdcCurrentSource(channel,value);
		return "OK|TesterSequence.setAdcCurrentSource";
	}


	/*
	 * Read ADC continuously a few times. Write result to adc-<timestamp>.dat
	 */
	 /*
		<command label="5 sinks" content="getAdc 10 31 0 10 100 0" />
		getAdc dataPoints=10 acc=31 offset=0 scale=10 yAxisLimit=100 writeToFile=0
	 */
	public static String getAdc(String[] c) {
		int dataPoints, acc;
		double offset,scale;
		boolean writeToFile;
		try {
			dataPoints=Integer.decode(c[0]);
			acc=Integer.valueOf(c[1]);
			offset=Double.valueOf(c[2]);
			scale=Double.valueOf(c[3]);
			double yAxisLimit=Double.valueOf(c[4]);
			// Boolean.valueOf returns true only for the text true, in any letter case, so 0 and 1
			// both give false.
			writeToFile=Boolean.valueOf(c[5]);
		} catch (NullPointerException e) {
			return "FAIL|TesterSequence.getAdc()|Invalid argument";
		}
		if (dataPoints<1)
			return "FAIL|TesterSequence.getAdc()|Invalid argument";

		String timeString=LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-A"));
		try {
			StringBuffer sb=new StringBuffer();
			// The file holds a line with acc, offset and scale, then a header from adc0 to adc31,
			// then one row of all 32 channels per data point; 10 data points make 12 lines.
			sb.append(String.format("%d,%f,%f\n",acc,offset,scale));
			for (int i=0;i<31;i++)
				sb.append(String.format("adc%d,",i));
			sb.append("adc31\n");
			for (int i=0;i<dataPoints;i++) {
				for (int j=0;j<31;j++) {
					int avr=ScaDepp.staticThis.getAdc(j);
					sb.append(String.format("%d,",avr));
				}
				int avr=ScaDepp.staticThis.getAdc(31);
				sb.append(String.format("%d\n",avr));
			}
			// Readings are kept and plotted only while a run is open. Otherwise the samples are
			// taken and then discarded, and OK is still returned.
			if (testDirectory!=null) {
				// The plot reads back the file that was just written, and the write flag is passed
				// on to PdmdbModuleTester.plot.
				BufferedWriter writingFile = Files.newBufferedWriter(testDirectory.resolve(Path.of("adc-"+timeString+".dat")),StandardOpenOption.CREATE_NEW,StandardOpenOption.WRITE);
				writingFile.write(sb.toString());
				writingFile.close();
				// Then draw from file.
				PdmdbModuleTester.plot(Files.newBufferedReader(testDirectory.resolve(Path.of("adc-"+timeString+".dat"))),writeToFile,"adc");
			}
			return "OK|TesterSequence.getAdc()";
		} catch (IOException e) {
			return "FAIL|TesterSequence.getAdc()|"+e;
		}
	}


	/*
	 * Configure Claro
	 */
	public static String configureClaros(String[] c) {
		int dtmIndex=Integer.decode(c[0]);
		return "OK|TesterSequence.configureClaros|Verify:"+MuDaq.muDaq.pdmdbMaster.ecList.get(dtmIndex).claro.configure();
	}

	
	/*
	 * Eyescan.
	 */
	public static String doEyeScan(String[] c) {
		// parseInt accepts plain decimal only. The vertical step is clamped to the range 0 to 31,
		// so 40 becomes 31 and -3 becomes 0.
		int eye=Integer.parseInt(c[0]);
		int verticalStep=Integer.parseInt(c[1]);
		if (verticalStep>31)
			verticalStep=31;
		if (verticalStep<0)
			verticalStep=0;
		int minimumEyeQuality=Integer.parseInt(c[2]);
		int eyeQuality=0;		
		String okMessage="OK|TesterSequence.doEyeScan({"+c[0]+","+c[1]+"})";
		try {
			StringBuffer sb=new StringBuffer();
			
			sb.append(String.format("eye%d\n",eye));
			DrpPanel.staticThis.eyeScanPrepare(eye);
			// Scans a 32 by 32 grid, 1024 points in all. A reply without exactly two values ends
			// the vertical loop for that h, and the scan moves on to the next h.
			for (int h=0;h<32;h++) {
				for (int v=0;v<32;v++) {
					ArrayList<Integer> rl=DrpPanel.staticThis.eyeScanDo(h,v,verticalStep);
					if (rl.size()!=2)
						break;
					// Quality counts grid points whose second value is zero, so a fully clean scan
					// scores 1024.
					if (rl.get(1)==0)
						eyeQuality++;
					sb.append(String.format("%d,%d,%d,%d\n",h,v,rl.get(0),rl.get(1)));
				}
			}
			// File and SVG output need an open run. Because the file is opened with CREATE_NEW,
			// scanning the same eye twice in one run gives an IO failure on the second attempt.
			if (testDirectory!=null && eyeScanDataDirectory!=null) {
				BufferedWriter writingFile = Files.newBufferedWriter(eyeScanDataDirectory.resolve(Path.of("eyeScan-"+eye+".txt")),StandardOpenOption.CREATE_NEW,StandardOpenOption.WRITE);
				writingFile.write(sb.toString());
				writingFile.close();
				BufferedReader readingFile = Files.newBufferedReader(eyeScanDataDirectory.resolve(Path.of("eyeScan-"+eye+".txt")));
				Histogram2D h2d=new Histogram2D("");
				h2d.setPaintScale(-5.5,1.5, 1.4);
				// A Histogram2D.EOFException from readStream is ignored, so whatever data was read
				// is still saved as eyeN.svg.
				try {
					h2d.readStream(readingFile);
				} catch(Histogram2D.EOFException exc) {
				}
				readingFile.close();
				h2d.saveAsSVG(testDirectory.resolve(Path.of("eye"+eye+".svg")).toFile());
			}
			// Write quality to XML file
			xml("<eye id=\"eye"+eye+"\" binsWithoutErrors=\""+eyeQuality+"\" />\n");
			okMessage="OK|TesterSequence.doEyeScan({"+c[0]+","+c[1]+"})|Quality="+eyeQuality;
			System.err.println("TesterSequence.doEyeScan(): "+eyeQuality+" samples without errors");
		} catch (IOException e) {
			System.err.println("TesterSequence.doEyeScan(): "+e);
			okMessage="FAIL|TesterSequence.doEyeScan({"+c[0]+","+c[1]+"})|IO exception";
		}
		// This quality check runs last and replaces any earlier message. With a minimum of 900 and
		// 850 clean points, the result is FAIL with Quality=850, even after an IO failure.
		if (eyeQuality<minimumEyeQuality)
			okMessage="FAIL|TesterSequence.doEyeScan({"+c[0]+","+c[1]+"})|Quality="+eyeQuality;
		return okMessage;
	}
	
	/*
	 * DAC scan
	 */
	public static String doDacScan(String[] c) {
		// Without an open run, no scan is made and OK is returned.
		if (testDirectory==null) {
			return "OK|TesterSequence.doDacScan()|No scan - output not enabled";
		}
		Path scanResultsPath;
		try {
			scanResultsPath=Files.createDirectories(testDirectory.resolve(Path.of("DacScanData")));
		} catch (Exception e) {
			return "FAIL|TesterSequence.doDacScan()|"+e;
		}
		// Collects the GBTx controllers of every DTM, in list order, so that one scan covers them
		// all.
		List<GbtxControl> gbtxList=new ArrayList<>();
		for (DtmControl dtmControl:PdmdbMaster.pdmdbMaster.dtmList)
			gbtxList.addAll(dtmControl.gbtxList);
		try {
			// These TFC values differ from the ones that doPhaseScan and trainEports write, and
			// they go through ScanControl's io.
			MuDaq.cfg.put("tfc-d","0",ScanControl.staticThis.io);
			MuDaq.cfg.put("tfctog-enable","8",ScanControl.staticThis.io);
			String filenamePattern=scanResultsPath.toString()+"/dacScan.%d.%d.dat";
			ScanControl.staticThis.scan(ScanControl.ScanMode.DAC_SCAN,0,63,1,gbtxList,filenamePattern);
		} catch (Exception e) {
			return "FAIL|TesterSequence.doDacScan()|"+e;
		}
		// Plots are made only after the scan has returned without an exception.
		ScanControl.makeDacScanPlots(scanResultsPath);
		return "OK|TesterSequence.doDacScan()";
	}

	/*
	 * Phase scan
	 */
	public static String doPhaseScan(String[] c) {
		if (testDirectory==null) {
			return "OK|TesterSequence.doPhaseScan|No scan - output not enabled";
		}
		Path scanResultsPath;
		try {
			scanResultsPath=Files.createDirectories(testDirectory.resolve(Path.of("PhaseScanData")));
		} catch (Exception e) {
			return "FAIL|TesterSequence.doPhaseScan()|"+e;
		}
		String filenamePattern=scanResultsPath.toString()+"/phaseScan.%d.%d.dat";
		List<GbtxControl> gbtxList=new ArrayList<>();
		for (DtmControl dtmControl:PdmdbMaster.pdmdbMaster.dtmList)
			gbtxList.addAll(dtmControl.gbtxList);
		try {
			// Uses the same TFC settings as trainEports, and each DTM holds 1 at offset 0 for the
			// duration of the scan.
			MuDaq.cfg.put("tfctog-enable","0",ScanControl.staticThis.io);
			MuDaq.cfg.put("tfc-d","A",ScanControl.staticThis.io);
			for (DtmControl dtmControl:PdmdbMaster.pdmdbMaster.dtmList)
				dtmControl.put(new byte[]{1},0);
			ScanControl.staticThis.scan(ScanControl.ScanMode.PHASE_SCAN,0,14,1,gbtxList,filenamePattern);
			for (DtmControl dtmControl:PdmdbMaster.pdmdbMaster.dtmList)
				dtmControl.put(new byte[]{0},0);
		} catch (Exception e) {
			return "FAIL|TesterSequence.doPhaseScan()|"+e;
		}
		ScanControl.makePhaseScanPlots(scanResultsPath);
		return "OK|TesterSequence.doPhaseScan()";
	}


	/*
	 * Prepare for BER count
	 */
	public static String prepareBER(String[] c) {
		MuDaq.muDaq.prepareBER();
		return "OK|TesterSequence.prepareBER";
	}


	/*
	 * Read bit error count
	 */
	public static String getBER(String[] c) {
		writeBERCounterXml(MuDaq.muDaq.getBER());
		return "OK|TesterSequence.getBER";
	}
		
	/*
	 * Download bit error counters
	 */
	public static String countBitErrors(String[] c) {
		// Combines prepareBER and getBER with a 500 ms wait between them.
		try {
			MuDaq.muDaq.prepareBER();
			Thread.sleep(500);
			writeBERCounterXml(MuDaq.muDaq.getBER());		
			return "OK|TesterSequence.countBitErrors()";
		} catch (Exception e) {
			return "FAIL|TesterSequence.countBitErrors()|"+e;
		}
	}
	/**
	 * Each GBTx owns a 32-byte block starting at 32 times (mgt minus 2): fourteen 16-bit counters,
	 * then four bytes skipped by getInt. For mgt 3 the block starts at byte 32. Masking with
	 * 0xFFFF prints each counter as 0 to 65535, read in the buffer's current byte order.
	 */
	private static void writeBERCounterXml(ByteBuffer bb) {
		List<GbtxControl> gbtxList=new ArrayList<>();
		for (DtmControl dtmControl:PdmdbMaster.pdmdbMaster.dtmList)
			gbtxList.addAll(dtmControl.gbtxList);
		try {
			for (GbtxControl gbtx:gbtxList) {
				bb.position(16*2*(gbtx.mgt-2));
				// The element is written in three parts through xml(): it is opened here, the
				// counters follow, and the timestamp closes it.
				xml(String.format("<bitErrors testerModule=\"dtm%d\" gbtx=\"%d\" ",gbtx.dtm,gbtx.gbtx));
				StringBuffer sb=new StringBuffer();
				for (int i=0;i<14;i++) {
					int count=bb.getShort()&0xFFFF;
					sb.append(String.format("eport%d=\"%d\" ",i,count));
				}
				bb.getInt();
				xml(sb.toString());
				// Close the element with a timestamp
				String timeString=LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-A"));
				xml(String.format("timestamp=\"%s\" />\n",timeString));
			}

		} catch (Exception e) {
			throw new RuntimeException("TesterSequence.writeBERCounterXml(): "+e);
		}
	}


	/*
	 * Test SPI transfers
	 */
	public static String spiTest(String[] c) {
		// Uses the Claros of the first EC entry and the master's SCA, and tells the tester to
		// start its SPI test before the transfer.
		ArrayList<Claro> claros=MuDaq.muDaq.pdmdbMaster.ecList.get(0).claro.claros;
		ScaDepp scaDepp=PdmdbMaster.pdmdbMaster.sca;
		PdmdbModuleTester.exec("TEST_SPI|11111111");
		PdmdbModuleTester.rxSeq++;
		String[] response=PdmdbModuleTester.readResponse(3000);
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
		}
		// Allocates 10 bytes per Claro before each Claro queues its SPI data; putBytes(0,true)
		// then sends them.
		scaDepp.allocateTxRxBuffers(10*claros.size());
		for (Claro claro:claros)
			claro.prepareSpi(false);
		scaDepp.putBytes(0,true);
		response=PdmdbModuleTester.readResponse(15000);
		// A reply of two lines or fewer writes no spi element, and the result is OK either way.
		if (response.length>2) {
			xml("<spi>\n");
			for (String line:response) {
				if (line.startsWith("SS")) {
					// The chip index is the single character after SS, and the split puts toggles
					// and clocks in fields 2 and 4. SS3:TOGGLES=12,CLOCKS=80 gives index 3,
					// toggles 12 and clocks 80.
					int chip=Integer.parseInt(line.substring(2,3));
					String[] sc=line.split("[:,=]");
					xml("  <ss index=\""+chip+"\" toggles=\""+sc[2]+"\" clocks=\""+sc[4]+"\" />\n");
				}
			}
			xml("</spi>\n");
		}
		return "OK|TesterSequence.spiTest";
	}

			
	/*
	 * Process a prepared response, create XML element(s) for E-group bitflips.
	 */
	/*
	<bitflips>
	    <gbtx dtm="0" gbtx="0" flips="0,0,0,0,0,0,0,0,0,0,1,0,0,4"/>
	    <gbtx dtm="0" gbtx="1" flips="0,0,1,5,0,0,0,0,0,0,0,0,0,0"/>
	    <gbtx dtm="1" gbtx="0x52" flips="0,0,0,0,0,0,0,0,0,0,0,0,0,0"/>
	    <gbtx dtm="1" gbtx="0" flips="0,0,1,0,1,1,0,overflow,0,0,0,0,1,0"/>
	    <gbtx dtm="1" gbtx="1" flips="0,0,1,1,0,0,2,0,0,0,0,1,2,2"/>
	    <gbtx dtm="2" gbtx="0x52" flips="0,0,0,0,0,0,0,0,0,0,0,0,0,0"/>
	    <gbtx dtm="2" gbtx="0" flips="0,0,0,0,0,0,0,0,0,0,0,0,0,0"/>
	    <gbtx dtm="2" gbtx="1" flips="0,0,0,0,0,0,0,0,0,0,0,0,5,7"/>
	</bitflips>	
	*/
	public static String bitflipSummary(String[] c){
		try {
			// Refreshes the status cache once, then reads every E-port counter from that cache.
			MuDaq.status.cache(MuDaq.muDaq.io);
			List<GbtxControl> gbtxList=new ArrayList<>();
			for (DtmControl dtmControl:PdmdbMaster.pdmdbMaster.dtmList)
				gbtxList.addAll(dtmControl.gbtxList);
			xml("<bitflips>\n");
			for (GbtxControl gbtx:gbtxList) {
				xml(String.format("<gbtx dtm=\"%d\" gbtx=\"%d\" flips=\"",gbtx.dtm,gbtx.gbtx));
				// Step through the 14 E-ports of the GBTx
				for (int i=0;i<14;i++) {
					// E-port i maps to egroup i/2 and elink i%2, so E-port 9 is egroup 4, elink 1.
					String mapName="gbt."+gbtx.mgt+".egroup."+i/2+".elink."+i%2+".bitflips";
					String flips=MuDaq.status.get(mapName);
					// A counter that does not parse as a number is written as ovfl. Values are
					// comma-separated, with no comma after the fourteenth.
					try {
						xml(Integer.decode(flips).toString());
					} catch (NumberFormatException e) {
						xml("ovfl");
					}
					if (i<13)
						xml(",");
				}
				xml("\" />\n");
			}
			xml("</bitflips>\n");
			return "OK|TesterSequence.bitflipSummary()";
		} catch (Exception e) {
			throw new RuntimeException("TesterSequence.bitflipSummary()|"+e);			
		}
	}


	/*
	 * Process a prepared response, create XML element(s) for clock frequencies.
	 */
	/* Example
	<clocks>
	  <clock id="dtm0_gbtx0_clk_out" frequency="80.16"/>
	  <clock id="dtm0_gbtx1_clk_out" frequency="80.16"/>
	  <clock id="tcm_clk_to_mgt0" frequency="80.16"/>
	  <clock id="tcm_clk_to_mgt1" frequency="80.16"/>
	  <clock id="tcm_clk_to_mgt2" frequency="80.16"/>
	  <clock id="tcm_clk_to_mgt3" frequency="80.16"/>
	  <clock id="tcm_clk_to_mgt4" frequency="80.16"/>
	  <clock id="tcm_clk_to_mgt5" frequency="80.16"/>
	  <clock id="dtm1_gbtx0_clk_out" frequency="80.16"/>
	  <clock id="dtm1_gbtx1_clk_out" frequency="80.15"/>
	  <clock id="dtm2_gbtx0_clk_out" frequency="80.16"/>
	  <clock id="dtm2_gbtx1_clk_out" frequency="80.16"/>
	  <clock id="dtm0_ec_clk_out" frequency="40.08"/>
	  <clock id="dtm1_ec_clk_out" frequency="40.08"/>
	  <clock id="dtm2_ec_clk_out" frequency="40.08"/>
	  <clock id="dtm0_fpga_clk_out" frequency="80.16"/>
	  <clock id="dtm1_fpga_clk_out" frequency="80.16"/>
	  <clock id="dtm2_fpga_clk_out" frequency="80.15"/>
	</clocks>
	*/
	
	public static String clockSummary(String[] s){
		// s holds response lines, not arguments, and at least 19 are required. Each line is split
		// on colon, comma or equals; the first field is the clock name and the second its
		// frequency.
		if (s.length<19)
			throw new RuntimeException("TesterSequence.clockSummary()|Insufficient data in response");
		xml("<clocks>\n");
		for (String line:s) {
			String[] sc=line.split("[:,=]");
			if (sc.length<2)
				continue;
			// Keeps only the six TCM clocks, the three DTM FPGA clocks and the three DTM GBTX1
			// outputs, with names lower-cased. DTM1_FPGA_CLK=80.16 becomes a clock element with id
			// dtm1_fpga_clk and frequency 80.16.
			if (sc[0].matches("TCM_CLK[012345]") || sc[0].matches("DTM[012]_FPGA_CLK") || sc[0].matches("DTM[012]_GBTX1_CLK_OUT"))
				xml(String.format("<clock id=\"%s\" frequency=\"%s\" />\n",sc[0].toLowerCase(),sc[1]));
		}
		xml("</clocks>\n");
		return "OK|TesterSequence.clockSummary()";
	}


	/*
	 * Process a prepared response. Write XML element(s) for power supply measurements.
	 */
	/* Example
	<power testerModule="dtm0" i1v5="0.299898477157370" i2v5="0.140890606136975" timestamp="20210301-Z"/>
	<power testerModule="dtm1" i1v5="1.50435533299848" i2v5="1.10091575886938" timestamp="20210301-Z"/>
	<power testerModule="dtm2" i1v5="0.279437595430388" i2v5="0.114977059635753" timestamp="20210301-Z"/>
	<power testerModule="tcm" i1v5="0.578133403850337" i2v5="0" timestamp="20210301-Z"/>
	*/
	public static String powerSummary(String[] s) {
		// Needs at least seven lines. A line is used when it splits into five or more fields and
		// starts with DTM0 to DTM2 or TCM; DTM0:I1V5=0.29,I2V5=0.14 splits into DTM0, I1V5, 0.29,
		// I2V5 and 0.14, so fields 2 and 4 become i1v5 and i2v5.
		if (s.length<7)
			throw new RuntimeException("TesterSequence.powerSummary()|Insufficient data in response");
		for (String line:s) {
			String[] sc=line.split("[:,=]");
			if (sc.length<5)
				continue;
			if (sc[0].matches("DTM[012]") || sc[0].equals("TCM")) {
				String dateStamp=LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-A"));
				xml(String.format("<power testerModule=\"%s\" i1v5=\"%s\" i2v5=\"%s\" timestamp=\"%s\" />\n", sc[0].toLowerCase(), sc[2], sc[4], dateStamp));
			}
		}
		return "OK|TesterSequence.powerSummary()";
	}

	/*
	 * Process a prepared response. Store results from the 1st of 2 SEAF tests in the inventory record.
	 */
	public static String postSeafTestOpens(String[] s) {
		// s[2] is the EC number and s[3] the value, so s[2]=1 sets the attribute ec1OpenPins.
		// Nothing is stored without a selected record.
		if (s.length<4)
			throw new RuntimeException("TesterSequence.postSeafTestOpens()|Insufficient data in response");
		if (currentElement!=null) {
			try {
				currentElement.setAttribute("ec"+s[2]+"OpenPins",s[3]);
			} catch (DOMException e) {
				System.err.println("TesterSequence.postSeafTestOpens(): "+e);
			}				
		}
		return "OK|TesterSequence.postSeafTestOpens()";
	}
	
	/*
	 * Process a prepared response. Store results from the 2nd of 2 SEAF tests in the inventory record.
	 */
	public static String postSeafTestShorts(String[] s) {
		if (s.length<4)
			throw new RuntimeException("TesterSequence.postSeafTestShorts()|Insufficient data in response");
		if (currentElement!=null) {
			try {
				// Unlike the opens test, the attribute name is just ec plus the number, and the
				// text shorted pins is appended to the value.
				currentElement.setAttribute("ec"+s[2],s[3]+" shorted pins");
			} catch (DOMException e) {
				System.err.println("TesterSequence.postSeafTestShorts(): "+e);
			}				
		}
		return "OK|TesterSequence.postSeafTestShorts()";
	}


	/*
	 * Process a prepared response. Write XML element(s) for temperature reading.
	 */
	/* Example
	<temperature testerModule="dtm" reading="28062" timestamp="20201222-A"/>
	<temperature testerModule="tcm" reading="28062" timestamp="20201222-A"/>
	*/
	public static String temperatureSummary(String[] s) {
		if (s.length<7)
			throw new RuntimeException("TesterSequence.temperatureSummary()|Insufficient data in response");
		for (String line:s) {
			// Splits only on colon and equals, so a comma stays inside the reading; TCM=28062
			// gives testerModule tcm and reading 28062.
			String[] sc=line.split("[:=]");
			if (sc.length<2)
				continue;
			if (sc[0].matches("DTM[012]") || sc[0].equals("TCM")) {
				String dateStamp=LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-A"));
				xml(String.format("<temperature testerModule=\"%s\" reading=\"%s\" timestamp=\"%s\" />\n", sc[0].toLowerCase(), sc[1], dateStamp));
			}
		}
		return "OK|TesterSequence.temperatureSummary()";
	}

	
	/*
	 * Jump to a command in the list.
	 */
	/*
	goTo() needs to be programmed with:-
	goTo.args.index=0		The index of the command to reset the iterator to.
	goTo.args.iterations=	The number of cycles to perform.
	goTo.args.delay=5		The time between cycles in seconds.
	*/
	public static String goTo(String[] s) {
		try {
			if (s.length<3)
				throw new RuntimeException("TesterSequence.goTo()|Insufficient data in command");
			// With s = 0,3,5, the first visit jumps to command 0 and sets iterations to 3. The
			// next two visits wait 5 s, jump back and count down to 1. The visit at 1 only waits
			// and drops the count to 0, so the list continues. The block runs four times, and the
			// counter is back at 0 for any later loop.
			if (staticThis.iterations==0) {
				// Replacing the shared iterator is what makes the jump, because TestTask and step
				// read the field for their next command. goTo has no effect inside go(), which
				// does not use this iterator.
				staticThis.it=staticThis.commandList.listIterator(Integer.valueOf(s[0]));
				staticThis.iterations=Integer.valueOf(s[1]);
			} else if (staticThis.iterations==1) {
				// The pause runs on the calling thread, which is the TestTask thread when
				// started from Play.
				Thread.sleep(Integer.valueOf(s[2])*1000);
				staticThis.iterations--;					
			} else {
				staticThis.it=staticThis.commandList.listIterator(Integer.valueOf(s[0]));
				Thread.sleep(Integer.valueOf(s[2])*1000);
				staticThis.iterations--;
			}
			return "OK|TesterSequence.goTo()";
		} catch (Exception e) {
			throw new RuntimeException("TesterSequence.goTo(): "+e);			
		}
	}

	
	/*
	 * Reset the list iterator.
	 */
	public void prepare() {
		// Clears every status field and resets the cursor to the first command; step, launch and
		// TestTask then continue from there.
		for (Command cmd:commandList)
			cmd.clearStatus();
		it=commandList.listIterator();
	}

	/*
	 * Pause execution.
	 */
	public void pause() {
		// Only sets the flag. The running command finishes, and TestTask then leaves its loops and
		// resets the iterator to the start.
		suspend=true;
	}
	
	/**
	 * Queues a new worker on every call. Workers share it and suspend, and run one at a time.
	 */
	public void resume() {
		// The flag must be cleared before queuing, because a worker that starts while suspend is
		// still true exits without running anything.
		suspend=false;
		testTasks.execute(new TestTask());
	}

	/*
	 * Toggle the recording flag.
	 * This only changes the flag and button colour.
	 */
	public void recording() {
		recording=!recording;
		if (recording)
			recordingButton.setBackground(Color.RED);
		else
			recordingButton.setBackground(new Color(220,220,220));
	}


	/*
	 * Step
	 */
	public void step() {
		// Creates the iterator on first use, so Step works before any Play. At the end of the list
		// it does nothing until prepare resets the iterator.
		if (it==null)
			it=commandList.listIterator();

		try {
			// Runs on the caller's thread, which is the event thread when the button is pressed.
			// An exception flushes the receive pipe and is shown instead of propagating.
			if (it.hasNext())
				it.next().go();
		} catch (Exception e) {
			PdmdbModuleTester.readFlush();
			textArea.append("TesterSequence.step(): "+e+"\n");
		}
	}


	/*
	 * Start or restart test.
	 */
	public void go() {
		// Runs the whole list synchronously from the first command, ignoring the shared iterator,
		// and the first exception stops all remaining commands.
		for (Command cmd:commandList)
			cmd.clearStatus();
		try {
			for (Command cmd:commandList)
				cmd.go();
		} catch (Exception e) {
			PdmdbModuleTester.readFlush();
			textArea.append("TesterSequence.go(): "+e+"\n");
		}
	}


	/*
	 * Start running the command list in the background.
	 */
	public void launch() {
		// Unlike Play, this neither clears statuses nor resets the iterator, so it relies on
		// prepare or step having set the iterator.
		testTasks.execute(new TestTask());
	}

	/*
	 * Runs the command list repeatedly until suspended.
	 */
	class TestTask extends SwingWorker<Boolean,Integer> {
		/**
		 * The single-thread executor calls SwingWorker's run, so at most one task walks the list
		 * at a time. Each outer pass clears statuses and the message area, runs from the current
		 * iterator position to the end, then resets to the first command and repeats until
		 * suspended.
		 */
		protected Boolean doInBackground() {
			try {
				while (!suspend) {
					for (Command cmd:commandList)
						cmd.clearStatus();
					textArea.setText("");
					while (it.hasNext()) {
						Command cmd=it.next();
						cmd.go();
						// suspend is checked only after a command returns, so Pause never cuts a
						// command short.
						if (suspend)
							break;	
					}
					// Reached both after a full pass and after a pause, so the next pass, or the
					// next Resume, starts at the first command.
					it=commandList.listIterator();
				}
			} catch (Exception e) {
				// Any exception ends the whole task, not just the current pass; the message is
				// appended and the task returns true.
				textArea.append("TesterSequence.TestTask.doInBackground(): "+e+"\n");
			}
			return true;
		}
		protected void done() {
		}
		protected void process(List<Integer> chunks) {
		}
	}

}
