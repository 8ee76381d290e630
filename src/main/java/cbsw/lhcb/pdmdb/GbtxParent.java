package cbsw.lhcb.pdmdb;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;

/**
 * A GBTx behind a register block of the MuDaq board, one register per offset. Registers 0 to 365
 * are its configuration, 366 to 435 are read-only.
 */
public class GbtxParent {
	static final int ADDRESS=0x20,CONFIG_REGISTERS=366,REGISTERS=436;
	// Training enables of the 7 e-groups, e-fuse update enable, the 28 e-port phases
	static final int TRAIN=62,EFUSE_ENABLE=0x16E,PHASES=371;
	MuDaqIo io;
	int address;
	public int gbtx;
	public BitSet rdBitSet=new BitSet();
	public byte[] gbtxReadBuf=new byte[REGISTERS];
	private byte[] gbtxWriteBuf=new byte[CONFIG_REGISTERS];

	public GbtxParent(MuDaqIo io,int address,int gbtx) {
		this.io=io;
		this.address=address;
		this.gbtx=gbtx;
	}

	/*
	 * One hex register value per line.
	 */
	public void readConfigurationFile() throws IOException {
		List<String> lines=Files.readAllLines(Path.of(PdmdbModuleTester.prefs.get("gbtx.config","config/GbtxConfig.txt")));
		for (int i=0;i<CONFIG_REGISTERS;i++)
			gbtxWriteBuf[i]=(byte)Integer.parseInt(lines.get(i).trim(),16);
	}

	public void configure() throws IOException {
		io.put(address,0,gbtxWriteBuf);
	}

	/*
	 * Read back all registers and compare the configuration.
	 */
	public String verify() throws IOException {
		io.get(address,0,gbtxReadBuf);
		rdBitSet=BitSet.valueOf(gbtxReadBuf);
		boolean same=Arrays.equals(gbtxReadBuf,0,CONFIG_REGISTERS,gbtxWriteBuf,0,CONFIG_REGISTERS);
		return (same?"OK|":"FAIL|")+get("fuse.serial")+"|"+get("powerup-fsm-state");
	}

	/*
	 * A field of the last read-back.
	 */
	public String get(String name) {
		return Gbtx.get(name).get(rdBitSet);
	}

	/*
	 * Pulse the training enables and return the 28 phase bytes.
	 */
	public byte[] trainEports() throws IOException {
		byte[] enable=new byte[7];
		Arrays.fill(enable,(byte)0xFF);
		io.put(address,TRAIN,enable);
		io.put(address,TRAIN,Arrays.copyOfRange(gbtxWriteBuf,TRAIN,TRAIN+7));
		byte[] phases=new byte[28];
		io.get(address,PHASES,phases);
		return phases;
	}
}
