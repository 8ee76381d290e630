package cbsw.lhcb.pdmdb;

/**
 * The EC of a DTM, with its CLAROs.
 */
public class EcControl {
	public ClaroControl claro;

	public EcControl(int ec) {
		claro=new ClaroControl(ec);
	}
}
