package cbsw.lhcb.pdmdb;

import java.io.IOException;

/**
 * The master GBTx over I2C: the same chip and registers as MuDaq.gbtx.
 */
public class GbtxI2c extends GbtxParent {
	public GbtxI2c(MuDaqIo io) {
		super(io,ADDRESS,0);
	}

	/*
	 * Mark the e-fuses programmed (update enable 7) and fire the programming pulse.
	 */
	public void fuse(Runnable pulse) throws IOException {
		io.put(address,EFUSE_ENABLE,new byte[]{7});
		pulse.run();
	}
}
