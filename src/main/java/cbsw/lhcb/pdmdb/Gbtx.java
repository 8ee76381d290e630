/*
 * Maps names to bit fields of the 436-register GBTx read-back; fuse.serial is 32 bits starting at
 * register 367.
 */
package cbsw.lhcb.pdmdb;

/**
 * Register fields of a GBTx read-back.
 */
public class Gbtx {
	private static final RegisterMap registers=new RegisterMap(0,GbtxParent.REGISTERS);
	static {
		registers.add("a5",8*365,8);
		registers.add("fuse.serial",8*367,32);
		registers.add("powerup-fsm-state",8*399,8);
	}

	public static RegisterMap.Field get(String name) {
		return registers.field(name);
	}
}
