package cbsw.lhcb.pdmdb;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.StringReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.xml.bind.JAXBContext;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

/**
 * Starts the two stand-ins from stubs/ on free ports and the program on config/TesterSequence.xml,
 * once per test run. Each test of a subclass runs with a test directory open.
 */
class Rig {
	static JPanel panel;
	static Path data=Path.of("target/test-data");

	static synchronized JPanel start() throws Exception {
		if (panel!=null)
			return panel;
		PdmdbModuleTester.prefs.put("mudaq.port",Integer.toString(stub("MuDaqBoard","stubs/mudaq-preload.txt")));
		PdmdbModuleTester.prefs.put("tester.port",Integer.toString(stub("ModuleTester","stubs/module-tester.txt")));
		PdmdbModuleTester.prefs.put("chooser.tester.dir",data.toString());
		panel=PdmdbModuleTester.start("config/TesterSequence.xml").makePanel();
		return panel;
	}

	private static int stub(String name,String file) throws Exception {
		int port;
		try (ServerSocket free=new ServerSocket(0)) {
			port=free.getLocalPort();
		}
		// The single-file java launcher runs the source directly, with output in
		// target/<name>.log; the shutdown hook destroys the process when the test JVM exits.
		Process process=new ProcessBuilder("java","stubs/"+name+".java",""+port,file)
			.redirectOutput(new File("target/"+name+".log")).redirectErrorStream(true).start();
		Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
		// Probes up to 100 times at 200 ms intervals, about 20 s in all, until a connection
		// succeeds.
		for (int i=0;i<100;i++) {
			try (Socket probe=new Socket("localhost",port)) {
				return port;
			} catch (Exception e) {
				Thread.sleep(200);
			}
		}
		throw new IllegalStateException(name+" did not start");
	}

	/*
	 * Another sequence with its own panel, as the program started on that file.
	 */
	static JPanel sequence(String commands) throws Exception {
		start();
		// Wraps the entries in a testerSequence root and unmarshals them with JAXB into a separate
		// panel; handlers still act on TesterSequence's static fields.
		return ((TesterSequence)JAXBContext.newInstance(TesterSequence.class).createUnmarshaller()
			.unmarshal(new StringReader("<testerSequence>"+commands+"</testerSequence>"))).makePanel();
	}

	static <T> T find(Container c,Class<T> type,Predicate<T> test) {
		// A match is returned before its children are searched, so the first match in component
		// order wins; returns null when nothing matches.
		for (Component child:c.getComponents()) {
			if (type.isInstance(child) && test.test(type.cast(child)))
				return type.cast(child);
			T found=child instanceof Container sub?find(sub,type,test):null;
			if (found!=null)
				return found;
		}
		return null;
	}

	static AbstractButton button(Container panel,String label) {
		return find(panel,AbstractButton.class,b->b.getText().equals(label));
	}

	/*
	 * The status field beside a command's button.
	 */
	static String status(Container panel,String label) {
		AbstractButton button=button(panel,label);
		Container row=button.getParent();
		// The status field is the component just after the button in its row's z-order.
		return ((JTextField)row.getComponent(row.getComponentZOrder(button)+1)).getText();
	}

	static String click(Container panel,String label) {
		button(panel,label).doClick();
		return status(panel,label);
	}

	static int count(String text,String part) {
		// A limit of -1 keeps trailing empty strings, so a match at the end still counts: "aXbX"
		// with "X" splits into a, b and "", giving 2.
		return text.split(Pattern.quote(part),-1).length-1;
	}

	@BeforeEach
	void open() throws Exception {
		start();
		// Each test gets a fresh test directory; close ends it only if one is open.
		TesterSequence.prepareTests(null);
	}

	@AfterEach
	void close() {
		if (TesterSequence.testDirectory!=null)
			TesterSequence.endOfTests(null);
	}

	/*
	 * Run action, which opens modal dialogs, on a thread of its own; answer each dialog in turn.
	 */
	@SafeVarargs
	static String answer(Callable<String> action,Consumer<JDialog>... replies) throws Exception {
		// The action runs on its own thread, so a modal dialog it blocks on does not stop this
		// loop from answering.
		FutureTask<String> task=new FutureTask<>(action);
		new Thread(task).start();
		for (Consumer<JDialog> reply:replies) {
			JDialog dialog=null;
			// Waits up to 10 s (100 tries of 100 ms) for a showing dialog; if several show, the
			// last one listed is taken.
			for (int i=0;dialog==null && i<100;i++) {
				Thread.sleep(100);
				for (Window w:Window.getWindows())
					if (w instanceof JDialog d && d.isShowing())
						dialog=d;
			}
			JDialog shown=dialog;
			// The reply runs on the event thread, and the loop waits for that dialog to close
			// before looking for the next, so one dialog is never answered twice.
			SwingUtilities.invokeAndWait(()->reply.accept(shown));
			while (shown.isShowing())
				Thread.sleep(50);
		}
		try {
			return task.get(20,TimeUnit.SECONDS);
		} catch (ExecutionException e) {
			// Rethrows the action's own exception; InventoryTest's assertThrows depends on this.
			throw (Exception)e.getCause();
		}
	}

	/*
	 * Type text into an input dialog and press OK.
	 */
	static Consumer<JDialog> typed(String text) {
		return d->{
			find(d,JTextField.class,f->true).setText(text);
			button(d,"OK").doClick();
		};
	}

	/*
	 * Bytes of a block as the board holds them.
	 */
	static byte[] board(int address,int offset,int length) throws Exception {
		byte[] data=new byte[length];
		// Reads through the program's own connection to the board.
		MuDaq.muDaq.io.get(address,offset,data);
		return data;
	}

	static void poke(int address,int offset,int... bytes) throws Exception {
		byte[] data=new byte[bytes.length];
		for (int i=0;i<bytes.length;i++)
			data[i]=(byte)bytes[i];
		MuDaq.muDaq.io.put(address,offset,data);
	}

	static String summary() throws Exception {
		return Files.readString(TesterSequence.testDirectory.resolve("TestSummary.xml"));
	}
}
