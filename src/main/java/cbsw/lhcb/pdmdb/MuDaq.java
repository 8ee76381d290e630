package cbsw.lhcb.pdmdb;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * The MuDaq readout board: configuration and status maps, MGTs, the master GBTx and, behind the
 * master link, the PDMDB. Creates every hardware class.
 */
public class MuDaq {
	static final int CFG_ADDRESS=0x10,STATUS_ADDRESS=0x11,BER_ADDRESS=0x12;
	public static MuDaq muDaq;
	public static RegisterMap cfg;
	public static RegisterMap status;
	public MuDaqIo io;
	public ArrayList<MGTControl> mgts=new ArrayList<>();
	public GbtxParent gbtx;
	public GbtxI2c gbtxI2c;
	public PdmdbMaster pdmdbMaster;

	public MuDaq(MuDaqIo io) {
		muDaq=this;
		this.io=io;
		cfg=new RegisterMap(CFG_ADDRESS,8);
		status=new RegisterMap(STATUS_ADDRESS,64);
		for (int n=0;n<8;n++) {
			cfg.add("gt."+n+".rxreset",4*n,1);
			cfg.add("gt."+n+".txreset",4*n+1,1);
			cfg.add("gt."+n+".rxon",4*n+2,1);
			cfg.add("gt."+n+".txon",4*n+3,1);
			status.add("gbt."+n+".mgt.rx.header",8*n,8);
			// One 4-bit counter per e-port
			for (int i=0;i<14;i++)
				status.add("gbt."+n+".egroup."+i/2+".elink."+i%2+".bitflips",64+4*(14*n+i),4);
			mgts.add(new MGTControl(n));
		}
		cfg.add("tfc-d",32,4);
		cfg.add("tfctog-enable",36,4);
		cfg.add("gbtx.efuse-program",40,1);
		cfg.add("gbtx.efuse-power-enable",41,1);
		cfg.add("reset",42,1);
		cfg.add("ber-clear",43,1);
		cfg.add("state",44,4);
		gbtx=new GbtxParent(io,GbtxParent.ADDRESS,0);
		gbtxI2c=new GbtxI2c(io);
		pdmdbMaster=new PdmdbMaster(io);
		new DrpPanel(io);
		new ScanControl(io);
	}

	public void setStateConfigure() {
		cfg.set("state",1);
	}

	public void reset() {
		toggle("reset");
	}

	/*
	 * Pulse a cfg field: set, then clear.
	 */
	public void toggle(String name) {
		try {
			cfg.put(name,true,io);
			cfg.put(name,false,io);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/*
	 * Clear the bit error counters.
	 */
	public void prepareBER() {
		toggle("ber-clear");
	}

	/*
	 * Bit error counters of MGT 2..7, 32 bytes each: 14 two-byte e-port counts, a four-byte sum.
	 */
	public ByteBuffer getBER() {
		byte[] counters=new byte[6*32];
		try {
			io.get(BER_ADDRESS,0,counters);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return ByteBuffer.wrap(counters);
	}
}
