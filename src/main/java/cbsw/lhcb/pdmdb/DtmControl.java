package cbsw.lhcb.pdmdb;

import java.io.IOException;
import java.util.ArrayList;

/**
 * A DTM: two GBTx and an FPGA whose registers lie in a block of the MuDaq board.
 */
public class DtmControl {
	static final int ADDRESS=0x30;
	private MuDaqIo io;
	public int dtm;
	public ArrayList<GbtxControl> gbtxList=new ArrayList<>();
	public XilS7Control xilS7;

	public DtmControl(MuDaqIo io,int dtm) {
		this.io=io;
		this.dtm=dtm;
		for (int gbtx=0;gbtx<2;gbtx++)
			gbtxList.add(new GbtxControl(io,dtm,gbtx));
		xilS7=new XilS7Control(io,dtm);
	}

	/*
	 * Load and write both GBTx configurations.
	 */
	public void configure() throws IOException {
		for (GbtxControl gbtx:gbtxList) {
			gbtx.readConfigurationFile();
			gbtx.configure();
		}
	}

	public void put(byte[] data,int offset) throws IOException {
		io.put(ADDRESS+dtm,offset,data);
	}

	public void get(byte[] data,int offset) throws IOException {
		io.get(ADDRESS+dtm,offset,data);
	}
}
