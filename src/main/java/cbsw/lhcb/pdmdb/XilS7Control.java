package cbsw.lhcb.pdmdb;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HexFormat;

/**
 * The 7-series FPGA of a DTM: its configuration block on the MuDaq board holds the done flag at
 * 0, the DNA at 8 and takes the bitstream at 0x100.
 */
public class XilS7Control {
	static final int ADDRESS=0x38,DONE=0,DNA=8,BITSTREAM=0x100;
	private MuDaqIo io;
	private int dtm;

	public XilS7Control(MuDaqIo io,int dtm) {
		this.io=io;
		this.dtm=dtm;
	}

	public void prefsSetFilename(String filename) {
		PdmdbModuleTester.prefs.put("fpga.bitstream",filename);
	}

	/*
	 * Send the bitstream and wait up to a second for done.
	 */
	public void program() {
		try {
			io.put(ADDRESS+dtm,BITSTREAM,Files.readAllBytes(Path.of(PdmdbModuleTester.prefs.get("fpga.bitstream","config/dtm.bit"))));
			byte[] done=new byte[1];
			for (int i=0;i<10 && done[0]==0;i++) {
				Thread.sleep(100);
				io.get(ADDRESS+dtm,DONE,done);
			}
			if (done[0]==0)
				throw new RuntimeException("XilS7Control.program()|DTM"+dtm+" FPGA not done");
		} catch (IOException|InterruptedException e) {
			throw new RuntimeException("XilS7Control.program()|"+e);
		}
	}

	public HashMap<String,String> getStatus() {
		byte[] block=new byte[DNA+8];
		try {
			io.get(ADDRESS+dtm,0,block);
		} catch (IOException e) {
			throw new RuntimeException("XilS7Control.getStatus()|"+e);
		}
		HashMap<String,String> status=new HashMap<>();
		status.put("done",Integer.toString(block[DONE]));
		status.put("dna",HexFormat.of().formatHex(block,DNA,DNA+8));
		return status;
	}
}
