package cbsw.lhcb.pdmdb;

/**
 * One gigabit transceiver (gt) of the MuDaq board.
 */
public class MGTControl {
	private final int gt;

	public MGTControl(int gt) {
		this.gt=gt;
	}

	/*
	 * The tx and rx on flags of this gt from prefs (default on) into cfg. Not written yet.
	 */
	public void setStateFromPreferences() {
		MuDaq.cfg.set("gt."+gt+".txon",PdmdbModuleTester.prefs.getBoolean("mgt."+gt+".txon",true)?1:0);
		MuDaq.cfg.set("gt."+gt+".rxon",PdmdbModuleTester.prefs.getBoolean("mgt."+gt+".rxon",true)?1:0);
	}
}
