/*
 * Drives the window built from config/TesterSequence.xml and small lists built by Rig.sequence.
 * Each button runs either a TesterSequence handler or a raw tester command, whose reply a post
 * handler turns into summary records. The run controls (Play, Pause, Resume, First step, Step,
 * launch and go) walk the list. Results are read from each button's status field, the shared text
 * area, CommandResponse.txt and TestSummary.xml. Timing checks use sleeps and count "Clocks: OK"
 * lines in the log between pauses.
 */
package cbsw.lhcb.pdmdb;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;

class ProgramTest extends Rig {
	/**
	 * A two-entry list: a handler run by name, and the tester command CLOCKS whose reply goes to
	 * clockSummary.
	 */
	static final String TWO="<command label=\"Reset\" content=\"resetMuDaq\"/><command label=\"Clocks\" content=\"CLOCKS\" post=\"clockSummary\"/>";

	/**
	 * Reads the log in the test directory that Rig.open prepares before each test.
	 */
	static String log() throws Exception {
		return Files.readString(TesterSequence.testDirectory.resolve("CommandResponse.txt"));
	}

	@Test
	void windowHasAButtonPerCommand() throws Exception {
		// Every label attribute in the file must have a button with a status field beside it, and
		// the count holds the file at 43 commands.
		Matcher label=Pattern.compile("label=\"([^\"]*)\"").matcher(Files.readString(Path.of("config/TesterSequence.xml")));
		int commands=0;
		for (;label.find();commands++)
			assertNotNull(Rig.status(Rig.panel,label.group(1)));
		assertEquals(43,commands);
	}

	@Test
	void buttonRunsHandlerOrTesterCommand() throws Exception {
		assertEquals("OK|TesterSequence.resetMuDaq()",Rig.click(Rig.panel,"Reset MuDaq"));
		assertEquals("OK|TesterSequence.clockSummary()",Rig.click(Rig.panel,"Clocks"));
		assertEquals(Color.GREEN,Rig.button(Rig.panel,"Clocks").getBackground());
		// The log holds both the raw tester reply and the post handler's result for the same
		// button.
		assertTrue(log().contains("|OK|CLOCKS|TCM_CLK0:80.16|")&&log().contains("Clocks: OK|TesterSequence.clockSummary()"));
	}

	@Test
	void testerResponsesBecomeRecordsAndAttributes() throws Exception {
		// A fresh pdmdb element receives the attributes that the SEAF handlers set, so no identify
		// step is needed.
		TesterSequence.currentElement=DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument().createElement("pdmdb");
		for (String label:List.of("Clocks","Power","Temperature","SEAF opens","SEAF shorts"))
			assertTrue(Rig.click(Rig.panel,label).startsWith("OK"),label);
		String summary=Rig.summary();
		assertEquals(12,Rig.count(summary,"<clock id="));
		assertTrue(summary.contains("<clock id=\"dtm2_fpga_clk\" frequency=\"80.15\" />"));
		assertTrue(summary.contains("<power testerModule=\"dtm1\" i1v5=\"0.3043\" i2v5=\"0.1409\""));
		assertTrue(summary.contains("<temperature testerModule=\"tcm\" reading=\"28062\""));
		assertEquals("none",TesterSequence.currentElement.getAttribute("ec0OpenPins"));
		assertEquals("0 shorted pins",TesterSequence.currentElement.getAttribute("ec0"));
	}

	@Test
	void shortResponseGivesTheHandlersError() throws Exception {
		JPanel panel=Rig.sequence("<command label=\"Bad\" content=\"NOPE\" post=\"powerSummary\"/>");
		Rig.click(panel,"Bad");
		assertTrue(TesterSequence.textArea.getText().contains("FAIL|NOPE|unknown command"));
		assertTrue(TesterSequence.textArea.getText().contains("TesterSequence.powerSummary()|Insufficient data in response"));
	}

	@Test
	void commandFieldAndFlushResynchronise() throws Exception {
		JPanel panel=Rig.sequence("<command label=\"Power\" content=\"POWER\"/>");
		// After TEMPERATURE is sent from the 80-column field, Flush RX pipe moves rxSeq on by
		// exactly one and the text area shows that reply numbered seq+1. The Power click that
		// follows must then get a POWER reply.
		int seq=PdmdbModuleTester.rxSeq;
		JTextField command=Rig.find(panel,JTextField.class,f->f.getColumns()==80);
		command.setText("TEMPERATURE");
		command.postActionEvent();
		Thread.sleep(500);
		Rig.button(panel,"Flush RX pipe").doClick();
		assertEquals(seq+1,PdmdbModuleTester.rxSeq);
		assertTrue(TesterSequence.textArea.getText().contains((seq+1)+"|OK|TEMPERATURE|DTM0:28062"));
		assertTrue(Rig.click(panel,"Power").startsWith("OK|POWER|DTM0:"));
	}

	/*
	 * Start the list, let it run for half a second, pause it; the Clocks count so far.
	 */
	static int runThenPause(JPanel panel,Runnable start) throws Exception {
		start.run();
		Thread.sleep(500);
		Rig.button(panel,"Pause").doClick();
		Thread.sleep(300);
		return Rig.count(log(),"Clocks: OK");
	}

	@Test
	void launchPlayPauseResumeAndGo() throws Exception {
		JPanel panel=Rig.sequence(TWO);
		// launch after prepare starts the list without the Play button; more than one Clocks line
		// in half a second shows that the list repeats.
		int launched=runThenPause(panel,()->{
			TesterSequence.staticThis.prepare();
			TesterSequence.staticThis.launch();
		});
		assertTrue(launched>1);
		int played=runThenPause(panel,Rig.button(panel,"Play")::doClick);
		assertTrue(played>launched);
		// The count has not moved after a further 300 ms, so Pause stopped the loop.
		Thread.sleep(300);
		assertEquals(played,Rig.count(log(),"Clocks: OK"));
		int resumed=runThenPause(panel,Rig.button(panel,"Resume")::doClick);
		assertTrue(resumed>played);
		// go returns after one more pass: exactly one more Clocks line.
		TesterSequence.staticThis.go();
		assertEquals(resumed+1,Rig.count(log(),"Clocks: OK"));
	}

	@Test
	void resumeDuringACommandKeepsOneWorker() throws Exception {
		// Pause and Resume are clicked back to back while the single countBitErrors entry may
		// still be running. The stack scan counts the threads inside TestTask.doInBackground and
		// requires exactly one.
		JPanel panel=Rig.sequence("<command label=\"Count\" content=\"countBitErrors\"/>");
		Rig.button(panel,"Play").doClick();
		Thread.sleep(200);
		Rig.button(panel,"Pause").doClick();
		Rig.button(panel,"Resume").doClick();
		Thread.sleep(100);
		long workers=Thread.getAllStackTraces().values().stream().filter(trace->Arrays.stream(trace)
			.anyMatch(f->f.getClassName().endsWith("$TestTask") && f.getMethodName().equals("doInBackground"))).count();
		Rig.button(panel,"Pause").doClick();
		Thread.sleep(1200);
		assertEquals(1,workers);
	}

	@Test
	void firstStepAndStep() throws Exception {
		JPanel panel=Rig.sequence(TWO);
		Rig.button(panel,"First step").doClick();
		// First step runs only the first entry; the Clocks status stays empty until Step.
		assertEquals("OK|TesterSequence.resetMuDaq()",Rig.status(panel,"Reset"));
		assertEquals("",Rig.status(panel,"Clocks"));
		Rig.button(panel,"Step").doClick();
		assertEquals("OK|TesterSequence.clockSummary()",Rig.status(panel,"Clocks"));
	}

	@Test
	void goToRepeatsFromItsIndex() throws Exception {
		// Nine clicks in all yield exactly three Reset runs, so the goTo entry sends the list back
		// to Reset only a limited number of times.
		JPanel panel=Rig.sequence("<command label=\"Reset\" content=\"resetMuDaq\"/><command label=\"Loop\" content=\"goTo 0 2 0\"/>");
		Rig.button(panel,"First step").doClick();
		for (int i=0;i<8;i++)
			Rig.button(panel,"Step").doClick();
		assertEquals(3,Rig.count(TesterSequence.textArea.getText(),"Reset: OK"));
	}

	@Test
	void recordTogglesFlagAndColour() {
		// Record alternates the button between red and grey (220,220,220).
		Rig.button(Rig.panel,"Record").doClick();
		assertEquals(Color.RED,Rig.button(Rig.panel,"Record").getBackground());
		Rig.button(Rig.panel,"Record").doClick();
		assertEquals(new Color(220,220,220),Rig.button(Rig.panel,"Record").getBackground());
	}

	@Test
	void changePicksTheDataRootForPrepareTests() throws Exception {
		// Change opens a modal chooser from invokeAndWait, so the chooser is answered through
		// Rig.answer. The chosen root shows in rootDirectoryTF. close() ends the directory opened
		// before the test, so Prepare tests opens a new one under the root.
		Path root=Files.createDirectories(Rig.data.resolve("chosen")).toAbsolutePath();
		Rig.answer(()->{
			SwingUtilities.invokeAndWait(Rig.button(Rig.panel,"Change")::doClick);
			return null;
		},d->{
			JFileChooser chooser=Rig.find(d,JFileChooser.class,c->true);
			chooser.setSelectedFile(root.toFile());
			chooser.approveSelection();
		});
		assertEquals(root.toString(),TesterSequence.rootDirectoryTF.getText());
		close();
		assertEquals("OK|TesterSequence.prepareTests",Rig.click(Rig.panel,"Prepare tests"));
		assertTrue(TesterSequence.testDirectory.startsWith(root));
		// Puts back the preference value that Rig.start set.
		PdmdbModuleTester.prefs.put("chooser.tester.dir",Rig.data.toString());
	}

	@Test
	void prepareAndEndOfTestsWriteWellFormedFiles() throws Exception {
		// End of tests writes TestSummary.xml, which must parse and hold 4 temperature records
		// after one Temperature click.
		close();
		assertEquals("OK|TesterSequence.prepareTests",Rig.click(Rig.panel,"Prepare tests"));
		Path directory=TesterSequence.testDirectory;
		Rig.click(Rig.panel,"Temperature");
		assertEquals("OK|TesterSequence.endOfTests",Rig.click(Rig.panel,"End of tests"));
		assertTrue(Files.readString(directory.resolve("CommandResponse.txt")).contains("Temperature: OK"));
		assertTrue(Files.isDirectory(directory.resolve("EyeScanData")));
		assertEquals(4,DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(directory.resolve("TestSummary.xml").toFile())
			.getElementsByTagName("temperature").getLength());
	}
}
