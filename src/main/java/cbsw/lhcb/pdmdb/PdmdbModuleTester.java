package cbsw.lhcb.pdmdb;

import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.net.Socket;
import java.util.Arrays;
import java.util.prefs.Preferences;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.xml.bind.JAXBContext;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.ChartUtils;
import org.jfree.chart.JFreeChart;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

/**
 * The program: connects to the module tester and the MuDaq board, reads the test sequence and
 * shows its panel.
 */
public class PdmdbModuleTester {
	static Preferences prefs=Preferences.userNodeForPackage(TesterSequence.class).node("JPDMDBDepp");
	public static String[][] dtmGbtxId=new String[3][2];
	public static String tcmGbtxId;
	// Sequence number of the response expected next
	public static int rxSeq;
	private static Socket tester;
	private static BufferedReader rx;
	private static PrintWriter tx;

	public static void main(String[] args) throws Exception {
		TesterSequence sequence=start(args.length>0?args[0]:"config/TesterSequence.xml");
		SwingUtilities.invokeLater(()->{
			JFrame frame=new JFrame("PDMDB module tester");
			frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			frame.add(new JScrollPane(sequence.makePanel()));
			frame.pack();
			Rectangle screen=GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
			frame.setSize(Math.min(frame.getWidth()+20,screen.width),Math.min(frame.getHeight(),screen.height));
			frame.setVisible(true);
		});
	}

	/*
	 * Connect the module tester and the MuDaq board, create the hardware classes, read the
	 * sequence.
	 */
	static TesterSequence start(String sequenceFile) throws Exception {
		tester=new Socket(prefs.get("tester.host","localhost"),prefs.getInt("tester.port",50001));
		rx=new BufferedReader(new InputStreamReader(tester.getInputStream()));
		tx=new PrintWriter(tester.getOutputStream(),true);
		rxSeq=0;
		new MuDaq(new MuDaqIo(prefs.get("mudaq.host","localhost"),prefs.getInt("mudaq.port",50000)));
		return (TesterSequence)JAXBContext.newInstance(TesterSequence.class).createUnmarshaller().unmarshal(new File(sequenceFile));
	}

	public static void exec(String line) {
		tx.println(line);
		TesterSequence.logMessage("> "+line+"\n");
	}

	/*
	 * The fields after <seq> of the next line, which must carry rxSeq.
	 */
	public static String[] readResponse(int timeoutMs) {
		try {
			tester.setSoTimeout(timeoutMs);
			String line=rx.readLine();
			if (line==null)
				throw new IOException("module tester closed the connection");
			TesterSequence.logMessage(line+"\n");
			String[] field=line.split("\\|");
			if (Integer.parseInt(field[0])!=rxSeq)
				throw new RuntimeException("PdmdbModuleTester.readResponse()|expected "+rxSeq+"|"+line);
			return Arrays.copyOfRange(field,1,field.length);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/*
	 * Read and log the lines already waiting; rxSeq takes the last one's <seq>.
	 */
	public static void readFlush() {
		try {
			while (rx.ready()) {
				String line=rx.readLine();
				TesterSequence.logMessage(line+"\n");
				rxSeq=Integer.parseInt(line.split("\\|")[0]);
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/*
	 * Read a parameter line, a line of column names and rows of numbers; draw one line per
	 * column in a window and, with writeToFile, to <name>.png in the test directory.
	 */
	public static void plot(BufferedReader in,boolean writeToFile,String name) throws IOException {
		String parameters=in.readLine();
		String[] columns=in.readLine().split(",");
		XYSeriesCollection data=new XYSeriesCollection();
		for (String column:columns)
			data.addSeries(new XYSeries(column));
		String line;
		for (int x=0;(line=in.readLine())!=null;x++) {
			String[] value=line.split(",");
			for (int i=0;i<columns.length;i++)
				data.getSeries(i).add(x,Double.parseDouble(value[i]));
		}
		in.close();
		JFreeChart chart=ChartFactory.createXYLineChart(name+" "+parameters,"point","value",data);
		if (writeToFile)
			ChartUtils.saveChartAsPNG(TesterSequence.testDirectory.resolve(name+".png").toFile(),chart,800,600);
		SwingUtilities.invokeLater(()->{
			JFrame frame=new JFrame(name);
			frame.add(new ChartPanel(chart));
			frame.pack();
			frame.setVisible(true);
		});
	}
}
