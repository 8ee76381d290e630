package cbsw.lhcb.pdmdb;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

/**
 * DAC and phase scans of the DTM GBTx against the MuDaq bit error counters.
 */
public class ScanControl {
	public enum ScanMode {DAC_SCAN,PHASE_SCAN}
	// GBTx registers that a scan sets
	static final int DAC=69,PHASE=70;
	public static ScanControl staticThis;
	public MuDaqIo io;

	public ScanControl(MuDaqIo io) {
		this.io=io;
		staticThis=this;
	}

	/*
	 * For each setting: set it in every GBTx, count bit errors, and add a row of the 14 e-port
	 * counts to each GBTx's file, in the layout that PdmdbModuleTester.plot reads.
	 */
	public void scan(ScanMode mode,int start,int stop,int step,List<GbtxControl> gbtxList,String filenamePattern) throws IOException,InterruptedException {
		ArrayList<BufferedWriter> files=new ArrayList<>();
		StringJoiner columns=new StringJoiner(",","","\n");
		for (int i=0;i<14;i++)
			columns.add("eport"+i);
		for (GbtxControl gbtx:gbtxList) {
			BufferedWriter file=Files.newBufferedWriter(Path.of(String.format(filenamePattern,gbtx.dtm,gbtx.gbtx)));
			file.write(mode+","+start+","+stop+","+step+"\n"+columns);
			files.add(file);
		}
		for (int setting=start;setting<=stop;setting+=step) {
			for (GbtxControl gbtx:gbtxList)
				io.put(gbtx.address,mode==ScanMode.DAC_SCAN?DAC:PHASE,new byte[]{(byte)setting});
			MuDaq.muDaq.prepareBER();
			Thread.sleep(10);
			ByteBuffer bb=MuDaq.muDaq.getBER();
			for (int g=0;g<gbtxList.size();g++) {
				bb.position(32*(gbtxList.get(g).mgt-2));
				StringJoiner row=new StringJoiner(",","","\n");
				for (int i=0;i<14;i++)
					row.add(Integer.toString(bb.getShort()&0xFFFF));
				files.get(g).write(row.toString());
			}
		}
		for (BufferedWriter file:files)
			file.close();
	}

	public static void makeDacScanPlots(Path directory) {
		makePlots(directory);
	}

	public static void makePhaseScanPlots(Path directory) {
		makePlots(directory);
	}

	/*
	 * Plot every data file of the directory to an image.
	 */
	private static void makePlots(Path directory) {
		try (DirectoryStream<Path> files=Files.newDirectoryStream(directory,"*.dat")) {
			for (Path file:files)
				PdmdbModuleTester.plot(Files.newBufferedReader(file),true,file.getFileName().toString().replace(".dat",""));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
